/*
 * Records class attendance for one course and date in the SQLite file BaseKmg.db at the root of
 * external storage. Llenar_Curso fills the course spinner, whose tag keeps the matching course
 * codes joined by ";". Llenar_listview then lists students filtered by name, and optionally by
 * attendance. The ticked student codes live in str_Check as a comma-framed string. Guardar writes
 * that string to ASISTENCIA and queues a sync URL in the sincronizar table. When started with a
 * "query" extra, the activity takes its date, course and attendees from that URL's parameters and
 * shows them at once.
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
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;

public class Kmg_Asistencia extends Activity {

	/**
	 * Student codes and names from the last query, each entry followed by ";", in the same row
	 * order.
	 */
	String str_Elementos1 = "";
	String str_Elementos2 = "";
	/**
	 * Ticked student codes framed by commas, such as ",12,40,". A lone "," means nothing is held
	 * yet, so Traer_Numero_Asistencia will read the saved row from the database.
	 */
	String str_Check = ",";
	String str_Usuario = "";
	String str_Sesion_ID = "";
	/**
	 * Split from the two strings above and index-aligned, so position j in both arrays is the same
	 * student; MySimpleAdapter reads them by list position.
	 */
	String[] arr_Elementos1;
	String[] arr_Elementos2;
	Spinner spn = null;
	EditText obj_EditText = null;
	CheckBox chk = null;
	/**
	 * When true, Llenar_listview keeps only students whose codes are in str_Check.
	 */
	boolean solo_asistencia = false;
	int[] arr_ObjListview = { 0 };
	String OTPiezaZona = "";
	View FilaActual = null;
	MySimpleAdapter sAdapter;
	String str_Curso = "";
	String str_Fecha = "";
	String str_Asisten = "";
	String str_Ruta_Carpeta = "";
	String str_Nombre_Archivo = "";
	/**
	 * The date behind edt_fecha and the picker's start date; mMonth is 0-based, as in Calendar.
	 */
	private int mYear, mMonth, mDay;
	String Fecha = "";
	String Hora = "";
	kmg_Global Instancia = kmg_Global.getInstance();
	ListView listview1;
	ProgressDialog pbarProgreso = null;
	/**
	 * WSDL_Urls is the address WSDL_Ejecutar fetches, and WSDL_Estado chooses which success branch
	 * its onPostExecute runs.
	 */
	String WSDL_Urls = "";
	String WSDL_Estado = "";
	String SQL_Delete = "";
	String SQL_Insert = "";
	/**
	 * Base address that Guardar puts in front of the sync URL.
	 */
	String str_Dominio = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kmg_asistencia);
		str_Check = ",";

		str_Dominio = kmg_Global.getInstance().get_Dominio();

		// Every database method opens BaseKmg.db under this folder.
		str_Ruta_Carpeta = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/";

		listview1 = (ListView) findViewById(R.id.listView1);

		// Obtener_Usuario supplies the user and token for Guardar's URL. Llenar_Curso has to run
		// before the query block below, because that block reads the spinner's tag.
		Obtener_Usuario();
		Llenar_Curso();
		final Calendar c = Calendar.getInstance();

		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		Bundle extras = getIntent().getExtras();

		// The extra is a URL with fixed parameter positions, the same order Guardar builds: 0
		// usuario, 1 sesion_id, 2 transaction, 3 curso_codigo, 4 fecha, 5 asistentes.
		if (getIntent().getStringExtra("query") != null) {

			String query = extras.getString("query");
			String list[] = null;
			query = query.substring(query.indexOf("?") + 1, query.length());
			list = query.split("&");
			// fecha is yyyyMMdd, so characters 0-4 are the year, 4-6 the month and 6-8 the day.
			// The month is lowered by one to fit Calendar's 0-based months.
			str_Fecha = list[4].replace("fecha=", "");

			String str_Dia = "" + str_Fecha.substring(6, 8);
			String str_Mes = "" + str_Fecha.substring(4, 6);
			mYear = Integer.parseInt("" + str_Fecha.substring(0, 4));
			mMonth = Integer.parseInt(str_Mes) - 1;
			mDay = Integer.parseInt(str_Dia);

		}

		obj_EditText = (EditText) findViewById(R.id.edt_fecha);

		// TYPE_NULL keeps the keyboard from opening, so the date can only change through the
		// picker.
		obj_EditText.setInputType(InputType.TYPE_NULL);
		obj_EditText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				obj_EditText = (EditText) findViewById(R.id.edt_fecha);
				setDateTimeField();

			}
		});

		// The text shows an unpadded day-month-year. The tag holds the yyyyMMdd form that every
		// query and save uses.
		obj_EditText.setText(mDay + "-" + (mMonth + 1) + "-" + mYear);
		obj_EditText.setTag(FormatoFecha(mYear, mMonth, mDay));

		EditText edtTitulo = (EditText) findViewById(R.id.edt_titulo);
		// Every edit of the title reruns Llenar_listview, which matches names with LIKE %text%.
		edtTitulo.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				Llenar_listview();
			}
		});

		chk = (CheckBox) findViewById(R.id.checkBox1);
		chk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox chk = (CheckBox) v;
				// Toggling this filter refills the list at once with the current str_Check.
				solo_asistencia = chk.isChecked();
				Llenar_listview();
			}

		});

		if (getIntent().getStringExtra("query") != null) {
			String query = extras.getString("query");
			String list[] = null;
			query = query.substring(query.indexOf("?") + 1, query.length());
			list = query.split("&");
			str_Curso = list[3].replace("curso_codigo=", "");

			// Because str_Check is no longer ",", the fill below shows these attendees instead of
			// the saved database row.
			str_Check = list[5].replace("asistentes=", "");

			spn = (Spinner) findViewById(R.id.spn_curso);
			String str_Array = spn.getTag().toString();
			String[] vCurso = str_Array.split(";");
			int pos = 0;
			// Looks for the course code among the tag's codes; the tag and the spinner items come
			// from the same CURSOS rows, so the index fits both.
			for (pos = 0; pos < vCurso.length; pos++) {
				if (vCurso[pos].toString().compareTo(str_Curso) == 0) {
					break;
				}
			}
			// Course not found: fall back to the first one
			if (pos >= vCurso.length)
				pos = 0;

			// The spinner's selection listener returns early when the selected code equals
			// str_Curso, which was set above, so the attendees from the extra survive this
			// selection.
			spn.setSelection(pos);
			spn.setBackgroundColor(Color.rgb(210, 230, 250));
			Llenar_listview();

			return;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Build.VERSION.SDK is parsed as a number, and only below 7 does the back key open the
		// Volver dialog. The key still goes to super, which on newer platforms calls the empty
		// onBackPressed.
		int SDK_INT = Integer.valueOf(Build.VERSION.SDK).intValue();
		if (SDK_INT < 7) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				// Take care of calling this method on earlier versions of
				// the platform where it doesn't exist.
				Volver(null);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setDateTimeField() {
		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						// Only a real date change clears str_Check and empties the list, so the
						// next fill reloads from the database; picking the same date again keeps
						// unsaved ticks. The list is not refilled here.
						if (obj_EditText.getText().toString()
								.compareTo(dayOfMonth+"-"+(monthOfYear + 1)+"-"+year) != 0) {
							str_Check = ",";
							limpiar_listview();
							Actualizar_Numero_Asistencia();
						}

						mYear = year; mMonth = monthOfYear; mDay = dayOfMonth;
						obj_EditText.setText(dayOfMonth + "-"
								+ (monthOfYear + 1) + "-" + year);
						obj_EditText.setTag(FormatoFecha(view.getYear(),
								view.getMonth(), view.getDayOfMonth()));
					}
				}, mYear, mMonth, mDay);
		datePickerDialog.show();
	}

	/**
	 * Zero-pads month and day. For example, mMes=2 and mDia=5 give "03" and "05", so the result is
	 * the year followed by 0305.
	 */
	public String FormatoFecha(int mAno, int mMes, int mDia) {

		String szMes = "" + (mMes + 1);
		String szDia = "" + mDia;
		String szAno = "" + mAno;
		if (szMes.length() == 1)
			szMes = "0" + szMes;
		if (szDia.length() == 1)
			szDia = "0" + szDia;

		return szAno + szMes + szDia;
	}

	public void Llenar_listview() {

		spn = (Spinner) findViewById(R.id.spn_curso);
		// Takes the course code at the spinner's position from the tag's code list.
		String[] vCurso = spn.getTag().toString().split(";");
		int n = spn.getSelectedItemPosition();
		str_Curso = vCurso[n].toString();

		obj_EditText = (EditText) findViewById(R.id.edt_fecha);
		str_Fecha = obj_EditText.getTag().toString();

		// Runs before the query so that saved attendance is ticked when the rows are drawn.
		Traer_Numero_Asistencia();

		try {

			EditText edtTitulo = (EditText) findViewById(R.id.edt_titulo);
			String str_Prefijo = edtTitulo.getText().toString();
			String NombreArchivo = str_Ruta_Carpeta + "BaseKmg.db";

			SQLiteDatabase db = SQLiteDatabase.openDatabase(NombreArchivo,
					null, SQLiteDatabase.OPEN_READWRITE);
			String consulta = " Select codigo, nombre from PRACTICANTES  Where nombre like ?";
			LinkedList<String> lstArgs = new LinkedList<String>();
			lstArgs.add("%" + str_Prefijo + "%");

			// Builds one placeholder per code. The fixed 0 at each end keeps the IN list valid
			// when nothing is ticked: ",12,40," gives "in (0,?,?,0)", and "," gives "in (0,0)".
			// Empty pieces from the split are skipped.
			if (solo_asistencia) {
				StringBuilder marcas = new StringBuilder();
				for (String codigo : str_Check.split(",")) {
					if (codigo.length() > 0) {
						marcas.append(",?");
						lstArgs.add(codigo);
					}
				}
				consulta += " and codigo in (0" + marcas + ",0) ";
			}

			consulta += " Order By nombre";

			Cursor c = db.rawQuery(consulta, lstArgs.toArray(new String[lstArgs.size()]));

			str_Elementos1 = "";
			str_Elementos2 = "";
			while (c.moveToNext()) {
				str_Elementos1 += c.getString(0) + ";";
				str_Elementos2 += c.getString(1) + ";";
			}

			c.close();
			db.close();

			// Splitting drops the trailing empty piece, so each array has one entry per row. An
			// empty string still splits to one empty entry, which is why the emptiness check below
			// tests the string and not the array.
			arr_Elementos1 = str_Elementos1.split(";");
			arr_Elementos2 = str_Elementos2.split(";");

			Actualizar_Numero_Asistencia();

			if (str_Elementos1.compareTo("") == 0) {
				limpiar_listview();
				Toast.makeText(Kmg_Asistencia.this,
						" No se encontraron datos", Toast.LENGTH_SHORT).show();
			} else {
				// One empty row per student; the adapter fills the views itself
				LinkedList<HashMap<String, String>> mList = new LinkedList<HashMap<String, String>>();

				for (int j = 0; j < arr_Elementos1.length; j++) {
					HashMap<String, String> hmap = new HashMap<String, String>();
					mList.add(hmap);
				}

				sAdapter = new MySimpleAdapter(getApplicationContext(), mList,
						R.layout.element_list1, arr_Elementos1, arr_ObjListview);

				listview1.setAdapter(sAdapter);
			}

		} catch (Exception e) {
			Toast.makeText(Kmg_Asistencia.this,
					" Error  " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		return;
	}

	public void Traer_Numero_Asistencia() {

		// If several rows match, the last one read wins. If none match, str_Check stays ",".
		if (str_Check.compareTo(",") == 0) // Significa que no tiene anterior
											// guardado, entocnces lee la base
		{
			String NombreArchivo = str_Ruta_Carpeta + "BaseKmg.db";
			SQLiteDatabase db = SQLiteDatabase.openDatabase(NombreArchivo,
					null, SQLiteDatabase.OPEN_READONLY);

			Cursor c = db.rawQuery(
					" Select asistencia from ASISTENCIA where fecha=?"
							+ " and curso= ?", new String[] { str_Fecha, str_Curso });

			while (c.moveToNext()) {
				str_Check = c.getString(0);
			}

			c.close();
			db.close();
		}

		return;
	}

	public void Actualizar_Numero_Asistencia() {

		// split drops trailing empty pieces but keeps the leading one: ",12,40," gives
		// ["","12","40"], so 3-1=2. "," splits to an empty array, giving -1, which is clamped to 0
		// below.
		int intTotal = str_Check.split(",").length - 1;

		if (intTotal < 0)
			intTotal = 0;

		((TextView) findViewById(R.id.txt_total_asistencia))
				.setText("Total Asistencia: " + intTotal);

		return;
	}

	public void Llenar_Curso() {
		String lstCodigo = "";
		String lstNombre = "";
		String NombreArchivo = str_Ruta_Carpeta + "BaseKmg.db";

		SQLiteDatabase db = SQLiteDatabase.openDatabase(NombreArchivo, null,
				SQLiteDatabase.OPEN_READONLY);

		Cursor c = db.rawQuery(" Select codigo, nombre from CURSOS ", null);

		while (c.moveToNext()) {
			lstCodigo += c.getString(0) + ";";
			lstNombre += c.getString(1) + ";";
		}

		c.close();
		db.close();

		Spinner spn_Curso = (Spinner) findViewById(R.id.spn_curso);
		// The codes go in the tag while the names feed the adapter, index-aligned.
		spn_Curso.setTag(lstCodigo);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, lstNombre.split(";"));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn_Curso.setAdapter(adapter);
		spn_Curso.setSelection(0);

		spn_Curso.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				// Reselecting the course already in str_Curso keeps the ticks. Any other course
				// clears str_Check and the list, so its attendance is read afresh on the next
				// fill.
				if (str_Curso.compareTo(parent.getTag().toString().split(";")[position]) == 0)
					return; // el curso ya mostrado, como al abrir desde el detalle
				str_Check = ",";
				limpiar_listview();
				Actualizar_Numero_Asistencia();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		return;
	}

	public void Consultar(View v) {
		Llenar_listview();
		return;
	}

	/**
	 * Reads the course and date the same way Llenar_listview does, so the save uses exactly what
	 * is on screen.
	 */
	public void Guardar(View v) {

		spn = (Spinner) findViewById(R.id.spn_curso);
		String[] vCurso = spn.getTag().toString().split(";");
		int n = spn.getSelectedItemPosition();
		str_Curso = vCurso[n].toString();

		obj_EditText = (EditText) findViewById(R.id.edt_fecha);
		str_Fecha = obj_EditText.getTag().toString();

		String str_Ruta = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/";

		SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta
				+ "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);

		// Delete-then-insert keeps at most one ASISTENCIA row per date and course. str_Check is
		// stored as is, even when it is only ",".
		String consulta = " delete from ASISTENCIA where fecha =?"
				+ " and  curso=?;";
		db.execSQL(consulta, new Object[] { str_Fecha, str_Curso });
		consulta = " insert into ASISTENCIA (fecha, curso, asistencia) values (?, ?, ?);";
		db.execSQL(consulta, new Object[] { str_Fecha, str_Curso, str_Check });
		
		// Parameter order matches the positions onCreate reads back from a "query" extra.
		String url = str_Dominio + "kmg_transaction.jsp?" +
				"usuario=" + str_Usuario + "&sesion_id=" + str_Sesion_ID + "&transaction=guardar_asistencia" +
				"&curso_codigo=" + str_Curso + "&fecha=" + str_Fecha + "&asistentes=" + str_Check;
		
		kmg_Global	Inst= kmg_Global.getInstance();
		int str_MaxId = Inst.get_MaxIDSincronizar();
		
		
		// Removes earlier queued saves for the same date and course. The "&" after the course code
		// stops code 1 from also matching code 12.
		consulta =" delete from sincronizar where transaccion = 'guardar_asistencia' "
				+ " and url like ?"
				+" and url like ?"
	;
		db.execSQL(consulta, new Object[] { "%fecha=" + str_Fecha + "%",
				"%curso_codigo=" + str_Curso + "&%" });
		
		// Queues the save as 'Noenviado', with its codigo taken from the shared kmg_Global
		// instance.
		consulta =" insert into sincronizar (codigo, transaccion, url, estado, id_temporal, item, orden) values (?, "
				+ "'guardar_asistencia',"
				+"?,'Noenviado','0','asistencia',1);";
		db.execSQL(consulta, new Object[] { String.valueOf(str_MaxId), url });
		
		
		db.close();

		Mostrar_Mensaje("Asistensia ingresada corrrectamente", false);

		return;
	}

	public void Obtener_Usuario() {

		String NombreArchivo = str_Ruta_Carpeta + "BaseKmg.db";
		SQLiteDatabase db = SQLiteDatabase.openDatabase(NombreArchivo, null,
				SQLiteDatabase.OPEN_READONLY);

		Cursor c = db.rawQuery("select Usuario, Token from global ", null);

		// The break makes this read only the first row. If global is empty, user and token stay
		// "".
		while (c.moveToFirst()) {
			str_Usuario = c.getString(0);
			str_Sesion_ID = c.getString(1);
			break;
		}

		c.close();
		db.close();

		return;
	}

	public class MySimpleAdapter extends SimpleAdapter {

		public MySimpleAdapter(Context context, LinkedList<HashMap<String, String>> mList, int resource,
				String[] from, int[] to) {
			super(context, mList, resource, from, to);
		}

		/**
		 * Reuses a recycled row or inflates element_list1, tags the row with the student code, and
		 * sets the checkbox label and state from str_Check.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.element_list1, null);
			}

			v.setTag(arr_Elementos1[position]);
			CheckBox chk = (CheckBox) v.findViewById(R.id.checkBox1);

			chk.setText(arr_Elementos2[position]);
			// A recycled row keeps its old checked state, so it is reset before testing
			// membership.
			chk.setChecked(false);

			// Commas on both sides stop code 1 from matching inside ",12,".
			if (str_Check.indexOf("," + arr_Elementos1[position] + ",") > -1) {
				chk.setChecked(true);
			}

			chk.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox chk = (CheckBox) v;

					if (chk.isChecked()) {
						// Removes any existing copy before appending, so a code is never listed
						// twice and the string keeps its comma framing, such as "," then ",12,"
						// then ",12,40,".
						str_Check = str_Check.replaceAll(","
								+ arr_Elementos1[position] + ",", ",");
						str_Check += arr_Elementos1[position] + ",";
					}

					if (!chk.isChecked()) {
						str_Check = str_Check.replaceAll(","
								+ arr_Elementos1[position] + ",", ",");
					}

					// Refreshes the total after each tick or untick.
					Actualizar_Numero_Asistencia();
				}

			});

			return v;
		}
	}

	public void Volver(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Asistencia");
		builder.setMessage("¿Desea Volver?");
		// Only Aceptar closes the screen; Cancelar just closes the dialog.
		builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.cancel();
							dialog.dismiss();
						}
						finish(); 
						onDestroy();
					}
				});
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.cancel();
							dialog.dismiss();
						}

					}
				});
		builder.show();

		return;
	}

	public void Ocultar(View v) {
		EditText txt = (EditText) findViewById(R.id.edt_titulo);
		Teclado_Ocultar(txt);
	}

	public void Teclado_Ocultar(View view) {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		IBinder binder = view.getWindowToken();
		inputManager.hideSoftInputFromWindow(binder, 0);
	}

	/**
	 * Shows an empty list. Splitting "" leaves each array with one empty entry, but with no maps
	 * getView is never called.
	 */
	public void limpiar_listview() {
		String str_Array = "";
		arr_Elementos1 = str_Array.split(";");
		arr_Elementos2 = str_Array.split(";");

		LinkedList<HashMap<String, String>> mList = new LinkedList<HashMap<String, String>>();

		MySimpleAdapter sAdapter = new MySimpleAdapter(getApplicationContext(),
				mList, R.layout.element_list2, arr_Elementos1, arr_ObjListview);

		listview1.setAdapter(sAdapter);

		return;
	}

	/**
	 * Fetches WSDL_Urls in the background, joins the reply's lines without separators and decodes
	 * them as ISO-8859-15. Any exception returns "0".
	 */
	private class WSDL_Ejecutar extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {

				URL url = new URL(WSDL_Urls);
				URLConnection conexion = url.openConnection();
				BufferedReader in = new BufferedReader(new InputStreamReader(
						conexion.getInputStream(), "ISO-8859-15"));
				String linea, resultado_final = "";
				while ((linea = in.readLine()) != null) {
					resultado_final = resultado_final + linea;
				}
				in.close();

				return resultado_final;

			} catch (Exception e) {
				return "0";
			}

		}

		@Override
		protected void onPostExecute(String result) {
			boolean continuar = true;
			String cursorStr = result;

			// Checks run in order: FALSE, ERROR, then "0". The first match shows its message, with
			// the "FALSE=" or "ERROR=" prefix removed, and stops the rest.
			if (cursorStr.indexOf("FALSE") > -1) {
				Detener_Barra_Proceso();
				cursorStr = cursorStr.replace("FALSE=", "");
				Mostrar_Mensaje(cursorStr, false);
				continuar = false;
			}

			if (continuar) {
				if (cursorStr.indexOf("ERROR") > -1) {
					Detener_Barra_Proceso();
					cursorStr = cursorStr.replace("ERROR=", "");
					Mostrar_Mensaje(cursorStr, false);
					continuar = false;
				}
			}

			if (continuar) {
				if (cursorStr.compareTo("0") == 0) {
					Detener_Barra_Proceso();
					Mostrar_Mensaje("Problemas al cargar", false);
					continuar = false;
				}
			}

			if (continuar) {

				if (WSDL_Estado.compareTo("Guardar Asistencia") == 0) {
					Detener_Barra_Proceso();
					Mostrar_Mensaje("Asistensia ingresada corrrectamente",
							false);
				}

				// For a query result, sets the delete and insert statements and refills the list
				// from the local database.
				if (WSDL_Estado.compareTo("Consultar Asistencia") == 0) {
					SQL_Delete = "DELETE FROM ASISTENCIA";
					SQL_Insert = "INSERT INTO ASISTENCIA (codigo, nombre, asistencia) VALUES ( ";
					Detener_Barra_Proceso();

					Llenar_listview();
				}

			}
			return;
		}
	}

	public void Detener_Barra_Proceso() {
		// Does nothing when no progress dialog has been created.
		if (pbarProgreso != null) {
			pbarProgreso.cancel();
			pbarProgreso.dismiss();
		}
		return;
	}

	public void Mostrar_Mensaje(String str_Mensaje, boolean Cerrar_Ventana) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Asistencia");
		builder.setMessage(str_Mensaje);
		// Copied to a final local so the anonymous listener can read it. Passing false leaves the
		// activity open after the message.
		final boolean Cerrar_Ventana_int = Cerrar_Ventana;
		builder.setPositiveButton("Aceptar",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.cancel();
							dialog.dismiss();
						}

						if (Cerrar_Ventana_int) {
							finish();
							onDestroy();
						}

					}

				});
		builder.show();
		return;
	}
	
	
	/**
	 * Left empty, so the back press on its own never closes this screen.
	 */
	@Override
    public void onBackPressed()
    {
            return;
    }

}
