package com.ixralin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host, Robolectric: shows MainActivity, answers its permission request as
 * the user accepting it, and prints what the screen shows. With -Dservidor, -Dusuario and -Dclave it
 * also logs in there, as the user typing them, and prints the screen that opens. Not a test; run
 * it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	@Test
	public void Iniciar() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String[] permisos = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permisos);
		main.onRequestPermissionsResult(1, permisos, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		shadowOf(main).getNextStartedActivity(); // the permission request, answered above
		System.out.println("== " + main.getTitle());
		Mostrar(main.getWindow().getDecorView());
		if (System.getProperty("servidor") == null) return;
		((EditText) main.findViewById(R.id.txt_servidor)).setText(System.getProperty("servidor"));
		((EditText) main.findViewById(R.id.txt_usuario)).setText(System.getProperty("usuario"));
		((EditText) main.findViewById(R.id.txt_clave)).setText(System.getProperty("clave"));
		main.Entrar(null);
		Base.Esperar(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
		Intent abierta = shadowOf(main).getNextStartedActivity();
		if (abierta == null || !abierta.getComponent().getClassName().equals(Kmg_MenuPrincipal.class.getName())) System.out.println(ShadowToast.getTextOfLatestToast());
		else {
			Activity menu = Robolectric.buildActivity(Kmg_MenuPrincipal.class, abierta).setup().get();
			System.out.println("== " + menu.getTitle());
			Mostrar(menu.getWindow().getDecorView());
		}
	}

	void Mostrar(View v) {
		if (!v.isShown()) return;
		if (v instanceof EditText)
			System.out.println("[" + ((EditText) v).getHint() + ": " + ((EditText) v).getText() + "]");
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				Mostrar(((ViewGroup) v).getChildAt(i));
	}
}
