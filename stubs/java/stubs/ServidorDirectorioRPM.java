package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the online RPM directory that RPMFacade.convertNumberWS posts to, which can't be had
 * here. A server on this machine answers POST numero=N on /api/rpm/buscar with the JSON object of
 * strings that convertNumberWS reads: Informacion holds the RPM of N from a plain data file of
 * "mobile RPM" lines (stubs/directorio-rpm.txt), or a text that is no RPM when N has none.
 * iniciar() points the app's unchanged URL at it through http.proxyHost and http.proxyPort.
 */
public class ServidorDirectorioRPM {

	public static final Path DATOS = Paths.get("stubs", "directorio-rpm.txt");

	static final String SIN_RESULTADOS = "No se encontraron resultados";

	private final Map<String, String> directorio = new HashMap<String, String>();
	private final HttpServer server;

	public ServidorDirectorioRPM(Path datos) throws IOException {
		for (String linea : Files.readAllLines(datos, StandardCharsets.UTF_8)) {
			String[] campos = linea.trim().split("\\s+");
			if (campos.length == 2) {
				directorio.put(campos[0], campos[1]);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/rpm/buscar", this::buscar);
	}

	public void iniciar() {
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void detener() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void buscar(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		String numero = null;
		for (String parametro : leer(exchange.getRequestBody()).split("&")) {
			if (parametro.startsWith("numero=")) {
				numero = URLDecoder.decode(parametro.substring(7), "UTF-8");
			}
		}
		Map<String, String> respuesta = new LinkedHashMap<String, String>();
		String rpm = directorio.get(numero);
		respuesta.put("Codigo", rpm != null ? "1" : "0");
		respuesta.put("Informacion", rpm != null ? rpm : SIN_RESULTADOS);

		byte[] cuerpo = new Gson().toJson(respuesta).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, cuerpo.length);
		OutputStream out = exchange.getResponseBody();
		out.write(cuerpo);
		out.close();
	}

	private static String leer(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
