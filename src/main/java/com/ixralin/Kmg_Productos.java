/*
 * Lets the user search in-stock products by name in BaseKmg.db, view one product and store it with
 * a quantity in PRODUCTO_TMP before closing. Each edit of the title field reruns the query, which
 * fills two parallel arrays, codes and "name (stock)" labels, that MiAdapter turns into rows
 * tagged with their code. Tapping a row passes that code to Mostrar_Producto, which keeps the
 * product in the P_ fields and the raw value in the txt_valor tag. Agregar_Producto needs that
 * tag, so a product must be shown before it can be added.
 */
package com.ixralin;

import android.app.Activity;
import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;

public class Kmg_Productos extends Activity {
    
	ListView listview1;
	static LinkedList<HashMap<String, String>> data;
	HashMap<String, String> entry;
	String[] arr_Elementos1;
	String[] arr_Elementos2;
	
	int[] 	arr_ObjListview = { 0 };
	
	String 	str_Ruta_Carpeta = "";
	
	/**
	 * Set by Mostrar_Producto; P_Valor and P_Sugerido are overwritten with formatted display text
	 * after parsing.
	 */
	String P_Codigo = "", P_Nombre = "", P_Valor = "", P_Sugerido = "";
	/**
	 * Groups thousands with no decimals; the grouping comma is replaced by '.' after formatting.
	 */
	DecimalFormat formatter = new DecimalFormat("#,###,###");
	
	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kmg_productos);
        
        str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        
        
        EditText myEditText = (EditText) findViewById(R.id.edt_titulo);
        myEditText.addTextChangedListener(new TextWatcher() {

            // Every change reloads the list, so the filter applies on each keystroke.
            public void afterTextChanged(Editable s) {
                Llenar_listview(); 
            }
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            } 
                    
            public void onTextChanged(CharSequence s, int start, int before,int count) {
            	
            }

        });
        
        //Agregar evento a listview1
        listview1 = (ListView) findViewById(R.id.listView1);
        listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int posicion,long id) {
            	// The row's tag is the product code set in MiAdapter.getView.
            	Mostrar_Producto(view.getTag().toString());
	        }
		}); 
		
		Llenar_listview();
    }
    
    public void Llenar_listview() {
    	try{
			
			EditText obj_Titulo = (EditText) findViewById(R.id.edt_titulo);
			String titulo = obj_Titulo.getText().toString();
				
			SQLiteDatabase BaseDeDatos = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
			
			String sql = " Select codigo, nombre, stock from PRODUCTOS ";
				   sql = sql + " Where stock > 0 and nombre like ?"; 
			 
			// Only positive stock is listed; the typed text is bound wrapped in '%', so an empty
			// filter matches every name, and rows are sorted by name.
			Cursor c = BaseDeDatos.rawQuery(sql + " Order By nombre", new String[] { "%" + titulo + "%" });
				
			String  str_String_Codigos = "";
			String  str_String_Nombres = "";
			
			while(c.moveToNext()){
				str_String_Codigos = str_String_Codigos + c.getString(0) + ";";
				// Labels show the stock in parentheses, e.g. a name followed by " (12)", at the
				// same index as its code.
				str_String_Nombres = str_String_Nombres + c.getString(1) + " (" + c.getString(2) + ");";
				
			} 
		   	  
			c.close();
			BaseDeDatos.close();
			
			// With no match the adapter is removed and a toast shown; any exception during loading
			// shows its message instead.
			if(str_String_Codigos.compareTo("") != 0){
				arr_Elementos1 = str_String_Codigos.split(";");
				arr_Elementos2 = str_String_Nombres.split(";");
				
				listview1.setAdapter(new MiAdapter(this));
				
			} else {
				listview1.setAdapter(null);
				Toast.makeText(this, " No se encontraron registros ", Toast.LENGTH_SHORT).show();
			}
				
		}catch (Exception e) {
			Toast.makeText(this, " Error  " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
    }
    
    public void Mostrar_Producto(String str_Codigo_Producto) {
    	
    	try{
    		
    		String str_stock = "";
			SQLiteDatabase BaseDeDatos = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
			
			String sql = " Select nombre, valor, sugerido, stock from PRODUCTOS ";
				   sql = sql + " Where codigo = ?"; 
			 
			Cursor c = BaseDeDatos.rawQuery(sql + " Order By nombre", new String[] { str_Codigo_Producto });
			
			// With no row the P_ fields keep the previous product's values and the stock text
			// stays empty.
			if(c.moveToFirst()) {
				
				this.P_Codigo = str_Codigo_Producto;
				this.P_Nombre = c.getString(0);
				this.P_Valor  = c.getString(1);
				this.P_Sugerido = c.getString(2); 				
				
				str_stock = c.getString(3);
				
			}
			
			c.close();
			BaseDeDatos.close();
			
			((TextView) findViewById(R.id.txt_nombre)).setText(P_Nombre);
			((TextView) findViewById(R.id.txt_stock)).setText(str_stock);
			((TextView) findViewById(R.id.txt_valor)).setTag(P_Valor);
			
			// Formatting turns 1234567 into "1,234,567", then "$1.234.567" where the grouping
			// separator is a comma; the tag set above keeps the unformatted value.
			int int_valor = Integer.parseInt(P_Valor);
			P_Valor = formatter.format(int_valor);
			P_Valor = P_Valor.replace(",", ".");
			((TextView) findViewById(R.id.txt_valor)).setText("$" + P_Valor);
			
			int int_sugerido = Integer.parseInt(P_Sugerido);
			P_Sugerido = formatter.format(int_sugerido);
			P_Sugerido = P_Sugerido.replace(",", ".");
			((TextView) findViewById(R.id.txt_monto_pagado)).setText("$" + P_Sugerido);
			
			EditText obj_EditText = (EditText) findViewById(R.id.edt_cantidad);
			// Each shown product starts with quantity 1.
			obj_EditText.setText("1");
				
				
		}catch (Exception e) {
			Toast.makeText(this, " Error  " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
    }
    
    public void Agregar_Producto(View v){
    	
    	// Only Mostrar_Producto sets this tag, so null means no product has been shown yet.
    	if (((TextView) findViewById(R.id.txt_valor)).getTag() == null)
    	{
    		Mostrar_Mensaje("Debe seleccionar un producto");
    		return;
    	}
    	String str_valor = ((TextView) findViewById(R.id.txt_valor)).getTag().toString();
    	EditText obj_EditText = (EditText) findViewById(R.id.edt_cantidad);
    	String str_Cantidad = obj_EditText.getText().toString();
    	
    	SQLiteDatabase BaseDeDatos = SQLiteDatabase.openDatabase(str_Ruta_Carpeta  + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
    	// Deleting before inserting replaces any earlier row for this code, so the latest quantity
    	// and value win.
    	String sql = "delete from  PRODUCTO_TMP where codigo = ?";
    	BaseDeDatos.execSQL(sql, new Object[] { this.P_Codigo });
    	sql = "insert into PRODUCTO_TMP (codigo,cantidad,valor) values (?,?,? ) ";
        BaseDeDatos.execSQL(sql, new Object[] { this.P_Codigo, str_Cantidad, str_valor });
        
        BaseDeDatos.close(); 
         
    	finish();
        onDestroy();
    	
    }
    
    public void Volver(View v) {
    	finish();
        onDestroy();
    }
    
    public void Mostrar_Mensaje(String str_mensaje) {
    	Toast.makeText(this, str_mensaje, Toast.LENGTH_LONG).show();
    }
    
    public class MiAdapter extends BaseAdapter 
    {
            private Context mContext;

            public MiAdapter(Context c) {
                 mContext = c;
            }
     
            /**
             * Count follows the codes array; the labels come from the same rows, so both arrays
             * have the same length.
             */
            public int getCount() {
            	if (arr_Elementos1 == null)
            		return 0;
            	else
            		return arr_Elementos1.length;
            }
     
            public Object getItem(int position) {
            	return null;
            }
     
            public long getItemId(int position) {
            	return 0;
            }
     
            /**
             * New views are styled once and stretched to the screen width; recycled views keep
             * their style and only get a new tag and text.
             */
            public View getView(int position, View convertView, ViewGroup parent) {
            	TextView textView;
             
            	int int_ancho_pantalla = getWindowManager().getDefaultDisplay().getWidth();
            	if (convertView == null) {  
                     textView = new TextView(mContext);
                     textView.setTextSize(15);
                     textView.setBackgroundResource(R.drawable.style_boton);
                     textView.setTextColor(Color.rgb(250,180,50));
                     
                     textView.setPadding(16, 16, 6, 16);
                     textView.setMinWidth(int_ancho_pantalla);
                     textView.setTypeface(null, Typeface.BOLD);
                     textView.setGravity(Gravity.LEFT);
                 }
                 else
                 {
                	 textView = (TextView) convertView;
                 }
                 
                 textView.setTag(arr_Elementos1[position]);
                 textView.setText(arr_Elementos2[position]);
                  
                 return textView;
            }
     
    }
    
    
    
    
}
