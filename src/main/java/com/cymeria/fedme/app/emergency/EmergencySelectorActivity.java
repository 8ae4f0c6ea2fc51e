/*
 * Emergency screen with two actions: a button handed to Emergency.call112, and a notice carrying
 * the stored phone number and current coordinates. onCreate reads the stored number and starts
 * location updates through GPS, or offers the location settings. It also builds the dialogs and
 * one reusable POST request, then wires the buttons. onLocationChanged fills lastLat, lastLon and
 * the coordinate label and reveals the notice button. Whether a notice goes by HTTP or by SMS is
 * fixed once in listenEvents, from the connectivity at creation. The string "-1" in numeroAlpify
 * routes either path to the profile dialog.
 */
package com.cymeria.fedme.app.emergency;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.env.GPS;
import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.model.Emergency;
import com.cymeria.fedme.app.common.net.VolleyServicesClient;
import com.cymeria.fedme.app.my_profile.MyProfileActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EmergencySelectorActivity extends Activity implements LocationListener {


	public static final String ALPIFY_USER = "ALPIFY_USER_PLACEHOLDER";
	public static final String ALPIFY_PWD = "ALPIFY_PASSWORD_PLACEHOLDER";
	
	VolleyServicesClient volleyAlpify;
	public String SERVER_URL = "https://server.alpify.com:3005/";
	/**
	 * Holds "-1" when preferences have no emergency phone number. It is loaded in initForm and
	 * again on each onResume, so a number saved in the profile screen is picked up on return.
	 */
	public String numeroAlpify = "-1";
	int REQUEST_CODE_MY_PROFILE = 93;
	
	AlertDialog alert11;
	AlertDialog alert12;
	AlertDialog alert13;
	
	ImageButton btnCerrar;
	ImageButton btn112;
	ImageButton btnSMS;
	
	TextView lblSeccionTusCoordenadas;
	TextView lblCoordenadas;
	
	String numeroTelefono;
	
	GPS gps;
	/**
	 * Written only by onLocationChanged. The notice button stays hidden until that first non-null
	 * fix, so it can only be pressed after these have been set.
	 */
	double lastLat;
	double lastLon;
	MainApp app;
	// Volley request
	RequestQueue queue;
	/**
	 * Built once in initForm and added to queue on each send. Volley calls getParams and
	 * getHeaders when it sends, so each send uses the number and coordinates current at that
	 * moment.
	 */
	StringRequest stringRequest;
    // Indica si el usuario ya dijo su numero de telefono
    private boolean containsEmergencyPhoneNumber;
	
	/**
	 * Destination of the SMS notice, used only when no network was connected while listeners were
	 * set.
	 */
	String NUMERO_SMS_ALPIFY = "+34600000000"; 

	/**
	 * Request code for the system location settings screen. onActivityResult matches it to run
	 * searchLocation again when the user comes back.
	 */
	static final int REQUEST_CODE_LOCATION_SETTINGS = 16;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The enter animation pairs with the exit animation that finish() plays.
		overridePendingTransition(R.anim.anim_cover_vertical_enter, 0);
		// The layout must be set before captureControls looks up its views. initForm and
		// listenEvents then use those views, so these calls must stay in this order.
		this.setContentView(R.layout.emergency__emergency_selector_activity_layout);
				
		// Get hold of the application
		app = (MainApp) this.getApplication();
		
		// Capture the layout's controls
		captureControls();
		// Init the form components
		initForm();
		
		// Listen to form's controls events
		listenEvents();
		
	}
	
	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish() so this exit animation replaces the default transition.
		overridePendingTransition(0, R.anim.anim_cover_vertical_exit);
	}
	
	@Override
	protected void onPause() {
	    // Stops updates while the screen is hidden; onResume restarts them.
	    if (gps != null)
	    	gps.stopLocating();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The screen's own queue ends with it: its dispatcher threads stop.
		queue.stop();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Restarts the updates stopped in onPause. Unlike searchLocation, this path does not check
		// that providers are enabled.
		if (gps != null)	    	
			gps.startLocating();
		
		// Chequeamos las preferencias
		containsEmergencyPhoneNumber = app.preferences.contains(app.SETTING_KEY_EMERGENCY_PHONE_NUMBER);
		// Re-read on every resume, so a number entered in the profile screen opened from alert12
		// takes effect without recreating this screen.
		if (containsEmergencyPhoneNumber)
			this.numeroAlpify = app.preferences.getString(app.SETTING_KEY_EMERGENCY_PHONE_NUMBER, "-1");
		else
			this.numeroAlpify = "-1";
	    Log.d( "Numero Alpify", this.numeroAlpify);		

		super.onResume();
	}
	
	
	private void captureControls() {

		btnCerrar = (ImageButton) findViewById(R.id.btnCerrar);
		btn112 = (ImageButton) findViewById(R.id.btn112);
		btnSMS = (ImageButton) findViewById(R.id.btnSMS);
		
		lblSeccionTusCoordenadas = (TextView) findViewById(R.id.lblSeccionTusCoordenadas);
		lblCoordenadas = (TextView) findViewById(R.id.lblCoordenadas);
						
	}
	
	/**
	 * Runs once from onCreate. It loads the number, starts locating and hides the notice button
	 * until a fix, then prepares the dialogs and the request that later callbacks only show or
	 * enqueue.
	 */
	private void initForm() {
	
		// Chequeamos las preferencias
		containsEmergencyPhoneNumber = app.preferences.contains(app.SETTING_KEY_EMERGENCY_PHONE_NUMBER);
		if (containsEmergencyPhoneNumber)
			this.numeroAlpify = app.preferences.getString(app.SETTING_KEY_EMERGENCY_PHONE_NUMBER, "-1");
		else
			this.numeroAlpify = "-1";
	    Log.d( "Numero Alpify", this.numeroAlpify);		

		// Obtenemos la localizacion del usuario
		gps = new GPS(this, this);
		
		searchLocation();
		
	    Log.d( "Search Location", "se llega");		

		// Hidden until onLocationChanged gets a fix, so a notice cannot be sent without
		// coordinates.
		btnSMS.setVisibility(View.GONE);

		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);  
		builder1.setMessage("Su aviso de Emergencia ha sido recibido correctamente.");  
		builder1.setCancelable(true);  

		builder1.setNegativeButton("Cerrar",  
		    new DialogInterface.OnClickListener() {  
		    public void onClick(DialogInterface dialog, int id) {  
		        dialog.cancel();  
		    }  
		});  

		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);  
		builder2.setMessage("No se ha podido enviar su aviso.\n\u00bfHa introducido sus datos de perfil?");  
		builder2.setCancelable(true);  
		// Opens the profile screen. Its result has no case in onActivityResult; the new number is
		// read back in onResume instead.
		builder2.setPositiveButton("Ir a mi perfil", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) {  
				Intent i = new Intent(EmergencySelectorActivity.this, MyProfileActivity.class);	
				startActivityForResult(i, REQUEST_CODE_MY_PROFILE);
		        dialog.cancel();  
		    }  
		});  

		builder2.setNegativeButton("Cerrar",  
		    new DialogInterface.OnClickListener() {  
		    public void onClick(DialogInterface dialog, int id) {  
		        dialog.cancel();  
		    }  
		});  
		
		AlertDialog.Builder builder3 = new AlertDialog.Builder(this);  
		builder3.setMessage("No se ha podido enviar tu aviso.");  
		builder3.setCancelable(true);  
		

		builder3.setNegativeButton("Cerrar",  
		    new DialogInterface.OnClickListener() {  
		    public void onClick(DialogInterface dialog, int id) {  
		        dialog.cancel();  
		    }  
		});  

		// Created now and shown later: alert11 after a successful send, alert12 when no number is
		// stored or a send fails.
		alert11 = builder1.create();  
		alert12 = builder2.create();  
		alert13 = builder3.create();  
		
		// POST request
		String url = SERVER_URL + "externalincidences/";

	    // The screen owns this queue and stops it in onDestroy.
	    this.queue = Volley.newRequestQueue(this);
	    	    
		this.stringRequest = new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			 // Shown only on a successful response, and only while the screen is still open; the
			 // message repeats the phone number read from preferences.
			 alert11.setMessage("Su aviso se ha enviado correctamente:\nHa indicado que su n\u00famero es\ntfn: "+ numeroAlpify);
			 // Volley delivers responses on the main thread, possibly after the user has closed
			 // the screen. Showing a dialog on a finishing activity can throw, hence the check.
			 if (!isFinishing())
			 	alert11.show();
		}
	}, new Response.ErrorListener() {
	@Override
	public void onErrorResponse(VolleyError error) {
		// Any send failure points the user to the profile, where the emergency phone number is
		// set, while the screen is still open.
		if (!isFinishing())
			alert12.show();
	}
	}) {
		@Override
			protected Map<String, String> getParams() {
			    Map<String, String> params = new HashMap<String, String>();
			    params.put("phone", numeroAlpify);
			    // String.valueOf writes full precision here, for example 40.4168, unlike the
			    // three-decimal label used in the SMS text.
			    params.put("lat", String.valueOf(lastLat));
			    params.put("long", String.valueOf(lastLon));
			    // Always "ES" here, whereas the SMS text uses the device locale's language.
			    params.put("language", "ES");
			    
			    return params;
		    }

	    @Override
	    public Map<String, String> getHeaders() throws AuthFailureError {
	        Map<String, String> params = new HashMap<String, String>();
            // Basic auth value is "user:password" Base64-encoded on one line (no trailing break,
            // which an HTTP header value cannot hold).
            String creds = String.format("%s:%s",
            		ALPIFY_USER,
            		ALPIFY_PWD);
            
            String auth = "Basic "
                    + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
	        params.put("Authorization", auth);

	        return params;
	    }
	};

	}
	
	/**
	 * Solicita localizacion del usuario
	 */
	private void searchLocation() {
		// Both providers must be enabled. If either is off, no updates start and a dialog offers
		// the location settings screen.
		boolean isGPSEnabled= GPS.isGPSProviderEnabled(this);
		boolean isNetworkEnabled= GPS.isNetworkProviderEnabled(this);
		// Solo si estan activadas ambas opciones, activamos
		if (isNetworkEnabled && isGPSEnabled)
			gps.startLocating();						
		else {
			// Nos avisan de que para utilizar esta funcionalidad se debe activar localizacion
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.emergencia_localizacion))
					.setMessage(getString(R.string.emergencia_esta_busqueda_utiliza_servicios_de_localizacion))
					.setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
						}
					})
					.setNegativeButton(getString(R.string.common_cancelar), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					})
					.setPositiveButton(getString(R.string.meteo_configurar_localizacion), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// Started for a result so onActivityResult calls searchLocation again
							// on return, whatever the user changed.
							startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS);
						}
					});
			AlertDialog alert = builder.create();
			alert.show();					
		}
	}
	
	private void listenEvents() {
		
		btnCerrar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		btn112.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Emergency.call112(EmergencySelectorActivity.this);

			}	
		});
		
		// Checked once, when listeners are set. With a connection at that moment the button posts
		// through the request; otherwise it builds an SMS. The choice does not change if
		// connectivity changes later.
		if (haveNetworkConnection()) {				
			btnSMS.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					sendAdviceByAPI();
				}
			});
		} else {
			btnSMS.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
				    if(!numeroAlpify.equals("-1"))
				    {
				               String toNumber = NUMERO_SMS_ALPIFY;
				               // With the label from onLocationChanged, this gives, for example,
				               // "lat:40.417; long:-3.704; language:es".
				               String smsText = lblCoordenadas.getText().toString() + " language:" + Locale.getDefault().getLanguage();
							   Emergency.sendSmsByIntent(EmergencySelectorActivity.this, toNumber, smsText);
				    }
				    else{
				    	//Si es -1 es porque no existe, así que le digo que se de de alta
				    	alert12.show();
				    }

				}
			});			
		}
		
		
		
	}
	
	public void sendAdviceByAPI(){
	    // Enqueues only when a number is stored; the same request object is added on each press.
	    if(!numeroAlpify.equals("-1"))
	    {
			// Add the request to the RequestQueue.
			queue.add(stringRequest);
	    }
	    else{
	    	//Si es -1 es porque no existe, así que le digo que se de de alta
	    	alert12.show();
	    }

	}	

	/**
	 * Scans every entry from getAllNetworkInfo and returns true if any WIFI or MOBILE entry is
	 * connected. Other types such as Ethernet do not count.
	 */
	private boolean haveNetworkConnection() {
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}
		
	/**
	 * Se ha cambiado localizacion del usuario
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Null fixes are ignored, leaving the previous coordinates, label and button state
		// unchanged.
		if (location!=null) {
			// Mostramos la localizacion
			lastLat = location.getLatitude();
			lastLon = location.getLongitude();
			// String.format uses the default locale, so under a Spanish locale the decimals use a
			// comma, e.g. "lat:40,417; long:-3,704;".
			String strCoords = String.format("lat:%.3f; long:%.3f;",location.getLatitude(), location.getLongitude());
			lblCoordenadas.setText(strCoords);		
			// Hacemos visible boton de sms
			btnSMS.setVisibility(View.VISIBLE);
		}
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
	
	/**
	 * Result from other activities
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Milog.d("On activity result, requestCode: " + requestCode);
		// Only the location-settings return is handled. The profile screen's result falls through,
		// and onResume covers it.
		switch (requestCode) {
		case REQUEST_CODE_LOCATION_SETTINGS:
			searchLocation();
			break;
		}
	}
}
