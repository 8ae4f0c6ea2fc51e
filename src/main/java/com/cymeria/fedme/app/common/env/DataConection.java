package com.cymeria.fedme.app.common.env;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * <b>Funcionalidad:</b><br>
 * Metodos relacionados con la conexion de datos.
 */
public class DataConection
{

	/**
	 * <b>Funcionalidad:</b><br>
	 * Comprueba si tiene disponible una conexion de datos.
	 * @param ctx Contexto desde el que se realiza la comprobacion.
	 * @return true si tiene conexion de datos disponible.
	 */
	public static boolean canConnect(Context ctx) {
		boolean tieneConexion = false;
		ConnectivityManager connec = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without a mobile radio (or without Wi-Fi) has no network info of that type: its
		// state counts as unknown.
		android.net.NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		android.net.NetworkInfo.State mobileState = mobile != null ? mobile.getState() : android.net.NetworkInfo.State.UNKNOWN;
		android.net.NetworkInfo.State wifiState = wifi != null ? wifi.getState() : android.net.NetworkInfo.State.UNKNOWN;
		// Either one being CONNECTED or even only CONNECTING counts as having a connection.
		if (mobileState == android.net.NetworkInfo.State.CONNECTED
			|| wifiState == android.net.NetworkInfo.State.CONNECTED
	 		|| mobileState == android.net.NetworkInfo.State.CONNECTING
			|| wifiState == android.net.NetworkInfo.State.CONNECTING) {
		// We have internet access
			tieneConexion = true; 
		}else if (mobileState != android.net.NetworkInfo.State.DISCONNECTED
					&& wifiState == android.net.NetworkInfo.State.DISCONNECTED) {
			
		} else {
		// We don't have internet access
			tieneConexion = false;
		}
		
		// True only when the first condition matched; every other combination of states returns
		// false.
		return tieneConexion;
	}
	
}
