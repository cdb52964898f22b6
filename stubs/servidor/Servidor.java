// Stand-in for the school's server, which cannot be had here: the pages under /smartphone/ that
// the app calls, over HTTPS, answering from its seed data (datos.txt beside this file) and from
// what the app sends, kept in memory (uploaded files on disk). Not part of the app.
// Start: java stubs/servidor/Servidor.java <port> <keystore.p12> (keystore password changeit).
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servidor {

	// Seed tables by name, each row its fields in the order the app inserts them.
	final Map<String, List<String[]>> tablas = new LinkedHashMap<>();
	// Practitioners by codigo: curso, paterno, materno, nombres, tipo, sexo, tipo_doc, numero_doc,
	// fecha_nac, email, fono1, fono2, grado.
	final Map<String, String[]> practicantes = new LinkedHashMap<>();
	final Map<String, String> sesiones = new LinkedHashMap<>();
	// Every transaction received, its parameters in the order they arrived.
	public final List<Map<String, String>> transacciones = new ArrayList<>();
	final File carpeta;
	final HttpsServer server;

	public static void main(String[] args) throws Exception {
		Servidor s = new Servidor(Integer.parseInt(args[0]), new File(args[1]), new File("stubs/servidor/datos.txt"), new File("target/servidor"));
		System.out.println("Servidor en https://localhost:" + s.getPort() + "/smartphone/");
	}

	public Servidor(int puerto, File clave, File datos, File carpeta) throws Exception {
		this.carpeta = carpeta;
		for (String linea : Files.readAllLines(datos.toPath(), StandardCharsets.ISO_8859_1)) {
			if (linea.trim().isEmpty() || linea.startsWith("#")) continue;
			String[] campos = linea.split("\\|", -1);
			String[] fila = java.util.Arrays.copyOfRange(campos, 1, campos.length);
			if (campos[0].equals("PRACTICANTE")) practicantes.put(fila[0], java.util.Arrays.copyOfRange(fila, 1, fila.length));
			else tablas.computeIfAbsent(campos[0], k -> new ArrayList<>()).add(fila);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(clave)) { ks.load(in, "changeit".toCharArray()); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/smartphone/", this::atender);
		server.start();
	}

	public int getPort() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	synchronized void atender(HttpExchange ex) throws IOException {
		String pagina = ex.getRequestURI().getPath().substring("/smartphone/".length());
		Map<String, String> p = parametros(ex.getRequestURI().getRawQuery());
		byte[] cuerpo = ex.getRequestBody().readAllBytes();
		String respuesta;
		String tipo = "text/plain";
		if (pagina.equals("kmg_login.jsp")) respuesta = login(p);
		else if (pagina.equals("kmg_tables.jsp")) respuesta = sesionValida(p) ? tabla(p.get("tabla")) : "FALSE=Sesion no valida";
		else if (pagina.equals("kmg_files.jsp")) respuesta = archivo(p);
		else if (pagina.equals("kmg_transaction.jsp")) respuesta = transaccion(p);
		else if (pagina.equals("kmg_upload.jsp")) respuesta = subir(ex, cuerpo, "imagenes");
		else if (pagina.equals("kmg_upload_video.jsp")) respuesta = subir(ex, cuerpo, "videos");
		else if (pagina.equals("kmg_calendario.jsp")) { respuesta = calendario(p); tipo = "text/html"; }
		else if (pagina.startsWith("imagenes/") && new File(carpeta, pagina).isFile()) {
			enviar(ex, 200, "image/jpeg", Files.readAllBytes(new File(carpeta, pagina).toPath()));
			return;
		} else {
			enviar(ex, 404, tipo, "No encontrado".getBytes(StandardCharsets.ISO_8859_1));
			return;
		}
		enviar(ex, 200, tipo, respuesta.getBytes(StandardCharsets.ISO_8859_1));
	}

	void enviar(HttpExchange ex, int estado, String tipo, byte[] datos) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(estado, datos.length);
		ex.getResponseBody().write(datos);
		ex.close();
	}

	static Map<String, String> parametros(String query) {
		Map<String, String> p = new LinkedHashMap<>();
		if (query == null) return p;
		for (String par : query.split("&")) {
			int i = par.indexOf('=');
			if (i < 0) continue;
			String valor = par.substring(i + 1);
			try { valor = URLDecoder.decode(valor, "UTF-8"); } catch (Exception e) { }
			p.put(par.substring(0, i), valor);
		}
		return p;
	}

	String login(Map<String, String> p) {
		for (String[] u : tablas.get("usuario"))
			if (u[0].equals(p.get("usuario")) && u[1].equals(p.get("clave"))) {
				String sesion = UUID.randomUUID().toString().substring(0, 8);
				sesiones.put(sesion, u[0]);
				return "TRUE=" + sesion;
			}
		return "FALSE=Usuario o clave incorrecta";
	}

	boolean sesionValida(Map<String, String> p) {
		return p.get("usuario") != null && p.get("usuario").equals(sesiones.get(p.get("sesion_id")));
	}

	String tabla(String nombre) {
		List<String[]> filas = new ArrayList<>();
		if ("practicantes".equals(nombre) || "postulantes".equals(nombre))
			for (Map.Entry<String, String[]> e : practicantes.entrySet()) {
				String[] f = e.getValue();
				filas.add("practicantes".equals(nombre) ? new String[]{e.getKey(), f[1] + " " + f[2] + " " + f[3]}
						: new String[]{e.getKey(), f[1] + " " + f[2] + " " + f[3], f[12]});
			}
		else if (tablas.containsKey(nombre) && !nombre.equals("usuario")) filas = tablas.get(nombre);
		else return "FALSE=Tabla desconocida";
		return unir(filas);
	}

	static String unir(List<String[]> filas) {
		StringBuilder sb = new StringBuilder();
		for (String[] f : filas) {
			if (sb.length() > 0) sb.append(';');
			for (int i = 0; i < f.length; i++) sb.append(i > 0 ? "|" : "").append(f[i] == null || f[i].isEmpty() ? "null" : f[i]);
		}
		return sb.toString();
	}

	String archivo(Map<String, String> p) {
		String tabla = p.get("tabla");
		if ("PRACTICANTE".equals(tabla)) {
			String[] f = practicantes.get(p.get("id1"));
			if (f == null) return "FALSE=Practicante no existe en el servidor";
			List<String[]> filas = new ArrayList<>();
			filas.add(java.util.Arrays.copyOf(f, 12));
			return unir(filas);
		}
		if ("CALIFICACION".equals(tabla)) return calificaciones(p.get("id1"));
		if ("INV_VENTAS".equals(tabla)) {
			List<String[]> filas = new ArrayList<>();
			for (Map<String, String> oc : ultimas("guardar_ocompra", "codigo").values()) {
				if (!oc.get("usuario").equals(p.get("usuario"))) continue;
				long total = 0;
				for (String linea : oc.getOrDefault("productos", "").split(";")) {
					if (linea.isEmpty()) continue;
					String[] cp = linea.split("-");
					for (String[] prod : tablas.get("inv_productos"))
						if (prod[0].equals(cp[0])) total += Long.parseLong(prod[2]) * Long.parseLong(cp[1]);
				}
				filas.add(new String[]{oc.get("codigo"), nombreUsuario(oc.get("usuario")), "" + total, "Recibida", "0"});
			}
			return unir(filas);
		}
		return "FALSE=Tabla desconocida";
	}

	String nombreUsuario(String usuario) {
		for (String[] u : tablas.get("usuario")) if (u[0].equals(usuario)) return u[2];
		return usuario;
	}

	// The last transaction of that kind for each value of the key parameter, in order of arrival.
	Map<String, Map<String, String>> ultimas(String tipo, String clave) {
		Map<String, Map<String, String>> m = new LinkedHashMap<>();
		for (Map<String, String> t : transacciones)
			if (tipo.equals(t.get("transaction"))) m.put(t.get(clave), t);
		return m;
	}

	static List<String> lista(String comas) {
		List<String> l = new ArrayList<>();
		for (String c : (comas == null ? "" : comas).split(",")) if (!c.isEmpty()) l.add(c);
		return l;
	}

	// total, errores and nota of one practitioner in one exam.
	String[] notas(String examen, String practicante) {
		Map<String, String> tec = ultimas("guardar_tecnicas", "examen").get(examen);
		List<String> tecnicas = lista(tec == null ? null : tec.get("tecnicas"));
		List<String> puntos = new ArrayList<>();
		for (String[] c : tablas.get("checkpoints")) if (tecnicas.contains(c[2])) puntos.add(c[0]);
		Map<String, String> chk = null;
		for (Map<String, String> t : transacciones)
			if ("guardar_checkpoints".equals(t.get("transaction")) && examen.equals(t.get("examen")) && practicante.equals(t.get("practicante"))) chk = t;
		int errores = 0;
		for (String c : lista(chk == null ? null : chk.get("checkpoints"))) if (puntos.contains(c)) errores++;
		int total = puntos.size();
		double nota = total == 0 ? 7.0 : 1 + 6.0 * (total - errores) / total;
		return new String[]{"" + total, "" + errores, String.format(Locale.US, "%.1f", nota)};
	}

	String calificaciones(String examen) {
		Map<String, Map<String, String>> examenes = ultimas("guardar_examen", "codigo");
		Map<String, String> ex = examenes.get(examen);
		if (ex == null) return "FALSE=Examen no existe en el servidor";
		List<String[]> filas = new ArrayList<>();
		for (String pr : lista(ex.get("practicantes"))) {
			String[] anterior = {"0", "0", "0"};
			for (Map<String, String> otro : examenes.values()) {
				if (otro == ex) break;
				if (lista(otro.get("practicantes")).contains(pr)) anterior = notas(otro.get("codigo"), pr);
			}
			String[] actual = notas(examen, pr);
			String[] f = practicantes.get(pr);
			filas.add(new String[]{pr, f == null ? pr : f[1] + " " + f[2] + " " + f[3], anterior[0], anterior[1], anterior[2], actual[0], actual[1], actual[2], actual[2]});
		}
		return unir(filas);
	}

	String transaccion(Map<String, String> p) {
		String t = p.getOrDefault("transaction", "");
		if (t.equals("ingresar_alumno")) {
			String codigo = p.getOrDefault("codigo", "0");
			if (!practicantes.containsKey(codigo)) {
				int max = 0;
				for (String c : practicantes.keySet()) max = Math.max(max, Integer.parseInt(c));
				codigo = "" + (max + 1);
			}
			String[] viejo = practicantes.get(codigo);
			String[] f = {p.get("curso"), p.get("paterno"), p.get("materno"), p.get("nombres"), p.get("tipo"),
					p.get("sexo"), p.get("tipo_doc"), p.get("numero_doc"), p.get("fecha_nac"), p.get("email"), p.get("fono1"), p.get("fono2"), viejo == null ? "" : viejo[12]};
			practicantes.put(codigo, f);
			transacciones.add(p);
			return "TRUE," + codigo;
		}
		if (t.equals("guardar_pagos") && !practicantes.containsKey(p.get("cliente_codigo")))
			return "FALSE=Practicante " + p.get("cliente_codigo") + " no existe en el servidor";
		if (!java.util.Arrays.asList("guardar_pagos", "guardar_asistencia", "guardar_examen", "guardar_tecnicas", "guardar_checkpoints", "guardar_ocompra").contains(t))
			return "FALSE=Transaccion desconocida";
		transacciones.add(p);
		return "TRUE";
	}

	String subir(HttpExchange ex, byte[] cuerpo, String destino) throws IOException {
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		String limite = "--" + ct.substring(ct.indexOf("boundary=") + 9);
		String texto = new String(cuerpo, StandardCharsets.ISO_8859_1);
		int cabecera = texto.indexOf("name=");
		int fin = texto.indexOf("\r\n\r\n", cabecera);
		int cierre = texto.lastIndexOf("\r\n" + limite + "--");
		if (cabecera < 0 || fin < 0 || cierre < fin) return "FALSE=Archivo no recibido";
		String nombre = texto.substring(cabecera + 5, texto.indexOf(';', cabecera)).replace("\"", "");
		File dir = new File(carpeta, destino);
		dir.mkdirs();
		Files.write(new File(dir, new File(nombre).getName()).toPath(), java.util.Arrays.copyOfRange(cuerpo, fin + 4, cierre));
		return "TRUE";
	}

	String calendario(Map<String, String> p) {
		if (!sesionValida(p)) return "<html><body>Sesion no valida</body></html>";
		StringBuilder sb = new StringBuilder("<html><body><h3>Examenes</h3><ul>");
		for (Map<String, String> ex : ultimas("guardar_examen", "codigo").values())
			if (p.get("usuario").equals(ex.get("usuario")))
				sb.append("<li>").append(ex.get("fecha")).append(' ').append(ex.get("hora_inicio")).append(' ').append(ex.get("grado")).append("</li>");
		return sb.append("</ul></body></html>").toString();
	}
}
