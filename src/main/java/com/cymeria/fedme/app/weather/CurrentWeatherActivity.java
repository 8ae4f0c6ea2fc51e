package com.cymeria.fedme.app.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.env.GPS;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.map_layer_change.MapBaseLayer;
import com.cymeria.fedme.app.common.map_layer_change.MapBaseLayersCombo;
import com.cymeria.fedme.app.common.model.Weather;
import com.cymeria.fedme.app.common.ui.custom_widgets.CustomScrollView;
import com.cymeria.fedme.app.common.ui.custom_widgets.IconizedPopupMenu;
import com.cymeria.fedme.app.emergency.EmergencySelectorActivity;
import com.cymeria.fedme.app.home.HomeActivity;
import com.cymeria.fedme.app.info.InfoActivity;
import com.cymeria.fedme.app.my_profile.MyProfileActivity;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CurrentWeatherActivity extends Activity implements LocationListener, MapBaseLayersCombo.ComboCapasMapaInterface {

	// App
	MainApp app;

	// Map
	MapView mapView;
	GPS gps;
	GraphicsLayer capaGeometrias;

	// UI controls
	ImageButton navBarBackButton, navBarMenuButton, btnCurrentLocation, btnScrollDown;
	ImageView navBarLogo, imageViewWeather;
	TextView navBarTitle, lblFechaHora, lblCity, lblCurrentTemp, lblMinMaxTemp, lblHumidity, lblWeatherTextMain, lblWindSpeed, lblPressure;
	AutoCompleteTextView searchTv;
	Button btnForecast;
	LinearLayout contentScroll;
	RelativeLayout panelCargandoMapa,panelCargandoInfoTiempo;
	CustomScrollView scrollView;

	// Adapter para Autocomplete
	SearchAdapter searchAdapter;
	// En que idioma le pedimos al api la info?
	String langCode = "en";

	// Lugar que se está mostrando en el panel info ahora mismo
	Weather.WeatherInfo currentWeatherInfo;

	static final int REQUEST_CODE_LOCATION_SETTINGS = 16;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.anim_push_enter, R.anim.anim_push_exit);
		setContentView(R.layout.weather__current_weather_activity_layout);

		app = (MainApp) getApplication();

		captureControls();
		initForm();
		listenEvents();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.unpause();
		}
	}

	@Override
	protected void onDestroy() {
		// A fix still awaited when the screen closes is no longer asked for.
		gps.stopLocating();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// Animacion al cerrar esta Activity
		overridePendingTransition(R.anim.anim_pop_enter, R.anim.anim_pop_exit);
	}

	/**
	 * Guardar las referencias a los controles
	 */
	private void captureControls() {
		// navigation bar
		navBarBackButton = (ImageButton) findViewById(R.id.navBarBackButton);
		navBarLogo = (ImageView) findViewById(R.id.navBarLogo);
		navBarTitle = (TextView) findViewById(R.id.navBarTitle);
		navBarMenuButton = (ImageButton) findViewById(R.id.navBarMenuButton);

		searchTv = (AutoCompleteTextView) findViewById(R.id.searchTv);
		btnCurrentLocation = (ImageButton) findViewById(R.id.btnCurrentLocation);

		// Map
		mapView = (MapView) findViewById(R.id.mapView);

		// infopanel
		lblCity = (TextView) findViewById(R.id.lblCity);
		lblCurrentTemp = (TextView) findViewById(R.id.lblCurrentTemp);
		lblWeatherTextMain = (TextView) findViewById(R.id.lblWeatherTextMain);
		imageViewWeather = (ImageView) findViewById(R.id.imageViewWeather);
		lblFechaHora = (TextView) findViewById(R.id.lblFechaHora);
		lblMinMaxTemp = (TextView) findViewById(R.id.lblMinMaxTemp);
		lblHumidity = (TextView) findViewById(R.id.lblHumidity);
		lblWindSpeed = (TextView) findViewById(R.id.lblWindSpeed);
		lblPressure = (TextView) findViewById(R.id.lblPressure);

		btnForecast = (Button) findViewById(R.id.btnForecast);
		btnScrollDown = (ImageButton) findViewById(R.id.btnScrollDown);
		scrollView = (CustomScrollView) findViewById(R.id.scrollView);
		contentScroll = (LinearLayout) findViewById(R.id.contentScroll);

		panelCargandoMapa = (RelativeLayout) findViewById(R.id.panelCargandoMapa);
		panelCargandoInfoTiempo = (RelativeLayout) findViewById(R.id.panelCargandoInfoTiempo);

	}

	/**
	 * Cargar los datos iniciales al formulario.
	 */
	private void initForm() {
		// Idioma con el cual se pedira la info al servicio, por defecto inglés
		// aunque arriba hemos inicilizado langCode a "en" y esto lo
		// sobreescribe
		// solo si estamos en idioma español, que lo soporta el servicio
		if (app.deviceLang.equals("es")) {
			// The service is asked in Spanish with the code "sp", only when the device language is
			// "es"; any other language keeps "en".
			langCode = "sp";
		}

		// Map stuff
		app.setDefaultMapsBaseLayer();
		mapView.setEsriLogoVisible(true);

		// Capa para las geometrias
		capaGeometrias = new GraphicsLayer();
		mapView.addLayer(capaGeometrias);

		showMapLoading(true);
		// Setting the base layer runs off the UI thread; the loading panel stays visible until the
		// map reports INITIALIZED.
		new Thread(new Runnable() {
			public void run() {
				MapBaseLayer.setMapBaseLayer(app, mapView);
			}
		}).start();

		// Ocultar el teclado por lo que Android no ponga el texto en el campo de
		// busqueda
		searchTv.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(searchTv.getWindowToken(), 0);
			}
		}, 200);

		// Estado inicial: sin panel de carga y con los controles habilitados
		showWeatherInfoLoading(false);

		// Creamos el objeto gps que se encargara de la localizacion
		gps = new GPS(this, this);

	}

	/**
	 * Escuchar eventos que se producen en la activity
	 */
	private void listenEvents() {

		navBarBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish(); // Cerrar activity
			}
		});

		navBarMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Instantiating PopupMenu class
				final IconizedPopupMenu popup = new IconizedPopupMenu(CurrentWeatherActivity.this, navBarMenuButton);
				// Inflating the Popup using xml file
				popup.getMenuInflater().inflate(R.menu.current_weather_menu, popup.getMenu());

				// registering popup with OnMenuItemClickListener
				popup.setOnMenuItemClickListener(new IconizedPopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent intent;

						switch (item.getItemId()) {
						case R.id.home:
							intent = new Intent(CurrentWeatherActivity.this, HomeActivity.class);

							// Volver al inicio, limpiar la pila de actividades
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							break;

						case R.id.emergency:
							// Abrir emergencias
							Intent intentEmergency = new Intent(CurrentWeatherActivity.this, EmergencySelectorActivity.class);
							startActivity(intentEmergency);
							break;

						case R.id.my_profile:
							Intent intentMyProfile = new Intent(CurrentWeatherActivity.this, MyProfileActivity.class);
							startActivity(intentMyProfile);
							break;

						case R.id.about:
							Intent intentAbout = new Intent(CurrentWeatherActivity.this, InfoActivity.class);
							startActivity(intentAbout);
							break;

						case R.id.layers:
							MapBaseLayersCombo comboCapas = new MapBaseLayersCombo(getApplication(), CurrentWeatherActivity.this);
							comboCapas.comboCapasMapaInterface = CurrentWeatherActivity.this;
							comboCapas.show();
							break;
						}

						return false;
					}
				});
				popup.show(); // showing popup menu

			}
		});

		btnCurrentLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (gps != null) {
					// Realizar la búsqueda por GPS pero antes comprobar que
					// tenemos los servicios activados
					searchCurrentLocationForWeatherInfo();
				}
			}
		});

		btnForecast.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Enrutar a la actividad de previsión meteorológica
				if (currentWeatherInfo != null) {
					final Intent intent = new Intent(CurrentWeatherActivity.this, WeatherForecastActivity.class);
					intent.putExtra(WeatherForecastActivity.PARAM_KEY_CITY_ID, currentWeatherInfo.place.cityId);
					startActivity(intent);
				}
			}
		});

		// TextWatcher y listener para el autocomplete search
		searchTv.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Disparar el servicio de autocompletado search cada 3
				// letras
				if ((count % 3) == 1) {
					Weather.searchCitiesByName(app.volleyOWMClient, app.OPENWEATHERMAP_API_KEY, searchTv.getText().toString(), new Weather.WeatherSearchByCityListener() {

						public void onWeatherSearchByCityLoad(ArrayList<Weather.Place> places) {
							searchAdapter = new SearchAdapter(CurrentWeatherActivity.this, R.layout.weather__current_weather_search_item_layout, places);

							// Set para que no se notifique a cada insercion
							// desde la app
							searchAdapter.setNotifyOnChange(false);
							searchTv.setAdapter(searchAdapter);

							// desplegar el DropDown con los resultados
							searchTv.showDropDown();
						}

						@Override
						public void onWeatherSearchByCityError(String error) {
						}
					});
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// Listener para cuando se escoge un item en el autocomplete
		searchTv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// searchAdapter holds the list of the latest search response, so the index refers
				// to the list currently shown in the dropdown.
				Weather.Place place = searchAdapter.getItem(index);

				// Limpiar adaptador previo y quitar el foco
				searchTv.setAdapter(null);
				searchTv.dismissDropDown();
				searchTv.clearFocus();

				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(searchTv.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				// Seleccionado un lugar, le solicitamos el tiempo ahora mismo
				getWeatherInfoFromCityID(place.cityId);
				Milog.d("Voy a ver el tiempo de: " + place.toString() + "  con id: " + place.cityId);
			}
		});

		// Listener para cuando se hizo scroll en el scrollview
		scrollView.setOnScrollViewListener(new CustomScrollView.OnScrollViewListener() {
			public void onScrollChanged(CustomScrollView v, int l, int t, int oldl, int oldt) {
				checkScroll();
			}
		});

		// Listener para cuando se pulsa el boton para scrollear hacia abajo
		btnScrollDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});

		// Listener para darse cuenta si se toca el mapa y ver el tiempo de ese punto
		mapView.setOnSingleTapListener(new OnSingleTapListener() {

			private static final long serialVersionUID = 1L;

			@Override
			public void onSingleTap(float x, float y) {
				if (mapView.isLoaded()) {

					// Proyectar el punto de pixel a punto de mapa
					Point puntoPulsado = mapView.toMapPoint(x, y);
					// PROYECTAR EL PUNTO DE MAPA A GEOGRAFICO (esto es una
					// chapuza pero funciona)
					Point puntoGeografico = (Point) GeometryEngine.project(puntoPulsado, mapView.getSpatialReference(), mapView.getSpatialReference().getGCS());

					// Solicitar el tiempo para esas coordenadas
					getWeatherInfoFromCoords(String.valueOf(puntoGeografico.getY()), String.valueOf(puntoGeografico.getX()), true);

					// Poner un pin
					drawPinOnMap(puntoPulsado);

					Milog.d("Pulsado en: " + puntoGeografico.getX() + " " + puntoGeografico.getY());
				}

			}
		});

		mapView.setOnStatusChangedListener(new OnStatusChangedListener() {
			private static final long serialVersionUID = 1L;

			public void onStatusChanged(Object source, STATUS status) {
				// The status listener can fire for layers as well as the map; only the map's own
				// INITIALIZED status hides the loading panel and starts locating, so locating
				// never begins before the map has a spatial reference to project into.
				if ((STATUS.INITIALIZED == status) && (source == mapView)) {
					showMapLoading(false);
					// Si logramos iniciar GPS y dibujar el mapa, localizarnos
					// en la posición actual
					searchCurrentLocationForWeatherInfo();

					// GPS Params
					LocationDisplayManager ldm = mapView.getLocationDisplayManager();
					ldm.setLocationListener(new MyLocationListener());
					ldm.setAutoPanMode(LocationDisplayManager.AutoPanMode.OFF);
					ldm.start();
				}
			}
		});

	}

	/**
	 * Método disparado cuando el usuario cierra las capas en el combo de capas
	 */
	public void seCerroComboCapas() {
		// The base layer is set again from the app's current choice each time the layers combo
		// closes.
		MapBaseLayer.setMapBaseLayer(app, mapView);
	}

	/**
	 * Realizar la búsqueda por GPS mostrando antes un mensaje si no están
	 * activados los servicios de localización
	 */
	private void searchCurrentLocationForWeatherInfo() {
		// Antes de localizarnos, comprobar que tengamos activados tanto el gps
		// como la localizacion por red
		boolean isGPSEnabled = GPS.isGPSProviderEnabled(CurrentWeatherActivity.this);
		boolean isNetworkEnabled = GPS.isNetworkProviderEnabled(CurrentWeatherActivity.this);

		// Both the GPS and the network provider must be on; if either is off the dialog is shown
		// and no locating starts.
		if (!isGPSEnabled || !isNetworkEnabled) {
			// Servicios de localizacion desactivados, lanzar un AlertDialog para el usuario
			AlertDialog.Builder builder = new AlertDialog.Builder(CurrentWeatherActivity.this);
			builder.setTitle(getString(R.string.meteo_localizacion))
					.setMessage(getString(R.string.meteo_esta_busqueda_utiliza_servicios_de_localizacion))
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
						}
					})
					.setNegativeButton(getString(R.string.meteo_seleccionar_ciudad_manualmente), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setPositiveButton(getString(R.string.meteo_configurar_localizacion), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Lanzar el intent para que el usuario configure la
							// localización
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// The result of the settings screen is handled in onActivityResult,
							// which runs this check again whatever the result code.
							startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS);
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

		} else {
			// El gps está activo, realizar la búsqueda y poner el panel en
			// modo cargando
			showWeatherInfoLoading(true);
			gps.startLocating();
		}
	}

	/**
	 * Solicitar el tiempo a la Api para un cityID dado y actualizar la UI
	 */
	private void getWeatherInfoFromCityID(String cityID) {
		// Enviar petición al servicio meteorologico (cuando responda se ejecuta
		// este código)
		showWeatherInfoLoading(true);
		Weather.weatherInfoByCityID(app.volleyOWMClient, app.OPENWEATHERMAP_API_KEY, cityID, langCode, new Weather.WeatherInfoByCityIDListener() {
			public void onWeatherInfoByCityIDLoad(Weather.WeatherInfo info) {

				// Guardar en la variable de instancia la informacion obtenida
				// (el place que ha escogido el usuario)
				currentWeatherInfo = info;

				// Actualizar los elementos del panel info con la datos
				// obtenidos
				updateWeatherInfoPanel(info);

				// Ahora poner un pin en el mapa para la localización obtenida
				Point pProj = GeometryEngine.project(info.place.lon, info.place.lat, mapView.getSpatialReference());
				drawPinOnMap(pProj);

				showWeatherInfoLoading(false);

			}

			@Override
			public void onWeatherInfoByCityIDError(String error) {
				// Quitar el estado de cargando
				showWeatherInfoLoading(false);
			}
		});
	}

	/**
	 * Solicitar el tiempo a la Api para una coord dada y actualizar la UI 
	 */
	private void getWeatherInfoFromCoords(String latitude, String longitude, boolean changedCurrentLocation) {
		// Enviar petición al servicio meteorologico (cuando responda se ejecuta
		// este código)
		showWeatherInfoLoading(true);
		Weather.weatherInfoByCoords(app.volleyOWMClient, app.OPENWEATHERMAP_API_KEY, latitude, longitude, langCode, new Weather.WeatherInfoByCoordsListener() {
			public void onWeatherInfoByCoordsLoad(Weather.WeatherInfo info) {

				// Guardar en la variable de instancia la informacion obtenida (el place que ha escogido el usuario)
				currentWeatherInfo = info;

				// Actualizar los elementos del panel info con la datos obtenidos
				updateWeatherInfoPanel(info);

				// Mostrar el lugar en el combo de busqueda
				searchTv.setText(info.place.toString());
				
				// Ahora poner un pin en el mapa para la localización obtenida (si no era porque pinchaste en el mapa donde vamos a localizar el pin de todas formas)
				if (!changedCurrentLocation) {
					// If either string fails to parse, the coordinates stay at 0 and the pin is
					// projected to latitude 0, longitude 0.
					double latDouble = 0, lonDouble = 0;
					try {
						latDouble = Double.parseDouble(latitude);
						lonDouble = Double.parseDouble(longitude);
					} catch (NumberFormatException n) {
					}
					// Note the argument order: project takes longitude first, then latitude.
					Point pProj = GeometryEngine.project(lonDouble, latDouble, mapView.getSpatialReference());
					drawPinOnMap(pProj);
				}
				
				showWeatherInfoLoading(false);

			}

			@Override
			public void onWeatherInfoByCoordsError(String error) {
				// Quitar el estado de cargando
				showWeatherInfoLoading(false);
			}
		});
	}

	/**
	 * Actualizar el panel de info con los datos del tiempo obtenidos.
	 */
	private void updateWeatherInfoPanel(Weather.WeatherInfo wInfo) {
		// Textos varios
		String ahoraMismoEn = getString(R.string.meteo_ahora_mismo_en);

		String txtMin = getString(R.string.meteo_min);
		String txtMax = getString(R.string.meteo_max);

		String txtHumedad = getString(R.string.meteo_humedad);
		String txtViento = getString(R.string.meteo_viento);
		String txtPresion = getString(R.string.meteo_presion);

		// Poner los datos del lugar escogido en la UI
		// Localización
		lblFechaHora.setText(ahoraMismoEn);
		lblCity.setText(wInfo.place.toString());
		// The same suffix string is appended after every temperature, current, min and max.
		lblCurrentTemp.setText(wInfo.temp + "\u00b0C");
		lblMinMaxTemp.setText(txtMin + " " + wInfo.tempMin + "\u00b0C / " + txtMax + " " + wInfo.tempMax + "\u00b0C");

		// Descripción
		lblWeatherTextMain.setText(wInfo.weatherDescription);

		// Mas datos
		lblHumidity.setText(txtHumedad + " " + wInfo.humidity + "%");
		lblWindSpeed.setText(txtViento + " " + wInfo.windSpeed + " m/s");
		lblPressure.setText(txtPresion + " " + wInfo.pressure + " mmHg");

		// Cargar el icono de forma asíncrona usando la API Picasso
		String urlIcon = app.OPENWEATHERMAP_SERVER_URL + "/img/w/" + wInfo.weatherIcon;
		Picasso.with(this).load(urlIcon).into(imageViewWeather);

	}
	
	/**
	 * Mostrar el boton para desplazarse hacia abajo en el panel de info cuando el scroll no esta abajo del todo o
	 * ocultarlo en caso contrario 
	 */
	private void checkScroll() {
		// The last child of the scroll view is its content; diff is how many pixels of it lie
		// below the visible area, e.g. bottom 1200, height 800, scrollY 400 gives 0 and the button
		// hides.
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

	/**
	 * Poner un pin en el mapa para una coordenadas dadas, si existe uno previo lo elimina y quita el anterior.
	 */
	private void drawPinOnMap(Point pointProjected) {
		// ITEM MARKER (Se crea un punto con una imagen)
		// Borrar cualquier marca que haya puesta previamente para que no se vayan acumulando
		capaGeometrias.removeAll();

		Drawable drawableIconGeocacheOriginal = getResources().getDrawable(R.drawable.marker_pressed);
		Bitmap bitmapIconGeocache = ((BitmapDrawable) drawableIconGeocacheOriginal).getBitmap();
		// RESIZE the icon while creating it
		Drawable drawableIconGeocacheRedim = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmapIconGeocache, 40, 40, true));
		PictureMarkerSymbol sym = new PictureMarkerSymbol(drawableIconGeocacheRedim);
		sym.setOffsetY(20);

		Graphic gr = new Graphic(pointProjected, sym, null);

		// Agregar el Item Marker a la capa de Items
		capaGeometrias.addGraphic(gr);

		// A fixed scale of 1:500000 is applied after every pin, so each new location also resets
		// the zoom.
		double scale = 500000;
		// Centrar el Mapa en el punto recibido
		mapView.centerAt(pointProjected, true);
		mapView.setScale(scale);

	}

	/**
	 * Evento que se dispara cuando el GPS devuelve una posición
	 */
	public void onLocationChanged(Location loc) {

		// Al tener una posición parar el gps
		gps.stopLocating();
		// The loading state is cleared here and set again at once by getWeatherInfoFromCoords,
		// which keeps the controls disabled until the weather arrives.
		showWeatherInfoLoading(false);

		// Solicitar el tiempo para la ubicación actual
		getWeatherInfoFromCoords(String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()), false);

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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Milog.d("On activity result, requestCode: " + requestCode);
		if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
			// Volver a comprobar GPS por si se ha activado una fuente GPS
			searchCurrentLocationForWeatherInfo();
		}
	}

	/////////////////////////////////////////////////////////////// CLASES
	/////////////////////////////////////////////////////////////// //
	private class MyLocationListener implements LocationListener {

		public MyLocationListener() {
			super();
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

	// Mostrar la pantalla del mapa en estado de cargando
	private void showMapLoading(boolean show) {
		if (show) {
			panelCargandoMapa.setVisibility(View.VISIBLE);
		} else {
			panelCargandoMapa.setVisibility(View.GONE);
		}
	}

	//Mostrar el panel info en estado de cargando
	private void showWeatherInfoLoading(boolean show) {
		// Showing the loading state blanks the labels and disables search, location and forecast
		// buttons so no second request can start until this one ends; pressure is not reset.
		if (show) {
			panelCargandoInfoTiempo.setVisibility(View.VISIBLE);

			// Deshabilitar controles UI

			// labels
			lblFechaHora.setText(getString(R.string.meteo_cargando_info_meteorologica));
			lblCity.setText("-,-");
			lblCurrentTemp.setText("-");
			lblMinMaxTemp.setText("-");
			lblHumidity.setText("-");
			lblWeatherTextMain.setText("-");
			lblWindSpeed.setText("-");
			
			// botones
			btnCurrentLocation.setEnabled(false);
			btnForecast.setEnabled(false);
			// adapter
			searchTv.setEnabled(false);

		} else {
			// Hiding the loading state only re-enables controls; the labels keep whatever was last
			// written, which are the dashes if the request failed.
			panelCargandoInfoTiempo.setVisibility(View.GONE);
			// Habilitar
			// botones
			btnCurrentLocation.setEnabled(true);
			btnForecast.setEnabled(true);
			// adapter
			searchTv.setEnabled(true);
		}
	}

	/**
	 * ArrayAdapter utilizado para cargar los resultados de autocompletado en la
	 * caja search
	 * 
	 */
	public class SearchAdapter extends ArrayAdapter<Weather.Place> {

		Context ctx;
		int layoutId;
		LayoutInflater mInflater;

		public SearchAdapter(Context context, int textViewResourceId, List<Weather.Place> objects) {
			super(context, textViewResourceId, objects);
			ctx = context;
			layoutId = textViewResourceId;
			mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// reuse views
			if (convertView == null) {
				holder = new ViewHolder();
				// inflate the layout
				convertView = mInflater.inflate(layoutId, null);
				holder.textView = (TextView) convertView.findViewById(R.id.textView1);
				convertView.setTag(holder);
			} else {
				// view already defined, retrieve view holder
				holder = (ViewHolder) convertView.getTag();
			}

			Weather.Place place = getItem(position);
			holder.textView.setText(place.toString());

			return convertView;
		}

		public class ViewHolder {
			TextView textView;
		}

	}

}
