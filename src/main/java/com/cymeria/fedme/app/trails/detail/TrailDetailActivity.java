/*
 * Displays one trail lap, chosen by an id passed in the intent. It fetches the lap asynchronously,
 * picks a detail fragment based on the trail type, draws the lap's polylines on an Esri map, loads
 * points of interest for the visible extent, and manages the download, uninstall and follow
 * panels. Two flags, loadedData and loadedMap, gate drawing: whichever of onLapItemLoad or the
 * map's INITIALIZED status arrives second starts drawGeometriesAsync and updateMapBaseLayer.
 * Panning or zooming restarts a two-second timer that reloads POIs on the UI thread. On each
 * resume the activity registers with the app-wide track and install managers, and it reacts to
 * their callbacks by updating panels or calling loadData again.
 */
package com.cymeria.fedme.app.trails.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.map_layer_change.MapBaseLayer;
import com.cymeria.fedme.app.common.map_layer_change.MapBaseLayersCombo;
import com.cymeria.fedme.app.common.model.Lap;
import com.cymeria.fedme.app.common.model.Poi;
import com.cymeria.fedme.app.common.model.TrailTypeTerm;
import com.cymeria.fedme.app.common.share.Share;
import com.cymeria.fedme.app.common.ui.AppColor;
import com.cymeria.fedme.app.common.ui.custom_widgets.CustomScrollView;
import com.cymeria.fedme.app.common.ui.custom_widgets.IconizedPopupMenu;
import com.cymeria.fedme.app.common.utils.Util;
import com.cymeria.fedme.app.common.utils.WKTUtil;
import com.cymeria.fedme.app.emergency.EmergencySelectorActivity;
import com.cymeria.fedme.app.home.HomeActivity;
import com.cymeria.fedme.app.info.InfoActivity;
import com.cymeria.fedme.app.my_profile.MyProfileActivity;
import com.cymeria.fedme.app.trails.detail.dataview_fragments.GRAuton_Variante_DetailFragment;
import com.cymeria.fedme.app.trails.detail.dataview_fragments.LapOf_GRAuton_Variante_DetailFragment;
import com.cymeria.fedme.app.trails.detail.dataview_fragments.PR_SL_DetailFragment;
import com.cymeria.fedme.app.trails.install_uninstall.InstallQueueItem;
import com.cymeria.fedme.app.trails.install_uninstall.InstallServiceManager;
import com.cymeria.fedme.app.trails.install_uninstall.LapDownloadActivity;
import com.cymeria.fedme.app.trails.install_uninstall.LapUninstallActivity;
import com.cymeria.fedme.app.trails.issues.ReportIssueActivity;
import com.cymeria.fedme.app.trails.track_svc.TrackServiceManager;
import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity itself receives callbacks from the layer combo, the lap loader, the install
 * checker, the POI loader, the install service and the tracking service. Several of them end up in
 * the same panel-visibility helpers at the bottom of the class.
 */
