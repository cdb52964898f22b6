/*
 * Form that adds a trainee locally and queues a server request for it, or edits a trainee still
 * waiting in that queue. onCreate loads the user and token, makes the birth date field open a date
 * picker, and fills four spinners from lookup tables, storing each table's codes as a ';'-joined
 * string in the spinner's tag in the same order as the names shown. When the intent carries
 * "query", the form is prefilled from that queued request URL and its temporary id is kept.
 * Aceptar validates the names, builds the kmg_transaction.jsp request from the form, and either
 * rewrites the queued row and its practicantes entry or inserts a new trainee with a negative code
 * plus a 'Noenviado' row in sincronizar.
 */
package com.ixralin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;

public class Kmg_AgregarUsuario extends Activity
{

	Spinner spn = null;
	/**
	 * Shared by the date picker and Aceptar, which points it at several fields in turn.
	 */
	EditText obj_EditText = null; 
	String str_Ruta_Carpeta="";
	String sql="";
	String str_Usuario="";
	String str_Sesion_ID="";
	String str_Curso="";	
	String str_APaterno="";
	String str_AMaterno="";
	String str_Nombres="";
	String str_Tipo_Practicante="";
	String str_Sexo="";
	String str_TipoDoc="";
	String str_NumeroDoc="";
	String str_FechaNac="";
	String str_Email="";
	String str_Fono1="";
	String str_Fono2="";
	String str_Dominio="";
	/**
	 * Temporary id of the queued trainee being edited; empty means a new trainee is inserted.
	 */
	String str_Id_Temporal="";
	
	/**
	 * Date the picker opens on, set to today in onCreate.
	 */
	int mYear, mMonth, mDay;
	
