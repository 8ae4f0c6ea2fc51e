/*
 * Home screen that asks for the number of new alerts and new "know" items, shows each count in its
 * own animated bubble, and opens the other screens from its buttons. onCreate binds the views,
 * then initForm hides both bubbles and starts two requests on the app's shared client, each with
 * the date of the last viewed item. The answers come back through the listener methods, which show
 * or hide the bubbles. When the alerts or know list screen returns, onActivityResult hides the
 * matching bubble, and neither count is asked again until onCreate runs.
 */
package com.cymeria.fedme.app.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.alerts.AlertsListActivity;
import com.cymeria.fedme.app.common.model.Alert;
import com.cymeria.fedme.app.common.model.Know;
import com.cymeria.fedme.app.common.ui.AppTypeface;
import com.cymeria.fedme.app.emergency.EmergencySelectorActivity;
import com.cymeria.fedme.app.know.KnowListActivity;
import com.cymeria.fedme.app.trails.search.LapSearchActivity;
import com.cymeria.fedme.app.weather.CurrentWeatherActivity;

/**
 * The activity is its own listener for both news queries, so the four on…News… methods below are
 * the only places a bubble is shown after start-up.
 */
public class HomeActivity extends Activity implements Know.KnowNewsListener, Alert.AlertNewsListener {
    MainApp app;

    TextView tvFederacion;
    TextView bubbleNuevosSabiasQue;
    LinearLayout btnEmergencias;
    Button btnBuscarSenderos;
    Button btnMeteorologia;
    Button btnAlertas;
    Button btnInfo;
    ImageButton btnLogoFedme;
    TextView bubbleNuevasAlertas;

