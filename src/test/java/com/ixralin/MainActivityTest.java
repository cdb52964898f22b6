/*
 * Robolectric tests of MainActivity covering the first launch, the opening of every declared
 * screen, the offline and online login paths, a permission request with no answer, and a login the
 * server rejects. Each test builds the activity, drives it through its fields and its Entrar
 * method, and then checks the local SQLite tables through the inherited Valor helper, along with
 * any toast and any activity started next. The online tests log in against the inherited servidor
 * on localhost.
 */
package com.ixralin;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends Base {

	@Test
	public void Primer_Inicio_Crea_La_Base_Y_Muestra_El_Login() {
		// setup() runs the whole create, start and resume sequence, so the database file, the
		// single GLOBAL row and the login field must all exist when it returns.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "BaseKmg.db").exists());
		assertEquals("1", Valor("select count(*) from GLOBAL"));
		assertEquals("0", Valor("select count(*) from SINCRONIZAR"));
		assertEquals("Grupo", Valor("select orden_tecnica from GLOBAL"));
		assertTrue(main.findViewById(R.id.txt_clave).isShown());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void Cada_Pantalla_Del_Manifiesto_Abre() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// The activity list comes from the package manager, so every screen declared in the
		// manifest is covered, and a declared name with no class makes Class.forName throw and
		// fail the test.
		for (ActivityInfo a : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities)
			Robolectric.buildActivity((Class<? extends Activity>) Class.forName(a.name)).setup();
	}

	@Test
	public void Login_Sin_Conexion_Usa_La_Clave_Guardada() {
		Entrar();
		// Clearing estado after a real login keeps the saved key but makes the next MainActivity
		// show the login screen instead of the menu.
		Ejecutar("update GLOBAL set estado=''");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The network is cut after setup, so each Entrar below must check the typed key against
		// the key saved by the earlier online login: 9999 is rejected and 1234 is accepted.
		Sin_Red();
		EditText clave = main.findViewById(R.id.txt_clave);
		main.Entrar(null);
		assertEquals("Debe ingresar una clave", ShadowToast.getTextOfLatestToast());
		clave.setText("9999");
		main.Entrar(null);
		assertEquals("Clave no corresponde", ShadowToast.getTextOfLatestToast());
		// A wrong key must leave estado empty, and only the matching key writes "logon".
		assertEquals("", Valor("select ifnull(estado,'') from GLOBAL"));
		clave.setText("1234");
		main.Entrar(null);
		assertEquals("logon", Valor("select estado from GLOBAL"));
		assertEquals(Kmg_MenuPrincipal.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void Login_En_Linea_Llena_Las_Tablas_Y_Abre_El_Menu() {
		Kmg_MenuPrincipal menu = Entrar();
		assertEquals("instructor|localhost:" + servidor.getPort() + "|logon", Valor("select Usuario||'|'||Servidor||'|'||estado from GLOBAL"));
		// Once non-hex characters are stripped, the stored key must be 64 hex characters, so it is
		// not the four digits that were typed.
		assertEquals(64, Valor("select Clave from GLOBAL").replaceAll("[^0-9a-f]", "").length());
		assertEquals(8, Valor("select Token from GLOBAL").length());
		String[] tablas = {"TECNICAS", "CHECKPOINTS", "PRACTICANTES", "TIPO_PRACTICANTES", "PRACTICANTES_EXAMEN", "GRUPOS", "GRADOS", "PRODUCTOS", "MONEDAS", "CONCEPTOS", "CURSOS", "SEXO", "DOCUMENTO_ID", "MEDIOS_PAGO"};
		// The two arrays are paired by index, and the table name is the assertion message, so a
		// failure names the table whose row count differs.
		int[] filas = {5, 9, 4, 2, 4, 3, 3, 4, 2, 3, 3, 2, 2, 3};
		for (int i = 0; i < tablas.length; i++)
			assertEquals(tablas[i], "" + filas[i], Valor("select count(*) from " + tablas[i]));
		assertEquals("Amarillo", Valor("select grado from PRACTICANTES_EXAMEN where codigo=9"));
		assertEquals("12000|15000|5", Valor("select valor||'|'||sugerido||'|'||stock from PRODUCTOS where codigo=4"));
		// With estado set to "logon", a fresh MainActivity goes straight to the menu.
		MainActivity otra = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(Kmg_MenuPrincipal.class.getName(), shadowOf(otra).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void Login_Con_Signos_En_La_Clave() {
		// The characters &, + and % would act as separators or escapes in a query string unless
		// encoded, so a completed login shows they reach the server intact.
		Entrar("ayudante", "a&b+c%d");
	}

	@Test
	public void Permisos_Sin_Respuesta_Cierran_La_App() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Empty result arrays stand for a permission dialog that gave no answer, and the activity
		// must show a toast and finish.
		main.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertEquals("Debes aceptar los permisos para continuar", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void Login_Rechazado_Muestra_El_Mensaje_Del_Servidor() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.txt_servidor)).setText("localhost:" + servidor.getPort());
		((EditText) main.findViewById(R.id.txt_usuario)).setText("instructor");
		((EditText) main.findViewById(R.id.txt_clave)).setText("4321");
		main.Entrar(null);
		// The server's rejection is awaited by polling for its toast instead of being checked
		// right after Entrar returns.
		Esperar(() -> "Usuario o clave incorrecta".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("", Valor("select ifnull(estado,'') from GLOBAL"));
	}
}
