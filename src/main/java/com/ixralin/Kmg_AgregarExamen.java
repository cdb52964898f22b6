package com.ixralin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Calendar;

/**
 * Screen for creating an exam: it stores the exam locally, seeds its practitioner order and then
 * opens Kmg_AgregarPracticante.
 */
public class Kmg_AgregarExamen extends Activity {

	int mYear, 		// Variable para tratar el año de la fecha
	mMonth,			// Variable para tratar el mes de la fecha
	mDay;			// Variable para tratar el dia de la fecha
	
	String str_Ruta_Carpeta = "", 		// Variable que almacena la ruta donde residen los datos locales
	str_Usuario = "";					// Variable que almacena el usuario registrado en la tabla global
	
	EditText obj_EditText = null;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kmg_agregar_examen);
		
		// Establecemos la ruta donde residen los datos locales
		str_Ruta_Carpeta = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/";

		// Obtenemos los campos para realizar el proceso del datepicker
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		
		// Ponemos la fecha en el cuadro de texto
		obj_EditText = (EditText)findViewById(R.id.edt_fecha);
		// TYPE_NULL keeps the keyboard closed, so the date changes only through the picker.
		obj_EditText.setInputType(InputType.TYPE_NULL);
		obj_EditText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// obj_EditText is reassigned to other fields in Guardar, and onDateSet writes
				// through it, so it must point back at the date field before the picker opens.
				obj_EditText = (EditText)findViewById(R.id.edt_fecha);
				setDateTimeField();				
			}

		});
		obj_EditText.setText(mDay + "-" + (mMonth+1) + "-" + mYear);		
		// The text shows an unpadded d-M-yyyy date for reading, while the tag holds the sortable
		// yyyyMMdd value that Guardar saves.
		obj_EditText.setTag(FormatoFecha(mYear, mMonth, mDay));
		
		// Obtenemos el usuario
		Obtener_Usuario();
		
		// Llenamos los grados
		Llenar_Grados();
	}
	
	private void setDateTimeField() {
		DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				obj_EditText.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);	
				obj_EditText.setTag(FormatoFecha(view.getYear(),view.getMonth(), view.getDayOfMonth()));				
			}

		}, mYear, mMonth, mDay);
		dpd.show();

	}
		
	/**
	 * Builds the stored yyyyMMdd form from a zero-based month. For example, month index 2 and day
	 * 5 become "03" and "05" after the year. The year is not padded.
	 */
	public String FormatoFecha(int intAno,int intMes,int intDia){		
		String day = "", month = "", year="";
		day = "" + intDia;
		month = "" + (intMes+1);
		year = "" + intAno;
		if (month.length() == 1) month = "0" + month;
		if (day.length() == 1) day = "0" + day;		
		return year + month + day;	
	}

	
	public void Guardar(View view){	

		// Variables de trabajo
		String str_Fecha = "", str_Hora_Inicio = "", str_Hora_Termino = "",
				str_Grado = "", str_Grado_Nombre = "", str_Codigo_Examen = "";
		
		// Obtenemos la fecha
		obj_EditText = (EditText)findViewById(R.id.edt_fecha);		
		str_Fecha = obj_EditText.getTag().toString();
		
		// Obtenemos la hora de inicio
		obj_EditText = (EditText)findViewById(R.id.edt_hora_inicio);
		str_Hora_Inicio = obj_EditText.getText().toString();
		
		// Validamos que la hora de inicio tenga datos
		if(str_Hora_Inicio.compareTo("") == 0) {
			// false keeps this screen open after the message is acknowledged.
			Mostrar_Mensaje("Debe ingresar hora de inicio", false);
			obj_EditText.requestFocus();
			return;
		}
		
		// Obtenemos la hora de termino
		obj_EditText = (EditText)findViewById(R.id.edt_hora_termino);
		// Only the start hour is required; the end hour may be empty.
		str_Hora_Termino = obj_EditText.getText().toString();
		
		// Obtenemos el grado
		Spinner obj_Spinner = (Spinner) findViewById(R.id.spn_grado);
		// The spinner tag holds the grade codes joined by ';' in the same order as the displayed
		// names, so the selected position picks the matching code. Codes and names must not
		// contain ';'.
		str_Grado = obj_Spinner.getTag().toString().split(";")[obj_Spinner.getSelectedItemPosition()].toString();
		str_Grado_Nombre = obj_Spinner.getSelectedItem().toString();
		
		// Obtenemos el codigo del examen
		str_Codigo_Examen = kmg_Global.getInstance().get_MaxIDExamen();
		
		// Insertamos el examen al registro local
		String str_Link = str_Ruta_Carpeta + "BaseKmg.db";
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(str_Link, null,
				SQLiteDatabase.OPEN_READWRITE);
		// The practitioner list column starts as a single comma, the same delimiter form
		// Kmg_AgregarOrden writes back.
		sql.execSQL("insert into EXAMENES (codigo, grado, fecha, hora_inicio, hora_termino, instructor, practicantes) values (?,?,?,?,?,?,',');",
				new Object[] {str_Codigo_Examen, str_Grado, str_Fecha, str_Hora_Inicio, str_Hora_Termino, str_Usuario});
		
		// Obtenemos el orden de los practicantes
		String str_Consulta = " Select codigo from PRACTICANTES_EXAMEN  Where grado = ? ";
		// Practitioners are matched by grade name, not code. Sorting by name descending and
		// numbering from 1 gives the alphabetically last name orden 1, so the order screen, which
		// lists by orden descending, shows the first name on top.
		Cursor obj_Cursor1 = sql.rawQuery(str_Consulta + " order by nombre desc ", new String[] {str_Grado_Nombre});		
		int int_Orden_Elemento = 0;
		while (obj_Cursor1.moveToNext()) {
			int_Orden_Elemento+=1;
			sql.execSQL("insert into practicantes_examen_orden (examen,practicante,orden) values (?,?,?)",
					new Object[] {str_Codigo_Examen, obj_Cursor1.getString(0), String.valueOf(int_Orden_Elemento)});	
		}
		obj_Cursor1.close();
		sql.close();
		
		
		// Redireccionamos a la pantalla de elegir practicantes
		Bundle bundle = new Bundle();
		bundle.putString("codigo_examen",  str_Codigo_Examen);
		bundle.putString("grado",      	   str_Grado_Nombre);
		Intent intent = new Intent(this, Kmg_AgregarPracticante.class);
		intent.putExtras(bundle);
		
		// The new screen receives the exam code and the grade name.
		finish();
		startActivity(intent);
		this.onDestroy();

	}
	
	
	public void Mostrar_Mensaje(String str_Mensaje, final boolean var_Salir){

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Mensaje");
		alertDialogBuilder.setMessage(str_Mensaje);
		alertDialogBuilder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {				
				if(dialog != null) {	
					dialog.cancel();
					dialog.dismiss();
				}
				if(var_Salir) {
					finish();
					onDestroy();
				}
			}
			
			
		});
		alertDialogBuilder.show();

	}
	
	
	public void Obtener_Usuario(){
		// Obtenemos el usuario del celular
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
		Cursor Obj_Cursor = sql.rawQuery("select Usuario, Token from global ",  null);
		// Only the first row of global is read; with no rows the instructor stays empty.
		if(Obj_Cursor.moveToFirst()){
			str_Usuario  = Obj_Cursor.getString(0);
		}
		
		// Cerramos el cursor
		Obj_Cursor.close();
		sql.close();
	}


	public void Llenar_Grados(){

		// Nos conectamos a la base de datos
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db", null,SQLiteDatabase.OPEN_READONLY);		

		// Nos desplazamos por los registros de la base de datos
		String str_Consulta = " Select codigo, nombre from GRADOS ";    
		Cursor obj_Cursor = sql.rawQuery(str_Consulta, null);	

		// Contruimos los arreglos para llenar el spinner
		String str_Codigo = "", str_Nombre = "";		
		while (obj_Cursor.moveToNext()) {						
			// Codes and names are built in parallel with a trailing ';', which split drops.
			str_Codigo += obj_Cursor.getString(0) + ";";
			str_Nombre +=  obj_Cursor.getString(1) + ";";		
		}	

		// Cerramos la conexion y los cursores
		obj_Cursor.close();
		sql.close();

		// Asignamos los valores al spinner
		Spinner obj_Spinner =  (Spinner)findViewById(R.id.spn_grado);
		obj_Spinner.setTag(str_Codigo);
		String[] Lista_Spinees = str_Nombre.split(";");
		ArrayAdapter<String> obj_Adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, Lista_Spinees);	
		obj_Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
		obj_Spinner.setAdapter(obj_Adapter);	

		// Seleccionamos el primer registro
		obj_Spinner.setSelection(0);
	}	


	public void Cancelar(View view){
		finish();
		this.onDestroy();
	}

}