public class TrailDetailActivity extends FragmentActivity 
implements MapBaseLayersCombo.ComboCapasMapaInterface, 
					Lap.LapItemListener, 
					Poi.PoiMapListListener, 
					InstallServiceManager.InstallServiceListener,
					Lap.LapInstallCheckerListener,
					TrackServiceManager.TrackServiceListener
									{
	
	
	/**
	 * Intent extra key for the lap id. If the extra is absent, idLap stays null and is still
	 * passed to the loaders and managers.
	 */
	public static final String PARAM_KEY_ID_LAP = "param_key_id_lap";
	
	
	/**
	 * Looked up from the layout in captureControls.
	 */
	LinearLayout contentScroll;
	/**
	 * Its id is the container that every detail fragment transaction replaces into.
	 */
	FrameLayout detailFragmentContainer;
	
	/**
	 * These three panels act as buttons. Their visibility is decided only by showInstalledTrail,
	 * showFollowingTrail and showTrailOnInstallationQueue.
	 */
	LinearLayout panelDescargarSendero;
	LinearLayout panelDesinstalarSendero;
	LinearLayout panelSeguirSendero;
	
	/**
	 * Shown while this lap is being followed, in place of panelSeguirSendero.
	 */
	RelativeLayout panelSiguiendoSendero;
	
	Button btnDejarDeSeguirSenderoPanel;
	
	/**
	 * Hidden when following starts and shown again by the first distance callback from the
	 * tracking service.
	 */
	TextView lblDistanciaSendero;
	
	MapView mapView;
	
	/**
	 * Both are hidden until the map reports INITIALIZED. After that the click handlers keep
	 * exactly one of the two visible.
	 */
	ImageButton btnAmpliarMapa;
	ImageButton btnReducirMapa;
	
	/**
	 * Overlay cleared by the map's INITIALIZED status.
	 */
	RelativeLayout panelCargandoMapa;
	/**
	 * Overlay cleared once geometries are drawn, or when the lap fails to load.
	 */
	RelativeLayout panelCargandoDatos;
	
	RelativeLayout navBarTop;
	ImageView navBarLogo;
	ImageButton navBarBackButton;
	TextView navBarTitle;
	ImageButton navBarShareButton;
	ImageButton navBarMenuButton;
	
	Button btnReportarIncidencia;
	
	/**
	 * Visible while the scroll content is not at its bottom, as computed by checkScroll.
	 */
	ImageButton btnScrollDown;
	
	/**
	 * Shown only for GR autonómico and variante laps, where tab1 shows the lap and tab2 shows the
	 * parent trail.
	 */
	LinearLayout layoutTabs;
	Button btnTab1;
	Button btnTab2;
	
	CustomScrollView scrollView;
	
	/**
	 * Set by onLapItemLoad and by the map status listener. Whichever side sets its flag last
	 * triggers the drawing.
	 */
	boolean loadedData;
	boolean loadedMap;
	
	/**
	 * Collapsed map height. The dp value is converted to pixels once in initForm, and the shrink
	 * button reuses that pixel value.
	 */
	int heightMapPx = 0;
	int heightMapDp = 200;
	
	MainApp app;
	String idLap;
	/**
	 * Null until onLapItemLoad. Handlers that may run earlier guard against null before reading
	 * title or map.
	 */
	Lap miLap;
	/**
	 * Taken from the map in the INITIALIZED handler, so it stays null until the map is ready.
	 */
	Callout callout;
	
	/**
	 * Holds the lap polylines. Every graphic in both layers carries "id", "title" and "clase"
	 * attributes, which the tap handler reads back.
	 */
	GraphicsLayer capaEtapa;
	GraphicsLayer capaPois;
	
	/**
	 * Debounce delay: POIs are reloaded 2000 ms after the last pan or zoom event.
	 */
	private static final int DELAY_SEARCH_POIS_MS = 2000;
	/**
	 * A java.util.Timer cannot be rescheduled once cancelled, so every pan or zoom replaces it
	 * with a new instance after cancelling the old one.
	 */
	private Timer timerLoadPois = new Timer(); 
	
	/**
	 * Last user position reported by the tracking service. Both stay 0 until the first distance
	 * callback and are sent with issue reports.
	 */
	double lastLat;
	double lastLon;
	
	
	/*************************************************************************************************
	*************************** CONTROLES ACTIVITY **************************************************
	*************************************************************************************************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The push animation here is paired with the pop animation in finish.
		overridePendingTransition(R.anim.anim_push_enter, R.anim.anim_push_exit);
		
		setContentView(R.layout.trails__trail_detail_activity_layout);
		
		// Extras may be missing, in which case idLap stays null.
		Bundle params = getIntent().getExtras();
		if(params != null){
			idLap = params.getString(PARAM_KEY_ID_LAP);
		}
		
		app = (MainApp) getApplication();
		
		// Order matters: initForm and listenEvents dereference the view fields that
		// captureControls fills.
		captureControls();

		initForm();

		listenEvents();
		
		Milog.d("onCreate de ficha sendero");
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(mapView != null){
			// Pausing and unpausing the MapView follows the activity lifecycle.
			mapView.pause();
		}
		
		// Cancels any pending POI reload so it cannot fire while the screen is paused. The next
		// pan or zoom creates a fresh timer.
		if(timerLoadPois != null){
			timerLoadPois.cancel();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Milog.d("onResume de ficha sendero");
		
		// Registration is renewed on every resume, not only in onCreate, so these callbacks target
		// this screen each time it returns to the foreground.
		app.trackServiceManager.setTrackServiceListener(this);
		app.installServiceManager.setInstallListener(this);
		
		if(mapView != null){
    		mapView.unpause();
    	}
    	
	}
	
	@Override
	public void finish() {
		super.finish();
		// Must come after super.finish() to override the closing transition with the pop
		// animation.
		overridePendingTransition(R.anim.anim_pop_enter, R.anim.anim_pop_exit);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // When a callout is open, back only closes it instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && callout != null && callout.isShowing()){
        	callout.hide();
        	// Returning true consumes the key, so the activity stays open.
        	ret = true;
        } else {
        	ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
	
	
	/*************************************************************************************************
	*************************** CONTROLES **********************************************************
	*************************************************************************************************/
	
	private void captureControls(){
		// Each cast must match the view type declared for that id in
		// trails__trail_detail_activity_layout.
		navBarTop = (RelativeLayout) findViewById(R.id.navBarTop); 
		navBarBackButton = (ImageButton) findViewById(R.id.navBarBackButton);
		navBarLogo = (ImageView) findViewById(R.id.navBarLogo);
		navBarTitle = (TextView) findViewById(R.id.navBarTitle);
		navBarShareButton = (ImageButton) findViewById(R.id.navBarShareButton);
		navBarMenuButton = (ImageButton) findViewById(R.id.navBarMenuButton);
	    
		btnAmpliarMapa = (ImageButton) findViewById(R.id.btnAmpliarMapa);
		btnReducirMapa = (ImageButton) findViewById(R.id.btnReducirMapa);
		
	    panelDescargarSendero = (LinearLayout) findViewById(R.id.panelDescargarSendero);
	    panelDesinstalarSendero = (LinearLayout) findViewById(R.id.panelDesinstalarSendero);
	    
	    mapView = (MapView) findViewById(R.id.mapView);
	    
	    panelSiguiendoSendero = (RelativeLayout) findViewById(R.id.panelSiguiendoSendero);
	    btnDejarDeSeguirSenderoPanel = (Button) findViewById(R.id.btnDejarDeSeguir);
	    lblDistanciaSendero = (TextView) findViewById(R.id.lblDistanciaSendero);
	    
	    panelSeguirSendero = (LinearLayout) findViewById(R.id.panelSeguirSendero);
	    btnReportarIncidencia  = (Button) findViewById(R.id.btnReportarIncidencia);
	    
	    btnScrollDown = (ImageButton) findViewById(R.id.btnScrollDown);
	    
	    scrollView = (CustomScrollView) findViewById(R.id.scrollView);
	    
	    layoutTabs = (LinearLayout) findViewById(R.id.tabs);
	    btnTab1 = (Button) findViewById(R.id.tab1);
	    btnTab2 = (Button) findViewById(R.id.tab2);
	    
	    detailFragmentContainer = (FrameLayout) findViewById(R.id.detailFragmentContainer);
	    contentScroll = (LinearLayout) findViewById(R.id.contentScroll);
	    
	    panelCargandoMapa = (RelativeLayout) findViewById(R.id.panelCargandoMapa);
	    panelCargandoDatos = (RelativeLayout) findViewById(R.id.panelCargandoDatos);
	}
	
	
	/*************************************************************************************************
	*************************** CONFIGURACION INICIAL ***********************************************
	*************************************************************************************************/
	
	private void initForm(){
		// showFollowingTrail(false) makes the follow panel visible, but showInstalledTrail(false)
		// then hides it and shows the download panel. The next two lines hide download and
		// uninstall too, so every action panel starts hidden until the install check or the queue
		// check answers.
		showFollowingTrail(false);
		showInstalledTrail(false);
		panelDescargarSendero.setVisibility(View.GONE);
		panelDesinstalarSendero.setVisibility(View.GONE);
		
		// Both layers use the app's spatial reference. The lap layer is added first, so POI
		// markers are drawn above the route lines.
		capaEtapa = new GraphicsLayer(app.spatialReference, null);
		capaPois = new GraphicsLayer(app.spatialReference, null);
		mapView.addLayer(capaEtapa);
		mapView.addLayer(capaPois);
		// The zoom-size buttons stay hidden until the map is initialized.
		btnReducirMapa.setVisibility(View.GONE);
		btnAmpliarMapa.setVisibility(View.GONE);
		mapView.setEsriLogoVisible(Boolean.TRUE);
		
		// Reseteamos para que no tenga un tpk que no exista
		app.setDefaultMapsBaseLayer();
		// Pushes the default base layer that was just set on the app into this MapView.
		MapBaseLayer.setMapBaseLayer(app, mapView);
		
		// Pixel height used by the shrink button to restore the collapsed map.
		heightMapPx = Util.dpToPx(heightMapDp, this);
		
		showMapLoading(true);
		showDataLoading(true);
		
		// Tabs stay hidden until updateView knows the trail type.
		showTabs(false);
		
		// Cargar datos
		loadData();
	}
	
	
	
	
	/*************************************************************************************************
	*************************** EVENTOS VISTAS ******************************************************
	*************************************************************************************************/
	
	private void listenEvents(){
		
		// Every handler below reads fields that the listeners or loaders may still be filling,
		// such as miLap, callout, lastLat and lastLon.
		navBarBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		navBarShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Shares the loaded lap, which is null if pressed before the data arrives.
				Share.shareText(app, TrailDetailActivity.this, miLap);
			}
		});
		
		navBarMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				IconizedPopupMenu popup = new IconizedPopupMenu(
						TrailDetailActivity.this, navBarMenuButton);
				popup.getMenuInflater().inflate(
						R.menu.route_detail_menu, popup.getMenu());
				popup.setOnMenuItemClickListener(new IconizedPopupMenu.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.home:
							Intent intentHome = new Intent(TrailDetailActivity.this, HomeActivity.class);
							// CLEAR_TOP returns to an existing HomeActivity and closes the screens
							// stacked above it.
							intentHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intentHome);
							break;
						case R.id.emergency:
							Intent intentEmergency = new Intent(TrailDetailActivity.this, EmergencySelectorActivity.class);
							startActivity(intentEmergency);
							break;
						case R.id.my_profile:
							Intent intentMyProfile = new Intent(TrailDetailActivity.this, MyProfileActivity.class);
							startActivity(intentMyProfile);
							break;
						case R.id.about:
							Intent intentAbout = new Intent(TrailDetailActivity.this, InfoActivity.class);
							startActivity(intentAbout);
							break;
						case R.id.layers:
							File extCacheDir = getExternalCacheDir();
							MapBaseLayersCombo comboCapas;
							// Offers this lap's offline package path to the layer selector only
							// when external cache exists and the lap, once loaded, has a map;
							// otherwise passes null.
							if(extCacheDir != null && miLap != null && miLap.map != null){
								String tpkFileName = miLap.map.fileName;
								// The package path is the external cache directory plus the lap's
								// map file name. For example, a cache of "/c" and a file "m.tpk"
								// give "/c/m.tpk".
								String tpkPath = extCacheDir + File.separator + tpkFileName;
								comboCapas = new MapBaseLayersCombo( getApplication(), TrailDetailActivity.this, tpkPath);
							}else{
								comboCapas = new MapBaseLayersCombo( getApplication(), TrailDetailActivity.this, null);
							}
							
							// Setting the interface makes the combo call seCerroComboCapas when it
							// closes, which reapplies the chosen layer.
							comboCapas.comboCapasMapaInterface = TrailDetailActivity.this;
							comboCapas.show();
							break;
						case R.id.send_issue:
							Intent intentSendIssue = new Intent(TrailDetailActivity.this, ReportIssueActivity.class);
							intentSendIssue.putExtra(ReportIssueActivity.PARAM_KEY_ID_LAP, idLap);
							// The report sent from the menu carries coordinates 0,0, unlike
							// btnReportarIncidencia, which sends the last tracked position.
							intentSendIssue.putExtra(ReportIssueActivity.PARAM_KEY_LAT, 0);
							intentSendIssue.putExtra(ReportIssueActivity.PARAM_KEY_LON, 0);
							startActivity(intentSendIssue);
							break;
						default:
							break;
						}
						// Returns false for every item, so the click is not reported as consumed.
						return false;
					}
				});
				popup.show();
			}
		});
		
		/* Accion onScroll */
		scrollView.setOnScrollViewListener(new CustomScrollView.OnScrollViewListener() {
			@Override
			public void onScrollChanged(CustomScrollView v, int l, int t,
					int oldl, int oldt) {
				// Re-evaluates the scroll-down button on each scroll change.
				checkScroll();
			}
		});
		
		btnScrollDown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
		
		panelDescargarSendero.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(TrailDetailActivity.this, LapDownloadActivity.class);
				intent.putExtra(LapDownloadActivity.PARAM_KEY_ID_LAP_TO_DOWNLOAD, idLap);
				// The lap may not have loaded yet: the screen then goes without the title.
				intent.putExtra(LapDownloadActivity.PARAM_KEY_TITLE_LAP_TO_DOWNLOAD, miLap != null ? miLap.title : null);
				// Both request codes are matched in onActivityResult to reload the data after
				// download or uninstall.
				startActivityForResult(intent, LapDownloadActivity.REQUEST_CODE_LAP_ADDED_TO_INSTALL_QUEUE);
			}
			
		});
		
		panelDesinstalarSendero.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Stops following first, if it is active, so tracking of this lap does not
				// continue into the uninstall flow.
				if(app.trackServiceManager.isTrailBeingFollowing(idLap)){
					app.trackServiceManager.unFollowTrail(idLap, getApplicationContext(), TrailDetailActivity.this);
				}
				
				Intent intent = new Intent(TrailDetailActivity.this, LapUninstallActivity.class);
				intent.putExtra(LapUninstallActivity.PARAM_KEY_ID_TRAIL_TO_UNINSTALL, idLap);
				intent.putExtra(LapUninstallActivity.PARAM_KEY_TITLE_TRAIL_TO_UNINSTALL, miLap != null ? miLap.title : null);
				startActivityForResult(intent, LapUninstallActivity.REQUEST_CODE_TRAIL_ADDED_TO_UNINSTALL_QUEUE);
			}
			
		});
		
		panelSeguirSendero.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The panel switches right away without waiting for the service. If GPS is off,
				// the service calls onServiceAskToEnableGPS, and that dialog can switch it back.
				app.trackServiceManager.followTrail(idLap, getApplicationContext(), TrailDetailActivity.this);
				showFollowingTrail(true);
			}
		});
		
		btnDejarDeSeguirSenderoPanel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				app.trackServiceManager.unFollowTrail(idLap, getApplicationContext(), TrailDetailActivity.this);
				showFollowingTrail(false);
				
			}
		});
		
		btnAmpliarMapa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Expandir el mapa bajo la barra de navegación
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				lp.addRule(RelativeLayout.BELOW, navBarTop.getId());
				mapView.setLayoutParams(lp);
				
				// Mostrar boton reducir y ocultar boton ampliar
				btnReducirMapa.setVisibility(View.VISIBLE);
				btnAmpliarMapa.setVisibility(View.GONE);
				
				// The larger visible extent needs a new POI query for its corners.
				updatePois();
				
				btnScrollDown.setVisibility(View.GONE);
			}
		});
		
		btnReducirMapa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reducir el mapa
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightMapPx);
				lp.addRule(RelativeLayout.BELOW, navBarTop.getId());
				mapView.setLayoutParams(lp);
				
				btnAmpliarMapa.setVisibility(View.VISIBLE);
				btnReducirMapa.setVisibility(View.GONE);
				
				// The content below the map is exposed again, so the scroll-down button is
				// re-evaluated.
				checkScroll();
			}
		});
		
		btnReportarIncidencia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(TrailDetailActivity.this, ReportIssueActivity.class);
				intent.putExtra(ReportIssueActivity.PARAM_KEY_ID_LAP, idLap);
				// Sends the last position from onServiceCheckDistanceToTrail, or 0,0 if none has
				// arrived.
				intent.putExtra(ReportIssueActivity.PARAM_KEY_LAT, lastLat);
				intent.putExtra(ReportIssueActivity.PARAM_KEY_LON, lastLon);
				startActivity(intent);
			}
		});

		btnTab1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tab click creates a new fragment and disables its own button.
				loadLapOfGRAuton_Variante_detailFragment();
			}
		});
		
		btnTab2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadGRAuton_Variante_detailFragment();
			}
		});
		
		mapView.setOnSingleTapListener(new OnSingleTapListener() {
			private static final long serialVersionUID = 1L;
			@Override
			public void onSingleTap(float origx, float origy) {
				if (mapView.isLoaded()) {
					// Tap tolerance is 8 pixels around the touch point. Only the first hit graphic
					// of each layer is used.
					int[] graphicsIDSPois = capaPois.getGraphicIDs(origx, origy, 8);
					if (graphicsIDSPois != null && graphicsIDSPois.length > 0) {
						Milog.d("Hay graficos en la zona pulsada");
						int targetId = graphicsIDSPois[0];
						Graphic gr = capaPois.getGraphic(targetId);
						if (gr != null) {
							Map<String, Object> attrs = gr.getAttributes();
							
							// These keys are written by onPoiMapListLoad and drawGeometriesAsync.
							// The "clase" value holds the class name used to tell the two graphic
							// kinds apart.
							String id = (String) attrs.get("id");
							String title = (String) attrs.get("title");
							String nombreClase = (String) attrs.get("clase");
							
							if (nombreClase.equals(Poi.class.getName())) {
								Milog.d("Nombre clase es poi");
								
								// Crear la vista que va a pintar en el callout
								View contenidoCallout = getViewForCalloutWithThisData(nombreClase, id, title);
								callout.setContent(contenidoCallout);
								// Screen coordinates are converted to map coordinates so the
								// callout is anchored at the tap.
								callout.show(mapView.toMapPoint(new Point(origx,
										origy)));
							} else {
								Milog.d("Nombre clase no es poi");
							}
						}
					}
					
					// The lap layer is checked after the POI layer. If both are hit, the lap
					// callout replaces the POI one because the same callout is shown twice.
					int[] graphicsIDSEtapas = capaEtapa.getGraphicIDs(origx, origy, 8);
					if (graphicsIDSEtapas != null && graphicsIDSEtapas.length > 0) {
						Milog.d("Hay graficos en la zona pulsada");
						int targetId = graphicsIDSEtapas[0];
						Graphic gr = capaEtapa.getGraphic(targetId);
						if (gr != null) {
							Map<String, Object> attrs = gr.getAttributes();
							
							String id = (String) attrs.get("id");
							String title = (String) attrs.get("title");
							String nombreClase = (String) attrs.get("clase");
							
							if (nombreClase.equals(Lap.class.getName())) {
								View contenidoCallout = getViewForCalloutWithThisData(nombreClase, id, title);
								callout.setContent(contenidoCallout);
								callout.show(mapView.toMapPoint(new Point(origx, origy)));
							} else {
								Milog.d("Nombre clase no es lap");
							}
						}
					}
					// The callout is hidden only when neither layer has anything under the tap.
					if ((graphicsIDSEtapas == null || graphicsIDSEtapas.length == 0)
							&& (graphicsIDSPois == null || graphicsIDSPois.length == 0)) {
						Milog.d("No hay graficos en la zona pulsada");
						if (callout != null && callout.isShowing()) {
							callout.hide();
						}
					}
				}
			}
		});
		
		mapView.setOnStatusChangedListener(new OnStatusChangedListener() {
			private static final long serialVersionUID = 1L;
			@Override
			public void onStatusChanged(Object source, STATUS status) {
				// Layers also report status through this listener. Checking the source ensures
				// setup runs for the map itself.
				if (STATUS.INITIALIZED == status && source == mapView) {
					Milog.d("Mapa cargado");
					btnAmpliarMapa.setVisibility(View.VISIBLE);

					// Starts showing the device location with auto-pan off, and MyLocationListener
					// ignores updates, so the map never moves on its own.
					LocationDisplayManager ldm = mapView.getLocationDisplayManager();
					ldm.setLocationListener(new MyLocationListener());
					ldm.setAutoPanMode(LocationDisplayManager.AutoPanMode.OFF);
					ldm.start();
					
					loadedMap = true;
					// If the lap arrived before the map, this is where drawing starts. Otherwise
					// onLapItemLoad does it later.
					if (loadedData && loadedMap) {
						// Cargamos las etapas sobre el mapa
						drawGeometriesAsync(new GeometryDrawerListener() {
							@Override
							public void onGeometriesDrawed() {
								showDataLoading(false);
								updatePois();
							}
						});
						// Establecer capa de mapa base en función si hemos
						// descargado el paquete de la etapa
						updateMapBaseLayer();
					}
					
					// The callout exists only from here on. Taps earlier are ignored because the
					// tap handler requires mapView.isLoaded().
					callout = mapView.getCallout();
					callout.setStyle(R.xml.style_callout_mapa_global);
					callout.setMaxWidth(500);
					
					showMapLoading(false);
				}
			}
		});

		mapView.setOnZoomListener(new OnZoomListener() {
			private static final long serialVersionUID = 1L;
			@Override
			public void preAction(float arg0, float arg1, double arg2) {
			}
			@Override
			public void postAction(float arg0, float arg1, double arg2) {
				// Debounce: each zoom cancels the pending reload and schedules a new one. For
				// example, zooms at 0 s and 1.5 s give a single reload at 3.5 s.
				timerLoadPois.cancel();
				timerLoadPois = new Timer();
				
				timerLoadPois.schedule(new TimerTask() {
		            @Override
		            public void run() {
		            	// TimerTask runs on the timer's own thread, and updatePois touches the
		            	// MapView, so the work is posted to the UI thread.
		            	runOnUiThread( new Runnable(){

		            		@Override
		            		public void run(){	
		            			updatePois();
		            		}
                        });
		            }
                }, DELAY_SEARCH_POIS_MS);
			}
		});

		mapView.setOnPanListener(new OnPanListener() {
			private static final long serialVersionUID = 1L;
			@Override
			public void prePointerUp(float arg0, float arg1, float arg2,float arg3) {}
			@Override
			public void prePointerMove(float arg0, float arg1, float arg2,float arg3) {}
			@Override
			public void postPointerUp(float arg0, float arg1, float arg2,float arg3) {}
			@Override
			public void postPointerMove(float arg0, float arg1, float arg2,float arg3) {
				// postPointerMove fires repeatedly during a drag, so the reload waits until 2 s
				// after the last move.
				timerLoadPois.cancel();
				timerLoadPois = new Timer();
				
				timerLoadPois.schedule(new TimerTask() {
		            @Override
		            public void run() {
		            	runOnUiThread( new Runnable(){

		            		@Override
		            		public void run(){	
		            			updatePois();
		            		}
                        });
		            }
                }, DELAY_SEARCH_POIS_MS);
				
			}
		});
	}
	
	
	
	/*************************************************************************************************
	*************************** CARGA DATOS *********************************************************
	*************************************************************************************************/
	
	private void loadData(){	
		// Called from initForm, after an install task finishes, and after the download or
		// uninstall screens return. Each call refetches the lap and recomputes the panels.
		showDataLoading(true);
		// Asynchronous. The result arrives in onLapItemLoad or onLapItemLoadError.
		Lap.loadLapAsync(app, app.volleyWPClient, idLap, this);
		
		// Si está en la cola de instalación actualizamos interfaz
		if(app.installServiceManager.isTrailOnQueue(idLap)){
			showTrailOnInstallationQueue();
		}else{
			// Verificar si está instalado
			Lap.checkIfLapIsInstalledAsync(idLap, app, this);	
		}
		
	}
	
	/*************************************************************************************************
	*************************** ACTUALIZACIÓN *******************************************************
	*************************************************************************************************/
	
	private void updateView(){
		if(miLap != null){
			// An empty title or the literal string "null" is treated as missing, and the nav bar
			// title is left as it was.
			if (miLap.title != null && !miLap.title.equals("") && !miLap.title.equals("null")) {
				// Html.fromHtml renders entities or markup contained in the title.
				navBarTitle.setText(Html.fromHtml(miLap.title), TextView.BufferType.SPANNABLE);
			}
			
			// Si es GR autonómico o Variante bifurcación, cargar su fragment específico, si no carga el fragment de PR || SL
			if(miLap.trail != null && miLap.trail.tipo != null && miLap.trail.tipo.termId != null
					&& !miLap.trail.tipo.termId.equals("") && !miLap.trail.tipo.termId.equals("null")){
				if( miLap.trail.tipo.termId.equals(TrailTypeTerm.TERM_ID_GR_AUTONOMICO) ){
					// Pintar formato especial para GR autnómico
					updateGRVarianteFragmentDetail();
					// Mostrar tabs a GR autonómicos
					showTabs(true);
					// Cambiar texto botones a GR Autonómico
					btnTab2.setText(getString(R.string.routes_gr_autonomico));
				}else if(miLap.trail.tipo.termId.equals(TrailTypeTerm.TERM_ID_VARIANTE)){
					//Pintar formato especial para Variante bifurcación
					updateGRVarianteFragmentDetail();
					// Mostrar tabs a bifurcaciones
					showTabs(true);
					// Cambiar texto botones a bifurcación
					btnTab2.setText(getString(R.string.routes_variante));
				}else if(miLap.trail.tipo.termId.equals(TrailTypeTerm.TERM_ID_PR)){
					// Pintar formato de PR || SL
					updatePRSLFragmentDetail();
					// No mostrar tabs a FTP
					showTabs(false);
				}else if(miLap.trail.tipo.termId.equals(TrailTypeTerm.TERM_ID_SL)){
					// Pintar formato de PR || SL
					updatePRSLFragmentDetail();
					// No mostrar tabs a FTP
					showTabs(false);
				}else{
					// Cualquier otro es PR o SL
					updatePRSLFragmentDetail();
					// No mostrar tabs a PR || SL
					showTabs(false);
				}
			}else{
				updatePRSLFragmentDetail();
				// No mostrar tabs a PR || SL
				showTabs(false);
			}
		}
	}
	
	private void updatePRSLFragmentDetail(){
		// Creates the PR/SL fragment if the container is empty, or refreshes it in place if it is
		// already shown. A fragment of any other class is left unchanged.
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(detailFragmentContainer.getId());
		if(currentFragment == null){
			// Hay que cargar el fragment PR_SL_DetailFragment
			loadPR_SL_detailFragment();
		}else if( currentFragment.getClass().equals(PR_SL_DetailFragment.class)){
			// Hay que actualizar el fragment PR_SL_DetailFragment
			PR_SL_DetailFragment pr_sl_frag = (PR_SL_DetailFragment) currentFragment;
			pr_sl_frag.miLap = miLap;
			pr_sl_frag.updateView();
		}
	}
	
	private void updateGRVarianteFragmentDetail(){
		// On a reload, whichever of the two tab fragments is currently shown is refreshed in
		// place, so the selected tab survives.
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(detailFragmentContainer.getId());
		if(currentFragment == null){
			// Hay que cargar el fragment detail de la etapa del GR autonómico o variante
			loadLapOfGRAuton_Variante_detailFragment();
		}else if( currentFragment.getClass().equals(LapOf_GRAuton_Variante_DetailFragment.class)){
			// Hay que actualizar el fragment lap
			LapOf_GRAuton_Variante_DetailFragment lap_of_gr_variante_frag = (LapOf_GRAuton_Variante_DetailFragment) currentFragment;
			lap_of_gr_variante_frag.miLap = miLap;
			lap_of_gr_variante_frag.updateView();
			// Reactivar botones
			enableAllButtonTabs();
			// Desactivar este botón
			disableButtonTab(btnTab1);
		}else if( currentFragment.getClass().equals(GRAuton_Variante_DetailFragment.class)){
			// Hay que actualizar el fragment trail
			GRAuton_Variante_DetailFragment gr_variante_frag = (GRAuton_Variante_DetailFragment) currentFragment;
			// The trail fragment is fed from the lap's parent trail, not the lap itself.
			gr_variante_frag.miTrail = miLap.trail;
			gr_variante_frag.updateView();
			// Reactivar botones
			enableAllButtonTabs();
			// Desactivar este botón
			disableButtonTab(btnTab2);
		}
	}
	
	
	/*************************************************************************************************
	*************************** FRAGMENT DETALLE ****************************************************
	*************************************************************************************************/
	
	private void loadLapOfGRAuton_Variante_detailFragment(){
		// Each call builds a new fragment. replace removes whatever fragment the container held.
		FragmentManager fm = getSupportFragmentManager();
		
		LapOf_GRAuton_Variante_DetailFragment lap_of_gr_variante_frag = new LapOf_GRAuton_Variante_DetailFragment();
		lap_of_gr_variante_frag.miLap = miLap;
		
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(detailFragmentContainer.getId(), lap_of_gr_variante_frag);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.commit();
		
		// Reactivar botones
		enableAllButtonTabs();
		// Desactivar este botón
		disableButtonTab(btnTab1);
	}
	
	private void loadGRAuton_Variante_detailFragment(){
		FragmentManager fm = getSupportFragmentManager();
		
		GRAuton_Variante_DetailFragment gr_variante_frag = new GRAuton_Variante_DetailFragment();
		// Needs miLap to be loaded. Tab buttons are made visible only by updateView after the lap
		// arrives.
		gr_variante_frag.miTrail = miLap.trail;
		
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(detailFragmentContainer.getId(), gr_variante_frag);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.commit();
		
		// Reactivar botones
		enableAllButtonTabs();
		// Desactivar este botón
		disableButtonTab(btnTab2);
	}
	
	
	private void loadPR_SL_detailFragment(){
		FragmentManager fm = getSupportFragmentManager();
		
		PR_SL_DetailFragment pr_sl_frag = new PR_SL_DetailFragment();
		pr_sl_frag.miLap = miLap;
		
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(detailFragmentContainer.getId(), pr_sl_frag);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.commit();
		
		// Reactivar botones
		enableAllButtonTabs();
		// Desactivar este botón
		disableButtonTab(btnTab2);
	}
	
	
	
	/*************************************************************************************************
	*************************** TABS BTN SELECTORES *************************************************
	*************************************************************************************************/
	
	
	private void showTabs(boolean show){
		if(show){
			layoutTabs.setVisibility(View.VISIBLE);
		}else{
			layoutTabs.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Used with disableButtonTab: all buttons are enabled first, then the tab that is showing is
	 * disabled.
	 */
	private void enableAllButtonTabs(){
		btnTab1.setEnabled(true);
		btnTab2.setEnabled(true);
	}
	
	private void disableButtonTab(View buttonTab){
		buttonTab.setEnabled(false);
	}
	
	
	
	
	
	/*************************************************************************************************
	*************************** FUNCIONES GEOMETRIAS ************************************************
	*************************************************************************************************/
	
	private interface GeometryDrawerListener{
		/**
		 * Called on the UI thread after the lap graphics have been added and the map has been
		 * centred.
		 */
		void onGeometriesDrawed();
	}
	
	/**
	 * onPreExecute clears the lap layer and resolves the route color on the UI thread.
	 * doInBackground turns the WKT into graphics off the UI thread. onPostExecute adds them and
	 * centres the map.
	 */
	private void drawGeometriesAsync(final GeometryDrawerListener listener){
		AsyncTask<Void, Void, Void> drawGeomTask = new AsyncTask<Void, Void, Void>() {

			int routeColor = 0;
			ArrayList<Graphic> graphicsEtapa = null;

			@Override
			protected void onPreExecute() {
				capaEtapa.removeAll();
				routeColor = AppColor.getColor(TrailDetailActivity.this, R.color.naranja);

				graphicsEtapa = new ArrayList<Graphic>();
				
			}

			@Override
			protected Void doInBackground(Void... params) {
				//Cargamos la etapa si tiene wkt
				if (miLap != null && miLap.wkt != null) {
					
					// One attribute map is shared by every polyline of the lap, so a tap on any
					// segment shows the same lap title.
					HashMap<String, Object> attrs = new HashMap<String, Object>();
					attrs.put("id", miLap.id);
					attrs.put("title", miLap.title);
					attrs.put("clase", miLap.getClass().getName());

					ArrayList<Object> geoms = WKTUtil.extractGeometriesFromWKTField(app, miLap.wkt);
					if (geoms != null) {
						for (Object geom : geoms) {
							// Only Polyline geometries are drawn. Any other geometry parsed from
							// the WKT is skipped.
							if(geom != null && geom.getClass().equals(Polyline.class)){
								try{
									Polyline polyline = (Polyline) geom;
									if( (polyline != null) ){
										Graphic gr = new Graphic(polyline, new SimpleLineSymbol(
												routeColor, 5, SimpleLineSymbol.STYLE.SOLID),
												attrs);
										graphicsEtapa.add(gr);
									}
								}catch(Exception ex){
									Milog.d("Excepcion al parsear ruta a polyline: " + ex.toString());
								}
							}
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void ret) {
				// If no polyline was built, the layer stays empty after the removeAll in
				// onPreExecute.
				if (graphicsEtapa != null) {
					for (Graphic gr : graphicsEtapa) {
						capaEtapa.addGraphic(gr);
					}
				}
				//Centramos en el extent de la capa
				centrarEnExtentCapa(capaEtapa);
				
				if(listener != null){
					listener.onGeometriesDrawed();
				}
			}
		};
		
		drawGeomTask.execute();
	}
	

	
	
	
	/*************************************************************************************************
	*************************** MAPAS BASE **********************************************************
	*************************************************************************************************/
	
	
	private void updateMapBaseLayer(){ 
		// Uses its own listener rather than this activity, so the check only picks a base layer
		// and does not touch the install panels. It requires miLap to be non-null.
		Lap.checkIfLapIsInstalledAsync(miLap.id, app, new Lap.LapInstallCheckerListener() {
			@Override
			public void isLapInstalled(String idLap, boolean installed) {
				// The offline package is used only when the lap is installed, its map file name is
				// set, the external cache exists and the file is on disk. Every other case falls
				// back to the default base layer.
				if(installed){
					if(miLap.map != null && miLap.map.fileName != null){
						// Establecer capa de mapa base donde indica map del miLap
						File extCacheDir = getExternalCacheDir();
						if(extCacheDir != null && miLap.map != null){
							String tpkFileName = miLap.map.fileName;
							String tpkPath = extCacheDir + File.separator + tpkFileName;
							File tpkFile = new File(tpkPath);
							if(tpkFile.exists()){
								MapBaseLayer offlineLayer = MapBaseLayer.getMapBaseLayerFromTPKPath(app, tpkPath);
								app.setMapsBaseLayer(offlineLayer);
								MapBaseLayer.setMapBaseLayer(app, mapView);
							}else{
								// Reseteamos para que no tenga un tpk que no exista
								app.setDefaultMapsBaseLayer();
								MapBaseLayer.setMapBaseLayer(app, mapView);
							}
						}else{
							// Reseteamos para que no tenga un tpk que no exista
							app.setDefaultMapsBaseLayer();
							MapBaseLayer.setMapBaseLayer(app, mapView);
						}
					}else{
						// Reseteamos para que no tenga un tpk que no exista
						app.setDefaultMapsBaseLayer();
						MapBaseLayer.setMapBaseLayer(app, mapView);
					}
				}else{
					// Reseteamos para que no tenga un tpk que no exista
					app.setDefaultMapsBaseLayer();
					MapBaseLayer.setMapBaseLayer(app, mapView);
				}
			}
		});
		
	}

	
	
	
	
	
	
	/*************************************************************************************************
	*************************** FUNCIONES POIS ****************************************************
	*************************************************************************************************/
	
	private void updatePois() {
		// The current visible extent as a polygon. Only a four-vertex extent is handled, with
		// vertices read in the order bottom-left, bottom-right, top-right, top-left.
		Polygon polygon = mapView.getExtent();
		if (polygon != null) {
			Milog.d("Num vertex at extent: " + polygon.getPointCount());
			try{
				if( polygon.getPointCount() == 4 ){
					Point pBottomLeft = polygon.getPoint(0);
					Point pBottomRight = polygon.getPoint(1);
					Point pTopRight = polygon.getPoint(2);
					Point pTopLeft = polygon.getPoint(3);
					
					if ( 
							!pTopLeft.isEmpty() &&
							!pTopRight.isEmpty() &&
							!pBottomRight.isEmpty() &&
							!pBottomLeft.isEmpty()
						) {
						// Projects each corner from the map's spatial reference to its geographic
						// coordinate system, which gives longitude in x and latitude in y.
						Point pTopLeftGeo = (Point) GeometryEngine.project(pTopLeft, mapView.getSpatialReference(), mapView.getSpatialReference().getGCS());
						Point pTopRightGeo = (Point) GeometryEngine.project(pTopRight, mapView.getSpatialReference(), mapView.getSpatialReference().getGCS());
						Point pBottomRightGeo = (Point) GeometryEngine.project(pBottomRight, mapView.getSpatialReference(), mapView.getSpatialReference().getGCS());
						Point pBottomLeftGeo = (Point) GeometryEngine.project(pBottomLeft, mapView.getSpatialReference(), mapView.getSpatialReference().getGCS());
						Milog.d(String.format("TopLeft Geo: %f %f", pTopLeftGeo.getY(), pTopLeftGeo.getX()));
						Milog.d(String.format("Top Right Geo: %f %f", pTopRightGeo.getY(), pTopRightGeo.getX()));
						Milog.d(String.format("Bottom Right Geo: %f %f", pBottomRightGeo.getY(), pBottomRightGeo.getX()));
						Milog.d(String.format("Bottom Left Geo: %f %f", pBottomLeftGeo.getY(), pBottomLeftGeo.getX()));
						// Only the top-left and bottom-right corners form the query box. For
						// example, corners at (-3.8, 40.5) and (-3.6, 40.3) give top 40.5, left
						// -3.8, bottom 40.3, right -3.6.
						double topLat = pTopLeftGeo.getY();
						double topLon = pTopLeftGeo.getX();
						double bottomLat = pBottomRightGeo.getY();
						double bottomLon = pBottomRightGeo.getX();
						// Asynchronous. The results replace the markers in onPoiMapListLoad.
						Poi.loadPoisAsync(
								app.volleyWPClient,
								app.deviceLang,
								topLat,
								topLon,
								bottomLat,
								bottomLon, TrailDetailActivity.this);
					}
				}
			}catch(Exception e){
				// Any failure is logged and swallowed, leaving the previous markers on the map.
				Milog.d("Excepcion al actualizar pois");
			}
		}
	}

	/*************************************************************************************************
	*************************** FUNCIONES MAPA ******************************************************
	*************************************************************************************************/
	

	// Center the map into the bounds of a graphic Layer
	private void centrarEnExtentCapa(GraphicsLayer capa) {
		// env is reused as a scratch envelope for each graphic, and NewEnv accumulates the union
		// of all of them.
		Envelope env = new Envelope();
		Envelope NewEnv = new Envelope();
		if (capa.getGraphicIDs() != null) {
			for (int i : capa.getGraphicIDs()) {
				Geometry geom = capa.getGraphic(i).getGeometry();
				geom.queryEnvelope(env);
				NewEnv.merge(env);
			}
		}
		// Zooms to the union with 100 of padding and no animation.
		mapView.setExtent(NewEnv, 100, false);
	}
	
	
	/*************************************************************************************************
	*************************** FUNCIONES CALLOUT MAPA **********************************************
	*************************************************************************************************/
	
	public View getViewForCalloutWithThisData(String nombreClase, String id, String title){
		// Only the title is shown. nombreClase and id are accepted but do not change the view.
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.common__callout_mapa_layout, null);
		
		TextView lblNombre = (TextView) view.findViewById(R.id.lblNombre);
		ImageView imgVerFicha = (ImageView) view.findViewById(R.id.imgVerFicha);
		
		// No mostramos iconos porque el tipo de POI y evento en este caso no lo requiere
		imgVerFicha.setVisibility(View.GONE);
		
		// A null or empty title is shown as "-".
		if (title != null && !title.equals("")) {
			lblNombre.setText(title);
		}else{
			lblNombre.setText("-");
		}
		
		return view;
	}
	
	/*************************************************************************************************
	*************************** FUNCIONES SCROLLVIEW ************************************************
	*************************************************************************************************/
	
	private void checkScroll(){
		// diff is the last child's bottom minus the visible height plus the scroll offset. For
		// example, a bottom of 2000 with height 800 and scrollY 1200 gives 0, so the button hides.
		// With scrollY 1000 it gives 200, so the button shows.
		View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
		int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

		if (diff == 0) {
			btnScrollDown.setVisibility(View.GONE);
		} else {
			if (btnScrollDown.getVisibility() != View.VISIBLE) {
				btnScrollDown.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/*************************************************************************************************
	*************************** INTERFACE LISTENER CARGA **********************************************
	*************************************************************************************************/
	
	@Override
	public void onLapItemLoad(final Lap lap) {
		// A null lap goes through the same path as a load error.
		if(lap == null){
			Milog.d("La etapa es nula");
			onLapItemLoadError(null);
		}else{
			// miLap must be set before updateView and before drawing, since both read it.
			miLap = lap;
			
			updateView();
			loadedData = true;
			
			// If the map is already initialized, this call draws the geometries. Otherwise the map
			// status listener will.
			if(loadedData && loadedMap){
				drawGeometriesAsync(new GeometryDrawerListener() {
					@Override
					public void onGeometriesDrawed() {
						showDataLoading(false);
						updatePois();
					}
				});
				// Establecer capa de mapa base en función si hemos descargado el paquete de la etapa
				updateMapBaseLayer();
			}
		}
	}

	@Override
	public void onLapItemLoadError(String error) {
		// Only the loading overlay is removed. The screen stays without lap data.
		showDataLoading(false);
	}
	
	@Override
	public void isLapInstalled(String idLap, boolean installed) {
		// Also answers the check started in loadData. Follow state is shown only for an installed
		// lap.
		if(installed){
			showInstalledTrail(true);
			
			// Si instalado comprobar si seguimos
			boolean isFollowing = app.trackServiceManager.isTrailBeingFollowing(idLap);
			showFollowingTrail(isFollowing);
		}else{
			showInstalledTrail(false);
			// An uninstalled lap cannot be followed, so the follow panel is hidden.
			panelSeguirSendero.setVisibility(View.GONE);
		}	
	}

	@Override
	public void onPoiMapListLoad(final ArrayList<Poi> pois) {
		// A null list leaves the current markers alone. A non-null list, even an empty one, clears
		// the layer first.
		if (pois != null) {
			capaPois.removeAll();
			// The marker icon is scaled to 40x40 once per load, and the same drawable is shared by
			// every symbol.
			Drawable drawableIconOriginal = getResources().getDrawable(R.drawable.marker_pressed);
			Bitmap bitmapIcon = ((BitmapDrawable) drawableIconOriginal).getBitmap();
			Drawable drawableIconRedim = new BitmapDrawable(getResources(), 
			        Bitmap.createScaledBitmap(bitmapIcon, 40, 40, true));
			for (Poi poi : pois) {
				// Each POI's longitude and latitude are projected into the app's spatial reference
				// to match the map. A null projection skips that POI.
				Point puntoProyectado = GeometryEngine.project(poi.lon, poi.lat, app.spatialReference);
				if (puntoProyectado != null) {
					HashMap<String, Object> attrs = new HashMap<String, Object>();
					attrs.put("id", poi.id);
					attrs.put("title", poi.title);
					attrs.put("clase", poi.getClass().getName());

					PictureMarkerSymbol sym = new PictureMarkerSymbol(drawableIconRedim);
					// Offset of 20, which is half the 40-pixel icon height.
					sym.setOffsetY(20);
					
					
					Graphic gr = new Graphic(puntoProyectado, sym, attrs);
					capaPois.addGraphic(gr);
				}
			}
		}
	}

	@Override
	public void onPoiMapListLoadError(String error) {
	}
	
	/*************************************************************************************************
	*************************** LISTENER UBICACION **************************************************
	*************************************************************************************************/
	
	private class MyLocationListener implements LocationListener {

		public MyLocationListener() {
		}

		@Override
		public void onLocationChanged(Location loc) {
			// Queremos que no se desplace el mapa con nueva ubicación
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	
	/*************************************************************************************************
	*************************** INTERFACE LISTENER SERVICIO TRACKING ********************************
	*************************************************************************************************/

	@Override
	public void onServiceAskToEnableGPS() {
		// Called when following was requested with GPS off. The dialog lets the user open settings
		// or cancel following.
		Milog.d("El servicio de tracking pregunta por activar el GPS");
		
		// Preguntar al usuario si desea activar el servicio GPS
		// Mostrar mensaje si no tiene el servicio GPS activado
		mostrarMensajeNoTieneGPSActivado();
	}

	@Override
	public void onServiceCheckDistanceToTrail(String idTrail, double userLat, double userLon, int distMetters) {
		Milog.d("El servicio ha comprobado la distancia con respecto al sendero: " + distMetters + " metros");
		// The position is kept for btnReportarIncidencia.
		lastLat = userLat;
		lastLon = userLon;
		
		// These views were hidden by showFollowingTrail(true). The first distance report reveals
		// them.
		lblDistanciaSendero.setVisibility(View.VISIBLE);
		btnReportarIncidencia.setVisibility(View.VISIBLE);
		String strFormat = getString(R.string.routes_te_encuentras_a_x_distancia_del_sendero);
		// The distance in meters is formatted by Util and inserted into the localized sentence.
		String distanceFormat = Util.getStringWithDistanceFormatted(distMetters);
		lblDistanciaSendero.setText( String.format(strFormat, distanceFormat) );
	}
	

	/*************************************************************************************************
	*************************** INTERFACE LISTENER SERVICIO INSTALACIÓN *****************************
	*************************************************************************************************/

	@Override
	public void onInstallTaskStarted(InstallQueueItem task) {
		Milog.d("onInstallTaskStarted");
	}

	@Override
	public void onInstallTaskFinished(InstallQueueItem task) {
		Milog.d("onInstallTaskFinished");
		// Tasks for other laps are ignored. For this lap, loadData refreshes the data and the
		// install panels.
		if(task.idTrail.equals(idLap)){
			loadData();
		}		
	}

	@Override
	public void onInstallTaskError(InstallQueueItem task, String message) {
		Milog.d("onInstallTaskError");
	}
	
	
	
	/*************************************************************************************************
	*************************** GPS *****************************************************************
	*************************************************************************************************/

	static final int REQUEST_CODE_LOCATION_SETTINGS = 16;
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked: any return from the location settings restarts following.
        if(requestCode == REQUEST_CODE_LOCATION_SETTINGS){
        	// Ya se puede activar de nuevo el servicio porque ya tiene el GPS activado
        	app.trackServiceManager.followTrail(idLap, getApplicationContext(), TrailDetailActivity.this);
    		showFollowingTrail(true);
        }else if(requestCode == LapDownloadActivity.REQUEST_CODE_LAP_ADDED_TO_INSTALL_QUEUE ){
        	// After the download or uninstall screen returns, the data is reloaded so the panels
        	// reflect the new queue or install state.
        	loadData();
        }else if(requestCode == LapUninstallActivity.REQUEST_CODE_TRAIL_ADDED_TO_UNINSTALL_QUEUE ){
        	loadData();
        }
    }
	
	
	
	/*************************************************************************************************
	*************************** COMBO MAPAS INTERFACE ***********************************************
	*************************************************************************************************/
	
	@Override
	public void seCerroComboCapas() {
		// Establecer capa de mapa seleccionada, si se elegió una distinta
		MapBaseLayer.setMapBaseLayer(app, mapView);
	}
	
	
	
	/*************************************************************************************************
	*************************** ESTADOS VISIBILIDAD VISTAS ******************************************
	*************************************************************************************************/
	
	private void showMapLoading(boolean show){
		if(show){
			panelCargandoMapa.setVisibility(View.VISIBLE);
		}else{
			panelCargandoMapa.setVisibility(View.GONE);
		}
	}
	
	private void showDataLoading(boolean show){
		if(show){
			panelCargandoDatos.setVisibility(View.VISIBLE);
		}else{
			panelCargandoDatos.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Following hides the distance label and the report button until the next distance callback.
	 * Not following shows the follow panel, which showInstalledTrail(false) may hide again.
	 */
	private void showFollowingTrail(boolean following){
		if(following){
			panelSiguiendoSendero.setVisibility(View.VISIBLE);
			lblDistanciaSendero.setVisibility(View.GONE);
			btnReportarIncidencia.setVisibility(View.GONE);
			panelSeguirSendero.setVisibility(View.GONE);		
		}else{
			panelSiguiendoSendero.setVisibility(View.GONE);
			panelSeguirSendero.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * An uninstalled lap shows the download panel and always hides the follow panel.
	 */
	private void showInstalledTrail(boolean installed){
		if(installed){
			panelDesinstalarSendero.setVisibility(View.VISIBLE);
			panelDescargarSendero.setVisibility(View.GONE);
		}else{
			panelDesinstalarSendero.setVisibility(View.GONE);
			panelDescargarSendero.setVisibility(View.VISIBLE);
			// No dejar seguir el sendero si no está instalado
			panelSeguirSendero.setVisibility(View.GONE);
		}
	}
	
	/**
	 * While the lap is queued, all three action panels are hidden until an install task finishes
	 * for this lap and loadData runs again.
	 */
	private void showTrailOnInstallationQueue(){
		panelDesinstalarSendero.setVisibility(View.GONE);
		panelDescargarSendero.setVisibility(View.GONE);
		// No dejar seguir el sendero si no está instalado
		panelSeguirSendero.setVisibility(View.GONE);
	}
	
	
	/*************************************************************************************************
	*************************** DIALOGS *************************************************************
	*************************************************************************************************/
	
	private void mostrarMensajeNoTieneGPSActivado(){
		// Cancelling and the negative button both stop following and restore the follow panel. The
		// positive button opens location settings, and its return is handled in onActivityResult.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.routes_gps_desactivado))
		.setMessage(getString(R.string.routes_activa_el_gps_para_seguir_el_sendero))
			.setCancelable(true)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					app.trackServiceManager.unFollowTrail(idLap, getApplicationContext(), TrailDetailActivity.this);
					showFollowingTrail(false);
				}
			})
			.setNegativeButton(getString(R.string.common_cancelar), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					app.trackServiceManager.unFollowTrail(idLap, getApplicationContext(), TrailDetailActivity.this);
					showFollowingTrail(false);
				}
			})
			.setPositiveButton(getString(R.string.routes_activar_gps), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					Intent intent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS);
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	

}
