/*
 * Shows every stored field of one grade row from CALIFICACIONES, picked by the codigo extra that
 * Kmg_Calificaciones1 sends when a row is tapped.
 */
package com.ixralin;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

//Principal
public class Kmg_Calificaciones2 extends Activity{
String str_Ruta_Carpeta = "";
String codigo = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.kmg_calificaciones2);
    str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";

    Bundle bundle = this.getIntent().getExtras();
    // Without the extra, codigo stays empty and the query below matches only a row whose codigo is
    // empty.
    if(getIntent().getStringExtra("codigo")!=null){
      codigo = bundle.getString("codigo");
    }
    Buscar_Datos();
  }
  //Obtener datos
  private void Buscar_Datos(){
    SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
    String Sql = " Select  nombre, anterior_total, anterior_error, anterior_nota, grado_total, grado_erro, grado_nota, nota_final from CALIFICACIONES where codigo = ?";
    // The code is bound as a parameter. Only the first match is shown, with the selected columns
    // mapped in order onto the eight text views; with no match, the views keep their layout text.
    Cursor c = db.rawQuery(Sql, new String[]{codigo} );
    if (c.moveToFirst()) {
      ((TextView)(findViewById(R.id.txt_nombre))).setText(c.getString(0));
      ((TextView)(findViewById(R.id.txt_total_anterior))).setText(c.getString(1));
      ((TextView)(findViewById(R.id.txt_error_anterior))).setText(c.getString(2));
      ((TextView)(findViewById(R.id.txt_nota_anterior))).setText(c.getString(3));
      ((TextView)(findViewById(R.id.txt_grado_total))).setText(c.getString(4));
      ((TextView)(findViewById(R.id.txt_grado_error))).setText(c.getString(5));
      ((TextView)(findViewById(R.id.txt_grado_nota))).setText(c.getString(6));
      ((TextView)(findViewById(R.id.txt_nota_final))).setText(c.getString(7));
    }
    c.close();
    db.close();
  }
  //Volver
  public void Volver(View v){
    // Closes this screen and returns to the list.
    finish();
    this.onDestroy();
  }
}
//Fin principal
