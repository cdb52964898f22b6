/*
 * Fetches a user's order history from a remote server and shows it as a tappable list. onCreate
 * reads the domain from kmg_Global and the user name from the local BaseKmg.db, so Obtener_Usuario
 * must run before the request URL is built. It then shows a progress dialog and starts
 * Llenar_OCompras, whose result goes to Llenar_Arreglos. That method splits the response into five
 * parallel arrays indexed by row position, which both MiAdapter1 and the item click listener read.
 * A tap passes the row's tag and its fifth field to Kmg_OCompra_Ver.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;

public class Kmg_OCompra_Historico extends Activity {
	HashMap<String, String> entry;
	static LinkedList<HashMap<String, String>> data;
	ListView listview1; 
	ProgressDialog pbarProgreso = null;
	String str_Dominio = "", str_Ruta_Carpeta = "", str_Usuario = "", str_Tag = "";
	/**
	 * Parallel arrays filled by Llenar_Arreglos, one entry per row of the server response. Index i
	 * in each array belongs to the same row.
	 */
	String[] arr_Elementos1, arr_Elementos2, arr_Elementos3, arr_Elementos4, arr_Elementos5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kmg_ocompra_historico);
		
		pbarProgreso = new ProgressDialog(this);
		pbarProgreso.setCancelable(false);
		str_Dominio = kmg_Global.getInstance().get_Dominio();
		str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		
		Obtener_Usuario();
		
		listview1 = (ListView) findViewById(R.id.listView1);
		listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		    {
		    	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
		    	{
		    		// The tag is the first field, set in getView. arg2 is the row position, used
		    		// to pick that row's fifth field as the paid amount.
		    		Mostrar_OCompra(arg1.getTag().toString(), arr_Elementos5[arg2]); 
		    	}
		    });
		
		// Llenar Arreglo desde el servidor
		Iniciar_Barra_Proceso("OC Historico", "Llenando Listado... ");
		new Llenar_OCompras().execute("");
	}
	
	// Mostrar Ventana Orden de Compra
	public void Mostrar_OCompra(String codigo_examen, String monto_pagado)
	{
		Bundle datosEnviados = new Bundle();
		datosEnviados.putString("codigo_examen", codigo_examen);		
		datosEnviados.putString("str_Usuario", str_Usuario);	
		datosEnviados.putString("monto_pagado", monto_pagado);
		Intent clp_Kmg_OCompra_Ver = new Intent(this, Kmg_OCompra_Ver.class);	
		clp_Kmg_OCompra_Ver.putExtras(datosEnviados);
		startActivity(clp_Kmg_OCompra_Ver); 
	}
	
	/**
	 * The response holds rows separated by ';' and fields separated by '|'. Each row needs at
	 * least five fields, and each field is trimmed. Fields are collected column by column into
	 * ';'-joined strings and split again into the arrays.
	 */
	public void Llenar_Arreglos(String string_Respuesta)
	{
 		
		// An empty response returns at once, leaving the list and arrays as they were.
		if(string_Respuesta.compareTo("") == 0 )
		{
			return;
		}
 		
		String[] arr_Respuesta = string_Respuesta.split(";");
		String str_Elementos1 = "", str_Elementos2 = "", str_Elementos3 = "", str_Elementos4 = "", str_Elementos5 = "";
		
		for(int i = 0; i < arr_Respuesta.length; i++)
		{
			String[] arr_Aux = arr_Respuesta[i].split("\\|", -1);
			str_Elementos1 = str_Elementos1 + arr_Aux[0].trim() + ";";
			str_Elementos2 = str_Elementos2 + arr_Aux[1].trim() + ";";
			str_Elementos3 = str_Elementos3 + arr_Aux[2].trim() + ";";
			str_Elementos4 = str_Elementos4 + arr_Aux[3].trim() + ";";
			str_Elementos5 = str_Elementos5 + arr_Aux[4].trim() + ";";
		}
		
		// This split has no -1 limit, so the trailing empty piece is dropped. The others keep it.
		// For example, "A|b|1|x|9;C|d|2|y|8" gives arr_Elementos1 = [A, C] of length 2, while
		// arr_Elementos2 = [b, d, ""] has length 3. getCount uses arr_Elementos1, so the extra
		// slot is never shown.
		arr_Elementos1 = str_Elementos1.split(";");
		arr_Elementos2 = str_Elementos2.split(";", -1);
		arr_Elementos3 = str_Elementos3.split(";", -1);
		arr_Elementos4 = str_Elementos4.split(";", -1);
		arr_Elementos5 = str_Elementos5.split(";", -1);		
		listview1.setAdapter(new MiAdapter1(this));		
	}
	
	public class MiAdapter1 extends BaseAdapter
	{
		private Context mContext;

	    public MiAdapter1(Context c) 
	    {
	        mContext = c;
	    }
	    
	    public int getCount() 
	    {
	    	if(arr_Elementos1 == null) return 0;
	        return arr_Elementos1.length;
	    }
	
	    public Object getItem(int position) 
	    {
	        return null;
	    }
	
	    public long getItemId(int position) 
	    {
	        return 0;
	    }
	
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	// The screen width is used as the minimum width so each row spans the full display.
	    	int int_Ancho_Pantalla = getWindowManager().getDefaultDisplay().getWidth();
	    	TextView textView = null;
	    	if (convertView == null) 
	    	{
	    		textView = new TextView(mContext);
	    		textView.setTextSize(19);
	    		textView.setBackgroundResource(R.drawable.style_boton);
	    		textView.setTextColor(Color.rgb(250, 180, 50));
	    		textView.setPadding(16, 16, 6, 16);
	    		textView.setMinWidth(int_Ancho_Pantalla);
	    		textView.setTypeface(null, Typeface.BOLD);
	    		textView.setGravity(Gravity.LEFT); 
	        }	    	
	    	else textView = (TextView) convertView;
	
	    	// The tag carries the first field back to the click listener in onCreate.
	    	textView.setTag(arr_Elementos1[position]);
	    	// A row "A|b|1|x|9" is shown as "b  $1  (x)".
	    	textView.setText(arr_Elementos2[position] + "  $" + arr_Elementos3[position] + "  (" + arr_Elementos4[position] + ")");
	
	 		return textView;
		}
	}
	
	private class Llenar_OCompras extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... arg0) 
		{
			try 
			{
				// The user name from Obtener_Usuario goes into the query string. Lines are joined
				// without separators, so the response must not rely on line breaks.
				URL oracle = new URL(str_Dominio + "kmg_files.jsp?usuario=" + str_Usuario + "&tabla=INV_VENTAS");		
				URLConnection con = oracle.openConnection();		
				try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8")))
				{
					String inputLine;
					String str_Respuesta = "";
					while ((inputLine = in.readLine()) != null) str_Respuesta += inputLine;
					return str_Respuesta;
				}					
			}
			catch(Exception e)
			{
				// "0" marks a failure for onPostExecute. A server reply of exactly "0" is
				// therefore also reported as a connection problem.
				return "0";
			} 
		}
		
		@Override
		protected void onPostExecute(String result) 
		{	
			// The dialog is closed before either outcome, so it never stays on screen after the
			// task ends.
			Detener_Barra_Proceso();
			
			if(result.compareTo("0") == 0)			
			{
				Mostrar_Mensaje("Problema de conexión al Cargar Lista");
				return;
			}							
			
			Llenar_Arreglos(result);			
		}		
	}
	
	public void Iniciar_Barra_Proceso(String titulo, String mensaje)
	{
		// A new dialog replaces the one created in onCreate, and pbarProgreso points to the one
		// that Detener_Barra_Proceso will close.
		pbarProgreso = new ProgressDialog(this);
		pbarProgreso.setCancelable(false);
		pbarProgreso.setTitle(titulo);
		pbarProgreso.setMessage(mensaje);
		pbarProgreso.show();
	}
	
	public void Detener_Barra_Proceso()
	{
		if(pbarProgreso != null)
		{	
			pbarProgreso.cancel();
			pbarProgreso.dismiss();			
		}
	}
	
	public void Obtener_Usuario()
    {
		// Opens BaseKmg.db read-only at the external storage root. Only the first row's Usuario
		// column is read. If the table is empty, str_Usuario stays "".
		SQLiteDatabase bd = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = bd.rawQuery("select Usuario, Token from global ", null);
		if (cursor.moveToFirst()) str_Usuario = cursor.getString(0); 		
		cursor.close();
		bd.close();
    }
	
	public void Volver(View v)
    {	
		finish();
		onDestroy();
    }
	
	public void Mostrar_Mensaje(String mensaje)
    {
       	Toast.makeText(this,mensaje, Toast.LENGTH_LONG).show();
    }
	
}
