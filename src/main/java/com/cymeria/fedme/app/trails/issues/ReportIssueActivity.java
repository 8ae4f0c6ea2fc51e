/*
 * Lets the user write a text report of an issue at one point on a lap and send it. onCreate reads
 * the lap id and coordinates from the extras. Pressing send runs a chain of checks. validateFields
 * rejects empty text. userHaveConfiguredEmail looks for a response email in the preferences and,
 * if there is none, offers to open the profile screen. sendIssue then asks for confirmation before
 * building an Issue and posting it asynchronously through the application's volley client.
 * showSending locks the form while the request is pending. On success the screen shows a toast and
 * closes; on failure the form is unlocked with the text kept, so the user can retry.
 */
package com.cymeria.fedme.app.trails.issues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.model.Issue;
import com.cymeria.fedme.app.common.ui.custom_widgets.IconizedPopupMenu;
import com.cymeria.fedme.app.common.utils.Util;
import com.cymeria.fedme.app.emergency.EmergencySelectorActivity;
import com.cymeria.fedme.app.home.HomeActivity;
import com.cymeria.fedme.app.info.InfoActivity;
import com.cymeria.fedme.app.my_profile.MyProfileActivity;

/*
*
* Presenta una modal para reportar una incidencia en un tramo afectado
* */
public class ReportIssueActivity extends Activity {

    //region CONSTANTS
    public static final String PARAM_KEY_ID_LAP = "param_key_id_lap";
    /**
     * Read with Bundle.getDouble, which gives 0.0 when a key is missing, so absent coordinates are
     * sent as 0.0, 0.0.
     */
    public static final String PARAM_KEY_LAT = "param_key_lat";
    public static final String PARAM_KEY_LON = "param_key_lon";
    //endregion

    //region CONTROLS
    RelativeLayout navBarTop;
    ImageButton navBarBackButton;
    ImageView navBarLogo;
    TextView navBarTitle;
    ImageButton navBarMenuButton;
    EditText tbTexto;
    Button btnEnviar;
    RelativeLayout panelCargando;
    //endregion

    //region PARAMS
    String idLap;
    double lat;
    double lon;
    //endregion

    //region PRIVATE VARS
    MainApp app;
    //endregion

//region COMMON UI
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Push animations on entry; finish plays the matching pop animations.
        overridePendingTransition(R.anim.anim_push_enter, R.anim.anim_push_exit);
        setContentView(R.layout.trails__trail_report_issue_activity_layout);
        Bundle params = this.getIntent().getExtras();
        if(params != null) {
            idLap = params.getString(PARAM_KEY_ID_LAP);
            lat = params.getDouble(PARAM_KEY_LAT);
            lon = params.getDouble(PARAM_KEY_LON);
        }

        app = (MainApp)getApplication();

