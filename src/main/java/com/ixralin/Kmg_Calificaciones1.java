/*
 * Downloads the grades for one exam from a web endpoint, stores them in the local SQLite table
 * CALIFICACIONES and lists them. onCreate reads the user from the global table, builds the request
 * URL and starts WSDL_Ejecutar in the background. The task's onPostExecute either shows an error,
 * or calls Insertar_Datos to replace the table contents and then Llenar_listview to read the table
 * back into two parallel arrays that MiAdapter serves. Tapping a row passes that row's codigo to
 * Kmg_Calificaciones2. Obtener_Usuario must run before the URL is built, since the URL embeds
 * str_Usuario.
 */
package com.ixralin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class Kmg_Calificaciones1 extends Activity{
    ListView   listview1;
    /**
     * Row codes, index-aligned with arr_Elementos2; both stay null until Llenar_listview finds
     * rows, and getCount treats null as an empty list.
     */
    String[]   arr_Elementos1;
    /**
     * Display text for each row, in the form nombre (nota_final), at the same index as its code in
     * arr_Elementos1.
     */
    String[]   arr_Elementos2;
    String     str_Elementos1 = "";
    String     str_Elementos2 = "";
    String     str_Usuario    = "";
    ProgressDialog pbarProgreso    = null;
    /**
     * Static so the background task can leave the failure message here for onPostExecute to show
     * along with the "0" result.
     */
    static String str_Error  = "";
    String     str_Ruta_Carpeta = "";
    // Contenido del servicio
    String     WSDL_Urls      = "";
    String     WSDL_Estado    = "";
    String     str_Session_ID = "";
    String     SQL_Delete     = "";
    String     SQL_Insert     = "";
    String     str_Dominio    = "";
    String     codigo_examen  = "";
    String     codigo_grado   = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kmg_calificaciones1);
        str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";

        pbarProgreso = new ProgressDialog(this);
        pbarProgreso.setCancelable(false);

        Bundle bundle = this.getIntent().getExtras();
        // The codes are copied only when a "grado" extra is present; otherwise codigo_examen stays
        // empty and the request is sent with an empty id1.
        if(getIntent().getStringExtra("grado")!=null){
          codigo_examen = bundle.getString("codigo_examen");
          codigo_grado = bundle.getString("codigo_grado");
        }

        kmg_Global  goGlobal_Class  = kmg_Global.getInstance();
        str_Dominio    = goGlobal_Class.get_Dominio();

        Obtener_Usuario();

        if(VerificaConexion()){
          pbarProgreso.setTitle("Cargando");
          pbarProgreso.setMessage("Consultando Calificaciones");
          pbarProgreso.show();
          // The global domain selects the server; the user from Obtener_Usuario and the exam code
          // go in as query parameters, e.g. user U and exam E give
          // kmg_files.jsp?usuario=U&tabla=CALIFICACION&id1=E.
          WSDL_Urls   = str_Dominio+"kmg_files.jsp?usuario="+str_Usuario+"&tabla=CALIFICACION&id1="+codigo_examen;
          Log.i("URL",WSDL_Urls);
          new WSDL_Ejecutar().execute("");
        }else{
          Mostrar_Mensaje("No una hay conexion activa");
        }

        //Click del ListView
        listview1 = (ListView)findViewById(R.id.listView1);
        listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
            // The tag holds the row's codigo, set in MiAdapter.getView.
            Detalle(v.getTag().toString());
          }
        });
    }
    //Seccion de subprocesos para llamado del WebService
    private class WSDL_Ejecutar extends AsyncTask<String, Void, String> {
      @Override
      protected String doInBackground(String... _params) {
        try{
          URL url = new URL(WSDL_Urls);
          URLConnection con = url.openConnection();
          // Lines are joined without any separator, so record and field delimiters must lie inside
          // lines; the body is decoded as ISO-8859-15.
          try(BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(),"ISO-8859-15"))){
            String Linea = "";
            String Resultado  = "";
            while((Linea=in.readLine()) != null){
               Resultado = Resultado+Linea;
            }
            return Resultado;
          }
        }catch(Exception e){
          try{
            str_Error = e.getMessage().toString();
            // "0" marks a failed download; the nested catch still returns "0" if reading the
            // message itself throws.
            return "0";
          } catch(Exception ex){
            str_Error = ex.getMessage().toString();
            return "0";
          }
        }
      }

      @Override
      protected void onPostExecute(String result) {
          //Tratamiento de valores recibidos
          boolean bln_Continuar  = false;
          // Checks run in order: any "FALSE" in the body, then any "ERROR", then the failure
          // marker "0". Each strips its prefix, stops the dialog and shows the text, and only a
          // body that passes all three is stored.
          if (result.indexOf("FALSE") > -1){
              bln_Continuar = false;
              Detener_Barra_Proceso();
              result   = result.replace("FALSE=","");
              Mostrar_Mensaje(result);
          }else{
              bln_Continuar = true;
          }
          if (bln_Continuar){
              if (result.indexOf("ERROR") > -1){
                  bln_Continuar = false;
                  Detener_Barra_Proceso();
                  result   = result.replace("ERROR=","");
                  Mostrar_Mensaje(result);
              }
          }
          if (bln_Continuar){
              if(result.compareTo("0")==0){
                  bln_Continuar = false;
                  Detener_Barra_Proceso();
                  Mostrar_Mensaje("Problemas al cargar "+str_Error);
              }
          }
          //La comunicacion fue exitosa
          if (bln_Continuar){
              // The statements are set here because Insertar_Datos reads them from these fields.
              SQL_Delete         = "DELETE FROM CALIFICACIONES";
              SQL_Insert         = "INSERT INTO CALIFICACIONES ( codigo, nombre, anterior_total, anterior_error, anterior_nota, grado_total, grado_erro, grado_nota, nota_final )  VALUES ( ";
              Insertar_Datos(result);
              Detener_Barra_Proceso();
              Llenar_listview();
          }
      }
    }
    //Fin de seccion de subprocesos para llamado del WebService
    //Cambiar de pantalla para detalle
    private void Detalle(String pstr_codigo){
      Bundle bundle = new Bundle();
      bundle.putString("codigo",pstr_codigo);

      Intent intent = new Intent(this, Kmg_Calificaciones2.class);
      intent.putExtras(bundle);
      startActivity(intent);
    }
    //Insertar los datos
    public void Insertar_Datos(String pstr_Data){
        // An empty body leaves the table untouched.
        if(pstr_Data.compareTo("")==0){
            return;
        }
        String str_Sql = "";
        String str_Ruta = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta+"BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
        //Una sola transaccion: una fila que no se inserta deja las calificaciones anteriores
        db.beginTransaction();
        try{
        //Truncar
        db.execSQL(SQL_Delete);
        //Fin truncar
        String valores[] = pstr_Data.split(";");
        for(int f=0;f<valores.length;f++){
            // The -1 limit keeps trailing empty fields, so "1|x||" yields four values. One
            // placeholder is added per value, e.g. three values give VALUES ( ?,?,?);, and that
            // count must match the nine named columns.
            String datos[] = valores[f].split("\\|", -1);
            str_Sql = SQL_Insert;
            //Un parametro por cada valor recibido
            for(int v = 0;v<datos.length;v++){
                if(v==(datos.length-1)){
                    str_Sql = str_Sql + "?";
                }else{
                    str_Sql = str_Sql + "?,";
                }
            }
            str_Sql = str_Sql + ");";
            Log.i("SQL",str_Sql);
            db.execSQL(str_Sql, datos);
        }
        db.setTransactionSuccessful();
        }catch(Exception e){
            // The message is shown, and the method still ends the transaction and closes the
            // database below.
            Mostrar_Mensaje("Problemas al cargar "+e.getMessage());
        }
        db.endTransaction();
        db.close();
    }
    //Detener barra de progreso
    public void Detener_Barra_Proceso(){
        // Nulling the field makes repeat calls do nothing; each outcome in onPostExecute calls
        // this once.
        if(pbarProgreso!=null){
            pbarProgreso.cancel();
            pbarProgreso.dismiss();
            pbarProgreso = null;
        }
    }
    //Verifica conexion de red
    public boolean VerificaConexion() {
        ConnectivityManager connectivityManager;
        NetworkInfo info[];
        connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true as soon as any network reports CONNECTED; a missing service or a missing
        // network list counts as offline.
        if (connectivityManager != null) {
            info = connectivityManager.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    //Obtiene Usuario
    public void Obtener_Usuario(){
        SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select Usuario, Token from global ",null);
        // Only the first column of the first row is kept; with no rows, str_Usuario stays empty.
        if (c.moveToFirst()) {
            str_Usuario    = c.getString(0);
        }
        c.close();
        db.close();
    }
    //Adapter del listview
    public class MiAdapter extends BaseAdapter{

      private Context mContext;

      public MiAdapter(Context c) {
          mContext = c;
      }

      @Override
      public int getCount() {
          if(arr_Elementos1 == null){
            return 0;
          }
          return arr_Elementos1.length;
      }

      @Override
      public Object getItem(int position) {
          return null;
      }

      @Override
      public long getItemId(int position) {
          return 0;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
          TextView text;

          Display metricsB = getWindowManager().getDefaultDisplay();
          int width       = metricsB.getWidth();

          // Styling is applied only to new views; a recycled view keeps its styling and only gets
          // a new tag and text.
          if (convertView == null) {
              text = new TextView(mContext);
              text.setTextSize(19);
              text.setBackgroundResource(R.drawable.style_boton);
              text.setTextColor(Color.rgb(250, 180, 50));

              text.setPadding(16, 16, 6, 16);
              text.setMinWidth(width);
              text.setTypeface(null,1);
              text.setGravity(Gravity.LEFT);
          } else {
              text = (TextView) convertView;
          }

          // The tag carries the code that the click listener passes to Detalle.
          text.setTag(arr_Elementos1[position]);
          text.setText(arr_Elementos2[position]);

          return text;
      }
    }
    //Carga listview
    public void Llenar_listview(){
      try{
        String str_Sql = "";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
        str_Sql = " Select codigo, nombre, nota_final from CALIFICACIONES ";
        Cursor c = db.rawQuery(str_Sql,null);
        str_Elementos1 = "";
        str_Elementos2 = "";
        while (c.moveToNext()) {
          // Each row adds its code and nombre (nota_final), each followed by ';'. E.g. codes 7 and
          // 9 give "7;9;", which split turns into two entries, since trailing empty strings are
          // dropped.
          str_Elementos1 = str_Elementos1 + c.getString(0)+";";
          str_Elementos2 = str_Elementos2 + c.getString(1)+" (" + c.getString(2)+");";
        }
        c.close();
        db.close();
        // An empty table clears the list and shows a toast with duration 0, the short length.
        if(str_Elementos1.compareTo("")!=0){
            arr_Elementos1 = str_Elementos1.split(";");
            arr_Elementos2 = str_Elementos2.split(";");
            listview1.setAdapter(new MiAdapter(this));
        }else{
            listview1.setAdapter(null);
            Toast.makeText(this, " No se encontraron registros ",0).show();
        }
      }catch(Exception e){
        Toast.makeText(this, " Error  " + e.getMessage(),1).show();
      }
    }
    //Terminar
    public void Volver(View v){
        finish();
        this.onDestroy();
    }
    //Mostrar mensaje
    public void Mostrar_Mensaje(String pstr_Mensaje){
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this, pstr_Mensaje,1).show();
    }
 }
