/*
 * Lists the stored messages. Llenar_listview opens BaseKmg.db in the external storage root and
 * reads the codigo and titulo columns of MENSAJE into two index-aligned arrays. The inner
 * MiAdapter reads those activity fields to draw one styled, numbered TextView per message, with
 * the message code kept in the view tag. onCreate must set str_Ruta_Carpeta before it calls
 * Llenar_listview, because the database path is built from it. When no rows come back, the list is
 * cleared and a toast is shown.
 */
package com.ixralin;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class Kmg_Mensaje_Listar extends  Activity {


    ListView listview1;

    /**
     * The message code and the numbered title at the same index come from the same MENSAJE row.
     * Both arrays stay null until a query returns rows.
     */
    String[] arr_Elementos1;
    String[] arr_Elementos2;
    int[] arr_ObjListview = {0};

    String str_Ruta_Carpeta = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.kmg_mensaje_listar);


        // Folder path with a trailing slash, so the database file name can be appended directly.
        str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

        //*******************************************************************************
        //***********************************LISVIEW*************************************
        //*******************************************************************************
        listview1 =(ListView)findViewById(R.id.listView1);
        listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // The list is filled once, when the screen is created.
        Llenar_listview();

    }

    public void Llenar_listview(){

        try{

            SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db",null,SQLiteDatabase.OPEN_READWRITE);
            Cursor c = db.rawQuery(" Select codigo, titulo from MENSAJE ", null);

            String strCodigo = "";
            String strTitulo = "";

            int i1 = 0;

            // Each row appends its value plus a semicolon. Two rows with codes 7 and 9 and titles
            // Hola and Adios give "7;9;" and "1.- Hola;2.- Adios;". The counter makes the
            // numbering start at 1.
            while (c.moveToNext()){

                i1 ++;
                strCodigo += c.getString(0) + ";";
                strTitulo += i1 + ".- " +  c.getString(1) + ";";
            }

            c.close();
            db.close();

            // strCodigo gains at least one semicolon per row, so it is empty only when the query
            // returned nothing.
            if (strCodigo.compareTo("") != 0){

                // split drops the trailing empty piece, so "7;9;" yields two elements. The arrays
                // stay aligned only while no code or title contains a semicolon.
                arr_Elementos1 = strCodigo.split(";");
                arr_Elementos2 = strTitulo.split(";");

                MiAdapter ObjMiAdapter = new MiAdapter(this);
                listview1.setAdapter(ObjMiAdapter);

            }else{
                // Removing the adapter clears any rows left from an earlier fill.
                listview1.setAdapter(null);
                Toast.makeText(Kmg_Mensaje_Listar.this, " No se encontraron registros ", Toast.LENGTH_SHORT).show();
            }

        }catch (Exception ex){
            // Any failure to open or query the database ends here. Its message appears in a long
            // toast and the list is left as it was.
            Toast.makeText(Kmg_Mensaje_Listar.this, " Error  " + ex.getMessage() , Toast.LENGTH_LONG).show();
        }

    }

    public class MiAdapter extends BaseAdapter{

        private Context mContext;

        public MiAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            // Before a successful fill the array is null, so the list reports zero rows.
            if (arr_Elementos1 == null){
                return 0;
            }else{
                return arr_Elementos1.length;
            }
        }

        /**
         * No item object or id is supplied; the message code travels in each row view's tag
         * instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        //---returns a TextView---
        public View getView(int position, View convertView, ViewGroup parent) {

            // The display width becomes the minimum row width, so each new row spans the screen.
            int largo = (getWindowManager().getDefaultDisplay().getWidth());

            TextView textView;

            // Styling is applied only when a new TextView is built. A recycled view keeps its
            // styling and gets only its tag and text replaced below.
            if (convertView == null) {
                textView = new TextView(mContext);
                textView.setTextSize(19);
                textView.setBackgroundResource(R.drawable.style_boton);
                textView.setTextColor(Color.rgb(250, 180, 50));
                textView.setPadding(16, 16, 6, 16);
                textView.setMinWidth(largo);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setGravity(Gravity.LEFT);

            } else {
                textView = (TextView) convertView;
            }

            // Tag and text come from the same index, so the tag holds the codigo of the title
            // shown.
            textView.setTag(arr_Elementos1[position]);
            textView.setText(arr_Elementos2[position]);
            return textView;

        }
    }

    public void Volver(View v1) {

        this.finish();
        this.onDestroy();

    }

}