        // captureControls must come first, because initForm and listenEvents use view fields that
        // are null until it assigns them.
        captureControls();
        initForm();
        listenEvents();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_pop_enter, R.anim.anim_pop_exit);
    }
    //endregion

    //region SETUP
    private void captureControls() {
        navBarTop =(RelativeLayout)findViewById(R.id.navBarTop);
        navBarBackButton = (ImageButton)findViewById(R.id.navBarBackButton);
        navBarLogo = (ImageView)findViewById(R.id.navBarLogo);
        navBarTitle = (TextView)findViewById(R.id.navBarTitle);
        navBarMenuButton = (ImageButton)findViewById(R.id.navBarMenuButton);
        tbTexto = (EditText)findViewById(R.id.tbTexto);
        btnEnviar = (Button)findViewById(R.id.btnEnviar);
        panelCargando = (RelativeLayout)findViewById(R.id.panelCargando);
    }

    private void initForm() {
        // Starts with the form enabled and the loading overlay hidden.
        showSending(false);
    }

    private void listenEvents() {
        navBarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        navBarMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a fresh popup anchored to the menu button on each tap.
                IconizedPopupMenu popup = new IconizedPopupMenu(ReportIssueActivity.this, navBarMenuButton);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.route_report_issue_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new IconizedPopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each case opens a screen on top of this one without closing it; ids not
                        // listed here do nothing.
                        switch (item.getItemId()) {
                            case R.id.home:
                                Intent intent = new Intent(ReportIssueActivity.this, HomeActivity.class);
                                // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing
                                // HomeActivity in the task, including this one, instead of
                                // stacking a new home screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                break;
                            case R.id.emergency:
                                Intent intentEmergency = new Intent(ReportIssueActivity.this, EmergencySelectorActivity.class);
                                startActivity(intentEmergency);
                                break;
                            case R.id.my_profile:
                                Intent intentMyProfile = new Intent(ReportIssueActivity.this, MyProfileActivity.class);
                                startActivity(intentMyProfile);
                                break;
                            case R.id.about:
                                Intent intentAbout = new Intent(ReportIssueActivity.this, InfoActivity.class);
                                startActivity(intentAbout);
                                break;
                        }
                        return false;
                    }
                });

                popup.show(); //showing popup menu
            }
        });

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validation comes first, so an empty report shows its own message and never
                // reaches the email check.
                if(validateFields()) {
                    if(userHaveConfiguredEmail()) {
                        // The empty default is not reached, because userHaveConfiguredEmail has
                        // just found a non-empty value.
                        String email = app.preferences.getString(app.SETTING_KEY_ISSUES_RESPONSE_EMAIL, "");
                        sendIssue(lat, lon, tbTexto.getText().toString(), email);
                    }
                    else {
                        // The dialog cannot be dismissed by tapping outside it. Choosing to
                        // configure opens the profile screen without closing this one, so after
                        // returning the user presses send again, and the email is read from the
                        // preferences afresh.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReportIssueActivity.this);
                        builder.setTitle(getString(R.string.routes_issues_correo_de_respuesta))
                                .setMessage(getString(R.string.routes_issues_aun_no_has_configurado_correo_de_respuesta))
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.routes_issues_cancelar), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //canceled
                                    }
                                })
                                .setPositiveButton(getString(R.string.routes_issues_configurar_correo), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        //Abre la pantalla para configurar el email
                                        Intent intent = new Intent(ReportIssueActivity.this, MyProfileActivity.class);
                                        startActivity(intent);
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        });
    }
    //endregion

    //region PRIVATE
    private void sendIssue(final double lat, final double lon, final String text, final String email) {
        // Send is only reached after validation and the email check. The text, email and
        // coordinates are captured as final, so later edits to the text box do not change this
        // confirmation's issue.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.routes_issues_confirmar_envio))
                .setMessage(getString(R.string.routes_issues_deseas_enviar_esta_incidencia))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.routes_issues_cancelar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //canceled
                    }
                })
                .setPositiveButton(getString(R.string.routes_issues_enviar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //Inicia el envío
                        showSending(true);
                        Issue issue = new Issue();
                        issue.body = text;
                        issue.from = email;
                        issue.lat = lat;
                        issue.lon = lon;
                        issue.idLap = idLap;
                        // The language comes from the application's device language, not from
                        // anything entered on this screen.
                        issue.lang = app.deviceLang;

                        Issue.sendIssue(app.volleyWPClient, issue, new Issue.IssueSendListener() {
                            @Override
                            public void onIssueSent() {
                                showSending(false);
                                Toast.makeText(ReportIssueActivity.this, getString(R.string.routes_issues_enviada_correctamente), Toast.LENGTH_SHORT).show();
                                // The screen closes only after the server confirms; the error path
                                // keeps it open.
                                finish();
                            }

                            @Override
                            public void onIssueSendError(String error) {
                                showSending(false);
                                // showSending(false) has just re-enabled the form with the text
                                // intact, so the user can retry after the message.
                                Util.mostrarMensaje(ReportIssueActivity.this, getString(R.string.routes_issues_error), getString(R.string.routes_issues_no_se_puede_enviar_la_incidencia_ahora));
                            }
                        });
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /*
    * Validación del formulario
    * */
    private boolean validateFields() {
        boolean isValid = true;
        // Only a zero-length string fails; text made only of spaces counts as valid.
        if(tbTexto.getText().toString() == null || tbTexto.getText().toString().isEmpty()) {
            isValid = false;
            Util.mostrarMensaje(this, getString(R.string.routes_issues_campos_incompletos), getString(R.string.routes_issues_introduce_texto_incidencia));
        }
        return isValid;
    }

    /*
    * Comprueba si el usuario ha configurado su email
    * */
    private boolean userHaveConfiguredEmail() {
        // With a null default, a missing key and an empty stored string both count as not
        // configured.
        String email = app.preferences.getString(app.SETTING_KEY_ISSUES_RESPONSE_EMAIL, null);
        return (email != null && !email.isEmpty());

    }

    /*
    * Muestra u oculta el panel del formulario dejando visible el panel de cargando cuando se están
    * enviando los datos de la incidencia
    * */
    private void showSending(boolean show) {
        // The text box and send button are disabled whenever the overlay is shown and re-enabled
        // whenever it is hidden, so the two always change together.
        if(show) {
            //Deshabilitamos los controles interactivos
            tbTexto.setEnabled(false);
            btnEnviar.setEnabled(false);

            panelCargando.setVisibility(View.VISIBLE);
        }
        else {
            //Habilitamos los controles interactivos
            tbTexto.setEnabled(true);
            btnEnviar.setEnabled(true);
            panelCargando.setVisibility(View.GONE);
        }
    }

    //endregion
}
