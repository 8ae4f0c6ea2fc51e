package com.cymeria.fedme.app.common.utils;

import android.app.Application;

import com.cymeria.fedme.app.MainApp;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lectura de las rutas WKT (lon/lat) de las etapas y paso entre coordenadas proyectadas y geograficas.
 */
public class WKTUtil {

	/**
	 * Matches only the header up to its first "(". Z or M letters after the type are allowed, in
	 * any case.
	 */
	private static final Pattern LINEA = Pattern.compile("(MULTI)?LINESTRING\\s*[ZM]*\\s*\\(", Pattern.CASE_INSENSITIVE);
	/**
	 * Innermost parentheses only, so each match is one list of coordinates.
	 */
	private static final Pattern TRAMO = Pattern.compile("\\(([^()]*)\\)");

	/**
	 * Una Polyline, proyectada a la referencia espacial de la app (Web Mercator), por cada LINESTRING o
	 * MULTILINESTRING del texto (un tramo por cada linea de un MULTILINESTRING). Otras geometrias se ignoran.
	 */
	public static ArrayList<Object> extractGeometriesFromWKTField(Application app, String wkt) {
		ArrayList<Object> geometrias = new ArrayList<Object>();
		SpatialReference sr = ((MainApp) app).spatialReference;
		Matcher m = LINEA.matcher(wkt);
		while (m.find()) {
			// Fin del bloque: el parentesis que cierra el abierto por la cabecera
			int ini = m.end() - 1, fin = ini, nivel = 0;
			// An unbalanced text stops at its end instead of throwing.
			do {
				char c = wkt.charAt(fin++);
				if (c == '(') nivel++;
				else if (c == ')') nivel--;
			} while (nivel > 0 && fin < wkt.length());

			Polyline linea = new Polyline();
			// MULTILINESTRING ((0 0, 1 1), (2 2, 3 3)) gives one Polyline with two paths.
			Matcher t = TRAMO.matcher(wkt.substring(ini, fin));
			while (t.find()) {
				boolean primero = true;
				for (String par : t.group(1).split(",")) {
					// The first number is longitude and the second latitude; a third (Z or M) is
					// ignored.
					String[] xy = par.trim().split("\\s+");
					if (xy.length < 2) continue;
					// A non-numeric value throws NumberFormatException out of this method.
					Point p = GeometryEngine.project(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), sr);
					if (primero) linea.startPath(p);
					else linea.lineTo(p);
					primero = false;
				}
			}
			// A header with no readable coordinates adds nothing.
			if (linea.getPointCount() > 0) geometrias.add(linea);
		}
		return geometrias;
	}

	/**
	 * Punto en Web Mercator (102100) a geograficas WGS84: x = longitud, y = latitud.
	 */
	public static Point toGeographic(Point proyectado) {
		SpatialReference mercator = SpatialReference.create(102100);
		// getGCS() is the geographic system under Web Mercator; x=0, y=0 gives longitude 0,
		// latitude 0.
		return (Point) GeometryEngine.project(proyectado, mercator, mercator.getGCS());
	}
}
