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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Kmg_SincronizarTest extends Base {

	Kmg_Asistencia Asistencia(Intent intent) {
		Kmg_Asistencia asistencia = Robolectric.buildActivity(Kmg_Asistencia.class, intent).setup().get();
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
		asistencia.findViewById(R.id.checkBox1).performClick();
		Escribir(asistencia, R.id.edt_titulo, "o");
		assertEquals(2, lista.getAdapter().getCount());
		asistencia.Guardar(null);
		asistencia.Guardar(null);
		String fecha = (String) asistencia.findViewById(R.id.edt_fecha).getTag();
		assertEquals("1|" + fecha + "|20|,5,7,", Valor("select count(*)||'|'||fecha||'|'||curso||'|'||asistencia from ASISTENCIA"));
		assertEquals("1", Valor("select count(*) from SINCRONIZAR where transaccion='guardar_asistencia' and item='asistencia'"));

		Kmg_Sincronizar detalle = Robolectric.buildActivity(Kmg_Sincronizar.class).setup().get();
		Marcar(detalle.findViewById(R.id.listView1), "[guardar asistencia] Martes y Jueves Fecha: " + fecha + " Asistentes: ,5,7,");
		detalle.Modificar(null);
		Kmg_Asistencia otra = Asistencia(shadowOf(detalle).getNextStartedActivity());
		assertEquals(1, ((Spinner) otra.findViewById(R.id.spn_curso)).getSelectedItemPosition());
		assertEquals(fecha, otra.findViewById(R.id.edt_fecha).getTag());
		otra.Consultar(null);
		assertEquals("Total Asistencia: 2", Texto(otra, R.id.txt_total_asistencia));
		ListView filas = otra.findViewById(R.id.listView1);
		shadowOf(Looper.getMainLooper()).idle();
		int marcadas = 0;
		for (int i = 0; i < filas.getChildCount(); i++)
			if (((CheckBox) filas.getChildAt(i).findViewById(R.id.checkBox1)).isChecked()) marcadas++;
		assertEquals(2, marcadas);
	}

	Kmg_Pagos Pago(String codigo) {
		Kmg_Pagos pagos = Robolectric.buildActivity(Kmg_Pagos.class, new Intent(app, Kmg_Pagos.class).putExtra("usuario_codigo", codigo).putExtra("usuario_nombre", "")).setup().get();
		Escribir(pagos, R.id.edt_cantidad, "1");
		Escribir(pagos, R.id.edt_precio, "20000");
		pagos.Aceptar(null);
		return pagos;
	}

	@Test
	public void Practicante_Nuevo_Enviado_Cambia_Su_Codigo_En_Pagos_Y_Asistencia() {
		Entrar();
		Kmg_AgregarUsuario nuevo = Robolectric.buildActivity(Kmg_AgregarUsuario.class).setup().get();
		Escribir(nuevo, R.id.edt_apaterno, "Lopez");
		Escribir(nuevo, R.id.edt_nombres, "Luis");
		nuevo.Aceptar(null);
		Pago("-13");
		Kmg_Asistencia asistencia = Asistencia(new Intent(app, Kmg_Asistencia.class));
		asistencia.Consultar(null);
		Marcar(asistencia.findViewById(R.id.listView1), "Lopez");
		asistencia.Guardar(null);

		Kmg_Sincronizar2 sinc = Enviar_Tipo(R.id.btn_practicantes);
		Esperar(() -> "Datos Sincronizados".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(sinc.findViewById(R.id.btn_practicantes).isEnabled());
		assertTrue(sinc.findViewById(R.id.btn_pago).isEnabled());
		assertEquals("Lopez  Luis (13)", Valor("select nombre from PRACTICANTES where codigo=13"));
		assertEquals("Enviado", Valor("select estado from SINCRONIZAR where transaccion='ingresar_alumno'"));

		Enviar_Tipo(R.id.btn_pago);
		Esperar(() -> servidor.transacciones.size() == 2);
		Enviar_Tipo(R.id.btn_asistencia);
		Esperar(() -> servidor.transacciones.size() == 3);
		assertEquals("10", servidor.transacciones.get(0).get("curso"));
		assertEquals("13", servidor.transacciones.get(1).get("cliente_codigo"));
		assertEquals(",13,", servidor.transacciones.get(2).get("asistentes"));
	}

	@Test
	public void Rechazo_Del_Servidor_Se_Muestra_Y_Deja_La_Fila_Pendiente() {
		Entrar();
		Pago("-20");
		Kmg_Sincronizar2 sinc = Enviar_Tipo(R.id.btn_pago);
		Esperar(() -> ShadowToast.getTextOfLatestToast().startsWith("Error"));
		assertEquals("Error al momento de sincronizar \nFALSE=Practicante -20 no existe en el servidor", ShadowToast.getTextOfLatestToast());
		assertEquals("Noenviado", Valor("select estado from SINCRONIZAR"));
		assertTrue(sinc.findViewById(R.id.btn_pago).isEnabled());
	}

	@Test
	public void Detalle_Envia_Y_Elimina_Las_Filas_Marcadas() {
		Entrar();
		Pago("5");
		Pago("7");
		Red_Con_Nombre();
		ActivityController<Kmg_Sincronizar> control = Robolectric.buildActivity(Kmg_Sincronizar.class).setup();
		Kmg_Sincronizar detalle = control.get();
		ListView lista = detalle.findViewById(R.id.listView1);
		Marcar(lista, "Perez Gonzalez Juan");
		detalle.Sincronizar(null);
		Aceptar();
		Esperar(() -> "Enviado".equals(Valor("select estado from SINCRONIZAR where url like '%cliente_codigo=5&%'")));
		assertEquals("5", servidor.transacciones.get(0).get("cliente_codigo"));
		Esperar(() -> lista.getAdapter().getCount() == 1);
		Marcar(lista, "Soto Vera Maria");
		detalle.Eliminar(null);
		assertEquals("¿Desea eliminar los registros seleccionados?", Aceptar());
		assertEquals("0", Valor("select count(*) from SINCRONIZAR where url like '%cliente_codigo=7&%'"));
		assertEquals(1, servidor.transacciones.size());
		control.destroy();
	}

	@Test
	public void Foto_Enviada_Se_Ve_En_La_Ficha() throws Exception {
		Entrar();
		Kmg_ListaUsuarios lista = Robolectric.buildActivity(Kmg_ListaUsuarios.class).setup().get();
		lista.Captura("7");
		Foto(new File(Environment.getExternalStorageDirectory(), "7.jpg"), 600, 800);
		shadowOf(lista).receiveResult(shadowOf(lista).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		Red_Con_Nombre();
		ActivityController<Kmg_Sincronizar> control = Robolectric.buildActivity(Kmg_Sincronizar.class).setup();
		Marcar(control.get().findViewById(R.id.listView1), "[guardar imagen] 7.jpg");
		control.get().Sincronizar(null);
		Aceptar();
		Esperar(() -> new File(carpeta, "imagenes/7.jpg").exists() && "Enviado".equals(Valor("select estado from SINCRONIZAR")));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "7.jpg").exists());
		control.destroy();
		Kmg_Ficha ficha = Robolectric.buildActivity(Kmg_Ficha.class, new Intent(app, Kmg_Ficha.class).putExtra("usuario_codigo", "7").putExtra("usuario_nombre", "")).setup().get();
		Esperar(() -> ((ImageView) ficha.findViewById(R.id.imageView3)).getDrawable() != null);
		assertEquals(300, ((ImageView) ficha.findViewById(R.id.imageView3)).getDrawable().getIntrinsicWidth());
	}
}
