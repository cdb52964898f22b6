/*
 * Records a payment for the person whose code and name arrive in the intent extras, using lookup
 * data and settings kept in the SQLite file BaseKmg.db at the external storage root. onCreate
 * first reads the session and the remembered payment settings from the global table, then fills
 * the concept, payment-method and currency spinners. Each spinner keeps its codes as a ';'-joined
 * string in its tag, in the same order as the displayed names. Quantity and price watchers keep
 * the amount field equal to their product, and the two date fields show day-month-year text while
 * holding yyyyMMdd in their tags. Aceptar reads those tags, queues a request URL in the
 * sincronizar table as not sent, and writes the chosen method, dates and currency back to global.
 */
package com.ixralin;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class Kmg_Pagos extends Activity {
	
  
	Spinner  spn = null;
    /**
     * Shared scratch reference; the date picker callback writes to whatever field it points at, so
     * it must point at the tapped date field when the dialog opens.
     */
    EditText obj_EditText = null;
    String   usuario_codigo = "", usuario_nombre = "";
    String   str_Ruta_Carpeta = "",   sql = "";
    String   str_Usuario = "",   str_Sesion_ID = "";
    /**
     * str_Mediopago and str_Moneda hold codes used to preselect spinners; the two date strings are
     * yyyyMMdd or empty.
     */
    String   str_Concepto = "", str_Mediopago = "", str_Moneda = "", 
    		 str_Fechapago = "", str_Fechacorrespondiente = "", str_Cantidad = "", str_Precio = "", str_Monto = "";
    String   str_Dominio = "";
    ProgressDialog pbarProgreso = null;
    /**
     * Today's date, with the month zero-based as Calendar returns it; also the dialog's initial
     * date before updateDate moves it.
     */
    int mYear, mMonth, mDay;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kmg_pagos);
        
        str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        str_Dominio = kmg_Global.getInstance().get_Dominio();
        
        // Today must be known before Obtener_Usuario runs, since it compares the stored pay date
        // with FormatoFecha of these fields.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        
        // Must run before the spinners and date fields are filled, because they read the method,
        // currency and date strings it sets.
        Obtener_Usuario();
        
      //Obtener codigo practicante
        Bundle bundle = getIntent().getExtras();
        // Checking the intent extra first means the bundle is only read when the code extra
        // exists; otherwise code and name stay empty.
        if(getIntent().getStringExtra("usuario_codigo") != null) {
            usuario_codigo = bundle.getString("usuario_codigo");
            usuario_nombre = bundle.getString("usuario_nombre");
        }
        
        TextView txt = (TextView) findViewById(R.id.txt_practicante);
        txt.setTextSize(19);
    	txt.setText(usuario_nombre);
        
        //conceptos
        Llenar_Concepto();
        
        //medios pago
        Llenar_MedioPago();
        
        //monedas
        Llenar_Moneda();
        
        
        // Each watcher recomputes the amount after any edit of quantity or price.
        obj_EditText = (EditText) findViewById(R.id.edt_cantidad);
        obj_EditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Ejecutar_Formula(); 
            }
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
            public void onTextChanged(CharSequence s, int start, int before,int count) {}
          });
        
        obj_EditText = (EditText) findViewById(R.id.edt_precio);
        obj_EditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Ejecutar_Formula(); 
            }
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
            public void onTextChanged(CharSequence s, int start, int before,int count) {}
          });
        
        
        obj_EditText = (EditText) findViewById(R.id.edt_fecha1);
        // TYPE_NULL keeps the keyboard from opening, so the date only changes through the picker
        // opened on tap.
        obj_EditText.setInputType(InputType.TYPE_NULL);
        obj_EditText.setOnClickListener(new View.OnClickListener() {
        	@Override
  	      	public void onClick(View v) {
        		// Re-fetching makes the shared reference point at this field, so the picker
        		// callback writes here and not into whichever field was looked up last.
        		obj_EditText = (EditText) findViewById(R.id.edt_fecha1);
  	      		setDateTimeField(obj_EditText.getText().toString());
  	      	}
        });
        
        // Empty means no global row was found, so today is shown; otherwise characters 6-8 are the
        // day, 4-6 the month and 0-4 the year of the yyyyMMdd value.
        if(str_Fechapago.compareTo("") == 0) {
        	obj_EditText.setText(mDay + "-" + (mMonth + 1) + "-" + mYear);
        	obj_EditText.setTag(FormatoFecha(mYear, mMonth, mDay));
        } else {
        	obj_EditText.setText(str_Fechapago.substring(6, 8) + "-" + str_Fechapago.substring(4, 6) + "-" + str_Fechapago.substring(0, 4));
        	obj_EditText.setTag(str_Fechapago);
        }
        
        obj_EditText = (EditText) findViewById(R.id.edt_fecha2);
        obj_EditText.setInputType(InputType.TYPE_NULL);
        obj_EditText.setOnClickListener(new View.OnClickListener() {
        	@Override
  	      	public void onClick(View v) {
        		obj_EditText = (EditText) findViewById(R.id.edt_fecha2);
  	      		setDateTimeField(obj_EditText.getText().toString());
  	      	}
        });
        
        // The corresponding date is kept as stored in global, so unlike the pay date it can differ
        // from today.
        if(str_Fechacorrespondiente.compareTo("") == 0) {
        	obj_EditText.setText(mDay + "-" + (mMonth + 1) + "-" + mYear);
        	obj_EditText.setTag(FormatoFecha(mYear, mMonth, mDay));
        } else {
        	obj_EditText.setText(str_Fechacorrespondiente.substring(6, 8) + "-" + str_Fechacorrespondiente.substring(4, 6) + "-" + str_Fechacorrespondiente.substring(0, 4));
        	obj_EditText.setTag(str_Fechacorrespondiente);
        }
      
    }
    
    /**
     * strFecha must be day, month and year joined by '-', the form both the initial text and
     * onDateSet write; the month goes back to zero-based for updateDate.
     */
    private void setDateTimeField(String strFecha) {
    	DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
    		public void onDateSet(DatePicker view, int year,
                  int monthOfYear, int dayOfMonth) {
    			// The text shows a one-based, unpadded month; the tag gets padded yyyyMMdd from
    			// the picker's own values, and Aceptar reads only the tag.
    			obj_EditText.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
    			obj_EditText.setTag(FormatoFecha(view.getYear(), view.getMonth(), view.getDayOfMonth()));
    		  }
		}, mYear, mMonth, mDay);
        String[] strSeparador = strFecha.split("-"); 
        datePickerDialog.updateDate(Integer.parseInt(strSeparador[2]), Integer.parseInt(strSeparador[1]) - 1, Integer.parseInt(strSeparador[0]));
        datePickerDialog.show();
    }
    
    /**
     * Builds yyyyMMdd from a zero-based month: month 0 and day 5 give "01" and "05", so the result
     * is the year followed by "0105"; only single digits are padded.
     */
    public String FormatoFecha(int año, int mes, int dia) {
		String str_año = "";
		String str_mes = "";
		String str_dia = "";
	
		str_año = (año + "");
		str_mes = "" + (mes + 1);
		str_dia = "" + dia;
		
		if(str_mes.length() == 1) {
			str_mes = "0" + str_mes;
		}
		if(str_dia.length() == 1) {
			str_dia = "0" + str_dia;
		}
    
		return str_año + str_mes + str_dia;
	}
    
    /**
     * Reads both fields fresh on each call; an empty price or quantity clears the amount and
     * leaves str_Monto unchanged.
     */
    public void Ejecutar_Formula() {
      	
    	obj_EditText = (EditText) findViewById(R.id.edt_cantidad);
    	str_Cantidad = obj_EditText.getText().toString();
    	
    	obj_EditText = (EditText) findViewById(R.id.edt_precio);
    	str_Precio = obj_EditText.getText().toString();
    	
    	obj_EditText = (EditText) findViewById(R.id.edt_monto);
    	
    	if(str_Precio.compareTo("") == 0) {
    		obj_EditText.setText("");
    		return;
    	}
    	
    	if(str_Cantidad.compareTo("") == 0) {
    		obj_EditText.setText("");
    		return;
    	}
    	
    	// Both texts are parsed as int and multiplied, e.g. quantity 3 and price 250 give "750".
    	str_Monto = "" + Integer.parseInt(str_Cantidad) * Integer.parseInt(str_Precio);
    	obj_EditText.setText(str_Monto);
    	
    }
    
    /**
     * Codes and names are appended in the same row order, so index i of the split names matches
     * index i of the split code tag; selection starts at the first entry since no concept is
     * remembered.
     */
    public void Llenar_Concepto() {
		SQLiteDatabase BaseDeDatos = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
			
		sql = " Select codigo, nombre from CONCEPTOS ";
			 
		Cursor c = BaseDeDatos.rawQuery(sql,null);

		String  str_String_Codigos = "";
		String  str_String_Nombres = "";
		String 	str_Nombre = "";
		String 	str_Codigo = "";
		
		while(c.moveToNext()){
			
				str_Codigo  = c.getString(0);
				str_Nombre = c.getString(1);
				
				str_String_Codigos = str_String_Codigos + str_Codigo + ";";
				str_String_Nombres = str_String_Nombres + str_Nombre + ";";
				
		}
	   	  
		c.close();
		BaseDeDatos.close();
		
	
		spn = (Spinner)findViewById(R.id.spn_concepto);	
		// Aceptar splits this tag and indexes it by the selected position to recover the chosen
		// code.
		spn.setTag(str_String_Codigos);
		// split drops the trailing empty piece left by the final ';', so "A;B;" gives two entries.
		String[] arr_Elementos = str_String_Nombres.split(";");
		
		ArrayAdapter adaptador = new ArrayAdapter(this, android.R.layout.simple_spinner_item, arr_Elementos);
	   		
		adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adaptador);
		spn.setSelection(0);
		
    	
    }
    
    /**
     * Same pattern as concepts plus preselection: with codes 4, 7, 9 and remembered code 7,
     * int_Posicion ends at 1; no match leaves position 0.
     */
    public void Llenar_MedioPago() {
		SQLiteDatabase BaseDeDatos = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
			
		sql = " Select codigo, nombre from MEDIOS_PAGO";
			 
		Cursor c = BaseDeDatos.rawQuery(sql,null);

		String  str_String_Codigos = "";
		String  str_String_Nombres = "";
		String 	str_Nombre = "";
		String 	str_Codigo = "";
		int 	i = 0;
		int     int_Posicion = 0;
		
		while(c.moveToNext()){
			
				str_Codigo  = c.getString(0);
				str_Nombre = c.getString(1);
				
				str_String_Codigos = str_String_Codigos + str_Codigo + ";";
				str_String_Nombres = str_String_Nombres + str_Nombre + ";";
				
				// When global held NULL, str_Mediopago is the text "null", which matches no code
				// unless a code is literally that text.
				if(str_Mediopago.compareTo(str_Codigo.toString()) == 0) {
					int_Posicion = i;
				}
				
				i++;
		}
	   	  
		c.close();
		BaseDeDatos.close();
		
	
		spn = (Spinner)findViewById(R.id.spn_mediopago);	
		spn.setTag(str_String_Codigos);
		String[] arr_Elementos = str_String_Nombres.split(";");
		
		ArrayAdapter adaptador = new ArrayAdapter(this, android.R.layout.simple_spinner_item, arr_Elementos);
	   		
		adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adaptador);
		spn.setSelection(int_Posicion);
		
    	
    }
    
    
    /**
     * Same as payment methods, with str_Moneda choosing the preselected row.
     */
    public void Llenar_Moneda() {
		SQLiteDatabase BaseDeDatos = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
			
		sql = " Select codigo, nombre from MONEDAS";
			 
		Cursor c = BaseDeDatos.rawQuery(sql,null);

		String  str_String_Codigos = "";
		String  str_String_Nombres = "";
		String 	str_Nombre = "";
		String 	str_Codigo = "";
		int 	i = 0;
		int     int_Posicion = 0;
		
		while(c.moveToNext()){
			
				str_Codigo  = c.getString(0);
				str_Nombre = c.getString(1);
				
				str_String_Codigos = str_String_Codigos + str_Codigo + ";";
				str_String_Nombres = str_String_Nombres + str_Nombre + ";";
				
				if(str_Moneda.compareTo(str_Codigo.toString()) == 0) {
					int_Posicion = i;
				}
				
				i++;
		}
	   	  
		c.close();
		BaseDeDatos.close();
		
	
		spn = (Spinner)findViewById(R.id.spn_moneda);	
		spn.setTag(str_String_Codigos);
		String[] arr_Elementos = str_String_Nombres.split(";");
		
		ArrayAdapter adaptador = new ArrayAdapter(this, android.R.layout.simple_spinner_item, arr_Elementos);
	   		
		adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adaptador);
		spn.setSelection(int_Posicion);
		
    	
    }
    
    
    /**
     * Reads only the first global row; with no row every field keeps its empty default.
     */
    public void Obtener_Usuario() {
    	//Obtener datos usuario
		SQLiteDatabase BaseDeDatos = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);

		Cursor c = BaseDeDatos.rawQuery("select Usuario, Token, medio_pago, fecha_pago, fecha_corresponde, moneda from global ", null);

		if(c.moveToFirst()) {
			str_Usuario = c.getString(0);
			str_Sesion_ID = c.getString(1);
			str_Mediopago =  "" + c.getString(2);
			str_Moneda =  "" + c.getString(5);
			str_Fechapago =  "" + c.getString(3);
			// Concatenating a NULL column with "" gives the text "null", so that text is turned
			// back into empty.
			if(str_Fechapago.compareTo("null") == 0) {
				str_Fechapago = "";
			}
			
			str_Fechacorrespondiente =  "" + c.getString(4);
			if(str_Fechacorrespondiente.compareTo("null") == 0) {
				str_Fechacorrespondiente = "";
			}
			
			// Whenever a row exists the pay date becomes today, so only the corresponding date,
			// method and currency carry over between openings.
			String str_FechaActual = FormatoFecha(mYear, mMonth, mDay);
			if(str_Fechapago.compareTo(str_FechaActual) != 0) {
				str_Fechapago = FormatoFecha(mYear, mMonth, mDay);
			}
		}

		c.close();
		BaseDeDatos.close();
    	
    }
    
