/*
 * Tests for the synchronisation queue in SINCRONIZAR and what reads it: saving attendance, the
 * per-type send buttons, the detail screen that sends, edits and deletes marked rows, and the
 * Notificacion service. A recurring case is a practitioner queued under temporary code -13
 * together with a payment and an attendance that use that code. Once the practitioner is accepted,
 * the later sends must carry the server's code 13. Failures from a rejecting or stopped server
 * must leave rows Noenviado and photos on disk so that they are tried again.
 */
package com.ixralin;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Kmg_SincronizarTest extends Base {

	Kmg_Asistencia Asistencia(Intent intent) {
		Kmg_Asistencia asistencia = Robolectric.buildActivity(Kmg_Asistencia.class, intent).setup().get();
		// Runs pending main-thread work so the screen's spinner callbacks and list loading finish
		// before the test uses it.
		shadowOf(Looper.getMainLooper()).idle();
		return asistencia;
	}

	@Test
	public void Asistencia_Se_Guarda_Una_Vez_Y_Se_Reabre_Desde_El_Detalle() {
		Entrar();
		Kmg_Asistencia asistencia = Asistencia(new Intent(app, Kmg_Asistencia.class));
		((Spinner) asistencia.findViewById(R.id.spn_curso)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		asistencia.Consultar(null);
		ListView lista = asistencia.findViewById(R.id.listView1);
		Marcar(lista, "Perez");
		Marcar(lista, "Soto");
		assertEquals("Total Asistencia: 2", Texto(asistencia, R.id.txt_total_asistencia));
		// With checkBox1 clicked and the filter "o", only two rows are left.
		asistencia.findViewById(R.id.checkBox1).performClick();
		Escribir(asistencia, R.id.edt_titulo, "o");
		assertEquals(2, lista.getAdapter().getCount());
		asistencia.Guardar(null);
		// Saving twice for the same course and date keeps one ASISTENCIA row and one queued
		// transaction.
		asistencia.Guardar(null);
		String fecha = (String) asistencia.findViewById(R.id.edt_fecha).getTag();
		// Attendance is stored as the marked codes between commas (",5,7,"), the course as 20 and
		// the date as the tag of the date field.
		assertEquals("1|" + fecha + "|20|,5,7,", Valor("select count(*)||'|'||fecha||'|'||curso||'|'||asistencia from ASISTENCIA"));
		assertEquals("1", Valor("select count(*) from SINCRONIZAR where transaccion='guardar_asistencia' and item='asistencia'"));
		((Spinner) asistencia.findViewById(R.id.spn_curso)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// A different course counts as a new attendance and queues a second row.
		asistencia.Guardar(null);
		assertEquals("2", Valor("select count(*) from SINCRONIZAR where transaccion='guardar_asistencia'"));

		Kmg_Sincronizar detalle = Robolectric.buildActivity(Kmg_Sincronizar.class).setup().get();
		// Detail rows are labelled with the transaction in brackets, the course name, the date and
		// the attendees.
		Marcar(detalle.findViewById(R.id.listView1), "[guardar asistencia] Martes y Jueves Fecha: " + fecha + " Asistentes: ,5,7,");
		detalle.Modificar(null);
		Kmg_Asistencia otra = Asistencia(shadowOf(detalle).getNextStartedActivity());
		assertEquals(1, ((Spinner) otra.findViewById(R.id.spn_curso)).getSelectedItemPosition());
		assertEquals(fecha, otra.findViewById(R.id.edt_fecha).getTag());
		assertEquals("Total Asistencia: 2", Texto(otra, R.id.txt_total_asistencia));
		otra.Consultar(null);
		// Opening from the detail restores the course, the date and the marks, and consulting
		// again keeps both marks.
		assertEquals("Total Asistencia: 2", Texto(otra, R.id.txt_total_asistencia));
		ListView filas = otra.findViewById(R.id.listView1);
		shadowOf(Looper.getMainLooper()).idle();
		int marcadas = 0;
		for (int i = 0; i < filas.getChildCount(); i++)
			if (((CheckBox) filas.getChildAt(i).findViewById(R.id.checkBox1)).isChecked()) marcadas++;
		assertEquals(2, marcadas);
	}

	Kmg_Pagos Pago(String codigo) {
		// Queues one payment of 1 x 20000 for the given practitioner code.
		Kmg_Pagos pagos = Robolectric.buildActivity(Kmg_Pagos.class, new Intent(app, Kmg_Pagos.class).putExtra("usuario_codigo", codigo).putExtra("usuario_nombre", "")).setup().get();
		Escribir(pagos, R.id.edt_cantidad, "1");
		Escribir(pagos, R.id.edt_precio, "20000");
		pagos.Aceptar(null);
		return pagos;
	}

	void Practicante_Nuevo() {
		// Sets only the two required fields, so there is no maternal surname. The tests rely on
		// this practitioner getting temporary code -13.
		Kmg_AgregarUsuario nuevo = Robolectric.buildActivity(Kmg_AgregarUsuario.class).setup().get();
		Escribir(nuevo, R.id.edt_apaterno, "Lopez");
		Escribir(nuevo, R.id.edt_nombres, "Luis");
		nuevo.Aceptar(null);
	}

	/** A new practitioner, its payment and an attendance that counts it, all queued. */
	void Practicante_Nuevo_Con_Pago_Y_Asistencia() {
		Practicante_Nuevo();
		Pago("-13");
		Kmg_Asistencia asistencia = Asistencia(new Intent(app, Kmg_Asistencia.class));
		asistencia.Consultar(null);
		Marcar(asistencia.findViewById(R.id.listView1), "Lopez");
		asistencia.Guardar(null);
	}

	@Test
	public void Practicante_Nuevo_Enviado_Cambia_Su_Codigo_En_Pagos_Y_Asistencia() {
		Entrar();
		Practicante_Nuevo_Con_Pago_Y_Asistencia();

		Kmg_Sincronizar2 sinc = Enviar_Tipo(R.id.btn_practicantes);
		Esperar(() -> "Datos Sincronizados".equals(ShadowToast.getTextOfLatestToast()));
		// After the practitioners are sent their button is disabled, while the payment button
		// stays enabled.
		assertFalse(sinc.findViewById(R.id.btn_practicantes).isEnabled());
		assertTrue(sinc.findViewById(R.id.btn_pago).isEnabled());
		// The practitioner now has code 13. The double space comes from the missing maternal
		// surname.
		assertEquals("Lopez  Luis (13)", Valor("select nombre from PRACTICANTES where codigo=13"));
		assertEquals("Enviado", Valor("select estado from SINCRONIZAR where transaccion='ingresar_alumno'"));

		Enviar_Tipo(R.id.btn_pago);
		Esperar(() -> servidor.transacciones.size() == 2);
		Enviar_Tipo(R.id.btn_asistencia);
		Esperar(() -> servidor.transacciones.size() == 3);
		// The practitioner went out with curso=10, since no course was chosen on the form.
		assertEquals("10", servidor.transacciones.get(0).get("curso"));
		assertEquals("13", servidor.transacciones.get(1).get("cliente_codigo"));
		// The payment and the attendance queued under -13 are sent with 13.
		assertEquals(",13,", servidor.transacciones.get(2).get("asistentes"));
	}

	@Test
	public void Rechazo_Del_Servidor_Se_Muestra_Y_Lo_Enviado_No_Se_Reenvia() {
		Entrar();
		Pago("5");
		Practicante_Nuevo();
		Pago("-13");
		Kmg_Sincronizar2 sinc = Enviar_Tipo(R.id.btn_pago);
		Esperar(() -> ShadowToast.getTextOfLatestToast().startsWith("Error"));
		// Sending payments before the practitioner makes the server reject the one for -13. Its
		// message appears after the error text, and that row stays Noenviado.
		assertEquals("Error al momento de sincronizar \nFALSE=Practicante -13 no existe en el servidor", ShadowToast.getTextOfLatestToast());
		assertEquals("Noenviado", Valor("select estado from SINCRONIZAR where url like '%cliente_codigo=-13&%'"));
		assertTrue(sinc.findViewById(R.id.btn_pago).isEnabled());
		sinc.findViewById(R.id.btn_practicantes).performClick();
		Aceptar();
		// Sending practitioners adds one transaction to the accepted payment for 5.
		Esperar(() -> servidor.transacciones.size() == 2);
		sinc.findViewById(R.id.btn_pago).performClick();
		Aceptar();
		Esperar(() -> "13".equals(servidor.transacciones.get(servidor.transacciones.size() - 1).get("cliente_codigo")));
		// The second payment send sends only the retried row, now for 13. The payment for 5
		// already sent is not sent again, so the count is 3.
		assertEquals(3, servidor.transacciones.size());
	}

	@Test
	public void Detalle_Envia_En_Orden_Y_Elimina_Las_Filas_Marcadas() {
		Entrar();
		// Codes continue from maxid_sincronizar, so the practitioner, the payment for -13 and the
		// payment for 7 get codes 9, 10 and 11.
		Ejecutar("update GLOBAL set maxid_sincronizar=8");
		Practicante_Nuevo();
		Pago("-13");
		Pago("7");
		Red_Con_Nombre();
		ActivityController<Kmg_Sincronizar> control = Robolectric.buildActivity(Kmg_Sincronizar.class).setup();
		Kmg_Sincronizar detalle = control.get();
		ListView lista = detalle.findViewById(R.id.listView1);
		Marcar(lista, "10 [guardar pagos]");
		Marcar(lista, "9 [ingresar alumno]");
		detalle.Sincronizar(null);
		Aceptar();
		Esperar(() -> "Enviado".equals(Valor("select estado from SINCRONIZAR where codigo=10")));
		// Although code 10 was marked first, code 9 is sent first, and the payment then carries
		// 13.
		assertEquals("ingresar_alumno 13", servidor.transacciones.get(0).get("transaction") + " " + servidor.transacciones.get(1).get("cliente_codigo"));
		// Sent rows leave the list, so the test waits until only the payment for 7 is left.
		Esperar(() -> lista.getAdapter().getCount() == 1);
		Marcar(lista, "Soto Vera Maria");
		detalle.Eliminar(null);
		assertEquals("¿Desea eliminar los registros seleccionados?", Aceptar());
		assertEquals("0", Valor("select count(*) from SINCRONIZAR where url like '%cliente_codigo=7&%'"));
		// Deleting marked rows sends nothing.
		assertEquals(2, servidor.transacciones.size());
		detalle.Sincronizar(null);
		Aceptar();
		Esperar(() -> ShadowToast.getTextOfLatestToast().startsWith("Error al momento de sincronizar"));
		// Syncing with nothing marked ends in the error toast and sends nothing.
		assertEquals(2, servidor.transacciones.size());
		control.destroy();
	}

	/** Photo 7 taken from the practitioners' list, queued by the camera's answer, with a named network. */
	void Foto_En_Cola() throws Exception {
		Kmg_ListaUsuarios lista = Robolectric.buildActivity(Kmg_ListaUsuarios.class).setup().get();
		lista.Captura("7");
		Foto(new File(Environment.getExternalStorageDirectory(), "7.jpg"), 600, 800);
		shadowOf(lista).receiveResult(shadowOf(lista).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		Red_Con_Nombre();
	}

	@Test
	public void Foto_Enviada_Se_Ve_En_La_Ficha() throws Exception {
		Entrar();
		Pago("5");
		Foto_En_Cola();
		// The image's temporary id is the practitioner's code taken from the file name.
		assertEquals("7", Valor("select id_temporal from SINCRONIZAR where transaccion='guardar_imagen'"));
		// With a path the server answers "Not Found" for, the image fails and shows the server's
		// answer.
		Ejecutar("update GLOBAL set Servidor=Servidor||'/smartphone/otro'");
		Kmg_Sincronizar otro = Robolectric.buildActivity(Kmg_Sincronizar.class).setup().get();
		Marcar(otro.findViewById(R.id.listView1), "[guardar imagen] 7.jpg");
		otro.Sincronizar(null);
		Aceptar();
		Esperar(() -> "Error al momento de sincronizar \nNot Found".equals(ShadowToast.getTextOfLatestToast()));
		Ejecutar("update GLOBAL set Servidor=replace(Servidor, '/smartphone/otro', '')");
		int puerto = servidor.getPort();
		servidor.stop();
		ActivityController<Kmg_Sincronizar> control = Robolectric.buildActivity(Kmg_Sincronizar.class).setup();
		Marcar(control.get().findViewById(R.id.listView1), "[guardar imagen] 7.jpg");
		control.get().Sincronizar(null);
		Aceptar();
		Esperar(() -> ShadowToast.getTextOfLatestToast().startsWith("Error al momento de sincronizar"));
		// With the server stopped every row stays Noenviado and the photo stays on disk.
		assertEquals("Noenviado", Valor("select min(estado) from SINCRONIZAR"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "7.jpg").exists());
		// The server is restarted on the same port, so the stored Servidor address reaches it
		// again.
		servidor = Iniciar_Servidor(puerto);
		Marcar(control.get().findViewById(R.id.listView1), "[guardar imagen] 7.jpg");
		Marcar(control.get().findViewById(R.id.listView1), "[guardar pagos]");
		control.get().Sincronizar(null);
		Aceptar();
		Esperar(() -> new File(carpeta, "imagenes/7.jpg").exists() && "Enviado".equals(Valor("select max(estado) from SINCRONIZAR")));
		// The payment for 5 is the first recorded transaction, and the image ends up as a file
		// under carpeta/imagenes.
		assertEquals("5", servidor.transacciones.get(0).get("cliente_codigo"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "7.jpg").exists());
		control.destroy();
		Kmg_Ficha ficha = Robolectric.buildActivity(Kmg_Ficha.class, new Intent(app, Kmg_Ficha.class).putExtra("usuario_codigo", "7").putExtra("usuario_nombre", "")).setup().get();
		Esperar(() -> ((ImageView) ficha.findViewById(R.id.imageView3)).getDrawable() != null);
		// The 600x800 photo was halved when queued, so the record shows it 300 wide.
		assertEquals(300, ((ImageView) ficha.findViewById(R.id.imageView3)).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void El_Servicio_Envia_Todo_Lo_Pendiente_Una_Vez_Y_Deja_Las_Fotos() throws Exception {
		Entrar();
		Practicante_Nuevo_Con_Pago_Y_Asistencia();
		Pago("5");
		Foto_En_Cola();
		ServiceController<Notificacion> servicio = Robolectric.buildService(Notificacion.class).create();
		// The service sends every pending row except the image, which is the only one left unsent.
		Esperar(() -> "guardar_imagen".equals(Valor("select group_concat(transaccion) from SINCRONIZAR where estado='Noenviado'")));
		servicio.destroy();
		List<String> enviado = new ArrayList<>();
		for (Map<String, String> t : servidor.transacciones)
			enviado.add(t.get("transaction") + " " + t.getOrDefault("cliente_codigo", t.getOrDefault("asistentes", "")));
		Collections.sort(enviado);
		// Each pending item is sent exactly once: the practitioner with neither key, both
		// payments, and the attendance already carrying 13.
		assertEquals("[guardar_asistencia ,13,, guardar_pagos 13, guardar_pagos 5, ingresar_alumno ]", enviado.toString());
	}

	@Test
	public void El_Servicio_Deja_Pendiente_Lo_Que_Falla_Y_Reintenta() throws Exception {
		Entrar();
		int puerto = servidor.getPort();
		servidor.stop();
		Pago("5");
		Red_Con_Nombre();
		ServiceController<Notificacion> servicio = Robolectric.buildService(Notificacion.class).create();
		Pausa(1500);
		// While the server is stopped the service's first attempt leaves the payment unsent.
		assertEquals("Noenviado", Valor("select estado from SINCRONIZAR"));
		servidor = Iniciar_Servidor(puerto);
		// the 20 seconds between two checks go by
		ReflectionHelpers.setStaticField(Notificacion.class, "ind_consultar_cambio", 19000d);
		Esperar(() -> "Enviado".equals(Valor("select estado from SINCRONIZAR")));
		Pago("-20");
		ReflectionHelpers.setStaticField(Notificacion.class, "ind_consultar_cambio", 19000d);
		Pausa(2000);
		servicio.destroy();
		// A payment queued after the retry, for -20, is still Noenviado after the next check.
		assertEquals("Noenviado", Valor("select estado from SINCRONIZAR where url like '%cliente_codigo=-20&%'"));
	}
}
