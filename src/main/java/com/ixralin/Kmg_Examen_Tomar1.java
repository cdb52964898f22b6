/*
 * Lets the user pick a technique to take within an exam. A spinner chooses a grade or a group, a
 * text box narrows by name, and the list shows matching TECNICAS rows from BaseKmg.db on external
 * storage. Both spinner fillers seed str_Filtro, which Llenar_listview binds as the grade or group
 * value, so the spinner must be filled before the list. Abrir_Tecnicas_Seleccionados builds
 * str_Check from RESULTADOS, and the adapter paints techniques that already have results red.
 * Tapping a row passes that row's tag to Kmg_Examen_Tomar2.
 */
package com.ixralin;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class Kmg_Examen_Tomar1 extends Activity {
	
	ListView listview1;
	/**
	 * Folder prefix with a trailing slash, joined to "BaseKmg.db" for every database open.
	 */
	String str_Ruta_Carpeta = "";
	String codigo_examen = ""; 
	/**
	 * Upper bound for GRADOS.codigo in both spinner queries; only grades with a code at or below
	 * it are offered.
	 */
	String codigo_grado = "";
	
	/**
	 * Parallel arrays filled by Llenar_listview, with technique code and name at the same index;
	 * MiAdapter reads both.
	 */
	String[] arr_Elementos1;
	String[] arr_Elementos2;
	
	/**
	 * Comma-wrapped technique codes that already have results in this exam, such as ",3,8,"; it
	 * starts as "," so an exam with no results matches nothing.
	 */
	String str_Check = ",";
	/**
	 * Current spinner filter: a grade name in grade mode, a group code in group mode. When empty,
	 * the next spinner fill takes its first row.
	 */
	String str_Filtro = "";
	/**
	 * "Grupo" selects group mode and any other value is treated as grade mode.
	 */
	String orden_tecnica= "";
	

	@Override
    protected void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
           setContentView(R.layout.kmg_examen_tomar1);           
           
           // The mode comes from the global instance at start; Filtro later changes only this
           // field and the GLOBAL table.
           orden_tecnica = kmg_Global.getInstance().get_orden_tecnica();
           ( (TextView)findViewById(R.id.textView3) ).setText("Filtro por " + orden_tecnica );
           
           str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() +  "/" ;           	
           
           Bundle oBundle = getIntent().getExtras();
  	    	// Both codes stay empty unless the intent carries a "grado" extra.
  	    	if (getIntent().getStringExtra("grado") != null) {
  	    		codigo_examen = oBundle.getString("codigo_examen");
  	    		codigo_grado = oBundle.getString("codigo_grado");
  	    	}  	    	
  	    	         	
  	    	        	
         	( (EditText)findViewById(R.id.edt_titulo)).addTextChangedListener(new TextWatcher() {
	        	   // Refilters the list after every edit; Llenar_listview reads the box's current
	        	   // text itself.
	        	   public void afterTextChanged(Editable s) 
	        	   {
	                    Llenar_listview();
	        		 }
           
	        	   public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	        	   public void onTextChanged(CharSequence s, int start, int before, int count) {}
	           } 
           );
         	        	  
       
			
		((Spinner) findViewById(R.id.spn_grado)).setOnItemSelectedListener(
           new AdapterView.OnItemSelectedListener() 
		   {
		        @Override
		        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
		        {
		        	// In group mode the spinner shows names, but its tag holds the matching codes
		        	// in the same order, so the position picks the code; for example, tag "4;9;"
		        	// and position 1 give "9".
		        	if ( orden_tecnica.compareTo("Grupo")==0 ) 
		        	{
		        		String[] arr_Elementos = ( (Spinner) findViewById(R.id.spn_grado)).getTag().toString().split(";");
		        		str_Filtro = arr_Elementos[position];			  
		        	}
		        	else
		        	{
		        		// In grade mode the displayed name itself is the filter value, compared
		        		// against TECNICAS.grado.
		        		str_Filtro = ((TextView) view).getText().toString();
		        	}
		        	
		        	Llenar_listview();
		         }
		
    	        	@Override
    	        	public void onNothingSelected(AdapterView<?> parent) 
    		        {   
    		        
    		        }	            	    
        	}
		);
		
		
	    
  	    listview1 = (ListView) findViewById(R.id.listView1);  
  	    listview1.setOnItemClickListener(
       		 new AdapterView.OnItemClickListener() 
       		 {
           	        @Override
           	        public void onItemClick(AdapterView<?> a, View v, int int_Fila,long id) 
           	        {  	        		
           	        	        		
           	        	// The tag has the form "code;name;SI" or "code;name;NO", built in
           	        	// MiAdapter.getView and split by Operaciones_Examen.
           	        	Operaciones_Examen(v.getTag().toString());
           	        }
           	    }
          );
          
          // Taken techniques load before the first fill so the colors are right; the spinner is
          // filled next so str_Filtro has a value when Llenar_listview runs.
          Abrir_Tecnicas_Seleccionados();
          
          if ( orden_tecnica.compareTo("Grupo")==0 ) 
          {	  
        	  Llenar_Grupos(); 
          }
          else
          {
        	  Llenar_Grados();
          }
          
          
          Llenar_listview();
          
    }

	@Override
    protected void onResume()
    {
         super.onResume();
         
         // Rereads results on every return, so a technique marked or unmarked in Kmg_Examen_Tomar2
         // changes color here.
         Abrir_Tecnicas_Seleccionados();
         Llenar_listview();         
    }
	
	
	
	public void Operaciones_Examen(String str_Datos)
	{	
		// Index 2 is the "SI" or "NO" flag from the adapter, which the next screen uses to tell
		// whether the technique is already taken.
		String[] arr_Elementos = str_Datos.split(";");
		
		Bundle oBundle = new Bundle();
		oBundle.putString("codigo_examen", codigo_examen);
		oBundle.putString("codigo_tecnica", arr_Elementos[0]);
		oBundle.putString("nombre_tecnica", arr_Elementos[1]);
		oBundle.putString("ejercicio_tomado", arr_Elementos[2]);		
		oBundle.putInt("indice_practicante", 1);
		
		Intent intent = new Intent(this,Kmg_Examen_Tomar2.class);
   		intent.putExtras(oBundle);
   		startActivity(intent);
	} 
	
	
	/**
	 * Button handler that toggles the mode, refills the spinner for the new mode and stores the
	 * mode in GLOBAL. str_Filtro is not cleared here, so the old value stays until the spinner
	 * reports a selection.
	 */
	public void Filtro(View v)
	{
		if ( orden_tecnica.compareTo("Grupo")==0 ) 
       	{	  
			orden_tecnica = "Grado";
       	    Llenar_Grados(); 
       	}
       	else
       	{
       		orden_tecnica = "Grupo";
       		Llenar_Grupos();
       	}
		
		( (TextView)findViewById(R.id.textView3) ).setText("Filtro por " + orden_tecnica );
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+ "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
		// There is no WHERE clause, so every GLOBAL row receives the new mode.
		db.execSQL( "update GLOBAL set orden_tecnica = ? ", new Object[] { orden_tecnica } );	
		db.close();
	}
	
	
	/**
	 * Fills the spinner with grade names and keeps the codes, in the same order, in its tag.
	 */
	public void Llenar_Grados()
	{	
		SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+ "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
		
		// Descending order makes position 0, selected below, the highest grade at or below
		// codigo_grado.
		Cursor result = db.rawQuery(" Select codigo, nombre from GRADOS  where codigo <= ? order by codigo desc", new String[] { String.valueOf(codigo_grado) });
		String str_Codigos = "";
		String str_Nombres = "";
		
	    while (result.moveToNext()) 
	    {
	    	// Only the first row seeds an empty filter. It uses the grade name, which is the form
	    	// grade mode compares against TECNICAS.grado.
	    	if ( str_Filtro.compareTo("") == 0 )
	    	{
	    		str_Filtro= result.getString(1);
	    	}	    	
	    	str_Codigos += result.getString(0) + ";";
	    	str_Nombres += result.getString(1) + ";";	    	
	    }
	    
		result.close();
		db.close();
		
		
		Spinner spn_grado = (Spinner) findViewById(R.id.spn_grado);
		spn_grado.setTag(str_Codigos);		
		// Each name ends with ";" and split drops the trailing empty piece, so "A;B;" gives two
		// items; with no rows, split gives one empty item.
		String[] arr_Elementos = str_Nombres.split(";");		
		
		ArrayAdapter<String> adaptador1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr_Elementos);
		adaptador1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn_grado.setAdapter(adaptador1);
		
		spn_grado.setSelection(0);
	}
	
	/**
	 * Three queries narrow the choice to groups that have techniques in an allowed grade: grade
	 * names first, then the distinct TECNICAS.grupo values for those names, then the GRUPOS rows
	 * for those codes.
	 */
	public void Llenar_Grupos()
	{	
		SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+ "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
		
		
		Cursor result = db.rawQuery(" Select nombre from GRADOS  where codigo <= ? ", new String[] { String.valueOf(codigo_grado) });
		String str_Grados = "";
		List<String> lst_Grados = new ArrayList<String>();
		List<String> lst_Grupos = new ArrayList<String>();
		
	    while (result.moveToNext()) 
	    {
	    	// One placeholder per grade name. The closing "''" ends the list, so two names give
	    	// "in (?,?,'')" and zero names give "in ('')", which is still valid SQL.
	    	str_Grados += "?,";
	    	lst_Grados.add(String.valueOf(result.getString(0)));
	    }
	    
		result.close();
		
	    result = db.rawQuery("select distinct grupo from TECNICAS where grado in (" + str_Grados + "'')", lst_Grados.toArray(new String[0]));
	    
	    String str_Grupo = "";
	    while (result.moveToNext()) 
	    {
	    	str_Grupo += "?,";
	    	lst_Grupos.add(String.valueOf(result.getString(0)));
	    }
	    
	    result.close();

		// Uses the same pattern with 0 as the closing value; for example, groups 4 and 9 give "in
		// (?,?,0)" bound to "4" and "9".
		result = db.rawQuery(" Select codigo, nombre from GRUPOS  where codigo in (" + str_Grupo  + "0) ", lst_Grupos.toArray(new String[0]));
		
		
		String str_Codigos = "";
		String str_Nombres = "";
		
	    while (result.moveToNext()) 
	    {
	    	// The seed here is the group code, column 0, because group mode filters TECNICAS.grupo
	    	// by code.
	    	if ( str_Filtro.compareTo("") == 0 )
	    	{
	    		str_Filtro= result.getString(0);
	    	}	    	
	    	str_Codigos += result.getString(0) + ";";
	    	str_Nombres += result.getString(1) + ";";	    	
	    }
	    
		result.close();
		db.close();
		
		
		Spinner spn_grado = (Spinner) findViewById(R.id.spn_grado);
		spn_grado.setTag(str_Codigos);		
		String[] arr_Elementos = str_Nombres.split(";");		
		
		ArrayAdapter<String> adaptador1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr_Elementos);
		adaptador1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn_grado.setAdapter(adaptador1);
		
		spn_grado.setSelection(0);
	}
	
	
	/**
	 * Rebuilds the list from TECNICAS using the current mode, str_Filtro and the title text; any
	 * exception ends in a long toast with its message.
	 */
	public void Llenar_listview()
	 {	    
		 try 
		 {
			 String str_Titulo = ( (EditText) findViewById(R.id.edt_titulo)).getText().toString(); 			 
			 
			 SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+ "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
			 String str_SQL = "";
			 if ( orden_tecnica.compareTo("Grupo")==0 ) 
			 {
				 str_SQL += " Select codigo, nombre from TECNICAS  Where grupo = ? ";	  
			 }
			 else
			 {
				 str_SQL += " Select codigo, nombre from TECNICAS  Where grado = ? ";
			 }	
			 // The typed title is passed as a bound argument
			 str_SQL += " and nombre like ?";	 
			 str_SQL += " Order By nombre";
			 // With title "pat", the second argument is "%pat%", a substring match; an empty title
			 // gives "%%" and keeps every row for the filter.
			 Cursor result = db.rawQuery( str_SQL, new String[] { String.valueOf(str_Filtro), "%" + str_Titulo + "%" });
			 
			 String str_Codigos = "";
			 String str_Nombres = "";
				
				    		
			 while (result.moveToNext()) 
			 {
				 str_Codigos += result.getString(0) + ";";
				 str_Nombres += result.getString(1) + ";";
		     }
			    
			 result.close();
			 db.close();
			    
			    
			 // An empty result clears the adapter rather than leaving the previous rows, and a
			 // short toast reports that nothing matched.
			 if ( str_Codigos.compareTo("") != 0 ) 
			 {					
					arr_Elementos1 = str_Codigos.split(";");					
					arr_Elementos2 = str_Nombres.split(";");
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
	 * Rebuilds str_Check from scratch on each call, so results removed since the last call drop
	 * out.
	 */
	public void Abrir_Tecnicas_Seleccionados()
	{		
		str_Check = ",";
		String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() +  "/" ;
		SQLiteDatabase oDatabase = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+ "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);  			
		
		Cursor cursor = oDatabase.rawQuery("select distinct tecnica from RESULTADOS " + 
				                            "where examen=? " , new String[] { String.valueOf(codigo_examen) });
		while (cursor.moveToNext()) 
		{			
			str_Check += cursor.getString(0) + ",";
		}
		cursor.close();
		oDatabase.close();	
		
	}
	
	
	
	 /**
	  * Each row is a plain TextView whose tag carries code, name and taken flag; the click
	  * listener reads that tag, not getItem or getItemId.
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
	        	// Commas on both sides prevent partial hits: with str_Check ",3,18,", code "8"
	        	// searches for ",8," and finds nothing, while "18" matches.
	        	int int_Posicion = str_Check.indexOf("," + arr_Elementos1[position] + ",");
	        	
	        		        	
	            TextView textView;
	            // Styling is applied only to new views; color and tag are reset below on every
	            // call because a recycled view may now show a different technique.
	            if (convertView == null) 
	            {
	                textView = new TextView(mContext);	              
	                textView.setTextSize(19);                
	                textView.setBackgroundResource(R.drawable.style_boton);
	                textView.setPadding(16, 16, 6, 16);  
	                textView.setMinWidth(int_Ancho);   
	                
	    	        textView.setTypeface(null, Typeface.BOLD); 
	   	        	
	    	        textView.setGravity(Gravity.LEFT);
	            } 
	            else
	            {
	                textView = (TextView) convertView;
	            }	  
	            
	           
	            if(int_Posicion > -1)
		        {
	            	textView.setTextColor(Color.rgb(255, 0, 0));
		        	textView.setTag("SI");
		        }
	            else
		        {
		        	textView.setTextColor(Color.rgb(250, 180, 50));           	
		        	textView.setTag("NO");
	        	}
	            
	                      
	            // Prefixes the "SI" or "NO" just set; for example, code 8 named "Patada" with
	            // results gives "8;Patada;SI".
	            textView.setTag( arr_Elementos1[position]  + ";" + arr_Elementos2[position] + ";" + textView.getTag());
	            textView.setText( arr_Elementos2[position].toString()); 
	            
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
    
    /**
     * Shows text, such as error messages, in a long toast.
     */
    public void Mostrar_Mensaje( String str_Mensaje)
    {
    	Toast.makeText(this, str_Mensaje, Toast.LENGTH_LONG).show();
    }



	 
}
