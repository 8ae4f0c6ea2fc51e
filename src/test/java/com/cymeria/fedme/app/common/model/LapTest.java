/*
 * Exercises the trail model against the web API served by WebApiStandIn and against the app's
 * database: lap lists with paging and filters, map and point lists, lap details, install state,
 * installing for offline use, uninstalling, issue reports and server failures. Every model call is
 * asynchronous and answers through a listener. Each check builds a fresh Rec proxy for that
 * listener, because a Rec keeps only the first callback it receives, and then blocks in await or
 * first until the callback arrives. List filters are read from the app's preferences, so each
 * filtered call is followed by resetLapFilters to keep one filter from leaking into the next
 * check.
 */
package com.cymeria.fedme.app.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cymeria.fedme.app.common.ModelTestSupport;
import com.cymeria.fedme.app.common.utils.Util;
import com.cymeria.fedme.app.common.utils.WKTUtil;
import com.esri.core.geometry.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standins.WebApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class LapTest extends ModelTestSupport {

	/**
	 * Joins the post ids with commas in list order, so the expected strings also check the order;
	 * an empty list gives an empty string.
	 */
	static String ids(List<? extends Post> l) {
		StringBuilder s = new StringBuilder();
		for (Post p : l) s.append(s.length() > 0 ? "," : "").append(p.id);
		return s.toString();
	}

	/**
	 * Asks for one page of 20 laps with whatever filter preferences are stored now, and returns
	 * the list the listener gets as its first argument.
	 */
	ArrayList<Lap> laps(int page) {
		Rec r = new Rec();
		Lap.loadLapListAsync(app, app.volleyWPClient, 20, page, app.deviceLang, r.of(Lap.LapListListener.class));
		return r.first("onLapListLoad");
	}

	/**
	 * Loads one lap by id; after the lap is installed and the server is stopped, the same call
	 * still answers, as the offline test shows.
	 */
	Lap load(String id) {
		Rec r = new Rec();
		Lap.loadLapAsync(app, app.volleyWPClient, id, r.of(Lap.LapItemListener.class));
		return r.first("onLapItemLoad");
	}

	@Test
	public void itinerariesAndAspectsFromServer() {
		Rec r = new Rec();
		ItinerarioTerm.listItinerarios(app.volleyWPClient, app.deviceLang, r.of(ItinerarioTerm.ItinerariosListListener.class));
		assertEquals("15,16", termIds(r.first("onItinerariosListLoad")));
		r = new Rec();
		AspectInterestTerm.listAspectsInterest(app.volleyWPClient, app.deviceLang, r.of(AspectInterestTerm.AspectsInterestListListener.class));
		assertEquals("17,18,19,20,21,22", termIds(r.first("onAspectsInterestListLoad")));
	}

	static String termIds(List<? extends Term> l) {
		StringBuilder s = new StringBuilder();
		for (Term t : l) s.append(s.length() > 0 ? "," : "").append(t.termId);
		return s.toString();
	}

	@Test
	public void lapListFiltersAndPaging() {
		// With 25 laps in all, page 1 holds 20 and page 2 the remaining 5; without a radius
		// search, distanciaUsuarioMetros stays -1.
		ArrayList<Lap> p1 = laps(1);
		assertEquals(20, p1.size());
		assertEquals(-1, p1.get(0).distanciaUsuarioMetros);
		assertEquals(5, laps(2).size());

		app.preferences.edit().putString(app.FILTER_KEY_LAP_SEARCH_TEXT, "molinos").commit();
		assertEquals("1212", ids(laps(1)));
		app.resetLapFilters();

		// A 6 km limit does not give every lap up to 6 km: the check below requires each length in
		// metres to be above 3000 and at most 6000.
		app.preferences.edit().putInt(app.FILTER_KEY_LAP_MAX_LENGTH_KMS, 6).commit();
		ArrayList<Lap> cortas = laps(1);
		assertEquals("1219,1220,1221,1222,1225", ids(cortas));
		for (Lap l : cortas) assertTrue(l.longitud > 3000 && l.longitud <= 6000);
		app.resetLapFilters();

		// near you: 5 km around a point beside lap 1203, nearest first
		app.preferences.edit().putBoolean(app.FILTER_KEY_LAP_ACTIVATE_RADIO_SEARCH, true).putInt(app.FILTER_KEY_LAP_RADIO_SEARCH_KMS, 5)
				.putFloat(app.FILTER_KEY_LAP_USER_LATITUDE, 40.30905f).putFloat(app.FILTER_KEY_LAP_USER_LONGITUDE, -5.46972f).commit();
		// The radius search returns laps sorted by distance from the stored point: the first is
		// under 300 m away and the fourth is over 3000 m away.
		ArrayList<Lap> cerca = laps(1);
		assertEquals("1203,1221,1213,1202", ids(cerca));
		assertTrue(cerca.get(0).distanciaUsuarioMetros < 300 && cerca.get(3).distanciaUsuarioMetros > 3000);
		app.resetLapFilters();

		app.preferences.edit().putString(app.FILTER_KEY_LAP_ITINERARIO_SENDERO, ItinerarioTerm.TERM_ID_CIRCULAR).commit();
		assertEquals("1212,1215,1216,1219,1221,1222,1223,1225", ids(laps(1)));
		app.resetLapFilters();

		// Interest aspects are stored as a string array preference through Util, not as a single
		// value like the other filters.
		Util.setStringArrayPref(app.preferences, app.FILTER_KEY_LAP_ASPECTOS_INTERES_SENDERO,
				new ArrayList<>(Arrays.asList(AspectInterestTerm.TERM_ID_HACER_CON_NINOS)));
		assertEquals("1215,1219,1220,1221,1222,1225", ids(laps(1)));
		app.resetLapFilters();
	}

	@Test
	public void lapsMapAndPoisInBox() {
		Rec r = new Rec();
		Lap.loadLapMapListAsync(app, app.volleyWPClient, app.deviceLang, r.of(Lap.LapMapListListener.class));
		ArrayList<Lap> mapa = r.first("onLapMapListLoad");
		// The map list holds all 25 laps at once, unpaged, each with its coordinates.
		assertEquals(25, mapa.size());
		assertTrue(mapa.get(0).latit > 40 && mapa.get(0).longit < -5);

		r = new Rec();
		// Points are requested inside the box between latitudes 40.26 and 40.32 and longitudes
		// -5.72 and -5.6, and only the five listed fall in it.
		Poi.loadPoisAsync(app.volleyWPClient, app.deviceLang, 40.32, -5.72, 40.26, -5.6, r.of(Poi.PoiMapListListener.class));
		assertEquals("1301,1315,1316,1323,1324", ids(r.first("onPoiMapListLoad")));
	}

	@Test
	public void lapFromServerAndInstallInfo() {
		Lap lap = load("1201");
		assertEquals("GR-297 Etapa 1: Peñalta de la Sierra - Valdeosos", lap.title);
		assertEquals(1090, lap.desnivelPositivo, 0);
		assertTrue(lap.homologado);
		assertEquals("41", lap.tiposEtapa.get(0).termId);
		assertEquals("mapa_gr297_e1.tpk", lap.map.fileName);
		assertEquals("GR-297 Travesía de la Sierra de Peñalta", lap.trail.title);
		assertEquals(TrailTypeTerm.TERM_ID_GR_AUTONOMICO, lap.trail.tipo.termId);
		assertEquals(ItinerarioTerm.TERM_ID_LINEAL, lap.trail.itinerario.termId);
		assertEquals("Castilla y León", lap.trail.ccaa.name);
		assertEquals(3, lap.trail.aspectosInteres.size());
		// the route as the detail screen draws it
		ArrayList<Object> geoms = WKTUtil.extractGeometriesFromWKTField(app, lap.wkt);
		assertEquals(13, ((Polyline) geoms.get(0)).getPointCount());
		// A lap without a map file comes back with a null map.
		assertEquals(null, load("1202").map);

		Rec r = new Rec();
		Lap.getLapInstallInfoAsync(app.volleyWPClient, "1201", r.of(Lap.LapInstallInfoListener.class));
		// The callback gives whether a map is available and its size in bytes, and the size is
		// matched against the file WebApiStandIn serves from MAPS.
		assertEquals(Arrays.asList(true, new File(WebApiStandIn.MAPS + "mapa_gr297_e1.tpk").length()),
				Arrays.asList(r.await("onLapInstallInfoLoad")));
		r = new Rec();
		Lap.getLapInstallInfoAsync(app.volleyWPClient, "1202", r.of(Lap.LapInstallInfoListener.class));
		// The size must be written as 0L: the callback passes a Long, and a list holding the
		// Integer 0 would not equal it.
		assertEquals(Arrays.asList(false, 0L), Arrays.asList(r.await("onLapInstallInfoLoad")));
	}

	/**
	 * Returns the second argument of isLapInstalled, the installed flag for the given id.
	 */
	boolean installed(String id) {
		Rec r = new Rec();
		Lap.checkIfLapIsInstalledAsync(id, app, r.of(Lap.LapInstallCheckerListener.class));
		return (Boolean) r.await("isLapInstalled")[1];
	}

	@Test
	public void installLoadOfflineAndUninstall() throws Exception {
		assertFalse(installed("1212"));
		Rec r = new Rec();
		Lap.installLapAsync("1212", app, r.of(Lap.LapInstallListener.class));
		r.await("onLapInstall");
		// From here on the server is down, so every check below must be answered from what
		// installLapAsync stored.
		WebApiStandIn.stop();

		assertTrue(installed("1212"));
		Lap lap = load("1212");
		assertEquals("PR-AV 41 Ruta de los Molinos", lap.title);
		assertEquals(890, lap.desnivelNegativo, 0);
		assertEquals(5.5, lap.tiempoEstimado, 0);
		assertEquals("42", lap.tiposEtapa.get(0).termId);
		assertEquals("mapa_pr_av_41.tpk", lap.map.fileName);
		assertEquals("PR-AV 41 Ruta de los Molinos", lap.trail.title);
		assertEquals(TrailTypeTerm.TERM_ID_PR, lap.trail.tipo.termId);
		assertEquals(ItinerarioTerm.TERM_ID_CIRCULAR, lap.trail.itinerario.termId);
		assertEquals("Castilla y León", lap.trail.ccaa.name);
		assertEquals("21,19", termIds(lap.trail.aspectosInteres));
		assertEquals(9, ((Polyline) WKTUtil.extractGeometriesFromWKTField(app, lap.wkt).get(0)).getPointCount());

		// "installed" from the menu lists it from the database
		app.preferences.edit().putBoolean(app.FILTER_KEY_LAP_SHOW_ONLY_INSTALLED, true).commit();
		// With the only-installed flag set, the list comes from the database and holds just the
		// lap installed above.
		assertEquals("1212", ids(laps(1)));
		app.resetLapFilters();

		// The map file is created first, and createNewFile must return true, so its absence
		// afterwards shows that uninstallLapAsync deleted it.
		File tpk = new File(app.getExternalCacheDir(), lap.map.fileName);
		assertTrue(tpk.createNewFile());
		r = new Rec();
		Lap.uninstallLapAsync("1212", app, r.of(Lap.LapUninstallListener.class));
		r.await("onLapUninstall");
		assertFalse(installed("1212"));
		assertFalse(tpk.exists());
	}

	@Test
	public void issueAcceptedAndRefused() {
		// Received issues are cleared so that the one sent below is at index 0 and the count
		// starts from zero.
		WebApiStandIn.clearIssues();
		Issue i = new Issue();
		i.body = "Árbol caído en el km 3";
		i.from = "ana@example.org";
		i.idLap = "1201";
		i.lat = 40.26;
		i.lon = -5.7;
		i.lang = app.deviceLang;
		Rec r = new Rec();
		Issue.sendIssue(app.volleyWPClient, i, r.of(Issue.IssueSendListener.class));
		r.await("onIssueSent");
		assertEquals(i.body, WebApiStandIn.issues().get(0).get("body"));
		// Coordinates reach the server as text, so 40.26 is compared as the string "40.26".
		assertEquals("40.26", WebApiStandIn.issues().get(0).get("lat"));

		// An empty sender address is refused: the error callback fires and the server still holds
		// only the first issue.
		i.from = "";
		r = new Rec();
		Issue.sendIssue(app.volleyWPClient, i, r.of(Issue.IssueSendListener.class));
		r.await("onIssueSendError");
		assertEquals(1, WebApiStandIn.issues().size());
	}

	@Test
	public void serverFailingGivesErrors() {
		// With failing set, every request ends in an error; the flag is reset in finally so later
		// tests get a working server even when an assertion here fails.
		WebApiStandIn.failing = true;
		try {
			Rec r = new Rec();
			Alert.listAlerts(app.volleyWPClient, null, 20, 1, app.deviceLang, r.of(Alert.AlertListListener.class));
			r.await("onAlertListError");
			r = new Rec();
			Know.knowNews(app.volleyWPClient, -1, app.deviceLang, r.of(Know.KnowNewsListener.class));
			r.await("onKnowNewsError");
			r = new Rec();
			Lap.loadLapListAsync(app, app.volleyWPClient, 20, 1, app.deviceLang, r.of(Lap.LapListListener.class));
			r.await("onLapListLoadError");
			r = new Rec();
			Poi.loadPoisAsync(app.volleyWPClient, app.deviceLang, 40.32, -5.72, 40.26, -5.6, r.of(Poi.PoiMapListListener.class));
			r.await("onPoiMapListLoadError");
			r = new Rec();
			Lap.installLapAsync("1201", app, r.of(Lap.LapInstallListener.class));
			r.await("onLapInstallError");
			// A failed install leaves the lap not installed.
			assertFalse(installed("1201"));
		} finally {
			WebApiStandIn.failing = false;
		}
	}
}
