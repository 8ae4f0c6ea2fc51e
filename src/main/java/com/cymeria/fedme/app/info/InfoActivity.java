/*
 * About screen that shows one HTML text in lblInfo, built from two string resources and the app's
 * version name and code. Its nav bar back button finishes the screen. The menu button opens a
 * popup that leads to home, emergency or profile. Both onCreate and finish set slide transitions,
 * so the screen pushes in and pops out.
 */
package com.cymeria.fedme.app.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.ui.custom_widgets.IconizedPopupMenu;
import com.cymeria.fedme.app.common.utils.Util;
import com.cymeria.fedme.app.emergency.EmergencySelectorActivity;
import com.cymeria.fedme.app.home.HomeActivity;
import com.cymeria.fedme.app.my_profile.MyProfileActivity;

public class InfoActivity extends Activity{
    MainApp app;
    TextView lblInfo;
    ImageView navBarLogo;
    TextView navBarTitle;
    ImageButton navBarMenuButton;
    ImageButton navBarBackButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The push transition is set before setContentView so it applies to this screen's
        // entrance.
        overridePendingTransition(R.anim.anim_push_enter, R.anim.anim_push_exit);
        setContentView(R.layout.info__info_activity_layout);

        app = (MainApp)this.getApplication();

        captureControls();
        initForm();
        listenEvents();
    }

    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.anim_pop_enter, R.anim.anim_pop_exit);
    }

    private void captureControls(){
        navBarBackButton = (ImageButton)findViewById(R.id.navBarBackButton);
        navBarLogo = (ImageView)findViewById(R.id.navBarLogo);
        navBarTitle = (TextView)findViewById(R.id.navBarTitle);
        navBarMenuButton = (ImageButton)findViewById(R.id.navBarMenuButton);

        lblInfo = (TextView)findViewById(R.id.lblInfo);
    }

    private void initForm(){
        String infoText = getString(R.string.info_text);
        String apisText = getString(R.string.info_apis);
        String versionName = Util.getAppVersionName(this);
        int versionCode = Util.getAppVersionCode(this);
        // Example: a version name of 1.2 with version code 15 gives "v1.2 (build 15)".
        String versionText = String.format("v%s (build %d)", versionName, versionCode);

        // The parts are joined with <br/> because the text is parsed as HTML: plain newlines would
        // collapse into spaces, and any markup in the two resources is rendered.
        String totalText = infoText + "<br/><br/>"+ apisText +"<br/><br/>"+versionText;

        lblInfo.setText(Html.fromHtml(totalText), TextView.BufferType.SPANNABLE);
    }

    private void listenEvents(){
        navBarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoActivity.this.finish();
            }
        });

        navBarMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final IconizedPopupMenu popup = new IconizedPopupMenu(InfoActivity.this, navBarMenuButton);
                popup.getMenuInflater().inflate(R.menu.info_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new IconizedPopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.home:
                                Intent intent = new Intent(InfoActivity.this, HomeActivity.class);
                                // CLEAR_TOP finishes the screens stacked above an existing
                                // HomeActivity, so it does not add a second home on top.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                InfoActivity.this.startActivity(intent);
                                break;

                            case R.id.emergency:
                                Intent intentEmergency = new Intent(InfoActivity.this, EmergencySelectorActivity.class);
                                InfoActivity.this.startActivity(intentEmergency);
                                break;

                            case R.id.my_profile:
                                Intent intentMyProfile = new Intent(InfoActivity.this, MyProfileActivity.class);
                                InfoActivity.this.startActivity(intentMyProfile);
                                break;
                        }

                        // Every item, whether matched or not, reports false to the popup.
                        return false;
                    }
                });

                popup.show();
            }
        });
    }
}
