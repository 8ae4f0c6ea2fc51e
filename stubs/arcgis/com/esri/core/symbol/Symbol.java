// Stand-in for the ArcGIS Runtime SDK for Android 10.x interface com.esri.core.symbol.Symbol (not available here).
package com.esri.core.symbol;

public interface Symbol {
}
