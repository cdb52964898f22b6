/*
 * Main menu screen. It shows nine fixed entries with icons and routes a tap, by the row's title
 * text, to a method that opens another screen, syncs, or logs out. Llenar_Arreglos must run before
 * convertToHash and setData, because both read arr_Elementos1 and arr_imagenes by position.
 * onCreate also starts the notification service when it is not already running. Several handlers
 * share BaseKmg.db in external storage: they blank payment fields before some screens, count
 * unsent sync rows before logout, and mark the session logged off.
 */
package com.ixralin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class Kmg_MenuPrincipal extends Activity {

	String[] arr_Elementos1;

	/**
	 * Only indices 0 to 8 are filled. Each index matches the menu title at the same position, and
	 * getView reads it by row position.
	 */
	int[] arr_imagenes = new int[11];

	ListView listview1;

	HashMap<String, String> entry;

	/**
	 * Rows handed to the adapter, one map per menu title.
	 */
	static LinkedList<HashMap<String, String>> data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_kmg_explorar);
		setTitle("Krav-Maga Global V." + kmg_Global.getInstance().get_VersionAPP());

		// Titles and icons must exist before the rows are built and bound.
		Llenar_Arreglos();
		data = convertToHash(arr_Elementos1);
		setData(data);
		Iniciar_Servicio();

        // The listener is attached only after setData, because setData is where listview1 is
        // looked up.
        listview1.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // getView stores the row's title text as the view tag, so the comparisons below
                // must match the titles in Llenar_Arreglos exactly. A title changed in only one
                // place leaves its row doing nothing.
                String strSelect = view.getTag().toString();

                if (strSelect.compareTo("Practicantes") == 0){
                    PAlumnos (view);
                }
                if (strSelect.compareTo("Asistencia") == 0){
                    PAsistencia (view);
                }
                if (strSelect.compareTo("Examenes") == 0){
                    PExamenes (view);
                }
                if (strSelect.compareTo("Calendario") == 0){
                    PBrowser (view);
                }
                if (strSelect.compareTo("Orden de Compra") == 0){
                    OCompra (view);
                }
                if (strSelect.compareTo("Mensajes") == 0){
                    PMensaje (view);
                }
                if (strSelect.compareTo("Sincronizar") == 0){
                    PSincronizar (view);
                }
                if (strSelect.compareTo("Cerrar sesion") == 0){
                    PCerrar (view);
                }
                if (strSelect.compareTo("Cerrar aplicacion") == 0){
                    PSalir (view);
                }

			}
			});
	}

	public void Llenar_Arreglos(){

		// The order of these titles fixes the row order, and it must stay in step with the icon
		// indices set below.
		String strElementos1 = "Practicantes;Asistencia;Examenes;Calendario;Orden de Compra;Mensajes;Sincronizar;Cerrar sesion;Cerrar aplicacion";

		arr_Elementos1 = strElementos1.split(";");

		arr_imagenes[0] = R.drawable.ic_alumno;
		arr_imagenes[1] = R.drawable.ic_asistencia;
		arr_imagenes[2] = R.drawable.ic_examen;
		arr_imagenes[3] = R.drawable.ic_calendario;
		arr_imagenes[4] = R.drawable.ic_ocompra;
		arr_imagenes[5] = R.drawable.ic_mensaje;
		arr_imagenes[6] = R.drawable.ic_sincronizar;
		arr_imagenes[7] = R.drawable.ic_deslogeo;
		arr_imagenes[8] = R.drawable.ic_salir;

		if (strElementos1.compareTo("") == 0 ){
			Toast.makeText(Kmg_MenuPrincipal.this, " No se encontraron datos", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * onCreate passes arr_Elementos1 itself, so each entry holds the same title under both keys.
	 * If the argument were longer than arr_Elementos1, the indexing would throw. The catch would
	 * then show the message and return the rows built so far.
	 */
	public LinkedList<HashMap<String,String>> convertToHash(String[] strTitulo){
		LinkedList<HashMap<String,String>> list = new LinkedList<HashMap<String,String>>();

		int i1 = 0;

		try{
			for(i1 = 0;i1 < strTitulo.length;i1++) {
				HashMap<String, String> entry = new HashMap<String, String>();
				entry.put("Titulo",strTitulo[i1]);
				entry.put("Texto",arr_Elementos1[i1]);

				list.add(entry);
			}
		}catch (Exception ex){
			Mostrar_Mensaje(ex.getMessage().toString() );
		}

		return list;
	}

	/**
	 * The from/to mapping and element_list4 go to SimpleAdapter, but the overriding getView never
	 * calls super. Rows are therefore drawn only from element_list3, and the adapter supplies just
	 * the row count and data.
	 */
	private void setData(LinkedList<HashMap<String,String>> data) {
		String[] from = {"Titulo","Texto"};

		MySimpleAdapter adapter = new MySimpleAdapter(getApplicationContext(), data,R.layout.element_list4,from, new int[]{android.R.id.text1,android.R.id.text2});
		listview1 = (ListView)findViewById(R.id.listView1);
		listview1.setAdapter(adapter);
	}

	public class MySimpleAdapter extends SimpleAdapter {

		private LinkedList<HashMap<String, String>> results;

		public MySimpleAdapter(Context context, LinkedList<HashMap<String, String>> items, int resource, String[] from, int[] to) {
			super(context, items, resource, from, to);
			results = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused as is; its icon and text are overwritten below either way.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) Kmg_MenuPrincipal.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.element_list3, null);
			}

			ImageView iv = (ImageView)convertView.findViewById(R.id.imageView1);

			// The icon is decoded from resources on every call, chosen by the same position as the
			// title.
			Bitmap bitm = BitmapFactory.decodeResource(getResources(), arr_imagenes[position]);
			iv.setImageBitmap(bitm);

			iv.setMinimumHeight(10);
			iv.setMaxHeight(10);
			iv.setMinimumWidth(20);


			TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
			tv.setTextSize(20);
			tv.setTextColor(Color.rgb(250, 180, 50));
			tv.setText(results.get(position).get("Titulo"));

			// The CharSequence tag is what the click listener turns back into a string to pick the
			// action.
			convertView.setTag(tv.getText());

			return convertView;
		}
	}

	/**
	 * Blanks the payment fields in every row of Global. The purchase order and student list
	 * screens then start without leftover payment data.
	 */
	public void Limpiar_Datos_Local(){
		String strRuta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		SQLiteDatabase bdd = SQLiteDatabase.openDatabase(strRuta_Carpeta + "BaseKmg.db",null,SQLiteDatabase.OPEN_READWRITE);
		bdd.execSQL("Update Global set medio_pago='', fecha_pago='', fecha_corresponde='', moneda=''");
		bdd.close();
	}

	public void OCompra (View v1){
		// The clearing runs before the next screen starts, so that screen sees the blank fields.
		this.Limpiar_Datos_Local();
		Intent in = new Intent(this, Kmg_OCompa_Menu.class);
		startActivity(in);
	}

	public void PAlumnos (View v1){
		this.Limpiar_Datos_Local();
		Intent in = new Intent(this, Kmg_ListaUsuarios.class);
		startActivity(in);
	}

	public void PExamenes (View v1){
		Intent in = new Intent(this, Kmg_Examenes.class);
		startActivity(in);
	}

	public void PMensaje (View v1){
		Intent in = new Intent(this, Kmg_Mensaje.class);
		startActivity(in);
	}


	public void PAsistencia (View v1){
		Intent in = new Intent(this, Kmg_Asistencia.class);
		startActivity(in);
	}

	public void PSincronizar (View v1){
		Intent in = new Intent(this, Kmg_Sincronizar2.class);
		startActivity(in);
	}

	public void PBrowser (View v1){
		Intent in = new Intent(this, Kmg_Browser.class);
		startActivity(in);
	}

	public void PSalir (View v1){
		//closing the application
		this.finish();
		this.onDestroy();
	}

	public void PCerrar (View v1){

		// True means no sync rows are waiting, which is the only case in which the logout dialog
		// is offered.
		Boolean booCerrar = this.Consultar_Sincronizacion();

		// With pending rows, the only button leads to the sync screen, so the session cannot be
		// closed from here until those rows are sent.
		if (booCerrar == false){

			AlertDialog.Builder builder = new AlertDialog.Builder(Kmg_MenuPrincipal.this);
			builder.setTitle("Sincronizar");
			builder.setMessage("Tiene acciones por sincronizar");
			builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (dialog != null) {
						dialog.cancel();
						dialog.dismiss();
					}
					// null is passed because PSincronizar ignores its View argument.
					PSincronizar(null);
				}
			});
			builder.show();

		}else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(Kmg_MenuPrincipal.this);
			builder.setTitle("Salir");
			builder.setMessage("¿Desea Cerrar Sesion?");
			builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (dialog != null) {

						dialog.cancel();
						dialog.dismiss();
					}

					// Runs only after the user confirms. Cancel just closes the dialog.
					Cerrar_Sesion();
				}
			});

			builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (dialog != null) {
						dialog.cancel();
						dialog.dismiss();
					}
				}
			});

			builder.show();
		}
	}

	/**
	 * Starts the service through an action-only intent limited to this app's package, and skips
	 * the start if one is already running.
	 */
	public void Iniciar_Servicio(){

		// The check compares running service class names with the action string. It therefore
		// finds the service only if its class name equals that action.
		if (isMyServiceRunning("com.ixralin.Notificacion") == false){

			Intent i = new Intent();
			i.setAction("com.ixralin.Notificacion");
			i.setPackage(getPackageName());

			startService(i);
		}

	}

	public void Detener_Servicio(){

		if (isMyServiceRunning("com.ixralin.Notificacion")){

			Intent i = new Intent();
			i.setAction("com.ixralin.Notificacion");
			i.setPackage(getPackageName());
			stopService(i);
		}
	}

    //Verificar servicio activo
    private boolean isMyServiceRunning(String serviceClassName)
    {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will report.
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services)
        {
            if (serviceClassName.equals(runningServiceInfo.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

	public void Cerrar_Sesion(){

		// The service is stopped before the state change so that it no longer runs for a
		// logged-off session.
		this.Detener_Servicio();

		String strRuta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		SQLiteDatabase bdd = SQLiteDatabase.openDatabase(strRuta_Carpeta + "BaseKmg.db",null,SQLiteDatabase.OPEN_READWRITE);
		// Marks every GLOBAL row as logged off.
		bdd.execSQL("update GLOBAL set estado='logoff'");
		bdd.close();

		// The login activity is started and this menu finished, so Back does not return to the
		// menu.
		Intent in = new Intent(this, MainActivity.class);
		this.finish();
		startActivity(in);
		this.onDestroy();

	}

	public boolean Consultar_Sincronizacion() {

		String strRuta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		SQLiteDatabase bdd = SQLiteDatabase.openDatabase(strRuta_Carpeta + "BaseKmg.db",null,SQLiteDatabase.OPEN_READWRITE);

		// count(*) always yields exactly one row, so the loop reads a single value. For example, 3
		// unsent rows give 3, which makes the method return false.
		Cursor c = bdd.rawQuery(" Select count(*) from sincronizar where  estado = 'Noenviado'", null);

		int lngCantidad = 0;

		while (c.moveToNext()){
			lngCantidad = c.getInt(0);
		}

		c.close();
		bdd.close();

		Boolean booSinc = false;

		// Only a count of zero reports the data as synchronized.
		if (lngCantidad == 0){
			booSinc = true;
		}

		return booSinc;

	}

	public void Mostrar_Mensaje(String strMensaje){
		Toast.makeText(Kmg_MenuPrincipal.this, strMensaje, Toast.LENGTH_LONG).show();
		return;
	}
}
