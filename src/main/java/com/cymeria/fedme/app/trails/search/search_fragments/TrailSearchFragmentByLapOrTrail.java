/*
 * Shows a search form for laps whose filters are free text, an optional radius, maximum length,
 * positive and negative ramp, estimated time, one itinerary and any number of interest aspects.
 * These filters are read from and written back to the app's shared preferences. onActivityCreated
 * runs three steps in a fixed order: captureControls binds the views, listenEvents attaches the
 * handlers, and initForm fills the controls from the stored values. initForm loads the itinerary
 * and aspect lists over the network only while their containers are still empty. Search copies
 * every control into preferences and asks the host LapSearchActivity to search; reset clears the
 * stored filters through the app and reruns initForm.
 */
package com.cymeria.fedme.app.trails.search.search_fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.model.AspectInterestTerm;
import com.cymeria.fedme.app.common.model.ItinerarioTerm;
import com.cymeria.fedme.app.common.ui.custom_widgets.CustomScrollView;
import com.cymeria.fedme.app.common.utils.Util;
import com.cymeria.fedme.app.trails.search.LapSearchActivity;

import java.util.ArrayList;

public class TrailSearchFragmentByLapOrTrail extends Fragment {

    /**
     * Application object that supplies the preferences, the filter keys, the default ranges and
     * the network client; it is set in onActivityCreated before captureControls, listenEvents and
     * initForm run.
     */
    MainApp app;

    CustomScrollView scrollView;
    ImageButton btnScrollDown;
    LinearLayout contentScroll;
    EditText tbSearchText;
    Button btnSearch;
    Button btnResetFilters;

    CheckBox checkBoxEnableRadioFilter;
    SeekBar seekBarRadio;
    TextView lblRadioMin;
    TextView lblRadioMax;
    TextView lblRadioSel;

    /**
     * Unit suffixes appended to numbers in every min, max and selected label; each starts with a
     * space, so 5 + strKms gives "5 Kms.".
     */
    String strKms = " Kms.";
    String strMetters = " m.";
    String strHours = " h.";

    /**
     * Root view kept from onCreateView; captureControls looks up every control inside it, so it
     * must be set before that step.
     */
    View fragmentView;

    /**
     * Filled at runtime with one RadioButton per itinerary; a child count of zero is what makes
     * initForm fetch the list.
     */
    RadioGroup radioGroupItinerariosSendero;
    ProgressBar progressBarItinerarios;

    /**
     * Holds the radius seek bar; it is shown or hidden together with lblRadioSel according to the
     * radius checkbox.
     */
    RelativeLayout panelBarraRadio;
    TextView lblLengthSel;
    TextView lblLengthMin;
    TextView lblLengthMax;
    SeekBar seekBarLength;
    TextView lblPositiveRampSel;
    TextView lblPositiveRampMin;
    TextView lblPositiveRampMax;
    SeekBar seekBarPositiveRamp;
    TextView lblNegativeRampSel;
    TextView lblNegativeRampMin;
    TextView lblNegativeRampMax;
    SeekBar seekBarNegativeRamp;
    TextView lblTimeSel;
    TextView lblTimeMin;
    TextView lblTimeMax;
    SeekBar seekBarTime;
    ProgressBar progressBarAspectosDeInteres;
    /**
     * Filled at runtime with one CheckBox per interest aspect, each tagged with its
     * AspectInterestTerm; an empty layout triggers the network load in initForm.
     */
    LinearLayout layoutAspectosDeInteres;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without attaching to the container, because the framework attaches the returned
        // view; the view is kept so later steps can find controls in it.
        fragmentView = inflater.inflate(R.layout.trails__trail_search_by_trail_fragment, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the host activity exists, so getApplication is available here; listenEvents
        // and initForm then rely on the fields that captureControls sets just before them.
        this.app = (MainApp) getActivity().getApplication();


        getArguments();

        captureControls();

        listenEvents();

        initForm();
    }


