// Stand-in for the OpenWeatherMap API 2.5 (find, weather, forecast/daily) and its icon server (/img/w/<icon>),
// answering from the cities in stubs/servers/data/owm.json with the fields common/model/Weather.java reads.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class OwmStandIn {

	public static final int PORT = 18082;
	static final String DATA = "stubs/servers/data/owm.json";
	// the API gives at most 16 days of daily forecast
	static final int MAX_DIAS = 16;

	static HttpServer server;
	static JSONObject conditions;
	static List<JSONObject> cities;

	public static synchronized void start(int port) throws IOException {
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
			conditions = data.getJSONObject("conditions");
			JSONArray arr = data.getJSONArray("cities");
			cities = new ArrayList<>();
			for (int i = 0; i < arr.length(); i++) cities.add(arr.getJSONObject(i));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", OwmStandIn::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith("/img/w/")) {
				icon(ex, path.substring(7).replace(".png", ""));
				return;
			}
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			// Any non-empty APPID is accepted in this stub, whereas OpenWeatherMap answers 401 for
			// a key it does not know.
			if (q.get("APPID") == null || q.get("APPID").isEmpty()) {
				json(ex, 401, error(401, "Invalid API key. Please see http://openweathermap.org/faq#error401 for more info."));
				return;
			}
			// Any lang other than sp or es gets the English description here, while OpenWeatherMap
			// translates descriptions into many more languages.
			boolean es = "sp".equals(q.get("lang")) || "es".equals(q.get("lang"));
			// Any units other than metric get Kelvin in this stub, so units=imperial gives Kelvin
			// here, unlike OpenWeatherMap, which answers Fahrenheit for it.
			boolean metric = "metric".equals(q.get("units"));
			if (path.equals("/data/2.5/find")) find(ex, q);
			else if (path.equals("/data/2.5/weather")) weather(ex, q, es, metric);
			else if (path.equals("/data/2.5/forecast/daily")) forecast(ex, q, es, metric);
			else json(ex, 404, error(404, "Internal error"));
		} catch (NumberFormatException e) {
			json(ex, 400, error(400, e.getMessage()));
		} catch (JSONException e) {
			json(ex, 500, "{\"cod\":500}");
		}
	}

	// name search (q=name[,country], type=like: names starting with it) or cities around lat/lon, nearest first
	static void find(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
		List<JSONObject> found = new ArrayList<>();
		if (q.get("q") != null && !q.get("q").trim().isEmpty()) {
			String[] nc = q.get("q").split(",");
			String name = plain(nc[0]);
			boolean like = "like".equals(q.get("type"));
			for (JSONObject c : cities) {
				String n = plain(c.getString("name"));
				if ((like ? n.startsWith(name) : n.equals(name))
						&& (nc.length < 2 || c.getString("country").equalsIgnoreCase(nc[1].trim()))) found.add(c);
			}
		} else if (q.containsKey("lat") && q.containsKey("lon")) {
			found = byDistance(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
		} else {
			json(ex, 400, error(400, "Nothing to geocode"));
			return;
		}
		int cnt = q.containsKey("cnt") ? Integer.parseInt(q.get("cnt")) : 10;
		JSONArray list = new JSONArray();
		for (int i = 0; i < found.size() && i < cnt; i++) list.put(place(found.get(i)));
		json(ex, 200, new JSONObject().put("cod", "200").put("count", list.length()).put("list", list).toString());
	}

	// current weather of the city with that id, or of the city nearest to lat/lon
	static void weather(HttpExchange ex, Map<String, String> q, boolean es, boolean metric) throws IOException, JSONException {
		JSONObject c;
		// Only id or lat/lon pick the city here; a request by q=name, which OpenWeatherMap's
		// current weather also takes, gets 400 "Nothing to geocode" from this stub.
		if (q.containsKey("id")) c = byId(q.get("id"));
		else if (q.containsKey("lat") && q.containsKey("lon"))
			c = byDistance(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon"))).get(0);
		else {
			json(ex, 400, error(400, "Nothing to geocode"));
			return;
		}
		if (c == null) {
			json(ex, 404, error(404, "city not found"));
			return;
		}
		JSONObject now = c.getJSONObject("now");
		JSONObject main = new JSONObject()
				.put("temp", temp(now.getDouble("temp"), metric))
				.put("pressure", now.get("pressure"))
				.put("humidity", now.get("humidity"))
				.put("temp_min", temp(now.getDouble("temp_min"), metric))
				.put("temp_max", temp(now.getDouble("temp_max"), metric));
		JSONObject res = place(c).put("main", main)
				.put("weather", weatherArr(now.getString("icon"), es))
				.put("wind", new JSONObject().put("speed", now.get("speed")))
				.put("cod", 200);
		json(ex, 200, res.toString());
	}

	// daily forecast of the city with that id: cnt days from today, at most the days its data holds;
	// "cnt" answers the days asked (the app compares it with the days it got)
	static void forecast(HttpExchange ex, Map<String, String> q, boolean es, boolean metric) throws IOException, JSONException {
		// Only id is read here; a forecast asked by q or lat/lon, which OpenWeatherMap also
		// accepts, finds no city and gets 404 in this stub.
		JSONObject c = byId(q.get("id"));
		if (c == null) {
			json(ex, 404, error(404, "city not found"));
			return;
		}
		int cnt = Math.min(q.containsKey("cnt") ? Integer.parseInt(q.get("cnt")) : 7, MAX_DIAS);
		JSONArray days = c.getJSONArray("days");
		long mediodia = System.currentTimeMillis() / 1000 / 86400 * 86400 + 12 * 3600;
		JSONArray list = new JSONArray();
		for (int i = 0; i < cnt && i < days.length(); i++) {
			JSONObject d = days.getJSONObject(i), t = d.getJSONObject("temp"), temps = new JSONObject();
			for (String k : new String[]{"day", "min", "max", "night", "eve", "morn"}) temps.put(k, temp(t.getDouble(k), metric));
			list.put(new JSONObject().put("dt", mediodia + i * 86400L).put("temp", temps)
					.put("pressure", d.get("pressure")).put("humidity", d.get("humidity"))
					.put("weather", weatherArr(d.getString("icon"), es)).put("speed", d.get("speed")));
		}
		JSONObject city = new JSONObject().put("id", c.get("id")).put("name", c.get("name"))
				.put("coord", c.get("coord")).put("country", c.get("country"));
		json(ex, 200, new JSONObject().put("cod", "200").put("city", city).put("cnt", cnt).put("list", list).toString());
	}

	// the icon as a small PNG: a disc in the colour its condition has in the data
	static void icon(HttpExchange ex, String name) throws IOException, JSONException {
		JSONObject cond = conditions.optJSONObject(name);
		if (cond == null) {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		BufferedImage img = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(Integer.parseInt(cond.getString("color").substring(1), 16)));
		g.fillOval(5, 5, 40, 40);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	static JSONObject byId(String id) throws JSONException {
		for (JSONObject c : cities) if (c.getString("id").equals(id)) return c;
		return null;
	}

	static List<JSONObject> byDistance(double lat, double lon) throws JSONException {
		List<JSONObject> res = new ArrayList<>(cities);
		Map<JSONObject, Double> dist = new HashMap<>();
		for (JSONObject c : res) {
			JSONObject co = c.getJSONObject("coord");
			double dx = (co.getDouble("lon") - lon) * Math.cos(Math.toRadians(lat)), dy = co.getDouble("lat") - lat;
			dist.put(c, dx * dx + dy * dy);
		}
		res.sort((a, b) -> Double.compare(dist.get(a), dist.get(b)));
		return res;
	}

	static JSONObject place(JSONObject c) throws JSONException {
		return new JSONObject().put("id", c.get("id")).put("name", c.get("name")).put("coord", c.get("coord"))
				.put("sys", new JSONObject().put("country", c.get("country")));
	}

	static JSONArray weatherArr(String icon, boolean es) throws JSONException {
		JSONObject cond = conditions.getJSONObject(icon);
		return new JSONArray().put(new JSONObject().put("main", cond.get("main"))
				.put("description", cond.get(es ? "es" : "en")).put("icon", icon));
	}

	// the data is in Celsius; without units=metric the API answers Kelvin
	static double temp(double c, boolean metric) {
		return metric ? c : Math.round((c + 273.15) * 100) / 100.0;
	}

	static String plain(String s) {
		return Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
	}

	static String error(int cod, String msg) {
		return "{\"cod\":" + cod + ",\"message\":" + JSONObject.quote(msg) + "}";
	}

	static Map<String, String> params(String raw) throws IOException {
		Map<String, String> m = new HashMap<>();
		if (raw == null) return m;
		for (String p : raw.split("&")) {
			int i = p.indexOf('=');
			if (i > 0) m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	static void json(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
