/*
 * Composes a message and stores it in the MENSAJE table of BaseKmg.db. The destination comes from
 * a three-item spinner. Adjuntar opens an image chooser under request code 200, and
 * onActivityResult turns the picked Uri into a file path in edt_adjunto. Guardar reads the fields,
 * inserts the row under a timestamp codigo and closes the screen.
 */
package com.ixralin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Kmg_Mensaje_Crear extends Activity {
	
	String str_Ruta_Carpeta = "";
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        setContentView(R.layout.kmg_mensaje_crear);
        
        // No trailing slash here, which is why Guardar prepends "/" to the database name.
        str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath();
        
		Spinner spinner = (Spinner) findViewById(R.id.spn_destino);
		// Split on ';' into the three spinner choices; the first is preselected.
		String str_Lista = "Instructor;Practicante;Administrado" ;
		String[] str_elementos = str_Lista.split(";");
		
		ArrayAdapter<String> _adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, str_elementos);
		_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		spinner.setAdapter(_adapter);
		spinner.setSelection(0);
		
		
    }

	 
	 
	public void Adjuntar( View v ) {
	    
		showFileChooser();
	
	}
		
		
	 private void showFileChooser() {

		    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		    intent.addCategory(Intent.CATEGORY_OPENABLE);
		    intent.setType("image/*");
		      
		    try {
		      
		    	// Request code 200 is the only code onActivityResult acts on.
		    	startActivityForResult( Intent.createChooser(intent, "Select a File to Upload"), 200 );
		      
		    } catch (ActivityNotFoundException ex) {
		      
		    	Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
		    
		    }

	}	 
		    
	 
	 
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 
		// Other request codes and cancelled picks leave edt_adjunto unchanged.
		switch (requestCode) {

			case 200:

				if (resultCode == RESULT_OK) {
		          
					Uri uri = data.getData();
					// The text field, not the Uri, is what Guardar stores as adjunto, so a
					// fallback Uri string is stored as is.
					String path = getRealPathFromURI(this, uri);
					
					EditText edt_adjunto = (EditText) this.findViewById(R.id.edt_adjunto);
					edt_adjunto.setText(path);
		          
				}
		          
			break;
		
		}
	 
	}
		 
		 
	 
	     /**
	      * Resolves a content Uri to the file path in its DATA column. A provider with no such
	      * column, no cursor or no row gives the Uri itself. The cursor is closed in every case.
	      */
	     public String getRealPathFromURI( Context context, Uri contentUri) {
		 
		    	Cursor cursor = null;
		    	
		    	try { 
		    		String[] proj = { MediaStore.Images.Media.DATA };
		    		cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		    		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    		// The result of moveToFirst is not checked; an empty cursor makes getString
		    		// throw, and the catch then returns the Uri.
		    		cursor.moveToFirst();
		    		return cursor.getString(column_index);
		         } catch (Exception e) {
		        	return contentUri.toString();
		         } finally {
		      	    if (cursor != null) {
		      	      	cursor.close();
		      	    }
		         }
	     }
	 
	     
	     
    public void Guardar( View v ) { 
	 	
      	 
      	final EditText edt_titulo; 
      	final EditText edt_texto;
      	final EditText edt_adjunto;
      	final Spinner spn_destino;
      	final String str_Codigo_registro;
      	final String str_Titulo;
      	final String str_Texto;
      	final String str_Adjunto;
      	final String str_Destino;
      	
      	
		edt_titulo = (EditText) this.findViewById(R.id.edt_titulo);
	    edt_texto = (EditText) this.findViewById(R.id.edt_texto);	    
	    edt_adjunto = (EditText) this.findViewById(R.id.edt_adjunto);
	    spn_destino = (Spinner) this.findViewById(R.id.spn_destino);
        // Timestamp with one-second resolution used as the row codigo; saves in the same second
        // share it.
        str_Codigo_registro = "" +  new SimpleDateFormat("yyyyMMdd_HH:mm:ss").format(new Date()) + "";
      	        
		 	str_Titulo = edt_titulo.getText().toString();
		 	str_Texto = edt_texto.getText().toString();
		 	str_Adjunto = edt_adjunto.getText().toString();
		 	str_Destino = spn_destino.getSelectedItem().toString();
			        
		 	
          SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "/BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE );
          // Bound parameters store quotes in the title, text or path exactly as typed.
          db.execSQL("insert into MENSAJE  (codigo, titulo, texto, adjunto, destino) values ( ?, ?, ?, ?, ? )",
          new Object[] { str_Codigo_registro, str_Titulo, str_Texto, str_Adjunto, str_Destino } );
          db.close();

          Mostrar_Mensaje("Mensaje Guardado");
          
          // Closes the screen right after the insert, so each press of Guardar saves one message.
          this.finish();
          onDestroy();
          
          
    }   
   


    public void Volver( View v ){
    	
		this.finish();
		onDestroy();

    }
	
    
      
    public void Mostrar_Mensaje(String mensaje) {	
  		
    	Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
    		
	}
	
    
   
}
