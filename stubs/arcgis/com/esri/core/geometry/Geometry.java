// Stand-in for the ArcGIS Runtime SDK for Android 10.x class com.esri.core.geometry.Geometry (not available here).
package com.esri.core.geometry;

public abstract class Geometry {

	public abstract boolean isEmpty();

	/** Fills env with this geometry's bounding box (empty when the geometry is empty). */
	public abstract void queryEnvelope(Envelope env);
}
