/*
 * Shows the details of one route (miLap) and the trail it belongs to, inside a support-library
 * Fragment. onCreateView inflates and keeps the layout. onActivityCreated then looks up the child
 * views, attaches the web button listener and fills the views through updateView. miLap is a
 * public field that a caller sets; while it is null, updateView leaves every view as the layout
 * defines it. The trail's aspects of interest are built in code as horizontal rows of up to two
 * icon-and-text items, added to a panel that is emptied on each refresh.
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
import com.cymeria.fedme.app.common.model.Lap;
import com.cymeria.fedme.app.common.ui.AppColor;
import com.cymeria.fedme.app.common.utils.Util;

public class PR_SL_DetailFragment extends Fragment {
	
	/**
     * Atributes
     * 
     */
	View fragmentView;
	/**
	 * Holds the host activity's Application cast to MainApp. It is assigned in onActivityCreated.
	 */
	MainApp app;
	/**
	 * Read both by updateView and by the web button listener at click time. Replacing it changes
	 * what a later click opens, but the labels only change after another updateView call.
	 */
	public Lap miLap;	
	
	/**
	 * These view fields are filled by captureControls and stay null until onActivityCreated runs.
	 * Calling updateView earlier with a non-null miLap would dereference null views.
	 */
	TextView lblMatricula;
	TextView lblDenominacion;
	TextView lblNombre;
	TextView lblOrigen;
	TextView lblDestino;
	TextView lblLongitud;
	TextView lblTiempoEstimado;
	TextView lblDesnivelPos;
	TextView lblDesnivelNeg;
	TextView lblDescripcion;
	TextView lblRecorrido;
	TextView lblObservaciones;
	TextView lblReestricciones;
	ImageView imageViewItinerarioSendero;
	TextView lblItinerarioSendero;
	TextView lblNombreSendero;
	TextView lblTipoSendero;
	TextView lblCCAASendero;
	/**
	 * Container for the generated aspect-of-interest rows. updateView empties and rebuilds it on
	 * every call that reaches the trail block.
	 */
	LinearLayout panelAspectosInteresSendero;
	Button btnWeb;
	
	/**
	 * Lifecycle Methods.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		// The view is stored so that captureControls can look up its children.
		fragmentView = inflater.inflate(R.layout.trails__trail_detail_pr_or_sl_fragment, container, false);
		return fragmentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The cast throws ClassCastException unless the application class is MainApp.
		app = (MainApp) getActivity().getApplication();
		
		//Obtenemos argumentos.
		getArguments();
		
		// The order matters: listenEvents and initForm use the view fields that captureControls
		// assigns.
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
	 * Private Methods.
	 */
	
	/**
	 * captureControls
	 * 
	 */
	private void captureControls() {
		// Several ids differ from the field names, for example lblLugarOrigen and
		// lblReestriccionesMedioambientales. findViewById returns null for an id missing from the
		// inflated layout.
		lblMatricula = (TextView)fragmentView.findViewById(R.id.lblMatricula);
		lblDenominacion = (TextView)fragmentView.findViewById(R.id.lblDenominacion);
		lblNombre = (TextView)fragmentView.findViewById(R.id.lblNombre);
		lblOrigen = (TextView)fragmentView.findViewById(R.id.lblLugarOrigen);
		lblDestino = (TextView)fragmentView.findViewById(R.id.lblLugarDestino);
		lblLongitud = (TextView)fragmentView.findViewById(R.id.lblLongitud);
		lblTiempoEstimado = (TextView)fragmentView.findViewById(R.id.lblTiempoEstimado);
		lblDesnivelPos = (TextView)fragmentView.findViewById(R.id.lblDesnivelPos);
		lblDesnivelNeg = (TextView)fragmentView.findViewById(R.id.lblDesnivelNeg);
		lblDescripcion = (TextView)fragmentView.findViewById(R.id.lblDescripcion);
		lblRecorrido = (TextView)fragmentView.findViewById(R.id.lblRecorrido);
		lblObservaciones = (TextView)fragmentView.findViewById(R.id.lblObservaciones);
		lblReestricciones = (TextView)fragmentView.findViewById(R.id.lblReestriccionesMedioambientales);
		imageViewItinerarioSendero = (ImageView)fragmentView.findViewById(R.id.imageViewItinerarioSendero);
		lblItinerarioSendero = (TextView)fragmentView.findViewById(R.id.lblItinerarioSendero);
		lblNombreSendero = (TextView)fragmentView.findViewById(R.id.lblNombreSendero);
		lblTipoSendero = (TextView)fragmentView.findViewById(R.id.lblTipoSendero);
		lblCCAASendero = (TextView)fragmentView.findViewById(R.id.lblCCAASendero);		
		panelAspectosInteresSendero = (LinearLayout)fragmentView.findViewById(R.id.seccionAspectosInteresSendero);
		btnWeb = (Button)fragmentView.findViewById(R.id.btnWeb);
	}
	
	/**
	 * listenEvents
	 * 
	 */
	private void listenEvents() {
		//LISTENER ABRIR WEB
		btnWeb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// ABRIMOS EN BROWSER EXTERNO
            	if (miLap != null){
            		// Only null is checked here, while updateView hides the button for "", "null"
            		// and "false". Those values therefore normally cannot reach this click.
            		if (miLap.web != null){
            			//Abrimos
            			String url = miLap.web;
            		    if(!miLap.web.startsWith("http://") && !miLap.web.startsWith("https://")){
            		    	url = "http://"+miLap.web;
            		    }
            		    
            		    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            		    // If no app handles ACTION_VIEW for the URL, the exception is caught and
            		    // ignored, so the click simply does nothing.
            		    try {
            		        startActivity(browserIntent);
            		    } catch (ActivityNotFoundException anfe) {
            		    }
             		}
            	}
			}
		});
	}	
	
	/**
	 *	initForm
	 *
	 */
	private void initForm() {
		
		// Delegates to updateView, so the first fill uses whatever miLap holds when the activity
		// is created.
		updateView();
		
	} 	
	
	/**
	 * Public Methods.
	 */

	
	/**
	 * updateView
	 * 	Carga la información del lap en este fragmento.
	 */
	public void updateView(){
		// Each text field is written only when it passes its check. For most fields, null, "" and
		// the literal text "null" count as absent; description, recorrido, observaciones and web
		// also reject "false". A label whose value fails keeps its previous text, which is the
		// layout default on the first call. Text fields go through Html.fromHtml, so markup in the
		// data is rendered rather than shown.
		if (miLap != null){
			
			//**** matricula
			if (miLap.matricula != null && !miLap.matricula.equals("") && !miLap.matricula.equals("null"))
				lblMatricula.setText(Html.fromHtml(miLap.matricula), TextView.BufferType.SPANNABLE);
			
			//**** denominacion
			if (miLap.denominacion != null && !miLap.denominacion.equals("") && !miLap.denominacion.equals("null"))
				lblDenominacion.setText(Html.fromHtml(miLap.denominacion), TextView.BufferType.SPANNABLE);
			
			//**** nombre
			if (miLap.title != null && !miLap.title.equals("") && !miLap.title.equals("null"))
				lblNombre.setText(Html.fromHtml(miLap.title), TextView.BufferType.SPANNABLE);
			
			//**** origen
			if (miLap.origen != null && !miLap.origen.equals("") && !miLap.origen.equals("null"))
				lblOrigen.setText(Html.fromHtml(miLap.origen), TextView.BufferType.SPANNABLE);
			
			//**** destino
			if (miLap.destino != null && !miLap.destino.equals("") && !miLap.destino.equals("null"))
				lblDestino.setText(Html.fromHtml(miLap.destino), TextView.BufferType.SPANNABLE);
			
			//**** longitud
			if (miLap.longitud > 0){
				// Formatting is delegated to Util. A length of zero or less leaves the label
				// untouched.
				String strLongitudFormat = Util.getStringWithDistanceFormatted(miLap.longitud);	
				lblLongitud.setText(strLongitudFormat);
			}

			//**** tiempo estimado
			if (miLap.tiempoEstimado > 0){
				String strTiempoFormat = "";
				// The value is in hours and is formatted with the default locale. From 1 upward it
				// is rounded to whole hours, so 2.5 gives "3 h." because Formatter rounds half up.
				// Below 1 it keeps one decimal, so 0.75 gives "0.8 h." (or "0,8 h." in a Spanish
				// locale).
				if (miLap.tiempoEstimado >= 1.0)
					strTiempoFormat = String.format("%.0f h.", miLap.tiempoEstimado);
				else
					strTiempoFormat = String.format("%.1f h.", miLap.tiempoEstimado);
				// The elevation lines that follow are written unconditionally. The (int) cast
				// truncates toward zero, so a gain of 123.9 shows "+123 m.".
				lblTiempoEstimado.setText(strTiempoFormat);
			}
			
			//**** desnivelPositivo
			lblDesnivelPos.setText("+" + (int)miLap.desnivelPositivo + " m.");
			
			//**** desnivelNegativo
			lblDesnivelNeg.setText("-" + (int)miLap.desnivelNegativo + " m.");
			
			
			//**** Descripcion
			if (miLap.description != null && !miLap.description.equals("") && !miLap.description.equals("null") && !miLap.description.equals("false"))
				lblDescripcion.setText(Html.fromHtml(miLap.description), TextView.BufferType.SPANNABLE);
			

			//**** Recorrido
			if (miLap.recorrido != null && !miLap.recorrido.equals("") && !miLap.recorrido.equals("null") && !miLap.recorrido.equals("false"))
				lblRecorrido.setText(Html.fromHtml(miLap.recorrido), TextView.BufferType.SPANNABLE);
				
			//**** Observaciones
			if (miLap.observaciones != null && !miLap.observaciones.equals("") && !miLap.observaciones.equals("null") && !miLap.observaciones.equals("false"))
				lblObservaciones.setText(Html.fromHtml(miLap.observaciones), TextView.BufferType.SPANNABLE);
			
			//**** Reestricciones Medioambientales
			if (miLap.restriccionesMedioambientales != null)
				lblReestricciones.setText(Html.fromHtml(miLap.restriccionesMedioambientales), TextView.BufferType.SPANNABLE);
			
			//**** Url web del itinerario
			if (miLap.web != null && !miLap.web.equals("") && !miLap.web.equals("null") && !miLap.web.equals("false"))
				btnWeb.setVisibility(View.VISIBLE);
			else
				btnWeb.setVisibility(View.GONE);
			
			
			//**** Sendero.
			Milog.d("3");
			// Without a trail, the trail name, region, itinerary, type and aspect panel all keep
			// their previous content. Inside this block, the region check covers only a null ccaa.
			if (miLap.trail != null){
				
				//**** Nombre del sendero
				if (miLap.trail.title != null && !miLap.trail.title.equals("") && !miLap.trail.title.equals("null"))
					lblNombreSendero.setText(Html.fromHtml(miLap.trail.title), TextView.BufferType.SPANNABLE);
				
				//**** CCAA
				if (miLap.trail.ccaa != null)
					lblCCAASendero.setText(Html.fromHtml(miLap.trail.ccaa.name), TextView.BufferType.SPANNABLE);
				Milog.d("4");
				
				//**** Itinerario sendero
				String strItinerarioSendero = "";
				// The itinerary icon is set only for the lineal and circular term ids. Any other
				// id leaves the image view as it was.
				if (miLap.trail.itinerario != null){
					strItinerarioSendero = miLap.trail.itinerario.name;
					Milog.d("5");
					
					//15: lineal, 16: circular
					if (miLap.trail.itinerario.termId.equals(ItinerarioTerm.TERM_ID_LINEAL))
						imageViewItinerarioSendero.setImageResource(R.drawable.linear_pressed);
					else if (miLap.trail.itinerario.termId.equals(ItinerarioTerm.TERM_ID_CIRCULAR))
						imageViewItinerarioSendero.setImageResource(R.drawable.round_pressed);
					
				}
				Milog.d("6");
				
				//**** Tipo sendero
				String strTipoSendero = "";
				if (miLap.trail.tipo != null)
					strTipoSendero = miLap.trail.tipo.name;
				Milog.d("7");
				
				// Unlike the fields above, these two labels are always written once a trail
				// exists. A missing itinerario or tipo therefore clears the label to empty text
				// instead of keeping old text.
				lblItinerarioSendero.setText(Html.fromHtml(strItinerarioSendero), TextView.BufferType.SPANNABLE);
				lblTipoSendero.setText(Html.fromHtml(strTipoSendero), TextView.BufferType.SPANNABLE);
				Milog.d("8");
				
				
				
				//**** Aspectos de interes
				panelAspectosInteresSendero.removeAllViews(); //Eliminamos todos los hijos anteriores.
				// Terms are consumed two at a time, one row per pair. Five terms give rows (0,1),
				// (2,3) and (4,none), which is three rows. Because the panel was emptied just
				// before, repeated calls never duplicate rows.
				if (miLap.trail.aspectosInteres != null && miLap.trail.aspectosInteres.size()>0){
					
					//Recorremos la lista de terminos de aspectos de interes, de 2 en 2.
					for (int i=0;i<miLap.trail.aspectosInteres.size();i+=2){
						
						AspectInterestTerm term1= miLap.trail.aspectosInteres.get(i);
						// Stays null for the last element of an odd-length list, so that row gets
						// a single item.
						AspectInterestTerm term2 = null;
						if (i + 1 < miLap.trail.aspectosInteres.size())
							term2 = miLap.trail.aspectosInteres.get(i + 1);
						
						//Obtenemos una nueva fila con hasta 2 elementos de interes.
						LinearLayout llFila = getAspectInterestRow(term1, term2);
						
						//Añadimos la fila al panel.
						panelAspectosInteresSendero.addView(llFila);
					}
				}
				
			}
		}
	}
	
	//Devuelve una fila con hasta 2 elementos de interes.
	private LinearLayout getAspectInterestRow(AspectInterestTerm term1, AspectInterestTerm term2){
		
		//Creamos una nueva fila.
		LinearLayout llFila = new LinearLayout(getActivity());
		// The row fills the panel width with 10dp side margins and 5dp top and bottom margins.
		// Each dp value is converted to pixels for the current display.
		LinearLayout.LayoutParams lpFila = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpFila.setMargins(Util.dpToPx(10, getActivity()), Util.dpToPx(5, getActivity()), Util.dpToPx(10, getActivity()), Util.dpToPx(5, getActivity()));
		llFila.setLayoutParams(lpFila);
		llFila.setOrientation(LinearLayout.HORIZONTAL);
		// The weight sum is fixed at 100, and each item weighs 50. Each item takes its content
		// width plus half of the leftover space. A lone item grows by only half the leftover, so
		// the other half stays empty instead of stretching.
		llFila.setWeightSum(100);
		
		//Añadimos los elementos para el primer aspecto de interes.
		if (term1 != null){
			
			//Obtenemos el elemento #1 con icono y texto.
			LinearLayout llItem1 = getAspectInterestItemView(term1);
			
			//Añadimos el primer aspecto de interes a la fila.
			llFila.addView(llItem1);
		}
		
		//Si se pasó el segundo para formar la fila.
		if (term2 != null){
			
			//Obtenemos el elemento #2 con icono y texto.
			LinearLayout llItem2 = getAspectInterestItemView(term2);
			
			//Añadimos el segundo aspecto de interes a la fila.
			llFila.addView(llItem2);	
		}	
		
		//Devolvemos la fila.
		return llFila;
	}
	
	
	//Dado un termino de tipo aspecto de interes, devuelve el elemento para colocar en la fila principal, con icono a la izq. y texto a la der.
	private LinearLayout getAspectInterestItemView(AspectInterestTerm term1){
		LinearLayout llItem1 = new LinearLayout(getActivity());
		// Weight 50 pairs with the row's weight sum of 100. The width is WRAP_CONTENT, so items
		// are not exactly equal halves when their contents differ in width.
		LinearLayout.LayoutParams lpItem1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 50);
		llItem1.setLayoutParams(lpItem1);
		llItem1.setOrientation(LinearLayout.HORIZONTAL);
		
		//Imagen.
		ImageView imageViewItem1= new ImageView(getActivity());
		// The icon is a 35dp square, converted to pixels.
		LinearLayout.LayoutParams lpImageViewItem1 = new LinearLayout.LayoutParams(Util.dpToPx(35, getActivity()), Util.dpToPx(35, getActivity()));
		imageViewItem1.setLayoutParams(lpImageViewItem1);
		// Maps the six known aspect term ids to icons. An unmatched id leaves the ImageView
		// without a drawable, and only the text shows.
		if (term1.termId.equals(AspectInterestTerm.TERM_ID_HACER_CON_MAYORES))
			imageViewItem1.setImageResource(R.drawable.old_people_pressed);
		else if (term1.termId.equals(AspectInterestTerm.TERM_ID_HACER_CON_NINOS))
			imageViewItem1.setImageResource(R.drawable.childs_pressed);
		else if (term1.termId.equals(AspectInterestTerm.TERM_ID_PATRIMONIO_GEOLOGICO))
			imageViewItem1.setImageResource(R.drawable.geo_pressed);
		else if (term1.termId.equals(AspectInterestTerm.TERM_ID_PATRIMONIO_HISTORICO_ARTISTICO))
			imageViewItem1.setImageResource(R.drawable.heritage_pressed);
		else if (term1.termId.equals(AspectInterestTerm.TERM_ID_PATRIMONIO_NATURAL))
			imageViewItem1.setImageResource(R.drawable.landscape_pressed);
		else if (term1.termId.equals(AspectInterestTerm.TERM_ID_SENDEROS_DE_MOTANA))
			imageViewItem1.setImageResource(R.drawable.mountain_pressed);
		
		//Texto.
		TextView textViewItem1 = new TextView(getActivity());
		LinearLayout.LayoutParams lpTextViewItem1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textViewItem1.setLayoutParams(lpTextViewItem1);
		// White text, 14sp, with 5dp padding on every side. Overflowing text is cut with an
		// ellipsis at the end.
		textViewItem1.setTextColor(AppColor.getColor(getActivity(), R.color.blanco));
		textViewItem1.setEllipsize(TextUtils.TruncateAt.END);
		textViewItem1.setPadding(Util.dpToPx(5, getActivity()), Util.dpToPx(5, getActivity()), Util.dpToPx(5, getActivity()), Util.dpToPx(5, getActivity()));
		textViewItem1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); 
		textViewItem1.setText(term1.name);
		
		//Añadimos el icono y el texto.
		llItem1.addView(imageViewItem1);
		// Adding the icon first places it on the left, with the name to its right, in the
		// horizontal item.
		llItem1.addView(textViewItem1);
		
		return llItem1;
	}
}
