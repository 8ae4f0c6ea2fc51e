/*
 * Hosts the trail search screen: a navigation bar, a main container that shows either a list or a
 * map results fragment, and a search panel holding a search fragment. onCreate grabs the views,
 * opens the map (forcing the installed-only filter when there is no connection) and then wires the
 * listeners. Three boolean fields record what is on screen. Every transition updates them and then
 * calls setupActivityViews, which rebuilds the bar from those flags and the filter values kept in
 * the application's shared preferences. search() closes the panel and passes the search to
 * whichever results fragment is in the main container.
 */
package com.cymeria.fedme.app.trails.search;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.env.DataConection;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.map_layer_change.MapBaseLayersCombo;
import com.cymeria.fedme.app.common.ui.custom_widgets.IconizedPopupMenu;
import com.cymeria.fedme.app.emergency.EmergencySelectorActivity;
import com.cymeria.fedme.app.home.HomeActivity;
import com.cymeria.fedme.app.info.InfoActivity;
import com.cymeria.fedme.app.my_profile.MyProfileActivity;
import com.cymeria.fedme.app.trails.search.dataview_fragments.LapSearchListResultsFragment;
import com.cymeria.fedme.app.trails.search.dataview_fragments.LapSearchMapResultsFragment;
import com.cymeria.fedme.app.trails.search.search_fragments.TrailSearchFragmentByLapOrTrail;

public class LapSearchActivity extends FragmentActivity {

	/**
	 * Intent extra key. A true boolean opens the screen with the search panel shown over the map;
	 * when the key is absent, getBoolean yields false.
	 */
	public static final String PARAM_KEY_SHOW_SEARCH_PANEL_ON_OPEN = "param_key_show_search_panel_on_open";

    MainApp app;

    /**
     * openRouteListFragment and openRouteMapFragment set these two flags as a pair, so after
     * either call exactly one of them is true.
     */
    boolean showingTrailsList;
	boolean showingTrailsMap;
	/**
	 * Mirrors the panel's visibility; only showSearchPanel and the intent extra write it, and
	 * setupActivityViews and the menu read it.
	 */
	boolean showingSearchPanel;
	
	ImageView navBarLogo;
	TextView navBarTitle;
	TextView navBarSubtitle;
	ImageButton navBarBackButton;
	ImageButton navBarSearchButton;
	ImageButton navBarMapButton;
	ImageButton navBarListButton;
	ImageButton navBarMenuButton;
	
	LinearLayout searchPanel;
	FrameLayout searchFragmentContainer;
	FrameLayout mainFragmentContainer;
	
	/**
	 * Each open method replaces this with a new instance. The map reference is handed to the
	 * layers combo as its callback.
	 */
	LapSearchListResultsFragment searchListResultsFragment;
	LapSearchMapResultsFragment searchMapResultsFragment;

    String strKms = " Kms.";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The push enter animation pairs with the pop animation applied in finish.
		this.overridePendingTransition(R.anim.anim_push_enter, R.anim.anim_push_exit);
		setContentView(R.layout.trails__trail_search_activity_layout);
		
		if (getIntent() == null) {
			Milog.d("intent nulo");
		}
        Bundle params = getIntent().getExtras();
        if (params != null) {
			// Reading the flag only sets the field; initForm opens the map and then the panel
			// when the flag is true.
			showingSearchPanel = params.getBoolean(PARAM_KEY_SHOW_SEARCH_PANEL_ON_OPEN);
        }

		// Must be set before initForm, which reads app.preferences directly and through
		// setupActivityViews.
		app = (MainApp) getApplication();
		
