// Stand-in for the ArcGIS Runtime SDK for Android 10.x class com.esri.core.geometry.Polyline (not available here).
package com.esri.core.geometry;

public class Polyline extends MultiPath {
}
