/*
 * Lists the pending rows of the local SQLite table sincronizar (estado 'Noenviado') with
 * checkboxes, then sends the selected ones to a server one at a time. The selection lives in the
 * comma-delimited string str_Check. Sincronizar sorts it into arr_Check and starts a one-second
 * Timer, whose ticks reach the Handler Sincronizacion on the main thread. When no item is in
 * flight and a network is up, a countdown fires Cambios_Consultar. That method starts either an
 * image upload or an HTTP GET of the stored URL, and each task's onPostExecute advances ind_Check
 * or calls FinalizarServicio to stop.
 */
package com.ixralin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class Kmg_Sincronizar extends Activity {
	
	/**
	 * Parallel arrays indexed by list position: row codigo, transaccion type, and url with
	 * <id_temporal> substituted. Each Llenar_listview call rebuilds them.
	 */
	String[] arr_Elementos1,arr_Elementos2,arr_Elementos3;
	/**
	 * Gate read by the Handler. It is true while one item is being sent, so ticks do not start a
	 * second request, and the task's onPostExecute or FinalizarServicio sets it back to false.
	 */
	boolean En_Proceso=false;
	String Tipo_Conexion="";
	String str_Ruta_Carpeta="";
	String str_Dominio="";
	/**
	 * Fields of the row currently being sent, filled by Cambios_Consultar and read by the async
	 * tasks. For guardar_imagen, str_query is a file name relative to str_Ruta_Carpeta; otherwise
	 * it is a full URL.
	 */
	String str_transaccion="", str_query="",str_id_temporal="";
	/**
	 * Selected codes in the form ',a,b,'. It starts and ends with a comma so each code can be
	 * matched as ',code,', and ',' alone means nothing is selected.
	 */
	String str_Check=",";
	/**
	 * Split of str_Check. Index 0 is the empty string before the leading comma, so real codes run
	 * from 1 to length-1 and ind_Check starts at 1.
	 */
	String[] arr_Check;
	/**
	 * Last error text shown to the user; background work writes it and onPostExecute reads it.
	 */
	String Msg_Err="";
	int ind_Check=0;
    boolean En_proceso=false;
    /**
     * Passed as the SimpleAdapter 'to' ids; MySimpleAdapter.getView builds rows itself and never
     * reads it.
     */
    int[] arr_ObjListview={0};
    ListView listview1 ;
    /**
     * Countdown target. The Handler adds 1000 per one-second tick and sends the next item when the
     * total equals this value, that is on the fifth tick after the previous item finished.
     */
    private static double srv_consultar_cambio = 5000; 
    private static double ind_consultar_cambio;
    /**
     * Static so FinalizarServicio can cancel the timer that IniciarServicio started; null when no
     * sync is running.
     */
    private static Timer timer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kmg_sincronizar);			
		
		// Root of external storage with a trailing slash; BaseKmg.db and the image files are
		// resolved against it.
		str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		str_Dominio = kmg_Global.getInstance().get_Dominio();						
		// Rows a previous run marked 'Enviado' are purged before the list is built.
		Elimiar_Enviados();		
		Llenar_listview();					
		// Starting at 4000 makes the first tick of the first run reach 5000, so the first selected
		// item is sent at once.
		ind_consultar_cambio = srv_consultar_cambio-1000;
	}	
	@Override
	public void onDestroy() {	
	    super.onDestroy();
	    // Stops the timer and the dialog if the screen goes away mid-run.
	    FinalizarServicio();	    
	}
	//******** se encarga del servicio en segundo plano ******************//
	public void IniciarServicio() {
		Iniciar_Barra_Proceso();
		try  {				
			// Ticks every 1000 ms starting now. Mi_Servicio only posts a message, so the sync
			// itself runs on the main thread through the Handler.
			timer = new Timer();
		    timer.scheduleAtFixedRate(new Mi_Servicio(), 0,1000);		  
		  } catch (Exception e) {
		    } 	
	}
	
	//******** finaliza el servicio en segundo plano ******************//
	public void FinalizarServicio(){		
		// Clears the selection and the gate so the next run starts from nothing.
		str_Check=",";	
		En_Proceso=false;
		// Runs on every stop, success or failure, so GLOBAL.maxid_sincronizar is refreshed before
		// the dialog closes.
		Actualizar_MaxIDSincronizacion();
		Detener_Barra_Proceso();		
		// onDestroy also calls this when no timer was ever started, hence the null check.
		if (timer!=null){
			timer.cancel();
			timer=null;	
		}		
	}
	
	//******** Llena el listview con las transacciones por sincronizar ******************//
	public void  Llenar_listview(){
		String path = "",query="";
		String Elementos1="",Elementos2="",Elementos3="";
		try {			
			listview1 = (ListView) findViewById(R.id.listView1);			
			//**** consulta los cambios a subir a servidor ****//
			path =str_Ruta_Carpeta + "BaseKmg.db";
			MiBD_Sincro = SQLiteDatabase.openDatabase(path ,null, SQLiteDatabase.OPEN_READWRITE);
	        // Pending rows in send order (item, then orden). The url may hold an <id_temporal>
	        // placeholder, replaced with the row's id_temporal for display and editing.
	        Cursor c1 = MiBD_Sincro.rawQuery(" Select codigo, transaccion, url, id_temporal, item, orden from sincronizar " +
	        			    			 " where  estado = 'Noenviado' order by item, orden" ,null);	                    
	        while (c1.moveToNext()) {
	        	query=c1.getString(2);
	        	Log.i("Query", query);
	        	query = query.replace("<id_temporal>", c1.getString(3));
	        	// Values are joined with ';' and split back below; the three arrays stay aligned
	        	// by position only while no field contains ';'.
	        	Elementos1+=c1.getString(0)+";";
	        	Elementos2+=c1.getString(1)+";";
	        	Elementos3+=query+";";
	        }
	        c1.close();
	        MiBD_Sincro.close();
	        arr_Elementos1=Elementos1.split(";");	
	        arr_Elementos2=Elementos2.split(";");	
	        arr_Elementos3=Elementos3.split(";");
            // Clears the view and installs an adapter over an empty list, so the screen shows
            // nothing when no rows are pending.
            listview1.setAdapter(null);
			LinkedList<HashMap<String,String>> list=new LinkedList<HashMap<String,String>>();			     		     
			MySimpleAdapter adapter = new MySimpleAdapter(this.getApplicationContext(), list, R.layout.element_list2, arr_Elementos1,arr_ObjListview);
	        listview1.setAdapter(adapter);	
	        // An empty Elementos1 still splits to one empty string, so emptiness is tested on the
	        // joined text. Each row gets an empty map only to set the row count, because getView
	        // reads the arrays by position.
	        if (Elementos1.compareTo("")!=0){
				list=new LinkedList<HashMap<String,String>>();			     		     
				for (int i=0; i<arr_Elementos1.length;i++){
					HashMap<String, String> map = new HashMap<String, String>();
					list.add(map);
				}	        	
				sAdapter = new MySimpleAdapter(this.getApplicationContext(), list, R.layout.element_list1, arr_Elementos1,arr_ObjListview);
		        listview1.setAdapter(sAdapter);  	        	
	        }
		}
	        catch (Exception e) {
	        	Toast.makeText(this, " Error  " + e.getMessage(), Toast.LENGTH_LONG).show();	
	    }
	}
		
	
	//******** realiza el envio de informacion al servidor ******************//
	public void Cambios_Consultar(String codigo){
	    String path ="";					    				
		path =str_Ruta_Carpeta + "BaseKmg.db";
		MiBD_Sincro = SQLiteDatabase.openDatabase(path ,null, SQLiteDatabase.OPEN_READONLY);
		// Cleared first so that a codigo with no matching row leaves empty values rather than
		// those of the previous item.
		str_transaccion=""; str_query=""; str_id_temporal="";
        Cursor c2 = MiBD_Sincro.rawQuery("SELECT transaccion, url, id_temporal, codigo FROM sincronizar "
        		+ "where codigo = ?"
        		,new String[]{codigo});     
		if (c2.moveToFirst()) {
     		  str_transaccion=c2.getString(0);
     		  str_query= c2.getString(1);
     		  str_id_temporal= c2.getString(2);
        } 
		//CERRAR CURSOR
		c2.close();
		MiBD_Sincro.close();			
		//CERRAR BD
		if (str_transaccion.compareTo("guardar_imagen")==0){
			new Envio_IMAGEN().execute("");
		}
		else{
			// For the second of three selected codes this reads 'Sincronizando Datos 2 de 3',
			// because arr_Check carries one leading empty entry.
			pbarProgreso.setMessage("Sincronizando Datos "+ind_Check+" de "+(arr_Check.length-1));
			new Cambios_Actualizar().execute("");
		}		
	}
		
	
	/**
	 * Returns the practicante name for a code, or '' when none matches. getView calls it for each
	 * row, and each call opens and closes the database.
	 */
	public String Consultar_Practicante(String codigo){
		String Nombre="";
		String path = str_Ruta_Carpeta + "BaseKmg.db";
		MiBD = SQLiteDatabase.openDatabase(path ,null, SQLiteDatabase.OPEN_READONLY);
	    Cursor c1 = MiBD.rawQuery("SELECT nombre from practicantes where codigo = ?" ,new String[]{codigo});     
		if (c1.moveToFirst()) {
			Nombre=c1.getString(0);
	    } 
		//CERRAR CURSOR
		c1.close();
		MiBD.close();			
		//CERRAR BD
		return Nombre;
	}	
	/**
	 * Same lookup for a course name in CURSOS; it returns '' when the code is not found.
	 */
	public String Consultar_Curso(String codigo){
		String Nombre="";
		String path = str_Ruta_Carpeta + "BaseKmg.db";
		MiBD = SQLiteDatabase.openDatabase(path ,null, SQLiteDatabase.OPEN_READONLY);
	    Cursor c1 = MiBD.rawQuery("Select nombre, codigo from CURSOS where codigo = ?" ,new String[]{codigo});     
		if (c1.moveToFirst()) {
			Nombre=c1.getString(0);
	    } 
		//CERRAR CURSOR
		c1.close();
		MiBD.close();			
		//CERRAR BD
		return Nombre;
	}	
	/**
	 * Deletes the uploaded image, whose file name is still in str_query relative to
	 * str_Ruta_Carpeta. Exceptions are ignored, so a missing file does not stop the run.
	 */
	public void Borrar_Archivo(){		
		try{
	 	    File locFile = new File(str_Ruta_Carpeta+str_query);
	 	    locFile.delete();
		}
	    catch (Exception e) {	
		}	
	}
	
	/**
	 * Closes the screen and runs the onDestroy teardown, which stops any running timer.
	 */
	public void Volver(View v) {
		finish();
		this.onDestroy();
	}
	
	/**
	 * Asks for confirmation, then sends the checked codes. Codes after index 0 are sorted by
	 * length, then text, which orders non-negative integer codes numerically: {'10','9','2'}
	 * becomes {'2','9','10'}.
	 */
	public void Sincronizar(View v) {
	     if (str_Check.compareTo(",")!=0){
	     	arr_Check=str_Check.split(",");	     		
	     	ind_Check=1;	     		     		     	
	     	Arrays.sort(arr_Check, 1, arr_Check.length, new Comparator<String>() {
	     		public int compare(String a, String b) { return a.length()==b.length() ? a.compareTo(b) : a.length()-b.length(); }
	     	});	
	     	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	     	dialog.setTitle("Sincronizar");
	     	dialog.setMessage(" Se sincronizara "+(arr_Check.length-1)+" acciones "+'\n'+" ¿Desea Iniciar Sincronizacion?");
	     	dialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	     		@Override
	     		public void onClick(DialogInterface dialog, int which) {	     			
	     			if (dialog != null) {
	     				dialog.cancel();
	     				dialog.dismiss();   						
	     			}
	     			// Only the positive button starts sending; Cancelar leaves the selection as it
	     			// was.
	     			IniciarServicio(); //si    					
	     		}
	     	});
	     	dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
	     		@Override
	     		public void onClick(DialogInterface dialog, int which) {
	     			if (dialog != null) {
	     				dialog.cancel();
	     				dialog.dismiss();   						
	     			}
	     		}
	     	});
	     	dialog.show(); 
	     }
	     else{
	     	Mostrar_Mensaje("Debe seleccionar por lo menos un registro");
	     }   
	}
	/**
	 * Opens exactly one checked row for editing, passing its url with id_temporal substituted as
	 * 'query'. Only rows currently on screen are examined, and getFirstVisiblePosition()+i maps a
	 * child view to its array index.
	 */
	public void Modificar(View v) {
		     int Cant_seleccionado=0;
				for (int i = 0; i < listview1.getChildCount(); i++) {
					View v2=listview1.getChildAt(i);
					CheckBox cb=(CheckBox) v2.findViewById(R.id.checkBox1);
					if (cb.isChecked())
					{	
					 str_transaccion=arr_Elementos2[listview1.getFirstVisiblePosition()+i];
					 str_query=arr_Elementos3[listview1.getFirstVisiblePosition()+i];	
					 Cant_seleccionado+=1;									
					}				                    	    
				}
				if (Cant_seleccionado!=1)
				{
					Mostrar_Mensaje("Debe seleccionar un solo registro");	
				}
				else{				
					// Types other than these two do nothing, even with a single row selected.
					if (str_transaccion.compareTo("guardar_asistencia")==0) {							
						Bundle mandar_parametro = new Bundle();
						mandar_parametro.putString( "query",str_query);
						Intent intent = new Intent(this, Kmg_Asistencia.class);
						intent.putExtras(mandar_parametro);		
						finish();
						startActivity(intent);	    	     
						this.onDestroy();
					}	
					if (str_transaccion.compareTo("ingresar_alumno")==0) {							
						Bundle mandar_parametro = new Bundle();
						mandar_parametro.putString( "query",str_query);
						Intent intent = new Intent(this, Kmg_AgregarUsuario.class);
						intent.putExtras(mandar_parametro);		
						finish();
						startActivity(intent);	    	     
						this.onDestroy();
					}										
				}  					
		
	}
	/**
	 * Gathers the codigo tags of checked on-screen rows only to test that something is selected;
	 * Iniciar_Eliminacion rereads the checkboxes to do the deletion.
	 */
	public void Eliminar(View v) {
	     String str_elementos_selec="";
	     for (int i = 0; i < listview1.getChildCount(); i++) {
	     	View v2=listview1.getChildAt(i);
	     	CheckBox cb=(CheckBox) v2.findViewById(R.id.checkBox1);
	     	if (cb.isChecked())
	     	{				                    	
	     		str_elementos_selec+=v2.getTag().toString()+",";  	
	     	}				                    	    
	     }
	     
	     if (str_elementos_selec.compareTo("")==0){
	     	Mostrar_Mensaje("Debe seleccionar por lo menos un registro");
	     }
	     else{
	     	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	     	dialog.setTitle("Eliminar");
	     	dialog.setMessage("¿Desea eliminar los registros seleccionados?");
	     	dialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	     		@Override
	     		public void onClick(DialogInterface dialog, int which) {	     			
	     			if (dialog != null) {
	     				dialog.cancel();
	     				dialog.dismiss();   						
	     			}
	     			Iniciar_Eliminacion(); //si    					
	     		}
	     	});
	     	dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
	     		@Override
	     		public void onClick(DialogInterface dialog, int which) {
	     			if (dialog != null) {
	     				dialog.cancel();
	     				dialog.dismiss();   						
	     			}
	     		}
	     	});
	     	dialog.show();             			
	     }  		
	}	
	
	/**
	 * Deletes each checked on-screen row by its codigo tag, set in getView, then rebuilds the list
	 * if at least one row was removed.
	 */
	public void Iniciar_Eliminacion(){		
		String path =str_Ruta_Carpeta + "BaseKmg.db";
		MiBD_Sincro = SQLiteDatabase.openDatabase(path ,null, SQLiteDatabase.OPEN_READWRITE);
		String Resultado="";
		String Consulta="";
	     for (int i = 0; i < listview1.getChildCount(); i++) {
	     	View v2=listview1.getChildAt(i);
	     	CheckBox cb=(CheckBox) v2.findViewById(R.id.checkBox1);
	     	if (cb.isChecked())
	     	{				     	
	     		Consulta="delete FROM sincronizar "+
    				" where codigo = ? ";
	     		MiBD_Sincro.execSQL(Consulta, new Object[]{v2.getTag().toString()});	
	     		Resultado="OK";
	     	}				                    	    
	     }
		MiBD_Sincro.close();
		if (Resultado.compareTo("OK")==0){
			Mostrar_Mensaje("Registros eliminados");
			Llenar_listview();
		}		
	}
	
	
	public void Elimiar_Enviados(){
		String path =str_Ruta_Carpeta + "BaseKmg.db";
		MiBD_Sincro = SQLiteDatabase.openDatabase(path ,null, SQLiteDatabase.OPEN_READWRITE);
		String Consulta="";
		Consulta="delete FROM sincronizar "+
						" where estado = 'Enviado'";
		MiBD_Sincro.execSQL(Consulta);		
		MiBD_Sincro.close();
	}	
	
	/**
	 * Shared progress dialog: Cambios_Consultar updates its message and FinalizarServicio
	 * dismisses it.
	 */
	ProgressDialog pbarProgreso = null;
	public void Iniciar_Barra_Proceso() {  		  
		  pbarProgreso = new ProgressDialog(this);  
		  // Not cancelable, so the user cannot dismiss it while a request is in flight.
		  pbarProgreso.setCancelable(false);
		  pbarProgreso.setTitle("Mensaje");
		  pbarProgreso.show();
	}  
	public void Detener_Barra_Proceso() {  		  
		if (pbarProgreso!=null)  
		{
		  pbarProgreso.cancel();
		  pbarProgreso.dismiss();
		}
	}
	
	//***** actualizar id de sincronizacion en la base de datos ****//
	public void Actualizar_MaxIDSincronizacion(){
		// Stores max(codigo)+1 in GLOBAL.maxid_sincronizar. With codes up to 41 it writes 42; an
		// empty table gives NULL, which is read as 0, so it writes 1.
		String str_sincro="";
		int id=0;
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() +"/"+"BaseKmg.db";
		MiBD_Sincro = SQLiteDatabase.openDatabase(path , null, SQLiteDatabase.OPEN_READWRITE);
		Cursor c2 = MiBD_Sincro.rawQuery("select max(codigo) from sincronizar wh",null);
		if (c2.moveToFirst()) {    	 
			id=c2.getInt(0);	    		   
		}
		c2.close();	
		id+=1;
		str_sincro=String.valueOf(id);
		MiBD_Sincro.execSQL("update GLOBAL set maxid_sincronizar="+str_sincro);
		MiBD_Sincro.close();
	}
	///verifica si hay red disponible
	public String  VerificaConexion() {
	    // Returns the type name of the first connected network, or '' when none is connected; the
	    // Handler waits while it is empty.
	    String TipoRed="";
	    ConnectivityManager connectivityManager = 
	    (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);           
	    if (connectivityManager!=null){
	        NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
	        if (networkInfos != null)
	            for (int i = 0; i < networkInfos.length; i++)
	                if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED)
	                {
	                    TipoRed=networkInfos[i].getTypeName();
	                    break;
	                }
	    }
	    return TipoRed;
	}
	
	public void Mostrar_Mensaje(String str_Mensaje){
		Toast.makeText(this, str_Mensaje,Toast.LENGTH_LONG).show();	
	}
	
	
	//***** envia las imagenes al servidor por internet ****//
	private class Envio_IMAGEN extends AsyncTask<String, Void, String>
	{
		/**
		 * Posts the file named by str_query as one multipart/form-data part to str_Dominio +
		 * 'kmg_upload.jsp'. It returns 'OK' for HTTP 200 and 'FALSO' otherwise or on any
		 * exception, with the reason left in Msg_Err.
		 */
		@Override	                                                	
		protected String doInBackground(String... params) {			
			try
			{
				
					 String upLoadServerUri = str_Dominio +"kmg_upload.jsp";    
					 String fileName =str_query;					 
					 int bytesAvailable, bufferSize,bytesRead;					 
					 int maxBufferSize = 1024 * 1024;					 
					 FileInputStream input = null;						  
					 HttpURLConnection connection = null;
					 DataOutputStream dataOutputStream = null;
					 String lineEnd = "\r\n"; 
					 String twoHyphens = "--";
					 String boundary =  "*****";				                    
	                
					 File imageFile = new File(str_Ruta_Carpeta+fileName);
					 input = new FileInputStream(imageFile);					 	            	
	                 URL url = new URL(upLoadServerUri);			                
	                 connection = (HttpURLConnection) url.openConnection();										 					                 
	                 connection.setDoInput(true);	                		                 
	                 connection.setDoOutput(true);			                 
	                 connection.setUseCaches(false);					 
	                 connection.setRequestMethod("POST");	                		                 
	                 connection.setRequestProperty("Connection", "Keep-Alive");					 
	                 connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);				                 
			                				                 
	                 dataOutputStream = new DataOutputStream(connection.getOutputStream());				                 
	                 // The part opens with '--' + boundary and the body closes with '--' +
	                 // boundary + '--', matching the boundary given in Content-Type.
	                 dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);			              
	                 dataOutputStream.writeBytes("Content-Disposition: form-data; name="+fileName 
	                		 					+ ";filename=\""
	                                            + str_Ruta_Carpeta+fileName+"\"" + lineEnd); 					                 
	                 dataOutputStream.writeBytes(lineEnd);
	                 
	                 // create a buffer of maximum size				                 
	                 bytesAvailable = input.available();					 
	                 // Copies the file in chunks of at most 1 MiB, sized by available(); a read of
	                 // 0 or -1 ends the loop.
	                 bufferSize = Math.min(bytesAvailable, maxBufferSize);
	                 byte[] buffer = new byte[bufferSize];
					 
	                 // read file and write it into form...				                 
	                 bytesRead = input.read(buffer, 0, bufferSize);  					                 
	                 while (bytesRead > 0) {						  
	                   dataOutputStream.write(buffer, 0, bytesRead);
	                   bytesAvailable = input.available();
	                   bufferSize = Math.min(bytesAvailable, maxBufferSize);
	                   bytesRead = input.read(buffer, 0, bufferSize);							  
	                  }
					 
	                 // send multipart form data necesssary after file data...					 
	                 dataOutputStream.writeBytes(lineEnd);
	                 dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
					 
	                 // Response from the server
	                 int estado = connection.getResponseCode();
	                 // Reading the status completes the request; the status message is kept for
	                 // the error toast.
	                 Msg_Err = connection.getResponseMessage();
	                						
	                 
	                 input.close();
	                 dataOutputStream.flush();
	                 dataOutputStream.close();
	                 
	                 return estado == HttpURLConnection.HTTP_OK ? "OK" : "FALSO";
						
				         }catch (Exception Ex)
					         {
		                        Msg_Err = Ex.toString();
		                        return "FALSO";		                     
		                     }			   	    			
			}

		@Override
		protected void onPostExecute(String result) {			
			// On success the current code is marked 'Enviado' and its local image deleted.
			if (result.compareTo("FALSO")!=0){				
				String path ="";					    				
				path =str_Ruta_Carpeta + "BaseKmg.db";
				MiBD_Sincro = SQLiteDatabase.openDatabase(path ,null, SQLiteDatabase.OPEN_READWRITE);				            				
				MiBD_Sincro.execSQL("update sincronizar set estado = 'Enviado' where codigo=? ", new Object[]{arr_Check[ind_Check]});
				MiBD_Sincro.close();
				Borrar_Archivo(); //se elimina la imagen
			}
			// A failure stops the run and reloads the list. Otherwise ind_Check moves to the next
			// code and clearing En_Proceso lets the Handler send it after the countdown, or the
			// run ends with a count after the last code.
			if (result.compareTo("FALSO")==0){
				FinalizarServicio();
				Llenar_listview();
				Mostrar_Mensaje("Error al momento de sincronizar "+'\n'+Msg_Err);
			}
			else if (ind_Check< arr_Check.length-1){
				ind_Check+=1;
				En_Proceso=false;
			}
			else{
				FinalizarServicio();
				Llenar_listview();
				Mostrar_Mensaje(ind_Check+" Datos Sincronizados");
			}
		}
	}
	//***** envia informacion al servidor por internet ****//
	private class Cambios_Actualizar extends AsyncTask<String, Void, String>	{		
			@Override	                                                	
			protected String doInBackground(String... params) {			
				try{   
					  // Opens str_query as a URL and returns the whole response as ISO-8859-15
					  // text, with lines joined without separators.
					  URL url = new URL(str_query);
					  URLConnection conexion = url.openConnection();
					  Log.i("SYNC", str_query);
					  // Indicamos que la respuesta la leeremos como un streaming de tipo ISO-8859-15
					  BufferedReader reader = new BufferedReader( new InputStreamReader( conexion.getInputStream(), "ISO-8859-15"));
					  String respuesta="";
					  String linea = "";
					  // Leemos linea a linea y la añadimos al texto resultado
					  while ((linea = reader.readLine()) != null){
						  respuesta = respuesta + linea;
					  }
					  reader.close();
					  return respuesta;
				 }catch (Exception e) { 
					 // getMessage() can be null, in which case toString() throws and the inner
					 // handler runs.
					 try{
						 Msg_Err=e.getMessage().toString();
						 return "FALSO";
					 } catch (Exception Ex) {
						 Msg_Err=Ex.getMessage().toString();
						 return "FALSO";
					 }
				}    			   	    
	        }
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onProgressUpdate(Void... values) {
			}

			@Override
			protected void onPostExecute(String result) {			
				// A body containing 'FALSE=' is a failure reported by the server, and the whole
				// body becomes the error text.
				if (result.indexOf("FALSE=")!=-1) {
					Msg_Err=result;
					result="FALSO";
				}
				if (result.compareTo("FALSO")!=0){				
					String path ="";					    				
					path =str_Ruta_Carpeta + "BaseKmg.db";
					MiBD_Sincro = SQLiteDatabase.openDatabase(path ,null, SQLiteDatabase.OPEN_READWRITE);				            				
					MiBD_Sincro.execSQL("update sincronizar set estado = 'Enviado' where codigo=? ", new Object[]{arr_Check[ind_Check]});
					
					// For a new student, the reply's second comma-separated field is the permanent
					// code, so a reply 'a,123' gives 123. The local practicante and any pending
					// payment and attendance URLs still holding the temporary code are rewritten
					// to it. Later items in this run reread their url, so they send the new code.
					if (str_transaccion.compareTo("ingresar_alumno")==0){
						String[] str_lineas=result.split(",");
						result=str_lineas[1];
						String id_temporal=String.valueOf(str_id_temporal);
						String cambiar = "update practicantes set codigo = ?"+
								"  where codigo = ?" ;
						MiBD_Sincro.execSQL(cambiar, new Object[]{result, id_temporal});
						cambiar = "update sincronizar set url = replace(url, ?, ?)  "
								+ "where transaccion='guardar_pagos' and estado = 'Noenviado'";
						// Payment URLs hold the code as 'cliente_codigo=<code>&'. Matching the
						// trailing '&' keeps code 12 from matching inside 123.
						MiBD_Sincro.execSQL(cambiar, new Object[]{"cliente_codigo="+id_temporal+"&", "cliente_codigo="+result+"&"});
						
						cambiar = "update sincronizar set url = replace(url, ?, ?)  "
								+ "where transaccion='guardar_asistencia' and estado = 'Noenviado'";
						// Attendance URLs hold codes inside a comma list, so the surrounding
						// commas make the match exact.
						MiBD_Sincro.execSQL(cambiar, new Object[]{","+id_temporal+",", ","+result+","});
					}
					
					MiBD_Sincro.close();
				}
				
				if (result.compareTo("FALSO")!=0){	
					// Codes remain while ind_Check is below length-1; after the last one,
					// ind_Check equals the number sent.
					if (ind_Check< arr_Check.length-1){
						ind_Check+=1;
						En_Proceso=false;
					}
					else{
						FinalizarServicio();
						Llenar_listview();
						Mostrar_Mensaje(ind_Check+" Datos Sincronizados");
					}					
				}else{
					// On failure the run stops, the selection is cleared and the failed row stays
					// 'Noenviado'.
					FinalizarServicio();
					Mostrar_Mensaje("Error al momento de sincronizar "+'\n'+Msg_Err);
				}
			}
		}	
	
	/**
	 * Builds each row itself from the parallel arrays; the data list only decides how many rows
	 * there are.
	 */
	public class MySimpleAdapter extends SimpleAdapter
	{
		public MySimpleAdapter(Context context, LinkedList<HashMap<String, String>> data, int resource, String[]	from, int[] to)	{
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {					
		
			String codigo=arr_Elementos1[position];		  
			String transaccion=arr_Elementos2[position];					
			String str_url=arr_Elementos3[position];
			// Takes the text after '?', or the whole url if there is none, and splits it on '&'.
			// Labels read parameters by fixed position, so URLs must keep their parameter order:
			// for guardar_pagos, index 3 is cliente_codigo, 8 is fechacorrespondiente and 10 is
			// precio.
			String str_url_2=str_url.substring(str_url.indexOf("?")+1,str_url.length());
			String[] arr_query=str_url_2.split("&");
			
			String tipo_transaccion=transaccion.replace("_", " ");
			
			if (transaccion.compareTo("guardar_pagos")==0){
				str_url_2=Consultar_Practicante(arr_query[3].replace("cliente_codigo=", ""))+" "+
						arr_query[8].replace("fechacorrespondiente=", "Periodo:")+ 
						" "+arr_query[10].replace("precio=", "Monto:");							
			}
			
			if (transaccion.compareTo("guardar_asistencia")==0){
				str_url_2=Consultar_Curso(arr_query[3].replace("curso_codigo=", ""))+" "+
						arr_query[4].replace("fecha=", "Fecha: ")+ 
						" "+arr_query[5].replace("asistentes=", "Asistentes: ");							
			}	
			
			if (transaccion.compareTo("ingresar_alumno")==0){
				str_url_2=arr_query[4].replace("paterno=", "")+" "+
						arr_query[5].replace("materno=", "")+" "+
						arr_query[6].replace("nombres=", "");						
			}
			
			//***** crea el listview con los datos obtenidos de la consulta   *****//		
			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.element_list1, null);			
			}						
			// The tag holds the row's codigo, which Eliminar and Iniciar_Eliminacion read back.
			convertView.setTag(arr_Elementos1[position]);  
			CheckBox cb=(CheckBox) convertView.findViewById(R.id.checkBox1);
			cb.setText(arr_Elementos1[position]+" [" +tipo_transaccion+"] "+str_url_2);	
			// Recycled views keep their old checkbox state, so it is reset here and then restored
			// from str_Check.
			cb.setChecked(false);					
			if(str_Check.indexOf(","+arr_Elementos1[position]+",")>-1){
				cb.setChecked(true);
			}
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {						
					CheckBox cb=(CheckBox) v;																				
					if(cb.isChecked()){								
						// Any existing ',code,' is removed before 'code,' is appended, so each
						// code appears once. From ',3,', checking 7 gives ',3,7,'; unchecking 3
						// then gives ',7,'.
						str_Check=str_Check.replaceAll(","+arr_Elementos1[position]+",", ",");									
						str_Check+=arr_Elementos1[position]+",";									
					}				
					if(!cb.isChecked()){									
						str_Check=str_Check.replaceAll(","+arr_Elementos1[position]+",", ",");
					}	
				}				
			});							
			return convertView;				
		}	
	}	
	/**
	 * Each method that touches BaseKmg.db opens and closes it through these; they are not held
	 * open between calls.
	 */
	SQLiteDatabase MiBD_Sincro;
	SQLiteDatabase MiBD;	
	
	MySimpleAdapter sAdapter;	
	
    /**
     * Created on the main thread, so handleMessage runs there even though the Timer thread sends
     * the messages.
     */
    private final Handler Sincronizacion = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {		    			
		    if (!En_Proceso){    				    	
	    		Tipo_Conexion=VerificaConexion();	    		
	    		if (Tipo_Conexion.compareTo("")!=0){
	    			// From 0 the counter reads 1000 to 5000 over five ticks. At 5000 it resets to
	    			// 0 and the next code is sent, leaving En_Proceso true until the task
	    			// finishes. Any nonzero value means nothing was sent this tick, so the gate
	    			// reopens.
	    			ind_consultar_cambio+=1000;		    			
	    			if (ind_consultar_cambio==srv_consultar_cambio){
	    				ind_consultar_cambio=0;		    				
	    				En_Proceso=true;
	    				Cambios_Consultar(arr_Check[ind_Check]);	    				
	    			}
					if (ind_consultar_cambio > 0){
					   	En_Proceso=false;		    					
	    			}	    				    				    				
	    		}	    			
		    }
	    }    	
	};
  	
	//***** servicio principal se ejecuta cada segundo ****//
	private class  Mi_Servicio extends TimerTask {
	    @Override
	    public void run() {
    		// Runs on the Timer thread and only posts an empty message to the Handler.
    		Sincronizacion.sendEmptyMessage(0); 	    			    	
	    }
	}
}
