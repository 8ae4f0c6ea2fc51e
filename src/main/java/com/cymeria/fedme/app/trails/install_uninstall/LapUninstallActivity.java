/*
 * Shows a modal screen that confirms uninstalling one trail. onCreate reads the trail id and title
 * from the intent extras, binds three views, writes the header and wires two buttons. The
 * uninstall button builds an uninstall queue item carrying only the trail id, passes it to the
 * application's install service manager, shows a toast and closes the screen. Closing by either
 * button plays the vertical exit animation in finish.
 */
package com.cymeria.fedme.app.trails.install_uninstall;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;

/*
*
* Pantalla utilizada para desinstalar el trail y su mapa, si lo hubiese
* */
public class LapUninstallActivity extends Activity {

    //region CONSTANTS
    public static final int REQUEST_CODE_TRAIL_ADDED_TO_UNINSTALL_QUEUE = 12;
    /**
     * Intent extra keys that the caller sets; if the extras are absent, both fields stay null and
     * the uninstall item carries a null id.
     */
    public static final String PARAM_KEY_ID_TRAIL_TO_UNINSTALL = "param_key_id_trail_to_uninstall";
    public static final String PARAM_KEY_TITLE_TRAIL_TO_UNINSTALL = "param_key_title_trail_to_uninstall";
    //endregion

    //region CONTROLS
    TextView lblUninstall;
    ImageButton btnCerrar;
    Button btnDesinstalar;
    //endregion

    //region PARAMS
    String idTrail;
    String titleTrail;
    //endregion

    //region PRIVATE VARS
    MainApp app;
    //endregion

//region COMMON UI

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_cover_vertical_enter, 0);
        setContentView(R.layout.trails__trail_uninstall_activity_layout);
        Bundle params = this.getIntent().getExtras();
        if(params != null) {
            idTrail = params.getString(PARAM_KEY_ID_TRAIL_TO_UNINSTALL);
            titleTrail = params.getString(PARAM_KEY_TITLE_TRAIL_TO_UNINSTALL);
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
        overridePendingTransition(0, R.anim.anim_cover_vertical_exit);
    }

    //endregion

//region SETUP
private void captureControls() {
    btnCerrar = (ImageButton)findViewById(R.id.btnCerrar);
    btnDesinstalar = (Button)findViewById(R.id.btnDesinstalar);
    lblUninstall = (TextView)findViewById(R.id.lblUninstall);
}

    private void initForm() {
        String strInstalar = getString(R.string.routes_desinstalar);
        String strInstalarTitulo = strInstalar + " ";
        // With no title the header is the uninstall string followed by a single space.
        if(titleTrail != null)
            strInstalarTitulo += titleTrail;
        lblUninstall.setText(strInstalarTitulo);

    }

    private void listenEvents() {
        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnDesinstalar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only task and idTrail are set; withMap is left at its default.
                InstallQueueItem it = new InstallQueueItem();
                it.task = InstallQueueItem.TASK_UNINSTALL;
                it.idTrail = idTrail;
                Toast.makeText(LapUninstallActivity.this, getString(R.string.routes_desinstalando_sendero), Toast.LENGTH_SHORT).show();
                app.installServiceManager.uninstallTrail(it, app, null);
                // The screen closes as soon as the task is handed off, without waiting for the
                // uninstall to finish.
                finish();
            }
        });
    }
//endregion
}
