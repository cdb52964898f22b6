/*
 * Robolectric tests of the exam flow against the server that Base starts for each test: creating,
 * listing and deleting exams, choosing and taking techniques, checkpoints, observations, videos
 * and grades. Each test logs in with Entrar and usually builds a fresh exam through the four
 * creation screens with Crear_Examen. It then drives screens by calling their button methods and
 * checks what they show and the rows written to BaseKmg.db, above all the URLs queued in
 * SINCRONIZAR. Several tests use codes where one begins another, to check that lookups match whole
 * codes.
 */
package com.ixralin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Kmg_ExamenesTest extends Base {

	/** Creates an Amarillo exam from Kmg_Examenes with both of its practitioners, Rojas moved first; returns its code. */
	String Crear_Examen() {
		Kmg_Examenes examenes = Robolectric.buildActivity(Kmg_Examenes.class).setup().get();
		examenes.Nuevo_Examen(null);
		Kmg_AgregarExamen nuevo = Siguiente(examenes, Kmg_AgregarExamen.class);
		// Saving before a start time is typed must raise the dialog checked next. Aceptar closes
		// it and the form stays open for the second try.
		nuevo.Guardar(null);
		assertEquals("Debe ingresar hora de inicio", Aceptar());
		Escribir(nuevo, R.id.edt_hora_inicio, "10:00");
		((Spinner) nuevo.findViewById(R.id.spn_grado)).setSelection(1);
		nuevo.Guardar(null);
		Kmg_AgregarPracticante practicantes = Siguiente(nuevo, Kmg_AgregarPracticante.class);
		ListView lista = practicantes.findViewById(R.id.listView1);
		// Idles the looper so the list lays out its rows; before that, getChildCount counts none.
		shadowOf(Looper.getMainLooper()).idle();
		// Ticks every practitioner row, two in the server's data as the next assertion shows.
		for (int i = 0; i < lista.getChildCount(); i++)
			((CheckBox) lista.getChildAt(i).findViewById(R.id.checkbox1)).performClick();
		practicantes.Guardar(null);
		Kmg_AgregarOrden orden = Siguiente(practicantes, Kmg_AgregarOrden.class);
		ListView filas = orden.findViewById(R.id.listView1);
		assertEquals("Diaz Mora Pedro;Rojas Lagos Ana;", Filas(filas));
		shadowOf(Looper.getMainLooper()).idle();
		// buttonL1 on the second row moves Rojas ahead of Diaz. Later screens keep this order when
		// taking techniques.
		filas.getChildAt(1).findViewById(R.id.buttonL1).performClick();
		assertEquals("Rojas Lagos Ana;Diaz Mora Pedro;", Filas(filas));
		orden.Guardar(null);
		Intent lista_examenes = shadowOf(orden).getNextStartedActivity();
		// The order screen ends by opening the exam list with this action.
		assertEquals("ingresar pacticantes", lista_examenes.getStringExtra("accion"));
		// The highest rowid belongs to the exam just created.
		return Valor("select codigo from EXAMENES order by rowid desc");
	}

	/**
	 * Builds the Intent that Kmg_Examen_Tomar2 reads. ejercicio_tomado is NO to take the technique
	 * and SI to remove it after a confirmation.
	 */
	Intent Tecnica(String examen, String codigo, String nombre, String tomado) {
		return new Intent(app, Kmg_Examen_Tomar2.class).putExtra("codigo_examen", examen).putExtra("codigo_tecnica", codigo)
				.putExtra("nombre_tecnica", nombre).putExtra("ejercicio_tomado", tomado);
	}

	/**
	 * Always opens technique 3, Patada frontal, for the given exam and practitioner.
	 */
	Kmg_Checkpoints Checkpoints(String examen, String practicante) {
		return Robolectric.buildActivity(Kmg_Checkpoints.class, new Intent(app, Kmg_Checkpoints.class).putExtra("codigo_examen", examen)
				.putExtra("codigo_tecnica", "3").putExtra("nombre_tecnica", "Patada frontal").putExtra("codigo_practicante", practicante)).setup().get();
	}

	@Test
	public void Examen_Nuevo_Queda_En_Cola_Con_Sus_Practicantes_En_Orden() {
		Entrar();
		String codigo = Crear_Examen();
		// The table keeps the practitioners as ,9,12, and the grade as 2. The queued URL below
		// carries ,12,9,, the chosen order, and the grade's name.
		assertEquals("2|10:00|instructor|,9,12,", Valor("select grado||'|'||hora_inicio||'|'||instructor||'|'||practicantes from EXAMENES"));
		String url = Valor("select url from SINCRONIZAR where transaccion='guardar_examen' and item='examen'");
		assertTrue(url, url.contains("transaction=guardar_examen&usuario=instructor&codigo=" + codigo + "&grado=Amarillo&"));
		assertTrue(url, url.endsWith("&hora_inicio=10:00&hora_termino=&practicantes=,12,9,"));
		// Saving the order again with a grade holding spaces and an ampersand shows the value is
		// form-encoded: Verde & Azul becomes Verde+%26+Azul.
		Robolectric.buildActivity(Kmg_AgregarOrden.class, new Intent(app, Kmg_AgregarOrden.class).putExtra("codigo_examen", codigo).putExtra("grado", "Verde & Azul")).setup().get().Guardar(null);
		url = Valor("select url from SINCRONIZAR where transaccion='guardar_examen' and url like '%Verde%'");
		assertTrue(url, url.contains("&grado=Verde+%26+Azul&fecha="));
	}

	@Test
	public void Lista_De_Examenes_Filtra_Y_Elimina_Solo_Sin_Practicantes() {
		Entrar();
		// With maxid_examen at 9, the new code equals the code made after maxid 0 plus a trailing
		// 0, as the technique test asserts. Cutting the last character therefore yields a code
		// that begins the first one.
		Ejecutar("update GLOBAL set maxid_examen=9");
		String con_practicantes = Crear_Examen();
		// Marking a checkpoint queues techniques and checkpoints for this exam, which adds to the
		// SINCRONIZAR rows counted at the end.
		Marcar(Checkpoints(con_practicantes, "12").findViewById(R.id.listView1), "Rodilla");
		String vacio = con_practicantes.substring(0, con_practicantes.length() - 1);
		// Inserted directly, with practitioners ',' meaning none, grade 3 and a fixed date, so it
		// queues nothing.
		Ejecutar("insert into EXAMENES (codigo, grado, fecha, hora_inicio, instructor, practicantes) values (?, 3, '20260101', '09:00', 'instructor', ',')", vacio);
		Kmg_ListaExamenes lista = Robolectric.buildActivity(Kmg_ListaExamenes.class, new Intent(app, Kmg_ListaExamenes.class).putExtra("accion", "ingresar pacticantes")).setup().get();
		ListView filas = lista.findViewById(R.id.listView1);
		assertEquals(2, filas.getAdapter().getCount());
		// Typing a grade name filters the rows. Only the grade-3 exam matches Naranja, shown with
		// its date and start time.
		Escribir(lista, R.id.edt_titulo, "Naranja");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Naranja 20260101 09:00;", Filas(filas));
		Escribir(lista, R.id.edt_titulo, "");
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping the first row's text, not its delete button, opens that exam.
		filas.getChildAt(0).findViewById(android.R.id.text1).performClick();
		assertEquals(con_practicantes, shadowOf(lista).getNextStartedActivity().getStringExtra("codigo_examen"));
		// Deleting is refused while the exam lists practitioners.
		filas.getChildAt(0).findViewById(R.id.buttonL1).performClick();
		assertEquals("Examen posee practicantes asignados", Aceptar());
		// The exam without practitioners asks first; Aceptar confirms and it is removed.
		filas.getChildAt(1).findViewById(R.id.buttonL1).performClick();
		assertEquals("¿Desea Eliminar Examen?", Aceptar());
		assertEquals(con_practicantes, Valor("select group_concat(codigo) from EXAMENES"));
		// All three queued rows belong to the kept exam; removing the inserted exam leaves the
		// queue as it was.
		assertEquals("3", Valor("select count(*) from SINCRONIZAR"));
	}

	@Test
	public void Tecnicas_Por_Grupo_Y_Por_Grado_Con_Las_Tomadas_En_Rojo() {
		Entrar();
		String codigo = Crear_Examen();
		// A RESULTADOS row for technique 3 is enough for it to count as taken in this exam.
		Ejecutar("insert into RESULTADOS (examen, tecnica, practicante, checkpoints) values (?, 3, '0', '0')", codigo);
		Kmg_Examen_Tomar1 tomar = Robolectric.buildActivity(Kmg_Examen_Tomar1.class, new Intent(app, Kmg_Examen_Tomar1.class)
				.putExtra("codigo_examen", codigo).putExtra("grado", "Amarillo").putExtra("codigo_grado", "2")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView filas = tomar.findViewById(R.id.listView1);
		assertEquals("Filtro por Grupo", Texto(tomar, R.id.textView3));
		assertEquals("Golpe recto;Patada frontal;", Filas(filas));
		// The taken technique, Patada frontal, is drawn in red and the other one in orange.
		assertEquals(Color.rgb(255, 0, 0), ((TextView) filas.getAdapter().getView(1, null, filas)).getCurrentTextColor());
		assertEquals(Color.rgb(250, 180, 50), ((TextView) filas.getAdapter().getView(0, null, filas)).getCurrentTextColor());
		// Filtro switches the ordering from group to grade and stores the choice in
		// GLOBAL.orden_tecnica.
		tomar.Filtro(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Grado", Valor("select orden_tecnica from GLOBAL"));
		assertEquals("Caida lateral;Patada frontal;", Filas(filas));
		((Spinner) tomar.findViewById(R.id.spn_grado)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Defensa 360;Golpe recto;", Filas(filas));
		Tocar(filas, 1);
		Intent siguiente = shadowOf(tomar).getNextStartedActivity();
		// Golpe recto, code 1, has no result rows, so it opens with ejercicio_tomado NO.
		assertEquals("1|Golpe recto|NO", siguiente.getStringExtra("codigo_tecnica") + "|" + siguiente.getStringExtra("nombre_tecnica") + "|" + siguiente.getStringExtra("ejercicio_tomado"));
	}

	@Test
	public void Tecnica_Se_Marca_Tomada_Y_Se_Quita_Sin_Tocar_Otro_Examen() {
		Entrar();
		Ejecutar("update GLOBAL set maxid_examen=9");
		String otro = Crear_Examen();
		// Gives the other exam queued rows that must survive the changes made to the second exam.
		Marcar(Checkpoints(otro, "12").findViewById(R.id.listView1), "Rodilla");
		Ejecutar("update GLOBAL set maxid_examen=0");
		String codigo = Crear_Examen();
		// The other exam's code is this one plus a trailing 0, so this code begins it, and the
		// queries below must not touch it.
		assertEquals(otro, codigo + "0");
		Marcar(Checkpoints(codigo, "12").findViewById(R.id.listView1), "Rodilla");
		Kmg_Examen_Tomar2 tomar = Robolectric.buildActivity(Kmg_Examen_Tomar2.class, Tecnica(codigo, "3", "Patada frontal", "NO")).setup().get();
		// Practitioners are numbered in the order set at creation, Rojas first.
		assertEquals("1.- Rojas Lagos Ana;2.- Diaz Mora Pedro;", Filas(tomar.findViewById(R.id.listView1)));
		// Taking the technique writes one RESULTADOS row per practitioner and closes the screen.
		tomar.Tomar_Tecnica(null);
		assertTrue(tomar.isFinishing());
		assertEquals("2", Valor("select count(*) from RESULTADOS where examen=? and tecnica=3", codigo));
		Robolectric.buildActivity(Kmg_Examen_Tomar2.class, Tecnica(codigo, "4", "Caida lateral", "NO")).setup().get().Tomar_Tecnica(null);
		// The '&' after the code in the LIKE pattern keeps out the other exam, whose code begins
		// with this one.
		String tecnicas = "select group_concat(url) from SINCRONIZAR where transaccion='guardar_tecnicas' and url like ?";
		assertTrue(Valor(tecnicas, "%examen=" + codigo + "&%").endsWith("&examen=" + codigo + "&tecnicas=,3,4,"));
		Kmg_Examen_Tomar2 quitar = Robolectric.buildActivity(Kmg_Examen_Tomar2.class, Tecnica(codigo, "3", "Patada frontal", "SI")).setup().get();
		// With SI the screen asks first. After Aceptar the rows go and the queued list drops
		// technique 3.
		quitar.Tomar_Tecnica(null);
		assertEquals("¿Desea Eliminar la Tecnica Tomada?", Aceptar());
		assertEquals("0", Valor("select count(*) from RESULTADOS where examen=? and tecnica=3", codigo));
		assertTrue(Valor(tecnicas, "%examen=" + codigo + "&%").endsWith("&examen=" + codigo + "&tecnicas=,4,"));
		// The other exam still has its three queued transactions, matched by its whole code.
		assertEquals("guardar_checkpoints,guardar_examen,guardar_tecnicas", Valor("select group_concat(transaccion) from (select transaccion from SINCRONIZAR where url like ? order by transaccion)", "%=" + otro + "&%"));
	}

	@Test
	public void Checkpoints_Se_Guardan_Por_Practicante_Y_Quedan_En_Cola() {
		Entrar();
		String codigo = Crear_Examen();
		Kmg_Checkpoints chk = Checkpoints(codigo, "12");
		assertEquals("Rojas Lagos Ana", Texto(chk, R.id.txt_practicante));
		// Empeine checked, Rodilla checked, then Empeine unchecked: only Rodilla's code 5 stays
		// stored.
		Marcar(chk.findViewById(R.id.listView1), "Empeine");
		Marcar(chk.findViewById(R.id.listView1), "Rodilla");
		Marcar(chk.findViewById(R.id.listView1), "Empeine");
		assertEquals(",5,", Valor("select checkpoints from RESULTADOS where examen=? and practicante=12 and tecnica=3", codigo));
		// The queue holds the current checkpoint list, and the technique is queued as taken as
		// well.
		assertTrue(Valor("select url from SINCRONIZAR where transaccion='guardar_checkpoints'").endsWith("&examen=" + codigo + "&practicante=12&checkpoints=,5,"));
		assertTrue(Valor("select url from SINCRONIZAR where transaccion='guardar_tecnicas'").endsWith("&tecnicas=,3,"));
		// Siguiente moves to the next practitioner in exam order, Diaz, whose box starts
		// unchecked.
		chk.Siguiente(null);
		assertEquals("Diaz Mora Pedro", Texto(chk, R.id.txt_practicante));
		assertEquals("Rodilla:false", Marca(chk, 0));
		// Volver steps back to Rojas and reloads the stored mark.
		chk.Volver(null);
		assertEquals("Rojas Lagos Ana", Texto(chk, R.id.txt_practicante));
		assertEquals("Rodilla:true", Marca(chk, 0));
		chk.Siguiente(null);
		// Past the last practitioner, Siguiente closes the screen.
		chk.Siguiente(null);
		assertTrue(chk.isFinishing());
		// a postulant whose code begins practitioner 12's
		Ejecutar("insert into PRACTICANTES_EXAMEN (codigo, nombre, grado) values (1, 'Vera Paz Luz', 'Amarillo')");
		Ejecutar("update EXAMENES set practicantes=',9,12,1,'");
		// Practitioner 1 gets its own queued row rather than overwriting practitioner 12's, so
		// there are two.
		Marcar(Checkpoints(codigo, "1").findViewById(R.id.listView1), "Rodilla");
		assertEquals("2", Valor("select count(*) from SINCRONIZAR where transaccion='guardar_checkpoints'"));
	}

	/**
	 * Reads a row's checkbox as text:checked, for example Rodilla:true.
	 */
	static String Marca(Kmg_Checkpoints chk, int fila) {
		CheckBox cb = ((ListView) chk.findViewById(R.id.listView1)).getChildAt(fila).findViewById(R.id.checkBox1);
		return cb.getText() + ":" + cb.isChecked();
	}

	@Test
	public void Observacion_Se_Guarda_Y_La_Siguiente_Marca_La_Conserva() {
		Entrar();
		String codigo = Crear_Examen();
		Kmg_Checkpoints chk = Checkpoints(codigo, "9");
		Marcar(chk.findViewById(R.id.listView1), "Rodilla");
		// Texto opens the observation editor for this exam, technique and practitioner.
		chk.Texto(null);
		Kmg_Observacion obs = Siguiente(chk, Kmg_Observacion.class);
		Escribir(obs, R.id.edt_observacion, "Buena guardia");
		obs.Guardar(null);
		assertTrue(obs.isFinishing());
		assertEquals("Buena guardia", Valor("select observacion from RESULTADOS where examen=? and practicante=9 and tecnica=3", codigo));
		// A later mark rewrites the checkpoints as ,5,6, and keeps the saved observation in the
		// same row.
		Marcar(chk.findViewById(R.id.listView1), "Empeine");
		assertEquals(",5,6,|Buena guardia", Valor("select checkpoints||'|'||observacion from RESULTADOS where practicante=9", new String[0]));
		chk.Texto(null);
		assertEquals("Buena guardia", Texto(Siguiente(chk, Kmg_Observacion.class), R.id.edt_observacion));
		// Volver moves from Diaz to Rojas, who has no observation yet.
		chk.Volver(null);
		Marcar(chk.findViewById(R.id.listView1), "Rodilla");
		assertEquals("", Valor("select ifnull(observacion, '') from RESULTADOS where practicante=12"));
		chk.Texto(null);
		// The editor opens empty for Rojas, so Diaz's text does not carry over.
		assertEquals("", Texto(Siguiente(chk, Kmg_Observacion.class), R.id.edt_observacion));
	}

	@Test
	public void Video_Queda_En_Cola_Se_Lista_Y_Se_Envia() throws Exception {
		Entrar();
		String codigo = Crear_Examen();
		Kmg_Checkpoints chk = Checkpoints(codigo, "12");
		ResolveInfo camara = new ResolveInfo();
		camara.activityInfo = new android.content.pm.ActivityInfo();
		camara.activityInfo.packageName = "com.camara";
		camara.activityInfo.name = "Grabar";
		// Registers an activity for the video capture Intent so that Camara finds a camera.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camara);
		chk.Camara(null);
		Intent grabar = shadowOf(chk).getNextStartedActivityForResult().intent;
		// The output is a content URI of the app's provider, naming the file kept in
		// GLOBAL.bitmap.
		assertEquals("content://com.ixralin.provider/external/" + Valor("select bitmap from GLOBAL"), grabar.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		// Writes a three-byte file where the camera writes the recording. Its length is checked on
		// the server at the end.
		java.nio.file.Files.write(new java.io.File(Environment.getExternalStorageDirectory(), Valor("select bitmap from GLOBAL")).toPath(), new byte[]{1, 2, 3});
		shadowOf(chk).receiveResult(grabar, Activity.RESULT_OK, null);
		assertEquals("Video Guardado", ShadowToast.getTextOfLatestToast());
		String video = Valor("select url from SINCRONIZAR where transaccion='guardar_video' and id_temporal=?", codigo);
		// The video is named after the exam, technique 3 and practitioner 12, and is queued under
		// the exam code.
		assertTrue(video, video.startsWith(codigo + "_3_12_") && video.endsWith(".mp4"));
		// A video of practitioner 120 shares the prefix of practitioner 12's names, and the list
		// must leave it out.
		Ejecutar("insert into SINCRONIZAR (codigo, transaccion, url, estado) values (99, 'guardar_video', ?, 'Noenviado')", codigo + "_3_120_1.mp4");
		chk.Videos(null);
		Kmg_Videos videos = Siguiente(chk, Kmg_Videos.class);
		ListView filas = videos.findViewById(R.id.listView1);
		// Only this practitioner's video is listed, without the exam, technique and practitioner
		// prefix.
		assertEquals(video.replace(codigo + "_3_12_", "") + ";", Filas(filas));
		Tocar(filas, 0);
		Intent ver = shadowOf(videos).getNextStartedActivity();
		// Tapping a row opens a viewer for the file as video/mp4.
		assertEquals(Intent.ACTION_VIEW + " video/mp4", ver.getAction() + " " + ver.getType());
		assertTrue(ver.getData().toString().endsWith("/" + video));
		// Sending the exam kind uploads the queue, including the video, to the server.
		Enviar_Tipo(R.id.btn_examen);
		Esperar(() -> "Datos Sincronizados".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, new java.io.File(carpeta, "videos/" + video).length());
	}

	@Test
	public void Calificaciones_Vienen_Del_Servidor_Tras_Enviar_El_Examen() {
		Entrar();
		String codigo = Crear_Examen();
		Marcar(Checkpoints(codigo, "12").findViewById(R.id.listView1), "Rodilla");
		Enviar_Tipo(R.id.btn_examen);
		Esperar(() -> "Datos Sincronizados".equals(ShadowToast.getTextOfLatestToast()));
		// The server records one transaction each for the exam, its techniques and its
		// checkpoints.
		assertEquals(3, servidor.transacciones.size());

		// With the calificaciones action, tapping an exam opens Kmg_Calificaciones1.
		Kmg_ListaExamenes lista = Robolectric.buildActivity(Kmg_ListaExamenes.class, new Intent(app, Kmg_ListaExamenes.class).putExtra("accion", "calificaciones")).setup().get();
		ListView examenes = lista.findViewById(R.id.listView1);
		Tocar(examenes, 0);
		Kmg_Calificaciones1 notas = Siguiente(lista, Kmg_Calificaciones1.class);
		ListView filas = notas.findViewById(R.id.listView1);
		// Grades load from the server after the screen opens, so the test waits for the adapter.
		Esperar(() -> filas.getAdapter() != null);
		assertEquals("Rojas Lagos Ana (4.0);Diaz Mora Pedro (7.0);", Filas(filas));
		Tocar(filas, 0);
		Kmg_Calificaciones2 detalle = Siguiente(notas, Kmg_Calificaciones2.class);
		// Checks the detail's name, previous and current totals, errors and marks, and the final
		// mark in one string.
		assertEquals("Rojas Lagos Ana 0 0 0 2 1 4.0 4.0", Texto(detalle, R.id.txt_nombre) + " " + Texto(detalle, R.id.txt_total_anterior) + " " + Texto(detalle, R.id.txt_error_anterior)
				+ " " + Texto(detalle, R.id.txt_nota_anterior) + " " + Texto(detalle, R.id.txt_grado_total) + " " + Texto(detalle, R.id.txt_grado_error)
				+ " " + Texto(detalle, R.id.txt_grado_nota) + " " + Texto(detalle, R.id.txt_nota_final));
	}
}
