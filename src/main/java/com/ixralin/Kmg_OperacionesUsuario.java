/*
 * Menu for one practitioner: it shows the name passed in the Intent and opens the ficha or
 * payments screen. Both go through Abrir, which forwards the same code and name extras.
 */
package com.ixralin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Operations on one practitioner, opened from Kmg_ListaUsuarios: its ficha and its payments.
 */
public class Kmg_OperacionesUsuario extends Activity {

	String usuario_codigo = "";
	String usuario_nombre = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kmg_operaciones_usuario);

		// Both extras are read only when usuario_codigo is present; otherwise empty strings are
		// shown and passed on.
		if (getIntent().getStringExtra("usuario_codigo") != null) {
			usuario_codigo = getIntent().getStringExtra("usuario_codigo");
			usuario_nombre = getIntent().getStringExtra("usuario_nombre");
		}

		TextView txt = (TextView) findViewById(R.id.txt_nombre);
		txt.setTextSize(19);
		txt.setText(usuario_nombre);
	}

	public void Ficha(View v) {
		Abrir(Kmg_Ficha.class);
	}

	public void Pagos(View v) {
		Abrir(Kmg_Pagos.class);
	}

	/**
	 * Any activity class can be opened here. It receives usuario_codigo and usuario_nombre, the
	 * same keys this screen reads.
	 */
	public void Abrir(Class<?> pantalla) {
		Bundle bundle1 = new Bundle();
		bundle1.putString("usuario_codigo", usuario_codigo);
		bundle1.putString("usuario_nombre", usuario_nombre);

		Intent intent = new Intent(this, pantalla);
		intent.putExtras(bundle1);
		startActivity(intent);
	}

	public void Volver(View v) {
		finish();
		onDestroy();
	}
}
