/*
 * Lists the purchase orders stored locally in the OCOMPRA table of BaseKmg.db, filtered by the
 * text in edt_titulo. Llenar_Arreglos queries the table and builds four parallel arrays by row
 * position. convertToHash turns these into maps, and setData binds them to MiAdapter2. The query
 * is rerun in onCreate, in onResume, after each edit of the filter and after a deletion. Tapping a
 * row opens Kmg_OCompra with the order code. The row button deletes the order and its
 * OCOMPRA_PRODUCTO lines, but only when its estado is "Enviada".
 */
package com.ixralin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;

public class Kmg_OCompra_Listar extends Activity {
	
	String str_Tag = "", str_URL = "", str_Ruta_Carpeta = "", str_Dominio = "";
	/**
	 * Formats whole totals with thousands grouping. Llenar_Arreglos then turns commas into dots,
	 * so 1234567 becomes "1.234.567".
	 */
	DecimalFormat formatter = new DecimalFormat("#,###,###"); 
	kmg_Global Instancia = kmg_Global.getInstance();
	/**
	 * Parallel arrays by row: 1 holds the order code, 2 and 3 the raw total, and 4 the display
	 * text "fecha $total (estado)".
	 */
	String[] arr_Elementos1, arr_Elementos2, arr_Elementos3, arr_Elementos4;
	ListView listview1;
	HashMap<String, String> entry;
	static LinkedList<HashMap<String, String>> data;
	