    /**
     * Binds each field to its view by id; it must run before listenEvents and initForm, which use
     * these fields. The ids for length, ramps and time differ from the field names, so match by id
     * when changing the layout.
     */
    private void captureControls(){
        this.tbSearchText = (EditText) fragmentView.findViewById(R.id.tbSearchText);
        this.btnSearch = (Button) fragmentView.findViewById(R.id.btnSearch);
        this.btnResetFilters = (Button) fragmentView.findViewById(R.id.btnReset);
        this.btnScrollDown = (ImageButton) fragmentView.findViewById(R.id.btnScrollDown);
        this.scrollView = (CustomScrollView) fragmentView.findViewById(R.id.scrollView);
        this.contentScroll = (LinearLayout) fragmentView.findViewById(R.id.contentScroll);
        this.panelBarraRadio = (RelativeLayout) fragmentView.findViewById(R.id.panelBarraRadio);
        this.checkBoxEnableRadioFilter = (CheckBox) fragmentView.findViewById(R.id.checkBoxEnableRadioFilter);
        this.seekBarRadio = (SeekBar) fragmentView.findViewById(R.id.seekBarRadio);
        this.lblRadioMin = (TextView) fragmentView.findViewById(R.id.lblRadioMin);
        this.lblRadioMax = (TextView) fragmentView.findViewById(R.id.lblRadioMax);
        this.lblRadioSel = (TextView) fragmentView.findViewById(R.id.lblRadioSel);
        this.progressBarItinerarios = (ProgressBar) fragmentView.findViewById(R.id.progressBarItinerarios);
        this.radioGroupItinerariosSendero = (RadioGroup) fragmentView.findViewById(R.id.radioGroupItinerarioSendero);
        this.lblLengthSel = (TextView) fragmentView.findViewById(R.id.lblLongitudSel);
        this.lblLengthMin = (TextView) fragmentView.findViewById(R.id.lblLongitudMin);
        this.lblLengthMax = (TextView) fragmentView.findViewById(R.id.lblLongitudMax);
        this.seekBarLength = (SeekBar) fragmentView.findViewById(R.id.seekBarLongitud);
        this.lblPositiveRampSel = (TextView) fragmentView.findViewById(R.id.lblDesnivelPosSel);
        this.lblPositiveRampMin = (TextView) fragmentView.findViewById(R.id.lblDesnivelPosMin);
        this.lblPositiveRampMax = (TextView) fragmentView.findViewById(R.id.lblDesnivelPosMax);
        this.seekBarPositiveRamp = (SeekBar) fragmentView.findViewById(R.id.seekBarDesnivelPos);
        this.lblNegativeRampSel = (TextView) fragmentView.findViewById(R.id.lblDesnivelNegSel);
        this.lblNegativeRampMin = (TextView) fragmentView.findViewById(R.id.lblDesnivelNegMin);
        this.lblNegativeRampMax = (TextView) fragmentView.findViewById(R.id.lblDesnivelNegMax);
        this.seekBarNegativeRamp = (SeekBar) fragmentView.findViewById(R.id.seekBarDesnivelNeg);
        this.lblTimeSel = (TextView) fragmentView.findViewById(R.id.lblTiempoEstimadoSel);
        this.lblTimeMin = (TextView) fragmentView.findViewById(R.id.lblTiempoEstimadoMin);
        this.lblTimeMax = (TextView) fragmentView.findViewById(R.id.lblTiempoEstimadoMax);
        this.seekBarTime = (SeekBar) fragmentView.findViewById(R.id.seekBarTiempoEstimado);
        this.progressBarAspectosDeInteres = (ProgressBar) fragmentView.findViewById(R.id.progressBarAspectosInteres);
        this.layoutAspectosDeInteres = (LinearLayout) fragmentView.findViewById(R.id.layoutAspectosInteres);
    }


