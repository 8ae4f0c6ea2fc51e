/*
 * Shows a paged list of laps that is filled in pages from an asynchronous loader, either straight
 * away or, for a geographic search, only after a first usable location fix has been stored in
 * preferences. Control runs onActivityCreated → captureControls → listenEvents → initForm → search
 * → searchNormal or searchGeographic → loadData → Lap.loadLapListAsync. The answer comes back
 * through onLapListLoad or onLapListLoadError. The list view asks for further pages through
 * onListViewRequestLoadData, and every path shares the page counter listViewNextPageToAsk.
 * EndlessAdapter draws the rows and asks asynchronously whether each lap is installed; install
 * events and returns from the detail screen redraw the rows so the buttons stay current.
 */
package com.cymeria.fedme.app.trails.search.dataview_fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.env.GPS;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.model.Lap;
import com.cymeria.fedme.app.common.ui.AppColor;
import com.cymeria.fedme.app.common.ui.custom_widgets.EndlessVerticalListView;
import com.cymeria.fedme.app.common.utils.Util;
import com.cymeria.fedme.app.trails.detail.TrailDetailActivity;
import com.cymeria.fedme.app.trails.install_uninstall.InstallQueueItem;
import com.cymeria.fedme.app.trails.install_uninstall.InstallServiceManager;
import com.cymeria.fedme.app.trails.install_uninstall.LapDownloadActivity;
import com.cymeria.fedme.app.trails.install_uninstall.LapUninstallActivity;

import java.util.ArrayList;
import java.util.List;

