package com.cymeria.fedme.app.alerts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.model.Alert;
import com.cymeria.fedme.app.common.model.AlertCategoryTerm;
import com.cymeria.fedme.app.common.ui.custom_widgets.EndlessVerticalListView;
import com.cymeria.fedme.app.common.ui.custom_widgets.IconizedPopupMenu;
import com.cymeria.fedme.app.common.ui.custom_widgets.LinkifiedTextView;
import com.cymeria.fedme.app.emergency.EmergencySelectorActivity;
import com.cymeria.fedme.app.home.HomeActivity;
import com.cymeria.fedme.app.info.InfoActivity;
import com.cymeria.fedme.app.my_profile.MyProfileActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Paged list of alerts with a category filter. The activity fetches pages itself and receives the
 * results through Alert.AlertListListener. The list asks for more rows through
 * EndlessListViewListener.
 */
public class AlertsListActivity extends Activity
		implements EndlessVerticalListView.EndlessListViewListener, Alert.AlertListListener {

	//ListView
	EndlessAdapter adapter;

	//ImageButtons navigation bar
	ImageButton navBarBackButton, navBarMenuButton;

	//Controles
	EndlessVerticalListView listView;
	RelativeLayout panelCargandoListView, panelError;
	TextView navBarTitle;
	ImageView navBarLogo;
	Spinner spinnerCategories;
	ArrayAdapter<AlertCategoryTerm> categoriesAdapter;
	String currentSelCategory;
	ProgressBar progressBarCategories;
	
	//Constantes
	public static final int ITEMS_BY_PAGE = 20;
	public static final int START_PAGE = 1;

	//Control de paginas
	int listViewNextPageToAsk = START_PAGE;

	//MainApp
	MainApp app;
	
	//Ultima fecha de aviso leida
	long lastReadDate;
	
	//Indica si ya se inicializo el spinner, util para controlar el OnItemSelected
	boolean spinnerInitialized = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This entry animation pairs with the pop animation that finish() applies on exit.
		overridePendingTransition(R.anim.anim_push_enter, R.anim.anim_push_exit);
		setContentView(R.layout.alerts__alert_list_activity_layout);

				
		//MainApp
		app = (MainApp) this.getApplication();

		captureControls();
		initForm();
		listenEvents();
	}

	@Override
	public void finish() {
		super.finish();
		// This must run after super.finish() to replace the default exit transition.
		overridePendingTransition(R.anim.anim_pop_enter, R.anim.anim_pop_exit);
	}
	
	/**
	 * Captura controles
	 */
	private void captureControls() {
		navBarBackButton = (ImageButton) findViewById(R.id.navBarBackButton);
		navBarLogo = (ImageView) findViewById(R.id.navBarLogo);
		navBarTitle = (TextView) findViewById(R.id.navBarTitle);
		navBarMenuButton = (ImageButton) findViewById(R.id.navBarMenuButton);
		
		listView = (EndlessVerticalListView) findViewById(R.id.listView);
		panelCargandoListView = (RelativeLayout) findViewById(R.id.panelCargandoListView);
		panelError = (RelativeLayout) findViewById(R.id.panelError);

		spinnerCategories = (Spinner) findViewById(R.id.spinnerCategories);
		
		progressBarCategories = (ProgressBar) findViewById(R.id.progressBarCategories);
		
	}

	/**
	 * Inicialización del formulario
	 */
	private void initForm() {
		//Ocultamos los paneles de error
		showPanelError(false);
				
		//Cargamos la lista de alertas
		loadData();

		//Lista de categorias
		showLoadingCategories(true);
		
		//Fecha última lectura
		lastReadDate = app.preferences.getLong(app.KEY_LAST_DATE_ALERT_ITEM_READ, -1);
	}

	/**
	 * Listener de eventos
	 */
	private void listenEvents() {
		//---- Botones de navegación
		navBarBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		navBarMenuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				IconizedPopupMenu popup = new IconizedPopupMenu(AlertsListActivity.this, navBarMenuButton);
			    popup.getMenuInflater().inflate(R.menu.alert_list_menu, popup.getMenu());
			    
				popup.setOnMenuItemClickListener(new IconizedPopupMenu.OnMenuItemClickListener() {
				    @Override
				    public boolean onMenuItemClick(MenuItem item) {
				    	
				    	switch (item.getItemId()) {
				    	
						case R.id.home:
							Intent intent = new Intent(AlertsListActivity.this, HomeActivity.class);
							//Limpiar stack, borrar actividades existentes
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							break;
							
						case R.id.emergency:
							Intent intentEmergency = new Intent(AlertsListActivity.this, EmergencySelectorActivity.class);
							startActivity(intentEmergency);
							break;
							
						case R.id.my_profile:
							Intent intentMyProfile = new Intent(AlertsListActivity.this, MyProfileActivity.class);
							startActivity(intentMyProfile);
							break;
							
						case R.id.about:
							Intent intentAbout = new Intent(AlertsListActivity.this, InfoActivity.class);
							startActivity(intentAbout);
							break;

						default:
							break;
						}
				    	
				        // Returning false leaves the click unconsumed after navigation has already
				        // started.
				        return false;
				    }
				});
				popup.show();
			}
		});
		
		//---- Listener de ListView
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				Alert alertSel = adapter.getItem(index);

				//Si la alerta tiene URL, se abre en el navegador web
				if (alertSel.url != null) {
					
					//En el caso de que sea un enlace http, se abre el navegador default
					String url = alertSel.url;

					//Si no disponemos de los http
					if (!url.startsWith("http://") && !url.startsWith("https://")) {
						// A bare host name gets a scheme so that ACTION_VIEW resolves to a web
						// browser.
						url = "http://" + url;
					}

					Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(url));

					//Si no hay una app, no hacemos nada
					try {
						startActivity(browserIntent);
					} catch (ActivityNotFoundException e) {
					}

				}
			}
		});
		
		
		//---- Listener de Spinner de categorias
		spinnerCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				
				// Setting the adapter in loadSpinnerCategories fires one selection callback for
				// index 0. That first call only sets the flag, so the first page, which is already
				// loading, is not requested a second time.
				if (spinnerInitialized) {
					AlertCategoryTerm catSel = categoriesAdapter.getItem(index);
					currentSelCategory = catSel.termId;
					// Changing the category restarts paging. onAlertListLoad then sees START_PAGE
					// and replaces the whole list instead of appending to it; a page of the old
					// category still on its way is dropped by loadData's listener.
					listViewNextPageToAsk = START_PAGE;

					loadData();

					Milog.d("OnItemSelected de Spinner categories");
				}
				
				spinnerInitialized = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	
	/**
	 * Carga el spinner de categorias
	 */
	private void loadSpinnerCategories() {
		showLoadingCategories(true);
		AlertCategoryTerm.listAlertCategories(app.volleyWPClient, app.deviceLang, new AlertCategoryTerm.AlertCatsListListener() {
			
			@Override
			public void onAlertCatsListLoad(ArrayList<AlertCategoryTerm> alertCategories) {
				showLoadingCategories(false);
				
				//Añadimos una categoria de "Todas las categorias"
				AlertCategoryTerm first = new AlertCategoryTerm();
				first.name = getString(R.string.alertas_todas_las_categorias);
				// The "all categories" entry is inserted at index 0 with only its name set.
				// Selecting it sends whatever termId a fresh AlertCategoryTerm holds as the
				// filter.
				alertCategories.add(0, first);
				
				categoriesAdapter = new ArrayAdapter<AlertCategoryTerm>(AlertsListActivity.this, android.R.layout.simple_spinner_item, alertCategories);
				categoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									
				spinnerCategories.setAdapter(categoriesAdapter);
			}
			
			@Override
			public void onAlertCatsListError(String error) {
				showLoadingCategories(false);
			}
		});
	}
	
	/**
	 * Carga las alertas al ListView
	 */
	private void loadData() {
		Milog.d("Load data");

		//Mostramos el mensaje general de cargando
		showLoadingAlerts(true);

		//Ocultamos los paneles de error
		showPanelError(false);

		// The reply is taken only while the list still waits for this category and page: one that
		// comes back after another category was picked is dropped.
		final String category = currentSelCategory;
		final int page = listViewNextPageToAsk;
		Alert.listAlerts(app.volleyWPClient, currentSelCategory, ITEMS_BY_PAGE
				, listViewNextPageToAsk, app.deviceLang, new Alert.AlertListListener() {
			@Override
			public void onAlertListLoad(ArrayList<Alert> alerts) {
				if (page == listViewNextPageToAsk && TextUtils.equals(category, currentSelCategory))
					AlertsListActivity.this.onAlertListLoad(alerts);
			}

			@Override
			public void onAlertListError(String error) {
				if (page == listViewNextPageToAsk && TextUtils.equals(category, currentSelCategory))
					AlertsListActivity.this.onAlertListError(error);
			}
		});
	}	

	@Override
	public void onListViewRequestLoadData() {
		Milog.d("onListViewRequestLoadData");
		loadData();
	}

	//Override de Alert.AlertListListener
	@Override
	public void onAlertListLoad(ArrayList<Alert> alerts) {
		if (alerts != null) {
			//Almacenamos la fecha en la que se ha mostrado la alerta
			long unixTime = System.currentTimeMillis() / 1000L;
			Alert.saveDateLastShowItem(getApplication(), unixTime);

			Milog.d("Numero de elementos devueltos: " + alerts.size());
			Milog.d("Pagina devuelta: " + listViewNextPageToAsk);

			// A new adapter is built for the first load or for page one after a filter change. Any
			// other page is appended to the existing adapter.
			if ((adapter == null) || (listViewNextPageToAsk == START_PAGE)) {
				adapter = new EndlessAdapter(this, R.layout.alerts__alerts_list_item, alerts);

				//Se coloca el adaptador
				listView.setAdapter(adapter);

				//Asociamos la carga a la clase actual
				listView.setListener(this);

				//Vista de Cargando...
				listView.setLoadingView(panelCargandoListView);
				// A page asked for before the category changed is dropped, so the new list is not
				// left waiting for it.
				listView.setLoading(false);
				
				//Cargamos las categorias
				if (categoriesAdapter == null)
					loadSpinnerCategories();
			}
			else { //En el caso de estar paginando (listViewNextPageToAsk != START_PAGE)

				if (alerts.size() > 0) {
					//Escondemos indicador de carga
					listView.hideFooterView();

					// ArrayAdapter.addAll exists only from API 11, so older versions add the items
					// one at a time.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						adapter.addAll(alerts);
					}
					else {
						for (Alert obj : alerts) {
							adapter.add(obj);
						}
					}

					adapter.notifyDataSetChanged();

					listView.setLoading(false);
				}
				else {
					// An empty page during paging leaves the existing rows alone and only hides
					// the loading panel.
					showLoadingAlerts(false);
				}
			}
			// A page shorter than ITEMS_BY_PAGE is taken as the last one. For example, 20 per page
			// with 13 returned stops endless loading. Exactly 20 keeps it on, even if the next
			// page turns out empty.
			if (alerts.size() < ITEMS_BY_PAGE) {
				listView.loadMoreItems = false;
			}
			else {
				listView.loadMoreItems = true;
			}

			//next page
			listViewNextPageToAsk += 1;
		}

	}

	//Override de Alert.AlertListListener
	@Override
	public void onAlertListError(String error) {
		//Mostramos el panel de error
		showPanelError(true);

		//Quitamos el panel de carga
		showLoadingAlerts(false);
	}
	
	/**********************************
	 *          MOSTRAR
	 **********************************/
	private void showLoadingCategories(boolean show) {
		if (show) {
			progressBarCategories.setVisibility(View.VISIBLE);
		}
		else {
			progressBarCategories.setVisibility(View.GONE);
		}
	}
	
	private void showLoadingAlerts(boolean show) {
		if (show) {
			panelCargandoListView.setVisibility(View.VISIBLE);
		}
		else {
			panelCargandoListView.setVisibility(View.GONE);
		}
	}
	
	private void showPanelError(boolean show) {
		if (show) {
			panelError.setVisibility(View.VISIBLE);
		}
		else {
			panelError.setVisibility(View.GONE);
		}
	}

	/**
	 * Adapter whose count follows the list it was built with. Later pages are added to that same
	 * list through add or addAll.
	 */
	private class EndlessAdapter extends ArrayAdapter<Alert> {
		LayoutInflater mInflater;

		List<Alert> itemList;
		int layoutId;

		public EndlessAdapter(Context ctx, int layoutId, List<Alert> itemList) {
			super(ctx, layoutId, itemList);
			this.itemList = itemList;
			this.layoutId = layoutId;
			mInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// A null backing list is shown as an empty list.
			return (itemList != null ? itemList.size() : 0);
		}

		public class ViewHolder {
			TextView lblTitle;
			LinkifiedTextView lblDescription;
			TextView lblFechaPublicacion;
			TextView bubbleActualizacion;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are recycled. A new view is inflated only when none is offered, and the
			// ViewHolder saves repeated findViewById calls.
			if (convertView == null) {
				//Elementos
				holder = new ViewHolder();

				convertView = mInflater.inflate(layoutId, null);

				//Capturamos los controles
				holder.lblTitle = (TextView) convertView
						.findViewById(R.id.lblTitle);
				holder.lblDescription = (LinkifiedTextView) convertView
						.findViewById(R.id.lblDescription);
				holder.lblFechaPublicacion = (TextView) convertView
						.findViewById(R.id.lblPublishDate);
				holder.bubbleActualizacion = (TextView) convertView
						.findViewById(R.id.bubbleNew);

				//Guardamos el holder
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Alert item = getItem(position);

			//Titulo
			if (item.title != null && ! item.title.equals("") && ! item.title.equals("null")) {
				holder.lblTitle.setText(item.title);
			}
			else {
				holder.lblTitle.setText("-");
			}

			//Descripcion
			if (item.description != null && ! item.description.equals("") && ! item.description.equals("null")) {
				// The description is HTML. It is converted to spans so that LinkifiedTextView can
				// show formatting and links.
				holder.lblDescription.setText(Html.fromHtml(item.description), TextView.BufferType.SPANNABLE);
			}
			else {
				holder.lblDescription.setText("-");
			}

			//Fecha (relative)
			long timestampLong = item.postModified*1000;
			//Relative
			CharSequence chS = DateUtils.getRelativeTimeSpanString(timestampLong, new Date().getTime(), DateUtils.DAY_IN_MILLIS);
			holder.lblFechaPublicacion.setText(chS);

			//Control de si se muestra como leido o no
			if (lastReadDate != -1) {
				// The comparison is strict, so an alert modified in the same second as the last
				// read counts as already read.
				if (lastReadDate < item.postModified) {
					holder.bubbleActualizacion.setVisibility(View.VISIBLE);
					holder.lblTitle.setTypeface(holder.lblTitle.getTypeface(), Typeface.BOLD);
				}
				else {
					holder.bubbleActualizacion.setVisibility(View.GONE);
					holder.lblTitle.setTypeface(Typeface.create(holder.lblTitle.getTypeface(), Typeface.NORMAL));
				}
			}
			else {
				holder.bubbleActualizacion.setVisibility(View.VISIBLE);	

				holder.lblTitle.setTypeface(holder.lblTitle.getTypeface(), Typeface.BOLD);
			}

			return convertView;
		}

	}
}