	@Override
	protected void onResume()
	{			
		super.onResume();
		// onResume also runs after onCreate, so the first display queries twice. Rebuilding here
		// refreshes the list after returning from Kmg_OCompra. With no rows, arr_Elementos1 is
		// empty and setData binds an empty list.
		Llenar_Arreglos();
	    data = convertToHash(arr_Elementos1);
	    setData(data);
	}			

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kmg_ocompra_listar);
		str_Dominio = kmg_Global.getInstance().get_Dominio();
		str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		
		EditText edt_titulo = (EditText) findViewById(R.id.edt_titulo); 	
	
		// Each edit requeries the database with the new filter text.
		edt_titulo.addTextChangedListener(new TextWatcher(){
	           public void afterTextChanged(Editable s) 
	           {
	                Llenar_Arreglos();
	           }
	           public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	           }
	           public void onTextChanged(CharSequence s, int start, int before, int count) {
	           }
	        });	
		
		listview1 = (ListView) findViewById(R.id.listView1);
		listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		    {
		    	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
		    	{
		    		Tomar_Examen(arr_Elementos1[arg2]);
		       	}
		    });
		
		Llenar_Arreglos();
	}

	/**
	 * Each map holds "Titulo" as the order code and "Texto" as the total at the same index of
	 * arr_Elementos2. On an exception a message is shown and the rows built so far are returned.
	 */
	public LinkedList<HashMap<String, String>> convertToHash(String[] arreglo)
	{
		LinkedList<HashMap<String, String>> data = new LinkedList<HashMap<String, String>>();
		try
		{
		    for (int i = 0; i < arreglo.length; i++) {
		        HashMap<String, String> datum = new HashMap<String, String>();
		        datum.put("Titulo", arreglo[i]);
		
		        datum.put("Texto", arr_Elementos2[i]);
		
		        data.add(datum);
		    }
		}
		catch( Exception e )
		{
			Mostrar_Mensaje("Error HashMap " + e.getMessage().toString());
		}
	    return data;
	}

	private void setData(LinkedList<HashMap<String, String>> data) 
	{
	    // MiAdapter2.getView builds its rows itself and never calls the SimpleAdapter binding.
	    // from and to only satisfy the super constructor.
	    String[] from = { "Titulo", "Text"};
	    	
	    MiAdapter2 adapter = new MiAdapter2(getApplicationContext(), data, R.layout.element_list5, from,
	            new int[] { android.R.id.text1, android.R.id.text2 });
	    	
	    listview1 = (ListView) this.findViewById(R.id.listView1);
	    listview1.setAdapter(adapter);
	}

	public class MiAdapter2 extends SimpleAdapter 
	{
	    private LinkedList<HashMap<String, String>> results;
	
	    public MiAdapter2(Context context, LinkedList<HashMap<String, String>> data, int Element_list5,
	            String[] from, int[] to) 
	    {
	        super(context, data, Element_list5, from, to);
	        // results keeps the list so getView can read each position's "Titulo".
	        this.results = data;
	    }
	
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) 
	    {	
	    	int int_Ancho_Pantalla = getWindowManager().getDefaultDisplay().getWidth();
	    	if (convertView == null) 
	    	{
	    		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		convertView = vi.inflate(R.layout.element_list5, null);	            
	        }           
	    	
	    	// str_Tag is a shared field that each getView call overwrites with the current row's
	    	// code.
	    	str_Tag = results.get(position).get("Titulo");	
	        convertView.setTag(str_Tag);	
	        TextView textView1 = (TextView) convertView.findViewById(android.R.id.text1);
	        textView1.setTextSize(15);
	        textView1.setBackgroundResource(R.drawable.style_boton);
	        textView1.setTextColor(Color.rgb(250, 180, 50));
	        textView1.setMinWidth(int_Ancho_Pantalla);
	        textView1.setTypeface(null, Typeface.BOLD);
	        textView1.setGravity(Gravity.LEFT); 
	        textView1.setText(arr_Elementos4[position]);
	        // The tag packs code;total;total for this row, taken from the parallel arrays.
	        textView1.setTag(arr_Elementos1[position] + ";" + arr_Elementos2[position] + ";" + arr_Elementos3[position] );
	        textView1.setOnClickListener(new View.OnClickListener() 
	        {		
	        	public void onClick(View v) 
	        	{
	        		// Tapping the text opens the order just as a row click does.
	        		Tomar_Examen(arr_Elementos1[position]);			
	        	}
	        });
	        Button btnL1 = ( Button ) convertView.findViewById(R.id.buttonL1);
	        btnL1.setTag(str_Tag);
	        btnL1.setOnClickListener(new View.OnClickListener() 
	        {			
	    		public void onClick(View v) 
	    		{					
	    			// The row button starts deletion of this position's order.
	    			Eliminar(arr_Elementos1[position]);				
	    		}		
	        });			
		    return convertView;
	    }
	}
	
	@SuppressWarnings("deprecation")
	public void Llenar_Arreglos()
	{
    	try 
    	{  
    		// The filter is wrapped in % for a LIKE substring match. An empty filter matches every
    		// order.
    		String str_titulo = ( ( EditText )findViewById(R.id.edt_titulo) ).getText().toString();
    		String str_Elementos1 = "", str_Elementos2 = "", str_Elementos3 = "", str_Elementos4 = "";
    
            SQLiteDatabase bd = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE); 	      
		    Cursor cursor = bd.rawQuery(" Select codigo, total, fecha, estado  from OCOMPRA  Where codigo like ?", new String[] { "%" + str_titulo + "%" } );
		    
		    while (cursor.moveToNext()) 
			{   
		    	// The total column must parse as an int. Otherwise the exception is caught below
		    	// and shown as a toast, and the arrays are left unchanged.
		    	int int_Total = Integer.parseInt(cursor.getString(1));
		    	String str_Total_Ocompra = formatter.format(int_Total).toString().replace(",", ".");
		    	
				str_Elementos1 = str_Elementos1 + cursor.getString(0) + ";";
				str_Elementos4 = str_Elementos4 + cursor.getString(2) + " $" + str_Total_Ocompra + " (" +  cursor.getString(3) + ");";
				str_Elementos2 = str_Elementos2 + cursor.getString(1) + ";";
				str_Elementos3 = str_Elementos3 + cursor.getString(1) + ";";
			} 
		    
		    cursor.close();			
			bd.close();		
			
			// "".split(";") returns one empty string, so the no-rows case needs an explicit empty
			// array to give a count of zero.
			arr_Elementos1 = str_Elementos1.compareTo("")==0 ? new String[0] : str_Elementos1.split(";");		
			arr_Elementos2 = str_Elementos2.split(";");
			arr_Elementos3 = str_Elementos3.split(";");
			arr_Elementos4 = str_Elementos4.split(";");
				    		
    		if( str_Elementos1.compareTo("") != 0 )
			{
    			data = convertToHash(arr_Elementos1);
			    setData(data);
			}
    		else
    		{
    			// With no matches the list is cleared, so old rows do not stay visible under a new
    			// filter.
    			listview1.setAdapter(null);
    			Mostrar_Mensaje(" No se encontraron registros ");
    		}
    		
    	} 
		catch( Exception e)
		{
			Mostrar_Mensaje(" Error  " + e.getMessage());
		}	
	}
	
	public void Tomar_Examen(String codigo_ocompra) 
	{
		Bundle datosEnviados = new Bundle();
		datosEnviados.putString("codigo_ocompra", codigo_ocompra);
		Intent clp_Kmg_OCompra = new Intent(this, Kmg_OCompra.class);	
		clp_Kmg_OCompra.putExtras(datosEnviados);
		startActivity(clp_Kmg_OCompra); 
	}

	@SuppressWarnings("deprecation")
	public void Eliminar(final String codigo_ocompra)
	{		
		final String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		final SQLiteDatabase bd = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);	
		
		// Reads the order's estado. A missing code leaves str_Estado as "" and falls to the error
		// branch.
		Cursor cursor7 = bd.rawQuery("select estado from OCOMPRA where codigo=? ", new String[] { codigo_ocompra } );
		
		String str_Estado = "";
		if( cursor7.moveToFirst() )	str_Estado = cursor7.getString(0);						
		cursor7.close();		
		
		// Only orders whose estado equals "Enviada" may be deleted, and only after the user
		// confirms. The connection stays open until one of the dialog buttons closes it.
		if(str_Estado.compareTo("Enviada") == 0)
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);			   
		    dialog.setTitle("Eliminar");
		    dialog.setMessage("¿Desea Eliminar Orden de Compra?");
		    dialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() 
		    {
				public void onClick(DialogInterface dialogoIngresa, int id) 
				{			
					if (dialogoIngresa != null) 
					{		
						dialogoIngresa.cancel();	
						dialogoIngresa.dismiss();			
					}	
					
					// The order row and its product lines are deleted by the same code, in two
					// separate statements.
					String sql1 = "delete from OCOMPRA where codigo=? ";
					bd.execSQL(sql1, new Object[] { codigo_ocompra });
					
					String sql2 = "delete from OCOMPRA_PRODUCTO where codigo_ocompra=? ";
					bd.execSQL(sql2, new Object[] { codigo_ocompra });	
					
					// Requeries with the current filter so the deleted order disappears.
					// Llenar_Arreglos opens its own connection, so closing bd afterwards does not
					// affect it.
					Llenar_Arreglos();
					bd.close();
				}
			});
		    dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() 
		    {
				public void onClick(DialogInterface dialogoIngresa, int id) 
				{	
					if (dialogoIngresa != null) 
					{		
						dialogoIngresa.cancel();	
						dialogoIngresa.dismiss();		
					}
					bd.close();
				}
			});
		    dialog.show();
		}
		else
		{
			bd.close();
			Mostrar_Mensaje_Error("Debe enviar la orden de compra antes de eliminar");
		}					
	    
	}
	
	public void Volver(View v)
    {	
		finish();
		onDestroy();
    }
	
	/**
	 * Unlike the toast in Mostrar_Mensaje, this shows a modal dialog that stays until Aceptar is
	 * pressed.
	 */
	public void Mostrar_Mensaje_Error(String mensaje)
	{		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Mensaje");
		b.setMessage(mensaje);
		b.setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogoIngresa, int id)
            {
            	if (dialogoIngresa != null) 
				{					
					dialogoIngresa.cancel();	
					dialogoIngresa.dismiss();		
				}
            }
        });
        b.show();
	}
	
	public void Mostrar_Mensaje(String mensaje)
    {
       	Toast.makeText(this,mensaje, Toast.LENGTH_LONG).show();
    }

}
