/*
 * Holds process-wide settings in a lazily created singleton and reads or advances values kept in
 * the GLOBAL table of BaseKmg.db on external storage. The getters and setters only keep strings in
 * memory. The database methods each open the file, query GLOBAL and close it again. The id methods
 * read a counter, add one, write it back and return it, so each call hands out the next number.
 */
package com.ixralin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.Button;

public class kmg_Global {
	  private static kmg_Global instance;
	  String str_VersionAPP      = "25";
	  String str_Dominio   	    = "";
	  String str_Nombre_Imagen  = "";
	  String str_Observacion    = "";
	  
	  private kmg_Global(){}
	
	  /**
	   * Synchronized so that callers on different threads still share one instance.
	   */
	  public static synchronized kmg_Global getInstance(){
	    if(instance==null){
	      instance=new kmg_Global();
	      
	    }
	    return instance;
	  }
	
	  public void set_VersionAPP(String str_VersionAPPW){
		  str_VersionAPP = str_VersionAPPW;
	  }

	  public String get_VersionAPP(){
		  return str_VersionAPP;
	  }  	  
	  
	  public void set_Nombre_Imagen(String str_Nombre_ImagenW){
		  str_Nombre_Imagen = str_Nombre_ImagenW;
	  }

	  public String get_Nombre_Imagen(){
		  return str_Nombre_Imagen;
	  }	  
	  
	  
	  public void set_Observacion(String str_ObservacionW){
		  str_Observacion = str_ObservacionW;
	  }

	  public String get_Observacion(){
		  return str_Observacion;
	  }	  
	  

	  public void Set_Style_Boton1(Context context_Aplicacion, Button btnW){
		  // setTextSize with a bare float uses scaled pixels, so this sets 20sp.
		  btnW.setTextSize(20);
		  btnW.setBackgroundResource(R.drawable.style_boton);		  
	  }	  
	  

	  
      public String get_Dominio(){
          String str_Dominio 	= "";
          String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" ;
          SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null, SQLiteDatabase.OPEN_READONLY);
          Cursor c = db.rawQuery("select Servidor from GLOBAL ", null);
          if (c.moveToFirst()) {
              str_Dominio = c.getString(0);
          }
          c.close();
          db.close();
          return "https://"+str_Dominio+"/smartphone/";
      }        
	  
	  
	  
      public String get_orden_tecnica(){
          String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" ;
          String str_orden_tecnica = "";
          SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null, SQLiteDatabase.OPEN_READONLY);
          Cursor c = db.rawQuery("select orden_tecnica from GLOBAL ", null);
          if (c.moveToFirst()) {
        	  str_orden_tecnica = c.getString(0);
          }
          c.close();
          db.close();
          return str_orden_tecnica;
      }	        
      
      
	  public Integer get_MaxIDSincronizar(){
		  String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" ;
		  Integer maxid_sincronizar = 0;
          SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null, SQLiteDatabase.OPEN_READWRITE);
          // max() returns one row even over an empty table, so moveToFirst finds a row here.
          Cursor c = db.rawQuery("select max(maxid_sincronizar)  from GLOBAL ", null);
          if (c.moveToFirst()) {
        	  maxid_sincronizar = c.getInt(0);
          }
          c.close();
          maxid_sincronizar = maxid_sincronizar+1;
          // The new value is written back before it is returned: a stored 41 returns 42 and leaves
          // 42, so the next call yields 43.
          db.execSQL("update GLOBAL set maxid_sincronizar="+maxid_sincronizar);
          db.close();		  
		  return maxid_sincronizar;
	  }
	  

	  
      public String get_MaxIDExamen(){
		  String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" ;
		  Integer maxid_examen = 0;
		  String str_imei = "";
          SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null, SQLiteDatabase.OPEN_READWRITE);
          Cursor c = db.rawQuery("select maxid_examen, imei  from GLOBAL ", null);
          if (c.moveToFirst()) {
        	  maxid_examen = c.getInt(0);
        	  str_imei     = c.getString(1);
          }
          c.close();
          maxid_examen = maxid_examen+1;
          db.execSQL("update GLOBAL set maxid_examen="+maxid_examen);
          db.close();		  
		  // Prefixes the counter with the stored imei column, so imei X and a stored 7 give "X-8"
		  // and leave 8 in the table.
		  return str_imei+"-"+maxid_examen;
      }	  

      
      public String get_MaxIDOCompra(){
		  String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" ;
		  Integer maxid_ocompra = 0;
		  String str_imei = "";
          SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db",null, SQLiteDatabase.OPEN_READWRITE);
          Cursor c = db.rawQuery("select maxid_ocompra, imei  from GLOBAL ", null);
          if (c.moveToFirst()) {
        	  maxid_ocompra = c.getInt(0);
        	  str_imei      = c.getString(1);
          }
          c.close();
          maxid_ocompra = maxid_ocompra+1;
          db.execSQL("update GLOBAL set maxid_ocompra="+maxid_ocompra);
          db.close();		  
		  // Same read, increment and write as get_MaxIDExamen, applied to maxid_ocompra and
		  // returned as imei, a dash and the new number.
		  return str_imei+"-"+maxid_ocompra;
      }	        
}
