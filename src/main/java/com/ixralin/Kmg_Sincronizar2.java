/*
 * Pushes the rows queued in the local SQLite table sincronizar (estado 'Noenviado') to a remote
 * server, one category (item) at a time. On start it purges rows already marked 'Enviado' and
 * disables each category button that has no pending rows. A button records the category and asks
 * for confirmation. Accepting loads the pending codigo values in orden order and sends them one by
 * one: each row's transaccion selects an image upload, a video upload or a plain GET of the stored
 * url. Each task's onPostExecute marks its row 'Enviado' and starts the next, so only one request
 * is in flight; any failure stops the chain.
 */
package com.ixralin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class Kmg_Sincronizar2 extends Activity {
	
	/**
	 * str_transaccion, str_query and str_id_temporal hold the row most recently loaded by
	 * Cambios_Consultar and are read by the async tasks; str_query is a file name relative to
	 * str_Ruta_Carpeta for media uploads and a full URL otherwise.
	 */
	String Msg_Err, str_transaccion, str_query, str_id_temporal, str_Tipo, str_Ruta_Carpeta,str_Dominio;
	/**
	 * arr_Check holds the pending codigo values in send order and ind_Check indexes the one in
	 * flight; every task marks arr_Check[ind_Check] as sent before advancing.
	 */
	String[] arr_Check;
	int ind_Check;

	ProgressDialog pbarProgreso;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kmg_sincronizar2);
		
		ind_Check = 0;		
		str_Tipo=""; 
		str_Ruta_Carpeta = "";
		Msg_Err = "";
		str_transaccion = "";
		str_query = "";
		str_id_temporal = "";
		pbarProgreso = null;
		// The trailing slash lets both "BaseKmg.db" and media file names be appended directly;
		// this must be set before the database is touched below.
		str_Ruta_Carpeta = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/";
		str_Dominio = kmg_Global.getInstance().get_Dominio();
		
		// Runs before the button check so the table only keeps pending rows between runs.
		Elimiar_Enviados();
		Validar_Sincronizacion();
	}

	/**
	 * Only ever disables buttons, never re-enables them; it runs again after each run ends so a
	 * category whose rows were all sent gets its button disabled.
	 */
	public void Validar_Sincronizacion() {

		Button btnprac = (Button) findViewById(R.id.btn_practicantes);
		int intNo = Consultar_Sincronizacion("practicante");
		if (intNo == 0) {
			btnprac.setEnabled(false);
		}

		Button btnasist = (Button) findViewById(R.id.btn_asistencia);
		intNo = Consultar_Sincronizacion("asistencia");
		if (intNo == 0) {
			btnasist.setEnabled(false);
		}

		Button btnpago = (Button) findViewById(R.id.btn_pago);
		intNo = Consultar_Sincronizacion("pago");
		if (intNo == 0) {
			btnpago.setEnabled(false);
		}

		Button btnExam = (Button) findViewById(R.id.btn_examen);
		intNo = Consultar_Sincronizacion("examen");
		if (intNo == 0) {
			btnExam.setEnabled(false);
		}
	}	

	/**
	 * Returns 0 when the cursor has no row; the database is opened and closed on every call.
	 */
	public int Consultar_Sincronizacion(String str_Tipotransaccion) {
		int intNo = 0;
		SQLiteDatabase bd01 = SQLiteDatabase
				.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null,
						SQLiteDatabase.OPEN_READONLY);
		Cursor objCursor = bd01
				.rawQuery(
						"SELECT count(*) FROM sincronizar where item = '"
								+ str_Tipotransaccion + "' and estado = 'Noenviado' ",
						null);
		if (objCursor.moveToFirst()) {
			intNo = objCursor.getInt(0);
		}
		objCursor.close();
		bd01.close();
		return intNo;
	}

	public void Elimiar_Enviados() {
		SQLiteDatabase bd01 = SQLiteDatabase.openDatabase(str_Ruta_Carpeta
				+ "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);

		bd01.execSQL("delete FROM sincronizar where estado = 'Enviado' ");
		bd01.close();
	}
		
	/**
	 * str_Tipo must match the item column value; the work itself starts only when the confirmation
	 * dialog is accepted.
	 */
	public void Sync_Practicantes(View v) {		
		str_Tipo="practicante";
		Mensaje("Los Pranticantes");
	}

	public void Sync_Asistencia(View v) {
		str_Tipo="asistencia";
		Mensaje("Las Asistencia");
	}
	
	public void Sync_Pago(View v) {
		str_Tipo="pago";
		Mensaje("Los Pagos");
	}
	
	public void Sync_Examen(View v) {
		str_Tipo="examen";
		Mensaje("Los Examenes");
	}

	/**
	 * Codes are joined with commas and split back, e.g. rows A, B give "A,B," which split turns
	 * into ["A","B"] since trailing empty strings are dropped. With no rows the result is a single
	 * empty string, a path the disabled buttons normally keep from being reached.
	 */
	public void Llenar_Arreglo() {
		SQLiteDatabase bd01 = SQLiteDatabase.openDatabase(str_Ruta_Carpeta
				+ "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
		String sql, str_Check;
		Cursor objCursor;
		sql = " Select codigo from sincronizar where  item = '"
				+ str_Tipo + "' and estado = 'Noenviado' order by  orden";
		Log.i("uRL", sql);
		objCursor = bd01.rawQuery(sql, null);
		str_Check = "";
		while (objCursor.moveToNext()) {
			str_Check += objCursor.getString(0) + ",";
		}
		objCursor.close();
		bd01.close();
		ind_Check = 0;
		arr_Check = str_Check.split(",");
		// The dialog stays up for the whole chain and is closed only by Detener_Barra_Proceso on
		// completion or error.
		Iniciar_Barra_Proceso();
		Cambios_Consultar(arr_Check[ind_Check]);
	}

	/**
	 * The fields are not reset, so they keep the previous row's values if no row matches. The url
	 * is re-read here at every step, which lets rewrites done by an earlier ingresar_alumno step
	 * affect later rows in the same run. Each task calls back here with the next code, forming the
	 * sequential chain.
	 */
	public void Cambios_Consultar(String codigo) {
		SQLiteDatabase bd01 = SQLiteDatabase.openDatabase(str_Ruta_Carpeta
				+ "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
		String sql2 = "SELECT transaccion, url, id_temporal, codigo FROM sincronizar where codigo = '"
				+ codigo + "'";
		Log.i("URL", sql2);
		Cursor objCursor2 = bd01.rawQuery(sql2, null);
		if (objCursor2.moveToFirst()) {
			str_transaccion = objCursor2.getString(0);
			str_query = objCursor2.getString(1);
			str_id_temporal = objCursor2.getString(2);
		}

		objCursor2.close();
		bd01.close();

		if (str_transaccion.compareTo("guardar_imagen") == 0) {
			new Envio_IMAGEN().execute(new String[] { "" });
		} else if (str_transaccion.compareTo("guardar_video") == 0) {
			new Envio_VIDEO().execute(new String[] { "" });
		} else {
			new Cambios_Actualizar().execute(new String[] { "" });
		}
	}

	/**
	 * Only the image task calls this after a successful upload; delete errors are ignored.
	 */
	public void Borrar_Archivo() {
		try {
			File fdel = new File(str_Ruta_Carpeta + str_query);
			fdel.delete();
		} catch (Exception e) {
		}
	}

	public void Iniciar_Barra_Proceso() {
		pbarProgreso = new ProgressDialog(this);
		pbarProgreso.setCancelable(false);
		pbarProgreso.setTitle("Mensaje");
		pbarProgreso.setMessage("Sincronizando Datos ");
		pbarProgreso.show();
	}

	/**
	 * Also refreshes the button states, so every run end, success or failure, re-checks pending
	 * counts.
	 */
	public void Detener_Barra_Proceso() {
		if (pbarProgreso != null) {
			pbarProgreso.cancel();
			pbarProgreso.dismiss();
		}
		Validar_Sincronizacion();
	}

	/**
	 * str_Tipo is already set by the caller; only the accept button starts Llenar_Arreglo, cancel
	 * just closes the dialog.
	 */
	public void Mensaje(String str_Datos) {

		AlertDialog.Builder dialogo = new AlertDialog.Builder(this);		
		dialogo.setTitle("Sincronizar");
		dialogo.setMessage(" Se sincronizarán "+str_Datos+"\n ¿Desea Iniciar Sincronizacion?");
		
		dialogo.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						if (dialog != null) {
							dialog.cancel();
							dialog.dismiss();
							Llenar_Arreglo();
						}
					}
				});
		dialogo.setNegativeButton("Cancelar",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						if (dialog != null) {
							dialog.cancel();
							dialog.dismiss();
						}
					}
				});
		
		dialogo.show();
	}
	
	public void Detalle(View v) {
		Intent nuevo = new Intent(this, Kmg_Sincronizar.class);
		startActivity(nuevo);	 
	}
		 
	/******************************************************************************/
	/* Envio de Imagen */
	/******************************************************************************/
	private class Envio_IMAGEN extends AsyncTask<String, Void, String> {
		/**
		 * Posts the file at str_Ruta_Carpeta + str_query as one multipart part to kmg_upload.jsp
		 * and returns "OK", or "FALSO" with Msg_Err set.
		 */
		@Override
		protected String doInBackground(String... urls) {
			String result = "OK", sFileName, sExistingFileName;
			sExistingFileName = str_Ruta_Carpeta + str_query;
			sFileName = str_query;

			try {
				FileInputStream fileInputStream = new FileInputStream(new File(
						sExistingFileName));
				HttpURLConnection urlc = (HttpURLConnection) new URL(
						str_Dominio + "kmg_upload.jsp").openConnection();

				urlc.setDoInput(true);
				urlc.setDoOutput(true);
				urlc.setUseCaches(false);

				// Body framing: "--*****" CRLF, the part header, a blank line, the file bytes,
				// CRLF, then the closing "--*****--" CRLF.
				String boundary = "*****";
				String crlf = "\r\n";
				String twoHyphens = "--";

				urlc.setRequestMethod("POST");
				urlc.setRequestProperty("Connection", "Keep-Alive");
				urlc.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);

				DataOutputStream request = new DataOutputStream(urlc
						.getOutputStream());

				request.writeBytes(twoHyphens + boundary + crlf);

				// The part name is the bare file name while filename carries the full local path.
				request.writeBytes("Content-Disposition: form-data; name="
						+ sFileName + ";filename=\"" + str_Ruta_Carpeta
						+ sFileName + "\"" + crlf);
				request.writeBytes(crlf);

				// Read length follows available() capped at 1 MiB (1048576 bytes); the buffer
				// keeps its first size. E.g. 2,500,000 bytes go out as 1048576, 1048576 and
				// 402848, then a 0-length read returns 0 and ends the loop.
				int bytesAvailable = fileInputStream.available();
				int maxBufferSize = 1024 * 1024;
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];

				// read file and write it into form...
				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				while (bytesRead > 0) {
					request.write(buffer, 0, bytesRead);
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}

				// send multipart form data necesssary after file data...
				request.writeBytes(crlf);
				request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
				// Asking for the response code completes the request; any status other than 200
				// counts as failure with the server's reason phrase.
				if (urlc.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Msg_Err = urlc.getResponseMessage();
					result = "FALSO";
				}

				// close streams
				fileInputStream.close();
				request.flush();
				request.close();
			} catch (Exception ex) {
				Msg_Err=ex.toString();
				result = "FALSO";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.compareTo("FALSO") != 0) { // Actualizamos y Procesamos Siguiente
				SQLiteDatabase bd01 = SQLiteDatabase.openDatabase(
						str_Ruta_Carpeta + "BaseKmg.db", null,
						SQLiteDatabase.OPEN_READWRITE);
				bd01.execSQL("update sincronizar set estado = 'Enviado' where codigo='"
						+ arr_Check[ind_Check] + "' ");
				bd01.close();
				Borrar_Archivo();
			}
			
			if (result.compareTo("FALSO") == 0) {
				Detener_Barra_Proceso();
				Mostrar_Mensaje("Error "+Msg_Err);
			} else if (ind_Check < arr_Check.length - 1) {
				ind_Check++;
				Cambios_Consultar(arr_Check[ind_Check]);
			} else {
				Detener_Barra_Proceso();
				Mostrar_Mensaje("Datos Sincronizados");
			}
		}

	}

	/******************************************************************************/
	/* Envio de Video */
	/******************************************************************************/
	private class Envio_VIDEO extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			String result = "OK", sFileName, sExistingFileName;
			sExistingFileName = str_Ruta_Carpeta + str_query;
			sFileName = str_query;

			try {
				FileInputStream fileInputStream = new FileInputStream(new File(
						sExistingFileName));
				HttpURLConnection urlc = (HttpURLConnection) new URL(
						str_Dominio + "kmg_upload_video.jsp").openConnection();

				urlc.setDoInput(true);
				urlc.setDoOutput(true);
				urlc.setUseCaches(false);

				String boundary = "*****";
				String crlf = "\r\n";
				String twoHyphens = "--";

				urlc.setRequestMethod("POST");
				urlc.setRequestProperty("Connection", "Keep-Alive");
				urlc.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);

				DataOutputStream request = new DataOutputStream(urlc
						.getOutputStream());

				request.writeBytes(twoHyphens + boundary + crlf);

				request.writeBytes("Content-Disposition: form-data; name="
						+ sFileName + ";filename=\"" + str_Ruta_Carpeta
						+ sFileName + "\"" + crlf);
				request.writeBytes(crlf);

				int bytesAvailable = fileInputStream.available();
				int maxBufferSize = 1024 * 1024;
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];

				// read file and write it into form...
				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				while (bytesRead > 0) {
					request.write(buffer, 0, bytesRead);
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}

				// send multipart form data necesssary after file data...
				request.writeBytes(crlf);
				request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
				if (urlc.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Msg_Err = urlc.getResponseMessage();
					result = "FALSO";
				}

				// close streams
				fileInputStream.close();
				request.flush();
				request.close();
			} catch (Exception ex) {
				Msg_Err=ex.toString();
				result = "FALSO";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			
			if (result.compareTo("FALSO") != 0) { 
				SQLiteDatabase bd01 = SQLiteDatabase.openDatabase(
						str_Ruta_Carpeta + "BaseKmg.db", null,SQLiteDatabase.OPEN_READWRITE);
				bd01.execSQL("update sincronizar set estado = 'Enviado' where codigo='"
						+ arr_Check[ind_Check] + "' ");
				bd01.close();
				if (ind_Check < arr_Check.length - 1) {
					ind_Check++;
					Cambios_Consultar(arr_Check[ind_Check]);
				} else {
					Detener_Barra_Proceso();
					Mostrar_Mensaje("Datos Sincronizados");
				}
			}else{
				Detener_Barra_Proceso();
				Mostrar_Mensaje("Error "+Msg_Err);
			}

		}
	}

	/******************************************************************************/
	/* Ejecutar Query */
	/******************************************************************************/
	private class Cambios_Actualizar extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {}

		@Override
		protected String doInBackground(String... urls) {
			BufferedReader reader;
			URL php = null;
			URLConnection respuesta;
			String str, lineas, result = "";

			try {
				php = new URL(str_query);
				
				Log.i("SYNC", str_query);
				respuesta = php.openConnection();
				reader = new BufferedReader(new InputStreamReader(
						respuesta.getInputStream(), "ISO-8859-15"));
				lineas = "";
				while ((str = reader.readLine()) != null) {
					lineas += str;
				}
				Log.i("SYNC-LIN", lineas);
				result = lineas;
				reader.close();

			} catch (Exception ex) {				
				try{
				// result is set first so the outcome is "FALSO" whichever catch handles it.
				result = "FALSO";
				Msg_Err=ex.getMessage().toString();
				Log.i("SYNC-ERR1", Msg_Err);
				}catch(Exception e){
					Msg_Err=e.getMessage().toString();
					Log.i("SYNC-ERR2", Msg_Err);
					result = "FALSO";
				}
			}

			return result;

		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			
			// The server signals an application error by including "FALSE=" anywhere in the body;
			// the whole body then becomes the error message.
			if(result.indexOf("FALSE=")!=-1){
				Msg_Err=result;
				result="FALSO";
			}
			
			if (result.compareTo("FALSO") != 0) {
				SQLiteDatabase bd01 = SQLiteDatabase.openDatabase(
						str_Ruta_Carpeta + "BaseKmg.db", null,SQLiteDatabase.OPEN_READWRITE);
				bd01.execSQL("update sincronizar set estado = 'Enviado' where codigo='"
						+ arr_Check[ind_Check] + "' ");
				// The body is split on commas and its second field is the server id; e.g. "OK,125"
				// gives 125. The local practicantes row with the temporary code takes it, and
				// pending guardar_pagos urls with "cliente_codigo=<temp>&" and guardar_asistencia
				// urls with ",<temp>," are rewritten so later queued rows send the new id.
				if (str_transaccion.compareTo("ingresar_alumno") == 0) {
					String[] str_lineas = result.split(",");
					String id_nuevo=str_lineas[1];
					bd01.execSQL("update practicantes set codigo = " + id_nuevo+ "  where codigo = '"+ str_id_temporal + "'");
					bd01.execSQL("update sincronizar set url = replace(url,'cliente_codigo="+ str_id_temporal+ "&', 'cliente_codigo=" + id_nuevo+ "&')  where transaccion='guardar_pagos' and estado = 'Noenviado'");
					bd01.execSQL("update sincronizar set url = replace(url,',"+ str_id_temporal+ ",', ',"
										+ id_nuevo+ ",')  where transaccion='guardar_asistencia' and estado = 'Noenviado'");
				}
				
				bd01.close();
				if (ind_Check < arr_Check.length - 1) {
					ind_Check++;
					Cambios_Consultar(arr_Check[ind_Check]);
				} else {
					Detener_Barra_Proceso();
					Mostrar_Mensaje("Datos Sincronizados");
				}
			} else {
				Detener_Barra_Proceso();
				Mostrar_Mensaje("Error al momento de sincronizar \n" + Msg_Err);
			}
		}
	}

		
	/**
	 * Long toast used for the final success or error message of a run.
	 */
	public void Mostrar_Mensaje(String mensaje) {
		Toast toast1 = Toast.makeText(Kmg_Sincronizar2.this, mensaje,
				Toast.LENGTH_LONG);
		toast1.show();
	}
	
	public void Volver(View v) {
		finish();
	    this.onDestroy();
	}

}
