package com.cymeria.fedme.app.common.env;

import android.os.Environment;
import android.os.StatFs;

/**
 * Almacenamiento externo (donde se guardan los mapas de las etapas).
 */
public class ExternalStorage {

	/**
	 * Bytes libres en el almacenamiento externo.
	 */
	public static long getFreeBytes() {
		// Counts only the space available to the app, not blocks the system reserves.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBytes();
	}
}
