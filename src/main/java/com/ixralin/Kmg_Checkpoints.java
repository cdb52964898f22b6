/*
 * Shows the checkpoints of one technique for one practitioner in an exam, lets the examiner tick
 * them, and steps through the exam's practitioners in turn. Everything is kept in a SQLite file on
 * external storage, which each method opens and closes again. onCreate must run its steps in
 * order: user, extras, practitioner list, current practitioner, then rows. The field str_Check
 * links loading, row binding and checkbox clicks. Each click rewrites the RESULTADOS row and
 * queues upload URLs in the sincronizar table. A recorded video's file name is also queued there.
 */
package com.ixralin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

public class Kmg_Checkpoints extends Activity {

    ListView listview1;
    MySimpleAdapter sAdapter;
    /**
     * Parallel arrays of checkpoint codes and names, filled by Llenar_listview and read by the
     * adapter at the same row position.
     */
    String[] arr_Elementos1,arr_Elementos2;
    String str_Ruta_Carpeta="", codigo_examen="", codigo_tecnica="", nombre_tecnica="", codigo_practicante="", nombre_practicante="";
    String[] Arr_Practicantes = null;
    /**
     * str_Check holds the selected codes of the current practitioner wrapped in commas, such as
     * ",3,8,", so a code is tested by searching ",code,". The bare "," means nothing is selected.
     */
    String str_Dominio="",str_Usuario="",str_Sesion_ID="",str_Fecha="",str_Hora_Inicio="",str_Check = ",",str_Observacion="",str_Video="";
    /**
     * Position in Arr_Practicantes of the practitioner on screen; starts at 1 and is replaced by
     * Traer_Lista_Practicantes when codigo_practicante is found.
     */
    int Indice_Practicante=1;