    /**
     * Only codes 90 and 91 are matched in onActivityResult; a return from the emergency screen
     * with code 92 changes nothing here.
     */
    int REQUEST_CODE_OPEN_DID_YOU_KNOW = 90;
    int REQUEST_CODE_OPEN_ALERTS = 91;
    int REQUEST_CODE_EMERGENCY = 92;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home__home_layout);

        // The application object holds the shared request client, the device language and the
        // stored last-view dates used below.
        app = (MainApp)getApplication();

        // captureControls must run first: initForm and listenEvents use the view fields it fills,
        // and they would throw NullPointerException while those are still null.
        captureControls();
        initForm();
        listenEvents();
    }

    private void captureControls(){
        tvFederacion = (TextView)findViewById(R.id.tvFederacion);
        btnLogoFedme = (ImageButton)findViewById(R.id.btnLogoFedme);
        btnBuscarSenderos = (Button)findViewById(R.id.btnBuscarSenderos);
        btnMeteorologia = (Button)findViewById(R.id.btnMeteorologia);
        btnAlertas = (Button)findViewById(R.id.btnAlertas);
        btnInfo = (Button)findViewById(R.id.btnInfo);

        btnEmergencias = (LinearLayout)findViewById(R.id.btnAlpify);
        bubbleNuevosSabiasQue = (TextView)findViewById(R.id.bubbleNuevosSabiasQue);
        bubbleNuevasAlertas = (TextView)findViewById(R.id.bubbleNuevasAlertas);
    }

    private void initForm(){
        Typeface tfHelveticaNeueCondensedBold = AppTypeface.getHelveticaNeueCondensedBoldTypeface(this);
        tvFederacion.setTypeface(tfHelveticaNeueCondensedBold);

        //Consultamos si hay alertas nuevas desde la última visualización
        showBubbleAlerts(false);
        // The bubble stays hidden unless onAlertNewsLoad reports news, so an error or an answer
        // with no news leaves it hidden.
        Alert.alertNews(app.volleyWPClient, Alert.getDateLastShowItem(app), app.deviceLang, this);

        //Consultamos si hay "sabías que" nuevos desde la última visualización
        showBubbleKnow(false);
        Know.knowNews(app.volleyWPClient, Know.getDateLastShowItem(app), app.deviceLang, this);
    }


    private void listenEvents(){
        btnLogoFedme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        btnBuscarSenderos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Filters kept on the shared app object are reset before the search screen opens,
                // with the flag that keeps its search panel closed on open.
                app.resetLapFilters();
                Intent intent = new Intent(HomeActivity.this, LapSearchActivity.class);
                intent.putExtra(LapSearchActivity.PARAM_KEY_SHOW_SEARCH_PANEL_ON_OPEN, false);
                HomeActivity.this.startActivity(intent);
            }
        });

        btnMeteorologia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, CurrentWeatherActivity.class);
                HomeActivity.this.startActivity(intent);
            }
        });

        btnAlertas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, AlertsListActivity.class);
                // The screen is opened for a result so that onActivityResult runs when it closes
                // and clears the alerts bubble.
                HomeActivity.this.startActivityForResult(intent, REQUEST_CODE_OPEN_ALERTS);
            }
        });

        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, KnowListActivity.class);
                // The screen is opened for a result so that onActivityResult can clear the know
                // bubble when the user comes back.
                HomeActivity.this.startActivityForResult(intent, REQUEST_CODE_OPEN_DID_YOU_KNOW);
            }
        });

        btnEmergencias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, EmergencySelectorActivity.class);
                HomeActivity.this.startActivityForResult(intent, REQUEST_CODE_EMERGENCY);
            }
        });
    }

    /**
     * Grows the view to 150 % in both axes around its bottom-right corner: RELATIVE_TO_SELF with
     * 1.0f places the pivot at the full width and height of the view.
     */
    private void startAnimateBubble(View v){
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, ScaleAnimation.RELATIVE_TO_SELF , 1.0f, ScaleAnimation.RELATIVE_TO_SELF , 1.0f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        // Three repeats in REVERSE mode give two grow-and-shrink cycles (500 ms each way), ending
        // back at normal size.
        scaleAnimation.setRepeatCount(3);
        scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);

        v.startAnimation(scaleAnimation);
    }

    private void stopAnimateBubble(View v){
        // Without clearAnimation, a bubble hidden while it pulses could keep its scale animation
        // attached.
        v.clearAnimation();
    }


    /**
     * Showing restarts the pulse every time. Hiding uses GONE, so the bubble takes no space in the
     * layout.
     */
    private void showBubbleKnow(boolean show){
        if(show){
            bubbleNuevosSabiasQue.setVisibility(View.VISIBLE);
            startAnimateBubble(bubbleNuevosSabiasQue);
        }else{
            bubbleNuevosSabiasQue.setVisibility(View.GONE);
            stopAnimateBubble(bubbleNuevosSabiasQue);
        }
    }

    private void showBubbleAlerts(boolean show){
        if(show){
            bubbleNuevasAlertas.setVisibility(View.VISIBLE);
            startAnimateBubble(bubbleNuevasAlertas);
        }else{
            bubbleNuevasAlertas.setVisibility(View.GONE);
            stopAnimateBubble(bubbleNuevasAlertas);
        }
    }

    @Override
    public void onKnowNewsLoad(boolean news, int numNews) {
        if(news){
            showBubbleKnow(true);
            bubbleNuevosSabiasQue.setText(String.valueOf(numNews));
        }else{
            showBubbleKnow(false);
        }
    }

    @Override
    public void onKnowNewsError(String error) {
        showBubbleKnow(false);
    }

    /**
     * The alert bubble gets no count text here. It keeps whatever text the layout gives it, and
     * the default notification sound plays.
     */
    @Override
    public void onAlertNewsLoad(boolean news, int numNews) {
        if(news){
            showBubbleAlerts(true);

            try {
                // Any exception in this block is printed and the bubble stays shown. One case is a
                // null Ringtone when no default can be resolved.
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            showBubbleAlerts(false);
        }
    }

    @Override
    public void onAlertNewsError(String error) {
        showBubbleAlerts(false);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==REQUEST_CODE_OPEN_DID_YOU_KNOW){
            showBubbleKnow(false);
        }else if(requestCode==REQUEST_CODE_OPEN_ALERTS){
            showBubbleAlerts(false);
        }
    }
}
