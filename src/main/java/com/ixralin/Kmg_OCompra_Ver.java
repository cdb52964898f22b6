/*
 * Shows one purchase order. Its code, user and paid amount come from the Intent, and Llenar_Lineas
 * fills the list from the local OCOMPRA_PRODUCTO rows of that code, joined to PRODUCTOS for each
 * product's name.
 */
package com.ixralin;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * One purchase order of the history, opened from Kmg_OCompra_Historico, with the lines this
 * device holds for it.
 */
public class Kmg_OCompra_Ver extends Activity {

	String codigo_ocompra = "", str_Usuario = "", monto_pagado = "";
	/**
	 * Groups thousands, and Llenar_Lineas turns a comma separator into a dot, so 3 units at 15000
	 * show as $45.000.
	 */
	DecimalFormat formatter = new DecimalFormat("#,###,###");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kmg_ocompra_ver);

		// The order code arrives under the key codigo_examen. Without it, all three fields stay
		// empty and the query looks for lines with an empty order code.
		if (getIntent().getStringExtra("codigo_examen") != null) {
			codigo_ocompra = getIntent().getStringExtra("codigo_examen");
			str_Usuario = getIntent().getStringExtra("str_Usuario");
			monto_pagado = getIntent().getStringExtra("monto_pagado");
		}

		((TextView) findViewById(R.id.txt_titulo)).setText(codigo_ocompra);
		((TextView) findViewById(R.id.txt_nombre)).setText(str_Usuario);
		((TextView) findViewById(R.id.txt_monto_pagado)).setText("Pagado $" + monto_pagado);

		Llenar_Lineas();
	}

	public void Llenar_Lineas() {
		String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
		// The left join keeps a line even when its product code has no PRODUCTOS row.
		Cursor cursor = db.rawQuery(" Select T1.cantidad, T2.nombre, T1.valor from OCOMPRA_PRODUCTO T1 " +
				" left join PRODUCTOS T2 on T2.codigo = T1.codigo where T1.codigo_ocompra = ? ", new String[]{codigo_ocompra});
		String str_Lineas = "";
		while (cursor.moveToNext()) {
			int int_Monto = cursor.getInt(0) * cursor.getInt(2);
			str_Lineas += cursor.getString(0) + "  " + cursor.getString(1) + " $" + formatter.format(int_Monto).replace(",", ".") + ";";
		}
		cursor.close();
		db.close();

		ListView listview1 = (ListView) findViewById(R.id.listView1);
		// With no lines the adapter is left unset. Otherwise split drops the empty piece after the
		// last ';', so each line becomes exactly one row.
		if (str_Lineas.compareTo("") != 0)
			listview1.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, str_Lineas.split(";")));
	}

	public void Volver(View v) {
		finish();
		onDestroy();
	}
}
