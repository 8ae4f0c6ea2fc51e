// Stand-in for the ArcGIS Runtime SDK for Android 10.x class com.esri.core.geometry.SpatialReference (not available here):
// only WGS84 (wkid 4326) and Web Mercator (102100, or any other wkid) are told apart.
package com.esri.core.geometry;

public class SpatialReference {

	public static final int WKID_WGS84 = 4326;

	private final int wkid;

	private SpatialReference(int wkid) {
		this.wkid = wkid;
	}

	public static SpatialReference create(int wkid) {
		return new SpatialReference(wkid);
	}

	public int getID() {
		return wkid;
	}

	/** The geographic coordinate system this one is based on: WGS84. */
	public SpatialReference getGCS() {
		return new SpatialReference(WKID_WGS84);
	}
}
