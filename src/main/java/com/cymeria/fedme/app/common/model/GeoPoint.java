package com.cymeria.fedme.app.common.model;

/**
 * Punto geografico en grados (WGS84).
 */
public class GeoPoint {

	private static final double RADIO_TIERRA_M = 6371008.8;

	public double latitude;
	public double longitude;

	/**
	 * Distancia en metros entre dos puntos por la formula del haversine (tierra esferica).
	 */
	public static float calculateDistance(GeoPoint p1, GeoPoint p2) {
		double dLat = Math.toRadians(p2.latitude - p1.latitude);
		double dLon = Math.toRadians(p2.longitude - p1.longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(p1.latitude)) * Math.cos(Math.toRadians(p2.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// min(1, ...) keeps rounding from pushing asin past 1 (NaN) for near-antipodal points. One
		// degree of latitude gives about 111195 m.
		return (float) (2 * RADIO_TIERRA_M * Math.asin(Math.min(1, Math.sqrt(a))));
	}
}
