package com.cymeria.fedme.app.common.map_layer_change;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.common.log.Milog;
import com.esri.android.map.Layer;
import com.esri.android.map.MapOptions;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;

import java.io.File;
import java.util.ArrayList;

/**
 * Capa base de los mapas: un mapa online de Esri (topografico, callejero o satelite) o el mapa
 * descargado de una etapa (fichero .tpk).
 */
public class MapBaseLayer {

	public String nombre;
	public MapOptions.MapType mapType;	// capa online, null si es offline
	public String tpkPath;				// capa offline, null si es online

	/**
	 * setMapBaseLayer() and isSameLayer() treat a layer as offline whenever tpkPath is non-null.
	 */
	public MapBaseLayer(String nombre, MapOptions.MapType mapType, String tpkPath) {
		this.nombre = nombre;
		this.mapType = mapType;
		this.tpkPath = tpkPath;
	}

	/** Las capas online que se ofrecen, la primera es la de por defecto. */
	public static ArrayList<MapBaseLayer> getOnlineMapBaseLayers() {
		// A new list on each call, so callers may add to it; MapBaseLayersCombo appends the
		// downloaded map.
		ArrayList<MapBaseLayer> capas = new ArrayList<MapBaseLayer>();
		capas.add(new MapBaseLayer("Topográfico", MapOptions.MapType.TOPO, null));
		capas.add(new MapBaseLayer("Callejero", MapOptions.MapType.STREETS, null));
		capas.add(new MapBaseLayer("Satélite", MapOptions.MapType.SATELLITE, null));
		return capas;
	}

	public static MapBaseLayer getDefaultMapBaseLayer() {
		return getOnlineMapBaseLayers().get(0);
	}

	public static MapBaseLayer getMapBaseLayerFromTPKPath(MainApp app, String path) {
		return new MapBaseLayer("Mapa descargado", null, path);
	}

	public boolean isSameLayer(MapBaseLayer otra) {
		// Offline layers match by path and online ones by type. An offline and an online layer
		// never match.
		return otra != null && (tpkPath != null ? tpkPath.equals(otra.tpkPath) : otra.tpkPath == null && mapType == otra.mapType);
	}

	/**
	 * Pone en el mapa la capa base actual de la app, quitando el mapa descargado que tuviera.
	 */
	public static void setMapBaseLayer(MainApp app, MapView mapView) {
		MapBaseLayer capa = app.mapsBaseLayer;
		if (capa == null || mapView == null) {
			return;
		}
		Milog.d("Capa base del mapa: " + capa.nombre);
		// Every local tiled layer is removed, whichever tpk it came from, so only the chosen base
		// shows.
		for (Layer l : mapView.getLayers()) {
			if (l instanceof ArcGISLocalTiledLayer) {
				mapView.removeLayer(l);
			}
		}
		if (capa.tpkPath != null) {
			// Index 0 puts the downloaded map under every other layer.
			mapView.addLayer(new ArcGISLocalTiledLayer(capa.tpkPath), 0);
		} else {
			mapView.setMapOptions(new MapOptions(capa.mapType));
		}
	}

	/** Si el mapa descargado existe en disco. */
	public static boolean existsTPK(String tpkPath) {
		return tpkPath != null && new File(tpkPath).exists();
	}
}
