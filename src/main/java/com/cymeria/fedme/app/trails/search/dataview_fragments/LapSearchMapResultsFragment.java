/*
 * Shows trail laps as green markers on an ArcGIS map and, for whatever area is visible, loads
 * points of interest into a second marker layer. onActivityCreated wires the views and listeners,
 * then initForm adds the layers and calls search, which either waits for a first location fix
 * (saved to preferences as the radius filter) or goes straight to loadData. Map initialization and
 * the lap download can finish in either order, so the shared loadedMap and loadedData flags let
 * whichever finishes second start drawGeometriesAsync, which then hides the loading panel and
 * calls updatePois. Zoom and pan restart a debounce timer that reloads POIs for the new extent,
 * and tapping a lap marker's callout opens the trail detail screen.
 */
package com.cymeria.fedme.app.trails.search.dataview_fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.env.GPS;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.map_layer_change.MapBaseLayer;
import com.cymeria.fedme.app.common.map_layer_change.MapBaseLayersCombo;
import com.cymeria.fedme.app.common.model.Lap;
import com.cymeria.fedme.app.common.model.Poi;
import com.cymeria.fedme.app.trails.detail.TrailDetailActivity;
import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapOptions;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LapSearchMapResultsFragment extends Fragment implements MapBaseLayersCombo.ComboCapasMapaInterface, Lap.LapMapListListener, Poi.PoiMapListListener {
	/**
	 * Quiet time after the last zoom or pan before POIs are requested for the new extent; each new
	 * gesture restarts the full wait.
	 */
	private static final int DELAY_SEARCH_POIS_MS = 2000;	
	
	/**
	 * Source of preferences, filter keys, the HTTP client, the device language and the spatial
	 * reference used to project POIs.
	 */
	MainApp app;
	
	View fragmentView;
	
	/**
	 * Created only by searchGeographic, so it stays null for the non-radius search and the
	 * lifecycle methods check it before use.
	 */
	GPS gps;
	
	MapView mapView;
	/**
	 * Kept separate from the lap layer so a POI reload can clear only its own markers, and so taps
	 * can be resolved per layer.
	 */
	GraphicsLayer capaPois;
	GraphicsLayer capaEtapas;
	RelativeLayout panelCargando;
	TextView lblCargando;
	RelativeLayout panelNoHayElementos;
	RelativeLayout panelError;
	
	/**
	 * Set once the map reports INITIALIZED; drawing needs this and loadedData both true.
	 */
	boolean loadedMap;
	/**
	 * Set by onLapMapListLoad even for an empty list; stays false after a load error, so nothing
	 * is drawn in that case.
	 */
	boolean loadedData;
	
	// última ubicación del usuario
	Location lastLocation;

	/**
	 * Null until the map's INITIALIZED status handler fetches and styles it.
	 */
	Callout callout;
	
	// rutas
	ArrayList<Lap> laps;
	
	// timer anti-rebotes para la carga de pois
	private Timer timerLoadPois = new Timer();
	
	/**
	 * Tags the location settings screen so onActivityResult can recognise that return and run
	 * search again.
	 */
	static final int REQUEST_CODE_LOCATION_SETTINGS = 16;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		this.fragmentView = inflater.inflate(R.layout.trails__trail_search_map_results_fragment, container, false);
		
		return this.fragmentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Assumes the application class is MainApp; the cast fails otherwise.
		this.app = (MainApp) getActivity().getApplication();
		
		// recuperar argumentos
		getArguments();
		
		// capturar controles
		this.captureControls();
		
		// eventos
		this.listenEvents();
		
    	// iniciar formulario
		this.initForm();
	}
	
	@Override
	public void onPause() {
		// Pausing also cancels any pending POI reload so it cannot fire while the fragment is not
		// visible.
		super.onPause();
		if (this.mapView != null) {
			mapView.pause();
		}
		if (this.gps!=null) {
			gps.stopLocating();
		}
		// A cancelled Timer accepts no new tasks; the zoom and pan listeners always create a fresh
		// Timer before scheduling, which keeps reloads working after resume.
		if (timerLoadPois!=null) {
			timerLoadPois.cancel();
		}
	}
	
	@Override
	public void onResume() {
		// The timer is not restarted here; the next zoom or pan creates a new one.
		super.onResume();
		if (this.mapView != null) {
			mapView.unpause();
		}
		if (this.gps!=null) {
			gps.startLocating();
		}
	}
	
	/**
	 * Métodos Init
	 */

	private void captureControls() {
		this.mapView = (MapView) this.fragmentView.findViewById(R.id.mapView);
		this.panelCargando = (RelativeLayout) this.fragmentView.findViewById(R.id.panelCargando);		
		this.lblCargando = (TextView) this.fragmentView.findViewById(R.id.lblCargando);
		this.panelNoHayElementos = (RelativeLayout) this.fragmentView.findViewById(R.id.panelNoHayElementos);
		this.panelError = (RelativeLayout) this.fragmentView.findViewById(R.id.panelError);
	}
	
	/**
	 * Layers are added laps first and POIs second, so POI markers draw above lap markers. search
	 * runs before the map may have initialized, which is why drawing is gated on both flags.
	 */
	private void initForm() {
		// mapa base: default
		this.app.setDefaultMapsBaseLayer();
		
		// mostrar logo de esri en map view
		this.mapView.setEsriLogoVisible(Boolean.TRUE);
    	
    	// capa gráfica con elementos
    	this.capaEtapas = new GraphicsLayer();
		this.capaPois = new GraphicsLayer();
    	this.mapView.addLayer(this.capaEtapas);
    	this.mapView.addLayer(this.capaPois);

    	// 	mapa base
    	MapBaseLayer.setMapBaseLayer(app, mapView);
    	
    	// cargar datos en mapa
    	this.search();
	}

	private void listenEvents() {
		
		// para mostrar callout con info de los elementos
    	this.mapView.setOnSingleTapListener(new OnSingleTapListener() {

			private static final long serialVersionUID = 1L;

			// Ignores taps until the map is loaded. Each layer is searched within an 8 pixel
			// tolerance; the attributes id, title and clase were written when the graphics were
			// built, and clase decides which kind of callout is shown.
			public void onSingleTap(float x, float y) {
		  		if (mapView.isLoaded()){
		  			int[] graphicsIDSPois = capaPois.getGraphicIDs(x, y, 8);
						
		  			if (graphicsIDSPois != null && graphicsIDSPois.length>0) {
		  				Milog.d("Hay graficos en la zona pulsada");
		  				
		  				int targetId = graphicsIDSPois[0];
		  				Graphic gr = capaPois.getGraphic(targetId);
		  				if (gr!=null) {
		  					Map<String, Object> attrs = gr.getAttributes();
		  					
		  					String id = (String ) attrs.get("id"); 
		  					String title = (String ) attrs.get("title");
		  					String nombreClase = (String ) attrs.get("clase");
		  					
		  					// Compares against the class name stored by onPoiMapListLoad; any
		  					// other value leaves the callout unchanged.
		  					if (nombreClase.equals(Poi.class.getName())==true) {
		  						Milog.d("Nombre clase es poi");
		  						
			  					View contenidoCallout = getViewForCalloutWithThisData(nombreClase, id, title);
			  					callout.setContent(contenidoCallout);
			  					// Converts the screen tap to map coordinates so the callout
			  					// anchors where the user touched.
			  					callout.show(mapView.toMapPoint(new Point(x, y)));
		  					} else {
		  						Milog.d("Nombre clase no es poi");
		  						
		  					}
		  				}
		  			}		  			
		  			
		  			// The lap layer is checked even after a POI hit, so when both overlap the lap
		  			// callout replaces the POI one on the shared callout.
		  			int[] graphicsIDSEtapas = capaEtapas.getGraphicIDs(x, y, 8);
					
		  			if (graphicsIDSEtapas != null && graphicsIDSEtapas.length>0) {
		  				Milog.d("Hay graficos en la zona pulsada");
		  				
		  				int targetId = graphicsIDSEtapas[0];
		  				Graphic gr = capaEtapas.getGraphic(targetId);
		  				if (gr!=null) {
		  					Map<String, Object> attrs = gr.getAttributes();
		  					
		  					String id = (String ) attrs.get("id"); 
		  					String title = (String ) attrs.get("title");
		  					String nombreClase = (String ) attrs.get("clase");
		  					
		  					if (nombreClase.equals(Lap.class.getName())==true) {
		  						
			  					View contenidoCallout = getViewForCalloutWithThisData(nombreClase, id, title);
			  					callout.setContent(contenidoCallout);
			  					callout.show(mapView.toMapPoint(new Point(x, y)));			  					
			  					
		  					} else {
		  						Milog.d("Nombre clase no es lap");
		  					}
		  				}
		  			}
					
		  			// The callout is hidden only when neither layer has a graphic near the tap.
		  			if ((graphicsIDSEtapas==null || graphicsIDSEtapas.length==0) && (graphicsIDSPois==null || graphicsIDSPois.length==0)) {
		  				Milog.d("No hay graficos en la zona pulsada");
		  				
			  			if (callout!=null && callout.isShowing() == true) {
			  				callout.hide();
			  			}
		  			}
		  		}
			}
		});

		// para saber cuando la vista del map view está cargada
		this.mapView.setOnStatusChangedListener(new OnStatusChangedListener() {

			private static final long serialVersionUID = 1L;

			@Override
			public void onStatusChanged(Object source, STATUS status) {
				// Status events can also come from layers; only the map's own initialization
				// triggers this setup.
				if (STATUS.INITIALIZED == status && source == mapView) {
					// localización
					LocationDisplayManager ldm = mapView.getLocationDisplayManager();
					ldm.setLocationListener(new MyLocationListener());
					// Auto-pan starts off here; centrarEnUbicacionUsuario later switches it to
					// LOCATION once laps are drawn.
					ldm.setAutoPanMode(LocationDisplayManager.AutoPanMode.OFF);

					ldm.start();

					loadedMap = true;
					
					/*
					 * Los datos de rutas pueden descargarse mientras se inicializa el mapa:
					 * los gráficos solo se dibujan cuando el mapa está inicializado y los
					 * datos descargados, sea cual sea el orden en que terminen
					 */
					// control si datos cargados y posible que finalizada la inicialización del mapa, en cuyo caso se dibuja el mapa
					if (loadedData == true && loadedMap==true) {
						// mostrar gráficos en mapa: asíncrono
				    	drawGeometriesAsync(new GeometryDrawerListener() {
							
							@Override
							public void onGeometriesDrawed() {
								// ocultar panel cargando
				    			showDataLoading(Boolean.FALSE, null);				    			

				    			// Cargar pois
				    			updatePois();
							}
						});
					}

					// callout
					callout = mapView.getCallout();
					callout.setStyle(R.xml.style_callout_mapa_global);
					// Caps the callout width at 500 pixels so long titles wrap.
					callout.setMaxWidth(500);
					
				}
			}
		});
		
		/**
		 * Para saber cuando se produce zoom: timer anti-rebotes
		 */
		this.mapView.setOnZoomListener(new OnZoomListener() {

			private static final long serialVersionUID = 1L;

			@Override
			public void preAction(float pivotX, float pivotY, double factor) {

			}

			@Override
			public void postAction(float pivotX, float pivotY, double factor) {
				// detener timer
				timerLoadPois.cancel();				

				// timer anti-rebotes: descargar datos
				timerLoadPois = new Timer();
				timerLoadPois.schedule( new TimerTask() {			
			        @Override
			        public void run() {
			        	
			            // TimerTask runs on the timer's background thread; updatePois touches the
			            // map and its layers, so it is posted to the UI thread.
			            getActivity().runOnUiThread(new Runnable() {
							public void run() {
			    				updatePois();
							}
						});
			        }
			    }, DELAY_SEARCH_POIS_MS);
				
			}
		});

		
		/**
		 * Para saber cuando se produce paneo: timer anti-rebotes
		 */
		this.mapView.setOnPanListener(new OnPanListener() {
			
			private static final long serialVersionUID = 1L;

			@Override
			public void prePointerUp(float fromx, float fromy, float tox, float toy) {

			}
			
			@Override
			public void prePointerMove(float fromx, float fromy, float tox, float toy) {

			}
			
			@Override
			public void postPointerUp(float fromx, float fromy, float tox, float toy) {

			}
			
			@Override
			public void postPointerMove(float fromx, float fromy, float tox, float toy) {
				// detener timer
				timerLoadPois.cancel();
				
				// timer anti-rebotes: descargar datos
				timerLoadPois = new Timer();
				// Same debounce as zoom, sharing the same timer field, so a zoom followed by a pan
				// still yields a single reload.
				timerLoadPois.schedule( new TimerTask() {			
			        @Override
			        public void run() {
			        	
			            getActivity().runOnUiThread(new Runnable() {
							public void run() {
			    				// cargar datos
			    				updatePois();
							}
						});
			        }
			    }, DELAY_SEARCH_POIS_MS);
				
			}
		});

	}
	
	/**
	 * Métodos de gestión de información que carga a través de DB y de gestor de servicios
	 */
	
	public void search() {
		// Clears any previous no-items or error state before a new search begins.
		this.showNoItemsOnMap(Boolean.FALSE);
		this.showPanelError(Boolean.FALSE);

		// búsqueda por radio geográfico
		boolean geoSearch = this.app.preferences.getBoolean(this.app.FILTER_KEY_LAP_ACTIVATE_RADIO_SEARCH, true);
		if (geoSearch==true) {		
			// servicios de localización
			final boolean isGPSEnabled = GPS.isGPSProviderEnabled(getActivity());
			final boolean isNetworkEnabled = GPS.isNetworkProviderEnabled(getActivity());
			
			// Both GPS and network providers must be enabled; if either is off the user is asked
			// to configure them.
			if (isGPSEnabled==true && isNetworkEnabled==true) {
				this.searchGeographic();
				
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.routes_localizacion))
				           .setMessage(getString(R.string.routes_esta_busqueda_utiliza_servicios_de_localizacion)).setCancelable(true)
				           .setOnCancelListener(new DialogInterface.OnCancelListener() {
							// pulsado área externa
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog by tapping outside or pressing back closes
								// the whole activity, as Cancel does.
								getActivity().finish();
							}
						})
				           .setNegativeButton(getString(R.string.common_cancelar), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int which) {
				            	   getActivity().finish();
				               }
				           })
				           .setPositiveButton(getString(R.string.routes_configurar_localizacion), new DialogInterface.OnClickListener() {
				        	   public void onClick(DialogInterface dialog, int id) {
				        		   Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				        		   // On return from settings, onActivityResult calls search again,
				        		   // which repeats this provider check.
				        		   startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS);
				               }
				           });
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			// búsqueda normal
			this.searchNormal();
		}
	}

	private void searchGeographic() {
		// mostrar panel de cargando
		this.showDataLoading(Boolean.TRUE, getString(R.string.common_buscando_gps));
		
		// gps
		this.gps = new GPS(new LocationListener() {
			
			// Only the first valid fix starts a search; later fixes are ignored even though GPS
			// keeps running until onPause.
			private boolean alreadyLocated = false;
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				
			}
			
			@Override
			public void onProviderEnabled(String provider) {
				
			}
			
			@Override
			public void onProviderDisabled(String provider) {
				
			}
			
			@Override
			public void onLocationChanged(Location location) {	
				if (alreadyLocated == false) {
					// A fix whose latitude or longitude is exactly zero is treated as no fix and
					// waited past.
					if (location!=null && location.getLatitude()!=0 && location.getLongitude()!=0) {
						// setear loc
						lastLocation = location;
						
						// ya se ha localizado
						alreadyLocated = Boolean.TRUE;
						
						// registro filtro
						SharedPreferences.Editor edit = app.preferences.edit();
						Milog.d("La locaclización se está pasando y es: " + location.getAltitude());				
						// The fix is stored as floats under the lap filter keys and committed
						// before loadData runs, so the saved position matches this fix when the
						// lap request starts.
						edit.putFloat(app.FILTER_KEY_LAP_USER_LATITUDE, (float) location.getLatitude());
						edit.putFloat(app.FILTER_KEY_LAP_USER_LONGITUDE, (float) location.getLongitude());
						edit.commit();
						
						Milog.d("INVOCADO SEARCH DESDE LOCATION");	
						
						// mostrar panel de cargando
						showDataLoading(Boolean.TRUE, null);
						
						// cargar datos
						loadData();
					}
				}
			}
		}, getActivity());   
        
        // capturar ubicación
        this.gps.startLocating();	
	}
	
	/**
	 * Used when radius search is off: no location is needed before loading laps.
	 */
	private void searchNormal() {
		// lanzar búsqueda
		this.showDataLoading(Boolean.TRUE, null);
		
		this.loadData();
	}
	
	private void loadData() {
		// mostrar estado descargando
		this.showDataLoading(Boolean.TRUE, null);
		this.showNoItemsOnMap(Boolean.FALSE);
		this.showPanelError(Boolean.FALSE);
		
		// cargar datos
		Lap.loadLapMapListAsync(getActivity().getApplication(), this.app.volleyWPClient, this.app.deviceLang, this);	
	}
	
	/**
	 * Called on the UI thread after all lap markers have been added to the layer.
	 */
	private interface GeometryDrawerListener {
		public void onGeometriesDrawed();
	}
	
	/**
	 * The icon fields below initialise on the calling thread when the task object is created; one
	 * 40x40 scaled bitmap is shared by every lap marker. onPreExecute clears the layer,
	 * doInBackground builds graphics, and onPostExecute centres the map, adds the graphics and
	 * fires the listener.
	 */
	private void drawGeometriesAsync(final GeometryDrawerListener listener) {
		new AsyncTask<Void, Void, Void>() {

			// etapas - verde
			Drawable drawableIconOriginal = getResources().getDrawable(R.drawable.simbolo_mapa_verde);			
			Bitmap bitmapIcon = ((BitmapDrawable) drawableIconOriginal).getBitmap();			
			Drawable drawableIconRedim = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmapIcon, 40, 40, true));

			ArrayList<Graphic> graphicsEtapas = null;
			
			@Override
			protected void onPreExecute() {
				// limpiar gráfico
				capaEtapas.removeAll();
				
				// graphics
				graphicsEtapas = new ArrayList<Graphic>();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				if (laps!=null) {
					for (Lap lap : laps) {
						if (lap!=null) {
							HashMap<String, Object> attrs = new HashMap<String, Object>();
							attrs.put("id", lap.id);
							attrs.put("title", lap.title);
							attrs.put("clase", lap.getClass().getName());
							
							PictureMarkerSymbol simpleMarker = new PictureMarkerSymbol(drawableIconRedim);
							
							Milog.d("Recogemos. Latitud: " + lap.latit + " Longitud: " + lap.longit);
							// project(x, y, sr) takes longitude before latitude and converts from
							// WGS84 into the map's spatial reference.
							Point pointGeometry = GeometryEngine.project(lap.longit, lap.latit, mapView.getSpatialReference());
							Graphic gr = new Graphic(pointGeometry, simpleMarker, attrs);
							
							graphicsEtapas.add(gr);							
						}
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void ret) {
				// centrar el mapa en la ubicación del usuario
				centrarEnUbicacionUsuario();
				
				// añadir gráficos
				if (graphicsEtapas!=null) {
					for (Graphic gr : graphicsEtapas) {
						capaEtapas.addGraphic(gr);
					}
				}
				
				// listener
				if (listener!=null) {
					listener.onGeometriesDrawed();
				}
			}
		}.execute();
	}
	
	private void updatePois() {
		// Only an extent of exactly four non-empty vertices produces a request; otherwise, or on
		// any exception, no POIs are requested and the current markers stay.
		Polygon polygon = this.mapView.getExtent();
		if (polygon!=null) {
			Milog.d("Num vertex at extent: " + polygon.getPointCount());
	        
	        try {
	        	if (polygon.getPointCount()==4) {	        		
		        	// esquinas del polígono para hacer la consulta de puntos, las cuatro
		        	Point pBottomLeft = polygon.getPoint(0);
		        	Point pBottomRight = polygon.getPoint(1);
		        	Point pTopRight = polygon.getPoint(2);
		        	Point pTopLeft = polygon.getPoint(3);
	        		
	        	if (pTopLeft.isEmpty()==false && pTopRight.isEmpty()==false && pBottomRight.isEmpty()==false && pBottomLeft.isEmpty()==false) {
		        	// map point
		        	Point pTopLeftGeo = (Point) GeometryEngine.project(pTopLeft, mapView.getSpatialReference(), mapView.getSpatialReference().getGCS());
		        	Point pTopRightGeo = (Point) GeometryEngine.project(pTopRight, mapView.getSpatialReference(), mapView.getSpatialReference().getGCS());
		        	Point pBottomRightGeo = (Point) GeometryEngine.project(pBottomRight, mapView.getSpatialReference(), mapView.getSpatialReference().getGCS());
		        	Point pBottomLeftGeo = (Point) GeometryEngine.project(pBottomLeft, mapView.getSpatialReference(), mapView.getSpatialReference().getGCS());

		        	// coordenadas WGS84
		        	Milog.d(String.format("TopLeft Geo: %f %f", pTopLeftGeo.getY(), pTopLeftGeo.getX()));
		        	Milog.d(String.format("Top Right Geo: %f %f", pTopRightGeo.getY(), pTopRightGeo.getX()));
		        	Milog.d(String.format("Bottom Right Geo: %f %f", pBottomRightGeo.getY(), pBottomRightGeo.getX()));
		        	Milog.d(String.format("Bottom Left Geo: %f %f", pBottomLeftGeo.getY(), pBottomLeftGeo.getX()));
		        	
		        	// cargar elementos
		        	double topLat = pTopLeftGeo.getY();
		        	double topLon = pTopLeftGeo.getX();
		        	double bottomLat = pBottomRightGeo.getY();
		        	double bottomLon = pBottomRightGeo.getX();
		        	
		        	Poi.loadPoisAsync(this.app.volleyWPClient, this.app.deviceLang, topLat, topLon, bottomLat, bottomLon, this);

	        	}
	        	}
		        
	        } catch(Exception ex) {
	        	Milog.d("Excepcion al actualizar pois");
	        }
		}
	}
	
	/**
	 * Turns on location display following the user; if the manager has no location yet the method
	 * returns and auto-pan alone moves the map once a fix arrives.
	 */
	private void centrarEnUbicacionUsuario() {
		LocationDisplayManager ldm = mapView.getLocationDisplayManager();
        ldm.setLocationListener(new MyLocationListener());
        ldm.setAutoPanMode(LocationDisplayManager.AutoPanMode.LOCATION);
        ldm.start();
        
        // sin ubicación disponible todavía no se puede centrar
        Location location = ldm.getLocation();
        if (location == null) {
        	return;
        }
                
        // With a known location it applies the TOPO map type at zoom level 11 centred on the user;
        // setCenter takes latitude first.
        MapOptions options = new MapOptions(MapOptions.MapType.TOPO);
        options.setZoom(11);		
		options.setCenter(location.getLatitude(), location.getLongitude());
    	mapView.setMapOptions(options);
	}
	
	/**
	 * Builds the callout body: POIs show only their title, laps also show the detail icon and make
	 * the whole view open TrailDetailActivity with the lap id. A null or empty title shows "-";
	 * any other class name returns the layout unchanged.
	 */
	public View getViewForCalloutWithThisData(final String nombreClase, final String id, final String title) {
		Context mContext  = getActivity().getApplicationContext();		 
		// Inflated with the application context and no parent, since the view is handed to the map
		// callout rather than a view hierarchy.
		View view = LayoutInflater.from(mContext).inflate(R.layout.common__callout_mapa_layout, null);

		TextView lblNombre = (TextView) view.findViewById(R.id.lblNombre);
		ImageView imageViewVerFicha = (ImageView) view.findViewById(R.id.imgVerFicha);
		
		if (nombreClase.equals(Poi.class.getName())==true) {
			imageViewVerFicha.setVisibility(View.GONE);
			
			if (title!=null && title.equals("")==false) {
				lblNombre.setText(title);
			} else {
				lblNombre.setText("-");
			}
		} else if (nombreClase.equals(Lap.class.getName())==true) {
			imageViewVerFicha.setVisibility(View.VISIBLE);
			
			if (title!=null && title.equals("")==false) {
				lblNombre.setText(title);
			} else {
				lblNombre.setText("-");
			}
			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), TrailDetailActivity.class);
					intent.putExtra(TrailDetailActivity.PARAM_KEY_ID_LAP, id);
					startActivity(intent);
				}
			});
		}
		
		return view;
	}
	
	/**
	 * Callback
	 */
	
	@Override
	public void onLapMapListLoad(final ArrayList<Lap> laps) {
		this.laps = laps;
		
		// mostrar error si no hay items
		if (this.laps==null || this.laps.size()==0) {			
			// mostrar no hay elementos a mostrar en el mapa
			this.showNoItemsOnMap(Boolean.TRUE);
		}
		
		this.loadedData = true;
		
		// control si datos cargados y posible que finalizada la inicialización del mapa, en cuyo caso se dibuja el mapa
		if (this.loadedData == true && this.loadedMap==true) {
			// mostrar en mapa: asíncrono
	    	drawGeometriesAsync(new GeometryDrawerListener() {
				
				@Override
				public void onGeometriesDrawed() {
					// ocultar panel cargando
					showDataLoading(Boolean.FALSE, null);
					
					// Cargar pois
					updatePois();
				}
			});
		}
	}
	
	@Override
	public void onLapMapListLoadError(String error) {
		// ocultar panel cargando
		showDataLoading(Boolean.FALSE, null);
		
		// mostrar panel de error
		showPanelError(Boolean.TRUE);
	}
	
	@Override
	public void onPoiMapListLoad(ArrayList<Poi> pois) {
		// A null list leaves existing POI markers in place; any other list replaces all of them.
		if (pois!=null) {
			// limpiar capa
			capaPois.removeAll();

			// variables que se usan dentro del bucle
			Drawable drawableIconOriginal = getResources().getDrawable(R.drawable.marker_pressed);			
			Bitmap bitmapIcon = ((BitmapDrawable) drawableIconOriginal).getBitmap();			
			Drawable drawableIconRedim = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmapIcon, 40, 40, true));
			
			for (Poi poi : pois) {
				// proyectar coordenadas WGS84 a la referencia espacial del mapa
				Point puntoProyectado = GeometryEngine.project(poi.lon, poi.lat, app.spatialReference);
					    
				// Comprobar que la proyección ha sido correcta, en caso contrario se pasa de la proyección
				if (puntoProyectado!=null) {
					// attributes
					HashMap<String, Object> attrs = new HashMap<String, Object>();
					attrs.put("id", poi.id);
					attrs.put("title", poi.title);
					attrs.put("clase", poi.getClass().getName());
					
					PictureMarkerSymbol sym = new PictureMarkerSymbol(drawableIconRedim);
					// Shifts the icon 20 units on the y axis relative to its point.
					sym.setOffsetY(20.0F);

					Graphic gr = new Graphic(puntoProyectado, sym, attrs);
					capaPois.addGraphic(gr);
				}
			}
		}
	}
	
	@Override
	public void onPoiMapListLoadError(String error) {
		
	}

	@Override
	public void seCerroComboCapas() {
		MapBaseLayer.setMapBaseLayer(app, mapView);		
	}
	
	/**
	 * Otros
	 */

	private class MyLocationListener implements LocationListener {

		public MyLocationListener() {
		}

		public void onLocationChanged(Location loc) {
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	/**
	 * The label appears only for non-null, non-empty text, so passing null while showing the panel
	 * hides the GPS message that searchGeographic displayed.
	 */
	private void showDataLoading(boolean show, String textToShow) {
		if (show==Boolean.TRUE) {
			this.panelCargando.setVisibility(View.VISIBLE);
		} else {
			this.panelCargando.setVisibility(View.GONE);
		}
		
		if (textToShow!=null && textToShow.equals("")==false) {
			this.lblCargando.setVisibility(View.VISIBLE);
			this.lblCargando.setText(textToShow);
		} else {
			this.lblCargando.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Toggles the panel telling the user the lap search returned nothing.
	 */
	private void showNoItemsOnMap(final boolean show) {
		if (show==Boolean.TRUE) {
			this.panelNoHayElementos.setVisibility(View.VISIBLE);
		} else {
			this.panelNoHayElementos.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Toggles the panel shown after a failed lap download.
	 */
	private void showPanelError(final boolean show) {
		if (show==Boolean.TRUE) {
			this.panelError.setVisibility(View.VISIBLE);
		} else {
			this.panelError.setVisibility(View.GONE);
		}
	}
	
	// settings activity
	@Override
	public void onActivityResult(final int requestCode,  final int resultCode,  final Intent data) {
		Milog.d("On activity result, requestCode: " + requestCode);
		
		// Any result code reruns search, so the provider check repeats whether or not settings
		// were changed, and the dialog reappears if a provider is still off.
		if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
			// volver a buscar
			this.search();
		}
	}
}
