/*
 * Signs a user into a remote server and prepares a local SQLite database on external storage for
 * the screens that follow. Startup checks the storage and phone-state permissions. Iniciar then
 * deletes an outdated database, creates or upgrades the schema and, if the stored GLOBAL row
 * already says logon, jumps straight to the main menu. Entrar sends the credentials to the server
 * when a network is connected; offline, it compares a SHA-256 digest with the one saved at the
 * last online login. After an online login, WSDL_Ejecutar runs one request per reference table in
 * a fixed chain, each reply replacing one table and starting the next request, and the menu opens
 * after the last table.
 */
package com.ixralin;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity     {
    /**
     * str_Usuario and str_Clave_Local are loaded from the GLOBAL row by Validar_Estado_Login, and
     * Entrar then overwrites str_Usuario with the typed name; str_Clave holds the typed password
     * and str_Estado the stored login state.
     */
    String str_Usuario="",str_Clave="",str_Estado="",str_Clave_Local="",str_Servidor="";
    ProgressDialog pbarProgreso = null;
    /**
     * WSDL_Urls is read by the next WSDL_Ejecutar when it runs, and WSDL_Estado names the step
     * onPostExecute will handle, so both must be set before each execute; str_Session_ID comes
     * from the login reply and is sent with every table request.
     */
    String str_Ruta_Carpeta="",WSDL_Urls="",WSDL_Estado="",str_Session_ID="";
    /**
     * Set by each chain step just before Insertar_Datos, which reads them instead of taking
     * parameters.
     */
    String SQL_Delete="",SQL_Insert="",str_Dominio="";
    /**
     * Static so the background task's error text is still there when onPostExecute shows it for
     * the reply 0.
     */
    static String str_Error="";
    private static final int MULTIPLE_PERMISSIONS_REQUEST_CODE = 1;
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    /**
     * Becomes 1 when both permissions are already held, so onCreate starts at once instead of
     * requesting them.
     */
    int Inicio=0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Every database method builds its path from this folder, so BaseKmg.db lives in the root
        // of external storage, which is why write permission is requested.
        str_Ruta_Carpeta= Environment.getExternalStorageDirectory().getAbsolutePath()+"/";

        setTitle("Krav-Maga Global V."+kmg_Global.getInstance().get_VersionAPP());
        pbarProgreso = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while the table chain is still
        // downloading.
        pbarProgreso.setCancelable(false);

        if(Consultar_Permiso_Escritura().compareTo("YES")==0)
            Inicio=1;

        // Without both permissions, Iniciar is deferred to onRequestPermissionsResult.
        if(Inicio==0){
            if (ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, permissions[1]) == PackageManager.PERMISSION_GRANTED)
                Iniciar();
            else
                ActivityCompat.requestPermissions(this, permissions, MULTIPLE_PERMISSIONS_REQUEST_CODE);
        }else
            Iniciar();
    }

    public void Iniciar(){
        // Order matters: Reiniciar_Base may delete an outdated file and CrearBase then recreates
        // it. Only after that can CrearTabla and CrearCampo run, because they open the file with
        // OPEN_READWRITE and no CREATE_IF_NECESSARY, and opening a missing file that way fails.
        Reiniciar_Base(); CrearBase();CrearTabla();CrearCampo();

        // Validar_Estado_Login also loads the stored user name, which is prefilled below when no
        // session is active.
        if(Validar_Estado_Login())
            Alumnos();
        else{
            str_Dominio =kmg_Global.getInstance().get_Dominio();
            str_Dominio = str_Dominio.replace("https://","");
            str_Dominio = str_Dominio.replace("/smartphone/","");

            EditText txt_Servidor =  findViewById(R.id.txt_servidor);
            txt_Servidor.setText(str_Dominio);
            EditText txt_Usuario =  findViewById(R.id.txt_usuario);
            txt_Usuario.setText(str_Usuario);
        }
    }
    public void Salir(View view){
        finish();
        onDestroy();
    }

    public void  Entrar(View view){
        EditText txt_Usuario =  findViewById(R.id.txt_usuario);
        str_Usuario = txt_Usuario.getText().toString().trim();
        // All spaces are removed, not only those at the ends, because the name goes into the login
        // URL as is; the cleaned text is written back so the field shows what is sent.
        str_Usuario = str_Usuario.replace(" ", "");
        txt_Usuario.setText(str_Usuario);

        EditText txt_Servidor =  findViewById(R.id.txt_servidor);
        str_Servidor =txt_Servidor.getText().toString(); str_Servidor = str_Servidor.replace(" ", "");
        txt_Servidor.setText(str_Servidor);
        str_Dominio ="https://"+str_Servidor+"/smartphone/";


        EditText txt_Clave =  findViewById(R.id.txt_clave);
        str_Clave = txt_Clave.getText().toString();

        // An empty password stops here, before any network or database work.
        if(str_Clave.compareTo("")==0){
            Mostrar_Mensaje("Debe ingresar una clave"); txt_Clave.requestFocus();
            return;
        }

        if(VerificaConexion()){
            pbarProgreso.setTitle("Cargando");
            pbarProgreso.setMessage("Validando Acceso");
            pbarProgreso.show();

            // Only the password is URL-encoded; the reply to this request is handled by the Login
            // step in onPostExecute.
            WSDL_Urls =str_Dominio+"kmg_login.jsp?usuario="+str_Usuario+"&clave="+URLEncoder.encode(str_Clave);
            WSDL_Estado="Login";
            new WSDL_Ejecutar().execute("");
        }else {
            // Without a connection, fall back to the locally stored password
            if(str_Clave_Local.compareTo(Resumen_Clave(str_Clave))==0){
                // str_Clave_Local holds the digest the Login step saved with the same
                // user:password scheme, and Resumen_Clave uses the name just typed. Offline entry
                // therefore succeeds only with the user and password of the last online login on
                // this device.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
                Mostrar_Mensaje("update GLOBAL set estado='logon' ");
                // CrearBase seeds GLOBAL with one row, so this update without WHERE marks that row
                // logged in, and the next start goes straight to the menu.
                db.execSQL("update GLOBAL set estado='logon' ");
                db.close();
                Alumnos();
            }else
                Mostrar_Mensaje("Clave no corresponde");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers an empty result array, which validatePermissions treats
        // as refused, so the activity closes.
        if (validatePermissions(grantResults)) {
            Iniciar();
        } else {
            Mostrar_Mensaje("Debes aceptar los permisos para continuar");
            finish();onDestroy();
        }
    }
    /**
     * Returns true only when the array is non-empty and every entry is PERMISSION_GRANTED; the
     * first refusal returns false at once. Example: {GRANTED, DENIED} sets the flag on the first
     * pass and returns false on the second.
     */
    private boolean validatePermissions(int[] grantResults) {
        boolean allPermissionsGranted = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                return allPermissionsGranted;
            allPermissionsGranted=true;
        }
        return allPermissionsGranted;
    }

    /**
     * Returns the strings YES or NO rather than a boolean; onCreate compares the result with YES.
     */
    public  String Consultar_Permiso_Escritura(){
        if (ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, permissions[1]) == PackageManager.PERMISSION_GRANTED)
            return "YES";
        else
            return "NO";
    }



    // Replaces a table's rows with records separated by ';' and fields by '|'
    public void Insertar_Datos(String datos){
        // Computes the same folder that onCreate stores in the field.
        String str_Ruta_Carpeta=Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
        String[] Registros,Campos;

        // An empty reply returns before SQL_Delete runs, so the table keeps its previous rows.
        if(datos.compareTo("")==0)
            return;

        SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null,SQLiteDatabase.OPEN_READWRITE);
        // Old rows are removed first, so the table ends up holding exactly the received records.
        db.execSQL(SQL_Delete);
        // String.split drops trailing empty strings, so a reply ending in ';' adds no extra
        // record.
        Registros=datos.split(";");
        String sdSql;
        for(int fila=0; fila<Registros.length;fila++) {

            // The pipe is escaped because split takes a regular expression.
            Campos = Registros[fila].split("\\|");
            sdSql=SQL_Insert;
            // Each field is trimmed, has its single quotes doubled and is wrapped in quotes, and
            // every field but the last gets a comma. Example: with SQL_Insert set to INSERT INTO
            // GRUPOS (codigo, nombre) VALUES ( and the record 3|Kid's, the statement becomes
            // VALUES ( '3','Kid''s');. The number of fields must match the column list, or execSQL
            // throws.
            for(int campo=0; campo<Campos.length;campo++) {
                if(campo==Campos.length-1)
                    sdSql=sdSql+"'"+Campos[campo].trim().replace("'", "''")+"'";
                else
                    sdSql=sdSql+"'"+Campos[campo].trim().replace("'", "''")+"',";
            }
            db.execSQL(sdSql+");");
        }

        db.close();
    }

    public void  Alumnos() {
        // This activity is finished as the menu opens, so Back from the menu does not return to
        // the login screen.
        Intent intent = new Intent(this, Kmg_MenuPrincipal.class);
        finish();
        startActivity(intent);
        onDestroy();
    }

    /**
     * Reiniciar_Base calls this only after it has closed its own handle on the file.
     */
    public void  Eliminar_Base() {
        File file = new File(str_Ruta_Carpeta+"BaseKmg.db");
        file.delete();
    }

    public void  CrearBase() {

        String sdSql ="";
        File database=new File(str_Ruta_Carpeta+"BaseKmg.db");
        // Runs only when the file is missing, so an existing database is never changed here;
        // CrearTabla and CrearCampo upgrade existing files.
        if (database.exists()==false) {

            SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db", null,
                    SQLiteDatabase.OPEN_READWRITE|SQLiteDatabase.CREATE_IF_NECESSARY);

            // GLOBAL keeps the session, the password digest in Clave and device data. Its last
            // column, actualizar01, is the marker Reiniciar_Base looks for.
            sdSql  =  "CREATE TABLE GLOBAL( "+ " "+" Usuario CHAR(50),"+ " ";
            sdSql  =  sdSql+" Clave  CHAR(50),"+ " ";
            sdSql  =  sdSql+" Servidor CHAR(50),"+ " ";
            sdSql  =  sdSql+" imei  CHAR(50),"+ " ";
            sdSql  =  sdSql+" Token	  CHAR(10),"+ " ";
            sdSql  =  sdSql+" bitmap	  CHAR(10),"+ " ";
            sdSql  =  sdSql+" timeout CHAR(50),"+ " ";
            sdSql  =  sdSql+" ult_ingreso datetime,"+ " ";
            sdSql  =  sdSql+" parametros  CHAR(10),"+ " ";
            sdSql  =  sdSql+" tabla	  INTEGER,"+ " ";
            sdSql  =  sdSql+" latitud	  TEXT,"+ " ";
            sdSql  =  sdSql+" longitud	  TEXT,"+ " ";
            sdSql  =  sdSql+" gps_store	  INTEGER,"+ " ";
            sdSql  =  sdSql+" gps_send	  INTEGER,"+ " ";
            sdSql  =  sdSql+" ult_gps_store	datetime,"+ " ";
            sdSql  =  sdSql+" estado		TEXT,"+ " ";
            sdSql  =  sdSql+" medio_pago		TEXT,"+ " ";
            sdSql  =  sdSql+" fecha_pago		TEXT,"+ " ";
            sdSql  =  sdSql+" fecha_corresponde	TEXT,"+ " ";
            sdSql  =  sdSql+" moneda			TEXT,"+ " ";
            sdSql  =  sdSql+" version		INTEGER,"+ " ";
            sdSql  =  sdSql+" maxid_sincronizar	INTEGER,"+ " ";
            sdSql  =  sdSql+" maxid_examen		INTEGER,"+ " ";
            sdSql  =  sdSql+" maxid_ocompra		INTEGER,"+ " ";
            sdSql  =  sdSql+" orden_tecnica		TEXT,"+ " ";
            sdSql  =  sdSql+" actualizar01 		TEXT); ";

            db.execSQL(sdSql);
            // Seeds the single GLOBAL row that the later updates without WHERE depend on. estado
            // stays NULL, so Validar_Estado_Login reports no session on a fresh database.
            sdSql="INSERT INTO GLOBAL (Usuario,Clave,Servidor,imei,Token,timeout,bitmap,orden_tecnica) ";
            sdSql=sdSql+ "values ('','','','','','','','Grupo');";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE PRACTICANTES ( codigo NUMERIC, nombre TEXT);";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE TIPO_PRACTICANTES ( codigo NUMERIC, nombre TEXT );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE MONEDAS		 ( codigo NUMERIC, nombre TEXT );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE CONCEPTOS	 ( codigo NUMERIC, nombre TEXT );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE MEDIOS_PAGO	 ( codigo NUMERIC, nombre TEXT );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE CURSOS		( codigo NUMERIC, nombre TEXT );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE SEXO		( codigo TEXT, nombre TEXT );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE DOCUMENTO_ID		( codigo NUMERIC, nombre TEXT );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE ASISTENCIA ( fecha NUMERIC, curso NUMERIC, asistencia TEXT );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE TECNICAS ( codigo NUMERIC, nombre TEXT, grado TEXT, grupo TEXT);";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE CHECKPOINTS ( codigo NUMERIC, nombre TEXT, tecnica NUMERIC);";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE GRADOS		( codigo NUMERIC, nombre TEXT, orden NUMERIC );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE GRUPOS		( codigo NUMERIC, nombre TEXT );";
            db.execSQL(sdSql);


            sdSql="CREATE TABLE EXAMENES ( codigo TEXT, grado NUMERIC, fecha TEXT, hora_inicio TEXT, hora_termino TEXT, instructor TEXT,  practicantes TEXT );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE PRACTICANTES_EXAMEN ( codigo NUMERIC, nombre TEXT, grado TEXT);";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE PRACTICANTES_EXAMEN_ORDEN ( examen TEXT, practicante NUMERIC, orden NUMERIC);";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE RESULTADOS ( examen NUMERIC, practicante NUMERIC, tecnica NUMERIC, checkpoints TEXT, observacion TEXT, video TEXT );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE MENSAJE ( codigo NUMERIC, titulo TEXT, texto TEXT , adjunto TEXT, destino TEXT );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE SINCRONIZAR ( codigo NUMERIC, transaccion TEXT, url TEXT, estado TEXT, id_temporal NUMERIC, item TEXT, orden NUMERIC );";
            db.execSQL(sdSql);

            //Lista de Calificaciones
            sdSql="CREATE TABLE CALIFICACIONES ( codigo NUMERICT, nombre TEXT, anterior_total TEXT, anterior_error TEXT, anterior_nota TEXT, grado_total TEXT, grado_erro TEXT, grado_nota TEXT, nota_final TEXT);";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE PRODUCTOS ( codigo NUMERIC, nombre TEXT, valor TEXT , sugerido TEXT, stock NUMERIC );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE OCOMPRA_TMP  ( usuario TEXT, total NUMERIC , total_pagado NUMERIC );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE PRODUCTO_TMP  ( codigo NUMERIC, cantidad NUMERIC , valor NUMERIC );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE OCOMPRA  ( codigo TEXT, fecha TEXT, usuario TEXT, total NUMERIC , total_pagado NUMERIC, estado TEXT );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE OCOMPRA_PRODUCTO  ( codigo_ocompra TEXT, codigo NUMERIC, cantidad NUMERIC , valor NUMERIC );";
            db.execSQL(sdSql);

            db.close();
        }

    }
    public void CrearTabla(){
        String name="";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null,SQLiteDatabase.OPEN_READWRITE);

        // name stays empty when OCOMPRA is missing. The four purchase tables are then created
        // together, so they are treated as present or absent as a group.
        Cursor cSqlTablas=db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='OCOMPRA';",null);
        while (cSqlTablas.moveToNext()){
            name=cSqlTablas.getString(0);
        }
        cSqlTablas.close();

        if(name.compareTo("")==0) {
            String sdSql="CREATE TABLE OCOMPRA_TMP  ( usuario TEXT, total NUMERIC, total_pagado NUMERIC );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE PRODUCTO_TMP  ( codigo NUMERIC, cantidad NUMERIC, valor NUMERIC );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE OCOMPRA  ( codigo TEXT, fecha TEXT, usuario TEXT, total NUMERIC , total_pagado NUMERIC );";
            db.execSQL(sdSql);

            sdSql="CREATE TABLE OCOMPRA_PRODUCTO  ( codigo_ocompra TEXT, codigo NUMERIC, cantidad NUMERIC , valor NUMERIC );";
            db.execSQL(sdSql);
        }
        db.close();
    }

    public void CrearCampo() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cr=db.rawQuery("PRAGMA table_info('PRODUCTOS');",null);
        // Column names are joined between dashes, for example -codigo-nombre-valor-sugerido-, so
        // searching for -stock- matches only a whole column name and not part of a longer one.
        String lista_columnas="-";
        while (cr.moveToNext())
            lista_columnas=lista_columnas+cr.getString(1)+"-";
        cr.close();

        // The Productos step inserts five values per record, so PRODUCTOS must have this column.
        if(lista_columnas.indexOf("-stock-")==-1){
            db.execSQL("ALTER TABLE PRODUCTOS ADD COLUMN stock NUMERIC;");
        }

        db.close();
    }

    // Deletes the database when it predates the actualizar01 column
    public  void Reiniciar_Base(){
        boolean creacion=false;
        File database=new File(str_Ruta_Carpeta+"BaseKmg.db");

        if(database.exists()){
            SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null,SQLiteDatabase.OPEN_READWRITE);

            // Uses the same dash-joined column list as CrearCampo, here for the GLOBAL table.
            Cursor cr=db.rawQuery("PRAGMA table_info('GLOBAL');",null);
            String lista_columnas="-";
            while (cr.moveToNext())
                lista_columnas=lista_columnas+cr.getString(1)+"-";
            cr.close();
            if(lista_columnas.indexOf("-actualizar01-")==-1)
                creacion=true;

            // The handle is closed before the file is deleted. CrearBase in Iniciar then builds an
            // empty schema, so all local data and the login state are lost.
            db.close();
            if(creacion)
                Eliminar_Base();
        }
    }

    public boolean   Validar_Estado_Login(){
        // Opened read-only. Besides the login state, this also loads str_Usuario and the stored
        // digest that Entrar needs for the offline check.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null,SQLiteDatabase.OPEN_READONLY);
        Cursor cr=db.rawQuery("SELECT Usuario,Clave,estado FROM GLOBAL",null);
        str_Estado="";
        while (cr.moveToNext()) {

            str_Usuario=cr.getString(0);
            str_Clave_Local=cr.getString(1);
            // Prefixing with an empty string turns a NULL estado into the text null, which never
            // equals logon; if there were several rows, the last one read would win.
            str_Estado=""+cr.getString(2);
        }
        cr.close();
        db.close();
        if(str_Estado.compareTo("logon")==0)
            return true;
        else
            return  false;
    }

    /**
     * Called at each end of the chain: after an error reply, and after the final Medios_Pago step.
     */
    public void Detener_Barra_Proceso(){
        if(pbarProgreso!=null){
            pbarProgreso.cancel();
            pbarProgreso.dismiss();
        }
    }

    /**
     * Returns true as soon as any network reports CONNECTED, and false when the service or its
     * list is null. Entrar uses it to choose between the server and the stored digest.
     */
    public boolean VerificaConexion() {
        boolean bConectado = false;
        ConnectivityManager connec = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connec != null) {
            NetworkInfo[] redes = connec.getAllNetworkInfo();
            if (redes != null) {
                for (int i = 0; i < redes.length; i++) {
                    if (redes[i].getState() == NetworkInfo.State.CONNECTED) {
                        bConectado = true;
                        break;
                    }
                }}}      return bConectado;
    }

    /**
     * Prefers the telephony device id, which needs the READ_PHONE_STATE permission requested in
     * onCreate, and falls back to Settings.Secure.ANDROID_ID when that id is null. The Login step
     * stores the result in GLOBAL.imei.
     */
    public String getUniqueID(){

        String id = "";
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager.getDeviceId() != null)
            id=telephonyManager.getDeviceId().toString();
        else
            id= Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        return id;

    }
    // La base local guarda solo el resumen SHA-256 del usuario y su clave, no la clave
    public String Resumen_Clave(String clave){
        try{
            // The current str_Usuario is part of the hashed text, so it must be set before this
            // call, and the same password gives a different digest for another user.
            byte[] resumen = MessageDigest.getInstance("SHA-256").digest((str_Usuario+":"+clave).getBytes("UTF-8"));
            // Signum 1 makes BigInteger read the 32 bytes as unsigned, and %064x pads with leading
            // zeros, so a digest whose first byte is zero still yields 64 hex characters.
            return String.format("%064x", new BigInteger(1, resumen));
        }catch (Exception e){
            // Java platforms are required to support SHA-256 and UTF-8, so these checked
            // exceptions are wrapped in an unchecked one.
            throw new RuntimeException(e);
        }
    }

    public void Mostrar_Mensaje(String str_Mensaje){
        Toast toast= Toast.makeText(this,str_Mensaje, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Fetches WSDL_Urls on a background thread and passes the whole reply to onPostExecute on the
     * UI thread, which picks the step by WSDL_Estado. Each step starts a new instance because an
     * AsyncTask can execute only once, so only one request is in flight at a time.
     */
    private class WSDL_Ejecutar extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... Parametros) {

            String WSDL_Respuesta = "";
            try {
                URL url = new URL(WSDL_Urls);
                URLConnection connection = url.openConnection();

                // The reply is decoded as ISO-8859-15, and its lines are joined without
                // separators. Record and field breaks must therefore come from ';' and '|', not
                // from newlines.
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                                connection.getInputStream(),"ISO-8859-15"))) {

                    String decodedString;
                    while ((decodedString = in.readLine()) != null) {
                        WSDL_Respuesta=WSDL_Respuesta+decodedString;
                    }
                }
            } catch (Exception e) {
                // Any failure becomes the reply 0, which onPostExecute reports along with
                // str_Error. The nested catch handles a null message, where calling toString
                // throws.
                try{
                    str_Error =e.getMessage().toString();
                    WSDL_Respuesta="0";
                }catch (Exception e2){
                    str_Error =e2.getMessage().toString();
                    WSDL_Respuesta="0";
                }
            }

            return WSDL_Respuesta;
        }
        @Override
        protected void onPostExecute(String result) {
            // Error starts true, meaning the reply is still unhandled; each branch that consumes
            // the reply sets it false so the later checks are skipped.
            boolean Error = true;

            // A reply containing FALSE anywhere is treated as a refusal, and its text minus FALSE=
            // is shown: FALSE=Clave incorrecta shows Clave incorrecta. The chain stops here
            // because no new task is started.
            if (result.indexOf("FALSE") > -1) {
                Detener_Barra_Proceso(); result = result.replace("FALSE=", "");
                Mostrar_Mensaje(result);Error = false;
            }
            if (Error == true) {
                // ERROR= replies are shown the same way and also end the chain.
                if (result.indexOf("ERROR") > -1) {
                    Detener_Barra_Proceso(); result = result.replace("ERROR=", "");
                    Mostrar_Mensaje(result);Error = false;
                }
            }
            if (Error == true) {
                // The exact reply 0 is the failure value set in doInBackground's catch.
                if (result.compareTo("0") == 0) {
                    Detener_Barra_Proceso();Mostrar_Mensaje("Problemas al cargar "+ str_Error);Error = false;
                }
            }


            // Each step stores the received table and requests the next one
            if (Error == true) {
                // The blocks are written in reverse chain order, so each step sets WSDL_Estado to
                // a block written above it. No later if in the same call can match the new value,
                // so only one step runs per reply. The chain is Login, Tecnicas, checkpoints,
                // Practicantes, Tipo_Practicantes, Practicantes_Examen, Grupos, Grados, Productos,
                // Monedas, Conceptos, Cursos, Sexo, Tipo Documento, Medios_Pago. A block moved
                // below the block that sets its state would run on the wrong reply.
                if(WSDL_Estado.compareTo("Medios_Pago")==0){
                    SQL_Delete="DELETE FROM MEDIOS_PAGO";
                    SQL_Insert="INSERT INTO MEDIOS_PAGO (codigo, nombre) VALUES ( ";
                    Insertar_Datos(result);


                    // Final step: the dialog is closed and the menu opened, which also finishes
                    // this activity.
                    Detener_Barra_Proceso();
                    Alumnos();
                }

                if(WSDL_Estado.compareTo("Tipo Documento")==0){
                    SQL_Delete="DELETE FROM DOCUMENTO_ID";
                    SQL_Insert="INSERT INTO DOCUMENTO_ID (codigo, nombre) VALUES ( ";
                    pbarProgreso.setMessage("Tipo Documento");
                    Insertar_Datos(result);
                    pbarProgreso.setMessage("Medio de Pago...");

                    // The session id from the Login step goes with every table request.
                    WSDL_Urls =str_Dominio+"kmg_tables.jsp?usuario="+str_Usuario+"&sesion_id="+str_Session_ID+"&tabla=MEDIOS_PAGO";
                    WSDL_Estado="Medios_Pago";
                    new WSDL_Ejecutar().execute("");

                }

                if(WSDL_Estado.compareTo("Sexo")==0){
                    SQL_Delete="DELETE FROM SEXO";
                    SQL_Insert="INSERT INTO SEXO (codigo, nombre) VALUES ( ";
                    pbarProgreso.setMessage("Cursos");
                    Insertar_Datos(result);
                    pbarProgreso.setMessage("Tipo Documento...");

                    WSDL_Urls =str_Dominio+"kmg_tables.jsp?usuario="+str_Usuario+"&sesion_id="+str_Session_ID+"&tabla=DOCUMENTO_ID";
                    WSDL_Estado="Tipo Documento";
                    new WSDL_Ejecutar().execute("");
                }

                if(WSDL_Estado.compareTo("Cursos")==0){
                    SQL_Delete="DELETE FROM CURSOS";
                    SQL_Insert="INSERT INTO CURSOS (codigo, nombre) VALUES ( ";
                    pbarProgreso.setMessage("Cursos");
                    Insertar_Datos(result);
                    pbarProgreso.setMessage("Sexo...");

                    WSDL_Urls =str_Dominio+"kmg_tables.jsp?usuario="+str_Usuario+"&sesion_id="+str_Session_ID+"&tabla=SEXO";
                    WSDL_Estado="Sexo";
                    new WSDL_Ejecutar().execute("");
                }

                if(WSDL_Estado.compareTo("Conceptos")==0){
                    SQL_Delete="DELETE FROM CONCEPTOS";
                    SQL_Insert="INSERT INTO CONCEPTOS (codigo, nombre) VALUES ( ";
                    pbarProgreso.setMessage("Conceptos");
                    Insertar_Datos(result);
                    pbarProgreso.setMessage("Cursos...");

                    WSDL_Urls =str_Dominio+"kmg_tables.jsp?usuario="+str_Usuario+"&sesion_id="+str_Session_ID+"&tabla=CURSOS";
                    WSDL_Estado="Cursos";
                    new WSDL_Ejecutar().execute("");

                }

                if(WSDL_Estado.compareTo("Monedas")==0){
                    SQL_Delete="DELETE FROM MONEDAS";
                    SQL_Insert="INSERT INTO MONEDAS (codigo, nombre) VALUES ( ";
                    Insertar_Datos(result);
                    pbarProgreso.setMessage("Conceptos...");

                    WSDL_Urls =str_Dominio+"kmg_tables.jsp?usuario="+str_Usuario+"&sesion_id="+str_Session_ID+"&tabla=CONCEPTOS";
                    WSDL_Estado="Conceptos";
                    new WSDL_Ejecutar().execute("");
                }

                if(WSDL_Estado.compareTo("Productos")==0){
                    SQL_Delete="DELETE FROM PRODUCTOS";
                    // Five fields per record; the stock column is ensured by CrearCampo for older
                    // databases.
                    SQL_Insert="INSERT INTO PRODUCTOS (codigo, nombre, valor, sugerido, stock) VALUES ( ";
                    Insertar_Datos(result);
                    pbarProgreso.setMessage("Monedas...");

                    WSDL_Urls =str_Dominio+"kmg_tables.jsp?usuario="+str_Usuario+"&sesion_id="+str_Session_ID+"&tabla=MONEDAS";
                    WSDL_Estado="Monedas";
                    new WSDL_Ejecutar().execute("");
                }
                if(WSDL_Estado.compareTo("Grados")==0){

                    SQL_Delete="DELETE FROM GRADOS";
                    SQL_Insert="INSERT INTO GRADOS (codigo, nombre, orden) VALUES ( ";
                    Insertar_Datos(result);
                    pbarProgreso.setMessage("Productos...");

                    // Server table names can differ from local ones: inv_productos fills
                    // PRODUCTOS, and postulantes fills PRACTICANTES_EXAMEN.
                    WSDL_Urls =str_Dominio+"kmg_tables.jsp?usuario="+str_Usuario+"&sesion_id="+str_Session_ID+"&tabla=inv_productos";
                    WSDL_Estado="Productos";
                    new WSDL_Ejecutar().execute("");
                }
                if(WSDL_Estado.compareTo("Grupos")==0){
                    SQL_Delete="DELETE FROM GRUPOS";
                    SQL_Insert="INSERT INTO GRUPOS (codigo, nombre) VALUES ( ";
                    Insertar_Datos(result);
                    pbarProgreso.setMessage("Grados...");

                    WSDL_Urls =str_Dominio+"kmg_tables.jsp?usuario="+str_Usuario+"&sesion_id="+str_Session_ID+"&tabla=GRADOS";
                    WSDL_Estado="Grados";
                    new WSDL_Ejecutar().execute("");
                }
                if(WSDL_Estado.compareTo("Practicantes_Examen")==0){
                    SQL_Delete="DELETE FROM PRACTICANTES_EXAMEN";
                    SQL_Insert="INSERT INTO PRACTICANTES_EXAMEN (codigo, nombre , grado ) VALUES ( ";
                    Insertar_Datos(result);
                    pbarProgreso.setMessage("Grupos...");

                    WSDL_Urls =str_Dominio+"kmg_tables.jsp?usuario="+str_Usuario+"&sesion_id="+str_Session_ID+"&tabla=GRUPOS";
                    WSDL_Estado="Grupos";
                    new WSDL_Ejecutar().execute("");
                }

                if(WSDL_Estado.compareTo("Tipo_Practicantes")==0){
                    SQL_Delete="DELETE FROM TIPO_PRACTICANTES";
                    SQL_Insert="INSERT INTO TIPO_PRACTICANTES (codigo, nombre) VALUES ( ";
                    Insertar_Datos(result);
                    pbarProgreso.setMessage("Practicante Examen...");

                    WSDL_Urls =str_Dominio+"kmg_tables.jsp?usuario="+str_Usuario+"&sesion_id="+str_Session_ID+"&tabla=postulantes";
                    WSDL_Estado="Practicantes_Examen";
                    new WSDL_Ejecutar().execute("");

                }
                if(WSDL_Estado.compareTo("Practicantes")==0){
                    SQL_Delete="DELETE FROM PRACTICANTES";
                    SQL_Insert="INSERT INTO PRACTICANTES (codigo, nombre) VALUES ( ";
                    Insertar_Datos(result);
                    pbarProgreso.setMessage("Tipo Practicantes...");

                    WSDL_Urls =str_Dominio+"kmg_tables.jsp?usuario="+str_Usuario+"&sesion_id="+str_Session_ID+"&tabla=tipo_practicante";
                    WSDL_Estado="Tipo_Practicantes";
                    new WSDL_Ejecutar().execute("");
                }


                if(WSDL_Estado.compareTo("checkpoints")==0){
                    SQL_Delete="DELETE FROM CHECKPOINTS";
                    SQL_Insert="INSERT INTO CHECKPOINTS (codigo, nombre, tecnica) VALUES ( ";
                    Insertar_Datos(result);
                    pbarProgreso.setMessage("Practicante Examen...");

                    WSDL_Urls =str_Dominio+"kmg_tables.jsp?usuario="+str_Usuario+"&sesion_id="+str_Session_ID+"&tabla=practicantes";
                    WSDL_Estado="Practicantes";
                    new WSDL_Ejecutar().execute("");
                }

                if(WSDL_Estado.compareTo("Tecnicas")==0){
                    SQL_Delete="DELETE FROM TECNICAS";
                    SQL_Insert="INSERT INTO TECNICAS (codigo, nombre, grado, grupo) VALUES ( ";
                    Insertar_Datos(result);
                    pbarProgreso.setMessage("CheckPoints...");

                    WSDL_Urls =str_Dominio+"kmg_tables.jsp?usuario="+str_Usuario+"&sesion_id="+str_Session_ID+"&tabla=checkpoints";
                    WSDL_Estado="checkpoints";
                    new WSDL_Ejecutar().execute("");
                }

                if(WSDL_Estado.compareTo("Login")==0){
                    // A reply that got past the FALSE, ERROR and 0 checks counts as success. Its
                    // TRUE= prefix is removed, and the rest is kept as the session id.
                    str_Session_ID = result.replace("TRUE=", "");


                    SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null,SQLiteDatabase.OPEN_READWRITE);
                    // Bound parameters store the user, the device id, the SHA-256 digest rather
                    // than the typed password, the server and the session in the single GLOBAL
                    // row. Setting estado to logon lets a restart skip this screen.
                    db.execSQL("update GLOBAL set Usuario=?,imei=?, Clave=?, estado='logon', Servidor=? , Token=?",
                            new Object[]{str_Usuario, getUniqueID(), Resumen_Clave(str_Clave), str_Servidor, str_Session_ID});
                    db.close();

                    pbarProgreso.setMessage("Tecnicas...");
                    // Starts the table chain; the progress dialog stays open until Medios_Pago
                    // finishes or an error reply arrives.
                    WSDL_Urls =str_Dominio+"kmg_tables.jsp?usuario="+str_Usuario+"&sesion_id="+str_Session_ID+"&tabla=tecnicas";
                    WSDL_Estado="Tecnicas";
                    new WSDL_Ejecutar().execute("");
                }

            }
        }
    }
}
