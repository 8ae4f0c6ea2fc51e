/*
 * Shows the detail of a trail held in the public miTrail field. onCreateView inflates the layout,
 * then onActivityCreated looks up the child views, wires the web button and fills the views
 * through updateView. updateView copies each usable text field of the trail into its label as
 * parsed HTML, picks the route-shape icon, rebuilds the interest-aspect panel two items per row,
 * and shows the web button only when the trail has a usable web address. Nothing in this class
 * assigns miTrail, so it must be set before the activity is created, or updateView called again
 * afterwards, for the views to show data.
 */
package com.cymeria.fedme.app.trails.detail.dataview_fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.model.AspectInterestTerm;
import com.cymeria.fedme.app.common.model.ItinerarioTerm;
import com.cymeria.fedme.app.common.model.Trail;
import com.cymeria.fedme.app.common.ui.AppColor;
import com.cymeria.fedme.app.common.utils.Util;

public class GRAuton_Variante_DetailFragment extends Fragment {
    /**
     * Root view inflated in onCreateView; captureControls searches it, so it must already be set
     * when onActivityCreated runs.
     */
    View fragmentView;
    MainApp app;
    /**
     * Trail being shown, read by updateView and again by the web button at click time, so the
     * button opens whatever address the trail holds when tapped. When null, updateView leaves
     * every view as the layout defines it.
     */
    public Trail miTrail;

    /**
     * These fields stay null until captureControls runs; updateView dereferences them, so calling
     * it earlier throws NullPointerException.
     */
    TextView lblMatricula,
            lblDenominacion,
            lblNombre,
            lblOrigen,
            lblDestino,
            lblNumeroEtapas,
            lblLongitud,
            lblItinerarioSendero,
            lblNombreSendero,
            lblTipoSendero,
            lblCCAASendero,
            lblDescripcion,
            lblCartografia,
            lblFolleto,
            lblEnlacesAOtrosSenderos,
            lblObservaciones;

    ImageView imageViewItinerarioSendero;

    /**
     * Container that updateView empties and refills with one horizontal row per pair of interest
     * aspects.
     */
    LinearLayout panelAspectosInteresSendero;

