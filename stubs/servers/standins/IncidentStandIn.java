// Stand-in for the external incident API (https://server.alpify.com:3005/) that EmergencySelectorActivity sends
// its emergency notice to: POST externalincidences/ with Basic auth and the form fields phone, lat, long, language.
package standins;

import com.cymeria.fedme.app.emergency.EmergencySelectorActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncidentStandIn {

	public static final int PORT = 18083;
	static final String[] CAMPOS = {"phone", "lat", "long", "language"};

	static HttpServer server;
	static final List<Map<String, String>> incidencias = new ArrayList<>();

	public static synchronized void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", IncidentStandIn::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	/** The incidents accepted so far, in arrival order: phone, lat, long, language as sent, plus their "id". */
	public static List<Map<String, String>> incidents() {
		synchronized (incidencias) {
			return new ArrayList<>(incidencias);
		}
	}

	public static void clear() {
		synchronized (incidencias) {
			incidencias.clear();
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/externalincidences/")) {
			send(ex, 404, "{\"error\":\"not found\"}");
			return;
		}
		if (!ex.getRequestMethod().equals("POST")) {
			send(ex, 405, "{\"error\":\"method not allowed\"}");
			return;
		}
		String creds = EmergencySelectorActivity.ALPIFY_USER + ":" + EmergencySelectorActivity.ALPIFY_PWD;
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.trim().equals("Basic " + Base64.getEncoder().encodeToString(creds.getBytes(StandardCharsets.UTF_8)))) {
			send(ex, 401, "{\"error\":\"unauthorized\"}");
			return;
		}
		// the body is the form Volley makes from getParams: phone=..&lat=..&long=..&language=..
		Map<String, String> inc = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String p : body.split("&")) {
			int i = p.indexOf('=');
			if (i > 0) inc.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
		}
		for (String campo : CAMPOS) {
			if (inc.get(campo) == null || inc.get(campo).isEmpty()) {
				send(ex, 400, "{\"error\":\"missing " + campo + "\"}");
				return;
			}
		}
		synchronized (incidencias) {
			inc.put("id", String.valueOf(incidencias.size() + 1));
			incidencias.add(inc);
		}
		send(ex, 201, "{\"id\":" + inc.get("id") + ",\"status\":\"received\"}");
	}

	static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}
}