		// Order matters: initForm and listenEvents both use the views looked up here, and initForm
		// reaches setupActivityViews, which writes to the bar widgets.
		captureControls();
		initForm();
		listenEvents();
	}
    
    @Override
    public void finish() {
    	super.finish();
    	// Applied after super.finish so the closing transition uses the pop animations instead of
    	// the defaults.
    	this.overridePendingTransition(R.anim.anim_pop_enter, R.anim.anim_pop_exit);
    }
    
    /**
     * Si nos pulsan el Back del telefono, cerramos el panel de búsqueda,
     * pasamos del mapa a la lista o cerramos la vista
     */
	@Override
    public void onBackPressed() {
    	// The on-screen back button routes here too, so both paths step back the same way: panel,
    	// then map to list, then close.
    	if (showingSearchPanel) {
    		showSearchPanel(false);
    	}
    	else {
        	Fragment currentFragment = getSupportFragmentManager().findFragmentById(mainFragmentContainer.getId());    		
    		// Exact class equality, so only a LapSearchMapResultsFragment (not a subclass) counts
    		// as the map view.
    		if (currentFragment != null && currentFragment.getClass().equals(LapSearchMapResultsFragment.class)) {
    			openRouteListFragment();
    		}
    		else {
    	    	super.onBackPressed();
    		}
    	}
    }

    /**
     * Captura los objetos del formulario (campos, botones, etc...)
     */
    private void captureControls() {

    	navBarBackButton = (ImageButton) findViewById(R.id.navBarBackButton);
    	navBarLogo = (ImageView) findViewById(R.id.navBarLogo);
    	navBarTitle = (TextView) findViewById(R.id.navBarTitle);
    	navBarSubtitle = (TextView) findViewById(R.id.navBarSubtitle);

    	navBarSearchButton = (ImageButton) findViewById(R.id.navBarSearchButton);
    	navBarMapButton = (ImageButton) findViewById(R.id.navBarMapButton);
    	navBarListButton = (ImageButton) findViewById(R.id.navBarListButton);
    	navBarMenuButton = (ImageButton) findViewById(R.id.navBarMenuButton);

    	searchPanel = (LinearLayout) findViewById(R.id.searchPanel);
    	searchFragmentContainer = (FrameLayout) findViewById(R.id.searchFragmentContainer);
    	mainFragmentContainer = (FrameLayout) findViewById(R.id.mainFragmentContainer);
    }

    /**
     * Inicializa controles en el caso de que tengamos conexión o no
     */
    private void initForm() {
    	
    	// Sin conexión, mostramos solo las rutas instaladas
        if (!DataConection.canConnect(this)) {
        	// commit writes synchronously, so setupActivityViews, reached through
        	// openRouteMapFragment just below, already reads true and shows the installed subtitle
        	// and icon.
        	SharedPreferences.Editor edit = app.preferences.edit();
		    edit.putBoolean(app.FILTER_KEY_LAP_SHOW_ONLY_INSTALLED, true);
			edit.commit();
        }
        
        // por defecto abrimos el mapa
		openRouteMapFragment();
		// The map is opened first and then hidden, so closing the panel later reveals it without
		// another transaction.
		if (showingSearchPanel) {
			showSearchPanel(true);
		}
    }
    
    /**
     * Captura los eventos de los controles de la página
     */
    private void listenEvents() {
    	
    	// Botón "Volver atrás"
        navBarBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
        
        // Botón "Panel de búsqueda"
        navBarSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Toggles on the panel's real visibility, not on showingSearchPanel.
				if (searchPanel.getVisibility() == View.VISIBLE) {
					showSearchPanel(false);
				}
				else {
					showSearchPanel(true);
				}
			}
		});        
        
        // Botón del mapa
        navBarMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openRouteMapFragment();
			}
		});

		// Botón de la lista
        navBarListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openRouteListFragment();
			}
		});
        
		// Botón del menú
        navBarMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	
		    	Fragment currentFragment = getSupportFragmentManager().findFragmentById(mainFragmentContainer.getId());

				IconizedPopupMenu popup = new IconizedPopupMenu(LapSearchActivity.this, navBarMenuButton);
			    popup.getMenuInflater().inflate(R.menu.route_search_menu, popup.getMenu());
			    
			    // The list view drops the layers entry, because the base layer combo only drives
			    // the map fragment.
			    if (currentFragment.getClass().equals(LapSearchListResultsFragment.class)){
			    	popup.getMenu().removeItem(R.id.layers);
			    }
			    else if (currentFragment.getClass().equals(LapSearchMapResultsFragment.class)){
			    }
			    
			    // CASO: Filtro de si mostrar o no las rutas instaladas
			    boolean showOnlyInstalled = app.preferences.getBoolean(app.FILTER_KEY_LAP_SHOW_ONLY_INSTALLED, false);
		    	// Offering the installed filter again would have no visible effect once it is
		    	// already on.
		    	if (showOnlyInstalled) {
		    		popup.getMenu().removeItem(R.id.installed_trails);
		    	}

			    // Caso de si estamos realizando una búsqueda, eliminamos ciertas opciones del menú lateral
			    if (showingSearchPanel) {
			    	popup.getMenu().removeItem(R.id.all_trails);
			    	popup.getMenu().removeItem(R.id.installed_trails);
			    	popup.getMenu().removeItem(R.id.layers);
			    }

				// Escuchamos la acción de pulsar un elemento del sub-menu
				popup.setOnMenuItemClickListener(new IconizedPopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {

							// Each case either starts another activity or resets the filters and
							// reopens the list; ids with no case are ignored.
							switch (item.getItemId()) {

							case R.id.home:
								Intent intent = new Intent(LapSearchActivity.this, HomeActivity.class);
							    // CLEAR_TOP finishes the activities above HomeActivity when it is
							    // already in the task, this one included.
							    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								break;
							case R.id.emergency:
								Intent intentEmergency = new Intent(LapSearchActivity.this, EmergencySelectorActivity.class);
								startActivity(intentEmergency);
								break;
							case R.id.my_profile:
							    Intent intentMyProfile = new Intent(LapSearchActivity.this, MyProfileActivity.class);
							    startActivity(intentMyProfile);
							    break;
							case R.id.about:
								Intent intentAbout = new Intent(LapSearchActivity.this, InfoActivity.class);
								startActivity(intentAbout);
								break;
							case R.id.layers:
								MapBaseLayersCombo comboCapas = new MapBaseLayersCombo(getApplication(), LapSearchActivity.this);
								// Layers can only be picked while the map is shown and the panel
								// is closed, so this field then holds the map fragment currently
								// on screen.
								comboCapas.comboCapasMapaInterface = searchMapResultsFragment;
								comboCapas.show();
								break;
							case R.id.all_trails:								
								// Clearing every filter and opening a fresh list makes the list
								// reload with no restrictions.
								app.resetLapFilters();
								openRouteListFragment();
								break;
							case R.id.installed_trails:
								// Reset runs before the flag is written; the other order would let
								// the reset wipe the installed-only value.
								app.resetLapFilters();
								SharedPreferences.Editor editInst = app.preferences.edit();
								editInst.putBoolean(app.FILTER_KEY_LAP_SHOW_ONLY_INSTALLED, true);
								editInst.commit();
								openRouteListFragment();
								break;
							}
							
							return false;
						}
					});

				// mostramos el menú lateral
				popup.show();
			}
		});
        
    }
    
    /**
     * Abre el fragment para realizar la búsqueda
     */
    private void openSearchFragment() {

        FragmentManager fm = getSupportFragmentManager();

        // Created only when the panel's container has no search fragment, so a hidden panel keeps
        // its fragment and whatever was typed in it.
        TrailSearchFragmentByLapOrTrail fragment = new TrailSearchFragmentByLapOrTrail();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(searchFragmentContainer.getId(), fragment);
        // TRANSIT_NONE swaps fragments with no animation.
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.commit();
    }
    
    /**
     * Muestra/Oculta el panel de búsqueda
     * 
     * @param show
     */
    private void showSearchPanel(boolean show) {

    	if (show) {
    		searchPanel.setVisibility(View.VISIBLE);
    		// The panel and the results container are never visible together; the panel takes the
    		// space of the hidden results.
    		mainFragmentContainer.setVisibility(View.GONE);
    		
    		// The icon switches to show that pressing again closes the panel.
    		navBarSearchButton.setImageResource(R.drawable.state_selector_drawable_up);

    		Fragment currentFragmentSearch = getSupportFragmentManager().findFragmentById(searchFragmentContainer.getId());    		
    		// Opens the search fragment when the container is empty or holds any other fragment
    		// class.
    		if (currentFragmentSearch == null || !currentFragmentSearch.getClass().equals(TrailSearchFragmentByLapOrTrail.class)) {
    			openSearchFragment();
    		}
    	}
    	else {
            searchPanel.setVisibility(View.GONE);
    		mainFragmentContainer.setVisibility(View.VISIBLE);
    		
    		navBarSearchButton.setImageResource(R.drawable.state_selector_drawable_search);
    	}
    	
    	// Set after the views change but before setupActivityViews, which reads it to choose the
    	// bar layout.
    	showingSearchPanel = show;
    	
    	setupActivityViews();
    }

    
    /**
     * Abre el fragment con la lista de las rutas
     */
    private void openRouteListFragment() {
        FragmentManager fm = getSupportFragmentManager();

        // A new fragment on every call, so returning to the list, even with back from the map,
        // builds a fresh list.
        searchListResultsFragment = new LapSearchListResultsFragment();
        Bundle bundle = new Bundle();
        searchListResultsFragment.setArguments(bundle);

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(mainFragmentContainer.getId(), searchListResultsFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.commit();

        // The flags must be updated before setupActivityViews so the bar offers the map button,
        // not the list button.
        showingTrailsList = true;
        showingTrailsMap = false;
        setupActivityViews();
    }
    
    /**
     * Abre el fragment con el mapa de las rutas
     */
    private void openRouteMapFragment() {
        FragmentManager fm = getSupportFragmentManager();

        searchMapResultsFragment = new LapSearchMapResultsFragment();
        Bundle bundle = new Bundle();
        searchMapResultsFragment.setArguments(bundle);

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(mainFragmentContainer.getId(), searchMapResultsFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.commit();

        showingTrailsList = false;
        showingTrailsMap = true;
        setupActivityViews();
    }

    /**
     * Lanza la búsqueda a través de esta activity y los fragments que contiene
     */
	public void search() {
		
    	// Called from the search panel. Whichever results fragment is showing runs the search
    	// itself. Any other fragment does nothing; none would throw at getClass.
    	Fragment currentFragment = getSupportFragmentManager().findFragmentById(mainFragmentContainer.getId());    		
		
		// The panel is hidden before the fragment's search runs, so the results container becomes
		// visible again first.
		if (currentFragment.getClass().equals(LapSearchListResultsFragment.class)) {
			showSearchPanel(false);
	    	LapSearchListResultsFragment listFr = (LapSearchListResultsFragment) currentFragment;
	    	listFr.search();
		}
		else if (currentFragment.getClass().equals(LapSearchMapResultsFragment.class)) {
			showSearchPanel(false);
	    	LapSearchMapResultsFragment mapFr = (LapSearchMapResultsFragment) currentFragment;
	    	mapFr.search();				    	
		}
	}
	
    /**
     * Establecer el valor de los controles de la vista (activity), en función 
     * de las rutas mostradas
     */
    private void setupActivityViews() {

    	// Otros titulos que no dependen de las categorías
    	navBarTitle.setText(getString(R.string.routes_senderos));
    	
    	// Both view switches are hidden while searching; the else branch shows one of them again
    	// when the panel closes.
    	if (showingSearchPanel) {
        	navBarSubtitle.setText(getString(R.string.routes_busqueda));
    		navBarLogo.setImageResource(R.drawable.search_pressed);
    		
        	navBarMapButton.setVisibility(View.GONE);
        	navBarListButton.setVisibility(View.GONE);
        	
    	}
    	else {

	    	// Precedence is radius search, then installed only, then all. Example: with both flags
	    	// true the subtitle reads the nearby text and the near icon is shown.
	    	boolean porCercania = app.preferences.getBoolean(app.FILTER_KEY_LAP_ACTIVATE_RADIO_SEARCH, false);
	    	boolean soloInstalados = app.preferences.getBoolean(app.FILTER_KEY_LAP_SHOW_ONLY_INSTALLED, false);
	    	
	    	if (porCercania) {
	        	navBarSubtitle.setText(getString(R.string.routes_cercanos));
	        	navBarLogo.setImageResource(R.drawable.near_pressed);
	    	}
	    	else if (soloInstalados) {
	        	navBarSubtitle.setText(getString(R.string.routes_instalados));
	        	navBarLogo.setImageResource(R.drawable.download_pressed);
	    	}
	    	else {
	        	navBarSubtitle.setText(getString(R.string.routes_todos));
	        	navBarLogo.setImageResource(R.drawable.route_pressed);
	    	}
	    	
	    	// Only the button that switches to the other view is shown: with the list flag true,
	    	// list is hidden and map is visible.
	    	if (showingTrailsList == true) {
				navBarListButton.setVisibility(View.GONE);
				navBarMapButton.setVisibility(View.VISIBLE);
			}
			if (showingTrailsMap == true) {
				navBarListButton.setVisibility(View.VISIBLE);
				navBarMapButton.setVisibility(View.GONE);
			}
    	}
    }
}
