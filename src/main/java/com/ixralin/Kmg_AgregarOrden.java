/*
 * Shows the examinees of one exam in their stored order, lets the user move one up a place, and on
 * save queues a sync request for the server. onCreate takes the exam code and grade from the
 * intent extras, then reads the user, the exam row and the ordered examinees from BaseKmg.db on
 * external storage. Llenar_Arreglos fills two parallel arrays, convertToHash turns them into maps,
 * and setData binds them through MySimpleAdapter. Each row's button calls Subir_Nivel, which swaps
 * orden values and rebuilds the list. Guardar writes the final order into a sincronizar row and
 * returns to Kmg_ListaExamenes.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;

public class Kmg_AgregarOrden extends Activity {
		
	String str_Ruta_Carpeta = "", str_Dominio = "", str_Fecha = "", str_Hora_Inicio = "", str_Hora_Termino = "";
	/**
	 * str_Check holds examinee codes wrapped in commas, such as ",A,B,". Obtener_Datos_Examen
	 * loads it and Guardar rebuilds it. str_Tag is only the code of the row that getView last
	 * bound.
	 */
	String str_Tag = "", codigo_examen = "", str_Grado="", str_Check = ",", str_Usuario = "", str_Sesion_ID = "";
	/**
	 * Parallel arrays: arr_Elementos1 holds codes and arr_Elementos2 holds names at the same
	 * index.
	 */
	String[] arr_Elementos1, arr_Elementos2; 
	ListView listview1;
	HashMap <String, String> entry;	
	/**
	 * Static, so the last list built is shared by every instance of this activity.
	 */
	static LinkedList<HashMap<String, String>> data;   	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kmg_agregar_orden);		
		
		// Establecemos la ruta donde residen los datos locales
		str_Ruta_Carpeta = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/";

		// Obtenemos el dominio
		str_Dominio = kmg_Global.getInstance().get_Dominio();
		
		// Obtenemos los datos de la interfaz anterior
		final Bundle extras = getIntent().getExtras();
		// The extras are read only when "grado" is present; otherwise codigo_examen and str_Grado
		// stay empty.
		if(getIntent().getStringExtra("grado") != null){
			codigo_examen   = extras.getString("codigo_examen");
			str_Grado       = extras.getString("grado");			
		}
		
		TextView etiqueta = (TextView) findViewById(R.id.textView2);
		etiqueta.setTextSize(19);
		etiqueta.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		etiqueta.setText(str_Grado);
		
		// Obtenemos el usuario
		Obtener_Usuario();	
		
		// Obtemos los datos del examen
		Obtener_Datos_Examen();
		
		// Llenamos los arreglos
		Llenar_Arreglos();
		
		// Transformamos los arreglos en hash
		data = convertToHash(arr_Elementos1); 
		
		// Utilizamos el adaptador		
		setData(data);  
		
	}	
	
	
	/**
	 * Pairs each code with the name at the same index. If the two arrays differ in length, the
	 * exception is caught, shown as a toast, and the maps built so far are returned. With no rows,
	 * both arrays are [""], so the list holds one entry with empty strings.
	 */
	public LinkedList<HashMap<String, String>> convertToHash(String[] Elementos){
		// Convertimos los arreglos en una lista de mapas para el adaptador
		LinkedList<HashMap<String, String>> Lista = new LinkedList<HashMap<String,String>>();	
		try {
			for (int i = 0; i < Elementos.length; i++) {			
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Titulo", Elementos[i]);			
				map.put("Texto", arr_Elementos2[i]);
				Lista.add(map);
			} 
		} catch (Exception e) {
			Mostrar_Mensaje(e.getMessage().toString());
		}					
		return Lista;   	
	}

	
	/**
	 * The from/to mapping is passed to SimpleAdapter, but MySimpleAdapter.getView fills the row
	 * text itself from "Texto".
	 */
	private void setData(LinkedList<HashMap<String, String>> Coleccion) {
		// Creamos el adaptador para mostrar los datos en la interfaz		
		MySimpleAdapter adaptador = new MySimpleAdapter(this.getApplicationContext(), 
				Coleccion, 
				R.layout.element_list6,
				new String[] {"Titulo", "Text"}, 
				new int[] {android.R.id.text1, android.R.id.text2}); 		
		// Asignamos el adaptador a la lista		
		listview1 = (ListView) findViewById(R.id.listView1); 
		listview1.setAdapter(adaptador);		
	}   	

	
	public class MySimpleAdapter extends SimpleAdapter {  

		/**
		 * Holds the same list given to super, so getView can read the row maps by position.
		 */
		private LinkedList<HashMap<String,String>> results;    

		public MySimpleAdapter(Context context, LinkedList<HashMap<String,String>> data, int resource, String[] from, int[] to) {   
			super(context, data, resource, from, to);   
			this.results = data;  
		}   

		@Override  
		public View getView(int position, View convertView, ViewGroup parent) {  
			// A recycled row view is reused; a new one is inflated only when none is given.
			if (convertView == null) {  
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
				convertView = inflater.inflate(R.layout.element_list6, null);  
			}  

			// The examinee code is stored as the tag on the row and on its button, so the click
			// handler gets the code without needing the position.
			str_Tag = results.get(position).get("Titulo");    
			convertView.setTag(str_Tag);									
			
			TextView text = (TextView) convertView.findViewById(android.R.id.text1); 
			text.setTextSize(17);
			text.setTextColor(Color.rgb(250, 180, 50));											
			text.setText(results.get(position).get("Texto"));  		
			
			Button button_up = (Button)convertView.findViewById(R.id.buttonL1);    
			button_up.setTag(str_Tag);
			button_up.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {					
					Subir_Nivel(v.getTag().toString());
				}
			});			
			
			return convertView;  
		}   
	}   
	
	
	public void Llenar_Arreglos(){
				
		// Obtenemos los datos del examen
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);

		// str_Consulta3 limits the joined order rows to this exam; the join supplies each
		// examinee's name.
		String str_Consulta1 = " Select codigo, nombre from PRACTICANTES_EXAMEN  Where grado = '"+ str_Grado +"' ",
				str_Consulta2 = " select T1.practicante, T2.nombre, T1.orden from " +
						" practicantes_examen_orden T1 " +
						" inner join practicantes_examen  T2 on T2.codigo = T1.practicante  ",
						str_Consulta3 = str_Consulta2 + " where T1.examen = ?";

		// Descending orden puts the highest value at the top, so "up" in the list means a larger
		// orden.
		Cursor obj_Cursor1 = sql.rawQuery (str_Consulta3 + " order by T1.orden desc ", new String[] {codigo_examen});    

		String str_Arreglo1 = "", str_Arreglo2 = "";		
		while (obj_Cursor1.moveToNext()) {						
			str_Arreglo1 += obj_Cursor1.getString(0) + ";";
			str_Arreglo2 +=  obj_Cursor1.getString(1) + ";";
		}

		obj_Cursor1.close();
		sql.close();

		// split drops the trailing empty piece: "A;B;" gives [A, B].
		arr_Elementos1 = str_Arreglo1.split(";");
		arr_Elementos2 = str_Arreglo2.split(";");

		// Only a toast is shown; the arrays still hold one empty element, and the list is built
		// from them.
		if(str_Arreglo1.compareTo("") == 0) {
			Toast toast1 = Toast.makeText(this, " No se encontraron datos", Toast.LENGTH_SHORT);
			toast1.show();
		}	
		
	}
	
	
	/**
	 * Swaps the element with the row whose orden is one higher. Example: orden values 1..3 and the
	 * element at 2 gives max 3; the row at 3 drops to 2 and the element becomes 3. An element
	 * already at the max is left as it is.
	 */
	public void Subir_Nivel(String str_Elemento){
						
		int int_Orden_Mayor = 0, int_Orden_Seleccionado = -1;
		
		// Obtenemos el orden mas grande
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
		String str_Consulta = " Select max(orden) from PRACTICANTES_EXAMEN_ORDEN where examen=?";
		Cursor Obj_Cursor = sql.rawQuery(str_Consulta, new String[] {codigo_examen});
		if(Obj_Cursor.moveToNext()){
			int_Orden_Mayor = Obj_Cursor.getInt(0); 
		}
		Obj_Cursor.close();	
		
		// Obtenemos el orden del elemento
		Cursor Obj_Cursor1= sql.rawQuery("select orden from PRACTICANTES_EXAMEN_ORDEN where examen=? and practicante=?", new String[] {codigo_examen, str_Elemento}); 
		if(Obj_Cursor1.moveToNext()){
			int_Orden_Seleccionado = Obj_Cursor1.getInt(0); 
		}		
		Obj_Cursor1.close();
		sql.close();
		
		// Comprobamos si el elemento puede subir
		if(int_Orden_Seleccionado < int_Orden_Mayor){
			
			sql = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);		
			
			// Comprobamos si el elemento tiene orden
			if(int_Orden_Seleccionado == -1){
				sql.execSQL("insert into PRACTICANTES_EXAMEN_ORDEN (examen,practicante,orden) values (?,?,0) ",
						new Object[] {codigo_examen, str_Elemento});
				int_Orden_Seleccionado = 0;
			}					
			
			// Cambiamos de posicion a los elementos			
			sql.execSQL("update PRACTICANTES_EXAMEN_ORDEN set orden="+  int_Orden_Seleccionado +" where  examen=? and orden="+ (int_Orden_Seleccionado + 1),
					new Object[] {codigo_examen});
			// This must run after the neighbour update. That update leaves two rows at the same
			// orden, and this one tells them apart by practicante. In the reverse order, both
			// would end up moving.
			sql.execSQL("update PRACTICANTES_EXAMEN_ORDEN set orden=" + (int_Orden_Seleccionado + 1) + " where  examen=? and practicante=?",
					new Object[] {codigo_examen, str_Elemento});   
						
			sql.close();
			
			// Volvemos a llenar los arreglos
			Llenar_Arreglos();
			
			// Transformamos los arreglos en hash
			data = convertToHash(arr_Elementos1); 
			
			// Utilizamos el adaptador		
			setData(data);  
						
		}
	}
	
	
	public void Obtener_Datos_Examen(){
		
		// This local path shadows the field but builds the same value.
		String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);		
		// practicantes is loaded into str_Check here, but Guardar replaces it before use.
		Cursor obj_Cursor = sql.rawQuery("select practicantes, fecha, hora_inicio, hora_termino from examenes  where codigo=?",  new String[] {codigo_examen});		
		if(obj_Cursor.moveToNext()){
			str_Check = obj_Cursor.getString(0);
			str_Fecha = obj_Cursor.getString(1);
			str_Hora_Inicio = obj_Cursor.getString(2);
			str_Hora_Termino = obj_Cursor.getString(3);
		}
		obj_Cursor.close();
		sql.close();
	}
	
	
	public void Obtener_Usuario(){
		// Obtenemos el usuario del celular
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
		Cursor Obj_Cursor = sql.rawQuery("select Usuario, Token from global ",  null);
		if(Obj_Cursor.moveToFirst()){
			str_Usuario  = Obj_Cursor.getString(0);
			str_Sesion_ID = Obj_Cursor.getString(1);				
		}

		// Cerramos el cursor
		Obj_Cursor.close();
		sql.close();
	}
	
	
	/**
	 * Collects codes by descending orden, so examinees A (orden 2) and B (orden 1) give ",A,B,".
	 * The list sent keeps the displayed order.
	 */
	public void Guardar(View view){		
		String str_Link = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
				
		// Obtenemos los practicantes seleccionados
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(str_Link + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);		
        Cursor obj_Cursor1 = sql.rawQuery("select practicante  from practicantes_examen_orden  where examen=? order by orden desc", new String[] {codigo_examen});		
        str_Check = "";
		while (obj_Cursor1.moveToNext()){
        	str_Check += obj_Cursor1.getString(0) + ",";			        		
		}
        obj_Cursor1.close();
        str_Check = "," + str_Check;
        				
		// Construimos la URL de sincronizacion con el servidor
        String str_Parametros = "transaction=guardar_examen&" +
				"usuario="    + URLEncoder.encode(str_Usuario) +"&"+
				"codigo="     + codigo_examen +"&"+
				"grado="      + URLEncoder.encode(str_Grado) +"&"+
				"fecha="      + str_Fecha +"&"+
				"hora_inicio=" + str_Hora_Inicio +"&"+
				"hora_termino="+ str_Hora_Termino +"&"+																													
				"practicantes=" + str_Check;
		// Only usuario and grado are URL-encoded; the other values go into the query string as
		// they are.
		String str_Final = str_Dominio + "kmg_transaction.jsp?"  + str_Parametros;
				
		// Guardamos el registro en la tabla de sincronizacion
		sql.execSQL("delete from sincronizar where transaccion = 'guardar_examen' and url like ? and url like ?",
				new Object[] {"%codigo=" + codigo_examen + "&%", "%grado=" + URLEncoder.encode(str_Grado) + "%"});
		// The delete before this insert removes any earlier guardar_examen row whose URL has this
		// code and grade. This leaves one queued request per exam, which is stored as 'Noenviado'
		// for later sending.
		sql.execSQL("insert into sincronizar (codigo, transaccion, url, estado, id_temporal, item, orden) values (?, 'guardar_examen',?,'Noenviado','0','examen',1);",
				new Object[] {String.valueOf(kmg_Global.getInstance().get_MaxIDSincronizar().intValue()), str_Final});
		sql.close();
               
        Mostrar_Mensaje("Examen Guardado");
        
        // Establecemos la acción
        Bundle bundle = new Bundle();
        bundle.putString("accion",  "ingresar pacticantes");
        Intent intent = new Intent(getApplicationContext(), Kmg_ListaExamenes.class);
        intent.putExtras(bundle);
        
        // Limpiamos la pila de activities
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// CLEAR_TOP with SINGLE_TOP makes an existing Kmg_ListaExamenes in the task receive this
		// intent, and the activities above it are closed.
		startActivity(intent);
        
				
	}
	
	public void Volver(View view){
		finish();
		this.onDestroy();
	}
	
	
	/**
	 * Shows a long toast instead of a dialog, so it needs no confirmation and stays visible while
	 * the next screen opens.
	 */
	public void Mostrar_Mensaje(String str_Mensaje){
		Toast.makeText(this, str_Mensaje, Toast.LENGTH_LONG).show();
	}

	
}
