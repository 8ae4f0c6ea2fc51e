/*
 * Shows a modal screen that offers to install one trail, with its map as an option. onCreate reads
 * the trail id and title from the intent extras, binds the views, and then initForm hides the
 * option panels and starts an asynchronous query for whether a map exists and how large it is. The
 * query's callback shows the map checkbox panel only when a map exists. Pressing install builds an
 * install queue item and passes it to the application's install service manager, but when the map
 * is chosen it first compares free external storage with the map size. The close button and every
 * successful hand-off end in finish, which plays the vertical exit animation.
 */
package com.cymeria.fedme.app.trails.install_uninstall;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.env.ExternalStorage;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.model.Lap;
import com.cymeria.fedme.app.common.utils.Util;

/*
*
* Pantalla utilizada para la descarga del trail y de su mapa, si lo hubiese
* */
public class LapDownloadActivity extends Activity {

    //region CONSTANTS
    public static final int REQUEST_CODE_LAP_ADDED_TO_INSTALL_QUEUE = 11;
    /**
     * Intent extra keys that the caller sets; if the extras are missing, idTrail and titleTrail
     * stay null and the header shows only the install string.
     */
    public static final String PARAM_KEY_ID_LAP_TO_DOWNLOAD = "param_key_id_lap_to_download";
    public static final String PARAM_KEY_TITLE_LAP_TO_DOWNLOAD = "param_key_title_lap_to_download";
    //endregion

    //region CONTROLS
    TextView lblInstall;
    ImageButton btnCerrar;
    LinearLayout panelOpsDescarga;
    CheckBox checkBoxInstalarMapa;
    LinearLayout panelInfoInstall;
    TextView lblRequiredSpace;
    Button btnInstalar;
    RelativeLayout panelCargando;
    //endregion

    //region PARAMS
    String idTrail;
    String titleTrail;
    //endregion

    //region PRIVATE VARS
    MainApp app;
    /**
     * Set only by loadData's success callback; on error or before the reply, hasMap stays false
     * and mapFileSize stays 0.
     */
    boolean hasMap;
    long mapFileSize;
    //endregion

//region COMMON UI

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The enter animation runs with no exit animation for the screen underneath; finish plays
        // the matching exit animation.
        overridePendingTransition(R.anim.anim_cover_vertical_enter, 0);
        setContentView(R.layout.trails__trail_download_activity_layout);
        Bundle params = this.getIntent().getExtras();
        if(params != null) {
            idTrail = params.getString(PARAM_KEY_ID_LAP_TO_DOWNLOAD);
            titleTrail = params.getString(PARAM_KEY_TITLE_LAP_TO_DOWNLOAD);
        }

        app = (MainApp)getApplication();

        // captureControls must run first, because initForm and listenEvents both use view fields
        // that stay null until findViewById assigns them.
        captureControls();
        initForm();
        listenEvents();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.anim_cover_vertical_exit);
    }

    //endregion

