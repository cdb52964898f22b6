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
		for (ActivityInfo a : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities)
			Robolectric.buildActivity((Class<? extends Activity>) Class.forName(a.name)).setup();
	}

	@Test
	public void Login_Sin_Conexion_Usa_La_Clave_Guardada() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Ejecutar("update GLOBAL set Usuario='instructor', Clave='1234'");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Sin_Red();
		EditText clave = main.findViewById(R.id.txt_clave);
		main.Entrar(null);
		assertEquals("Debe ingresar una clave", ShadowToast.getTextOfLatestToast());
		clave.setText("9999");
		main.Entrar(null);
		assertEquals("Clave no corresponde", ShadowToast.getTextOfLatestToast());
		assertEquals("", Valor("select ifnull(estado,'') from GLOBAL"));
		clave.setText("1234");
		main.Entrar(null);
		assertEquals("logon", Valor("select estado from GLOBAL"));
		assertEquals(Kmg_MenuPrincipal.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
