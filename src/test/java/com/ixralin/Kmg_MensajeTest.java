/*
 * Robolectric tests for three flows that end in stored or sent data: writing a message with an
 * image attachment, showing a synced exam in the calendar page, and sending the registration
 * photo. Each test logs in with Entrar() and then calls the screens' handlers directly. It follows
 * each started activity with Siguiente and checks the results through the local database with
 * Valor and the toasts. The Galeria provider is registered under the authority "com.galeria" so
 * that a gallery answer from the picker can be turned into a file path.
 */
package com.ixralin;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Kmg_MensajeTest extends Base {

	/** The gallery app's provider, which the picker's answer points at. */
	public static class Galeria extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columnas, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(columnas);
			c.addRow(new Object[]{"/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
			return c;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Writes change nothing: insert gives back no URI, and delete and update report zero rows.
		 */
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void Mensaje_Con_Adjunto_Se_Guarda_Y_Se_Lista() {
		Entrar();
		Robolectric.buildContentProvider(Galeria.class).create("com.galeria");
		Kmg_Mensaje mensaje = Robolectric.buildActivity(Kmg_Mensaje.class).setup().get();
		mensaje.Gestor_Mensaje(null);
		Kmg_Mensaje_Gestion gestion = Siguiente(mensaje, Kmg_Mensaje_Gestion.class);
		gestion.Crear(null);
		Kmg_Mensaje_Crear crear = Siguiente(gestion, Kmg_Mensaje_Crear.class);
		crear.Adjuntar(null);
		// Adjuntar starts an activity for result whose intent wraps the real request in
		// EXTRA_INTENT, and that inner request asks for any image type.
		Intent selector = shadowOf(crear).getNextStartedActivityForResult().intent;
		assertEquals("image/*", ((Intent) selector.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// A URI from an authority with no registered provider is kept as the raw URI text, as the
		// next assertion shows.
		shadowOf(crear).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.nube/foto8")));
		assertEquals("content://com.nube/foto8", Texto(crear, R.id.edt_adjunto));
		// The same request answered again, this time with a gallery URI, replaces the field with
		// the path the provider returns.
		shadowOf(crear).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.galeria/imagenes/foto7")));
		assertEquals("/sdcard/DCIM/foto7.jpg", Texto(crear, R.id.edt_adjunto));
		Escribir(crear, R.id.edt_titulo, "Examen del sabado");
		Escribir(crear, R.id.edt_texto, "Traer 'protector'");
		((Spinner) crear.findViewById(R.id.spn_destino)).setSelection(1);
		crear.Guardar(null);
		assertEquals("Mensaje Guardado", ShadowToast.getTextOfLatestToast());
		// One concatenated query checks all four columns. The single quotes in the text are stored
		// as typed, and spinner position 1 is saved as "Practicante".
		assertEquals("Examen del sabado|Traer 'protector'|/sdcard/DCIM/foto7.jpg|Practicante", Valor("select titulo||'|'||texto||'|'||adjunto||'|'||destino from MENSAJE"));
		mensaje.Mensajes_Enviados(null);
		Kmg_Mensaje_Listar listar = Siguiente(mensaje, Kmg_Mensaje_Listar.class);
		// Sent messages are listed as a number, ".- " and the title.
		assertEquals("1.- Examen del sabado;", Filas(listar.findViewById(R.id.listView1)));
	}

	@Test
	public void Calendario_Muestra_Los_Examenes_Enviados() throws Exception {
		Entrar();
		// Queues one unsent guardar_examen row whose URL carries the exam's date 20261220, start
		// time 11:30 and grade Naranja, so the sync for the exam button has something to send.
		Ejecutar("insert into SINCRONIZAR (codigo, transaccion, url, estado, id_temporal, item, orden) values (1, 'guardar_examen', ?, 'Noenviado', '0', 'examen', 1)",
				kmg_Global.getInstance().get_Dominio() + "kmg_transaction.jsp?transaction=guardar_examen&usuario=instructor&codigo=a-1&grado=Naranja&fecha=20261220&hora_inicio=11:30&hora_termino=&practicantes=,5,");
		Enviar_Tipo(R.id.btn_examen);
		Esperar(() -> "Datos Sincronizados".equals(ShadowToast.getTextOfLatestToast()));
		Kmg_Browser browser = Robolectric.buildActivity(Kmg_Browser.class).setup().get();
		String url = shadowOf((WebView) browser.findViewById(R.id.webView1)).getLastLoadedUrl();
		// The browser opens the calendar page for the logged-in user and passes the Token stored
		// in GLOBAL as sesion_id.
		assertEquals(kmg_Global.getInstance().get_Dominio() + "kmg_calendario.jsp?usuario=instructor&sesion_id=" + Valor("select Token from GLOBAL"), url);
		try (InputStream in = new URL(url).openStream()) {
			// The page itself is fetched and must list the sent exam as date, start time and
			// grade, which here gives "20261220 11:30 Naranja".
			assertTrue(new String(in.readAllBytes()).contains("<li>20261220 11:30 Naranja</li>"));
		}
	}

	@Test
	public void Foto_Del_Registro_Se_Escala_Y_Se_Envia() throws Exception {
		Entrar();
		Kmg_Registro registro = Robolectric.buildActivity(Kmg_Registro.class).setup().get();
		registro.findViewById(R.id.button3).performClick();
		Intent camara = shadowOf(registro).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
		String nombre = kmg_Global.getInstance().get_Nombre_Imagen();
		// The image name is eight digits, a dash, six digits and ".jpg". The same name is used for
		// the camera file and for the uploaded copy.
		assertTrue(nombre, nombre.matches("\\d{8}-\\d{6}\\.jpg"));
		File foto = new File(Environment.getExternalStorageDirectory(), nombre);
		assertEquals(Medio(foto), camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Writes an 800x600 picture where the camera was told to save. The result therefore
		// carries null data, because the screen reads the file.
		Foto(foto, 800, 600);
		shadowOf(registro).receiveResult(camara, Activity.RESULT_OK, null);
		BitmapDrawable vista = (BitmapDrawable) ((ImageView) registro.findViewById(R.id.imageView1)).getDrawable();
		// The displayed bitmap is halved: 800x600 becomes 400x300.
		assertEquals(400, vista.getBitmap().getWidth());
		assertEquals(300, vista.getBitmap().getHeight());
		registro.Aceptar(null);
		Esperar(registro::isFinishing);
		assertTrue(new File(carpeta, "imagenes/" + nombre).length() > 0);
		// After a successful upload the file is in the server's imagenes folder and the local
		// camera file is gone.
		assertFalse(foto.exists());
		Ejecutar("update GLOBAL set Servidor=Servidor||'/smartphone/otro'");
		Kmg_Registro otro = Robolectric.buildActivity(Kmg_Registro.class).setup().get();
		otro.findViewById(R.id.button3).performClick();
		camara = shadowOf(otro).getNextStartedActivityForResult().intent;
		// Each registration gets its own image name, so the name is read again before the second
		// photo is written.
		foto = new File(Environment.getExternalStorageDirectory(), kmg_Global.getInstance().get_Nombre_Imagen());
		Foto(foto, 800, 600);
		shadowOf(otro).receiveResult(camara, Activity.RESULT_OK, null);
		otro.Aceptar(null);
		Esperar(otro::isFinishing);
		assertEquals("Not Found", ShadowToast.getTextOfLatestToast());
		assertTrue(foto.exists());
	}
}
