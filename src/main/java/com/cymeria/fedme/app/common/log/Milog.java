package com.cymeria.fedme.app.common.log;

import android.util.Log;

/**
 * Log de depuracion de la aplicacion.
 */
public class Milog {

	/**
	 * One tag for every app message, so logcat can be filtered by it.
	 */
	public static final String TAG = "Senderos";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
