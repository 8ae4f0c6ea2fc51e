/*
 * Sets up the process-wide state that other classes reach by casting the Application to MainApp,
 * as MapBaseLayersCombo and WKTUtil do. onCreate runs in a fixed order: the database file is
 * prepared first, then the "preferencias" preferences and the device language are read. Next it
 * builds two Volley clients from string resources, and finally the track and install service
 * managers and the spatial reference. The string constants are the keys of entries in those
 * preferences, and the int pairs bound the filter panel bars. mapsBaseLayer stays null until
 * setDefaultMapsBaseLayer or setMapsBaseLayer runs, and while it is null
 * MapBaseLayer.setMapBaseLayer changes nothing.
 */
package com.cymeria.fedme.app;

import android.app.Application;
import android.content.SharedPreferences;

import com.cymeria.fedme.app.common.env.InternalStorage;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.map_layer_change.MapBaseLayer;
import com.cymeria.fedme.app.common.net.VolleyServicesClient;
import com.cymeria.fedme.app.trails.install_uninstall.InstallServiceManager;
import com.cymeria.fedme.app.trails.track_svc.TrackServiceManager;
import com.esri.core.geometry.SpatialReference;

import java.util.Locale;

/**
 * Aplicacion: prepara la base de datos, las preferencias y los clientes de los servicios web.
 */
public class MainApp extends Application {

	/**
	 * Name given to InternalStorage.checkAppDirectory together with the raw resource senderos.
	 */
	public final String FILE_DDBB_NAME = "senderos.db";

	// Fechas de la ultima alerta y del ultimo "¿Sabias que?" leidos
	public final String KEY_LAST_DATE_ALERT_ITEM_READ = "key_last_date_alert_item_read";
	/**
	 * These keys hold the last-read dates for alerts and "¿Sabias que?" items; each one only means
	 * anything to the code that reads it back.
	 */
	public final String KEY_LAST_DATE_KNOW_ITEM_READ = "key_last_date_know_item_read";

	// Filtros de la busqueda de etapas
	public final String FILTER_KEY_LAP_ACTIVATE_RADIO_SEARCH = "filter_key_lap_activate_radio_search";
	/**
	 * Keys that resetLapFilters removes so that the search falls back to its defaults.
	 */
	public final String FILTER_KEY_LAP_RADIO_SEARCH_KMS = "filter_key_lap_radio_search_kms";
	/**
	 * The user latitude and longitude keys are not among those that resetLapFilters removes, so
	 * they survive a reset.
	 */
	public final String FILTER_KEY_LAP_USER_LATITUDE = "filter_key_lap_user_latitude";
	public final String FILTER_KEY_LAP_USER_LONGITUDE = "filter_key_lap_user_longitude";
	public final String FILTER_KEY_LAP_SEARCH_TEXT = "filter_key_lap_search_text";
	public final String FILTER_KEY_LAP_MAX_LENGTH_KMS = "filter_key_lap_max_length_kms";
	public final String FILTER_KEY_LAP_POS_RAMP = "filter_key_lap_pos_ramp";
	public final String FILTER_KEY_LAP_NEG_RAMP = "filter_key_lap_neg_ramp";
	public final String FILTER_KEY_LAP_MAX_TIME_H = "filter_key_lap_max_time_h";
	public final String FILTER_KEY_LAP_ITINERARIO_SENDERO = "filter_key_lap_itinerario_sendero";
	public final String FILTER_KEY_LAP_ASPECTOS_INTERES_SENDERO = "filter_key_lap_aspectos_interes_sendero";
	public final String FILTER_KEY_LAP_SHOW_ONLY_INSTALLED = "filter_key_lap_show_only_installed";

	// Ajustes del usuario
	public final String SETTING_KEY_EMERGENCY_PHONE_NUMBER = "setting_key_emergency_phone_number";
	public final String SETTING_KEY_ISSUES_RESPONSE_EMAIL = "setting_key_issues_response_email";
	public final String SETTING_KEY_USER_NAME = "setting_key_user_name";
	public final String SETTING_KEY_FOLLOW_ROUTE_MIN_DISTANCE_WARNING = "setting_key_follow_route_min_distance_warning";