/**
 * The UPDATE has no WHERE clause, so every global row receives the values Aceptar just read, and
 * the next opening preselects them.
 */
public void Guardar_Datos_Local() {
    	
        String sql = "Update Global set medio_pago=?, fecha_pago=?, fecha_corresponde=?, moneda=?";
        
	    SQLiteDatabase BaseDeDatos = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
	    BaseDeDatos.execSQL(sql, new Object[] { str_Mediopago, str_Fechapago, str_Fechacorrespondiente, str_Moneda });
	    BaseDeDatos.close();

   }
        
    
    public void Cancelar(View v) {
    	finish();
        onDestroy();
    }
    
    /**
     * Spinner codes and date tags are read before validation; the amount is recomputed right
     * before building the URL so it matches the quantity and price sent.
     */
    public void Aceptar(View v) {
    	
    	//Verificar datos
    	spn = (Spinner)findViewById(R.id.spn_concepto);
    	str_Concepto = ((spn.getTag().toString()).split(";"))[spn.getSelectedItemPosition()].toString(); 
    	
    	spn = (Spinner)findViewById(R.id.spn_mediopago);
    	str_Mediopago = ((spn.getTag().toString()).split(";"))[spn.getSelectedItemPosition()].toString(); 
    	
    	spn = (Spinner)findViewById(R.id.spn_moneda);
    	str_Moneda = ((spn.getTag().toString()).split(";"))[spn.getSelectedItemPosition()].toString(); 
    	
    	obj_EditText = (EditText) findViewById(R.id.edt_fecha1);
    	str_Fechapago = obj_EditText.getTag().toString(); 
    	
    	obj_EditText = (EditText) findViewById(R.id.edt_fecha2);
    	str_Fechacorrespondiente = obj_EditText.getTag().toString();
    	
    	obj_EditText = (EditText) findViewById(R.id.edt_cantidad);
    	str_Cantidad = obj_EditText.getText().toString(); 
    	
    	// An empty quantity or price stops with a toast and focus on that field; nothing is queued
    	// or saved.
    	if(str_Cantidad.compareTo("") == 0) {
    		Mostrar_Mensaje("Debe ingresar cantidad");
    		obj_EditText.requestFocus();
    		return;
    	}
    	
    	obj_EditText = (EditText) findViewById(R.id.edt_precio);
    	str_Precio = obj_EditText.getText().toString(); 
    	
    	if(str_Precio.compareTo("") == 0) {
    		Mostrar_Mensaje("Debe ingresar precio");
    		obj_EditText.requestFocus();
    		return;
    	}
    							
		//Debe editar campo para enviarlo al sincronizar
		obj_EditText = (EditText) findViewById(R.id.edt_monto);
		str_Monto = "" + Integer.parseInt(str_Cantidad) * Integer.parseInt(str_Precio);
		obj_EditText.setText(str_Monto);
		
		String str_SqlGuardar = "";
		// Session data, the person's code, the three codes, both yyyyMMdd dates and the numbers go
		// as query parameters after the domain from kmg_Global.
		String str_Url = str_Dominio + "kmg_transaction.jsp?usuario=" + str_Usuario + "&sesion_id=" + str_Sesion_ID + "&transaction=guardar_pagos&cliente_codigo=" + usuario_codigo + "&concepto_codigo=" + str_Concepto + "&mediopago_codigo=" + str_Mediopago + "&moneda_codigo=" + str_Moneda + "&fechapago=" + str_Fechapago + "&fechacorrespondiente=" + str_Fechacorrespondiente + "&cantidad=" + str_Cantidad + "&precio=" +str_Precio + "&monto=" + str_Monto;
	
		String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";  
		SQLiteDatabase BaseDeDatos = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
			
		// The row is queued with state Noenviado, item pago and order 1; its code is the
		// get_MaxIDSincronizar value from kmg_Global.
		str_SqlGuardar = "insert into sincronizar (codigo, transaccion, url, estado, id_temporal, item, orden) values (?,'guardar_pagos',?,'Noenviado','0','pago',1);";
			
		BaseDeDatos.execSQL(str_SqlGuardar, new Object[] { String.valueOf(kmg_Global.getInstance().get_MaxIDSincronizar().intValue()), str_Url });
		BaseDeDatos.close();
		// Runs after the queue insert, so remembered choices are saved only once the payment has
		// been queued.
		Guardar_Datos_Local();
		
		Mostrar_Mensaje("Pago ingresado corrrectamente");
		
		// Clearing price fires its watcher, which empties the amount, while quantity, spinners and
		// dates stay for the next entry.
		obj_EditText = (EditText) findViewById(R.id.edt_precio);
		obj_EditText.setText("");
    }
    
    /**
     * Returns true at the first network reported CONNECTED; false when the manager or its list is
     * null or none is connected.
     */
    public boolean VerificaConexion() {
		   
        ConnectivityManager connec =  (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connec != null)
        {
        	NetworkInfo[] redes = connec.getAllNetworkInfo();
        	
        	if (redes != null)
        	{
	            for (int i = 0; i < redes.length; i++)
	            {
	                if (redes[i].getState() == NetworkInfo.State.CONNECTED) {
	                    return true;
	                }
	            }
            }
        }
        return false;
        
	}
	
	public void Mostrar_Mensaje(String str_mensaje) {
      	Toast.makeText(this, str_mensaje, Toast.LENGTH_LONG).show();
    }
    
}