    /**
     * Sets every control from the stored preferences and the app's default ranges; it runs at
     * start and again after a reset. When nothing is stored, numeric filters fall back to 0 and
     * the text to empty. The itinerary and aspect lists are fetched only while their containers
     * are empty; on later calls the existing buttons are only rechecked from preferences.
     */
    private void initForm(){
        boolean enableRadioSearch;
        int selectedRadioKms;
        int minRadio;
        int maxRadio;
        String searchText;
        int selectedLapLenght;
        int minLength;
        int maxLength;
        int selectedLapPositiveRamp;
        int minPosRamp;
        int maxPosRamp;
        int minNegRamp;
        int maxNegRamp;
        int selectedLapNegativeRamp;
        int minTime;
        int maxTime;
        int selectedLapTime;

        // The radius filter defaults to off; GONE hides the panel and its label so they take no
        // layout space.
        enableRadioSearch = app.preferences.getBoolean(app.FILTER_KEY_LAP_ACTIVATE_RADIO_SEARCH, false);
        if( enableRadioSearch ){
            this.panelBarraRadio.setVisibility(View.VISIBLE);
            this.lblRadioSel.setVisibility(View.VISIBLE);
        } else {
            this.panelBarraRadio.setVisibility(View.GONE);
            this.lblRadioSel.setVisibility(View.GONE);
        }


        // The stored radius goes straight into the bar's progress. Only the bar's max is set, so
        // its range starts at 0 and minRadio affects just the label text. For example, a max of 50
        // and a stored 10 show "10 Kms." with the thumb at one fifth.
        selectedRadioKms = app.preferences.getInt(app.FILTER_KEY_LAP_RADIO_SEARCH_KMS, 0);
        minRadio = app.DEFAULT_VALUE_MIN_RADIO_LAP_SEARCH_KMS;
        maxRadio = app.DEFAULT_VALUE_MAX_RADIO_LAP_SEARCH_KMS;

        this.lblRadioMin.setText(minRadio+strKms);
        this.lblRadioMax.setText(maxRadio+strKms);
        this.lblRadioSel.setText(selectedRadioKms+strKms);
        // setMax comes before setProgress because SeekBar clamps progress to the current max; a
        // stored value above the max is shown at the max.
        this.seekBarRadio.setMax(maxRadio);
        this.seekBarRadio.setProgress(selectedRadioKms);

        // The visibility was already set above, so the panel ends up right whether or not this
        // call fires the listener that listenEvents attached.
        this.checkBoxEnableRadioFilter.setChecked(enableRadioSearch);


        // Campo de búsqueda por texto libre:
        searchText = app.preferences.getString(app.FILTER_KEY_LAP_SEARCH_TEXT, "");
        tbSearchText.setText(searchText);



        // Barra del campo de longitud de etapa:
        selectedLapLenght = app.preferences.getInt(app.FILTER_KEY_LAP_MAX_LENGTH_KMS, 0);
        // Same pattern as the radius: the stored value goes into progress and the selected label,
        // and only the max bounds the bar.
        minLength = app.DEFAULT_VALUE_MIN_LENGTH_LAP;
        maxLength = app.DEFAULT_VALUE_MAX_LENGTH_LAP;
        this.lblLengthMin.setText(minLength+strKms);
        this.lblLengthMax.setText(maxLength+strKms);
        this.lblLengthSel.setText(selectedLapLenght+strKms);
        this.seekBarLength.setMax(maxLength);
        this.seekBarLength.setProgress(selectedLapLenght);


        // Barra de desnivel positivo de etapa:
        selectedLapPositiveRamp = app.preferences.getInt(app.FILTER_KEY_LAP_POS_RAMP, 0);
        minPosRamp = app.DEFAULT_VALUE_MIN_POS_RAMP_LAP;
        maxPosRamp = app.DEFAULT_VALUE_MAX_POS_RAMP_LAP;
        this.lblPositiveRampMin.setText(minPosRamp+strMetters);
        this.lblPositiveRampMax.setText(maxPosRamp+strMetters);
        this.lblPositiveRampSel.setText(selectedLapPositiveRamp+strMetters);
        this.seekBarPositiveRamp.setMax(maxPosRamp);
        this.seekBarPositiveRamp.setProgress(selectedLapPositiveRamp);


        // Barra de desnivel negativo de etapa:
        selectedLapNegativeRamp = app.preferences.getInt(app.FILTER_KEY_LAP_NEG_RAMP, 0);
        minNegRamp = app.DEFAULT_VALUE_MIN_NEG_RAMP_LAP;
        maxNegRamp = app.DEFAULT_VALUE_MAX_NEG_RAMP_LAP;
        this.lblNegativeRampMin.setText(minNegRamp+strMetters);
        this.lblNegativeRampMax.setText(maxNegRamp+strMetters);
        this.lblNegativeRampSel.setText(selectedLapNegativeRamp+strMetters);
        this.seekBarNegativeRamp.setMax(maxNegRamp);
        this.seekBarNegativeRamp.setProgress(selectedLapNegativeRamp);


        // Barra de tiempo estimado de etapa:
        selectedLapTime = app.preferences.getInt(app.FILTER_KEY_LAP_MAX_TIME_H, 0);
        minTime = app.DEFAULT_VALUE_MIN_TIME_LAP;
        maxTime = app.DEFAULT_VALUE_MAX_TIME_LAP;
        this.lblTimeMin.setText(minTime+strHours);
        this.lblTimeMax.setText(maxTime+strHours);
        this.lblTimeSel.setText(selectedLapTime+strHours);
        this.seekBarTime.setMax(maxTime);
        this.seekBarTime.setProgress(selectedLapTime);
        
        
        // An empty group means the list has never loaded, either on the first call or after an
        // earlier load failed or returned nothing, so it is fetched. Otherwise the existing
        // buttons are kept and only their checked state is refreshed.
        if( this.radioGroupItinerariosSendero.getChildCount() == 0 ){
            showLoadingItinerarios(true);

            // Loads asynchronously in the device language, and the form is usable before the
            // callback arrives. A search made in that time stores null for the itinerary, because
            // no button exists yet.
            ItinerarioTerm.listItinerarios(
                    app.volleyWPClient,
                    app.deviceLang,
                    new ItinerarioTerm.ItinerariosListListener() {
                @Override
                public void onItinerariosListLoad(ArrayList<ItinerarioTerm> itinerarios) {
                    // A reset during a pending request calls initForm again and starts a second
                    // request, because the group is still empty; clearing here stops the second
                    // response from adding a duplicate set.
                    radioGroupItinerariosSendero.removeAllViews();

                    // Read inside the callback rather than before the request, so a value stored
                    // while the list was loading is still used.
                    String tidItinerarioSel = app.preferences.getString(app.FILTER_KEY_LAP_ITINERARIO_SENDERO, null);

                    for( ItinerarioTerm iti : itinerarios ){
                        // The group's context: the fragment may have left its activity by now.
                        RadioButton rb = new RadioButton(radioGroupItinerariosSendero.getContext());
                        // The term id becomes the view id, which the RadioGroup uses to track the
                        // checked button, so it must parse as an int; a non-numeric id throws
                        // NumberFormatException here.
                        rb.setId(Integer.parseInt(iti.termId));
                        rb.setText(iti.name);
                        // The tag carries the whole term so that getItinerarioRadioGroupCheckedTid
                        // and the recheck branch can read termId back.
                        rb.setTag(iti);

                        rb.setButtonDrawable(R.drawable.state_selector_drawable_radio_button);

                        // Only the button whose id matches the stored one is checked; when nothing
                        // is stored, none is.
                        if( tidItinerarioSel != null && iti.termId.equals(tidItinerarioSel) ) {
                            rb.setChecked(true);
                        }

                        radioGroupItinerariosSendero.addView(rb);
                    }
                    showLoadingItinerarios(false);
                }

                @Override
                public void onItinerariosListError(String errorMsg) {
                    // On error the spinner is hidden and the group stays empty, so the next
                    // initForm call sends the request again.
                    showLoadingItinerarios(false);
                }
            });
        } else {
            // Precargar los itinerarios ya existentes:
            String tidItinerarioSel = app.preferences.getString(app.FILTER_KEY_LAP_ITINERARIO_SENDERO, null);
            // Unchecks first so that a reset, which may leave no stored itinerary, also clears a
            // selection made earlier. It goes through the group: a button unchecked on its own
            // leaves the group holding its id, and tapping it again would not check it.
            this.radioGroupItinerariosSendero.clearCheck();
            // Only RadioButton children are considered; each was tagged with its ItinerarioTerm
            // when it was created, and the cast below relies on that.
            for (int i = 0; i < this.radioGroupItinerariosSendero.getChildCount(); i++) {
                View o = this.radioGroupItinerariosSendero.getChildAt(i);
                if (o instanceof RadioButton) {
                    RadioButton rb = (RadioButton) o;
                    ItinerarioTerm iti = (ItinerarioTerm) rb.getTag();
                    if ( tidItinerarioSel != null && tidItinerarioSel.equals(iti.termId) ) {
                        rb.setChecked(true);
                    }
                }
            }
        }


        // Same first-load rule as the itineraries: fetch only while no checkboxes exist, otherwise
        // refresh their checked state from preferences.
        if( this.layoutAspectosDeInteres.getChildCount() == 0 ){
            showLoadingAspectosInteres(true);

            AspectInterestTerm.listAspectsInterest(
                    app.volleyWPClient,
                    app.deviceLang,
                    new AspectInterestTerm.AspectsInterestListListener() {
                        @Override
                        public void onAspectsInterestListLoad(ArrayList<AspectInterestTerm> aspectsInterest) {
                            layoutAspectosDeInteres.removeAllViews();

                            // Traer los checks ya seleccionados:
                            ArrayList<String> tidsAspectosInteresSel = Util.getStringArrayPref(app.preferences, app.FILTER_KEY_LAP_ASPECTOS_INTERES_SENDERO);

                            // The stored list may be null, which the check below allows for; each
                            // box is compared with every stored id, so a duplicate id only checks
                            // the same box again.
                            for (AspectInterestTerm aspectInterest : aspectsInterest) {

                                // The layout's context: the fragment may have left its activity.
                                CheckBox check = new CheckBox(layoutAspectosDeInteres.getContext());
                                // Term ids become view ids and must parse as an int, as for the
                                // itineraries.
                                check.setId(Integer.parseInt(aspectInterest.termId));
                                check.setText(aspectInterest.name);
                                check.setTag(aspectInterest);

                                check.setButtonDrawable(R.drawable.state_selector_drawable_checkbox);

                                if( tidsAspectosInteresSel != null ) {
                                    for (String tid : tidsAspectosInteresSel ) {
                                        if (tid.equals(aspectInterest.termId)) {
                                            check.setChecked(true);
                                        }
                                    }
                                }

                                layoutAspectosDeInteres.addView(check);
                            }
                            showLoadingAspectosInteres(false);
                        }

                        @Override
                        public void onAspectsInterestListError(String errorMsg) {
                            // On error the layout stays empty, so the next initForm call retries
                            // the load.
                            showLoadingAspectosInteres(false);
                        }
                    }
            );
        } else {

            // Precargar los aspectos de interés ya existentes:
            ArrayList<String> tidsAspectosInteresSel = Util.getStringArrayPref(app.preferences, app.FILTER_KEY_LAP_ASPECTOS_INTERES_SENDERO);

            // Each box is unchecked first and rechecked only on a match, so after a reset that
            // stored no aspects every box ends unchecked. The inner loop stops at the first
            // matching id.
            for (int i = 0; i < this.layoutAspectosDeInteres.getChildCount(); i++) {
                View o = this.layoutAspectosDeInteres.getChildAt(i);
                if (o instanceof CheckBox) {
                    CheckBox check = (CheckBox) o;
                    AspectInterestTerm ai = (AspectInterestTerm) check.getTag();
                    check.setChecked(false);

                    if ( tidsAspectosInteresSel != null && tidsAspectosInteresSel.size() > 0 ) {

                        for (String tidSel : tidsAspectosInteresSel) {
                            if (tidSel.equals(ai.termId)) {
                                check.setChecked(true);
                                break;
                            }
                        }

                    }

                }
            }

        }


    }


