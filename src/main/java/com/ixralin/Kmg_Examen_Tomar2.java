/*
 * Shows the practitioners of one exam for a chosen technique and lets the user mark or unmark that
 * technique as taken. onCreate reads the intent extras, then Obtener_Usuario and
 * Traer_Lista_Practicantes load the user and the exam's comma-separated practitioner codes from
 * BaseKmg.db. Llenar_listview depends on those codes, so this order matters. Tapping a
 * practitioner opens Kmg_Checkpoints for that practitioner. Tomar_Tecnica changes RESULTADOS and
 * the sincronizar table, and Encolar_Tecnicas adds a guardar_tecnicas row holding a request URL.
 */
package com.ixralin;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class Kmg_Examen_Tomar2 extends Activity {
	
	
	ListView listview1;
	
	
	/**
	 * Row codes and numbered labels, each joined with ";", before they are split into the parallel
	 * arrays below.
	 */
	String str_Elementos1 = "";
	String str_Elementos2 = "";
	
	
	String codigo_examen = ""; 
	String codigo_tecnica = "";
	String nombre_tecnica = "";
	/**
	 * "SI" or "NO" from the previous screen's row tag; it decides which Tomar_Tecnica branch runs.
	 */
	String ejercicio_tomado = "";
	/**
	 * Read from GLOBAL by Obtener_Usuario and placed in the sync URL.
	 */
	String str_Usuario = "";
	String str_Sesion_ID = "";
	String str_accion = "";   
    String str_Ruta_Carpeta ="";
	
    String[] arr_Elementos1;
	String[] arr_Elementos2;
	
	kmg_Global Instancia = kmg_Global.getInstance();
		
	ProgressDialog pbarProgreso= null;
	
	/**
	 * URL prefix from the global instance; Encolar_Tecnicas appends "kmg_transaction.jsp" and the
	 * query to it.
	 */
	String str_Dominio = "";
	/**
	 * Comma-separated practitioner codes from EXAMENES.practicantes; stays "" when no exam row is
	 * found.
	 */
	String Str_Practicantes = "";
	    	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
           setContentView(R.layout.kmg_examen_tomar2);      
           
           str_Dominio = Instancia.get_Dominio();
           str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() +  "/" ;
                      
           Bundle oBundle = getIntent().getExtras();
  	    	// Extras are read only when "nombre_tecnica" is present; otherwise every code stays
  	    	// "".
  	    	if (getIntent().getStringExtra("nombre_tecnica") != null) {
  	    		codigo_examen = oBundle.getString("codigo_examen");
  	    		codigo_tecnica = oBundle.getString("codigo_tecnica");
  	    		nombre_tecnica = oBundle.getString("nombre_tecnica");
  	    		ejercicio_tomado = oBundle.getString("ejercicio_tomado");
  	    	}  	    	
         	
  	    	// For a technique already taken, button2 shows the ic_deslogeo drawable on its right
  	    	// side.
  	    	if (ejercicio_tomado.compareTo("SI") == 0) 
	    	{	    		
	    		((Button)findViewById(R.id.button2)).setCompoundDrawablesWithIntrinsicBounds(
                     null, 
                     null, getApplicationContext().getResources().getDrawable(R.drawable.ic_deslogeo), 
                     null);
	    	}
  	    	
         	// Must run before any queuing, because Encolar_Tecnicas puts str_Usuario into the URL.
         	Obtener_Usuario();
         	
         	// Fills Str_Practicantes, which Llenar_listview turns into the IN list, so it has to
         	// come first.
         	Traer_Lista_Practicantes();
         	
           
  	    	listview1 = (ListView) findViewById(R.id.listView1);          
          
  	    	listview1.setOnItemClickListener(
       		 new AdapterView.OnItemClickListener() 
       		 {
           	        @Override
           	        public void onItemClick(AdapterView<?> a, View v, int int_Fila,long id) 
           	        {  	        		
           	        	        		
           	        	// The tag is the bare practitioner code set in MiAdapter.getView.
           	        	Operaciones_Examen(v.getTag().toString());
           	        }
           	    }
  	    	);
          
          Llenar_listview();
          
          
          ( (TextView)findViewById(R.id.txt_titulo)).setText( nombre_tecnica ) ;
          
    }

	public void Operaciones_Examen(String str_practicante)
	{	
		Bundle oBundle = new Bundle();
		oBundle.putString("codigo_examen", codigo_examen);
		oBundle.putString("nombre_tecnica", nombre_tecnica);
		oBundle.putString("codigo_tecnica", codigo_tecnica);		
		oBundle.putString("codigo_practicante", str_practicante);		
		
		Intent intent = new Intent(this,Kmg_Checkpoints.class);
   		intent.putExtras(oBundle);
   		startActivity(intent);
	} 
	
	public void Observacion()
	{	
		
	} 
	
	 /**
	  * Lists the exam's practitioners in their saved order and numbers the rows from 1; any
	  * exception ends in a long toast.
	  */
	 public void Llenar_listview()
	 {	    
		 try 
		 {
			 
				
				SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+ "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
				String str_SQL = "";
				str_SQL += " select T1.codigo,T1.nombre,T2.orden from ";			
				str_SQL += " practicantes_examen T1 ";			
				// The left join keeps practitioners without an order row; their orden is NULL,
				// which SQLite sorts last in descending order. The exam code is bound inside the
				// join, so it must be the first argument.
				str_SQL += " left join practicantes_examen_orden  T2 on T2.practicante= T1.codigo and T2.examen = ? ";			
				List<String> lst_Args = new ArrayList<String>();
				lst_Args.add(String.valueOf(codigo_examen));
				String str_Marcadores = "";
				if (Str_Practicantes != null)
				{
					// Blank pieces from stray commas are skipped, and the rest are trimmed; "4,
					// 7," yields the arguments "4" and "7".
					for (String str_Codigo : Str_Practicantes.split(","))
					{
						if (str_Codigo.trim().length() > 0)
						{
							str_Marcadores += "?,";
							lst_Args.add(str_Codigo.trim());
						}
					}
				}
				// A 0 on each side wraps the placeholders, so "4,7" becomes "in (0,?,?,0)" and an
				// empty list gives "in (0,0)".
				str_SQL += " where T1.codigo in (0," + str_Marcadores + "0)" ;
				str_SQL +=	" order by T2.orden desc ";			
				Cursor result = db.rawQuery( str_SQL, lst_Args.toArray(new String[0]));
				
			    
				str_Elementos1 = "";
				str_Elementos2 = "";
			    int i = 0;
			    while (result.moveToNext()) 
				{
					i++;
					str_Elementos1 += result.getString(0) +  ";";
				    // Labels are numbered in query order, as in "1.- name", while str_Elementos1
				    // keeps the bare code for the tag.
				    str_Elementos2 += i + ".- " +  result.getString(1) + ";";
				} 
				   
				result.close();
				db.close();
				
				   
				if ( str_Elementos1.compareTo("") != 0 ) 
				{
					
					
					arr_Elementos1 = str_Elementos1.split(";");
					arr_Elementos2 = str_Elementos2.split(";");
					listview1.setAdapter(new MiAdapter(this));
				}
				else
				{		
					listview1.setAdapter(null);
					Toast.makeText(this, " No se encontraron registros ", Toast.LENGTH_SHORT).show();
				}
			 
		 } 
		 catch (Exception e) 
		 {
			 Mostrar_Mensaje(" Error  " + e.getMessage());
		 }
	 }
	 
	 /**
	  * Reads the first EXAMENES row for the exam code. Str_Practicantes keeps its previous value
	  * when no row exists, and may become null if the column is null, a case Llenar_listview
	  * checks.
	  */
	 public void Traer_Lista_Practicantes()
	 {
		 
		    SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+ "BaseKmg.db", null,  SQLiteDatabase.OPEN_READWRITE);
		    
		    Cursor result = db.rawQuery(" Select practicantes from EXAMENES  Where codigo = ? ", new String[] { String.valueOf(codigo_examen) });
		    
		    if (result.moveToNext()) 
		    {
		    	Str_Practicantes = result.getString(0);
		    	
		    } 
	    
		    result.close();
		    db.close();
	 }

	 
	 /**
	  * Any value other than "SI" or "NO" does nothing. Both branches close the screen after the
	  * database work.
	  */
	 public void Tomar_Tecnica(View v)
	 {	
		 // "SI": after confirmation, removes every result of this technique in the exam and every
		 // pending guardar_tecnicas sync row whose URL contains "examen=<code>&", then queues the
		 // techniques still taken.
		 if ( ejercicio_tomado.compareTo("SI") == 0) 
		 {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle("Eliminar");
		        builder.setMessage("¿Desea Eliminar la Tecnica Tomada?");
		        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener(){			            	
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null){
						    dialog.cancel();
				            dialog.dismiss();
				        	}
						
						SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+ "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
						
						db.execSQL(" delete from RESULTADOS where examen=? and tecnica=? ", new Object[] { String.valueOf(codigo_examen), String.valueOf(codigo_tecnica) });
						
						
						String str_SQL = "delete from sincronizar " + 
								" where transaccion = 'guardar_tecnicas' " + 
								" and url like " + DatabaseUtils.sqlEscapeString("%examen=" + codigo_examen + "&%") + " ";
						// Logs the built statement under the "SQL" tag.
						Log.i("SQL", str_SQL);
						db.execSQL(str_SQL);					
						// Requeues after the deletes, so the queued row lists only the techniques
						// still recorded for the exam.
						Encolar_Tecnicas(db);
							
						db.close();
											
					 	finish();
					 	onDestroy();					 
			        }
			    });
		        
		        									 
		    	builder.setNegativeButton("Cancelar",new DialogInterface.OnClickListener()
		    	{
					public void onClick(DialogInterface dialog, int which) 
					{
						if (dialog != null){
						    dialog.cancel();
				            dialog.dismiss();
				        }
					}
		    
				});
			 
				builder.show();
		    
		 }
		 
		 if ( ejercicio_tomado.compareTo("NO") == 0) 
		 {
			 SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+ "BaseKmg.db", null,  SQLiteDatabase.OPEN_READWRITE);
			
			 // The row with practicante and checkpoints '0' is the marker inserted below; deleting
			 // it first leaves one marker per technique even after repeated taps.
			 db.execSQL(" delete from RESULTADOS where examen=? and tecnica=? " + 					 
			 " and practicante='0' and checkpoints='0' ", new Object[] { String.valueOf(codigo_examen), String.valueOf(codigo_tecnica) });
			 
			 // Drops queued guardar_tecnicas rows for this exam, so only the fresh row from
			 // Encolar_Tecnicas remains for it.
			 String str_SQL = "delete from sincronizar " + 
						" where transaccion = 'guardar_tecnicas' " + 
						" and url like " + DatabaseUtils.sqlEscapeString("%examen=" + codigo_examen + "&%") + " ";
			
			 db.execSQL(str_SQL);	
			 
			 db.execSQL(" insert into RESULTADOS (examen, tecnica, practicante, checkpoints) values  (" + 
			 "?,?,'0','0') ", new Object[] { String.valueOf(codigo_examen), String.valueOf(codigo_tecnica) });
			 
			 // Runs after the insert, so the newly marked technique appears in the queued list.
			 Encolar_Tecnicas(db);
			 
			db.close();
			finish();
			this.onDestroy();		
		 }
	 }
	 
	 // Queues the exam's techniques taken in RESULTADOS as one guardar_tecnicas row
	 public void Encolar_Tecnicas(SQLiteDatabase db)
	 {
			 String str_Codigos = "";
			 
			 // The list has the form ",3,8,", which gives a URL ending "&examen=5&tecnicas=,3,8,".
			 Cursor result = db.rawQuery( "select distinct tecnica from resultados where examen = ?", new String[] { String.valueOf(codigo_examen) });
			 str_Codigos = ",";
			 
			 while (result.moveToNext()) 
			 {
				 str_Codigos += result.getString(0) + ",";
			 }
			 
			 result.close();
			 
			 String str_Resultado = str_Dominio + "kmg_transaction.jsp?transaction=guardar_tecnicas&usuario=" + 
					    str_Usuario + "&examen=" + codigo_examen + "&tecnicas=" + str_Codigos;	
			
			 // Uses the caller's open database, which the caller closes. The key comes from
			 // get_MaxIDSincronizar, with state 'Noenviado', item 'examen' and orden 2.
			 db.execSQL("insert into sincronizar (codigo, transaccion, url, estado, id_temporal, item, orden) values " + 
						"(?, 'guardar_tecnicas',?,'Noenviado','0','examen',2);", new Object[] { String.valueOf(Instancia.get_MaxIDSincronizar().intValue()), str_Resultado });
	 }
	 
	 /**
	  * Takes user and token from the first GLOBAL row; both stay "" when the table is empty.
	  */
	 public void Obtener_Usuario()
	 {
		 SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+ "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);		    
		 Cursor result = db.rawQuery("select Usuario, Token from global ", null);
		 
		 if (result.moveToFirst()) 					    	
		 {
			str_Usuario = result.getString(0);
			str_Sesion_ID =  result.getString(1);
				
	     }
		 result.close();
		 db.close();		
	 }
	 
	 
	   /**
	    * Rows show the numbered name and carry the practitioner code as tag; clicks read the tag,
	    * not getItem or getItemId.
	    */
	   public class MiAdapter extends BaseAdapter {
	        private Context mContext;


	        public MiAdapter(Context c) {
	            mContext = c;
	        }
	      
	        public int getCount() {
	        	if ( arr_Elementos1 == null ) return 0;	            
	        	return arr_Elementos1.length;	         
	        }

	        public Object getItem(int position) {
	            return null;
	        }

	        public long getItemId(int position) {
	            return 0;
	        }

	        public View getView(int position, View convertView, ViewGroup parent) 
	        {
	        	int int_Ancho = getWindowManager().getDefaultDisplay().getWidth();
	        	
	            TextView textView;
	            if (convertView == null) 
	            {
	                textView = new TextView(mContext);	              
	                textView.setTextSize(19);                
	                textView.setBackgroundResource(R.drawable.style_boton); 
	                // The color is set only at creation because it is the same for every row, and
	                // recycled views keep it.
	                textView.setTextColor(Color.rgb(250, 180, 50));
	                textView.setPadding(16, 16, 6, 16);  
	                textView.setMinWidth(int_Ancho);   
	                
	    	        textView.setTypeface(null, Typeface.BOLD); 
	   	        	
	    	        textView.setGravity(Gravity.LEFT); 
	            } 
	            else
	            {
	                textView = (TextView) convertView;
	            }	  
	            
	            
	           // Tag and text are reset on every call because a recycled view may show a different
	           // practitioner.
	           textView.setTag(arr_Elementos1[position]); 
	           textView.setText(arr_Elementos2[position]); 
	           
	          
	           return textView;
	        }
	    }


	
	 /**
	  * Closes this screen and returns to the previous activity.
	  */
	 public void Volver(View v) 
	  {    	  	
	  	finish();
	  	this.onDestroy();		 
	  }
    
    public void Mostrar_Mensaje( String str_Mensaje)
    {
    	Toast.makeText(this, str_Mensaje, Toast.LENGTH_LONG).show();
    }

}