public class LapSearchListResultsFragment extends Fragment implements EndlessVerticalListView.EndlessListViewListener,
                                                                      InstallServiceManager.InstallServiceListener,
                                                                      Lap.LapListListener {

	/**
	 * Page size sent to the loader; a reply with fewer items than this is taken as the last page.
	 */
	public final static int ITEMS_BY_PAGE = 20;
	/**
	 * Pages are numbered from 1; search() resets the counter to this value, and a reply that
	 * arrives while the counter still equals it replaces the adapter instead of appending to it.
	 */
	public final static int START_PAGE = 1;
	/**
	 * On return from the detail screen, onActivityResult only redraws the rows.
	 */
	private final static int REQUEST_CODE_OPEN_LAP_DETAIL = 19;
	
	View fragmentView;
	MainApp app;
	TextView lblCargando;
	
	// Controles list view
	EndlessVerticalListView listView;
	EndlessAdapter adapter;
	/**
	 * Page the next loadData call asks for; it advances only after a non-null reply, so after an
	 * error the same page is asked for again (e.g. after pages 1 and 2 have loaded it holds 3).
	 */
	int listViewNextPageToAsk = START_PAGE;
	RelativeLayout panelNoHayElementos;
	RelativeLayout panelError;
	RelativeLayout panelCargandoListView;	
	
	// GPS Stuff	
	GPS gps;
    /**
     * First accepted fix of a geographic search.
     */
    Location lastLocation;
    
    // Request Codes
    static final int REQUEST_CODE_LOCATION_SETTINGS = 16;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.trails__trail_search_list_results_fragment, container, false);
		Milog.d("TrailSearchListResultsFragment onCreateView");
		return fragmentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Milog.d("TrailSearchListResultsFragment onActivityCreated");
		// Views and listeners must exist before initForm, because search() at once changes panel
		// visibility and may bind the adapter.
		app = (MainApp) getActivity().getApplication();
		
		getArguments();
		captureControls();
		listenEvents();
		initForm();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops location updates while paused; onResume starts them again while a geographic
		// search still waits for its fix.
		if (gps != null) {
			gps.stopLocating();
		}
	}
	
	@Override
	public void onResume() {
		Milog.d("onResume");
		// Registered on every resume so that install task events redraw this list's rows.
		app.installServiceManager.setInstallListener(this);
		super.onResume();
		// gps is non-null only while a geographic search is still waiting for its fix; it is
		// nulled once a fix is accepted.
		if (gps != null) {
			gps.startLocating();
		}
	}
	
	private void captureControls(){
		listView = (EndlessVerticalListView) fragmentView.findViewById(R.id.listViewRoutes);
		panelCargandoListView = (RelativeLayout) fragmentView.findViewById(R.id.panelCargandoListView);
		lblCargando = (TextView) fragmentView.findViewById(R.id.lblCargando);
		panelNoHayElementos = (RelativeLayout) fragmentView.findViewById(R.id.panelNoHayElementos);
		panelError = (RelativeLayout) fragmentView.findViewById(R.id.panelError);
	}
	
	private void listenEvents() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// The clicked index is read from the current adapter and opens the detail screen
				// for that lap's id.
				Lap lapSel = adapter.getItem(index);
				Intent intent = new Intent(getActivity(), TrailDetailActivity.class);
				intent.putExtra(TrailDetailActivity.PARAM_KEY_ID_LAP, lapSel.id);
				startActivityForResult(intent, REQUEST_CODE_OPEN_LAP_DETAIL);
			}
		});
	}
	
	private void initForm() {
		Milog.d("INVOCADO INITFORM");
		search();
	}

	public void search() {
		// Resetting to the first page makes the next reply rebuild the adapter, so results of an
		// earlier search are dropped rather than added to.
		listViewNextPageToAsk = START_PAGE;		
		showNoItemsOnList(false);
		showPanelError(false);
		boolean geoSearch = app.preferences.getBoolean(app.FILTER_KEY_LAP_ACTIVATE_RADIO_SEARCH, false);
		if (geoSearch) {
			// Geográfica
			boolean isGPSEnabled = GPS.isGPSProviderEnabled(getActivity());
			boolean isNetworkEnabled = GPS.isNetworkProviderEnabled(getActivity());
			
			// A geographic search needs both the GPS and network providers; if either is off the
			// user either opens the settings or the hosting activity is closed.
			if (isGPSEnabled && isNetworkEnabled) {
				Milog.d("Busqueda geográfica!");
				searchGeographic();
			} else {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.routes_localizacion))
					   .setMessage(getString(R.string.routes_esta_busqueda_utiliza_servicios_de_localizacion))
					   .setCancelable(true)
					   .setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the dialog, by back or outside touch, closes the
								// activity just like the negative button.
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
							// The settings screen is opened for a result, so coming back reruns
							// search() through onActivityResult.
							startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS);
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			// Normal de texto
			searchNormal();
		}
	}

	private void searchGeographic() {
		showLoading(true, getString(R.string.common_buscando_gps));
		// A new GPS object and listener are made on each geographic search; alreadyLocated makes
		// sure only one fix per listener ever starts a load.
		gps = new GPS(new LocationListener() {
			private boolean alreadyLocated = false;
			@Override public void onStatusChanged(String provider, int status,Bundle extras) {}
			@Override public void onProviderEnabled(String provider) {}
			@Override public void onProviderDisabled(String provider) {}
			@Override
			public void onLocationChanged(Location location) {
				if (!alreadyLocated) {
					if (location != null) {
						// Fixes with a zero latitude or longitude are ignored, and the listener
						// keeps waiting for another fix.
						if (location.getLatitude() != 0 && location.getLongitude() != 0) {
							lastLocation = location;
							alreadyLocated = true;
							gps.stopLocating();
							// Nulling gps stops onResume from restarting location updates after
							// the fix has been used.
							gps = null;
							SharedPreferences.Editor edit = app.preferences.edit();
							// Coordinates are narrowed to float for preferences; commit writes
							// them synchronously before loadData starts.
							edit.putFloat(app.FILTER_KEY_LAP_USER_LATITUDE, (float)location.getLatitude());
							edit.putFloat(app.FILTER_KEY_LAP_USER_LONGITUDE, (float)location.getLongitude());
							edit.commit();
							Milog.d("La latitud: " + app.FILTER_KEY_LAP_USER_LATITUDE +
									" y la longitud: " + app.FILTER_KEY_LAP_USER_LONGITUDE);
							Milog.d("INVOCADO SEARCH DESDE LOCATION");
							// The loading panel stays up but turns transparent with no label once
							// the GPS wait is over.
							showLoading(true, null);
							loadData();
						}
					}
				}
            }
		},getActivity());
		gps.startLocating();
	}
	
	private void searchNormal(){
		showLoading(true, null);
		loadData();
	}

	private void loadData() {
		showNoItemsOnList(false);
		Milog.d("Voy a pedir la pag: "+listViewNextPageToAsk);
		// Asks for page listViewNextPageToAsk of ITEMS_BY_PAGE items in the device language; this
		// fragment gets the answer as the LapListListener.
		Lap.loadLapListAsync(getActivity().getApplication(), app.volleyWPClient,  ITEMS_BY_PAGE,
				listViewNextPageToAsk, app.deviceLang, this);
	}


	@Override
	public void onLapListLoad(ArrayList<Lap> listItems) {
		// A null reply is ignored: the counter does not advance and the loading panel is left as
		// it was.
		if (listItems != null) {
			Milog.d("Numero de elementos devueltos: " + listItems.size());
			// The first page, or no adapter yet, builds a new adapter, which also reads the
			// current filter preferences; an empty first page shows the no-items panel.
			if (adapter == null || listViewNextPageToAsk == START_PAGE) {
				adapter = new EndlessAdapter(getActivity(), R.layout.trails__trail_list_item, listItems);
				listView.setAdapter(adapter);
				listView.setListener(this);
				listView.setLoadingView(panelCargandoListView);
				if (listItems.size() == 0) {
					showNoItemsOnList(true);
				}
			} else {
				if (listItems.size() > 0) {
					listView.hideFooterView();					
					// ArrayAdapter.addAll exists only from API 11, so older devices add the items
					// one at a time.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				        adapter.addAll(listItems);
				    } else {
				    	for (Lap obj : listItems){
				    		adapter.add(obj);
				    	}
				    }
					adapter.notifyDataSetChanged();
					listView.setLoading(false);					
				} else {
					// An empty later page, such as the one after a last page of exactly 20 items,
					// only hides the loading panel.
					showLoading(false,null);
				}
			}
			// E.g. 20 items returned may mean more pages follow, so loading more stays on; 7 items
			// turns it off and the list asks for no further pages.
			if (listItems.size() < ITEMS_BY_PAGE) {
				listView.loadMoreItems = false; // Asi el listview ya no pide mas elementos.
			} else {
				listView.loadMoreItems = true;
			}
			// Advances even after an empty reply, since the page has been answered.
			listViewNextPageToAsk++;
		}
	}

	@Override
	public void onLapListLoadError(String error) {
		// On error the counter is not advanced, so a later request asks for the same page again.
		showLoading(false, null);
		showPanelError(true);
	}
	
	@Override
	public void onListViewRequestLoadData() {
		// Called by the list view through EndlessListViewListener for the next page, using the
		// page number left by the last reply.
		Milog.d("INVOCADO onListViewRequestLoadData... Pagina actual: " + listViewNextPageToAsk);
		loadData();
	}
	
	private void showLoading(boolean show, String textToShow){
		if (show) {
			panelCargandoListView.setVisibility(View.VISIBLE);
		} else {
			panelCargandoListView.setVisibility(View.GONE);
		}
		// Non-empty text shows the label over a dark translucent backdrop; null or empty text
		// hides the label and makes the panel transparent.
		if (textToShow != null && !textToShow.equals("")) {
			lblCargando.setVisibility(View.VISIBLE);
			lblCargando.setText(textToShow);
			panelCargandoListView.setBackgroundColor(AppColor.getColor(getActivity(), R.color.gris_oscuro_80_alpha));
		} else {
			lblCargando.setVisibility(View.GONE);
			panelCargandoListView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	private void showNoItemsOnList(boolean show) {
		if (show) {
			panelNoHayElementos.setVisibility(View.VISIBLE);
		} else {
			panelNoHayElementos.setVisibility(View.GONE);
		}
	}

	private void showPanelError(boolean show) {
		if (show) {
			panelError.setVisibility(View.VISIBLE);
		} else {
			panelError.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Milog.d("On activity result, requestCode: "+requestCode);
		if (requestCode == REQUEST_CODE_OPEN_LAP_DETAIL) {
			if (adapter != null) { // Para que se refresque el icono de la nube del listado por si acaso.			
				// Redrawing runs getView again, which repeats the install check for each visible
				// row.
				adapter.notifyDataSetChanged();
			}
		} else if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
			search();
		}
	}
	
	
	// --- InstallServiceManager.InstallServiceListener --- //
	
	@Override
	public void onInstallTaskStarted(InstallQueueItem task) {
		Milog.d("onInstallTaskStarted");
	}

	@Override
	public void onInstallTaskFinished(InstallQueueItem task) {
		Milog.d("onInstallTaskFinished");
		// Redrawing rows makes the queue and install check in getView update that lap's buttons.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onInstallTaskError(InstallQueueItem task, String message) {
		Milog.d("onInstallTaskError");
		// On error the rows are also redrawn, so a lap that has left the queue shows its buttons
		// again.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	// ----------------- //
	private class EndlessAdapter extends ArrayAdapter<Lap> {
		int layoutId;
		boolean showOnlyInstalledTrails = false;
		boolean isAGeoSearch = false;
		/**
		 * Format string with one placeholder, filled with the formatted distance to the user.
		 */
		String stringA_X_DeDistancia = "";
		LayoutInflater mInflater;
			
		public EndlessAdapter(Context ctx, int layoutId, List<Lap> itemList) {
			super(ctx, layoutId, itemList);
			this.layoutId = layoutId;
			showOnlyInstalledTrails = app.preferences.getBoolean(app.FILTER_KEY_LAP_SHOW_ONLY_INSTALLED, false);
			isAGeoSearch = app.preferences.getBoolean(app.FILTER_KEY_LAP_ACTIVATE_RADIO_SEARCH, false);
			stringA_X_DeDistancia = getString(R.string.routes_a_x_de_distancia);
			mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final ViewHolder holder;
			// Inflates a row only when there is no view to reuse, caching its child views in a
			// ViewHolder stored as the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(layoutId,null);
				holder.lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
				holder.btnDownload = (ImageButton) convertView.findViewById(R.id.btnDownload);
				holder.btnDelete = (ImageButton) convertView.findViewById(R.id.btnDelete);
				holder.lblMatricula = (TextView) convertView.findViewById(R.id.lblMatricula);
				holder.lblLongitud = (TextView) convertView.findViewById(R.id.lblLongitud);
				holder.lblDesnivelPos = (TextView) convertView.findViewById(R.id.lblDesnivelPos);
				holder.lblDesnivelNeg = (TextView) convertView.findViewById(R.id.lblDesnivelNeg);
				holder.lblOrigen = (TextView) convertView.findViewById(R.id.lblOrigen);
				holder.lblDestino = (TextView) convertView.findViewById(R.id.lblDestino);
				holder.panelDistanciaHastaUsuario = (LinearLayout) convertView.findViewById(R.id.fila3);
				holder.lblDistancia = (TextView) convertView.findViewById(R.id.lblDistance);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final Lap lap = getItem(position);
			// Records which lap this possibly recycled row now shows, so that late install check
			// callbacks can be matched against it.
			holder.idLap = lap.id;
			holder.lblTitle.setText(Html.fromHtml(lap.title), TextView.BufferType.SPANNABLE); 
			if (lap.matricula != null) {
				holder.lblMatricula.setText(Html.fromHtml(lap.matricula), TextView.BufferType.SPANNABLE);
			} else {
				holder.lblMatricula.setText("-");
			}
			String lonForm = Util.getStringWithDistanceFormatted(lap.longitud);
			holder.lblLongitud.setText(lonForm);
			// The cast truncates, e.g. a rise of 123.9 is shown as "+123 m.".
			holder.lblDesnivelPos.setText("+" + (int)lap.desnivelPositivo + " m.");
			holder.lblDesnivelNeg.setText("-" + (int)lap.desnivelNegativo + " m.");
			if (lap.origen != null) {
				holder.lblOrigen.setText(Html.fromHtml(lap.origen), TextView.BufferType.SPANNABLE);
			} else {
				holder.lblOrigen.setText("-");
			}
			if (lap.destino != null) {
				holder.lblDestino.setText(Html.fromHtml(lap.destino), TextView.BufferType.SPANNABLE);
			} else {
				holder.lblDestino.setText("-");
			}
			
			// -- Distancia hasta el usuario / desactivado --
			
			if (showOnlyInstalledTrails) {
				holder.panelDistanciaHastaUsuario.setVisibility(View.GONE);
			} else {
				if (isAGeoSearch) {
					holder.panelDistanciaHastaUsuario.setVisibility(View.VISIBLE);
					if (lap.distanciaUsuarioMetros < 0) {
						holder.lblDistancia.setText("-");
					} else {
						String strDistanceFormat = Util.getStringWithDistanceFormatted(lap.distanciaUsuarioMetros);
						holder.lblDistancia.setText(String.format(stringA_X_DeDistancia, strDistanceFormat));
					}
				} else {
					holder.panelDistanciaHastaUsuario.setVisibility(View.GONE);
				}
			}
			
			// -- Icono de descarga/instalación on the fly --
			
			// Inicialmente los botones están ocultos
			holder.btnDelete.setVisibility(View.INVISIBLE);
			// Both buttons start hidden on every bind, so a recycled row never keeps the button of
			// the lap it showed before.
			holder.btnDownload.setVisibility(View.INVISIBLE);
			
			// A lap waiting in the install queue shows neither button until an install event
			// redraws the row.
			if(app.installServiceManager.isTrailOnQueue(lap.id)) {
				// Estaba en la cola, los botones siguen ocultos.
				holder.btnDelete.setVisibility(View.INVISIBLE);
				holder.btnDownload.setVisibility(View.INVISIBLE);
			} else {
				
				// The check finishes after the row may have been recycled: a reply counts only
				// while the row still shows the lap it was asked for.
				Lap.checkIfLapIsInstalledAsync(lap.id, app, new Lap.LapInstallCheckerListener() {					
					@Override
					public void isLapInstalled(String idTrail, boolean installed) {
						if (idTrail.equals(holder.idLap)) {
							if (installed) {
								holder.btnDelete.setVisibility(View.VISIBLE);
								holder.btnDownload.setVisibility(View.INVISIBLE);
								// Click listeners are set again on each answer, so each one
								// captures the lap that is now bound to the row.
								holder.btnDelete.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(getActivity(), LapUninstallActivity.class);
										intent.putExtra(LapUninstallActivity.PARAM_KEY_ID_TRAIL_TO_UNINSTALL, lap.id);
										intent.putExtra(LapUninstallActivity.PARAM_KEY_TITLE_TRAIL_TO_UNINSTALL, lap.title);
										// The uninstall screen is started with its own request
										// code, which onActivityResult does not handle; the row
										// changes once install events arrive.
										startActivityForResult(intent, LapUninstallActivity.REQUEST_CODE_TRAIL_ADDED_TO_UNINSTALL_QUEUE);								
									}
								});
							} else {
								holder.btnDownload.setVisibility(View.VISIBLE);
								holder.btnDelete.setVisibility(View.INVISIBLE);
								holder.btnDownload.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(getActivity(), LapDownloadActivity.class);
										intent.putExtra(LapDownloadActivity.PARAM_KEY_ID_LAP_TO_DOWNLOAD, lap.id);
										intent.putExtra(LapDownloadActivity.PARAM_KEY_TITLE_LAP_TO_DOWNLOAD, lap.title);
										startActivityForResult(intent, LapDownloadActivity.REQUEST_CODE_LAP_ADDED_TO_INSTALL_QUEUE);								
									}
								});
							}
						}
					}
				});
			}
			return convertView;
		}	
		
		/**
		 * Caches one row's child views, plus the id of the lap the row currently shows.
		 */
		public class ViewHolder {
			String idLap;
			TextView lblTitle;
			ImageButton btnDownload;
			ImageButton btnDelete;
			TextView lblMatricula;
			TextView lblLongitud;
			TextView lblDesnivelPos;
			TextView lblDesnivelNeg;
			TextView lblOrigen;
			TextView lblDestino;
			LinearLayout panelDistanciaHastaUsuario;
			TextView lblDistancia;
		}
	}
}
