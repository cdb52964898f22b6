/*
 * Activity that edits one purchase order in local SQLite working tables and sends it to a web
 * server. On creation it reads the user and session token from the global table and clears
 * OCOMPRA_TMP and PRODUCTO_TMP. In edit mode it then copies the order's saved lines from
 * OCOMPRA_PRODUCTO into PRODUCTO_TMP. Next it downloads the product catalogue on a background task
 * and rewrites PRODUCTOS. Llenar_Arreglos rebuilds the visible list and the total from
 * PRODUCTO_TMP joined with PRODUCTOS, on creation and on every resume. Saving sends the lines in a
 * URL query, and only a reply without FALSE, ERROR or "0" lets Guarda_Base_Local write the order
 * into OCOMPRA and OCOMPRA_PRODUCTO. WSDL_Estado tells the shared async task which request it is
 * finishing.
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
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;

public class Kmg_OCompra extends Activity 
{
	ListView listview1;
	/**
	 * Parallel arrays rebuilt by Llenar_Arreglos, one slot per PRODUCTO_TMP row in cursor order:
	 * product codes, quantities, "name $subtotal" labels and raw subtotals. The adapter and the
	 * delete button read them by list position.
	 */
	String[] arr_Elementos1,  arr_Elementos2,  arr_Elementos3, arr_Elementos4;
	/**
	 * Static, so one list is shared by every instance of the activity; it is replaced each time
	 * Llenar_Arreglos finds rows.
	 */
	static LinkedList<HashMap<String, String>> data = null;
	HashMap<String, String> entry;
	String str_Ruta_Carpeta        = "";
	String str_Usuario             = "";
	/**
	 * Sum of cantidad times valor over PRODUCTO_TMP, recomputed from zero by Llenar_Arreglos and
	 * stored in OCOMPRA when the order is saved.
	 */
	int                       Total = 0;
	/**
	 * Empty for a new order; Guardar fills it from kmg_Global before the save URL is built.
	 */
	String codigo_ocompra = "";
	/**
	 * "Modificar" when the intent carried codigo_ocompra, otherwise "Ingresar"; Guarda_Base_Local
	 * picks update or insert from it.
	 */
	String ZS_estado               = "";
	/**
	 * Set when a line is added or removed, which makes Volver ask before leaving.
	 */
	boolean                 Cambios = false;
	DecimalFormat                formatter = new DecimalFormat("#,###,###");

	String                str_URL		= "";
	/**
	 * Names the request the running WSDL_Ejecutar belongs to: "Llenar_Productor" for the catalogue
	 * download, "Guardar_Orden" for saving. onPostExecute dispatches on it.
	 */
	String                WSDL_Estado	= "";
	ProgressDialog            pbarProgreso = null;
	String                    str_Dominio = "";
	String                    str_Session_ID = "";
	/**
	 * SQL_Delete and SQL_Insert are set just before Insertar_Datos runs, so it knows which table
	 * to replace. str_Error keeps the exception message of a failed download.
	 */
	String 					  SQL_Delete = "", SQL_Insert = "", str_Error = "";
	String					  str_Tag = "";

    
    /**
     * Android calls this after onCreate as well, so on first start the list is built twice. On
     * later returns, for example from the screen opened by Agregar_Producto, it picks up changes
     * made to PRODUCTO_TMP meanwhile.
     */
    @Override
    public void onResume() 
    {
        super.onResume();
        Llenar_Arreglos();
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kmg_ocompra);
		
		// External storage root with a trailing slash; every database method opens BaseKmg.db from
		// this folder.
		str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		
		// Must run before any URL is built, since it fills the user and session fields used in the
		// queries.
		Obtener_Usuario();
		TextView txt = (TextView)findViewById(R.id.txt_nombre);
		txt.setText(str_Usuario);
		
		listview1   = (ListView) findViewById(R.id.listView1);
	    pbarProgreso= new ProgressDialog(this);
	    pbarProgreso.setCancelable(false);
	  
	    str_Dominio = kmg_Global.getInstance().get_Dominio();
		str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		Obtener_Usuario();

		// Read only inside the branch below, where the presence of the string extra means the
		// extras bundle exists.
		Bundle parametros       = getIntent().getExtras();
		
		if (getIntent().getStringExtra("codigo_ocompra") != null)
		{
			ZS_estado  = "Modificar";
			codigo_ocompra= parametros.getString( "codigo_ocompra" );
			
			// The working tables are emptied before the saved lines are copied, so lines left from
			// an earlier session do not mix in.
			Limpiar_Datos();
			Colocar_Datos();
		}
		else
		{
          ZS_estado = "Ingresar";
          codigo_ocompra = "";

          // A new order starts with empty working tables.
          Limpiar_Datos();
		}
		
		Llenar_Arreglos();
		
		// The list above uses the PRODUCTOS rows already stored; the refreshed catalogue shows
		// from the next Llenar_Arreglos call on.
		Iniciar();		    
    }

    
	public void Iniciar()
	{
		// Without a network the download is skipped and the local PRODUCTOS table stays as it is.
		if (!VerificaConexion()) 
		{
			Mostrar_Mensaje("Debe tener conexi\u00f3n para esta acci\u00f3n");
			return;
		}

		// The server replies with product rows that Insertar_Datos splits on ';' and '|'.
		str_URL = str_Dominio + "kmg_tables.jsp?usuario=" + str_Usuario +
				"&sesion_id=" + str_Session_ID + "&tabla=inv_productos";
		Iniciar_Barra_Proceso("Productos", "Cargando Lista de Productos... ");
        WSDL_Estado = "Llenar_Productor";
        new WSDL_Ejecutar().execute("");
	}
	
	
	public void Limpiar_Datos()
	{
		// Only the two working tables are emptied; the saved tables OCOMPRA and OCOMPRA_PRODUCTO
		// are not touched.
		SQLiteDatabase   db1 = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
		db1.execSQL( "delete from OCOMPRA_TMP");
		db1.execSQL( " delete from PRODUCTO_TMP ");
		db1.close();
		
	}
	
	
	public void Colocar_Datos()
	{
		SQLiteDatabase db1      = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null,SQLiteDatabase.OPEN_READWRITE);
		// Copies code, quantity and unit price of each saved line into PRODUCTO_TMP, where all
		// editing happens. Nothing returns to OCOMPRA_PRODUCTO until a save succeeds.
		db1.execSQL( "INSERT INTO PRODUCTO_TMP (codigo,cantidad,valor ) " +
                "SELECT codigo, cantidad, valor  FROM OCOMPRA_PRODUCTO " +
                        "where codigo_ocompra=?", new Object[]{codigo_ocompra});
		db1.close();
	}
	
	
	public void Iniciar_Barra_Proceso(String Titulo, String Mensaje) 
	{
		// Each call creates a new dialog and replaces the reference, so Detener_Barra_Proceso
		// closes only the latest one.
		pbarProgreso = new ProgressDialog(this);
        pbarProgreso.setCancelable(false);
	    pbarProgreso.setTitle(Titulo);
	    pbarProgreso.setMessage(Mensaje);
	    pbarProgreso.show();
	}
	
	
    public void Detener_Barra_Proceso() 
    {
	    if( pbarProgreso != null ) 
	    {
	        pbarProgreso.cancel();
	        pbarProgreso.dismiss();
	    }
    }
	
	
    public void Llenar_Arreglos()
    {
    	try 
    	{
    		String Texto1 = "", Texto2 = "", Texto3 = "", Texto4 = "";
    		
    		Total = 0;
    		SQLiteDatabase   db1 = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
            // The left join keeps lines whose code is absent from PRODUCTOS. Their name column is
            // null, and the concatenated label then shows the text null.
            String str_sql = " Select T1.codigo, T1.cantidad, T2.nombre, T1.valor " +
					"from PRODUCTO_TMP T1 left join PRODUCTOS T2 on T2.codigo = T1.codigo ";
            Cursor cursor = db1.rawQuery(str_sql, null);  
            		    
		    while (cursor.moveToNext()) 
		    {
		    	// Example: cantidad "3" and valor "1500" add 4500 to Total. Both columns are
		    	// parsed as int, so a non-integer value throws into the catch below and the list
		    	// is left as it was.
		    	Total = Total + (Integer.parseInt(cursor.getString( 1 ).toString()) * Integer.parseInt(cursor.getString( 3 ).toString()));
		    	
		    	// Each row appends to four ';'-separated strings, which are split into the
		    	// parallel arrays below. The arrays stay aligned only while no value contains ';'.
		    	Texto1 = Texto1 + cursor.getString( 0 ) + ";";
		    	Texto2 = Texto2 + cursor.getString( 1 ) + ";";
		    	// Any comma from the grouping pattern becomes a dot. In a locale that groups with
		    	// commas, 4500 gives "4,500" and then "4.500", so the label reads "name $4.500".
		    	Texto3 = Texto3 + cursor.getString( 2 ) + " $" + (formatter.format((Integer.parseInt(cursor.getString( 1 ).toString()) * Integer.parseInt(cursor.getString( 3 ).toString()))).replace(",", ".")) + ";";
		    	Texto4 = Texto4 + (Integer.parseInt(cursor.getString( 1 ).toString()) * Integer.parseInt(cursor.getString( 3 ).toString())) + ";";
		    }	
			
	  		cursor.close();
	  		db1.close();

	     	TextView txtvalor      = (TextView)findViewById(R.id.txt_valor);		 
      		// The total is shown even when there are no rows, reading $0 then.
      		txtvalor.setText("$" + formatter.format(Total).replace(",","."));		 

	        // An empty Texto1 means PRODUCTO_TMP had no rows.
	        if (Texto1.compareTo("") != 0)
	        {
	        	arr_Elementos1 = Texto1.split(";");
				arr_Elementos2 = Texto2.split(";");
				arr_Elementos3 = Texto3.split(";");
				arr_Elementos4 = Texto4.split(";");
            
                data = convertToHash(arr_Elementos1);
                setData(data);
	        }
	        else
	        {
				// Clearing the adapter removes rows left from an earlier load, for example after
				// the last product is deleted.
				listview1.setAdapter(null);
				Mostrar_Mensaje(" No se encontraron registros ");
	        }	        
    	} 
    	catch (Exception e) 
    	{
			Toast.makeText(this, " Error  " + e.getMessage(), Toast.LENGTH_LONG).show();
    	}    	
    }

    
    public void Volver(View view)
    {
    	// Unsaved changes live only in the working tables, which the next onCreate clears.
    	if (Cambios)
    	{
        	AlertDialog.Builder ventana = new AlertDialog.Builder(this);     
  		    ventana.setTitle("Salir");     
  		    ventana.setMessage("\u00bfDesea salir sin guardar?");     
  		    ventana.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() 
  		    {     
  		        @Override     
  		        public void onClick(DialogInterface dialog, int which) 
  		        {
  		        	if (dialog != null)
  			        {
  			        	dialog.cancel();
  			        	dialog.dismiss();     
  			        }
  			        
  			        Kmg_OCompra.this.finish();	    	   
  			        Kmg_OCompra.this.onDestroy();
  		        }     
  		    });
  		    ventana.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() 
  		    {     
  		        @Override     
  		        public void onClick(DialogInterface dialog, int which) 
  		        {     
  		        	if (dialog != null)
  			        {
  			        	dialog.cancel();
  			        	dialog.dismiss();     
  			        }
  		        }     
  		    });
  		    
  		    ventana.show();     
    	}
    	else
    	{
    		Kmg_OCompra.this.finish();	    	   
			Kmg_OCompra.this.onDestroy();
    	}
    }

    
    /**
     * Builds one map per code, with "Titulo" holding the code and "Texto" the quantity at the same
     * index of arr_Elementos2. The maps mainly fix the row count, since getView reads the arrays
     * directly.
     */
    public LinkedList<HashMap<String, String>> convertToHash(String[] ar){
        LinkedList<HashMap<String, String>> data = new LinkedList<HashMap<String, String>>();
        try{
	        for(int i=0; i<ar.length; i++){
	            String titulo = ar[i];
	            HashMap<String, String> map = new HashMap<String, String>();
	            map.put("Titulo", titulo);
	            String texto = arr_Elementos2[i];
	            map.put("Texto", texto);
	            data.add(map);
	        }
        }
        catch(Exception e)
        {
        	Mostrar_Mensaje(e.getMessage().toString());
        }
        return data;
    }	
	        
	     
    private void setData(LinkedList<HashMap<String, String>> data){
        // MySimpleAdapter overrides getView and fills text1 and text2 from the arrays itself.
        String[] labels = {"Titulo","Text"};
        
        MySimpleAdapter adapter = new MySimpleAdapter(getApplicationContext(),data,R.layout.element_list7,labels,new int[]{android.R.id.text1,android.R.id.text2});
        listview1.setAdapter(adapter); 
    }
        
    
    /**
     * Deletes only after Aceptar is pressed, and then removes every PRODUCTO_TMP row with that
     * product code.
     */
    public void Eliminar_Producto(final String Codigo)
    {
    	AlertDialog.Builder ventana = new AlertDialog.Builder(this);     
	    ventana.setTitle("Quitar");     
	    ventana.setMessage("\u00bfDesea quitar este producto?");     
	    ventana.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {     
	        @Override     
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	if (dialog != null)
		        {
		        	dialog.cancel();
		        	dialog.dismiss();     
		        }
		        
		        // Flags the order as changed, so leaving through Volver asks for confirmation.
		        Cambios = true;
		  	    String ruta   = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
				SQLiteDatabase db1 = SQLiteDatabase.openDatabase(ruta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
				db1.execSQL( "delete from PRODUCTO_TMP where codigo=? ", new Object[]{Codigo});
				db1.close();
				
				// Reloads the list and total. When the last line is gone, the list empties and the
				// no-records toast appears.
				Llenar_Arreglos();  	
	        }     
	    });
	    ventana.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {     
	        @Override     
	        public void onClick(DialogInterface dialog, int which) 
	        {     
	        	if (dialog != null)
		        {
		        	dialog.cancel();
		        	dialog.dismiss();     
		        }
	        }     
	    });
	  
	    ventana.show();

    }
    
    
    public void Agregar_Producto(View view)
    {
    	// Marked as changed before the product screen opens, even if nothing is picked there.
    	Cambios = true;
    	
        SQLiteDatabase db    = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
		// OCOMPRA_TMP is reset to a single header row for the current user, with zero totals,
		// before the product screen starts.
		db.execSQL( " delete from OCOMPRA_TMP ");
		db.execSQL("insert into  OCOMPRA_TMP (usuario, total, total_pagado) values "+
				"  (?,0,0)", new Object[]{str_Usuario});
		db.close();
		
		Intent LanzarVenta = new Intent( this, Kmg_Productos.class );
        startActivity( LanzarVenta );    		
   }

    
    /**
     * Reads only the first row of global. With no rows, the user and session keep their previous
     * values, which are empty strings on the first call.
     */
    public void Obtener_Usuario()
    {
        SQLiteDatabase db       = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
		Cursor         consulta = db.rawQuery("select Usuario, Token, medio_pago, fecha_pago, fecha_corresponde, moneda from global ", null);
		
		if (consulta.moveToFirst()) 
		{
			str_Usuario= consulta.getString( 0 );
			str_Session_ID = consulta.getString( 1 );
		}
		consulta.close();
		db.close();
    }
        
    
	/**
	 * A network is required because the server copy is written first. The local tables are written
	 * only in onPostExecute, after a good reply.
	 */
	public void Guardar(View view)
	{
		if (!VerificaConexion()) 
		{
			Mostrar_Mensaje_Error("Necesita conexi\u00f3n para guardar orden de compra");
			return;
		}
		
		// A new order takes its code from kmg_Global on the first save attempt. A retry after a
		// failed save keeps that code.
		if (codigo_ocompra == "")
		{
	  		codigo_ocompra = kmg_Global.getInstance().get_MaxIDOCompra();
		}

		Crear_URL();		
		
        Iniciar_Barra_Proceso("Guardar", "Guardando Orden de Compra... ");
        WSDL_Estado = "Guardar_Orden";
        new WSDL_Ejecutar().execute("");
	}

	
	/**
	 * Lines become code-quantity pairs joined by ';'. Rows (A1, 2) and (B7, 5) give "A1-2;B7-5"
	 * before encoding.
	 */
	private void Crear_URL()
	{
		String	lstr_detalle = "";
  		
  		SQLiteDatabase   db       = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
        String str_sql = " Select codigo,cantidad from PRODUCTO_TMP ";
        Cursor cursor = db.rawQuery(str_sql, null);
        while (cursor.moveToNext()) 
        {
        	lstr_detalle = lstr_detalle + cursor.getString( 0 ) + "-" + cursor.getString( 1 ) + ";";
        }

        cursor.close();
        db.close(); 

        // Drops the trailing ';'. With no rows the detail stays empty and nothing is cut.
        if ( lstr_detalle != ""  )
        	lstr_detalle = lstr_detalle.substring(0, lstr_detalle.length()-1);

        // The user and the product list are URL-encoded; the order code is appended as it is.
        str_URL = str_Dominio + "kmg_transaction.jsp?transaction=guardar_ocompra&usuario=" + URLEncoder.encode(str_Usuario) +
  				"&codigo=" + codigo_ocompra + "&productos=" + URLEncoder.encode(lstr_detalle);
	}
	
	
    /**
     * Replaces the table emptied by SQL_Delete with the rows in Valor: rows split on ';', fields
     * on '|', each field trimmed and bound to a '?'. "P1| Pan |500|600|10" gives five values and
     * closes SQL_Insert with "?,?,?,?,?);". An empty reply leaves the table untouched and only
     * closes the progress dialog.
     */
    public void Insertar_Datos(String Valor)
    {
    	if (Valor.compareTo("") == 0)
    	{
    		Detener_Barra_Proceso();
    		return;
    	}

  	    String ruta   = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ruta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
		// Una sola transaccion: una linea que no se inserta deja la lista anterior
		db.beginTransaction();
		try
		{
		db.execSQL(SQL_Delete);
		
		String[] Linea = Valor.split(";");
		for (int i = 0; i < Linea.length; i++)
		{
			String lstr_campos[] = Linea[i].split("\\|");
					
			String str_Insert = SQL_Insert;
			// The placeholder count follows each line's field count. A line whose count differs
			// from the column list makes execSQL throw, which rolls back the batch.
			String[] lstr_valores = new String[lstr_campos.length];
	    	for (int j = 0; j < lstr_campos.length; j++) 
	    	{
	    		lstr_valores[j] = lstr_campos[j].trim();
	    		if (j == lstr_campos.length - 1) 
			    	str_Insert = str_Insert + "?";
				else
			    	str_Insert = str_Insert + "?,";
			}
	    	str_Insert = str_Insert + ");";
	    	
	    	// Fields are bound as arguments, not pasted into the SQL text.
	    	db.execSQL(str_Insert, lstr_valores);			
		}
		// Reached only when every line was inserted. Without this mark, endTransaction rolls back,
		// including the delete.
		db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			Mostrar_Mensaje_Error("Problemas al cargar " + e.getMessage());
		}
		// Runs after both the success path and the catch, so the database is always closed.
		db.endTransaction();
		db.close();
		
        Detener_Barra_Proceso();            
    }	

    
	/**
	 * Called only after the server accepted the order. A new order gets a header with SQLite's
	 * current UTC date, Total, total_pagado '0' and estado 'Enviada', then a copy of the
	 * PRODUCTO_TMP lines. An existing order has its total and estado updated and its lines
	 * replaced.
	 */
	public void Guarda_Base_Local()
	{
        SQLiteDatabase db    = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
				
		if (ZS_estado == "Ingresar")
		{
			db.execSQL("insert into OCOMPRA (codigo, fecha, "+
					"usuario, total, total_pagado, estado) "+
					"values (?,date(),?,?,'0','Enviada');",
					new Object[]{codigo_ocompra, str_Usuario, String.valueOf(Total)});
			db.execSQL("INSERT INTO OCOMPRA_PRODUCTO  (codigo_ocompra, codigo, cantidad, valor) "+
		         		   "SELECT ?,codigo,cantidad,valor  FROM PRODUCTO_TMP", new Object[]{codigo_ocompra});
		}
		else
		{
			db.execSQL("update OCOMPRA set total=?, estado='Enviada' "+
					"where codigo=? ", new Object[]{String.valueOf(Total), codigo_ocompra});
			// The old lines are deleted before the copy, so removed products disappear and none is
			// duplicated.
			db.execSQL("delete from OCOMPRA_PRODUCTO  where codigo_ocompra=?", new Object[]{codigo_ocompra});
			db.execSQL("INSERT INTO OCOMPRA_PRODUCTO  (codigo_ocompra, codigo, cantidad, valor) "+
	         		   "SELECT ?,codigo,cantidad,valor  FROM PRODUCTO_TMP", new Object[]{codigo_ocompra});
		}
		
		
		db.close();
	}   
    
	
	/**
	 * Sends a GET to str_URL off the UI thread and reads the whole body as ISO-8859-15. On an
	 * exception it returns "0" and leaves the message in str_Error.
	 */
	private class WSDL_Ejecutar extends AsyncTask<String, Void, String>
    {
		@Override
		protected String doInBackground(String... params) 
        {
			String lstr_BufferStreaming = "";
		    try 
		    {
	    		URLConnection   urlConn;
	    		
	            URL myFileUrl = new URL (str_URL);
	            urlConn       = myFileUrl.openConnection();
	            
	            BufferedReader  in  = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "ISO-8859-15"));
	            String 			str = "";
	            while( (str = in.readLine()) != null)
		        {
	    		   // Line breaks are dropped, so a multi-line reply arrives as one string, which
	    		   // Insertar_Datos splits only on ';'.
	    		   lstr_BufferStreaming = lstr_BufferStreaming + str;
		        }
	            
	            in.close();
		    } 
		    catch (Exception e) 
		    {
		    	
		    	try
		    	{
		    	  str_Error = e.getMessage().toString();
		    	  return "0";
		    	}
		    	catch(Exception ex)
		    	{
		    	  str_Error = ex.getMessage().toString();
		    	  return "0";
		    	} 
		    }
		    
		    return lstr_BufferStreaming;
		}

		
		@Override
		protected void onPostExecute(String resultado) 
		{
			// Checked in order FALSE, ERROR, then exactly "0". The first match closes the progress
			// dialog, shows the reply without its prefix ("FALSE=No existe" shows "No existe") and
			// stops further handling. FALSE or ERROR anywhere in a catalogue reply counts as an
			// error too.
			boolean  lb_rp = true;
			String	 lstr_Mensaje = resultado;

			if (lb_rp && lstr_Mensaje.indexOf("FALSE") > -1)
			{
				lb_rp = false;
    		    Detener_Barra_Proceso();
    		    
    		    lstr_Mensaje     = lstr_Mensaje.replace("FALSE=", "");
    			Mostrar_Mensaje_Error(lstr_Mensaje);
			}
			
			if (lb_rp && lstr_Mensaje.indexOf("ERROR") > -1)
			{
				lb_rp = false;
    		    Detener_Barra_Proceso();
    		    
    		    lstr_Mensaje     = lstr_Mensaje.replace("ERROR=", "");
    			Mostrar_Mensaje_Error(lstr_Mensaje);
			}
			
			// "0" is the marker doInBackground returns when the request fails.
			if (lb_rp && lstr_Mensaje.compareTo("0") == 0)
			{
				lb_rp = false;
  			    Detener_Barra_Proceso();
  			    
      		    Mostrar_Mensaje_Error("Problemas al cargar " + str_Error);
			}
			
	        //-----------------------------------------------------------
	        // REVISA SI YA SE PUEDE LEER
			//-----------------------------------------------------------
			if (lb_rp)
			{
		        // After a successful save the local copy is written, then the progress dialog is
		        // closed and the activity ends.
		        if (WSDL_Estado == "Guardar_Orden")
		        {
		        	Guarda_Base_Local();
		        	Mostrar_Mensaje("Orden de Compra Guardada");
		        	Detener_Barra_Proceso();
		        	Kmg_OCompra.this.finish();	    	   
					Kmg_OCompra.this.onDestroy();
		        }
	        	
	        	// The table and insert prefix are set before Insertar_Datos, which closes the
	        	// progress dialog itself.
	        	if (WSDL_Estado == "Llenar_Productor")
	        	{
	        		SQL_Delete = "DELETE FROM PRODUCTOS";
	        		SQL_Insert = "INSERT INTO PRODUCTOS (codigo, nombre, valor, sugerido, stock) VALUES ( ";
	        		Insertar_Datos(lstr_Mensaje);
	        	}
	        }
		}
    }
	
	
	public void Mostrar_Mensaje(String mensaje) 
	{
    	Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
	}

    
    public boolean VerificaConexion()  
    {
        // Any network in CONNECTED state counts; whether the server can be reached is not checked.
        ConnectivityManager connMgr = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean             hayConexion = false;
        
        if (connMgr != null)
        {
            NetworkInfo[] lni_NetworkInfo = connMgr.getAllNetworkInfo();
            
            if (lni_NetworkInfo != null)
            {
                for (int i = 0; i < lni_NetworkInfo.length; i++)
                {
                    if (lni_NetworkInfo[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        hayConexion = true;
                        break;
                    }
                }
            }
        }
        
        return hayConexion;
    }

    
	/**
	 * Dialog whose single button only closes it.
	 */
	public void Mostrar_Mensaje_Error(String mensaje)
	{
      	AlertDialog.Builder ventana = new AlertDialog.Builder(this);     
  		    ventana.setTitle("Error");     
  		    ventana.setMessage(mensaje);     
  		    ventana.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {     
  		        public void onClick(DialogInterface dialog, int which) 
  		        {     
  		        	if (dialog != null)
  			        {
  			        	dialog.cancel();
  			        	dialog.dismiss();     
  			        }
  		        }     
  		    });
  		    ventana.show();     
	}

	
	/**
	 * getView ignores the map data and fills each row from the activity's arrays at the same
	 * position.
	 */
	public class MySimpleAdapter extends SimpleAdapter {
        private LinkedList<HashMap<String, String>> results;
        
        public MySimpleAdapter(Context context,
                LinkedList<HashMap<String, String>> aData, int resource,
                String[] from, int[] to) {
            super(context, aData, resource, from, to);
            this.results = aData;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses the recycled row if one is passed, otherwise inflates element_list7 without a
            // parent.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.element_list7, null);
            }
            
	     	Button btn_Documento    = (Button)v.findViewById(R.id.button1);
	     	btn_Documento.setTag(str_Tag);
	     	// A new listener is set on every bind, so a recycled row's button acts on its current
	     	// position.
	     	btn_Documento.setOnClickListener(new View.OnClickListener() 
	        {
  	          @Override
                  public void onClick(View v) 
                  {          	  
		             // The code is read from arr_Elementos1 at click time, so it follows the
		             // arrays as last rebuilt.
		             Eliminar_Producto(arr_Elementos1[position]);
                  }
	        });            
		     
            final TextView tView1 = (TextView)v.findViewById(R.id.text1);
            tView1.setTextColor(Color.rgb(250,180,50));
            // text1 shows the quantity and text2 the "name $subtotal" label.
            tView1.setText(arr_Elementos2[position]);
            
            final TextView tView2 = (TextView)v.findViewById(R.id.text2);
            tView2.setTextColor(Color.rgb(250,180,50));
            tView2.setText(arr_Elementos3[position]);
            
            return v;
        }
    }
	
}
