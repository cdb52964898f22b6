/*
 * Shows the server's calendar page for the signed-in user in a WebView. onCreate first reads the
 * user and token from the global table of BaseKmg.db on external storage. It then appends them as
 * query parameters to the domain kept in kmg_Global.
 */
package com.ixralin;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

/**
 * Calendar: the server's page of the user's exams, in a WebView.
 */
public class Kmg_Browser extends Activity {

	/**
	 * Both stay empty when the global table has no row, so the URL then carries usuario= and
	 * sesion_id= with no values.
	 */
	String str_Usuario = "";
	String str_Sesion_ID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kmg_browser);

		Obtener_Usuario();

		WebView web = (WebView) findViewById(R.id.webView1);
		web.loadUrl(kmg_Global.getInstance().get_Dominio() + "kmg_calendario.jsp?usuario=" + str_Usuario + "&sesion_id=" + str_Sesion_ID);
	}

	public void Obtener_Usuario() {
		String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select Usuario, Token from global ", null);
		if (c.moveToFirst()) {
			str_Usuario = c.getString(0);
			str_Sesion_ID = c.getString(1);
		}
		c.close();
		db.close();
	}

	public void Volver(View v) {
		finish();
		onDestroy();
	}
}
