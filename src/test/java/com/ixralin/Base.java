package com.ixralin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import servidor.Servidor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the tests: the user's permissions, the server stand-in and the login. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {

	Servidor servidor;
	Application app;
	File carpeta = new File("target/servidor/" + System.nanoTime());

	/** The host's media store: a device scans the file: URI that an app targeting API 23 hands the camera, and hands on the content: URI it answers. */
	public static class Medios extends ContentProvider {
		public Bundle call(String metodo, String ruta, Bundle extras) {
			Bundle respuesta = new Bundle();
			respuesta.putParcelable(Intent.EXTRA_STREAM, Medio(new File(ruta)));
			return respuesta;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columnas, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	static Uri Medio(File archivo) {
		return Uri.parse("content://" + MediaStore.AUTHORITY + "/external/file" + archivo.getAbsolutePath());
	}

	@Before
	public void Preparar() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildContentProvider(Medios.class).create(MediaStore.AUTHORITY);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		servidor = Iniciar_Servidor(0);
	}

	Servidor Iniciar_Servidor(int puerto) throws Exception {
		return new Servidor(puerto, new File("target/kmg.p12"), new File("stubs/servidor/datos.txt"), carpeta);
	}

	@After
	public void Terminar() {
		servidor.stop();
	}

	/** Starts the app and logs in to the stand-in; returns the menu that opens. */
	Kmg_MenuPrincipal Entrar(String usuario, String clave) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.txt_servidor)).setText("localhost:" + servidor.getPort());
		((EditText) main.findViewById(R.id.txt_usuario)).setText(usuario);
		((EditText) main.findViewById(R.id.txt_clave)).setText(clave);
		main.Entrar(null);
		Esperar(() -> shadowOf(main).peekNextStartedActivity() != null);
		return Abrir(shadowOf(main).getNextStartedActivity(), Kmg_MenuPrincipal.class);
	}

	Kmg_MenuPrincipal Entrar() {
		return Entrar("instructor", "1234");
	}

	/** Creates and shows the activity an Intent names, as the host does. */
	<T extends Activity> T Abrir(Intent intent, Class<T> clase) {
		assertTrue("se esperaba " + clase.getSimpleName() + " y se abrio " + intent.getComponent(), intent.getComponent().getClassName().equals(clase.getName()));
		return Robolectric.buildActivity(clase, intent).setup().get();
	}

	<T extends Activity> T Siguiente(Activity desde, Class<T> clase) {
		return Abrir(shadowOf(desde).getNextStartedActivity(), clase);
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	static void Esperar(BooleanSupplier condicion) {
		long fin = System.currentTimeMillis() + 20000;
		while (!condicion.getAsBoolean()) {
			assertTrue("tiempo agotado", System.currentTimeMillis() < fin);
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for that long, as time goes by on a device. */
	static void Pausa(long milisegundos) {
		long fin = System.currentTimeMillis() + milisegundos;
		Esperar(() -> System.currentTimeMillis() > fin);
	}

	/** The message of the last dialog shown. */
	static String Mensaje() {
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		return dialogo == null ? null : "" + shadowOf(dialogo).getMessage();
	}

	/** Accepts the dialog on screen, as the user does; returns its message. */
	static String Aceptar() {
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		String mensaje = "" + shadowOf(dialogo).getMessage();
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return mensaje;
	}

	/** The first column of the first row, or null. */
	static String Valor(String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BaseKmg.db", null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, args);
		String valor = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return valor;
	}

	static void Ejecutar(String sql, Object... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL(sql, args);
		db.close();
	}

	/** A JPEG of that size, as a camera writes it. */
	static void Foto(File archivo, int ancho, int alto) throws Exception {
		archivo.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB), "jpg", archivo);
	}

	static String Texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void Escribir(Activity a, int id, String texto) {
		((TextView) a.findViewById(id)).setText(texto);
	}

	/** The texts of a list's rows, as its adapter draws them. */
	static String Filas(ListView lista) {
		String filas = "";
		for (int i = 0; lista.getAdapter() != null && i < lista.getAdapter().getCount(); i++) {
			View v = lista.getAdapter().getView(i, null, lista);
			filas += (v instanceof TextView ? ((TextView) v).getText() : ((TextView) v.findViewById(android.R.id.text1)).getText()) + ";";
		}
		return filas;
	}

	/** Checks the row of the list whose text contains that text, as the user does. */
	static void Marcar(ListView lista, String texto) {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < lista.getChildCount(); i++) {
			CheckBox cb = lista.getChildAt(i).findViewById(R.id.checkBox1);
			if (cb.getText().toString().contains(texto)) { cb.performClick(); return; }
		}
		String hay = ""; for (int i = 0; i < lista.getChildCount(); i++) hay += ((CheckBox) lista.getChildAt(i).findViewById(R.id.checkBox1)).getText() + ","; throw new AssertionError("no hay fila " + texto + " en " + hay + lista.getHeight());
	}

	/** Sends one kind from Kmg_Sincronizar2, by its button and the confirmation. */
	Kmg_Sincronizar2 Enviar_Tipo(int boton) {
		Kmg_Sincronizar2 sinc = Robolectric.buildActivity(Kmg_Sincronizar2.class).setup().get();
		assertTrue(sinc.findViewById(boton).isEnabled());
		sinc.findViewById(boton).performClick();
		Aceptar();
		return sinc;
	}

	/** Taps a row of a list, as the user does. */
	static void Tocar(ListView lista, int fila) {
		lista.performItemClick(lista.getAdapter().getView(fila, null, lista), fila, 0);
	}

	ConnectivityManager Conexion() {
		return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	void Sin_Red() {
		shadowOf(Conexion()).setDefaultNetworkActive(false);
	}

	/** The connected mobile network with its type name, as a device reports it. */
	void Red_Con_Nombre() {
		NetworkInfo movil = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(movil, "mTypeName", "MOBILE");
		shadowOf(Conexion()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, movil);
	}
}
