/*
 * Tests for the main menu's list. Entrar starts the notification service, and rows 0 to 6 each
 * open one screen. Row 7 logs out after a confirmation and goes to synchronisation when
 * SINCRONIZAR has unsent rows, or to the login screen when it has none. Row 8 closes the menu.
 */
package com.ixralin;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Kmg_MenuPrincipalTest extends Base {

	/**
	 * Clicks the row at that position using its child view. getChildAt counts only visible
	 * children, so this works only while the row is on screen.
	 */
	void Elegir(Kmg_MenuPrincipal menu, int fila) {
		ListView lista = menu.findViewById(R.id.listView1);
		lista.performItemClick(lista.getChildAt(fila), fila, 0);
	}

	@Test
	public void Cada_Entrada_Abre_Su_Pantalla() {
		Kmg_MenuPrincipal menu = Entrar();
		// Logging in starts the service with an explicit action and the app's own package.
		Intent servicio = shadowOf(app).getNextStartedService();
		assertEquals("com.ixralin.Notificacion", servicio.getAction());
		assertEquals(app.getPackageName(), servicio.getPackage());
		Class<?>[] pantallas = {Kmg_ListaUsuarios.class, Kmg_Asistencia.class, Kmg_Examenes.class, Kmg_Browser.class,
				Kmg_OCompa_Menu.class, Kmg_Mensaje.class, Kmg_Sincronizar2.class};
		// Rows 0 to 6 must open the screens in the same order as the array.
		for (int i = 0; i < pantallas.length; i++) {
			Elegir(menu, i);
			assertEquals(pantallas[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
		Elegir(menu, 8);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void Cerrar_Sesion_Con_Pendientes_Lleva_A_Sincronizar() {
		Kmg_MenuPrincipal menu = Entrar();
		// One unsent row is enough to send the logout to synchronisation.
		Ejecutar("insert into SINCRONIZAR (codigo, transaccion, url, estado, item, orden) values (1, 'guardar_pagos', 'x', 'Noenviado', 'pago', 1)");
		Elegir(menu, 7);
		assertEquals("Tiene acciones por sincronizar", Aceptar());
		assertEquals(Kmg_Sincronizar2.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		// The session stays "logon" because the user is sent to synchronise instead of being
		// logged out.
		assertEquals("logon", Valor("select estado from GLOBAL"));
	}

	@Test
	public void Cerrar_Sesion_Sin_Pendientes_Vuelve_Al_Login() {
		Kmg_MenuPrincipal menu = Entrar();
		Elegir(menu, 7);
		assertEquals("¿Desea Cerrar Sesion?", Aceptar());
		assertEquals("logoff", Valor("select estado from GLOBAL"));
		assertEquals(MainActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}
}
