package com.cymeria.fedme.app.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.TypedValue;

import com.cymeria.fedme.app.common.log.Milog;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Utilidades varias: preferencias, version de la app, formatos y mensajes.
 */
public class Util {

	/**
	 * A fixed Spanish locale gives a decimal comma whatever the device language.
	 */
	private static final Locale LOCALE_ES = new Locale("es", "ES");

	/**
	 * Lista de textos guardada en preferencias como array JSON. Nunca devuelve null.
	 */
	public static ArrayList<String> getStringArrayPref(SharedPreferences prefs, String key) {
		ArrayList<String> list = new ArrayList<>();
		String json = prefs.getString(key, null);
		if (json != null) {
			try {
				JSONArray arr = new JSONArray(json);
				for (int i = 0; i < arr.length(); i++) list.add(arr.getString(i));
			} catch (JSONException e) {
				// Unparsable JSON is only logged; the list keeps whatever was read before the
				// error.
				Milog.d("Excepcion en getStringArrayPref: " + e.getMessage());
			}
		}
		return list;
	}

	public static void setStringArrayPref(SharedPreferences prefs, String key, ArrayList<String> values) {
		JSONArray arr = new JSONArray();
		for (String v : values) arr.put(v);
		// commit() writes synchronously, and the stored order is the list's order.
		prefs.edit().putString(key, arr.toString()).commit();
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static String getAppVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		// Gives "" for the name and 0 for the code when the package info can't be read.
		return info != null ? info.versionName : "";
	}

	public static int getAppVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null ? info.versionCode : 0;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Milog.d("Paquete no encontrado: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Distancia en metros como texto: "850 m" por debajo de 1000, "1,2 km" a partir de ahi.
	 */
	public static String getStringWithDistanceFormatted(double metros) {
		// Math.round returns a long, which %d needs; a double there would throw.
		if (metros < 1000) return String.format(LOCALE_ES, "%d m", Math.round(metros));
		return String.format(LOCALE_ES, "%.1f km", metros / 1000);
	}

	/**
	 * Tamano en bytes legible, p.ej. "12,3 MB" (si = unidades de 1000) o "11,8 MiB" (de 1024).
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		// exp picks the unit: 12,345,678 bytes gives log/log(1000) = 2.36, so exp is 2 and the
		// prefix "M".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		// The index is exp - 1 because exp 1 is kilo. A long stays below 1000^7, so "E" is the
		// last prefix needed.
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(LOCALE_ES, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public static int dpToPx(int dp, Context context) {
		// E.g. 16 dp at density 2.0 gives 32 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	/**
	 * Cambia las comillas simples por la tipografica, para que el texto pueda ir entre '...' en
	 * una sentencia SQL y se siga viendo igual en pantalla.
	 */
	public static String cleanTextForSQLInsert(String text) {
		// E.g. O'Brien is stored as O’Brien; null stays null.
		return text == null ? null : text.replace("'", "\u2019");
	}

	/**
	 * Dialogo con titulo, mensaje y boton de aceptar.
	 */
	public static void mostrarMensaje(Context context, String titulo, String mensaje) {
		// The listener is null, so the OK button only closes the dialog.
		new AlertDialog.Builder(context)
				.setTitle(titulo)
				.setMessage(mensaje)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
