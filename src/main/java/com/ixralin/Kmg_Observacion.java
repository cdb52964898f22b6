/*
 * Edits the observation a practitioner gets for one technique of one exam. The editor starts from
 * the text held in kmg_Global, not from the database. Guardar writes the text back to kmg_Global
 * and to the matching RESULTADOS row, then closes.
 */
package com.ixralin;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

/**
 * Observation of a practitioner on one technique of an exam, opened from Kmg_Checkpoints.Texto.
 */
public class Kmg_Observacion extends Activity {

	String codigo_examen = "", codigo_tecnica = "", codigo_practicante = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kmg_observacion);

		// Without codigo_examen the three codes stay empty, and the update below then matches only
		// rows with empty keys.
		if (getIntent().getStringExtra("codigo_examen") != null) {
			codigo_examen = getIntent().getStringExtra("codigo_examen");
			codigo_tecnica = getIntent().getStringExtra("codigo_tecnica");
			codigo_practicante = getIntent().getStringExtra("codigo_practicante");
		}

		EditText edt = (EditText) findViewById(R.id.edt_observacion);
		edt.setText(kmg_Global.getInstance().get_Observacion());
	}

	public void Guardar(View v) {
		String str_Observacion = ((EditText) findViewById(R.id.edt_observacion)).getText().toString();
		kmg_Global.getInstance().set_Observacion(str_Observacion);

		String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
		// This only updates. If no RESULTADOS row has these three codes, nothing is stored, though
		// kmg_Global already holds the new text.
		db.execSQL("update RESULTADOS set observacion=? where examen=? and tecnica=? and practicante=? ",
				new Object[]{str_Observacion, codigo_examen, codigo_tecnica, codigo_practicante});
		db.close();

		finish();
		onDestroy();
	}

	public void Volver(View v) {
		finish();
		onDestroy();
	}
}
