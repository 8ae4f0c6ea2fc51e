/*
 * Finds the straight-line distance from a user position to the nearest vertex of a lap's polyline
 * geometry and reports it to a listener in whole meters. The instance form loads the lap
 * asynchronously in its constructor and caches the parsed geometries in polylines, which each
 * later call to obtainDistanceToPolylinesAsync reuses. The static form loads the installed lap and
 * parses its WKT again on every call. Both forms compute on an AsyncTask and report from
 * onPostExecute, giving -1 when no polyline point was measured.
 */
package com.cymeria.fedme.app.trails.track_svc;

import android.app.Application;
import android.os.AsyncTask;

import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.model.GeoPoint;
import com.cymeria.fedme.app.common.model.Lap;
import com.cymeria.fedme.app.common.utils.WKTUtil;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;

import java.util.ArrayList;

public class TrackDistanceChecker{

	Application application;
	/**
	 * Stays null until the lap-load callback fills it, so measurements requested before then
	 * report -1.
	 */
	ArrayList<Object> polylines;
	String idLap;
	
    public interface TrackDistanceCheckerListener {
        public abstract void onMeasureDistanceToTrack(int distanceMetters);
    }

    public TrackDistanceChecker(Application _application, String _idLap){

    	this.application = _application;
    	this.idLap = _idLap;
    	// carga de manera asincrona el Lap en base de datos, y construye las polylineas a partir del wkt del
    	// mismo una vez obtenido para que tenga la polylinea en memoria y asi poder medir contra la misma de manera
    	// rapida las distancias desde la posicion actual del usuario
    	
    	Lap.loadOfflineLapAsync(application,idLap,new Lap.LapItemListener() {
			
			// Load errors are ignored, which leaves polylines null, so every later measurement on
			// this instance reports -1.
			@Override
			public void onLapItemLoadError(String error) {
				
			}
			
			@Override
			public void onLapItemLoad(Lap _lap) {
				buildPolylinesFromLap(_lap);
			}
		});    	
    }

    // Construye las polylineas a partir del wkt del lap
    private void buildPolylinesFromLap(Lap lap){
    	if (lap!=null && lap.wkt!=null){
			polylines = WKTUtil.extractGeometriesFromWKTField(application, lap.wkt);
    	}	
    }
    
    // obtener distancia hacia las polylineas de manera asincrona
    public void obtainDistanceToPolylinesAsync(final double userLat, final double userLon,final TrackDistanceCheckerListener listener) {        

        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>(){

            // -1 means that no point has been measured yet. Each AsyncTask has its own copy, so
            // overlapping calls never share a minimum.
            float minDistanceToRoute=-1;

            @Override
            protected Void doInBackground(Void... params) {
        
                if (polylines != null){
	            // Only the vertices are compared, not the segments between them. A user standing
	            // halfway along a segment whose endpoints are far apart gets the distance to the
	            // nearer endpoint, not zero.
	            for (Object geom : polylines){
	                // Solo se miden las polilineas.
	                if (geom != null && geom.getClass().equals(Polyline.class)){
	                    Polyline geomLine = (Polyline)geom;
	                    for (int i = 0; i < geomLine.getPointCount(); i++){
	                        Point pProy = geomLine.getPoint(i);
	                        // Each vertex is converted with WKTUtil.toGeographic before Y is read
	                        // as latitude and X as longitude, so it can be compared with the
	                        // user's coordinates.
	                        Point pGeo = WKTUtil.toGeographic(pProy);
	                        double geoLatitud = pGeo.getY();
	                        double geoLongitud = pGeo.getX();
	
	                           GeoPoint gp1=new GeoPoint();
	                           gp1.latitude=userLat;
	                           gp1.longitude=userLon;
	  
	                           GeoPoint gp2=new GeoPoint();
	                           gp2.latitude=geoLatitud;
	                           gp2.longitude=geoLongitud;
	

	                           float distance=GeoPoint.calculateDistance(gp1,gp2);
	
	                           // For vertex distances 150, 80 and 120, the minimum goes from -1 to
	                           // 150, then to 80, and stays at 80.
	                           if (minDistanceToRoute == -1 || distance < minDistanceToRoute){
	                               minDistanceToRoute = distance;
	                           } 									
	                    }
	                }

	            }    
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void ret) {

              // notificamos:
              if (listener!= null){
                 // The cast truncates, so 79.9 is reported as 79, and the -1 sentinel passes
                 // through unchanged.
                 listener.onMeasureDistanceToTrack((int) minDistanceToRoute);
              }
            }
        };
        at.execute();
        
    }
    
	
    // obtener distancia desde un lap de manera asincrona
	public static void obtainDistanceToLapAsync(final Application application,final String idLap,final double userLat, final double userLon,final TrackDistanceCheckerListener listener) {

		AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {

			float minDistanceToRoute = -1;

			@Override
			protected Void doInBackground(Void... params) {

				// The lap is loaded on the background thread and its WKT is parsed on every call;
				// nothing is cached between calls.
				Lap currentLap = Lap.getInstalledLap(idLap, application);
				if (currentLap != null  && currentLap.wkt !=null) {

					// tratamos de recuperar las polylineas del WKT de la ruta en
					// cuestion
					ArrayList<Object> geometries = WKTUtil
							.extractGeometriesFromWKTField(application, currentLap.wkt);

					if (geometries != null) {

						for (Object geom : geometries) {
							// Solo se miden las polilineas.
							if (geom != null
									&& geom.getClass().equals(Polyline.class)) {
								Polyline geomLine = (Polyline) geom;
								Milog.d("Numero de points en polyline: "
										+ geomLine.getPointCount());

								for (int i = 0; i < geomLine.getPointCount(); i++) {
									Point pProy = geomLine.getPoint(i);
									Point pGeo = WKTUtil.toGeographic(pProy);
									Milog.d(String
											.format("Punto geografico de ruta: LAT %f LON %f",
													pGeo.getY(), pGeo.getX()));
									double geoLatitud = pGeo.getY();
									double geoLongitud = pGeo.getX();

									GeoPoint gp1 = new GeoPoint();
									gp1.latitude = userLat;
									gp1.longitude = userLon;

									GeoPoint gp2 = new GeoPoint();
									gp2.latitude = geoLatitud;
									gp2.longitude = geoLongitud;

									float distance = GeoPoint
											.calculateDistance(gp1, gp2);
									if (minDistanceToRoute == -1
											|| distance < minDistanceToRoute) {
										minDistanceToRoute = distance;
									}
								}

								// This logs the running minimum after each polyline, so it already
								// includes the polylines measured before it.
								Milog.d("La distancia mínima hacia la ruta actual es de "
										+ minDistanceToRoute);
							}
						}
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void ret) {

				// notificamos:
				if (listener != null) {
					// The same truncation applies here: a fractional distance is cut to whole
					// meters, and -1 still means that nothing was measured.
					listener.onMeasureDistanceToTrack((int) minDistanceToRoute);
				}
			}
		};
		at.execute();

	}
	
}
