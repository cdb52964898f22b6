/*
 * Shows and edits one person's record: four spinners are filled from lookup tables in the local
 * SQLite file BaseKmg.db, and the current values come either from a queued ingresar_alumno URL in
 * the sincronizar table or from a kmg_files.jsp request. On Aceptar the form is checked and sent
 * as query parameters to kmg_transaction.jsp. Both network calls go through WSDL_Ejecutar, which
 * reads the shared fields WSDL_Urls and WSDL_Estado, so both must be set before each execute. Each
 * spinner keeps its row codes as a semicolon-joined tag whose positions match the displayed names.
 */
package com.ixralin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Kmg_Ficha extends Activity {
    /**
     * Today's date from onCreate, with a zero-based month as Calendar gives it; onDateSet never
     * writes these back, so the picker always reopens on today.
     */
    int mYear;
    int mMonth;
    int mDay;

    String usuario_codigo = "";
    String usuario_nombre = "";
    /**
     * WSDL_Urls is the request that WSDL_Ejecutar.doInBackground opens when it runs; WSDL_Estado
     * names that request, and onPostExecute compares it to "Consultar Ficha" or "Guardar Ficha"
     * and puts it in the failure message.
     */
    String WSDL_Urls = "";
    String WSDL_Estado = "";
    /**
     * Shared spinner reference reassigned by every Llenar method and by Colocar_Valores;
     * Spn_Get_Select_Position reads this field's tag, so it must point at the target spinner
     * before that call.
     */
    Spinner spn = null;
    EditText obj_EditText = null;
    /**
     * External storage root with a trailing slash; every database method opens BaseKmg.db under
     * it.
     */
    String str_Ruta_Carpeta = "";
    String sql = "";

    /**
     * Filled from the first row of the global table by Obtener_Usuario and sent with every
     * request.
     */
    String str_Usuario = "";
    String str_Sesion_ID = "";

    String str_IDUsuario = "";

    /**
     * Form values in transfer form: spinner fields hold codes, not display names, and str_FechaNac
     * holds yyyyMMdd.
     */
    String str_Curso = "";
    String str_APaterno = "";
    String str_AMaterno = "";
    String str_Nombres = "";
    String str_Tipo_Practicante = "";
    String str_Sexo = "";
    String str_TipoDoc = "";
    String str_NumeroDoc = "";
    String str_FechaNac = "";
    String str_Email = "";
    String str_Fono1 = "";
    String str_Fono2 = "";
    /**
     * Created only when saving, so it is null during the first query; Detener_Barra_Proceso checks
     * for that.
     */
    ProgressDialog pbarProgreso = null;

    /**
     * Page names are appended directly to this prefix, so it must already end with any separator
     * they need.
     */
    String str_Dominio = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kmg_ficha);

        // Read before any URL is built below.
        str_Dominio = kmg_Global.getInstance().get_Dominio();

        Bundle bundle = getIntent().getExtras();
        // getStringExtra returns non-null only when extras exist, so bundle is not null inside
        // this branch; without the extra both values stay "" and the requests carry an empty id.
        if (getIntent().getStringExtra("usuario_codigo") != null){
            usuario_codigo = bundle.getString("usuario_codigo");
            usuario_nombre = bundle.getString("usuario_nombre");
        }

        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        str_Ruta_Carpeta= android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

        // Must run before the query URL is built, since that URL uses str_Usuario and
        // str_Sesion_ID.
        Obtener_Usuario();

        obj_EditText = (EditText) findViewById(R.id.edt_fecha_nac);
        // TYPE_NULL keeps the keyboard from opening, so the date can change only through the
        // picker.
        obj_EditText.setInputType(InputType.TYPE_NULL);
        obj_EditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                obj_EditText = (EditText) findViewById(R.id.edt_fecha_nac);
                setDateTimeField();

            }
        });

        // Text is unpadded day-month-year, while the tag holds padded yyyyMMdd from FormatoFecha;
        // Aceptar sends the tag.
        obj_EditText.setText(mDay + "-" + (mMonth + 1) + "-" + mYear);
        obj_EditText.setTag(FormatoFecha(mYear, mMonth, mDay));

        // Spinners must hold their tags before Consultar_Usuario_Nuevo or Insertar_Datos, because
        // Colocar_Valores finds positions in those tags.
        Llenar_Curso();
        Llenar_Tipo_Practicante();
        Llenar_Sexo();
        Llenar_TipoDoc();

        String str_download = "tabla=PRACTICANTE&id1=" + usuario_codigo;
        WSDL_Urls = str_Dominio + "kmg_files.jsp?usuario=" + str_Usuario + "&sesion_id=" + str_Sesion_ID + "&"  + str_download;
        WSDL_Estado = "Consultar Ficha";

        // The query URL is already built, so clearing this changes only the test below: it is
        // non-empty afterwards only if a queued ingresar_alumno URL was found, and then the stored
        // values are shown and the remote query is skipped.
        str_Usuario = "";
        Consultar_Usuario_Nuevo();
        if (str_Usuario.compareTo("") == 0) {
            // No progress dialog is shown for this query.
            new WSDL_Ejecutar().execute("");
        }
    }

    private void setDateTimeField() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                obj_EditText.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                // The tag is set from the picker's own fields; these are the same values as the
                // callback arguments.
                obj_EditText.setTag(FormatoFecha(view.getYear(), view.getMonth(), view.getDayOfMonth()));
            }
        }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * Adds one to the zero-based month and pads day and month to two digits; for iMonth 0 and iDay
     * 7 the result ends in "0107".
     */
    public String FormatoFecha(int iYear, int iMonth , int iDay) {
        String str_Year = "" + iYear;
        String str_Month = "" + (iMonth + 1);
        String str_Day = "" + iDay;
        if (str_Day.length() == 1) str_Day = "0" + str_Day;
        if (str_Month.length() == 1) str_Month = "0" + str_Month;
        return str_Year + str_Month + str_Day;
    }

    /**
     * Each row appends code and name followed by ';', so code i and name i line up; codes and
     * names must not contain ';' or the positions shift. Rows (A,x),(B,y) give tag "A;B;" and
     * items ["x","y"], since split drops the trailing empty piece. An empty table gives one blank
     * item.
     */
    public void Llenar_Curso() {
        SQLiteDatabase dbKmg = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
        sql = " Select codigo, nombre from CURSOS ";
        Cursor result1 = dbKmg.rawQuery(sql, null);
        String CodigoImp = "";
        String NombreImp = "";
        while (result1.moveToNext()) {
            CodigoImp = CodigoImp + result1.getString(0) + ";";
            NombreImp = NombreImp + result1.getString(1) + ";";
        }
        result1.close();
        dbKmg.close();
        spn = (Spinner) findViewById(R.id.spn_curso);
        spn.setTag(CodigoImp);
        String str_Valores = NombreImp;
        String[] valores = str_Valores.split(";");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valores);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn.setAdapter(adapter);
        spn.setSelection(0);
    }

    /**
     * Same pattern as Llenar_Curso, for TIPO_PRACTICANTES.
     */
    public void Llenar_Tipo_Practicante() {
        SQLiteDatabase dbKmg = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
        sql = " Select codigo, nombre from TIPO_PRACTICANTES ";
        Cursor result1 = dbKmg.rawQuery(sql, null);
        String CodigoImp = "";
        String NombreImp = "";
        while (result1.moveToNext()) {
            CodigoImp = CodigoImp + result1.getString(0) + ";";
            NombreImp = NombreImp + result1.getString(1) + ";";
        }
        result1.close();
        dbKmg.close();
        spn = (Spinner) findViewById(R.id.spn_tipo_practicante);
        spn.setTag(CodigoImp);
        String str_Valores = NombreImp;
        String[] valores = str_Valores.split(";");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valores);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn.setAdapter(adapter);
        spn.setSelection(0);
    }

    /**
     * Same pattern as Llenar_Curso, for SEXO.
     */
    public void Llenar_Sexo() {
        SQLiteDatabase dbKmg = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
        sql = " Select codigo, nombre from SEXO ";
        Cursor result1 = dbKmg.rawQuery(sql, null);
        String CodigoImp = "";
        String NombreImp = "";
        while (result1.moveToNext()) {
            CodigoImp = CodigoImp + result1.getString(0) + ";";
            NombreImp = NombreImp + result1.getString(1) + ";";
        }
        result1.close();
        dbKmg.close();
        spn = (Spinner) findViewById(R.id.spn_sexo);
        spn.setTag(CodigoImp);
        String str_Valores = NombreImp;
        String[] valores = str_Valores.split(";");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valores);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn.setAdapter(adapter);
        spn.setSelection(0);
    }

    /**
     * Same pattern as Llenar_Curso, for DOCUMENTO_ID.
     */
    public void Llenar_TipoDoc() {
        SQLiteDatabase dbKmg = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
        sql = " Select codigo, nombre from DOCUMENTO_ID ";
        Cursor result1 = dbKmg.rawQuery(sql, null);
        String CodigoImp = "";
        String NombreImp = "";
        while (result1.moveToNext()) {
            CodigoImp = CodigoImp + result1.getString(0) + ";";
            NombreImp = NombreImp + result1.getString(1) + ";";
        }
        result1.close();
        dbKmg.close();
        spn = (Spinner) findViewById(R.id.spn_tipo_doc);
        spn.setTag(CodigoImp);
        String str_Valores = NombreImp;
        String[] valores = str_Valores.split(";");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valores);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn.setAdapter(adapter);
        spn.setSelection(0);
    }

    /**
     * Only apellido paterno and nombres are required; a blank one focuses its field and returns
     * before any network work. The other fields are sent as entered.
     */
    public void Aceptar(View v) {
        obj_EditText = (EditText) findViewById(R.id.edt_apaterno);
        str_APaterno = obj_EditText.getText().toString();
        if (str_APaterno.compareTo("") == 0) {
            Mostrar_Mensaje("Debe ingresar apellido paterno", false);
            obj_EditText.requestFocus();
            return;
        }

        obj_EditText = (EditText) findViewById(R.id.edt_amaterno);
        str_AMaterno = obj_EditText.getText().toString();

        obj_EditText = (EditText) findViewById(R.id.edt_nombres);
        str_Nombres = obj_EditText.getText().toString();
        if (str_Nombres.compareTo("") == 0) {
            Mostrar_Mensaje("Debe ingresar nombres", false);
            obj_EditText.requestFocus();
            return;
        }

        spn = (Spinner) findViewById(R.id.spn_curso);
        // The code is the tag piece at the selected position; tag "A;B;" with position 1 gives
        // "B".
        str_Curso = spn.getTag().toString().split(";")[spn.getSelectedItemPosition()].toString();

        spn = (Spinner) findViewById(R.id.spn_tipo_practicante);
        str_Tipo_Practicante = spn.getTag().toString().split(";")[spn.getSelectedItemPosition()].toString();

        spn = (Spinner) findViewById(R.id.spn_sexo);
        str_Sexo = spn.getTag().toString().split(";")[spn.getSelectedItemPosition()].toString();

        spn = (Spinner) findViewById(R.id.spn_tipo_doc);
        str_TipoDoc = spn.getTag().toString().split(";")[spn.getSelectedItemPosition()].toString();

        obj_EditText = (EditText) findViewById(R.id.edt_numero_doc);
        str_NumeroDoc = obj_EditText.getText().toString();

        obj_EditText = (EditText) findViewById(R.id.edt_fecha_nac);
        // The tag, not the text, is read so the server gets yyyyMMdd.
        str_FechaNac = obj_EditText.getTag().toString();

        obj_EditText = (EditText) findViewById(R.id.edt_email);
        str_Email = obj_EditText.getText().toString();

        obj_EditText = (EditText) findViewById(R.id.edt_fono1);
        str_Fono1 = obj_EditText.getText().toString();

        obj_EditText = (EditText) findViewById(R.id.edt_fono2);
        str_Fono2 = obj_EditText.getText().toString();


        // With no connection nothing is sent and the entered values stay in the fields.
        if (VerificaConexion()) {
            pbarProgreso = new ProgressDialog(this);
            pbarProgreso.setCancelable(false);
            pbarProgreso.setTitle("Conectando");
            pbarProgreso.setMessage("Enviando Información");
            pbarProgreso.show();
            // Re-reads user and session so the save uses the current row of the global table.
            Obtener_Usuario();
            // Parameter order must match the fixed indexes in Consultar_Usuario_Nuevo (usuario 0,
            // codigo 1, sesion_id 2, curso 3 up to fono2 14). Free-text fields are URL-encoded;
            // codes and the date are appended raw.
            WSDL_Urls =  str_Dominio + "kmg_transaction.jsp?transaction=ingresar_alumno&usuario=" + str_Usuario ;
            WSDL_Urls += "&codigo=" + usuario_codigo ;
            WSDL_Urls += "&sesion_id=" + str_Sesion_ID + "&curso=" + str_Curso;
            WSDL_Urls += "&paterno=" + URLEncoder.encode(str_APaterno) + "&materno=" + URLEncoder.encode(str_AMaterno) + "&nombres=" + URLEncoder.encode(str_Nombres) + "&tipo=" + str_Tipo_Practicante;
            WSDL_Urls += "&sexo=" + str_Sexo + "&tipo_doc=" + str_TipoDoc + "&numero_doc=" + URLEncoder.encode(str_NumeroDoc) + "&fecha_nac=" + str_FechaNac;
            WSDL_Urls += "&email=" + URLEncoder.encode(str_Email) + "&fono1=" + URLEncoder.encode(str_Fono1) + "&fono2=" + URLEncoder.encode(str_Fono2);
            WSDL_Estado = "Guardar Ficha";
            new WSDL_Ejecutar().execute("");
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Kmg_Ficha.this);
            alertDialogBuilder.setTitle("Error");
            alertDialogBuilder.setMessage("No tiene conexión a internet");
            alertDialogBuilder.setPositiveButton("Aceptar",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    if (dialog != null) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                }
            });
            alertDialogBuilder.show();
        }
    }

    /**
     * Reads the first queued sincronizar URL whose id_temporal equals usuario_codigo and whose
     * query has transaction=ingresar_alumno, and shows its values. It takes the query after '?',
     * splits on '&' and then decodes each piece, so an encoded '&' inside a value does not split
     * it. It expects at least fifteen parameters in Aceptar's order; indexes 1 and 2 (codigo,
     * sesion_id) are skipped.
     */
    public void Consultar_Usuario_Nuevo(){

        String usuario_nuevo = "" ;
        SQLiteDatabase dbKmg = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
        Cursor result1 = dbKmg.rawQuery("select url from sincronizar where url like '%transaction=ingresar_alumno%' and id_temporal=?",
                new String[]{usuario_codigo});
        if (result1.moveToFirst()) {
            usuario_nuevo = result1.getString(0);
        }
        result1.close();
        dbKmg.close();

        if (usuario_nuevo.compareTo("") != 0) {
            String[] valores_url = usuario_nuevo.substring(usuario_nuevo.indexOf("?") + 1, usuario_nuevo.length()).split("&");
            for (int i = 0; i < valores_url.length; i++) valores_url[i] = URLDecoder.decode(valores_url[i]);
            // Each prefix is removed with replace, so "curso=K" gives "K".
            str_Usuario = valores_url[0].replace("usuario=", "");
            str_Curso = valores_url[3].replace("curso=", "");
            str_APaterno = valores_url[4].replace("paterno=", "");
            str_AMaterno = valores_url[5].replace("materno=", "");
            str_Nombres = valores_url[6].replace("nombres=", "");
            str_Tipo_Practicante = valores_url[7].replace("tipo=", "");
            str_Sexo = valores_url[8].replace("sexo=", "");
            str_TipoDoc = valores_url[9].replace("tipo_doc=", "");
            str_NumeroDoc = valores_url[10].replace("numero_doc=", "");
            str_FechaNac = valores_url[11].replace("fecha_nac=", "");
            str_Email = valores_url[12].replace("email=", "");
            str_Fono1 = valores_url[13].replace("fono1=", "");
            str_Fono2 = valores_url[14].replace("fono2=", "");

            Colocar_Valores();
        }
    }

    /**
     * If the global table is empty, both fields keep their previous values.
     */
    public void Obtener_Usuario() {
        SQLiteDatabase dbKmg = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
        Cursor result1 = dbKmg.rawQuery("select Usuario, Token from global ", null);
        if (result1.moveToFirst()) {
            str_Usuario = result1.getString(0);
            str_Sesion_ID = result1.getString(1);
        }
        result1.close();
        dbKmg.close();
    }

    /**
     * Closes the screen without sending anything.
     */
    public void Cancelar(View v){
        finish();
        onDestroy();
    }

    /**
     * Returns true as soon as any network reports CONNECTED; false if there is no manager, no
     * list, or no connected entry.
     */
    public boolean VerificaConexion() {
        boolean bConectado = false;
        ConnectivityManager connec = (ConnectivityManager) getApplicationContext()
                .getSystemService(getApplicationContext().CONNECTIVITY_SERVICE);
        if (connec != null) {

            NetworkInfo[] redes = connec.getAllNetworkInfo();
            if (redes != null) {
                for (int i = 0; i < redes.length; i++) {
                    if (redes[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return bConectado;
    }

    /**
     * The execute argument is ignored; the URL comes from WSDL_Urls when doInBackground runs. The
     * body is read as ISO-8859-15 with lines joined without separators, and any exception returns
     * the sentinel "0".
     */
    private class WSDL_Ejecutar extends AsyncTask<String,Void,String> {
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(WSDL_Urls);
                URLConnection urlConnection = url.openConnection();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "ISO-8859-15"));
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                return stringBuilder.toString();
            } catch (Exception e) {
                return "0";
            }
        }

        @Override
        protected void onPostExecute(String str_Datos){
            String str_Datos_Recibidos = "";
            String str_Mensaje = "";
            str_Datos_Recibidos = str_Datos;
            int var_Conectado = 1;

            // Checks go in order FALSE, ERROR, then "0", and each hit clears var_Conectado so
            // later branches are skipped. The word may appear anywhere in the body; the "FALSE="
            // prefix is stripped before display.
            if (str_Datos_Recibidos.indexOf("FALSE") > -1) {
                Detener_Barra_Proceso();
                str_Datos_Recibidos = str_Datos_Recibidos.replace("FALSE=","");
                Mostrar_Mensaje(str_Datos_Recibidos, false);
                var_Conectado = 0;
            }

            if (var_Conectado == 1){
                if (str_Datos_Recibidos.indexOf("ERROR") > -1) {
                    Detener_Barra_Proceso();
                    // "ERROR=msg" is shown as "msg".
                    str_Datos_Recibidos = str_Datos_Recibidos.replace("ERROR=","");
                    Mostrar_Mensaje(str_Datos_Recibidos, false);
                    var_Conectado = 0;
                }
            }

            if (var_Conectado == 1){
                // Matches the sentinel from doInBackground's catch, or a body that is exactly "0".
                if (str_Datos_Recibidos.compareTo("0") == 0) {
                    Detener_Barra_Proceso();
                    str_Mensaje = "Problemas al cargar " + WSDL_Estado;
                    Mostrar_Mensaje(str_Mensaje, false);
                    var_Conectado = 0;
                }
            }

            if (var_Conectado == 1) {
                if (WSDL_Estado.compareTo("Consultar Ficha") == 0) {
                    // Detener_Barra_Proceso is harmless here, since this query runs with no
                    // dialog.
                    Insertar_Datos(str_Datos_Recibidos);
                    Detener_Barra_Proceso();
                }

                if (WSDL_Estado.compareTo("Guardar Ficha") == 0) {
                    Detener_Barra_Proceso();
                    // Passing true makes the OK button close this screen.
                    Mostrar_Mensaje("Cambios Guardados", true);
                }
            }
        }
    }

    /**
     * Uses only the text before the first ';', removes every "null" substring so those fields
     * become empty, and splits on '|' with limit -1 so trailing empty fields keep their slots. It
     * expects twelve fields; "K|P||N..." gives an empty valores[2].
     */
    public void Insertar_Datos(String Datos){
        Log.i("URL", Datos);
        String[] data = Datos.split(";");
        data[0] = data[0].replaceAll("null", "");
        String[] valores = data[0].split("\\|", -1);
        str_Curso = valores[0];
        str_APaterno = valores[1];
        str_AMaterno = valores[2];
        str_Nombres = valores[3];
        str_Tipo_Practicante = valores[4];
        str_Sexo = valores[5];
        str_TipoDoc = valores[6];
        str_NumeroDoc = valores[7];
        str_FechaNac = valores[8];
        str_Email = valores[9];
        str_Fono1 = valores[10];
        str_Fono2 = valores[11];
        Colocar_Valores();
    }

    /**
     * Each spinner is assigned to spn before Spn_Get_Select_Position, which reads spn's tag.
     */
    public void Colocar_Valores(){
        spn = (Spinner) findViewById(R.id.spn_curso);
        spn.setSelection(Spn_Get_Select_Position(str_Curso));

        obj_EditText = (EditText) findViewById(R.id.edt_apaterno);
        obj_EditText.setText(str_APaterno);

        obj_EditText = (EditText) findViewById(R.id.edt_amaterno);
        obj_EditText.setText(str_AMaterno);

        obj_EditText = (EditText) findViewById(R.id.edt_nombres);
        obj_EditText.setText(str_Nombres);

        spn = (Spinner) findViewById(R.id.spn_tipo_practicante);
        spn.setSelection(Spn_Get_Select_Position(str_Tipo_Practicante));

        spn = (Spinner) findViewById(R.id.spn_sexo);
        spn.setSelection(Spn_Get_Select_Position(str_Sexo));

        spn = (Spinner) findViewById(R.id.spn_tipo_doc);
        spn.setSelection(Spn_Get_Select_Position(str_TipoDoc));

        obj_EditText = (EditText) findViewById(R.id.edt_numero_doc);
        obj_EditText.setText(str_NumeroDoc);

        obj_EditText = (EditText) findViewById(R.id.edt_fecha_nac);
        obj_EditText.setText(str_FechaNac);
        // Text and tag get the same value, so the date shows in yyyyMMdd here rather than the
        // picker's day-month-year form.
        obj_EditText.setTag(str_FechaNac);

        obj_EditText = (EditText) findViewById(R.id.edt_email);
        obj_EditText.setText(str_Email);

        obj_EditText = (EditText) findViewById(R.id.edt_fono1);
        obj_EditText.setText(str_Fono1);

        obj_EditText = (EditText) findViewById(R.id.edt_fono2);
        obj_EditText.setText(str_Fono2);

        ImageView img = (ImageView) findViewById(R.id.imageView3);
        // The rnd parameter makes each photo URL differ down to the second, so a copy cached under
        // an earlier URL is not reused.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd;HH:mm:ss");
        new Kmg_Ficha.DownloadImageTask(img)
                .execute(str_Dominio + "imagenes/" + usuario_codigo + ".jpg?" + "rnd=" + sdf.format(new Date()));

    }

    /**
     * Returns the index of the first tag code equal to str_Select; an empty or unmatched value
     * gives 0. Tag "A;B;C;" with "C" gives 2.
     */
    public int Spn_Get_Select_Position(String str_Select){
        int var_Position = 0;
        if (str_Select.compareTo("") != 0) {
            String[] valores = spn.getTag().toString().split(";");
            for (int i = 0; i < valores.length; i++) {
                if (valores[i].toString().compareTo(str_Select) == 0) {
                    var_Position = i;
                    break;
                }
            }
        }
        return var_Position;
    }

    /**
     * Null until Aceptar creates a dialog.
     */
    public void Detener_Barra_Proceso() {
        if (pbarProgreso != null) {
            pbarProgreso.cancel();
            pbarProgreso.dismiss();
        }
    }

    /**
     * var_Salir is final so the click listener can read it; true finishes the screen once OK is
     * pressed.
     */
    public void Mostrar_Mensaje(String str_Mensaje, final boolean var_Salir) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Kmg_Ficha.this);

        alertDialogBuilder.setTitle("Ficha");
        alertDialogBuilder.setMessage(str_Mensaje);

        alertDialogBuilder.setPositiveButton("Aceptar",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                if (dialog != null) {
                    dialog.cancel();
                    dialog.dismiss();
                }
                if (var_Salir){
                    finish();
                    onDestroy();
                }
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Fetches one image URL off the UI thread; on any failure it logs and returns null.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String str_Url = urls[0];
            Bitmap bitmapMiniatura = null;
            Log.i("PIC", "IMG=" + str_Url);

            try {
                InputStream in = new java.net.URL(str_Url).openStream();
                bitmapMiniatura = BitmapFactory.decodeStream(in);
                in.close();

            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmapMiniatura;
        }

        /**
         * A null result leaves the current image as it is. The bitmap goes both to imageView3
         * found again and to the stored bmImage, which Colocar_Valores passes as that same view.
         */
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                try {

                    ImageView img = (ImageView) findViewById(R.id.imageView3);
                    img.setImageBitmap(result);

                    bmImage.setImageBitmap(result);


                } catch (Exception e) {
                }

            }
        }
    }

}
