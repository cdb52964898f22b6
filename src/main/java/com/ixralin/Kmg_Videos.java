/*
 * Lists the videos recorded locally for one exam, technique and practitioner, and opens one in an
 * external player when tapped. The three identifiers come from intent extras and form a prefix;
 * guardar_video rows in sincronizar whose url starts with it are loaded in url order. Two parallel
 * arrays are filled: full file names, kept as each row's tag, and display names with the prefix
 * removed. The adapter reads both by position and the click listener passes the tag on to
 * Operaciones_Usuario.
 */
package com.ixralin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class Kmg_Videos extends Activity {

	/**
	 * These stay "" when the extras are absent, giving the prefix "__".
	 */
	String codigo_examen, codigo_tecnica, codigo_practicante, observacion;
	String str_Dominio, str_Usuario, str_Ruta_Carpeta, str_Elementos1, str_Elementos2,str_Nombre_Archivo;
	String []arr_Elementos1, arr_Elementos2;	
	kmg_Global Instancia = kmg_Global.getInstance();
	ListView listview1;

	ProgressDialog pbarProgreso;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kmg_videos);
		codigo_examen = "";
		codigo_tecnica = "";
		codigo_practicante = "";
		observacion = "";				
		str_Dominio = "";
		str_Usuario = "";
		str_Elementos1 = "";
		str_Elementos2 = "";
		str_Ruta_Carpeta = "";
		str_Nombre_Archivo = "";

		pbarProgreso = null;
		Bundle objetosEnviados = getIntent().getExtras();

		// The codigo_examen extra alone decides whether all four values are read.
		if (getIntent().getStringExtra("codigo_examen") != null) {
			codigo_examen = objetosEnviados.getString("codigo_examen");
			codigo_tecnica = objetosEnviados.getString("codigo_tecnica");
			codigo_practicante = objetosEnviados.getString("codigo_practicante");
			str_Usuario = objetosEnviados.getString("usuario");
		}

		str_Dominio = kmg_Global.getInstance().get_Dominio();
		str_Ruta_Carpeta = Environment.getExternalStorageDirectory()	.getAbsolutePath() + "/";

		listview1 = (ListView) this.findViewById(R.id.listView1);
		listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The tag is the full file name stored by getView, not the shortened text shown.
				Operaciones_Usuario(view.getTag().toString());
			}
		});
				Llenar_listview();
	}


	public void Operaciones_Usuario(String pregunta){
		// The uri is built from the plain absolute path and typed as video/mp4 so a player app can
		// handle it.
		Uri uRi = Uri.parse(str_Ruta_Carpeta+pregunta);
		Intent intent = new Intent(Intent.ACTION_VIEW, uRi);
		intent.setDataAndType(uRi,"video/mp4");		
		startActivity(intent);
	}
	
	public void Agregar_Alumno(View v) {
		Intent nuevo = new Intent(this, Kmg_AgregarUsuario.class);
		startActivity(nuevo);
	}

	/***
	 * LLENAR LISTVIEW 
	 ***/
	public void Llenar_listview() {

		try {
			
			String sql2,codigo_imagen;
			// E.g. examen 3, tecnica 7 and practicante 12 give "3_7_12_"; instr(url, ?) = 1 keeps
			// urls starting with it, and "3_7_12_a.mp4" is shown as "a.mp4".
			codigo_imagen = codigo_examen + "_" + codigo_tecnica + "_"+ codigo_practicante + "_";
			SQLiteDatabase bd01 = SQLiteDatabase.openDatabase(	str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);

			sql2 = " Select url from sincronizar  Where transaccion = 'guardar_video' and instr(url, ?) = 1";
			Cursor obcCursor2 = bd01.rawQuery(sql2 + " Order By url", new String[] { codigo_imagen });
			str_Elementos1 = "";
			str_Elementos2 = "";
			while (obcCursor2.moveToNext()) {
				str_Elementos1 += obcCursor2.getString(0) + ";";
				str_Elementos2 += obcCursor2.getString(0).replace(codigo_imagen, "") + ";";
			}
			obcCursor2.close();
			bd01.close();

			// An empty string means no matching row, so the list is cleared and a notice shown.
			if (str_Elementos1.compareTo("") == 0) {
				listview1.setAdapter(null);
				Toast toast1 = Toast.makeText(Kmg_Videos.this," No se encontraron registros ", Toast.LENGTH_SHORT);
				toast1.show();
			} else {
				// split drops the trailing ";", so both arrays have one entry per row in the same
				// order.
				arr_Elementos1 = str_Elementos1.split(";");
				arr_Elementos2 = str_Elementos2.split(";");
				listview1.setAdapter(new MiAdapter(this));
			}

		} catch (Exception ex) {
			Toast toast1 = Toast.makeText(Kmg_Videos.this, " Error  "+ ex.getMessage(), Toast.LENGTH_LONG);
			toast1.show();
		}
	}

	
	public void Volver(View v) {
		finish();
		this.onDestroy();
	}

	public void Borrar_Archivo() {
		try {
			File fdel = new File(str_Ruta_Carpeta + str_Nombre_Archivo);
			fdel.delete();
		} catch (Exception e) {
		}
	}

	public void Detener_Barra_Proceso() {
		if (pbarProgreso != null) {
			pbarProgreso.cancel();
			pbarProgreso.dismiss();
		}
	}

		
	/**
	 * Returns true if any network reported by the ConnectivityManager is CONNECTED, false when
	 * none is or no manager is available.
	 */
	public boolean VerificaConexion() {
		boolean bConectado = false;
		ConnectivityManager connec = (ConnectivityManager) getApplicationContext()	.getSystemService(Context.CONNECTIVITY_SERVICE);
		if ((connec != null)) {
			NetworkInfo net[] = connec.getAllNetworkInfo();
			if ((net != null)) {
				for (int i = 0; i < net.length; i++) {
					if (net[i].getState() == NetworkInfo.State.CONNECTED) {
						bConectado = true;
					}
				}
			}

		}
		return bConectado;
	}


	public void Mostrar_Mensaje(String cadena) {
		Toast toast1 = Toast.makeText(Kmg_Videos.this, cadena,
				Toast.LENGTH_LONG);
		toast1.show();
	}
	
	/**
	 * Row identity travels through each view's tag rather than getItem or getItemId.
	 */
	public class MiAdapter extends BaseAdapter {

		private Context mContext;

		public MiAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return arr_Elementos1 == null ? 0 : arr_Elementos1.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Recycled views keep their styling and only get new tag and text; new views take the
		 * display width as minimum so rows span the screen.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			
			WindowManager wm = (WindowManager) Kmg_Videos
					.this.getWindowManager();
			Display display = wm.getDefaultDisplay();
			int ancho = display.getWidth();

			TextView textView;
			if (convertView == null) {
				textView = new TextView(mContext);
				textView.setTextSize(19);
				textView.setBackgroundResource(R.drawable.style_boton);
				textView.setTextColor(Color.rgb(250, 180, 50));
				textView.setPadding(16, 16, 6, 16);
				textView.setMinWidth(ancho);
				textView.setTypeface(null, Typeface.BOLD);
				textView.setGravity(Gravity.LEFT);
			} else {
				textView = (TextView) convertView;
			}

			textView.setTag(arr_Elementos1[position]);
			textView.setText(arr_Elementos2[position]);
			return textView;
		}
	}

}
