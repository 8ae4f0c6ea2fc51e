package com.cymeria.fedme.app.common.map_layer_change;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.common.log.Milog;

import java.util.ArrayList;

/**
 * Dialogo para elegir la capa base de los mapas: las online y, si se da y existe, el mapa descargado
 * de la etapa. Al elegir se guarda en la app; al cerrarse avisa a comboCapasMapaInterface, que la
 * pone en su mapa.
 */
public class MapBaseLayersCombo {

	public interface ComboCapasMapaInterface {
		void seCerroComboCapas();
	}

	public ComboCapasMapaInterface comboCapasMapaInterface;

	private final MainApp app;
	private final Activity activity;
	private final String tpkPath;

	public MapBaseLayersCombo(Application app, Activity activity) {
		this(app, activity, null);
	}

	public MapBaseLayersCombo(Application app, Activity activity, String tpkPath) {
		// Throws ClassCastException unless the Application is MainApp.
		this.app = (MainApp) app;
		this.activity = activity;
		this.tpkPath = tpkPath;
	}

	public void show() {
		final ArrayList<MapBaseLayer> capas = MapBaseLayer.getOnlineMapBaseLayers();
		if (MapBaseLayer.existsTPK(tpkPath)) {
			capas.add(MapBaseLayer.getMapBaseLayerFromTPKPath(app, tpkPath));
		}
		String[] nombres = new String[capas.size()];
		// -1 leaves no item checked, e.g. when the current layer is a downloaded map not offered
		// here.
		int elegida = -1;
		for (int i = 0; i < capas.size(); i++) {
			nombres[i] = capas.get(i).nombre;
			if (capas.get(i).isSameLayer(app.mapsBaseLayer)) {
				elegida = i;
			}
		}

		new AlertDialog.Builder(activity)
			.setTitle("Mapa base")
			.setSingleChoiceItems(nombres, elegida, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Milog.d("Capa base elegida: " + capas.get(which).nombre);
					app.setMapsBaseLayer(capas.get(which));
					dialog.dismiss();
				}
			})
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismiss also fires on back or a touch outside, so the callback runs even
					// when nothing was chosen.
					if (comboCapasMapaInterface != null) {
						comboCapasMapaInterface.seCerroComboCapas();
					}
				}
			})
			.show();
	}
}
