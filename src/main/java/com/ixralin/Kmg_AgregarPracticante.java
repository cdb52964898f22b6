/*
 * Lets the user tick which trainees of one grade take part in an exam, then saves that choice and
 * opens the ordering screen. onCreate reads the exam code and grade from the intent, loads the
 * exam's stored trainee list into str_Check and narrows it to trainees of that grade, then fills
 * two parallel arrays of codes and names that back the list. str_Check is a set of codes held as
 * ",a,b," with commas at both ends, shared by the row checkboxes and Guardar. Guardar writes
 * str_Check back to the exam, prunes and extends the rows of PRACTICANTES_EXAMEN_ORDEN, and starts
 * Kmg_AgregarOrden with the same exam code and grade.
 */
package com.ixralin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.LinkedList;

public class Kmg_AgregarPracticante extends Activity
{
	 
	 /**
	  * Rows handed to the adapter; each map holds a code under "Titulo" and a name under "Texto",
	  * in the same order as the two arrays below.
	  */
	 static LinkedList<HashMap<String, String>> data;
	 ListView listview1;
	 HashMap<String, String> entry = null;
	 
	 String str_Tag="";
	 String codigo_examen="";
	 String str_Grado="";
	 /**
	  * Trainee codes; arr_Elementos2 holds the names at the same indexes, and getView and Guardar
	  * look codes up by list position here.
	  */
	 String[] arr_Elementos1;
	 String[] arr_Elementos2;
	 /**
	  * Selected codes as ",12,15,"; every code is wrapped in commas so a search for ",1," never
	  * matches ",12,". Starts as "," meaning none.
	  */
	 String str_Check=",";
	 String str_Usuario="";
	 String str_Sesion_ID="";
	 String str_Dominio="";
	 String str_Fecha = "";
	 String str_Hora_Inicio = "";
	 String str_Hora_Termino = "";
	 
	 
	 String str_Ruta_Carpeta="";
	 int WidthSrceen=0;

	 @Override
	 protected void onCreate(Bundle savedInstanceState) 
	 {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kmg_agregar_practicante);		
		str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";		
		str_Dominio = kmg_Global.getInstance().get_Dominio();
		
	    Bundle bundle = getIntent().getExtras();  
	    
	    // Both values are read only when "grado" is present; otherwise they stay empty and the
	    // queries below run with empty parameters.
	    if(getIntent().getStringExtra("grado")!=null)
	    {
	    	codigo_examen=bundle.getString("codigo_examen");
	    	str_Grado=bundle.getString("grado");
	    }
	    
		TextView tv = (TextView) findViewById(R.id.textView2);
		tv.setTextSize(19);
		tv.setGravity(Gravity.CENTER);
		tv.setText(str_Grado);
		
		//Datos Usuario
		Obtener_Usuario();
		// Must run before the adapter is built, since getView reads str_Check to set each
		// checkbox.
		Obtener_Datos_Examen();
		
		listview1 = (ListView) findViewById(R.id.listView1);
		Llenar_Arreglos();
						
