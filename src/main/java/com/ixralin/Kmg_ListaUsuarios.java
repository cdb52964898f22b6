/*
 * Lists PRACTICANTES rows from BaseKmg.db at the external storage root, filtered live by the text
 * in edt_titulo, and opens Kmg_OperacionesUsuario for a tapped row with its codigo and nombre.
 * Llenar_listview fills the parallel arrays arr_Elementos1 and arr_Elementos2, and MiAdapter turns
 * them into rows tagged "codigo;nombre". A photo flow shares str_Nombre_Archivo. Captura stores
 * the name in the global table and starts the camera; onActivityResult reads the name back,
 * rotates the photo by its EXIF tag, shrinks and rewrites it, and queues a sincronizar row;
 * Envio_IMAGEN uploads the file and deletes it on success.
 */
package com.ixralin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Kmg_ListaUsuarios extends Activity {

	ListView listview1;
	/**
	 * Semicolon-joined codigo values and, on the next field, nombre values, rebuilt from scratch
	 * on every Llenar_listview call.
	 */
	String str_Elementos1 = "";
	String str_Elementos2 = "";
	/**
	 * Parallel arrays split from the two strings above; index i of each belongs to the same
	 * database row and to list position i.
	 */
	String[] arr_Elementos1; 
	String[] arr_Elementos2; 
	String Auxiliar = ""; 
	String codigo_usuario = "";
	int[] arr_ObjListview = { 0 };
	View FilaActual = null;
	/**
	 * External storage root with a trailing slash, set in onCreate; the database and image file
	 * names are appended to it directly.
	 */
	String str_Ruta_Carpeta = "";
	/**
	 * Current image file name including ".jpg", shared by capture, result handling, the
	 * sincronizar insert, the upload and the delete.
	 */
	String str_Nombre_Archivo = ""; 
	String Fecha = "";
	String Hora = "";
	kmg_Global Instancia = kmg_Global.getInstance(); 
	/**
	 * Detener_Barra_Proceso dismisses this dialog only when it is non-null.
	 */
	ProgressDialog pbarProgreso = null;
	/**
	 * Base URL from kmg_Global; "kmg_upload.jsp" is appended with no separator, so the value must
	 * carry its own trailing slash.
	 */
	String str_Dominio = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kmg_lista_usuarios);
        
        this.setTitle("Practicantes"); 
        str_Dominio = kmg_Global.getInstance().get_Dominio();
        // The trailing slash lets later code write str_Ruta_Carpeta + "BaseKmg.db" without adding
        // a separator.
        str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        
    	EditText edt_titulo;
        edt_titulo = (EditText) this.findViewById(R.id.edt_titulo);
        
        Teclado_Ocultar(edt_titulo);
        
        // Each edit re-runs the full query, so the list always matches the current text as a
        // substring of nombre.
        edt_titulo.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            	Llenar_listview(); 
            
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            }
        });

    	
        listview1 = (ListView) this.findViewById(R.id.listView1);
        
        // The row's tag, set in MiAdapter.getView, carries "codigo;nombre"; the adapter's getItem
        // returns null, so the tag is the only source of the row data.
        listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	Operaciones_Usuario(view.getTag().toString());
            }
        });

        // With the field still empty the pattern is "%%", which matches every non-null nombre.
        Llenar_listview();
        
        Teclado_Ocultar(listview1); 

    }

    
    
    
         
    /**
     * Expects "codigo;nombre"; for the tag "12;Ana" it passes usuario_codigo "12" and
     * usuario_nombre "Ana". A name containing ';' is cut at the first ';'.
     */
    public void Operaciones_Usuario(String Dato ){
    	
    	
    	String[] str_Valores = Dato.split(";");
    	
    	Bundle bundle1 = new Bundle();                       //Pasar Codigo al activity
    	bundle1.putString("usuario_codigo", str_Valores[0]);
    	bundle1.putString("usuario_nombre", str_Valores[1]);
    	
    	Intent intent = new Intent(this, Kmg_OperacionesUsuario.class );
    	intent.putExtras(bundle1);
    	startActivity(intent) ;
    
    }

    
   
    public void Agregar_Alumno( View view  ){
    	
    	Intent intent = new Intent(this, Kmg_AgregarUsuario.class );
    	startActivity(intent);
    	
    }
    
  

    /**
     * Opens the database on each call, binds the filter text as a LIKE parameter between
     * wildcards, and joins the results into the two strings. It then either installs a fresh
     * adapter or clears the list and shows a toast. Any failure, such as a missing database file,
     * ends in an error toast.
     */
    public void Llenar_listview(){
	
		try {
			
			EditText edt_titulo;
			edt_titulo = (EditText) this.findViewById(R.id.edt_titulo);
			String str_Valor_Titulo= edt_titulo.getText().toString();
			
			SQLiteDatabase db = SQLiteDatabase.openDatabase( str_Ruta_Carpeta + "BaseKmg.db" , null, SQLiteDatabase.OPEN_READWRITE );
			
			String str_Query =  " Select codigo, nombre from PRACTICANTES " ;
			String str_Where = " Where nombre like ?";
			String str_Sorted = " Order By nombre";
			
			// The filter is bound as a parameter, so quotes in it do not alter the SQL; '%' and
			// '_' typed by the user still act as LIKE wildcards.
			Cursor c = db.rawQuery(str_Query + str_Where + str_Sorted, new String[] { "%" + str_Valor_Titulo + "%" });
			
			str_Elementos1 = "";
			str_Elementos2 = "";
			
			while (c.moveToNext()) {
				// The later split relies on no codigo or nombre containing ';'; a null column is
				// appended as the text "null".
				str_Elementos1 += c.getString(0) + ";";           // codigo 
				str_Elementos2 += c.getString(1) + ";";           // nombre  
			}
			
			c.close();
			db.close();
			
			// An empty string means the cursor had no rows. With rows, "3;7;" splits to ["3","7"]
			// because split drops the trailing empty element.
			if ( str_Elementos1.compareTo("") != 0  ) {
			
				arr_Elementos1 = str_Elementos1.split(";");
				arr_Elementos2 = str_Elementos2.split(";");    // Lista a mostrar 
				listview1.setAdapter(new MiAdapter(this));
			
			} else {
		
				listview1.setAdapter(null);
				Toast.makeText(this," No se encontraron registros ", Toast.LENGTH_SHORT).show();
			
			}
		
		} catch (Exception e) {
		
			Toast.makeText(this, " Error  " + e.getMessage(), Toast.LENGTH_LONG).show();
		
		}
  	
    }
	
	
	  /**
	   * Builds one TextView per row from the activity's arrays; its row count reads arr_Elementos1
	   * directly, so the arrays must be replaced before setAdapter is called.
	   */
	  public class MiAdapter extends BaseAdapter {

		  private Context mContext;
  
	
		  public MiAdapter(Context c) {
			  mContext = c;
		  }

		  public int getCount() {
			  // Guards the first fill, before Llenar_listview has assigned the array.
			  if ( arr_Elementos1 == null) return 0; 
			  return arr_Elementos1.length ;
		  }

		  public Object getItem(int position) {
			  return null;
		  }

		  public long getItemId(int position) {
			  return 0;
		  }

		  public View getView(int position, View convertView, ViewGroup parent) {
		
			  // Used as the minimum width so each row spans the full screen.
			  int Ancho_Pantalla = getWindowManager().getDefaultDisplay().getWidth();
		
			  TextView textView;
		
			  // Recycled views already carry the styling, so only the tag and text are reset for
			  // the new position.
			  if (convertView == null) {  // if it's not recycled, initialize some attributes
				  textView = new TextView( mContext );
				  textView.setTextSize(19);
				  textView.setBackgroundResource(R.drawable.style_boton);
				  textView.setTextColor( Color.rgb(250, 180, 50) );
				  textView.setPadding(16,16, 6,16);
				  textView.setMinWidth(Ancho_Pantalla);
				  textView.setTypeface(null, Typeface.BOLD );
				  textView.setGravity( Gravity.LEFT  );
			  } else {
				  textView = (TextView) convertView;
			  }
			 
			  // The tag is what the item click handler splits in Operaciones_Usuario.
			  textView.setTag( arr_Elementos1[position] + ";" + arr_Elementos2[position] );
			  textView.setText( arr_Elementos2[position] );
			
			  return textView;
		  }	
	
	
	  }  
	
    
    /**
     * View click handler that re-runs the query with the current filter text.
     */
    public void Llenar_Indice( View v) {
    	
    	Llenar_listview();
    	
    }

	
	public void Volver( View v ){
		
		this.finish();
		onDestroy();
	
	}
    
    
	
	
	
	/**
	 * Records the name in the database before starting the camera, because onActivityResult reads
	 * the name back from there rather than from the field. The camera writes its image into the
	 * pre-created file through EXTRA_OUTPUT.
	 */
	public void Captura( String _Nombre_Archivo ) {
		
		str_Nombre_Archivo = _Nombre_Archivo + ".jpg"; 
		
		Guardar_Nombre_Imagen( str_Nombre_Archivo );
		   
		File archivoImagen = new File(str_Ruta_Carpeta + str_Nombre_Archivo);
		
		if (!archivoImagen.exists()) {
			try {
				archivoImagen.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	 

	    try {
	    	
			Uri outputFileUri = Uri.fromFile(archivoImagen);
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			// Request code 0; onActivityResult checks only resultCode, not this code.
			this.startActivityForResult(cameraIntent, 0 );
		
	    } catch (OutOfMemoryError e) {
	    
	    	Mostrar_Mensaje( "Error Capturar Bitmap \n" + e.getMessage() );
	    
	    }
		
	}

	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 
		  // Only RESULT_OK is handled; a cancelled capture leaves the empty file created by
		  // Captura in place.
		  if (resultCode == RESULT_OK) {
		          
			  str_Nombre_Archivo = Consultar_Nombre_Imagen(); 
			  
			  int orientation = 0;
			
			    try {
			    	
			        ExifInterface exif = new ExifInterface(str_Ruta_Carpeta + str_Nombre_Archivo );
			    
			        // A missing tag yields ORIENTATION_NORMAL; if reading fails, orientation stays
			        // 0, and rotateBitmap's default branch returns the bitmap unchanged.
			        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			       
			    }
			    
			    catch (IOException e) {
			    
			    	e.printStackTrace();
			    
			    }
			
			  Bitmap bm = null;
			  File archivoImagen = new File(str_Ruta_Carpeta + str_Nombre_Archivo );
			
			    if(archivoImagen.exists()) {
			    
			    	try {
			    	
			    		bm = BitmapFactory.decodeFile(archivoImagen.getAbsolutePath());
			    	
			    	} catch(OutOfMemoryError e) {
			    	
			    		 try{
			    			 
			    			 BitmapFactory.Options options = new BitmapFactory.Options();
			    			 // Retries at inSampleSize 2, which halves each dimension and so needs
			    			 // about a quarter of the memory.
			    			 options.inSampleSize = 2;
			    			 bm = BitmapFactory.decodeFile(archivoImagen.getAbsolutePath(), options);
			    			 
			    		 } catch (Throwable ex) { 
			    			 Mostrar_Mensaje( "Error Memoria Bitmap \n" + ex.getMessage() );		
			    			 bm = null;
			    		 }
			    	
			    	}
			 
			    // Returns null when bm is null or rotation runs out of memory; the
			    // NullPointerException that follows on the next lines is caught by the outer catch
			    // and shown as a message.
			    Bitmap rotatedBitmap = rotateBitmap(bm, orientation);
				    
			    
			    try {
				       
			    	  Double valor_ancho = Double.valueOf(rotatedBitmap.getWidth() );
			    	  Double valor_alto = Double.valueOf(rotatedBitmap.getHeight());
				    
			    	  // The landscape target width is 400 and the portrait or square target width
			    	  // is 300; factor maps width to that value and keeps the aspect ratio. A
			    	  // 3000x4000 photo becomes 300x400 and a 4000x3000 one becomes 400x300. A
			    	  // 200x100 photo is enlarged to 400x200.
			    	  int maximo = valor_ancho > valor_alto ? 400 : 300;
				    
			    	  Double factor = ( maximo / valor_ancho);
				         
			    	  Bitmap mapaEscalado = Bitmap.createScaledBitmap(rotatedBitmap, (int)(factor * valor_ancho), (int)(factor * valor_alto), true);
				       
			    	  // Same path as the camera output, so the scaled JPEG replaces the original
			    	  // file.
			    	  File file = new File(str_Ruta_Carpeta + str_Nombre_Archivo);
				      
			    	  try {
				        	
			    		  file.createNewFile();
				         
			    	  } catch (IOException e) {
				         
			    		  Mostrar_Mensaje( "Error Guardar Bitmap \n" + e.getMessage() );		
				         
			    	  }
				        	
			    	  FileOutputStream fout = null;
				        
			    	  try {
				        	
			    		  fout = new FileOutputStream(file);
				         
			    	  } catch  (FileNotFoundException e) {
				         
			    		  Mostrar_Mensaje( "Error Abrir Bitmap \n" + e.getMessage() );		
				         
			    	  }
				         
			    	  // Quality 100, so the size reduction comes only from the smaller dimensions.
			    	  mapaEscalado.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				      
			    	  try {
				         
			    		  fout.close();
				         
			    	  } catch (IOException e) {
				         
			    		  Mostrar_Mensaje( "Error Comprimir Bitmap \n" + e.getMessage() );   
				         
			    	  }

				        
			      } catch (Exception e) {
				         
			    	  Mostrar_Mensaje( "Error Captura Bitmap \n" + e.getMessage() );
				    
			      }
			
			    }
			    
			    // Runs on every RESULT_OK, even when the image file was not found.
			    Inicio_Envio();	
			    
		  }
		  
	 }
	 
	 
	 /**
	  * Maps an EXIF orientation value to a matrix. NORMAL and unknown values return src itself;
	  * otherwise src is recycled after the new bitmap is built, so callers must use only the
	  * returned bitmap. On OutOfMemoryError it returns null and src stays usable.
	  */
	 public static Bitmap rotateBitmap(Bitmap src, int orientation ){
		 
		    Matrix matrix = new Matrix();
		    
		    switch (orientation) {  
		    
		        case ExifInterface.ORIENTATION_NORMAL:  
		            return src;  
		        
		        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:  
		            matrix.setScale(-1, 1);  
		        break;  
		        
		        case ExifInterface.ORIENTATION_ROTATE_180:  
		            matrix.setRotate(180);
		        break;
		        
		        case ExifInterface.ORIENTATION_FLIP_VERTICAL:  
		            // A 180° turn followed by a horizontal mirror gives a vertical mirror.
		            matrix.setRotate(180);  
		            matrix.postScale(-1, 1);
		        break;
		       
		        case ExifInterface.ORIENTATION_TRANSPOSE:  
		            // A 90° turn followed by a mirror gives the transpose; TRANSVERSE below uses
		            // -90° in the same way.
		            matrix.setRotate(90); 
		            matrix.postScale(-1, 1);
		        break;
		     
		        case ExifInterface.ORIENTATION_ROTATE_90:  
		            matrix.setRotate(90);  
		        break;
		     
		        case ExifInterface.ORIENTATION_TRANSVERSE:  
		            matrix.setRotate(-90);  
		            matrix.postScale(-1, 1);
		        break;
		     
		        case ExifInterface.ORIENTATION_ROTATE_270:
		            matrix.setRotate(-90);
		        break;
		     
		        default:
		            return src;
		    
		    }
		    
		    
		    try {
		    	
		    	Bitmap bmRotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		    	
		    	src.recycle();
		    	
		    	return bmRotated;
		       
		    } catch (OutOfMemoryError e) {
		    
		    	e.printStackTrace();
		        return null;
		    
		    }
		
	}
	
	 
	 /**
	  * Sets the bitmap column on every row of global. The name is spliced into the SQL text, so it
	  * must not contain a single quote.
	  */
	 public void Guardar_Nombre_Imagen( String str_Nombre_Imagen ) {
		 
			SQLiteDatabase db = SQLiteDatabase.openDatabase( str_Ruta_Carpeta + "BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
			db.execSQL("update global set bitmap='" + str_Nombre_Imagen + "'"  );	
			db.close();
		
	 } 
	 
	 
	 /**
	  * Returns bitmap from the first row of global, or "" when the table is empty.
	  */
	 public String Consultar_Nombre_Imagen (){
		 
		String str_Nombre = "";
			
		SQLiteDatabase db = SQLiteDatabase.openDatabase( str_Ruta_Carpeta + "BaseKmg.db" , null, SQLiteDatabase.OPEN_READONLY );
		Cursor c = db.rawQuery("select bitmap from global ", null);
		
			if (c.moveToFirst() == true) {
				 str_Nombre = c.getString(0);
			} 	
		
		c.close();
		db.close();
			
		return str_Nombre; 
	 
	 }	 
	 
	 
	 
		
	/**
	 * Queues the current image for sync by delegating to Guardar_Imagen.
	 */
	public void Inicio_Envio() {
		
		Guardar_Imagen(); 		
	
	}	
	
	
	
	 private void Guardar_Imagen() {  
		  
		  // Timestamp with one-second resolution used as the sincronizar codigo; two captures in
		  // the same second get the same value.
		  String str_Codigo_registro = "" + new SimpleDateFormat("yyyyMMdd_HH:mm:ss").format(new Date()) + "";
		  
		  String str_Ruta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		  
		  // Strips every ".jpg" from the name, so "15.jpg" gives id_temporal "15".
		  codigo_usuario = str_Nombre_Archivo.replace(".jpg", "");
		  SQLiteDatabase db = SQLiteDatabase.openDatabase( str_Ruta + "BaseKmg.db" , null, SQLiteDatabase.OPEN_READWRITE ); 
		  db.execSQL("insert into sincronizar (codigo, transaccion, url, estado, id_temporal) values ('" 
		  + str_Codigo_registro + "', 'guardar_imagen','" + str_Nombre_Archivo + "','Noenviado','" + codigo_usuario + "');" );    
		  db.close();
		  
		  Mostrar_Mensaje("Fotografia Guardada");
	  
	} 
	 
	
	 /**
	  * Deletes the current image file; the delete result is ignored and exceptions are swallowed.
	  */
	 public void Borrar_Archivo() {
		 
		    try {
				 
				File ArchivoEnviar = new File(str_Ruta_Carpeta + str_Nombre_Archivo);
				ArchivoEnviar.delete();
				
			 } catch (Exception e) { }
	
	 }
	
	
	 public void Detener_Barra_Proceso(){
		 
		if ( pbarProgreso != null ) {
			pbarProgreso.cancel();
			pbarProgreso.dismiss();
		}
		
	}

	 /**
	  * Returns true as soon as any reported network is CONNECTED, and false when the service or
	  * the list is unavailable.
	  */
	 public boolean VerificaConexion() {
		 
	    	ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	        if (connectivityManager != null) {
	            
	        	NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
	            
	        	if (networkInfo != null) {
	            
	        		for (int i = 0; i < networkInfo.length; i++) {
	            
	            		if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
	            			return true;
	            		}
	            
	        		}
	        
	        	}
	      
	        }
	    
	        return false;
		
	  }
	
		
	public void Teclado_Ocultar( View v ){
		  
		// Requesting and then clearing focus before hiding takes the field out of editing while
		// the keyboard is closed for its window.
		v.requestFocus();
		v.clearFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

	}
	  
	  
	public void Teclado_Mostrar( View v ){
	  		
	    v.requestFocus();
	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);

	  }  
	
	
	 public void Mostrar_Mensaje(String mensaje) {	
		
		 Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
	    	
	 }
		 

	  /**
	   * Posts the current image as multipart/form-data to str_Dominio + "kmg_upload.jsp". It
	   * returns "OK", the status message of a refused upload or the exception text, and onPostExecute deletes the local file only on "OK".
	   */
	  private class Envio_IMAGEN extends AsyncTask<String, Void, String> {
		    
		    /**
		     * Multipart framing pieces: each part opens with "--*****" plus CRLF, and the body
		     * closes with "--*****--".
		     */
		    private static final String lineEnd = "\r\n";
		    private static final String twoHyphens = "--";
		    private static final String boundary = "*****";
		    
		    @Override
		    protected String doInBackground(String... strings) {
		    
		    	try{
		    	
		    		FileInputStream ArchivoAenviar = new FileInputStream(new File(str_Ruta_Carpeta + str_Nombre_Archivo ));
		    		HttpURLConnection conn = (HttpURLConnection) new URL(str_Dominio + "kmg_upload.jsp").openConnection();
		    		DataOutputStream flujo = null;
		    		
		    		conn.setDoInput(true);
		    		conn.setDoOutput(true);
		    		conn.setUseCaches(false);
		    		conn.setRequestMethod("POST");
		    		conn.setRequestProperty("Connection", "Keep-Alive");
		    		conn.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);
		    		flujo = new DataOutputStream(conn.getOutputStream());
		    		flujo.writeBytes(twoHyphens + boundary + lineEnd);
			    	// The form field name is the bare file name; filename carries the full local
			    	// path.
			    	flujo.writeBytes("Content-Disposition: form-data; name=" + str_Nombre_Archivo + ";filename=\"" + str_Ruta_Carpeta + str_Nombre_Archivo + "\"" + lineEnd);
			    	flujo.writeBytes(lineEnd);
		   	      	// Reads at most 1 MiB per pass, sized from available(). A 2.5 MiB file is sent
		   	      	// as 1, 1 and 0.5 MiB, and the next pass asks for 0 bytes, reads 0 and ends
		   	      	// the loop. The remaining count only shrinks, so later reads never exceed the
		   	      	// buffer allocated here.
		   	      	int bytesAvailable = Math.min( ArchivoAenviar.available(), (1024*1024) );
			      int bufferSize = bytesAvailable;
			      byte[] buffer = new byte[bufferSize];
			      int bytesRead = ArchivoAenviar.read(buffer, 0, bufferSize);

			      while (bytesRead > 0){
			      
			    	  flujo.write(buffer, 0, bytesRead);
			    	  bytesAvailable = Math.min( ArchivoAenviar.available(), (1024*1024) );
			    	  bufferSize = bytesAvailable;
			    	  bytesRead = ArchivoAenviar.read(buffer, 0, bufferSize);
			      }
			      
			    	  flujo.writeBytes(lineEnd);
			    	  // Closing boundary that ends the multipart body.
			    	  flujo.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			           	      
			      // Sends the request and waits for the reply; a status other than 200 is the error shown.
			      String str_Estado = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? "OK" : conn.getResponseMessage();
			      ArchivoAenviar.close();
			    
			      flujo.flush();
			      flujo.close();
			            
			      return str_Estado; 
			        
			    } catch(Exception e) {
					         
			    	// Any failure is returned as its text, which onPostExecute shows because it is
			    	// not "OK".
			    	return e.toString();
			             
			    }
			     
			}

		    @Override
		    protected void onPostExecute(String str_Respuesta) {
		    	
		    	Detener_Barra_Proceso(); 
		    	
		       // Only the exact string "OK" deletes the local file; other results keep the file so
		       // it can be sent again.
		       if (str_Respuesta.compareTo("OK") == 0 ) {
					 
		    	   Borrar_Archivo();		    	   
		    	   Mostrar_Mensaje("Fotografia Enviada");				 
				 
		       } else { 
			         
		    	   Mostrar_Mensaje( str_Respuesta );
			        
		       }
		       
		    }
			   		 		 		        
	}
	
	 
}