	// Limites de las barras del panel de filtros
	public final int DEFAULT_VALUE_MIN_RADIO_LAP_SEARCH_KMS = 0;
	/**
	 * Each MIN/MAX pair gives the range of one filter bar, for example 0 to 100 km for the search
	 * radius.
	 */
	public final int DEFAULT_VALUE_MAX_RADIO_LAP_SEARCH_KMS = 100;
	public final int DEFAULT_VALUE_MIN_LENGTH_LAP = 0;
	public final int DEFAULT_VALUE_MAX_LENGTH_LAP = 50;
	public final int DEFAULT_VALUE_MIN_POS_RAMP_LAP = 0;
	public final int DEFAULT_VALUE_MAX_POS_RAMP_LAP = 2000;
	public final int DEFAULT_VALUE_MIN_NEG_RAMP_LAP = 0;
	public final int DEFAULT_VALUE_MAX_NEG_RAMP_LAP = 2000;
	public final int DEFAULT_VALUE_MIN_TIME_LAP = 0;
	public final int DEFAULT_VALUE_MAX_TIME_LAP = 12;

	/**
	 * This is null until onCreate runs, so any code that reads it earlier gets a
	 * NullPointerException.
	 */
	public SharedPreferences preferences;
	public String deviceLang;

	public VolleyServicesClient volleyWPClient;
	public VolleyServicesClient volleyOWMClient;
	/**
	 * The weather site URL is read from its own resource, separate from the API server URL used to
	 * build volleyOWMClient.
	 */
	public String OPENWEATHERMAP_SERVER_URL;
	public String OPENWEATHERMAP_API_KEY;

	public SpatialReference spatialReference;
	public MapBaseLayer mapsBaseLayer;

	public TrackServiceManager trackServiceManager;
	public InstallServiceManager installServiceManager;

	@Override
	public void onCreate() {
		super.onCreate();
		Milog.d("MainApp onCreate");

		// Runs first in onCreate, so the database is in place before any client or manager is
		// created.
		InternalStorage.checkAppDirectory(this, R.raw.senderos, FILE_DDBB_NAME);

		// MODE_PRIVATE keeps the file readable only by this app.
		preferences = getSharedPreferences("preferencias", MODE_PRIVATE);
		// Holds only the language code, read once at startup, so a later locale change is not
		// reflected here.
		deviceLang = Locale.getDefault().getLanguage();

		volleyWPClient = new VolleyServicesClient(this, getString(R.string.setting_wp_server_url), getString(R.string.setting_wp_endpoint));
		volleyOWMClient = new VolleyServicesClient(this, getString(R.string.setting_owm_api_server_url), getString(R.string.setting_owm_api_endpoint));
		OPENWEATHERMAP_SERVER_URL = getString(R.string.setting_owm_server_url);
		OPENWEATHERMAP_API_KEY = getString(R.string.setting_owm_api_key);

		trackServiceManager = new TrackServiceManager();
		installServiceManager = new InstallServiceManager();

		// WKTUtil projects route points into this reference and builds 102100 again in
		// toGeographic to convert back.
		spatialReference = SpatialReference.create(102100);
	}

	/**
	 * Devuelve todos los filtros de busqueda de etapas a sus valores por defecto.
	 */
	public void resetLapFilters() {
		// commit() writes synchronously, so the filters are already cleared when this returns.
		preferences.edit()
				.remove(FILTER_KEY_LAP_ACTIVATE_RADIO_SEARCH)
				.remove(FILTER_KEY_LAP_RADIO_SEARCH_KMS)
				.remove(FILTER_KEY_LAP_SEARCH_TEXT)
				.remove(FILTER_KEY_LAP_MAX_LENGTH_KMS)
				.remove(FILTER_KEY_LAP_POS_RAMP)
				.remove(FILTER_KEY_LAP_NEG_RAMP)
				.remove(FILTER_KEY_LAP_MAX_TIME_H)
				.remove(FILTER_KEY_LAP_ITINERARIO_SENDERO)
				.remove(FILTER_KEY_LAP_ASPECTOS_INTERES_SENDERO)
				.remove(FILTER_KEY_LAP_SHOW_ONLY_INSTALLED)
				.commit();
	}

	/**
	 * Each call gets a new TOPO layer, the first entry of getOnlineMapBaseLayers.
	 */
	public void setDefaultMapsBaseLayer() {
		mapsBaseLayer = MapBaseLayer.getDefaultMapBaseLayer();
	}

	/**
	 * The layer is stored as given, and a null makes MapBaseLayer.setMapBaseLayer skip the map.
	 */
	public void setMapsBaseLayer(MapBaseLayer layer) {
		mapsBaseLayer = layer;
	}
}
