/*
 * Tests for practitioners: the filtered list and its links to the record and payments, the record
 * read from and saved to the server, and new practitioners queued under negative temporary codes.
 * They also cover editing a queued practitioner from the sync detail, queued payments that
 * remember the chosen payment method and currency, and a scaled photo queued after the camera
 * returns. Para builds the intent with the usuario_codigo and usuario_nombre extras that these
 * screens read, and Posicion reads a spinner's chosen position.
 */
package com.ixralin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Kmg_PracticantesTest extends Base {

	Intent Para(Class<?> clase, String codigo, String nombre) {
		return new Intent(app, clase).putExtra("usuario_codigo", codigo).putExtra("usuario_nombre", nombre);
	}

	int Posicion(Activity a, int id) {
		return ((Spinner) a.findViewById(id)).getSelectedItemPosition();
	}

	@Test
	public void Lista_Filtra_Y_Lleva_A_Ficha_Y_Pagos() {
		Kmg_MenuPrincipal menu = Entrar();
		menu.PAlumnos(null);
		Kmg_ListaUsuarios lista = Siguiente(menu, Kmg_ListaUsuarios.class);
		ListView filas = lista.findViewById(R.id.listView1);
		// Names are listed as both surnames and then given names, sorted by that text.
		assertEquals("Diaz Mora Pedro;Perez Gonzalez Juan;Rojas Lagos Ana;Soto Vera Maria;", Filas(filas));
		Escribir(lista, R.id.edt_titulo, "ro");
		// The filter ignores case: "ro" keeps Pedro through "Pedro" and Rojas through "Ro".
		assertEquals("Diaz Mora Pedro;Rojas Lagos Ana;", Filas(filas));
		Tocar(filas, 1);
		Kmg_OperacionesUsuario operaciones = Siguiente(lista, Kmg_OperacionesUsuario.class);
		assertEquals("Rojas Lagos Ana", Texto(operaciones, R.id.txt_nombre));
		operaciones.Ficha(null);
		// The record screen is started with the chosen practitioner's code, 12 for this one.
		assertEquals("12", shadowOf(operaciones).getNextStartedActivity().getStringExtra("usuario_codigo"));
		operaciones.Pagos(null);
		Kmg_Pagos pagos = Siguiente(operaciones, Kmg_Pagos.class);
		assertEquals("Rojas Lagos Ana", Texto(pagos, R.id.txt_practicante));
	}

	@Test
	public void Ficha_Se_Carga_Del_Servidor_Con_Su_Foto() throws Exception {
		Entrar();
		// Places a 40x30 image as 9.jpg under carpeta/imagenes before the record for practitioner
		// 9 opens, so the screen has a photo to show.
		Foto(new File(carpeta, "imagenes/9.jpg"), 40, 30);
		Kmg_Ficha ficha = Robolectric.buildActivity(Kmg_Ficha.class, Para(Kmg_Ficha.class, "9", "Diaz Mora Pedro")).setup().get();
		Esperar(() -> ((ImageView) ficha.findViewById(R.id.imageView3)).getDrawable() != null);
		// Fields left empty in the record, such as email and second phone, come through as empty
		// text.
		assertEquals("Diaz|Mora|Pedro|P998877|19880705||555444|", Texto(ficha, R.id.edt_apaterno) + "|" + Texto(ficha, R.id.edt_amaterno) + "|" + Texto(ficha, R.id.edt_nombres)
				+ "|" + Texto(ficha, R.id.edt_numero_doc) + "|" + Texto(ficha, R.id.edt_fecha_nac) + "|" + Texto(ficha, R.id.edt_email) + "|" + Texto(ficha, R.id.edt_fono1) + "|" + Texto(ficha, R.id.edt_fono2));
		assertEquals("1 0 0 1", Posicion(ficha, R.id.spn_curso) + " " + Posicion(ficha, R.id.spn_tipo_practicante) + " " + Posicion(ficha, R.id.spn_sexo) + " " + Posicion(ficha, R.id.spn_tipo_doc));
	}

	@Test
	public void Ficha_Guarda_En_El_Servidor_Y_Sin_Conexion_Avisa() {
		Entrar();
		Kmg_Ficha ficha = Robolectric.buildActivity(Kmg_Ficha.class, Para(Kmg_Ficha.class, "7", "Soto Vera Maria")).setup().get();
		Esperar(() -> Texto(ficha, R.id.edt_apaterno).equals("Soto"));
		Escribir(ficha, R.id.edt_nombres, "Ana Belen");
		Escribir(ficha, R.id.edt_email, "ana+kmg@correo.cl");
		((Spinner) ficha.findViewById(R.id.spn_curso)).setSelection(1);
		ficha.Aceptar(null);
		// The save is confirmed by a dialog that must be accepted before the screen finishes.
		Esperar(() -> "Cambios Guardados".equals(Mensaje()));
		Aceptar();
		assertTrue(ficha.isFinishing());
		Kmg_Ficha otra = Robolectric.buildActivity(Kmg_Ficha.class, Para(Kmg_Ficha.class, "7", "")).setup().get();
		Esperar(() -> Texto(otra, R.id.edt_nombres).equals("Ana Belen"));
		// Reopening reads the saved values back; the "+" in the email is kept.
		assertEquals("19950320|ana+kmg@correo.cl", Texto(otra, R.id.edt_fecha_nac) + "|" + Texto(otra, R.id.edt_email));
		assertEquals("1 1", Posicion(otra, R.id.spn_curso) + " " + Posicion(otra, R.id.spn_sexo));
		Sin_Red();
		otra.Aceptar(null);
		assertEquals("No tiene conexión a internet", Aceptar());
		// Without a network the second save is refused, so the server has only the first one.
		assertEquals(1, servidor.transacciones.size());
	}

	Kmg_AgregarUsuario Nuevo(String nombres) {
		Kmg_AgregarUsuario nuevo = Robolectric.buildActivity(Kmg_AgregarUsuario.class).setup().get();
		// Checks run in order: paternal surname first, then given names. The maternal surname is
		// not checked.
		nuevo.Aceptar(null);
		assertEquals("Debe ingresar apellido paterno", ShadowToast.getTextOfLatestToast());
		Escribir(nuevo, R.id.edt_apaterno, "Lopez");
		nuevo.Aceptar(null);
		assertEquals("Debe ingresar nombres", ShadowToast.getTextOfLatestToast());
		Escribir(nuevo, R.id.edt_amaterno, "Rios");
		Escribir(nuevo, R.id.edt_nombres, nombres);
		((Spinner) nuevo.findViewById(R.id.spn_curso)).setSelection(1);
		((Spinner) nuevo.findViewById(R.id.spn_sexo)).setSelection(0);
		((Spinner) nuevo.findViewById(R.id.spn_tipo_doc)).setSelection(1);
		Escribir(nuevo, R.id.edt_numero_doc, "X123");
		Escribir(nuevo, R.id.edt_fono1, "555777");
		nuevo.Aceptar(null);
		return nuevo;
	}

	@Test
	public void Practicante_Nuevo_Queda_En_Cola_Con_Codigo_Temporal() {
		Entrar();
		Kmg_AgregarUsuario nuevo = Nuevo("Luis");
		assertTrue(nuevo.isFinishing());
		Nuevo("Jose Luis");
		// Each new practitioner gets the next negative code, -13 then -14, and a name ending in
		// the code without its sign.
		assertEquals("Lopez Rios Luis (13);Lopez Rios Jose Luis (14)", Valor("select group_concat(nombre, ';') from PRACTICANTES where codigo<0"));
		assertEquals("ingresar_alumno|-13|practicante|Noenviado", Valor("select transaccion||'|'||id_temporal||'|'||item||'|'||estado from SINCRONIZAR"));
		// Spaces in the URL are sent as "+", so the second one is found by "nombres=Jose+Luis&".
		assertEquals("-14", Valor("select id_temporal from SINCRONIZAR where url like '%nombres=Jose+Luis&%'"));
		// Course position 1 is sent as curso=20.
		assertTrue(Valor("select url from SINCRONIZAR").contains("transaction=ingresar_alumno&curso=20&paterno=Lopez&materno=Rios&nombres=Luis"));
	}

	@Test
	public void Ficha_De_Un_Practicante_En_Cola_Se_Llena_Campo_A_Campo() {
		Entrar();
		Nuevo("Luis");
		Nuevo("José Luis");
		String mensaje = Mensaje();
		Kmg_Ficha ficha = Robolectric.buildActivity(Kmg_Ficha.class, Para(Kmg_Ficha.class, "-14", "")).setup().get();
		// The record for -14 is filled at once from the queued data, without waiting for the
		// server, and keeps the accented name.
		assertEquals("Lopez|Rios|José Luis|X123||555777|", Texto(ficha, R.id.edt_apaterno) + "|" + Texto(ficha, R.id.edt_amaterno) + "|" + Texto(ficha, R.id.edt_nombres)
				+ "|" + Texto(ficha, R.id.edt_numero_doc) + "|" + Texto(ficha, R.id.edt_email) + "|" + Texto(ficha, R.id.edt_fono1) + "|" + Texto(ficha, R.id.edt_fono2));
		assertEquals("1 0 0 1", Posicion(ficha, R.id.spn_curso) + " " + Posicion(ficha, R.id.spn_tipo_practicante) + " " + Posicion(ficha, R.id.spn_sexo) + " " + Posicion(ficha, R.id.spn_tipo_doc));
		// Tasks run one after another: once a later ficha has its answer, a question of this one would have had its own
		Kmg_Ficha despues = Robolectric.buildActivity(Kmg_Ficha.class, Para(Kmg_Ficha.class, "9", "")).setup().get();
		Esperar(() -> Texto(despues, R.id.edt_apaterno).equals("Diaz"));
		assertEquals(mensaje, Mensaje());
	}

	@Test
	public void Practicante_En_Cola_Se_Modifica_Desde_El_Detalle() {
		Entrar();
		Nuevo("Luis");
		// Twelve extra queued rows make the detail list longer than the screen, so the row for the
		// new practitioner has to be found after scrolling.
		for (int i = 100; i < 112; i++)
			Ejecutar("insert into SINCRONIZAR (codigo, transaccion, url, estado, id_temporal, item) values (?, 'guardar_examen', ?, 'Noenviado', '0', 'examen')", i, "https://x/kmg_transaction.jsp?codigo=" + i);
		Kmg_Sincronizar detalle = Robolectric.buildActivity(Kmg_Sincronizar.class).setup().get();
		ListView lista = detalle.findViewById(R.id.listView1);
		lista.setSelection(12);
		shadowOf(Looper.getMainLooper()).idle();
		// Confirms the list has actually scrolled away from the top before the row is marked.
		assertTrue(lista.getFirstVisiblePosition() > 0);
		Marcar(lista, "[ingresar alumno] Lopez Rios Luis");
		detalle.Modificar(null);
		Kmg_AgregarUsuario modificar = Siguiente(detalle, Kmg_AgregarUsuario.class);
		assertEquals("Lopez|Rios|Luis|X123|555777", Texto(modificar, R.id.edt_apaterno) + "|" + Texto(modificar, R.id.edt_amaterno) + "|" + Texto(modificar, R.id.edt_nombres)
				+ "|" + Texto(modificar, R.id.edt_numero_doc) + "|" + Texto(modificar, R.id.edt_fono1));
		assertEquals("1 0 1", Posicion(modificar, R.id.spn_curso) + " " + Posicion(modificar, R.id.spn_sexo) + " " + Posicion(modificar, R.id.spn_tipo_doc));
		Escribir(modificar, R.id.edt_nombres, "Luis Alberto");
		modificar.Aceptar(null);
		// Editing rewrites the same queued row: still one ingresar_alumno row, with temporary code
		// -13 kept and the new given names in the URL.
		assertEquals("1|-13", Valor("select count(*)||'|'||id_temporal from SINCRONIZAR where transaccion='ingresar_alumno' and url like '%nombres=Luis+Alberto&%'"));
		assertEquals("1", Valor("select count(*) from SINCRONIZAR where transaccion='ingresar_alumno'"));
		// The local practitioner row is renamed too.
		assertEquals("Lopez Rios Luis Alberto (13)", Valor("select group_concat(nombre) from PRACTICANTES where codigo<0"));
	}

	@Test
	public void Pago_Queda_En_Cola_Y_Recuerda_Medio_Y_Moneda() {
		Kmg_MenuPrincipal menu = Entrar();
		Kmg_Pagos pagos = Robolectric.buildActivity(Kmg_Pagos.class, Para(Kmg_Pagos.class, "5", "Perez Gonzalez Juan")).setup().get();
		pagos.Aceptar(null);
		// Amounts are checked in order: quantity first, then price.
		assertEquals("Debe ingresar cantidad", ShadowToast.getTextOfLatestToast());
		Escribir(pagos, R.id.edt_cantidad, "2");
		pagos.Aceptar(null);
		assertEquals("Debe ingresar precio", ShadowToast.getTextOfLatestToast());
		Escribir(pagos, R.id.edt_precio, "15000");
		// The amount is filled from what is typed: 2 x 15000 = 30000.
		assertEquals("30000", Texto(pagos, R.id.edt_monto));
		((Spinner) pagos.findViewById(R.id.spn_mediopago)).setSelection(2);
		((Spinner) pagos.findViewById(R.id.spn_moneda)).setSelection(1);
		pagos.Aceptar(null);
		assertEquals("Pago ingresado corrrectamente", ShadowToast.getTextOfLatestToast());
		String url = Valor("select url from SINCRONIZAR where transaccion='guardar_pagos' and item='pago' and estado='Noenviado'");
		// Spinner positions 2 and 1 are sent as mediopago_codigo=3 and moneda_codigo=2.
		assertTrue(url, url.contains("&transaction=guardar_pagos&cliente_codigo=5&concepto_codigo=1&mediopago_codigo=3&moneda_codigo=2&"));
		assertTrue(url, url.endsWith("&cantidad=2&precio=15000&monto=30000"));
		Kmg_Pagos otro = Robolectric.buildActivity(Kmg_Pagos.class, Para(Kmg_Pagos.class, "5", "")).setup().get();
		// A new payment screen starts on the last payment method and currency used.
		assertEquals(2, Posicion(otro, R.id.spn_mediopago));
		assertEquals(1, Posicion(otro, R.id.spn_moneda));
		menu.PAlumnos(null);
		// Opening the practitioners' list from the menu resets both remembered columns in GLOBAL
		// to empty text.
		assertEquals("|", Valor("select medio_pago||'|'||moneda from GLOBAL"));
	}

	@Test
	public void Foto_Del_Practicante_Queda_En_Cola_Escalada() throws Exception {
		Entrar();
		Kmg_ListaUsuarios lista = Robolectric.buildActivity(Kmg_ListaUsuarios.class).setup().get();
		lista.Captura("5");
		Intent camara = shadowOf(lista).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
		File foto = new File(Environment.getExternalStorageDirectory(), "5.jpg");
		Foto(foto, 800, 600);
		shadowOf(lista).receiveResult(camara, Activity.RESULT_OK, null);
		// The camera answer queues the image under its file name instead of sending it.
		assertEquals("guardar_imagen|5.jpg|Noenviado", Valor("select transaccion||'|'||url||'|'||estado from SINCRONIZAR"));
		// The queued file is rewritten in place at half its width, from 800 to 400.
		assertEquals(400, BitmapFactory.decodeFile(foto.getPath()).getWidth());
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}
}