    /**
     * Attaches each handler once per view. The seek bar listeners only relabel the current value;
     * nothing is saved until the search button copies every control into preferences.
     */
    private void listenEvents() {
        checkBoxEnableRadioFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                // Toggling changes only visibility, and the bar keeps its value; on search, the
                // checkbox state itself is stored as the radius-enabled flag.
                if( isChecked ){
                    Milog.d("Enabled");
                    panelBarraRadio.setVisibility(View.VISIBLE);
                    lblRadioSel.setVisibility(View.VISIBLE);
                } else {
                    Milog.d("Disabled");
                    panelBarraRadio.setVisibility(View.GONE);
                    lblRadioSel.setVisibility(View.GONE);
                }
            }
        });

        seekBarRadio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label; the setProgress calls made by initForm are
                // skipped here, because initForm writes the label itself.
                if( fromUser ){
                    lblRadioSel.setText(progress+strKms);
                }
            }
        });


        seekBarLength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if( fromUser ){
                    lblLengthSel.setText(progress+strKms);
                }
            }
        });

        seekBarPositiveRamp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if( fromUser ){
                    lblPositiveRampSel.setText(progress+strMetters);
                }
            }
        });

        seekBarNegativeRamp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if( fromUser ){
                    lblNegativeRampSel.setText(progress+strMetters);
                }
            }
        });

        seekBarTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if( fromUser ){
                    lblTimeSel.setText(progress+strHours);
                }
            }
        });


        // Always clears the show-only-installed flag, then stores each control's current value
        // under its filter key.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SharedPreferences.Editor edit = app.preferences.edit();
                edit.putBoolean(app.FILTER_KEY_LAP_SHOW_ONLY_INSTALLED, false);

                edit.putBoolean(app.FILTER_KEY_LAP_ACTIVATE_RADIO_SEARCH, checkBoxEnableRadioFilter.isChecked());
                edit.putInt(app.FILTER_KEY_LAP_RADIO_SEARCH_KMS, seekBarRadio.getProgress());
                edit.putString(app.FILTER_KEY_LAP_SEARCH_TEXT, tbSearchText.getText().toString());
                edit.putInt(app.FILTER_KEY_LAP_MAX_LENGTH_KMS, seekBarLength.getProgress());
                edit.putInt(app.FILTER_KEY_LAP_POS_RAMP, seekBarPositiveRamp.getProgress());
                edit.putInt(app.FILTER_KEY_LAP_NEG_RAMP, seekBarNegativeRamp.getProgress());
                edit.putInt(app.FILTER_KEY_LAP_MAX_TIME_H, seekBarTime.getProgress());
                // A null id, meaning no itinerary is checked, makes putString remove the key, so a
                // later getString with a null default yields null.
                edit.putString(app.FILTER_KEY_LAP_ITINERARIO_SENDERO, getItinerarioRadioGroupCheckedTid());
                // The aspect ids are written by Util.setStringArrayPref on the preferences object
                // rather than through this editor.
                Util.setStringArrayPref(app.preferences, app.FILTER_KEY_LAP_ASPECTOS_INTERES_SENDERO, getAspectosInteresCheckboxCheckedTids());


                // commit writes synchronously, so the stored filters are in place before search
                // runs below.
                edit.commit();
                closeKeyboard();

                // The cast ties this fragment to LapSearchActivity; under any other host it throws
                // ClassCastException.
                LapSearchActivity activity = (LapSearchActivity) getActivity();
                activity.search();
            }
        });

        btnResetFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                closeKeyboard();

                // The app clears the stored lap filters; initForm then shows the reset values and
                // keeps the loaded lists, only rechecking them.
                app.resetLapFilters();

                initForm();
            }
        });

        // Every scroll rechecks whether the end has been reached, to show or hide the scroll-down
        // button.
        scrollView.setOnScrollViewListener(new CustomScrollView.OnScrollViewListener() {
            @Override
            public void onScrollChanged(CustomScrollView v, int l, int t, int oldl, int oldt) {
                checkScroll();
            }
        });

        btnScrollDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the end; the scroll listener then hides the button.
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * GONE removes the spinner from layout once the itinerary request has finished, with or
     * without an error.
     */
    private void showLoadingItinerarios(boolean show) {
        if( show ){
            progressBarItinerarios.setVisibility(View.VISIBLE);
        } else {
            progressBarItinerarios.setVisibility(View.GONE);
        }
    }

    private void showLoadingAspectosInteres(boolean show) {
        if( show ){
            progressBarAspectosDeInteres.setVisibility(View.VISIBLE);
        } else {
            progressBarAspectosDeInteres.setVisibility(View.GONE);
        }
    }

    // Retorna el tid del itienerario de sendero seleccionao en el RadioGroup
    private String getItinerarioRadioGroupCheckedTid(){
        // Returns the term id of the first checked RadioButton, which is the only one because a
        // RadioGroup keeps at most one checked. Returns null when nothing is checked or the list
        // never loaded.
        for (int i = 0; i < this.radioGroupItinerariosSendero.getChildCount(); i++) {
            View o = this.radioGroupItinerariosSendero.getChildAt(i);
            if (o instanceof RadioButton) {
                RadioButton rb = (RadioButton) o;
                if( rb.isChecked() ){
                    ItinerarioTerm iti = (ItinerarioTerm) rb.getTag();
                    return iti.termId;
                }
            }
        }
        return null;
    }


    // Retorna un array con los tids de los aspectos de interés seleccionados en el layout dinámico:
    private ArrayList<String> getAspectosInteresCheckboxCheckedTids() {
        // Always returns a list, empty when no box is checked or the list never loaded; ids follow
        // the order of the layout.
        ArrayList<String> tidsSel = new ArrayList<>();

        for (int i = 0; i < this.layoutAspectosDeInteres.getChildCount(); i++) {
            View o = this.layoutAspectosDeInteres.getChildAt(i);
            if (o instanceof CheckBox) {
                CheckBox check = (CheckBox) o;

                if( check.isChecked() ) {
                    AspectInterestTerm ai = (AspectInterestTerm) check.getTag();
                    tidsSel.add(ai.termId);
                }
            }
        }

        return tidsSel;
    }


    private void checkScroll(){
        // Compare the bottom of the last child with the visible bottom of the scroll view
        View view = this.scrollView.getChildAt(this.scrollView.getChildCount()-1);
        // diff is how far the content reaches below the visible area. For example, a last-child
        // bottom of 1500, a height of 800 and scrollY 700 give 0, the end; scrollY 600 gives 100
        // still hidden below.
        int diff = view.getBottom() - (this.scrollView.getHeight() + this.scrollView.getScrollY());

        // Only exact equality hides the button; any other value, negative ones included, leads to
        // the show branch.
        if (diff == 0) {
            // if diff is zero, then the bottom has been reached
            btnScrollDown.setVisibility(View.GONE);
        } else if(btnScrollDown.getVisibility() != View.VISIBLE){
            // The check before this line sets visibility only when the button is not already
            // visible.
            btnScrollDown.setVisibility(View.VISIBLE);
        }

    }


    private void closeKeyboard() {
        // Waits 200 ms, posted on the text field, then hides the soft keyboard through the field's
        // window token; getActivity is called when the runnable runs, not when it is posted.
        this.tbSearchText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(tbSearchText.getWindowToken(), 0);
            }
        }, 200);
    }


}
