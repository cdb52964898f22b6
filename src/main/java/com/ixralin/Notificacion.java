/*
 * Runs as an Android service that uploads locally queued changes to a server. A one-second Timer
 * posts to a main-thread Handler. While a network is connected and no upload chain is running, the
 * Handler counts connected seconds, and every 20 of them it reads the first unsent row of the
 * sincronizar table in BaseKmg.db. An AsyncTask fetches that row's URL. On success the row is
 * marked sent and the next row is read and fetched, so rows go out one at a time until none remain
 * or a request fails. Cambios_Consultar writes the pending row into shared fields that the task
 * reads, and the En_Proceso flag keeps ticks from starting a second chain.
 */
package com.ixralin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class Notificacion extends Service{

    private static Timer timer;
	String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	/**
	 * Interval and counter are in milliseconds, but the counter only advances on ticks that see a
	 * connection, so checks come after 20 connected seconds rather than 20 wall-clock seconds.
	 */
	private static double srv_consultar_cambio = 20000;
	private static double ind_consultar_cambio = 0;
    String Tipo_Conexion = "";
    boolean En_Proceso = false;
    String str_numero     = "";
    String str_transaccion= "";
    String str_query       = "";
    String str_id_temporal = "";
    String str_Dominio   = "";
	

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}
	
	
	@Override
	public void onCreate(){
		super.onCreate();
		str_Dominio = kmg_Global.getInstance().get_Dominio();
		// Starting the counter at 19000 makes the first connected tick reach 20000, so the queue
		// is checked at once.
		ind_consultar_cambio = srv_consultar_cambio-1000;
		IniciarServicio();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		FinalizarServicio();
	}

	
	public void FinalizarServicio(){
		if (timer!=null){
			timer.cancel();
		    timer = null;
		}		
	}
	

	public void IniciarServicio(){
		try{			
		    timer = new Timer();
		    // The first run has no delay and later runs come every 1000 ms; an exception here is
		    // swallowed and leaves the service without a timer.
		    timer.scheduleAtFixedRate( new Mi_Servicio(), 0, 1000);
		}catch(Exception e){}
	}
	
	
	// Ticks once per second and hands the work to the main thread
	private class Mi_Servicio extends TimerTask{
	    @Override
		public void run() {
			toastHandler.sendEmptyMessage(0);
		}
	}
	
	
    private final Handler toastHandler= new Handler(){
	   @Override
	   public void handleMessage(Message msg){
			if(En_Proceso == false){
                Tipo_Conexion = VerificaConexion();
                // VerificaConexion returns an empty name when no network is connected, and then
                // the counter does not advance.
                if(Tipo_Conexion.compareTo("") != 0){
                    ind_consultar_cambio = ind_consultar_cambio + 1000;
                    // Exact equality works because the counter moves in steps of 1000 from 0 up to
                    // 20000.
                    if(ind_consultar_cambio == srv_consultar_cambio){
                        ind_consultar_cambio = 0;
                        str_numero     = "";
                        Cambios_Consultar();
                        // Cambios_Consultar leaves str_numero empty when there is no unsent http
                        // row, and then no task starts.
                        if( str_numero.compareTo("") != 0){
                            En_Proceso = true;
                            new Cambios_Actualizar().execute("");
                        }
                    }

                    // This line is reached only while the flag is already false. On the tick that
                    // starts an upload the counter is 0, so the flag set just above stays true.
                    if (ind_consultar_cambio > 0){
                        En_Proceso = false;
                    }
                }
            }
		}
	};
	
	
	

    // Sends the pending query to the server and marks it as sent, then sends the next one
    private class Cambios_Actualizar extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String ResultadoW   = "";
            try {
                URL url = new URL(str_query);
                URLConnection urlConnection = url.openConnection();
                // The body is decoded as ISO-8859-15 and its lines are joined without separators,
                // so lines "a" and "b" become "ab".
                try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "ISO-8859-15"))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        ResultadoW = ResultadoW + line;
                    }
                }
            }
            catch(Exception e){
                // Any connection or read error becomes the FALSO sentinel, which onPostExecute
                // treats as failure.
                ResultadoW = "FALSO";
            }
            return ResultadoW;
        }

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected void onPostExecute(String str_Resultado) {
            // A server reply that contains FALSE= anywhere is handled the same as a transport
            // failure.
            if(str_Resultado.indexOf("FALSE=") != -1){
                str_Resultado = "FALSO";
            }
            if(str_Resultado.compareTo("FALSO") !=  0){
                SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null, SQLiteDatabase.OPEN_READWRITE);
                // Only the row picked by the last Cambios_Consultar is marked sent. After a
                // failure it stays Noenviado and is retried at a later check.
                db.execSQL("update sincronizar set estado = 'Enviado' where codigo=? ", new Object[]{str_numero});
                if( str_transaccion.compareTo("ingresar_alumno") == 0){
                    // The server's code for the new student is taken from the second
                    // comma-separated field, so "x,123" gives "123".
                    String[] arrParts = str_Resultado.split(",");
                    str_Resultado   = arrParts[1];
                    db.execSQL("update practicantes set codigo = ? where codigo = ?", new Object[]{str_Resultado, str_id_temporal});
                    // Pending payment and attendance URLs that still carry the temporary id T are
                    // rewritten to the server code: cliente_codigo=T& becomes cliente_codigo=123&,
                    // and ,T, becomes ,123,. The delimiters keep T from matching inside longer
                    // numbers.
                    db.execSQL("update sincronizar set url = replace(url, ?, ?) where transaccion='guardar_pagos' and estado = 'Noenviado'", new Object[]{"cliente_codigo="+str_id_temporal+"&", "cliente_codigo="+str_Resultado+"&"});
                    db.execSQL("update sincronizar set url = replace(url, ?, ?) where transaccion='guardar_asistencia' and estado = 'Noenviado'", new Object[]{","+str_id_temporal+",", ","+str_Resultado+","});
                }
                db.close();
                str_numero = "";
                // Reads the next unsent row and, if one exists, chains another task, so rows are
                // sent strictly one after another.
                Cambios_Consultar();
                if( str_numero.compareTo("") == 0){
                    En_Proceso = false;
                }else{
                    new Cambios_Actualizar().execute("");
                }
            }else{
                En_Proceso = false;
            }
        }

        @Override
        protected void onProgressUpdate(Void... voids) {
        }
    }


	
	public void Cambios_Consultar(){
		str_numero     = "";
		SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null, SQLiteDatabase.OPEN_READONLY);
		// Descending order on transaccion puts ingresar_alumno before guardar_asistencia and
		// guardar_pagos, so a student gets its server code before the rows that use its temporary
		// id. Only the first row is used.
		Cursor c = db.rawQuery("SELECT transaccion, url, id_temporal, codigo FROM sincronizar where estado='Noenviado' and url like 'http%' order by transaccion desc ", null);
		if (c.moveToFirst()) {
			  str_transaccion= c.getString(0);
			  str_query       = c.getString(1);
			  str_id_temporal = c.getString(2);
			  str_numero     = c.getString(3);
			  if( str_transaccion.compareTo("guardar_pagos") == 0 ){
				  // Payment URLs carry an <id_temporal> placeholder, which is filled from the
				  // row's own id_temporal column.
				  str_query = str_query.replace("<id_temporal>", str_id_temporal);
			  }
		}
		c.close();
		db.close();
	}
	
	
    public String VerificaConexion() {
        String str_TipoConexion = "";
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] netInfoW = connectivityManager.getAllNetworkInfo();
            if (netInfoW != null) {
                for (int indexW = 0 ; indexW < netInfoW.length ; indexW++) {
                    if (netInfoW[indexW].getState() == NetworkInfo.State.CONNECTED) {
                    	// The result is the type name of the first connected network in the array,
                    	// or an empty string when none is connected.
                    	str_TipoConexion = netInfoW[indexW].getTypeName();
                        break;
                    }
                }
            }
        }
        return str_TipoConexion;
    }
    
    
    
    public void Mostrar_Mensaje(String str_MensajeW){
        Context context = this;
        CharSequence text = str_MensajeW;
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }	

}
