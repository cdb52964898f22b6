/*
 * Tests for purchase orders. An order is built by opening the product picker, filtering, choosing
 * a row and a quantity, then refreshing the order's lines and total. Saving stores OCOMPRA with
 * its OCOMPRA_PRODUCTO lines and sends a transaction to the test server, whose received parameters
 * are kept in servidor.transacciones. Other tests cover refusing to save without a network,
 * editing and deleting an order from its list, and reading the history back from the server.
 */
package com.ixralin;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Kmg_OCompraTest extends Base {

	/**
	 * Builds the order screen from the given intent and waits until the latest alert dialog stops
	 * showing, so the screen has finished loading before the test uses it.
	 */
	Kmg_OCompra Orden(Intent intent) {
		ActivityController<Kmg_OCompra> control = Robolectric.buildActivity(Kmg_OCompra.class, intent).setup();
		Esperar(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return control.get();
	}

	/** Adds a product found by that text, with that quantity, as the user does from the order. */
	void Agregar(Kmg_OCompra orden, String buscar, String cantidad) {
		orden.Agregar_Producto(null);
		Kmg_Productos productos = Siguiente(orden, Kmg_Productos.class);
		Escribir(productos, R.id.edt_titulo, buscar);
		ListView lista = productos.findViewById(R.id.listView1);
		// Takes the first row left by the filter, so the search text must put the wanted product
		// first.
		Tocar(lista, 0);
		Escribir(productos, R.id.edt_cantidad, cantidad);
		productos.Agregar_Producto(null);
		// The order is refreshed explicitly so that its lines and total include the product just
		// added.
		orden.Llenar_Arreglos();
	}

	Kmg_OCompra Nueva(Kmg_OCompa_Menu menu) {
		menu.Nueva_Orden(null);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Kmg_OCompra.class.getName(), intent.getComponent().getClassName());
		Kmg_OCompra orden = Orden(intent);
		// Two Pantalon at $12.000 and one Guantes at $15.000 make the $39.000 total that later
		// tests expect.
		Agregar(orden, "Pantalon", "2");
		Agregar(orden, "Guantes", "1");
		return orden;
	}

	@Test
	public void Orden_Nueva_Se_Guarda_Y_La_Recibe_El_Servidor() {
		Entrar();
		Kmg_OCompa_Menu menu = Robolectric.buildActivity(Kmg_OCompa_Menu.class).setup().get();
		menu.Nueva_Orden(null);
		Kmg_OCompra orden = Orden(shadowOf(menu).getNextStartedActivity());
		orden.Agregar_Producto(null);
		Kmg_Productos productos = Siguiente(orden, Kmg_Productos.class);
		ListView lista = productos.findViewById(R.id.listView1);
		// Adding before choosing a product only shows a toast.
		productos.Agregar_Producto(null);
		assertEquals("Debe seleccionar un producto", ShadowToast.getTextOfLatestToast());
		// Rows show name and stock in brackets, sorted by name.
		assertEquals("Guantes (10);Pantalon (5);Protector bucal (25);", Filas(lista));
		// The filter matches any part of the name: "ant" keeps Guantes and Pantalon and drops
		// Protector bucal.
		Escribir(productos, R.id.edt_titulo, "ant");
		assertEquals("Guantes (10);Pantalon (5);", Filas(lista));
		// Row 1 of the filtered list is Pantalon. Its details fill the fields, and the quantity
		// starts at 1.
		Tocar(lista, 1);
		assertEquals("Pantalon 5 $12.000 $15.000 1", Texto(productos, R.id.txt_nombre) + " " + Texto(productos, R.id.txt_stock) + " " + Texto(productos, R.id.txt_valor)
				+ " " + Texto(productos, R.id.txt_monto_pagado) + " " + Texto(productos, R.id.edt_cantidad));
		Escribir(productos, R.id.edt_cantidad, "2");
		productos.Agregar_Producto(null);
		orden.Llenar_Arreglos();
		Agregar(orden, "Guantes", "1");
		Agregar(orden, "Protector", "3");
		// 2 x 12.000 + 15.000 + 3 x 3.000 gives $48.000.
		assertEquals("$48.000", Texto(orden, R.id.txt_valor));
		ListView lineas = orden.findViewById(R.id.listView1);
		// Runs pending main-thread work so the list lays out its child rows before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Protector bucal $9.000", Texto2(lineas, 2));
		lineas.getChildAt(2).findViewById(R.id.button1).performClick();
		assertEquals("¿Desea quitar este producto?", Aceptar());
		// Removing the $9.000 line after confirming brings the total back to $39.000.
		assertEquals("$39.000", Texto(orden, R.id.txt_valor));
		orden.Guardar(null);
		Esperar(orden::isFinishing);
		String codigo = Valor("select codigo from OCOMPRA");
		// The total is stored as a plain number, the state is Enviada, and only the two remaining
		// lines are kept.
		assertEquals("39000|Enviada|2", Valor("select total||'|'||estado||'|'||(select count(*) from OCOMPRA_PRODUCTO where codigo_ocompra=?) from OCOMPRA", codigo));
		// The server receives the order's code and one entry per line in order, each ending in its
		// quantity: "4-2" for the two Pantalon and "1-1" for the Guantes.
		assertEquals(codigo + "|4-2;1-1", servidor.transacciones.get(0).get("codigo") + "|" + servidor.transacciones.get(0).get("productos"));
	}

	static String Texto2(ListView lista, int fila) {
		// Reads the second text of a laid-out row, so the main looper must have been idled first.
		return ((android.widget.TextView) lista.getChildAt(fila).findViewById(R.id.text2)).getText().toString();
	}

	@Test
	public void Sin_Conexion_No_Guarda_Y_Al_Volver_Pregunta() {
		Entrar();
		// Without a network the screen warns on opening, but products can still be added.
		Sin_Red();
		Kmg_OCompra orden = Robolectric.buildActivity(Kmg_OCompra.class).setup().get();
		assertTrue(ShadowToast.showedToast("Debe tener conexión para esta acción"));
		Agregar(orden, "Guantes", "1");
		orden.Guardar(null);
		assertEquals("Necesita conexión para guardar orden de compra", Aceptar());
		orden.Volver(null);
		assertEquals("¿Desea salir sin guardar?", Aceptar());
		assertTrue(orden.isFinishing());
		// Declining to save and leaving stores no order and sends nothing.
		assertEquals("0", Valor("select count(*) from OCOMPRA"));
		assertEquals(0, servidor.transacciones.size());
	}

	@Test
	public void Orden_Se_Modifica_Y_Se_Elimina_Desde_La_Lista() {
		Entrar();
		Kmg_OCompa_Menu menu = Robolectric.buildActivity(Kmg_OCompa_Menu.class).setup().get();
		Kmg_OCompra orden = Nueva(menu);
		orden.Guardar(null);
		Esperar(orden::isFinishing);
		String codigo = Valor("select codigo from OCOMPRA");
		menu.Consultar_Orden(null);
		Kmg_OCompra_Listar lista = Siguiente(menu, Kmg_OCompra_Listar.class);
		ListView filas = lista.findViewById(R.id.listView1);
		// A row shows the order's date as SQLite's date() gives it, the total and the state in
		// brackets.
		assertEquals(Valor("select date()") + " $39.000 (Enviada);", Filas(filas));
		Escribir(lista, R.id.edt_titulo, "zz");
		// A filter matching nothing empties the list, and filtering by the order's code brings it
		// back.
		assertEquals("", Filas(filas));
		Escribir(lista, R.id.edt_titulo, codigo);
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking a row's text opens that order through a started intent.
		filas.getChildAt(0).findViewById(android.R.id.text1).performClick();
		Kmg_OCompra otra = Orden(shadowOf(lista).getNextStartedActivity());
		assertEquals("$39.000", Texto(otra, R.id.txt_valor));
		Agregar(otra, "Protector", "1");
		otra.Guardar(null);
		Esperar(otra::isFinishing);
		// The edit updates the saved order: 39.000 + 3.000 = 42000 with three lines. The same code
		// is sent again with the new entry added at the end.
		assertEquals("42000|3", Valor("select total||'|'||(select count(*) from OCOMPRA_PRODUCTO) from OCOMPRA"));
		assertEquals(codigo + "|4-2;1-1;2-1", servidor.transacciones.get(1).get("codigo") + "|" + servidor.transacciones.get(1).get("productos"));
		// The list is reloaded and laid out before its delete button is used.
		lista.Llenar_Arreglos();
		shadowOf(Looper.getMainLooper()).idle();
		filas.getChildAt(0).findViewById(R.id.buttonL1).performClick();
		assertEquals("¿Desea Eliminar Orden de Compra?", Aceptar());
		// Deleting removes the order together with its product lines.
		assertEquals("0|0", Valor("select count(*)||'|'||(select count(*) from OCOMPRA_PRODUCTO) from OCOMPRA"));
		menu.Consultar_Orden(null);
		assertEquals("", Filas(Siguiente(menu, Kmg_OCompra_Listar.class).findViewById(R.id.listView1)));
	}

	@Test
	public void Historico_Viene_Del_Servidor_Y_Muestra_La_Orden() {
		Entrar();
		Kmg_OCompa_Menu menu = Robolectric.buildActivity(Kmg_OCompa_Menu.class).setup().get();
		Kmg_OCompra orden = Nueva(menu);
		orden.Guardar(null);
		Esperar(orden::isFinishing);
		menu.Consultar_Historico(null);
		Kmg_OCompra_Historico historico = Siguiente(menu, Kmg_OCompra_Historico.class);
		ListView filas = historico.findViewById(R.id.listView1);
		// The history is filled from the server, so the test waits until the list has an adapter.
		Esperar(() -> filas.getAdapter() != null);
		// Rows come from the server's answer, with the name, the total as a plain number and the
		// state Recibida.
		assertEquals("Pedro Soto  $39000  (Recibida);", Filas(filas));
		Tocar(filas, 0);
		Kmg_OCompra_Ver ver = Siguiente(historico, Kmg_OCompra_Ver.class);
		assertEquals(Valor("select codigo from OCOMPRA") + "|instructor|Pagado $0", Texto(ver, R.id.txt_titulo) + "|" + Texto(ver, R.id.txt_nombre) + "|" + Texto(ver, R.id.txt_monto_pagado));
		ListView lineas = ver.findViewById(R.id.listView1);
		assertEquals(2, lineas.getAdapter().getCount());
		// Each detail line shows quantity, name and subtotal: 2 x 12.000 = $24.000 for Pantalon.
		assertEquals("2  Pantalon $24.000;1  Guantes $15.000;", lineas.getAdapter().getItem(0) + ";" + lineas.getAdapter().getItem(1) + ";");
	}
}