	ProgressDialog pbarProgreso = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kmg_agregar_usuario);
		final Calendar calendario= Calendar.getInstance();  
		mYear = calendario.get(Calendar.YEAR);  
		mMonth = calendario.get(Calendar.MONTH);  
		mDay = calendario.get(Calendar.DAY_OF_MONTH);  
		
		str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";		
		str_Dominio = kmg_Global.getInstance().get_Dominio();
		
		//Datos Usuario
		Obtener_Usuario();
		
		obj_EditText = (EditText) findViewById(R.id.edt_fecha_nac);
		// No keyboard input: the date can only come from the picker, which also sets the tag
		// Aceptar sends.
		obj_EditText.setInputType(InputType.TYPE_NULL); 
        obj_EditText.setOnClickListener(new View.OnClickListener() 
        {  
            @Override  
            public void onClick(View v) 
            {
            	// Re-fetched because Aceptar may have left obj_EditText pointing at another field.
            	obj_EditText = (EditText) findViewById(R.id.edt_fecha_nac);
            	setDateTimeField();
            }  
        });  
				
		Llenar_Curso();
		Llenar_Tipo_Practicante();		
		Llenar_Sexo();
		Llenar_TipoDoc();
		
		if (getIntent().getStringExtra("query") != null)
			Cargar_Practicante(getIntent().getStringExtra("query"));
	}
	
	//Llena el formulario con el practicante en cola que se modifica, leido por posicion como en Kmg_Ficha
	public void Cargar_Practicante(String query)
	{
		SQLiteDatabase mibase=SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null,SQLiteDatabase.OPEN_READONLY);
		// Finds the queued trainee whose stored URL is exactly this query; with no match
		// str_Id_Temporal stays empty and saving inserts a new trainee.
		Cursor c1=mibase.rawQuery("select id_temporal from sincronizar where transaccion='ingresar_alumno' and url=?",new String[]{query});
		if (c1.moveToFirst())
			str_Id_Temporal = c1.getString(0);
		c1.close();
		mibase.close();
		
		// Takes the parameters after '?'; the first three are usuario, sesion_id and transaction,
		// so field i is read from index i+3, e.g. valores_url[3] is "curso=...".
		String[] valores_url = query.substring(query.indexOf("?") + 1).split("&");
		// Same order as the parameters Aceptar writes, from curso to fono2; changing either list
		// shifts every field.
		int[] campos = {R.id.spn_curso, R.id.edt_apaterno, R.id.edt_amaterno, R.id.edt_nombres, R.id.spn_tipo_practicante, R.id.spn_sexo,
				R.id.spn_tipo_doc, R.id.edt_numero_doc, R.id.edt_fecha_nac, R.id.edt_email, R.id.edt_fono1, R.id.edt_fono2};
		for (int i = 0; i < campos.length; i++)
		{
			String valor = URLDecoder.decode(valores_url[i + 3].substring(valores_url[i + 3].indexOf("=") + 1));
			View obj_Vista = findViewById(campos[i]);
			// The value is looked up among the tag's codes; a code not found gives -1, which
			// Math.max turns into the first item.
			if (obj_Vista instanceof Spinner)
				((Spinner) obj_Vista).setSelection(Math.max(0, Arrays.asList(obj_Vista.getTag().toString().split(";")).indexOf(valor)));
			else
			{
				((EditText) obj_Vista).setText(valor);
				obj_Vista.setTag(valor); //la fecha de nacimiento se lee de su tag
			}
		}
	}
	
	//Muestra el selector de fecha para la fecha de nacimiento
	private void setDateTimeField() 
	{  		         
	        	// Shows the date as day-month-year text, e.g. "5-3-1990", and stores the send
	        	// format in the tag, e.g. "19900305"; month arrives zero-based.
	        	DatePickerDialog datepicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() 
				{  
	            	//Metodo cuando hay un dato seleccionado  
	                @Override  
	                public void onDateSet(DatePicker obj_DatePicker, int year, int month,int day) 
	                {
	                	obj_EditText.setText(day+"-"+(month+1)+"-"+year);
	                	obj_EditText.setTag(FormatoFecha(obj_DatePicker.getYear() ,  obj_DatePicker.getMonth() , obj_DatePicker.getDayOfMonth()));
	                }  
	            },mYear,mMonth,mDay  
	            );  
	        
	        
	        //Mostrar el control
	        datepicker.show(); 
	} 

	/**
	 * Builds yyyyMMdd from a zero-based month, padding month and day to two digits: (1990, 2, 5)
	 * gives "19900305".
	 */
	public String FormatoFecha(int year,int mes,int dia)
	{
		String mes_aux =""+(mes+1);
		String dia_aux = ""+dia;
		 
		if (mes_aux.length()==1)
			mes_aux="0"+mes_aux;
		
		if (dia_aux.length()==1)
			dia_aux = "0"+dia_aux;
		
		String str_Fecha = year+mes_aux+dia_aux;
		return str_Fecha;
	}

	
	/**
	 * Codes go into the spinner's tag and names into its items in matching order; with codes
	 * "1;4;" and names "A;B;", picking B sends 4. An empty table leaves one blank item.
	 */
	public void Llenar_Curso()
	{	
		SQLiteDatabase mibase=SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null,SQLiteDatabase.OPEN_READONLY);
		sql = " Select codigo, nombre from CURSOS ";
		Cursor c1=mibase.rawQuery(sql,null);
		String sql_datos_codigo = "";
		String sql_datos_nombre = "";
		while (c1.moveToNext()) 
		{
			sql_datos_codigo = sql_datos_codigo + c1.getString(0)+";";
			sql_datos_nombre = sql_datos_nombre  + c1.getString(1)+";";
		}
		c1.close();	    
		mibase.close();
		
		spn = (Spinner)findViewById(R.id.spn_curso);
		spn.setTag(sql_datos_codigo);
		String[] opciones = sql_datos_nombre.split(";"); 
		
		ArrayAdapter<String> adapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, opciones);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
	    spn.setSelection(0);
	}
	
	/**
	 * Same tag and item scheme, for TIPO_PRACTICANTES.
	 */
	public void Llenar_Tipo_Practicante()
	{	
		SQLiteDatabase mibase=SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null,SQLiteDatabase.OPEN_READONLY);
		sql = " Select codigo, nombre from TIPO_PRACTICANTES ";
		Cursor c1=mibase.rawQuery(sql,null);
		String sql_datos_codigo = "";
		String sql_datos_nombre = "";
		while (c1.moveToNext()) 
		{
			sql_datos_codigo = sql_datos_codigo + c1.getString(0)+";";
			sql_datos_nombre = sql_datos_nombre  + c1.getString(1)+";";
		}
		c1.close();	    
		mibase.close();
		
		spn = (Spinner)findViewById(R.id.spn_tipo_practicante);
		spn.setTag(sql_datos_codigo);
		String[] opciones = sql_datos_nombre.split(";"); 
		
		ArrayAdapter<String> adapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, opciones);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
	    spn.setSelection(0);
	}

	/**
	 * Same tag and item scheme, for SEXO.
	 */
	public void Llenar_Sexo()
	{	
		SQLiteDatabase mibase=SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null,SQLiteDatabase.OPEN_READONLY);
		sql = " Select codigo, nombre from SEXO ";
		Cursor c1=mibase.rawQuery(sql,null);
		String sql_datos_codigo = "";
		String sql_datos_nombre = "";
		while (c1.moveToNext()) 
		{
			sql_datos_codigo = sql_datos_codigo + c1.getString(0)+";";
			sql_datos_nombre = sql_datos_nombre  + c1.getString(1)+";";
		}
		c1.close();	    
		mibase.close();
		
		spn = (Spinner)findViewById(R.id.spn_sexo);
		spn.setTag(sql_datos_codigo);
		String[] opciones = sql_datos_nombre.split(";"); 
		
		ArrayAdapter<String> adapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, opciones);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
	    spn.setSelection(0);
	}

	
	/**
	 * Same tag and item scheme, for DOCUMENTO_ID.
	 */
	public void Llenar_TipoDoc()
	{	
		SQLiteDatabase mibase=SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null,SQLiteDatabase.OPEN_READONLY);
		sql = " Select codigo, nombre from DOCUMENTO_ID ";
		Cursor c1=mibase.rawQuery(sql,null);
		String sql_datos_codigo = "";
		String sql_datos_nombre = "";
		while (c1.moveToNext()) 
		{
			sql_datos_codigo = sql_datos_codigo + c1.getString(0)+";";
			sql_datos_nombre = sql_datos_nombre  + c1.getString(1)+";";
		}
		c1.close();	    
		mibase.close();
		
		spn = (Spinner)findViewById(R.id.spn_tipo_doc);
		spn.setTag(sql_datos_codigo);
		String[] opciones = sql_datos_nombre.split(";"); 
		
		ArrayAdapter<String> adapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, opciones);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
	    spn.setSelection(0);
	}
	
	public void Aceptar (View v)
	{
		spn = (Spinner)findViewById(R.id.spn_curso);
		// The selected position indexes the tag's codes, turning the shown name into its code.
		str_Curso  = spn.getTag().toString().split(";")[spn.getSelectedItemPosition()].toString(); 
		
		
		obj_EditText = (EditText)findViewById(R.id.edt_apaterno);
		str_APaterno = obj_EditText.getText().toString();
		// Paternal surname and given names are required; a missing one stops here before anything
		// is written.
		if (str_APaterno.compareTo("")==0)
		{
			Mostrar_Mensaje("Debe ingresar apellido paterno");
			obj_EditText.requestFocus();
			return;
		}
		
		obj_EditText = (EditText)findViewById(R.id.edt_nombres);
		str_Nombres = obj_EditText.getText().toString();
		if (str_Nombres.compareTo("")==0)
		{
			Mostrar_Mensaje("Debe ingresar nombres");
			obj_EditText.requestFocus();
			return;
		}

		
		obj_EditText = (EditText)findViewById(R.id.edt_amaterno);
		str_AMaterno = obj_EditText.getText().toString();
		
		spn = (Spinner)findViewById(R.id.spn_tipo_practicante);
		str_Tipo_Practicante  = spn.getTag().toString().split(";")[spn.getSelectedItemPosition()].toString(); 
		
		spn = (Spinner)findViewById(R.id.spn_sexo);
		str_Sexo  = spn.getTag().toString().split(";")[spn.getSelectedItemPosition()].toString(); 
		
		
		spn = (Spinner)findViewById(R.id.spn_tipo_doc);
		str_TipoDoc  = spn.getTag().toString().split(";")[spn.getSelectedItemPosition()].toString(); 
		
		obj_EditText = (EditText)findViewById(R.id.edt_numero_doc);
		str_NumeroDoc = obj_EditText.getText().toString();
		
		obj_EditText = (EditText)findViewById(R.id.edt_fecha_nac);
		str_FechaNac = obj_EditText.getText().toString();
		// An empty date is sent as empty; otherwise the yyyyMMdd tag is sent, not the shown text.
		if(str_FechaNac.compareTo("")!=0)
			str_FechaNac = obj_EditText.getTag().toString();
		
		obj_EditText = (EditText)findViewById(R.id.edt_email);
		str_Email = obj_EditText.getText().toString();
		
		obj_EditText = (EditText)findViewById(R.id.edt_fono1);
		str_Fono1 = obj_EditText.getText().toString();
		
		obj_EditText = (EditText)findViewById(R.id.edt_fono2);
		str_Fono2 = obj_EditText.getText().toString();
		
		
		// Free-text fields are URL-encoded, while codes and the date go in as they are; the
		// parameter order is what Cargar_Practicante reads back by index.
		String url = str_Dominio + "kmg_transaction.jsp?usuario=" + str_Usuario +"&sesion_id="+str_Sesion_ID+"&transaction=ingresar_alumno&curso="+
				     str_Curso +"&paterno="+URLEncoder.encode(str_APaterno)+"&materno="+URLEncoder.encode(str_AMaterno)+"&nombres="+URLEncoder.encode(str_Nombres)+
				     "&tipo="+str_Tipo_Practicante+"&sexo="+str_Sexo+"&tipo_doc="+str_TipoDoc+"&numero_doc="+URLEncoder.encode(str_NumeroDoc)+
				     "&fecha_nac="+str_FechaNac+"&email="+URLEncoder.encode(str_Email)+"&fono1="+URLEncoder.encode(str_Fono1)+"&fono2="+URLEncoder.encode(str_Fono2)+"&codigo=0";

		String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
		SQLiteDatabase mibase=SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null,SQLiteDatabase.OPEN_READWRITE);		
				
		int orden = 0;
		// Local trainees carry negative codes, so abs gives the highest number in use: with codes
		// 10 and -3 this is 10, and the new trainee becomes -11.
		Cursor c1 = mibase.rawQuery("select max(abs(codigo)) from practicantes",null);
		if (c1.moveToFirst())
		{
			orden = c1.getInt(0);
		}   
		c1.close();
		
		orden++;
		// Editing path: updates the existing name and queued URL, keyed by the temporary id,
		// instead of adding rows.
		if (str_Id_Temporal.compareTo("")!=0)
		{
			//Modificado desde Kmg_Sincronizar: reemplaza sus filas y conserva su codigo temporal
			mibase.execSQL("update practicantes set nombre=? where codigo=?",
					new Object[]{str_APaterno+" "+str_AMaterno+" "+str_Nombres+" ("+str_Id_Temporal.replace("-", "")+")", str_Id_Temporal});
			mibase.execSQL("update sincronizar set url=? where transaccion='ingresar_alumno' and id_temporal=?", new Object[]{url, str_Id_Temporal});
		}
		else
		{
			// Stored with a negative code, e.g. "-11", and the number 11 in parentheses after the
			// name.
			mibase.execSQL("insert into practicantes (codigo, nombre) values (?,?)",
					new Object[]{"-"+orden, str_APaterno+" "+str_AMaterno+" "+str_Nombres+" ("+orden+")"});
		
			// Queued as unsent, with its code taken from kmg_Global and the trainee's temporary
			// code as id_temporal.
			mibase.execSQL("insert into sincronizar (codigo, transaccion, url, estado, id_temporal, item, orden) values " +
						   "(?,'ingresar_alumno',?,'Noenviado',?,'practicante',1);",
						   new Object[]{String.valueOf(kmg_Global.getInstance().get_MaxIDSincronizar().intValue()), url, "-"+orden});
		}
		
		mibase.close();
		
		Mostrar_Mensaje("Practicante ingresado corrrectamente");
		// Closes the form after saving.
		finish();
		onDestroy();		
	}
	
	
	public void Obtener_Usuario()
	{
		SQLiteDatabase mibase=SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null,SQLiteDatabase.OPEN_READONLY);
		// Takes the user name and token from the first row of the global table; Aceptar puts both
		// in the request.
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
	 * Asks for confirmation; only the positive button closes the form, and nothing is saved either
	 * way.
	 */
	public void Cancelar (View v)
	{
				
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);	
		alertbox.setTitle("Salir"); 
		alertbox.setMessage("\u00bfDesea Salir?");
		
		alertbox.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() 
	    {

	           @Override
	           public void onClick(DialogInterface arg0, int arg1)
	           {
	        	   if (arg0 != null) 
	        	   {
	        		   arg0.cancel();               					
	        		   arg0.dismiss();                					
	        	   }

					finish();
					onDestroy();	
	           }
	    });
	        
		alertbox.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
		{
	    	@Override
	    	public void onClick(DialogInterface arg0, int arg1) 
	    	{
	    		if (arg0 != null)
	    		{
                	arg0.cancel();
                	arg0.dismiss();
	    		}
	    	}
	    });	     
		alertbox.show();
		
	}


	/**
	 * True as soon as any network the system reports is in the CONNECTED state; false when the
	 * service or list is unavailable.
	 */
	public boolean VerificaConexion()
	{
		boolean connected = false;
		
		ConnectivityManager connec = (ConnectivityManager) this.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connec != null) 
		{          			
			NetworkInfo[] info = connec.getAllNetworkInfo();

			if (info != null) 
			{	
				for (int i = 0; i < info.length; i++)
				{
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						connected = true;
						break;
					}
				}
			}
		}
			
		return connected;
	}
	
	
	public void Mostrar_Mensaje(String str_Mensaje)
	{
		// Shows the text as a long toast.
		Toast toast1 =  Toast.makeText(this,str_Mensaje, Toast.LENGTH_LONG);
		toast1.show();  		
	}
	
}
