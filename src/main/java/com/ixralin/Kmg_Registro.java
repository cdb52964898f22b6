/*
 * Takes a photo with the camera app into a timestamp-named JPEG in external storage, shrinks it
 * and writes it back under the same name, shows it, and uploads it as a multipart POST. Captura
 * builds the name, stores it in the kmg_Global singleton and starts the camera. onActivityResult
 * reads the name back from the singleton, not from the field, before decoding. Aceptar shows a
 * progress dialog and starts Envio_IMAGEN, which reads str_Ruta_Carpeta plus str_Nombre_Archivo,
 * so a capture must come first. On "OK" the file is deleted, otherwise the message is shown, and
 * the activity finishes in both cases.
 */
package com.ixralin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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

public class Kmg_Registro extends Activity {
	
	/**
	 * Ends with a slash once onCreate sets it, because every path is built by joining this folder
	 * and the file name.
	 */
	String str_Ruta_Carpeta="";
	String str_Nombre_Archivo="";
	/**
	 * Date and time parts of the last capture timestamp, filled by Captura.
	 */
	String Fecha="",Hora="";
	String str_Dominio="";
	kmg_Global Instancia=kmg_Global.getInstance();
	
	/**
	 * Stays null until Aceptar runs, so Detener_Barra_Proceso checks for null.
	 */
	ProgressDialog pbarProgreso=null; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kmg_registro);
		
		//Instanciar Variables
		str_Ruta_Carpeta=Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
		// The upload URL is this value joined directly to "kmg_upload.jsp", so any separator it
		// needs must already be in the stored domain.
		str_Dominio=kmg_Global.getInstance().get_Dominio();
	}

	public void Captura(View view){
		//Obtener nombre archivo
		str_Nombre_Archivo=""+new SimpleDateFormat("yyyyMMdd;HH:mm:ss").format(new Date());
		// The semicolon in the pattern splits the timestamp into exactly two parts. A time of
		// 14:07:09 becomes "140709", giving "<date>-140709.jpg". Two captures in the same second
		// get the same name.
		String[] Fyh=str_Nombre_Archivo.split(";");
		Fecha=Fyh[0];Hora=Fyh[1];
		str_Nombre_Archivo=Fecha+"-"+Hora.replace(":","")+".jpg";
		Instancia.set_Nombre_Imagen(str_Nombre_Archivo);
		//Crear archivo de salida
		File file=new File(str_Ruta_Carpeta+str_Nombre_Archivo);
		// An existing file is reused, and the camera writes over it through EXTRA_OUTPUT.
		if(file.exists()==false){
			try{ file.createNewFile(); }catch(IOException e){ e.printStackTrace(); }
		}
		//Capturar imagen
		try{
			// With EXTRA_OUTPUT set, the camera writes the full image to this file, so
			// onActivityResult reads the file and ignores the returned Intent.
			Uri outputFileUri=Uri.fromFile(file);
			Intent cameraIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			startActivityForResult(cameraIntent,0);
		}
		catch(OutOfMemoryError e){Mostrar_Mensaje("Error Capturar Bitmap \n"+e.getMessage()); }
	}

	/**
	 * Re-enables button3 whatever the result. Request code 0 is not checked, and only RESULT_OK
	 * with an existing file goes on to decoding.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		//Activar Boton
		Button btnCapturar=(Button) this.findViewById(R.id.button3);btnCapturar.setEnabled(true);
		//Validar Captura y Mostrar imagen
		if(resultCode==RESULT_OK){
			//Obtener nombre archivo
			str_Nombre_Archivo=Instancia.get_Nombre_Imagen();
			//Obtener Archivo
			File imageFile=new File(str_Ruta_Carpeta+str_Nombre_Archivo);
			if(imageFile.exists()){
				//Instanciar Bitmap
				Bitmap bitmap=null;
				double escala=1;
				try{
					//Instanciar Bitmap
					bitmap=BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				}
				catch(OutOfMemoryError e){
					try{
						//Reintentar con la mitad de resolucion
						BitmapFactory.Options options = new BitmapFactory.Options();
				        // A sample size of 2 decodes half the width and half the height, a quarter
				        // of the pixels, for the retry after running out of memory.
				        options.inSampleSize=2;
				        bitmap=BitmapFactory.decodeFile(imageFile.getAbsolutePath(),options);
					}
					catch(Throwable e1){Mostrar_Mensaje("Error Memoria Bitmap \n"+e1.getMessage()); bitmap=null; }
				}
				try{
					//Escalar Bitmap
					double x=Double.valueOf(bitmap.getWidth());
					double y=Double.valueOf(bitmap.getHeight());
					// Wider-than-tall images are scaled to 400 px wide, others to 300 px wide,
					// keeping the aspect ratio. For 3000x2000, escala is 0.1333 and the result is
					// 400x266. For 2000x3000 it is 0.15, giving 300x450.
					escala=(x>y ? 400:300)/x;
					bitmap=Bitmap.createScaledBitmap(bitmap,(int)(x*escala),(int)(y*escala),true);
					//Guardar Bitmap
		            File fileSalida=new File(str_Ruta_Carpeta+str_Nombre_Archivo);
		            // Writes back to the capture's own path, so the upload sends this reduced JPEG
		            // rather than the camera original.
		            try{ fileSalida.createNewFile(); }catch(IOException e){ Mostrar_Mensaje("Error Guardar Bitmap \n"+e.getMessage()); }
		            FileOutputStream FileStream=null;
		            try{ FileStream=new FileOutputStream(fileSalida); }catch(FileNotFoundException e){ Mostrar_Mensaje("Error Abrir Bitmap \n"+e.getMessage()); }
		            //Comprimir Imagen		            
		            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, FileStream);
		            try{ FileStream.close(); }catch(IOException e){ Mostrar_Mensaje("Error Comprimir Bitmap \n"+e.getMessage()); }
		            //Mostrar Bitmap
		            ImageView imageView=(ImageView) findViewById(R.id.imageView1);
		            imageView.setImageBitmap(bitmap);
				}
				catch(Exception e2){Mostrar_Mensaje("Error Captura Bitmap \n"+e2.getMessage()); }
	        }
		}
	}
	
	public void Aceptar(View view){
		//Mostrar Progreso
		pbarProgreso=new ProgressDialog(Kmg_Registro.this);
		pbarProgreso.setCancelable(false);
		pbarProgreso.setTitle("Adjunto");
		pbarProgreso.setMessage("Enviando Imagen ");
		pbarProgreso.show();
		//Enviar Imagen
		new Envio_IMAGEN().execute("");
	}
	
	/**
	 * Runs the upload off the UI thread. The returned string decides in onPostExecute whether the
	 * file is deleted.
	 */
	private class Envio_IMAGEN extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String...params){
			// Ends as "OK", as the status message of a refused upload or as the exception text.
			String Resultado="";
			try {
				FileInputStream fileInputStream = new FileInputStream(new File(str_Ruta_Carpeta+str_Nombre_Archivo));
				String lineEnd = "\r\n";
				String twoHyphens = "--";
				String boundary = "*****";
				// Chunks are at most 1048576 bytes (1 MiB).
				int bytesRead, bytesAvailable, bufferSize,maxBufferSize=1048576;
				byte[] buffer;
				URL url = new URL(str_Dominio+"kmg_upload.jsp");
				HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
				conn.setDoInput(true);
				conn.setDoOutput(true); 
				conn.setUseCaches(false); 
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
				DataOutputStream dos = new DataOutputStream( conn.getOutputStream() );
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				// The part name is the bare file name, while filename carries the full local path.
				dos.writeBytes("Content-Disposition: form-data; name="+str_Nombre_Archivo+";filename=\""+str_Ruta_Carpeta+str_Nombre_Archivo +"\"" + lineEnd);dos.writeBytes(lineEnd);
	            bytesAvailable = fileInputStream.available();
		        bufferSize = Math.min(bytesAvailable, maxBufferSize);
		        buffer = new byte[bufferSize];
		        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
		        // Copies chunks until read returns 0 or -1.
		        while (bytesRead > 0){
		        	dos.write(buffer, 0, bytesRead);
		            bytesAvailable = fileInputStream.available();
		            bufferSize = Math.min(bytesAvailable, maxBufferSize);
		            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
		        }
	            // The boundary with trailing hyphens closes the body. getResponseCode then
	            // completes the request and reads the status.
	            dos.writeBytes(lineEnd);dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
	            // Response from the server: only 200 is OK
	            Resultado = conn.getResponseCode()==HttpURLConnection.HTTP_OK ? "OK" : conn.getResponseMessage();
	            fileInputStream.close();
	            dos.flush();dos.close();
			}
			catch (Exception e) {Resultado=e.toString(); }
			return Resultado;
		}
		@Override
		protected void onPostExecute(String result){
			//Verificar Resultado OK
			if(result.compareTo("OK")==0){ Borrar_Archivo(); }
			else{ Mostrar_Mensaje(result); }
			//Detener el progreso
			Detener_Barra_Proceso();
			//Finalizar Actividar
			finish();
			onDestroy();
		}
	}
	
	public void Borrar_Archivo(){ //Borrar archivo de la carpeta
		// The result of delete and any exception are ignored.
		try{ File file=new File(str_Ruta_Carpeta+str_Nombre_Archivo); file.delete(); }
		catch(Exception e){ }
	}
	
	public void Detener_Barra_Proceso(){
		if(pbarProgreso!=null){ pbarProgreso.cancel(); pbarProgreso.dismiss(); }
	}
	
	public void Mostrar_Mensaje(String str_Mensaje){
		Toast Mensaje=Toast.makeText(this,str_Mensaje,Toast.LENGTH_LONG);
		Mensaje.show();
	}
		
	/**
	 * Leaves without uploading, and the captured file stays in the folder.
	 */
	public void Volver(View view){
		//Terminar Actividad
		finish();
		onDestroy();
	}
}