    Button btnWeb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.trails__trail_detail_gr_or_variante_fragment, container, false);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters: captureControls fills the view fields that listenEvents and initForm
        // then use, and at this point getActivity() returns the host activity, whose application
        // is cast to MainApp.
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

    /**
     * Each id is looked up inside fragmentView; an id missing from the layout yields null, and the
     * later setText or setOnClickListener on that field throws.
     */
    private void captureControls(){
        lblMatricula = (TextView) fragmentView.findViewById(R.id.lblMatricula);
        lblDenominacion = (TextView) fragmentView.findViewById(R.id.lblDenominacion);
        lblNombre = (TextView) fragmentView.findViewById(R.id.lblNombre);
        lblOrigen = (TextView) fragmentView.findViewById(R.id.lblLugarOrigen);
        lblDestino = (TextView) fragmentView.findViewById(R.id.lblLugarDestino);
        lblNumeroEtapas = (TextView) fragmentView.findViewById(R.id.lblNumeroEtapas);
        lblLongitud = (TextView) fragmentView.findViewById(R.id.lblLongitud);
        imageViewItinerarioSendero = (ImageView) fragmentView.findViewById(R.id.imageViewItinerarioSendero);
        lblItinerarioSendero = (TextView) fragmentView.findViewById(R.id.lblItinerarioSendero);
        lblNombreSendero = (TextView) fragmentView.findViewById(R.id.lblNombreSendero);
        lblTipoSendero = (TextView) fragmentView.findViewById(R.id.lblTipoSendero);
        lblCCAASendero = (TextView) fragmentView.findViewById(R.id.lblCCAASendero);
        panelAspectosInteresSendero = (LinearLayout) fragmentView.findViewById(R.id.seccionAspectosInteresSendero);
        lblDescripcion = (TextView) fragmentView.findViewById(R.id.lblDescripcion);
        lblCartografia = (TextView) fragmentView.findViewById(R.id.lblCartografia);
        lblFolleto = (TextView) fragmentView.findViewById(R.id.lblFolleto);
        lblEnlacesAOtrosSenderos = (TextView) fragmentView.findViewById(R.id.lblEnlacesAOtrosSenderos);
        lblObservaciones = (TextView) fragmentView.findViewById(R.id.lblObservaciones);
        btnWeb = (Button) fragmentView.findViewById(R.id.btnWeb);


    }

    private void listenEvents() {
        btnWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(miTrail!=null && miTrail.web != null){
                    String url = miTrail.web;
                    if(!miTrail.web.startsWith("http://") && !miTrail.web.startsWith("https://"))
                        url = "http://" + miTrail.web;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // ActivityNotFoundException is thrown when no installed app handles
                    // ACTION_VIEW for the URI; it is caught, so the tap has no effect instead of
                    // crashing the app.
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
     * Public so a caller can refresh the views after changing miTrail; it must run after
     * captureControls. Text fields are written only when non-null, non-empty and not the literal
     * string "null", so a missing value leaves the label with its previous or layout text instead
     * of clearing it.
     */
    public void updateView(){
        if(miTrail != null){
            if(miTrail.title != null && !miTrail.title.equals("") && !miTrail.title.equals("null"))
                lblNombreSendero.setText(Html.fromHtml(miTrail.title), TextView.BufferType.SPANNABLE);

            if(miTrail.matricula != null && !miTrail.matricula.equals("") && !miTrail.matricula.equals("null"))
                lblMatricula.setText(Html.fromHtml(miTrail.matricula), TextView.BufferType.SPANNABLE);

            if(miTrail.denominacion != null && !miTrail.denominacion.equals("") && !miTrail.denominacion.equals("null"))
                lblDenominacion.setText(Html.fromHtml(miTrail.denominacion), TextView.BufferType.SPANNABLE);

            // The title goes to both the trail-name label above and this name label.
            if(miTrail.title != null && !miTrail.title.equals("") && !miTrail.title.equals("null"))
                lblNombre.setText(Html.fromHtml(miTrail.title), TextView.BufferType.SPANNABLE);

            if(miTrail.origen != null && !miTrail.origen.equals("") && !miTrail.origen.equals("null"))
                lblOrigen.setText(Html.fromHtml(miTrail.origen), TextView.BufferType.SPANNABLE);

            if(miTrail.destino != null && !miTrail.destino.equals("") && !miTrail.destino.equals("null"))
                lblDestino.setText(Html.fromHtml(miTrail.destino), TextView.BufferType.SPANNABLE);

            // Length is formatted only when positive; zero or a negative value leaves the label
            // untouched.
            if(miTrail.longitud > 0){
                String strLongitudFormat = Util.getStringWithDistanceFormatted(miTrail.longitud);
                lblLongitud.setText(strLongitudFormat);
            }

            // The stage count is written unconditionally, so a trail without stages shows 0.
            lblNumeroEtapas.setText(String.valueOf(miTrail.numEtapas));

            if(miTrail.ccaa != null)
                lblCCAASendero.setText(Html.fromHtml(miTrail.ccaa.name), TextView.BufferType.SPANNABLE);
            Milog.d("4");

            // Defaults to empty, so the label is cleared when the trail has no itinerary. The icon
            // is set only for the linear and circular term ids; any other id keeps the icon's
            // current image.
            String strItinerarioSendero = "";
            if(miTrail.itinerario != null){
                strItinerarioSendero = miTrail.itinerario.name;
                Milog.d("5");
                if(miTrail.itinerario.termId.equals(ItinerarioTerm.TERM_ID_LINEAL))
                    imageViewItinerarioSendero.setImageResource(R.drawable.linear_pressed);
                else if(miTrail.itinerario.termId.equals(ItinerarioTerm.TERM_ID_CIRCULAR))
                    imageViewItinerarioSendero.setImageResource(R.drawable.round_pressed);
            }
            Milog.d("6");

            String strTipoSendero = "";
            if(miTrail.tipo != null)
                strTipoSendero = miTrail.tipo.name;
            Milog.d("7");

            lblItinerarioSendero.setText(Html.fromHtml(strItinerarioSendero), TextView.BufferType.SPANNABLE);
            lblTipoSendero.setText(Html.fromHtml(strTipoSendero), TextView.BufferType.SPANNABLE);
            Milog.d("8");

            // Anadimos las filas con los aspectos de interes, dos por fila
            panelAspectosInteresSendero.removeAllViews();
            // The panel was emptied just before, so repeated calls replace rows instead of
            // stacking duplicates. The loop steps by two and pairs item i with item i+1 when it
            // exists: for three aspects, i=0 builds a row of items 0 and 1, and i=2 a row of item
            // 2 and null, which leaves the right half of that row empty.
            if(miTrail.aspectosInteres != null && miTrail.aspectosInteres.size()>0){

                for(int i=0; i<miTrail.aspectosInteres.size(); i+=2 ){
                    AspectInterestTerm term1 = miTrail.aspectosInteres.get(i);
                    AspectInterestTerm term2 = null;

                    if(i+1 <= miTrail.aspectosInteres.size()-1)
                        term2 = miTrail.aspectosInteres.get(i+1);

                    LinearLayout llFila = getAspectInterestRow(term1, term2);
                    panelAspectosInteresSendero.addView(llFila);
                }

            }


            // Long-text fields reject the literal "false" as well as "null" and the empty string.
            if(miTrail.description != null && !miTrail.description.equals("") && !miTrail.description.equals("null") && !miTrail.description.equals("false"))
                lblDescripcion.setText(Html.fromHtml(miTrail.description), TextView.BufferType.SPANNABLE);

            if(miTrail.cartografia != null && !miTrail.cartografia.equals("") && !miTrail.cartografia.equals("null") && !miTrail.cartografia.equals("false"))
                lblCartografia.setText(Html.fromHtml(miTrail.cartografia), TextView.BufferType.SPANNABLE);

            if(miTrail.folleto != null && !miTrail.folleto.equals("") && !miTrail.folleto.equals("null") && !miTrail.folleto.equals("false"))
                lblFolleto.setText(Html.fromHtml(miTrail.folleto), TextView.BufferType.SPANNABLE);

            if(miTrail.enlacesAOtrosSenderos != null && !miTrail.enlacesAOtrosSenderos.equals("") && !miTrail.enlacesAOtrosSenderos.equals("null") && !miTrail.enlacesAOtrosSenderos.equals("false"))
                lblEnlacesAOtrosSenderos.setText(Html.fromHtml(miTrail.enlacesAOtrosSenderos), TextView.BufferType.SPANNABLE);

            if(miTrail.observaciones != null && !miTrail.observaciones.equals("") && !miTrail.observaciones.equals("null") && !miTrail.observaciones.equals("false"))
                lblObservaciones.setText(Html.fromHtml(miTrail.observaciones), TextView.BufferType.SPANNABLE);


            // The button stays visible only for a usable address; GONE also removes the space it
            // takes. The click handler itself checks only for null.
            if(miTrail.web != null && !miTrail.web.equals("") && !miTrail.web.equals("null") && !miTrail.web.equals("false")){
                btnWeb.setVisibility(View.VISIBLE);
            }
            else{
                btnWeb.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Builds one full-width horizontal row with 10 dp side margins and 5 dp top and bottom
     * margins. Its weight sum of 100, with each item weighted 50, gives every item half the row,
     * so a lone item still takes only the left half. A null term adds no item.
     */
    private  LinearLayout getAspectInterestRow(AspectInterestTerm term1, AspectInterestTerm term2){
        LinearLayout llFila = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lpFila = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lpFila.setMargins(Util.dpToPx(10, getActivity()), Util.dpToPx(5, getActivity()), Util.dpToPx(10, getActivity()), Util.dpToPx(5, getActivity()));

        llFila.setLayoutParams(lpFila);
        llFila.setOrientation(LinearLayout.HORIZONTAL);
        llFila.setWeightSum(100);

        if(term1 !=null)
            llFila.addView(getAspectInterestItemView(term1));

        if(term2 !=null)
            llFila.addView(getAspectInterestItemView(term2));

        return llFila;
    }

    /**
     * Builds one half-row item: a 35 dp square icon chosen by termId and a white 14 sp label with
     * the term name, cut with an ellipsis at the end. An unrecognised termId leaves the icon
     * empty; termId must not be null, since equals is called on it.
     */
    private  LinearLayout getAspectInterestItemView(AspectInterestTerm term1){
        // Primer item del aspecto de interes
        LinearLayout llItem1 = new LinearLayout(getActivity());
        // Weight 50 out of the row's weight sum of 100 makes this item half the row width.
        LinearLayout.LayoutParams lpItem1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 50);
        llItem1.setLayoutParams(lpItem1);
        llItem1.setOrientation(LinearLayout.HORIZONTAL);

        // Imagen correspondiente
        ImageView imageViewItem1 = new ImageView(getActivity());
        LinearLayout.LayoutParams lpImageViewItem1 = new LinearLayout.LayoutParams(Util.dpToPx(35, getActivity()), Util.dpToPx(35, getActivity()));
        imageViewItem1.setLayoutParams(lpImageViewItem1);
        if(term1.termId.equals(AspectInterestTerm.TERM_ID_HACER_CON_MAYORES))
            imageViewItem1.setImageResource(R.drawable.old_people_pressed);
        else if (term1.termId.equals(AspectInterestTerm.TERM_ID_HACER_CON_NINOS))
            imageViewItem1.setImageResource(R.drawable.childs_pressed);
        else if(term1.termId.equals(AspectInterestTerm.TERM_ID_PATRIMONIO_GEOLOGICO))
            imageViewItem1.setImageResource(R.drawable.geo_pressed);
        else if(term1.termId.equals(AspectInterestTerm.TERM_ID_PATRIMONIO_HISTORICO_ARTISTICO))
            imageViewItem1.setImageResource(R.drawable.heritage_pressed);
        else if(term1.termId.equals(AspectInterestTerm.TERM_ID_PATRIMONIO_NATURAL))
            imageViewItem1.setImageResource(R.drawable.landscape_pressed);
        else if(term1.termId.equals(AspectInterestTerm.TERM_ID_SENDEROS_DE_MOTANA))
            imageViewItem1.setImageResource(R.drawable.mountain_pressed);

        // Etiqueta correspondiente al nombre del termino
        TextView textViewItem1 = new TextView(getActivity());
        LinearLayout.LayoutParams lpTextViewItem1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewItem1.setLayoutParams(lpTextViewItem1);
        textViewItem1.setTextColor(AppColor.getColor(getActivity(), R.color.blanco));
        textViewItem1.setEllipsize(TextUtils.TruncateAt.END);
        textViewItem1.setPadding(Util.dpToPx(5, getActivity()), Util.dpToPx(5, getActivity()),Util.dpToPx(5, getActivity()),Util.dpToPx(5, getActivity()));
        textViewItem1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textViewItem1.setText(term1.name);

        // Agregando al layout correspondiente
        llItem1.addView(imageViewItem1);
        llItem1.addView(textViewItem1);

        return llItem1;
    }


}
