// Stand-in for the app's own web API, the "app/..." calls of common/wpapi/WPAppServices (POST, form params), which
// cannot be had here. Serves http://127.0.0.1:<port>/api/app/<name> from stubs/servers/data/webapi.json (trails,
// laps with WKT routes in lon/lat, terms, POIs, alerts, "know" items) doing the real work (paging, lap filters,
// bounding boxes, news since a date, install info), and GET /maps/<file> for the lap map files in data/maps/.
// Every JSON answer starts with U+FEFF, as the models drop the first character of any answer not starting with "[".
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebApiStandIn {

	public static final int PORT = 18081;
	public static final String DATA = "stubs/servers/data/webapi.json";
	public static final String MAPS = "stubs/servers/data/maps/";
	/** While true every call (API and map files) answers 500. */
	public static volatile boolean failing;

	static HttpServer server;
	static int port;
	static JSONObject data;
	static long now; // seconds; the items' dates are "hace_dias" days before this
	static final Map<String, JSONObject> terms = new HashMap<>(); // tid -> {id, slug, name, tax}
	static final Map<String, JSONObject> senderos = new HashMap<>();
	static final Map<String, List<double[]>> rutas = new HashMap<>(); // lap id -> route vertices {lat, lon}
	static final List<Map<String, String>> issues = new ArrayList<>();

	public static synchronized void start(int p) throws Exception {
		if (server != null) return;
		load();
		port = p;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", p), 0);
		server.createContext("/", WebApiStandIn::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	/** The issues accepted by send_issue, in arrival order, each with the params as sent. */
	public static List<Map<String, String>> issues() {
		synchronized (issues) {
			return new ArrayList<>(issues);
		}
	}

	public static void clearIssues() {
		synchronized (issues) {
			issues.clear();
		}
	}

	static void load() throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(new File(DATA).toPath()), StandardCharsets.UTF_8));
		now = System.currentTimeMillis() / 1000L;
		terms.clear();
		senderos.clear();
		rutas.clear();
		JSONObject t = data.getJSONObject("terms");
		for (String tax : names(t)) {
			JSONArray arr = t.getJSONArray(tax);
			for (int i = 0; i < arr.length(); i++) arr.getJSONObject(i).put("tax", tax);
			for (int i = 0; i < arr.length(); i++) terms.put(arr.getJSONObject(i).getString("id"), arr.getJSONObject(i));
		}
		for (JSONObject s : list("senderos")) {
			s.put("longitud", 0).put("num_etapas", 0);
			senderos.put(s.getString("id"), s);
		}
		// length (metres, along the route) and the map marker (the route's middle vertex) come from the WKT;
		// a trail adds up its laps
		Pattern grupo = Pattern.compile("\\(([^()]+)\\)");
		for (JSONObject e : list("etapas")) {
			double len = 0;
			List<double[]> ruta = new ArrayList<>();
			Matcher m = grupo.matcher(e.getString("wkt"));
			while (m.find()) {
				double[] prev = null;
				for (String pt : m.group(1).trim().split("\\s*,\\s*")) {
					String[] xy = pt.trim().split("\\s+");
					double[] cur = {Double.parseDouble(xy[1]), Double.parseDouble(xy[0])};
					if (prev != null) len += dist(prev[0], prev[1], cur[0], cur[1]);
					ruta.add(prev = cur);
				}
			}
			rutas.put(e.getString("id"), ruta);
			double[] medio = ruta.get(ruta.size() / 2);
			e.put("lat0", medio[0]).put("lon0", medio[1]).put("longitud", Math.round(len));
			JSONObject s = senderos.get(e.getString("sendero"));
			s.put("longitud", s.getInt("longitud") + (int) Math.round(len)).put("num_etapas", s.getInt("num_etapas") + 1);
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			if (failing) {
				send(ex, 500, "{\"error\":\"fallo simulado\"}");
				return;
			}
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/maps/")) {
				File f = new File(MAPS + path.substring(6));
				if (path.contains("..") || !f.isFile()) {
					send(ex, 404, "{\"error\":\"no existe\"}");
					return;
				}
				byte[] b = Files.readAllBytes(f.toPath());
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				ex.sendResponseHeaders(200, b.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(b);
				}
				return;
			}
			if (!path.startsWith("/api/app/")) {
				send(ex, 404, "{\"error\":\"no existe\"}");
				return;
			}
			Map<String, String> p = params(ex);
			Object res = answer(path.substring(9), p);
			if (res instanceof Integer) send(ex, (Integer) res, "{\"error\":\"peticion no valida\"}");
			else send(ex, 200, res.toString());
		} catch (Exception e) {
			send(ex, 500, "{\"error\":\"" + e.toString().replace('"', '\'') + "\"}");
		}
	}

	/** The JSON to send, or an HTTP status (Integer) for a refused call. */
	static Object answer(String name, Map<String, String> p) throws Exception {
		switch (name) {
			case "alerts":
				return new JSONObject().put("alerts", posts("alerts", p, true));
			case "knows":
				return new JSONObject().put("knows", posts("knows", p, false));
			case "alerts_news":
				return news("alerts", p);
			case "know_news":
				return news("knows", p);
			case "alert_cats":
				return new JSONObject().put("alert_cats", taxonomy("alertCats"));
			case "know_cats":
				return new JSONObject().put("know_cats", taxonomy("tipoSabias"));
			case "aspects_interest":
				return new JSONObject().put("aspects_interest", taxonomy("aspectoInteres"));
			case "itinerarios":
				return new JSONObject().put("itinerarios", taxonomy("itinerario"));
			case "laps_list": {
				List<JSONObject> laps = page(filteredLaps(p), p);
				JSONArray arr = new JSONArray();
				for (JSONObject e : laps) {
					arr.put(new JSONObject().put("id", e.getString("id")).put("title", e.getString("title"))
							.put("matricula", e.getString("matricula")).put("origen", e.getString("origen"))
							.put("destino", e.getString("destino")).put("longitud", e.getLong("longitud"))
							.put("desnivel_pos", e.getInt("desnivel_pos")).put("desnivel_neg", e.getInt("desnivel_neg"))
							.put("distancia", e.getInt("_distancia")));
				}
				return new JSONObject().put("laps", arr);
			}
			case "laps_map": {
				JSONArray arr = new JSONArray();
				for (JSONObject e : filteredLaps(p)) {
					arr.put(new JSONObject().put("id", e.getString("id")).put("title", e.getString("title"))
							.put("latitud", String.valueOf(e.getDouble("lat0"))).put("longitud", String.valueOf(e.getDouble("lon0"))));
				}
				return new JSONObject().put("laps", arr);
			}
			case "pois_map": {
				double la1 = num(p, "topLat"), la2 = num(p, "bottomLat"), lo1 = num(p, "topLon"), lo2 = num(p, "bottomLon");
				JSONArray arr = new JSONArray();
				for (JSONObject poi : list("pois")) {
					double la = poi.getDouble("lat"), lo = poi.getDouble("lon");
					if (la >= Math.min(la1, la2) && la <= Math.max(la1, la2) && lo >= Math.min(lo1, lo2) && lo <= Math.max(lo1, lo2))
						arr.put(new JSONObject().put("id", poi.getString("id")).put("title", poi.getString("title")).put("lat", la).put("lon", lo));
				}
				return new JSONObject().put("pois", arr);
			}
			case "lap": {
				JSONObject e = lap(p.get("id"));
				return e == null ? (Object) 404 : lapDetail(e);
			}
			case "lap_install_info": {
				JSONObject e = lap(p.get("id"));
				if (e == null) return 404;
				File f = e.has("mapa") ? new File(MAPS + e.getJSONObject("mapa").getString("fichero")) : null;
				boolean hasMap = f != null && f.isFile();
				return new JSONObject().put("has_map", hasMap).put("map_size", hasMap ? f.length() : 0);
			}
			case "send_issue": {
				for (String k : new String[]{"body", "idLap", "from"}) {
					if (p.get(k) == null || p.get(k).trim().isEmpty()) return 400;
				}
				if (lap(p.get("idLap")) == null) return 400;
				synchronized (issues) {
					issues.add(p);
					return new JSONObject().put("id", issues.size());
				}
			}
			default:
				return 404;
		}
	}

	// ---- posts (alerts, knows)

	static JSONArray posts(String key, Map<String, String> p, boolean withUrl) throws JSONException {
		List<JSONObject> sel = new ArrayList<>();
		for (JSONObject o : list(key)) {
			if (p.get("cat") == null || p.get("cat").isEmpty() || o.getString("cat").equals(p.get("cat"))) sel.add(o);
		}
		sel.sort((a, b) -> Double.compare(a.optDouble("hace_dias"), b.optDouble("hace_dias")));
		JSONArray arr = new JSONArray();
		for (JSONObject o : page(sel, p)) {
			JSONObject r = new JSONObject().put("id", o.getString("id")).put("title", o.getString("title")).put("content", o.getString("content"));
			if (withUrl) r.put("url", o.getString("url"));
			arr.put(r.put("post_date", date(o)).put("post_modified", date(o)));
		}
		return arr;
	}

	/** Items modified after "date" (unix seconds); without a date every item is new. */
	static JSONObject news(String key, Map<String, String> p) throws JSONException {
		long desde = p.get("date") == null ? Long.MIN_VALUE : Long.parseLong(p.get("date"));
		int n = 0;
		for (JSONObject o : list(key)) {
			if (date(o) > desde) n++;
		}
		return new JSONObject().put("news", n > 0).put("num_news", n);
	}

	static long date(JSONObject o) throws JSONException {
		return now - Math.round(o.getDouble("hace_dias") * 86400);
	}

	// ---- laps

	static JSONObject lap(String id) throws JSONException {
		for (JSONObject e : list("etapas")) {
			if (e.getString("id").equals(id)) return e;
		}
		return null;
	}

	/**
	 * Laps passing the search filters of Lap.loadLapListAsync / loadLapMapListAsync; 0 or "" means no filter.
	 * Each gets "_distancia": metres from user_lat/user_lon to the nearest vertex of its route when geo_search is "1"
	 * (then sorted by it), else -1.
	 */
	static List<JSONObject> filteredLaps(Map<String, String> p) throws JSONException {
		boolean geo = "1".equals(p.get("geo_search"));
		double radio = num(p, "radious_kms") * 1000, uLat = num(p, "user_lat"), uLon = num(p, "user_lon");
		double maxLen = num(p, "max_length") * 1000, pos = num(p, "pos_ramp"), neg = num(p, "neg_ramp"), time = num(p, "time");
		String texto = plain(p.get("search_text"));
		String iti = p.get("itinerario") == null ? "" : p.get("itinerario").trim();
		List<String> aspectos = new ArrayList<>();
		for (String a : (p.get("aspectos_interes") == null ? "" : p.get("aspectos_interes")).split(",")) {
			if (!a.trim().isEmpty()) aspectos.add(a.trim());
		}
		List<JSONObject> sel = new ArrayList<>();
		for (JSONObject e : list("etapas")) {
			JSONObject s = senderos.get(e.getString("sendero"));
			double d = -1;
			for (double[] pt : geo ? rutas.get(e.getString("id")) : new ArrayList<double[]>()) {
				double dd = dist(uLat, uLon, pt[0], pt[1]);
				if (d < 0 || dd < d) d = dd;
			}
			if (geo && radio > 0 && d > radio) continue;
			if (!texto.isEmpty() && !plain(e.getString("title") + " " + e.getString("denominacion") + " " + e.getString("matricula") + " "
					+ e.getString("origen") + " " + e.getString("destino") + " " + s.getString("title")).contains(texto)) continue;
			if (maxLen > 0 && e.getLong("longitud") > maxLen) continue;
			if (pos > 0 && e.getDouble("desnivel_pos") > pos) continue;
			if (neg > 0 && e.getDouble("desnivel_neg") > neg) continue;
			if (time > 0 && e.getDouble("tiempo_estimado") > time) continue;
			if (!iti.isEmpty() && !iti.equals("0") && !iti.equals(s.getString("itinerario"))) continue;
			if (!aspectos.isEmpty()) {
				boolean alguno = false;
				JSONArray as = s.getJSONArray("aspectos");
				for (int i = 0; i < as.length(); i++) alguno |= aspectos.contains(as.getString(i));
				if (!alguno) continue;
			}
			e.put("_distancia", (int) Math.round(d));
			sel.add(e);
		}
		if (geo) sel.sort((a, b) -> Integer.compare(a.optInt("_distancia"), b.optInt("_distancia")));
		return sel;
	}

	static JSONObject lapDetail(JSONObject e) throws JSONException {
		JSONObject s = senderos.get(e.getString("sendero"));
		JSONObject etapa = new JSONObject();
		for (String k : new String[]{"id", "title", "descripcion", "observaciones", "denominacion", "matricula", "origen", "destino"})
			etapa.put(k, e.getString(k));
		etapa.put("posicion", e.getInt("posicion")).put("longitud", e.getLong("longitud"))
				.put("desnivel_pos", e.getInt("desnivel_pos")).put("desnivel_neg", e.getInt("desnivel_neg"))
				.put("tiempo_estimado", e.getDouble("tiempo_estimado"));
		for (String k : new String[]{"homologacion", "renovacion", "web", "restricciones", "recorrido", "wkt"})
			etapa.put(k, e.getString(k));
		etapa.put("tipos_etapa", termsOf(e.getJSONArray("tipos")));
		if (e.has("mapa")) {
			JSONObject m = e.getJSONObject("mapa");
			etapa.put("capa_base", new JSONObject().put("id", m.getString("id"))
					.put("url", "http://127.0.0.1:" + port + "/maps/" + m.getString("fichero")));
		} else {
			etapa.put("capa_base", false);
		}
		JSONObject sendero = new JSONObject();
		for (String k : new String[]{"id", "title", "descripcion", "observaciones", "denominacion", "matricula", "origen", "destino",
				"cartografia", "folleto", "web", "enlaces_otros_senderos"})
			sendero.put(k, s.getString(k));
		sendero.put("num_etapas", s.getInt("num_etapas")).put("longitud", s.getInt("longitud"))
				.put("tipos_sendero", termsOf(new JSONArray().put(s.getString("tipo"))))
				.put("itinerarios", termsOf(new JSONArray().put(s.getString("itinerario"))))
				.put("ccaas", termsOf(new JSONArray().put(s.getString("ccaa"))))
				.put("aspectos_interes", termsOf(s.getJSONArray("aspectos")));
		return new JSONObject().put("etapa", etapa).put("sendero", sendero);
	}

	// ---- helpers

	static JSONArray taxonomy(String tax) throws JSONException {
		return data.getJSONObject("terms").getJSONArray(tax);
	}

	static JSONArray termsOf(JSONArray ids) throws JSONException {
		JSONArray arr = new JSONArray();
		for (int i = 0; i < ids.length(); i++) arr.put(terms.get(ids.getString(i)));
		return arr;
	}

	/** Page "pag" (from 1) of "num" items; without num, everything. */
	static List<JSONObject> page(List<JSONObject> all, Map<String, String> p) {
		int num = (int) num(p, "num");
		if (num <= 0) return all;
		int from = Math.max(0, ((int) num(p, "pag") - 1) * num);
		return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + num));
	}

	static List<JSONObject> list(String key) throws JSONException {
		JSONArray arr = data.getJSONArray(key);
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < arr.length(); i++) l.add(arr.getJSONObject(i));
		return l;
	}

	static List<String> names(JSONObject o) {
		List<String> l = new ArrayList<>();
		for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) l.add(it.next());
		return l;
	}

	static double num(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null || v.trim().isEmpty() ? 0 : Double.parseDouble(v.trim());
	}

	/** Lower case without accents, for the text search. */
	static String plain(String s) {
		if (s == null) return "";
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
	}

	/** Great-circle distance in metres. */
	static double dist(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** Query string and form-encoded body (what Volley's StringRequest sends from getParams). */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String par : ((q == null ? "" : q) + "&" + body).split("&")) {
			int i = par.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
		}
		return p;
	}

	static void send(HttpExchange ex, int code, String json) throws IOException {
		byte[] b = ("\uFEFF" + json).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}
}