		// The codes array sets the row count; names are taken by the same index.
		data = convertToHash(arr_Elementos1);
		setData(data);	
	 }
	 
	 
		public LinkedList<HashMap<String, String>> convertToHash(String[] array)
		{
			LinkedList<HashMap<String, String>> myLinkedList = new LinkedList<HashMap<String, String>>();
			try
			{
				// An index past the end of the names array throws; the catch shows the message and
				// the entries built so far are still returned.
				for(int i=0;i<array.length;i++)
				{
					HashMap<String, String> entry = new HashMap<String, String>();
					entry.put("Titulo",array[i]);
					entry.put("Texto",arr_Elementos2[i]);
					myLinkedList.add(entry);			
				}
			}
			catch(Exception ex)
			{
				Mostrar_Mensaje(ex.getMessage().toString());
			}
			return myLinkedList;
		}
		
		
	 
		 private void setData (LinkedList<HashMap<String, String>> mylist){
		  String keys[] = { "Titulo", "Text" };
		  // The adapter's getView fills the text and checkbox itself, so the key mapping here does
		  // not decide what a row shows.
		  MySimpleAdapter adapter = new MySimpleAdapter(getApplicationContext(), mylist, R.layout.element_list4, keys, new int[] {android.R.id.text1, android.R.id.text2});
		  listview1.setAdapter(adapter); 
		 }
		 
		public void Llenar_Arreglos()
		{
			SQLiteDatabase mibase=SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null,SQLiteDatabase.OPEN_READONLY);
			// The grade is passed as a bound parameter with no wildcards added, so the match
			// depends only on the stored grade text.
			String sql = " Select codigo, nombre from PRACTICANTES_EXAMEN " +
					" Where grado like ? ";
			
			Cursor c1=mibase.rawQuery(sql,new String[]{str_Grado});
			String str_Codigo = "";
			String str_Nombres = "";
			while (c1.moveToNext()) 
			{
				// Codes and names are joined with ';' and split afterwards, e.g. codes "3;7;"
				// become {"3","7"}.
				str_Codigo = str_Codigo + c1.getString(0)+";";
				str_Nombres = str_Nombres + c1.getString(1)+";";
				 
			}
			c1.close();		    
			mibase.close();
			
			// Splitting an empty string yields one empty element, so the no-rows case is mapped to
			// a zero-length array to give an empty list.
			arr_Elementos1 = str_Codigo.compareTo("")==0 ? new String[0] : str_Codigo.split(";");
			arr_Elementos2 = str_Nombres.split(";");
						
			if (str_Codigo.compareTo("")==0)
				Mostrar_Mensaje(" No se encontraron datos");
	
		}
		
		public void Obtener_Datos_Examen()
		{
			String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
			SQLiteDatabase mibase=SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null,SQLiteDatabase.OPEN_READONLY);	
			// Reads the exam's stored selection, date and times; with no matching row str_Check
			// keeps its starting value ",".
			Cursor c1=mibase.rawQuery("select practicantes, fecha, hora_inicio, hora_termino from examenes " +
								 " where codigo=?",new String[]{String.valueOf(codigo_examen)});
			if (c1.moveToNext()) 
			{
			    str_Check=c1.getString(0);								    
				str_Fecha = c1.getString(1);
				str_Hora_Inicio = c1.getString(2);
				str_Hora_Termino = c1.getString(3);
			}
			c1.close();
				    
			mibase.close();	
			
			
			// Narrows the stored selection to trainees of the current grade.
			Validar_Practicantes_Existentes();
		}
		
		
		public void Validar_Practicantes_Existentes()
		{
			
			String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
			SQLiteDatabase mibase=SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null,SQLiteDatabase.OPEN_READONLY);	
			String sql = " Select codigo, nombre from PRACTICANTES_EXAMEN" +
					" Where grado = ? and codigo in (0"+str_Check+"0)";
			String str_Practicantes = ",";
			try
			{
				Cursor c1 = mibase.rawQuery(sql,new String[]{str_Grado});
				while (c1.moveToNext()) 
				{
					str_Practicantes = str_Practicantes + c1.getString(0)+",";
				}
				c1.close();
				
			}
			catch (Exception e)
			{
				
			}
			mibase.close();
			// Replaces the selection with only the codes found for this grade, still wrapped in
			// commas, e.g. ",12,".
			str_Check = str_Practicantes;
			
		}
		
		public void Obtener_Usuario()
		{
			SQLiteDatabase mibase=SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null,SQLiteDatabase.OPEN_READONLY);
			// Takes the user name and token from the first row of the global table.
			Cursor c1=mibase.rawQuery("select Usuario, Token from global ",null);
			if (c1.moveToFirst())
			{
				str_Usuario = c1.getString(0);
				str_Sesion_ID = c1.getString(1);
			}
				
			c1.close();
			mibase.close();
		}
		
		/**
		 * Binds each row to a code and name by position and keeps its checkbox in step with
		 * str_Check.
		 */
		public class MySimpleAdapter extends SimpleAdapter 
		{	 
	    private LinkedList<HashMap<String, String>> results;
	    public MySimpleAdapter(Context context, LinkedList<HashMap<String, String>> results, int resource, String[] from, int[] to) {
		   super(context, results, resource, from, to);      
		   this.results=results;
		   
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	// A recycled view is reused as is; only a null one is inflated.
	    	if (convertView==null)
	    	{
	    		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		convertView = inflater.inflate(R.layout.element_list4, null);
	    	}
	    	str_Tag=results.get(position).get("Titulo");
	    	// The row's tag is its trainee code.
	    	convertView.setTag(str_Tag);
	    	TextView txtContent = (TextView) convertView.findViewById(android.R.id.text1);
			txtContent.setTextSize(17);
			txtContent.setTextColor(Color.rgb(250, 180, 50));
	    	
	    	txtContent.setText(results.get(position).get("Texto"));
	    	
	    	CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkbox1);
	    	cb.setTextColor(Color.rgb(250, 180, 50));
	    	// Reset first because recycled views may carry the tick of another row.
	    	cb.setChecked(false);
	    	if(str_Check.indexOf(","+arr_Elementos1[position]+",")>-1)
	    		cb.setChecked(true);
	    	
	    	cb.setOnClickListener(new View.OnClickListener() 
	    	{
	    			@Override
	    			public void onClick(View v) 
	    			{      
	    				CheckBox c = (CheckBox) v;      
	    		        if (c.isChecked()==true)
	    		        {
	    		        	// Removing before appending keeps each code present once: ",12," plus
	    		        	// 15 gives ",12,15,", and ticking 12 again still leaves one ",12,".
	    		        	str_Check = str_Check.replaceAll(","+arr_Elementos1[position]+",", ",");
	    		        	str_Check = str_Check + arr_Elementos1[position]+",";		        	
	    		        }
	    						        
	    		        // Unticking collapses ",12,15," to ",15," when 12 is removed.
	    		        if (c.isChecked()==false)
	    		        	str_Check = str_Check.replaceAll(","+arr_Elementos1[position]+",", ",");
	    		        
	    			}
	    	 });
	    	

	    	return convertView;
	    }
	  } 
		
		/**
		 * Saves the selection and the run order, then moves on to the ordering screen.
		 */
		public void Guardar (View v)
		{
			SQLiteDatabase mibase=SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null,SQLiteDatabase.OPEN_READWRITE);
			mibase.execSQL("update examenes set practicantes = ? where codigo=?",new Object[]{str_Check,codigo_examen});
			
			// Drops order rows for trainees no longer selected, using the same (0...0) wrapping as
			// the selection query.
			mibase.execSQL("delete from PRACTICANTES_EXAMEN_ORDEN where examen=? and practicante not in (0"+str_Check+"0)",new Object[]{codigo_examen});
			int array_orden = 0;
			// New trainees are numbered after the highest order already stored for this exam.
			Cursor c1=mibase.rawQuery("select max(orden) from PRACTICANTES_EXAMEN_ORDEN where examen = ?",new String[]{String.valueOf(codigo_examen)});
			while (c1.moveToNext()) 
			{
				array_orden = c1.getInt(0);
			}
			c1.close();
			String str_aux = str_Check;
			String[] array_practicantes = str_aux.split(",");			
			// Splitting ",12,15," gives {"","12","15"}, so the loop starts at 1 to skip the
			// leading empty element.
			for (int i=1;i<array_practicantes.length;i++)
			{
				boolean existe = false;
				c1=mibase.rawQuery("select * from PRACTICANTES_EXAMEN_ORDEN where examen = ? and practicante=?",new String[]{String.valueOf(codigo_examen),array_practicantes[i]});
				while (c1.moveToNext()) 
				{
					existe = true;
				}
				c1.close();
				
				// Only trainees without an order row get one, so existing orders are kept; with
				// max 2, two new trainees get 3 and 4.
				if (existe == false)
				{
					
					array_orden++;
					String sql = "insert into PRACTICANTES_EXAMEN_ORDEN (examen,practicante,orden) values "+
							"(?,?,?) ";
					mibase.execSQL(sql,new Object[]{codigo_examen,array_practicantes[i],array_orden});
				}
			}
			mibase.close();
						
			// Passes the same exam code and grade to the ordering screen.
			Bundle bundleaux = new Bundle();
			bundleaux.putString("codigo_examen", codigo_examen);		
			bundleaux.putString("grado", str_Grado);
			Intent intent = new Intent(Kmg_AgregarPracticante.this,Kmg_AgregarOrden.class);
			intent.putExtras(bundleaux);
			startActivity(intent);
		}
		
		
		public void Volver (View v)
		{
			// Leaves without writing anything, so unsaved ticks are lost.
			finish();
			onDestroy();
		}
		
		
		public void Mostrar_Mensaje(String str_Mensaje)
		{
			// Shows the text as a long toast.
			Toast toast1 =  Toast.makeText(this,str_Mensaje, Toast.LENGTH_LONG);
			toast1.show();    
		}
	 
}
