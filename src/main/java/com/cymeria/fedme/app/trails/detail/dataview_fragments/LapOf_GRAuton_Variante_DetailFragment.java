/*
 * Shows the detail of one stage held in the public miLap field. The layout is inflated in
 * onCreateView, then onActivityCreated looks up the views, wires the web button and fills the
 * views through updateView. updateView copies usable text fields into labels as parsed HTML,
 * formats length, estimated time and elevation gain and loss, and shows the web button only for a
 * usable address. Nothing here assigns miLap, so it has to be set before the activity is created,
 * or updateView called again afterwards.
 */
package com.cymeria.fedme.app.trails.detail.dataview_fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.model.Lap;
import com.cymeria.fedme.app.common.utils.Util;

public class LapOf_GRAuton_Variante_DetailFragment extends Fragment {
    View fragmentView;
    MainApp app;
    /**
     * Stage being shown; when null, updateView changes nothing and the web button does nothing.
     */
    public Lap miLap;

    TextView lblMatricula,
            lblDenominacion,
            lblNombre,
            lblOrigen,
            lblDestino,
            lblLongitud,
            lblTiempoEstimado,
            lblDesnivelPos,
            lblDesnivelNeg,
            lblRecorrido,
            lblDescripcion,
            lblObservaciones,
            lblReestricciones;
    Button btnWeb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.trails__trail_detail_lap_of_gr_or_variante_fragment, container, false);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // captureControls must run first, because listenEvents and initForm use the view fields it
        // fills.
        super.onActivityCreated(savedInstanceState);
        app = (MainApp) getActivity().getApplication();

        this.getArguments();

        captureControls();
        listenEvents();
        initForm();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void captureControls(){
        lblMatricula = (TextView) fragmentView.findViewById(R.id.lblMatricula);
        lblDenominacion = (TextView) fragmentView.findViewById(R.id.lblDenominacion);
        lblNombre = (TextView) fragmentView.findViewById(R.id.lblNombre);
        lblOrigen = (TextView) fragmentView.findViewById(R.id.lblLugarOrigen);
        lblDestino = (TextView) fragmentView.findViewById(R.id.lblLugarDestino);
        lblLongitud = (TextView) fragmentView.findViewById(R.id.lblLongitud);
        lblTiempoEstimado = (TextView) fragmentView.findViewById(R.id.lblTiempoEstimado);
        lblDesnivelPos = (TextView) fragmentView.findViewById(R.id.lblDesnivelPos);
        lblDesnivelNeg = (TextView) fragmentView.findViewById(R.id.lblDesnivelNeg);
        lblDescripcion = (TextView) fragmentView.findViewById(R.id.lblDescripcion);
        lblRecorrido= (TextView) fragmentView.findViewById(R.id.lblRecorrido);
        lblObservaciones= (TextView) fragmentView.findViewById(R.id.lblObservaciones);
        lblReestricciones= (TextView) fragmentView.findViewById(R.id.lblReestriccionesMedioambientales);
        btnWeb = (Button) fragmentView.findViewById(R.id.btnWeb);
    }

    private void listenEvents() {
        btnWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(miLap!=null && miLap.web != null){
                    String url = miLap.web;
                    if(!miLap.web.startsWith("http://") && !miLap.web.startsWith("https://"))
                        url = "http://" + miLap.web;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try{
                        startActivity(browserIntent);
                    }
                    catch(ActivityNotFoundException anfe){
                    }
                }
            }
        });
    }

    private void initForm(){
        updateView();
    }

    /**
     * Must run after captureControls. Text is set only when non-null, non-empty and not "null", so
     * an absent value leaves the label as it was.
     */
    public void updateView(){
        if(miLap != null){
            if(miLap.matricula != null && !miLap.matricula.equals("") && !miLap.matricula.equals("null"))
                lblMatricula.setText(Html.fromHtml(miLap.matricula), TextView.BufferType.SPANNABLE);

            if(miLap.denominacion != null && !miLap.denominacion.equals("") && !miLap.denominacion.equals("null"))
                lblDenominacion.setText(Html.fromHtml(miLap.denominacion), TextView.BufferType.SPANNABLE);

            if(miLap.title != null && !miLap.title.equals("") && !miLap.title.equals("null"))
                lblNombre.setText(Html.fromHtml(miLap.title), TextView.BufferType.SPANNABLE);

            if(miLap.origen != null && !miLap.origen.equals("") && !miLap.origen.equals("null"))
                lblOrigen.setText(Html.fromHtml(miLap.origen), TextView.BufferType.SPANNABLE);

            if(miLap.destino != null && !miLap.destino.equals("") && !miLap.destino.equals("null"))
                lblDestino.setText(Html.fromHtml(miLap.destino), TextView.BufferType.SPANNABLE);

            // Length is shown only when positive; otherwise the label keeps its earlier text.
            if(miLap.longitud > 0){
                String strLongitudFormat = Util.getStringWithDistanceFormatted(miLap.longitud);
                lblLongitud.setText(strLongitudFormat);
            }

            // A time of one hour or more is rounded to whole hours, and a shorter one keeps one
            // decimal: 2.6 becomes "3 h." and 0.5 becomes "0.5 h.". String.format uses the default
            // locale, so the decimal separator may be a comma.
            if(miLap.tiempoEstimado > 0){
                String strTiempoFormat = "";
                if(miLap.tiempoEstimado>=1)
                    strTiempoFormat = String.format("%.0f h.", miLap.tiempoEstimado);
                else
                    strTiempoFormat = String.format("%.1f h.", miLap.tiempoEstimado);

                lblTiempoEstimado.setText(strTiempoFormat);
            }

            // Elevation is always written. The int cast truncates toward zero, so 123.9 shows as
            // "+123 m.", and the sign is fixed text whatever the sign of the stored value.
            lblDesnivelPos.setText("+" + ((int)miLap.desnivelPositivo) + " m.");
            lblDesnivelNeg.setText("-" + ((int)miLap.desnivelNegativo) + " m.");

            // Long-text fields also reject the literal "false".
            if(miLap.description != null && !miLap.description.equals("") && !miLap.description.equals("null") && !miLap.description.equals("false"))
                lblDescripcion.setText(Html.fromHtml(miLap.description), TextView.BufferType.SPANNABLE);

            if(miLap.recorrido != null && !miLap.recorrido.equals("") && !miLap.recorrido.equals("null") && !miLap.recorrido.equals("false"))
                lblRecorrido.setText(Html.fromHtml(miLap.recorrido), TextView.BufferType.SPANNABLE);

            if(miLap.observaciones != null && !miLap.observaciones.equals("") && !miLap.observaciones.equals("null") && !miLap.observaciones.equals("false"))
                lblObservaciones.setText(Html.fromHtml(miLap.observaciones), TextView.BufferType.SPANNABLE);

            // Unlike the other text fields, this one is checked only for null, so an empty or
            // "null" string is written as it is.
            if(miLap.restriccionesMedioambientales != null)
                lblReestricciones.setText(Html.fromHtml(miLap.restriccionesMedioambientales), TextView.BufferType.SPANNABLE);


            // The button is shown only for a usable address; GONE also frees the space it takes.
            if(miLap.web != null && !miLap.web.equals("") && !miLap.web.equals("null") && !miLap.web.equals("false")){
                btnWeb.setVisibility(View.VISIBLE);
            }
            else{
                btnWeb.setVisibility(View.GONE);
            }
        }
    }


}