//region SETUP
private void captureControls() {
    lblInstall = (TextView)findViewById(R.id.lblInstall);
    btnCerrar = (ImageButton)findViewById(R.id.btnCerrar);
    panelOpsDescarga = (LinearLayout)findViewById(R.id.panelOpsDescarga);
    checkBoxInstalarMapa = (CheckBox)findViewById(R.id.checkBoxMapa);
    panelInfoInstall = (LinearLayout)findViewById(R.id.panelInfoInstall);
    lblRequiredSpace = (TextView)findViewById(R.id.lblEspacioRequerido);
    btnInstalar = (Button)findViewById(R.id.btnInstalar);
    panelCargando = (RelativeLayout)findViewById(R.id.panelCargando);
}

    private void initForm() {
        String strInstalar = getString(R.string.routes_instalar);
        // With a title the label reads the install string, a space, then the title; with no title
        // it ends in the trailing space.
        String strInstalarTitulo = strInstalar + " ";
        if(titleTrail != null)
            strInstalarTitulo += titleTrail;
        lblInstall.setText(strInstalarTitulo);
        // Both panels start hidden; panelOpsDescarga appears only when loadData reports a map, and
        // panelInfoInstall appears only through the checkbox listener.
        panelOpsDescarga.setVisibility(View.GONE);
        panelInfoInstall.setVisibility(View.GONE);

        this.loadData();
    }

    private void listenEvents() {
        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnInstalar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a map install checks storage; a trail-only install is queued at once in the
                // else branch.
                if(checkBoxInstalarMapa.isChecked()) {
                    long freeBytes = ExternalStorage.getFreeBytes();
                    Milog.d("Espacio libre en sd: " + freeBytes + " bytes, Espacio necesario para el tpk: " + mapFileSize + " bytes");
                    // The comparison is strict, so with 500 free bytes and a 500-byte map the
                    // install is refused and the warning dialog is shown instead.
                    if(freeBytes > mapFileSize) {
                        InstallQueueItem it = new InstallQueueItem();
                        it.task = InstallQueueItem.TASK_INSTALL;
                        it.idTrail = idTrail;
                        // Always true in this branch, since the checkbox was just found checked.
                        it.withMap = checkBoxInstalarMapa.isChecked();

                        Toast.makeText(LapDownloadActivity.this, getString(R.string.routes_descargando_sendero), Toast.LENGTH_SHORT).show();
                        // The screen closes right after queuing, so download progress is not shown
                        // here.
                        app.installServiceManager.downloadTrail(it, app, null);
                        finish();
                    }
                    else {
                        //No hay espacio disponible para el mapa
                        String title = getString(R.string.routes_sin_espacio);
                        String msg = getString(R.string.routes_no_tienes_espacio_disponible_para_instalar);
                        Util.mostrarMensaje(LapDownloadActivity.this, title, msg);
                    }
                }
                else {
                    InstallQueueItem it = new InstallQueueItem();
                    it.task = InstallQueueItem.TASK_INSTALL;
                    it.idTrail = idTrail;
                    // Always false in this branch, so only the trail is queued.
                    it.withMap = checkBoxInstalarMapa.isChecked();

                    Toast.makeText(LapDownloadActivity.this, getString(R.string.routes_descargando_sendero), Toast.LENGTH_SHORT).show();
                    app.installServiceManager.downloadTrail(it, app, null);
                    finish();
                }
            }
        });

        checkBoxInstalarMapa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Shows the required-space panel only while the map option is checked.
                if(isChecked)
                    panelInfoInstall.setVisibility(View.VISIBLE);
                else
                    panelInfoInstall.setVisibility(View.GONE);
            }
        });
    }

    private void loadData() {
        // The loading overlay stays visible until one of the two callbacks hides it.
        showLoading(true);
        Lap.getLapInstallInfoAsync(app.volleyWPClient, idTrail, new Lap.LapInstallInfoListener() {
            @Override
            public void onLapInstallInfoLoad(boolean mapAvailable, long mapSizeBytes) {
                hasMap = mapAvailable;
                mapFileSize = mapSizeBytes;
                // With no map, panelOpsDescarga stays hidden, so the user cannot reach the
                // checkbox and only the trail-only branch of the install button applies.
                if(hasMap) {
                    panelOpsDescarga.setVisibility(View.VISIBLE);
                    //Muestra el espacio que ocuparán los mapas en el dispositivo
                    String humanBytesStr = Util.humanReadableByteCount(mapFileSize, true);
                    lblRequiredSpace.setText(humanBytesStr);
                }
                showLoading(false);
            }

            @Override
            public void onLapInstallInfoError(String error) {
                // On error the option panels stay hidden, so the user can still install the trail
                // without its map.
                showLoading(false);
            }
        });
    }

    private void showLoading(boolean show) {
        if(show)
            panelCargando.setVisibility(View.VISIBLE);
        else
            panelCargando.setVisibility(View.GONE);
    }

//endregion
}