    /**
     * Passed as the adapter's target ids; MySimpleAdapter overrides getView without calling super,
     * so the base class never binds through it.
     */
    int[] arr_ObjListview = {0};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.kmg_checkpoints);

        // Root folder for BaseKmg.db; every query below builds its path from here.
        str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

        str_Dominio = kmg_Global.getInstance().get_Dominio();

        Obtener_Usuario();

        Bundle bundle = this.getIntent().getExtras();

        // Extras are read only when nombre_tecnica is present; otherwise the codes stay "" and the
        // later queries match on "".
        if ( getIntent().getStringExtra("nombre_tecnica") != null ){
            codigo_examen = bundle.getString("codigo_examen");
            codigo_tecnica = bundle.getString("codigo_tecnica");
            nombre_tecnica = bundle.getString("nombre_tecnica");
            codigo_practicante = bundle.getString("codigo_practicante");
        }

        // Traer_Lista_Practicantes must come first because it fills Arr_Practicantes and sets the
        // index Traer_Practicante reads. Traer_Practicante in turn loads str_Check before
        // Llenar_listview binds rows from it.
        Traer_Lista_Practicantes();

        Traer_Practicante();

        TextView txt = (TextView) findViewById(R.id.txt_titulo);
        txt.setText(nombre_tecnica);

        listview1 = (ListView) findViewById(R.id.listView1);
        // Row taps do nothing; selection is handled by each checkbox's own click listener.
        listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        Llenar_listview();
    }

    /**
     * Joins codes and names with ';' and splits them into the parallel arrays. For example, rows
     * (7,"Guard") and (9,"Kick") give "7;9;", which splits to {"7","9"} because split drops the
     * trailing empty entry.
     */
    public void Llenar_listview(){

        try {
            String strArchivoDB = str_Ruta_Carpeta + "BaseKmg.db";
            SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(strArchivoDB, null, SQLiteDatabase.OPEN_READWRITE);
            Cursor cursor = sqlite.rawQuery(" Select codigo, nombre from CHECKPOINTS Where tecnica = ? ", new String[]{codigo_tecnica});

            String codigos = "";
            String nombres = "";

            while (cursor.moveToNext()) {
                codigos += cursor.getString(0) + ";";
                nombres += cursor.getString(1) + ";";
            }
            cursor.close();
            sqlite.close();

            arr_Elementos1 = codigos.split(";");
            arr_Elementos2 = nombres.split(";");


            // With no rows the joined string is "" and split returns {""}, one element, so
            // emptiness is tested on the string rather than on the array length.
            if (codigos.compareTo("") == 0) {

                Toast.makeText(this, " No se encontraron datos", Toast.LENGTH_SHORT).show();

            } else {

                // Each map is empty; the list only sets the adapter's count, one entry per code,
                // since getView reads the arrays directly.
                LinkedList<HashMap<String, String>> mylist = new LinkedList<HashMap<String, String>>();

                for (int i2 = 0; i2 < arr_Elementos1.length; i2++) {
                    mylist.add(new HashMap<String, String>());
                }

                sAdapter = new MySimpleAdapter(getApplicationContext(), mylist, R.layout.element_list1, arr_Elementos1, arr_ObjListview );
                listview1.setAdapter(sAdapter);
            }

        }catch (Exception e){
            // Any failure, including one opening the database, ends as a toast and leaves the list
            // without an adapter.
            Toast.makeText(this, " Error  "+ e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the observation screen with the exam, technique and practitioner codes and the user.
     */
    public void Texto(View v) {

        Bundle bundle = new Bundle();
        bundle.putString("codigo_examen", codigo_examen);
        bundle.putString("codigo_tecnica", codigo_tecnica);
        bundle.putString("codigo_practicante", codigo_practicante);
        bundle.putString("usuario", str_Usuario);

        Intent intent = new Intent(this, Kmg_Observacion.class);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Opens the video screen with the same four values as Texto.
     */
    public void Videos(View v) {

        Bundle bundle = new Bundle();
        bundle.putString("codigo_examen", codigo_examen);
        bundle.putString("codigo_tecnica", codigo_tecnica);
        bundle.putString("codigo_practicante", codigo_practicante);
        bundle.putString("usuario", str_Usuario);

        Intent intent = new Intent(this, Kmg_Videos.class);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    public void Salir(View v) {
        finish();
        onDestroy();
    }

    /**
     * Steps back one practitioner. From index 0 the index becomes -1 and the screen closes instead
     * of loading.
     */
    public void Volver(View v) {

        Indice_Practicante -= 1;

        if ( Indice_Practicante < 0 ) {
            finish();
            onDestroy();
        } else {

            Traer_Practicante();

            Deseleccionar_listview();
        }
    }

    /**
     * Steps forward one practitioner. With 3 practitioners, index 2 becomes 3, which equals the
     * length, so the screen closes.
     */
    public void Siguiente(View v) {

        Indice_Practicante += 1;

        if (Arr_Practicantes.length == Indice_Practicante) {
            finish();
            onDestroy();
        } else {

            Traer_Practicante();

            Deseleccionar_listview();
        }

    }

    /**
     * Re-applies str_Check, just reloaded for the new practitioner, to the row views that
     * currently exist. Rows bound later get their state in getView. Each row is matched by the
     * code stored as its tag.
     */
    public void Deseleccionar_listview() {

        CheckBox dc;

        for (int contador = 0; contador < listview1.getChildCount(); contador++) {

            View vista = listview1.getChildAt(contador);

            dc = (CheckBox) vista.findViewById(R.id.checkBox1);
            dc.setChecked(false);

            if (str_Check.indexOf("," + vista.getTag() + ",") > -1)
                dc.setChecked(true);
        }

    }

    /**
     * Reads the exam's practitioner list, date and start time. The practicantes text is placed
     * between "0" and "0" in an IN list, so a stored ",4,7," becomes "(0,4,7,0)".
     */
    public void Traer_Lista_Practicantes() {

        String strArchivoDB = str_Ruta_Carpeta + "BaseKmg.db";

        SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(strArchivoDB, null, SQLiteDatabase.OPEN_READWRITE);

        Cursor c1 = sqlite.rawQuery(" Select practicantes, fecha, hora_inicio from EXAMENES  Where codigo = ? ", new String[]{codigo_examen});

        String practicantes ="";

        // With no exam row, practicantes stays "" and the list becomes "(00)".
        if(c1.moveToNext()){
            practicantes = c1.getString(0);
            str_Fecha  = c1.getString(1);
            str_Hora_Inicio = c1.getString(2);
        }

        c1.close();

        String txtSQL = " select T1.codigo,T1.nombre,T2.orden from " +
                " practicantes_examen T1 ";

        txtSQL += " left join practicantes_examen_orden T2 on T2.practicante= T1.codigo and T2.examen = ?";

        txtSQL += " where T1.codigo in (0"+practicantes+"0)";

        // The left join keeps practitioners with no stored order, and the result is sorted by that
        // order descending.
        Cursor c2 = sqlite.rawQuery( txtSQL + " order by T2.orden desc ", new String[]{codigo_examen});

        String ids ="";

        while (c2.moveToNext()){
            ids += c2.getString(0) + ";";
        }

        c2.close();
        sqlite.close();

        // An empty result gives {""}, so Traer_Practicante would then look up the code "".
        Arr_Practicantes = ids.split(";");

        // If the code is not found, Indice_Practicante keeps its earlier value.
        for (int i=0; i < Arr_Practicantes.length; i++) {
            if (Arr_Practicantes[i].compareTo(codigo_practicante) == 0) {
                Indice_Practicante = i;
                break;
            }
        }

    }

    /**
     * Resets the selection and observation, then loads the stored row for this exam, technique and
     * practitioner. With no row, str_Check stays ",". The observation is published through
     * kmg_Global so the click listener writes back the same text.
     */
    public void Abrir_Checkpoint_Seleccionados() {

        str_Check = ",";
        str_Observacion = "";

        String strArchivoDB = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(strArchivoDB + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = sqlite.rawQuery("select checkpoints, observacion from RESULTADOS where examen=? and tecnica=? and practicante=? ",
                new String[]{codigo_examen, codigo_tecnica, codigo_practicante});

        if (cursor.moveToNext()) {
            str_Check = cursor.getString(0);
            str_Observacion = cursor.getString(1);
        }

        cursor.close();
        sqlite.close();

        kmg_Global.getInstance().set_Observacion( str_Observacion );
    }

    /**
     * Joins the checkpoint strings of every technique for this practitioner and collapses the
     * comma runs. For example, ",3," and ",8," give ",,3,,,8,,", which becomes ",,3,8,," and then
     * ",3,8,".
     */
    public String Abrir_Todos_Los_Checkpoint() {

        String str_Checkpoints = ",";

        String strArchivoDB = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(strArchivoDB + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = sqlite.rawQuery("select checkpoints from RESULTADOS where examen=? and practicante=? ", new String[]{codigo_examen, codigo_practicante});

        while (cursor.moveToNext()) {
            str_Checkpoints += cursor.getString(0) + ",";
        }

        cursor.close();
        sqlite.close();

        str_Checkpoints = str_Checkpoints.replaceAll(",,,,", ",");
        str_Checkpoints = str_Checkpoints.replaceAll(",,,", ",");
        str_Checkpoints = str_Checkpoints.replaceAll(",,", ",");

        return str_Checkpoints;
    }

    /**
     * Sets codigo_practicante from the index, shows that practitioner's name, and then loads their
     * selections. Callers keep the index inside the array bounds first.
     */
    public void Traer_Practicante() {

        codigo_practicante = Arr_Practicantes[Indice_Practicante];

        String consulta = " Select nombre from PRACTICANTES_EXAMEN  Where codigo = ? ";

        String strArchivoDB = str_Ruta_Carpeta + "BaseKmg.db";
        SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(strArchivoDB, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = sqlite.rawQuery( consulta  , new String[]{codigo_practicante});

        if(cursor.moveToNext()){
            nombre_practicante = cursor.getString(0);
        }

        cursor.close();
        sqlite.close();

        TextView txt = (TextView) findViewById(R.id.txt_practicante);
        txt.setText(nombre_practicante);

        Abrir_Checkpoint_Seleccionados();
    }

    /**
     * Takes the user and token from the first row of the global table; they stay "" if the table
     * is empty.
     */
    public void Obtener_Usuario() {

        String strArchivoDB = str_Ruta_Carpeta + "BaseKmg.db";

        SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(strArchivoDB, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c1 = sqlite.rawQuery("select Usuario, Token from global ", null);

        if(c1.moveToFirst()){
            str_Usuario = c1.getString(0);
            str_Sesion_ID = c1.getString(1);
        }

        c1.close();
        sqlite.close();
    }

    /**
     * Builds each row straight from the outer arrays and str_Check, reusing convertView when
     * given.
     */
    public class MySimpleAdapter extends SimpleAdapter {

        public MySimpleAdapter(Context context, LinkedList<HashMap<String, String>> mylist, int element_listado, String elementos[], int arr_objetos2[]) {
            super(context, mylist, element_listado, elementos, arr_objetos2);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.element_list1, null);
            }

            // The tag carries the checkpoint code so Deseleccionar_listview can match a visible
            // row without knowing its position.
            view.setTag(  arr_Elementos1[position]  );

            CheckBox dc = (CheckBox) view.findViewById(R.id.checkBox1);
            dc.setText( arr_Elementos2[position] );
            // Reset first because a recycled view keeps the previous row's checked state.
            dc.setChecked(false);

            if (str_Check.indexOf("," + arr_Elementos1[position] + ",") > -1 )
                dc.setChecked(true);

            // Replaces this exam, technique and practitioner's RESULTADOS row by a delete followed
            // by an insert, and updates str_Check to match.
            dc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vista) {
                    CheckBox cb = (CheckBox) vista;

                    String strArchivoDB = str_Ruta_Carpeta + "BaseKmg.db";
                    SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(strArchivoDB, null, SQLiteDatabase.OPEN_READWRITE);

                    sqlite.execSQL(" delete from RESULTADOS where examen=? and tecnica=? and practicante=? ",
                            new Object[]{codigo_examen, codigo_tecnica, codigo_practicante});

                    if (cb.isChecked()) {
                        // Removing before appending keeps each code once. With ",3," and code 8
                        // checked, the result is ",3,8,"; unchecking 3 afterwards gives ",8,".
                        str_Check = str_Check.replaceAll("," + arr_Elementos1[position] + ",", ",");
                        str_Check += arr_Elementos1[position] + ",";
                    }

                    if (cb.isChecked() == false) {
                        str_Check = str_Check.replaceAll("," + arr_Elementos1[position] + ",", ",");
                    }

                    kmg_Global appState = kmg_Global.getInstance();
                    // The observation comes from kmg_Global, so text set on the observation screen
                    // survives the reinsert.
                    str_Observacion = appState.get_Observacion();

                    // Values are bound so that quotes in the observation text do not break the statement
                    sqlite.execSQL(" insert into RESULTADOS (examen,practicante,tecnica,checkpoints,observacion) values  (?,?,?,?,?) ",
                            new Object[]{codigo_examen, codigo_practicante, codigo_tecnica, str_Check, str_Observacion});

                    // Builds a comma-wrapped list of every technique that has results in this
                    // exam.
                    Cursor cursor = sqlite.rawQuery("select distinct tecnica from resultados where examen = ?", new String[]{codigo_examen});

                    String tecnicas = ",";

                    while (cursor.moveToNext()) {
                        tecnicas += cursor.getString(0) + ",";
                    }
                    cursor.close();

                    String URL = str_Dominio + "kmg_transaction.jsp?transaction=guardar_tecnicas" +
                                              "&usuario=" + str_Usuario +
                                              "&examen=" + codigo_examen +
                                              "&tecnicas=" + tecnicas ;

                    // Only one pending guardar_tecnicas row is kept per exam. The "&" after the
                    // code stops exam 1 matching exam 12, since "&usuario" follows the code in the
                    // URL.
                    sqlite.execSQL("delete from sincronizar where transaccion = 'guardar_tecnicas' and url like ? ",
                            new Object[]{"%examen=" + codigo_examen + "&%"});
                    sqlite.execSQL("insert into sincronizar (codigo, transaccion, url, estado, id_temporal, item, orden) values (?, 'guardar_tecnicas',?,'Noenviado','0', 'examen',2);",
                            new Object[]{String.valueOf(appState.get_MaxIDSincronizar().intValue()), URL});

                    // The whole set across techniques is sent, not just this technique's
                    // selection.
                    String checkpoints = Abrir_Todos_Los_Checkpoint() ;

                    String URL2 = str_Dominio + "kmg_transaction.jsp?transaction=guardar_checkpoints" +
                                               "&usuario="+ str_Usuario +
                                               "&examen="+ codigo_examen +
                                               "&practicante="+ codigo_practicante +
                                               "&checkpoints="+ checkpoints ;

                    // Both patterns must match, so only this practitioner's pending row in this
                    // exam is dropped. Here "&practicante" follows the exam code and
                    // "&checkpoints" follows the practitioner code.
                    sqlite.execSQL("delete from sincronizar where transaccion = 'guardar_checkpoints' and url like ? and url like ? ",
                            new Object[]{"%practicante=" + codigo_practicante + "&%", "%examen=" + codigo_examen + "&%"});
                    sqlite.execSQL("insert into sincronizar (codigo, transaccion, url, estado, id_temporal, item, orden) values (?, 'guardar_checkpoints',?,'Noenviado','0','examen',3);",
                            new Object[]{String.valueOf(appState.get_MaxIDSincronizar().intValue()), URL2});

                    sqlite.close();
                }
            });

            return view;
        }

    }

    /**
     * Names the file after exam, technique, practitioner and timestamp, then saves that name in
     * the database before launching capture. onActivityResult reads it back from there.
     */
    public void Camara(View v){

        String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String str_Archivo = codigo_examen + "_" + codigo_tecnica + "_" + codigo_practicante + "_" + date + ".mp4";

        Guardar_Nombre_Imagen(str_Archivo);

        File file = new File( str_Ruta_Carpeta + str_Archivo );

        // The empty file exists before capture so a content URI can be made for it.
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {

            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // A quality of 0 asks for low quality, and the limit is 20 seconds.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);

            // From Android N, file URIs given to other apps throw, so a FileProvider content URI
            // with a read grant is used. Its authority must match the provider declared as the
            // package name plus ".provider".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri oUri = FileProvider.getUriForFile(Kmg_Checkpoints.this, getApplicationContext().getPackageName() + ".provider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, oUri);
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            }

            // Without a camera app nothing is launched and nothing is shown.
            if( intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, 100);
            }

        } catch (OutOfMemoryError e) {}

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 100 is the request code used by Camara; cancelled captures queue nothing.
        if(requestCode == 100 && resultCode == RESULT_OK){
            Guardar_Video();
        }

    }

    /**
     * Queues the saved file name for upload, with the exam code in id_temporal.
     */
    private void Guardar_Video(){

        String str_video = Consultar_Nombre_Imagen();
        kmg_Global appState = kmg_Global.getInstance();
        int MaxID = appState.get_MaxIDSincronizar();

        String strArchivoDB = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(strArchivoDB + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
        sqlite.execSQL("insert into sincronizar (codigo, transaccion, url, estado, id_temporal, item, orden) values (?, 'guardar_video',?,'Noenviado',?,'examen',5);",
                new Object[]{String.valueOf(MaxID), str_video, codigo_examen});
        sqlite.close();

        Mostrar_Mensaje("Video Guardado");
    }

    /**
     * Overwrites bitmap in every row of global, which holds the pending video name between launch
     * and result.
     */
    public void Guardar_Nombre_Imagen(String str) {

        String strArchivoDB = str_Ruta_Carpeta + "BaseKmg.db";
        SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(strArchivoDB, null, SQLiteDatabase.OPEN_READWRITE);
        sqlite.execSQL("update global set bitmap=?", new Object[]{str} );
        sqlite.close();
    }

    /**
     * Returns "" if global has no rows.
     */
    public String Consultar_Nombre_Imagen() {

        String str = "";

        String strArchivoDB = str_Ruta_Carpeta + "BaseKmg.db";
        SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(strArchivoDB, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c1 = sqlite.rawQuery("select bitmap from global ", null);

        if (c1.moveToFirst()) {
            str = c1.getString(0);
        }

        c1.close();
        sqlite.close();

        return str;
    }

    public void Mostrar_Mensaje(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

}
