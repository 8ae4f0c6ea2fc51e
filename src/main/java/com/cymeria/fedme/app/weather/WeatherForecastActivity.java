/*
 * Shows a multi-day weather forecast for the city whose id arrives in the launching Intent.
 * onCreate reads that id, then captureControls binds the views, initForm picks the language code,
 * fills the day-count spinner and starts a first load, and listenEvents wires the navigation menu,
 * the spinner and the web button. loadData asks Weather.weatherForecastByCityID for the selected
 * number of days, and its callback fills the place label, the ForecastAdapter list and the
 * incomplete-info banner. A reply is only used when its captured day count still matches
 * currentSelNumberOfDays, and currentPlace, set by an accepted reply, is what the web button
 * needs.
 */
package com.cymeria.fedme.app.weather;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.model.Weather;
import com.cymeria.fedme.app.common.ui.custom_widgets.IconizedPopupMenu;
import com.cymeria.fedme.app.emergency.EmergencySelectorActivity;
import com.cymeria.fedme.app.home.HomeActivity;
import com.cymeria.fedme.app.info.InfoActivity;
import com.cymeria.fedme.app.my_profile.MyProfileActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class WeatherForecastActivity extends Activity {
    /**
     * Extra key for the city id that onCreate reads into currentCityId and that every forecast
     * request sends.
     */
    public static final String PARAM_KEY_CITY_ID = "param_key_city_id";

    MainApp app;

    /**
     * Language sent with each forecast request: "en" by default, switched to "sp" by initForm when
     * the device language is "es".
     */
    String langCode = "en";
    String currentCityId;
    /**
     * Null until a forecast reply is accepted; while null the web button does nothing.
     */
    Weather.Place currentPlace;

    /**
     * Day count for the newest request and the value replies are checked against; 3 when extras
     * are present, otherwise 0 until the spinner sets it.
     */
    int currentSelNumberOfDays;

    ImageButton navBarBackButton;
    ImageView navBarLogo;
    TextView navBarTitle;
    ImageButton navBarMenuButton;
    TextView lblPlace;
    Spinner spinnerDays;
    Button btnForecastWeb;
    RelativeLayout panelCargandoListView;
    ListView listView;
    /**
     * Replaced by a new instance on every accepted reply rather than updated in place.
     */
    ForecastAdapter adapter;
    ArrayAdapter<NumDaysItem> numDaysAdapter;

    RelativeLayout panelInfoIncompleta;
    TextView lblInfoIncompleta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Animación coordinada con el finish del Activity al apretar boton Back del Sistema
        overridePendingTransition(R.anim.anim_push_enter, R.anim.anim_push_exit);

        setContentView(R.layout.weather__weather_forecast_activity_layout);

        // Without extras, currentCityId stays null and the first request goes out with that null
        // id.
        Bundle params = getIntent().getExtras();
        if (params != null) {
            this.currentCityId = params.getString(PARAM_KEY_CITY_ID);
            currentSelNumberOfDays = 3;
        }

        // Must be set before initForm, which reads app.deviceLang and whose loadData uses the
        // app's client and API key.
        app = (MainApp) getApplication();

        captureControls();
        initForm();
        listenEvents();
    }

    @Override
    public void finish() {
        super.finish();

        //Animación coordinada con la recuperacion del foco e Activity anterior
        overridePendingTransition(R.anim.anim_pop_enter, R.anim.anim_pop_exit);
    }

    private void captureControls() {
        navBarBackButton = (ImageButton) findViewById(R.id.navBarBackButton);
        navBarLogo = (ImageView) findViewById(R.id.navBarLogo);
        navBarTitle = (TextView) findViewById(R.id.navBarTitle);
        navBarMenuButton = (ImageButton) findViewById(R.id.navBarMenuButton);
        listView = (ListView) findViewById(R.id.listView);
        panelCargandoListView = (RelativeLayout) findViewById(R.id.panelCargandoListView);
        lblPlace = (TextView) findViewById(R.id.lblPlace);
        spinnerDays = (Spinner) findViewById(R.id.spinnerDays);
        btnForecastWeb = (Button) findViewById(R.id.btnForecastWeb);
        panelInfoIncompleta = (RelativeLayout) findViewById(R.id.panelInfoIncompleta);
        lblInfoIncompleta = (TextView) findViewById(R.id.lblInfoIncompleta);
    }

    private void initForm() {
        if (app.deviceLang.equals("es")) {
            langCode = "sp";
        }

        // Hidden first so the banner only appears once a reply returns fewer days than were asked
        // for.
        showIncompleteInfoPanel(false, null);
        loadSpinnerDays();
        loadData();
    }

    //Registra los listeners de los controles
    private void listenEvents() {
        //Listener del botón de volver atrás del Activity
        navBarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeatherForecastActivity.this.finish();
            }
        });

        //Listener del botón del menu
        navBarMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IconizedPopupMenu popup = new IconizedPopupMenu(WeatherForecastActivity.this, navBarMenuButton);
                MenuInflater minflater = popup.getMenuInflater();
                minflater.inflate(R.menu.alert_list_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new IconizedPopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent intent = null;
                        switch (item.getItemId()) {
                            case R.id.home:
                                intent = new Intent(WeatherForecastActivity.this, HomeActivity.class);
                                // With CLEAR_TOP, an existing HomeActivity in the task is brought
                                // forward and the activities above it, this one included, are
                                // closed instead of stacking another copy.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                break;
                            case R.id.emergency:
                                intent = new Intent(WeatherForecastActivity.this, EmergencySelectorActivity.class);
                                startActivity(intent);
                                break;
                            case R.id.my_profile:
                                intent = new Intent(WeatherForecastActivity.this, MyProfileActivity.class);
                                startActivity(intent);
                                break;
                            case R.id.about:
                                intent = new Intent(WeatherForecastActivity.this, InfoActivity.class);
                                startActivity(intent);
                                break;
                        }
                        return false;
                    }
                });

                popup.show(); //showing popup menu
            }
        });

        spinnerDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i follows the list built in loadSpinnerDays, so 0 gives 3 days, 1 gives
                // 7 and 2 gives 14.
                NumDaysItem itemSel = numDaysAdapter.getItem(i);
                // Each new selection starts a new request; only the response for the selection
                // now showing is taken (see loadData).
                currentSelNumberOfDays = itemSel.numDays;
                loadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        btnForecastWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any reply has been accepted there is no city to link to, so the tap is
                // ignored.
                if (currentPlace != null) {
                    // The page address is built from the cityId of the place in the last accepted
                    // reply, not from currentCityId.
                    String url = "http://openweathermap.org/city/" + currentPlace.cityId + "#forecast";
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // With no app able to open the link, startActivity throws
                    // ActivityNotFoundException, which is caught and nothing is shown.
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        //TODO informar de que no es posible mostrar la web.
                    }
                }
            }
        });
    }

    /**
     * Builds the fixed 3, 7 and 14 day choices; each label comes from NumDaysItem.toString.
     */
    private void loadSpinnerDays(){
        NumDaysItem item1 = new NumDaysItem();
        item1.numDays = 3;
        NumDaysItem item2 = new NumDaysItem();
        item2.numDays = 7;
        NumDaysItem item3 = new NumDaysItem();
        item3.numDays = 14;

        ArrayList<NumDaysItem> itemList = new ArrayList<NumDaysItem>();
        itemList.add(item1);
        itemList.add(item2);
        itemList.add(item3);

        numDaysAdapter =
                new ArrayAdapter<NumDaysItem>(this,
                        android.R.layout.simple_spinner_item, itemList);
        // Specify the layout to use when the list of choices appears
        numDaysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerDays.setAdapter(numDaysAdapter);
        // Index 0 is 3 days, matching the default count set in onCreate.
        spinnerDays.setSelection(0);
    }

    /**
     * Shows the loading panel and requests the forecast for currentCityId and the selected count;
     * the callbacks run the view updates and hide the panel again.
     */
    private void loadData() {
        showLoadingForecast(true);
        // Captured copy of the count at request time; a callback compares it with the current
        // field to tell whether the user has since picked another count.
        final int numDays = this.currentSelNumberOfDays;
        Weather.weatherForecastByCityID(app.volleyOWMClient, app.OPENWEATHERMAP_API_KEY, this.currentCityId,
                this.currentSelNumberOfDays, this.langCode, new Weather.WeatherForecastByCityIDListener() {
                    @Override
                    public void onWeatherForecastByCityIDLoad(Weather.Place place, ArrayList<Weather.DaylyForecastWeatherInfo> weatherForecastInfoList, int requestedNumDays) {
                        // A reply for a day count that is no longer selected is dropped.
                        if (numDays != currentSelNumberOfDays) return;
                        // Label shows, for example, "Madrid, Spain" when the reply carries that
                        // city and country name.
                        String placeString = place.cityName + ", " + place.countryName;
                        lblPlace.setText(placeString);
                        currentPlace = place;
                        // The list may be null here; ForecastAdapter.getCount then returns 0, so
                        // the list shows empty.
                        adapter = new ForecastAdapter(WeatherForecastActivity.this, R.layout.weather__weather_forecast_list_item, weatherForecastInfoList);
                        listView.setAdapter(adapter);

                        // A null list leaves the banner as it was from the previous reply.
                        if (weatherForecastInfoList != null) {
                            // For example, 14 days requested and 7 returned fills the message with
                            // 14 and 7 and shows the banner; 7 or more returned for a request of 7
                            // hides it.
                            if (weatherForecastInfoList.size() < requestedNumDays) {
                                String txt = String.format(getString(R.string.meteo_info_no_disponible_para_x_dias_se_mostraran_x_dias), requestedNumDays, weatherForecastInfoList.size());
                                showIncompleteInfoPanel(true, txt);
                            } else showIncompleteInfoPanel(false, null);
                        }

                        // Reached on every accepted reply, so the loading panel is hidden whether
                        // or not the list was null.
                        showLoadingForecast(false);
                    }

                    @Override
                    public void onWeatherForecastByCityIDError(String errorDesc) {
                        // A stale error is dropped, leaving the loading panel visible for the
                        // newer request still pending; an accepted error hides the panel and keeps
                        // whatever list was shown before.
                        if (numDays != currentSelNumberOfDays) return;
                        showLoadingForecast(false); //TODO informar error
                    }
                });
    }

    /**
     * VISIBLE or GONE; GONE also frees the space the panel took in the layout.
     */
    private void showLoadingForecast(boolean show) {
        if (show)
            panelCargandoListView.setVisibility(View.VISIBLE);
        else panelCargandoListView.setVisibility(View.GONE);
    }

    /**
     * The text is only applied when showing; hiding leaves the old text in the label.
     */
    private void showIncompleteInfoPanel(boolean show, String text) {
        if (show) {
            panelInfoIncompleta.setVisibility(View.VISIBLE);
            lblInfoIncompleta.setText(text);
        } else panelInfoIncompleta.setVisibility(View.GONE);
    }


    /**
     * Renders one row per forecast day; the label strings below are read once per adapter instance
     * from the activity's resources.
     */
    private class ForecastAdapter extends ArrayAdapter<Weather.DaylyForecastWeatherInfo> {

        List<Weather.DaylyForecastWeatherInfo> itemList;
        int layoutId;
        LayoutInflater mInflater;

        String dia = getString(R.string.meteo_dia);
        String noche = getString(R.string.meteo_noche);
        String manana = getString(R.string.meteo_manana);
        String tarde = getString(R.string.meteo_tarde);
        String min = getString(R.string.meteo_min);
        String max = getString(R.string.meteo_max);
        String humedad = getString(R.string.meteo_humedad);
        String viento = getString(R.string.meteo_viento);
        String presion = getString(R.string.meteo_presion);

        /**
         * The list is also kept in itemList so getCount can answer 0 for a null list.
         */
        public ForecastAdapter(Context context, int layoutResourceId, List<Weather.DaylyForecastWeatherInfo> itemList) {
            super(context, layoutResourceId, itemList);
            this.itemList = itemList;
            this.layoutId = layoutResourceId;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (itemList != null)
                return itemList.size();
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its views are looked up once, and
            // reused rows take them back from the ViewHolder stored in the tag.
            if (convertView == null) {
                holder = new ViewHolder();

                // Inflated without a parent, so layout parameters on the item's root are not
                // applied from a parent here.
                convertView = mInflater.inflate(layoutId, null);
                holder.lblDateTime = (TextView) convertView.findViewById(R.id.lblDateTime);
                holder.imageViewWeather = (ImageView) convertView.findViewById(R.id.imageViewWeather);
                holder.lblWeatherMain = (TextView) convertView.findViewById(R.id.lblWeatherTextMain);
                holder.lblTempsDayNight = (TextView) convertView.findViewById(R.id.lblTempsDayNight);
                holder.lblTempsMornEve = (TextView) convertView.findViewById(R.id.lblTempsMornEve);
                holder.lblTempsMinMax = (TextView) convertView.findViewById(R.id.lblTempsMinMax);
                holder.lblHumidity = (TextView) convertView.findViewById(R.id.lblHumidity);
                holder.lblWindSpeed = (TextView) convertView.findViewById(R.id.lblWindSpeed);
                holder.lblPressure = (TextView) convertView.findViewById(R.id.lblPressure);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each field below is overwritten for the item at this position, so a recycled row
            // shows none of its previous day's values.
            Weather.DaylyForecastWeatherInfo item = getItem(position);
            holder.lblDateTime.setText(item.getFormattedRelativeDate(WeatherForecastActivity.this));
            holder.lblWeatherMain.setText(item.weatherDescription);

            // The icon address is the server URL plus "/img/w/" plus the icon name from the reply;
            // Picasso loads it into the row's ImageView.
            String urlIcon = app.OPENWEATHERMAP_SERVER_URL + "/img/w/" + item.weatherIcon;
            Picasso.with(WeatherForecastActivity.this).load(urlIcon).into(holder.imageViewWeather);

            // Values are joined as received with fixed unit text, so tempDay 20.5 and tempNight
            // 11.0 give the meteo_dia label, " 20.5°C / ", the meteo_noche label and " 11.0°C".
            String cadTempDayNight = dia + " " + item.tempDay + "\u00b0C / " + noche + " " + item.tempNight + "\u00b0C";
            holder.lblTempsDayNight.setText(cadTempDayNight);

            String cadTempMornEve = manana + " " + item.tempMorning + "\u00b0C / " + tarde + " " + item.tempEvening + "\u00b0C";
            holder.lblTempsMornEve.setText(cadTempMornEve);

            String cadTempMinMax = min + " " + item.tempMin + "\u00b0C / " + max + " " + item.tempMax + "\u00b0C";
            holder.lblTempsMinMax.setText(cadTempMinMax);

            // Humidity, wind speed and pressure get "%", " m/s" and " mmHg" appended with no unit
            // conversion in this code.
            String cadHumidity = humedad + " " + item.humidity + "%";
            holder.lblHumidity.setText(cadHumidity);

            String cadWindSpeed = viento + " " + item.windSpeed + " m/s";
            holder.lblWindSpeed.setText(cadWindSpeed);

            String cadPressure = presion + " " + item.pressure + " mmHg";
            holder.lblPressure.setText(cadPressure);

            return convertView;
        }

        /**
         * Holds the looked-up row views so recycled rows skip the findViewById calls.
         */
        public class ViewHolder {
            TextView lblDateTime;
            ImageView imageViewWeather;
            TextView lblWeatherMain;
            TextView lblTempsDayNight;
            TextView lblTempsMornEve;
            TextView lblTempsMinMax;
            TextView lblHumidity;
            TextView lblWindSpeed;
            TextView lblPressure;
        }
    }

    /**
     * Spinner entry pairing a day count with its display text; ArrayAdapter shows whatever
     * toString returns.
     */
    private class NumDaysItem {
        public int numDays;
        private String strDias;

        private NumDaysItem() {
            // The suffix comes from the activity's resources when the item is created, which
            // loadSpinnerDays does after onCreate has started.
            strDias = getString(R.string.meteo_dias);
        }

        @Override
        public String toString() {
            // For example, numDays 14 shows as "14 " followed by the meteo_dias string.
            return numDays + " " + strDias;
        }
    }
}
