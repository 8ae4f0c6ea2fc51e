/*
 * An Android screen that shows and edits three settings kept in the app's shared preferences: the
 * emergency phone number, the alert email and the hiker name. On creation it binds the views,
 * fills each field from the preferences, locks each field read-only and then wires the listeners.
 * Each edit button unlocks its own field and asks for a keyboard. The phone can also be filled by
 * picking a contact, whose mobile number comes back through onActivityResult. Save checks the
 * phone and email (either may be empty), writes all three values in one commit and closes the
 * screen.
 */
package com.cymeria.fedme.app.my_profile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.ui.custom_widgets.IconizedPopupMenu;
import com.cymeria.fedme.app.common.utils.Util;
import com.cymeria.fedme.app.common.utils.Validation;
import com.cymeria.fedme.app.emergency.EmergencySelectorActivity;
import com.cymeria.fedme.app.home.HomeActivity;
import com.cymeria.fedme.app.info.InfoActivity;

public class MyProfileActivity extends Activity {

    /**
     * Assigned in onCreate before any other method runs; supplies the preferences object and the
     * keys used to read and write each setting.
     */
    MainApp app;

    ImageButton navBarBackButton;
    ImageView navBarLogo;
    TextView navBarTitle;
    ImageButton navBarMenuButton;
    ImageButton navBarSaveButton;
    TextView lblEmergencyPhone;
    EditText tbEmergencyPhoneNumber;
    ImageButton btnEditEmergencyPhone;
    ImageButton btnPickEmergencyPhoneFromContacts;
    TextView lblAlertEmail;
    EditText tbAlertEmail;
    ImageButton btnEditAlertEmail;
    TextView lblHikerName;
    EditText tbHikerName;
    ImageButton btnEditHikerName;

    String strKms = " Kms.";
    /**
     * Sent with the contact-pick intent and matched again in onActivityResult, so a result from
     * any other request is ignored.
     */
    static final int REQUEST_CODE_PICK_CONTACT_NUMBER = 0x10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Plays the push animation on entry; finish() applies the matching pop animation on exit.
        overridePendingTransition(R.anim.anim_push_enter, R.anim.anim_push_exit);
        setContentView(R.layout.mi_profile__my_profile_activity_layout);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        app = (MainApp) getApplication();

        // Order matters: initForm and listenEvents both use the view fields, which stay null until
        // captureControls has run.
        captureControls();
        initForm();
        listenEvents();
    }

    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish() so the pop animation replaces the default exit transition.
        overridePendingTransition(R.anim.anim_pop_enter, R.anim.anim_pop_exit);
    }

    private void captureControls() {
        // Navbar
        this.navBarBackButton = (ImageButton) findViewById(R.id.navBarBackButton);
        this.navBarLogo = (ImageView) findViewById(R.id.navBarLogo);
        this.navBarTitle = (TextView) findViewById(R.id.navBarTitle);
        this.navBarMenuButton = (ImageButton) findViewById(R.id.navBarMenuButton);
        this.navBarSaveButton = (ImageButton) findViewById(R.id.navBarSaveButton);

        this.lblEmergencyPhone = (TextView) findViewById(R.id.lblAlarmPhone);
        this.tbEmergencyPhoneNumber = (EditText) findViewById(R.id.tbAlarmPhoneNumber);
        this.btnEditEmergencyPhone = (ImageButton) findViewById(R.id.btnEditPhoneNumber);
        this.btnPickEmergencyPhoneFromContacts = (ImageButton) findViewById(R.id.btnPickPhoneFromContacts);
        this.lblAlertEmail = (TextView) findViewById(R.id.lblAlarmEmail);
        this.tbAlertEmail = (EditText) findViewById(R.id.tbAlarmEmail);
        this.btnEditAlertEmail = (ImageButton) findViewById(R.id.btnEditEmail);
        this.lblHikerName = (TextView) findViewById(R.id.lblNombreSenderista);
        this.tbHikerName = (EditText) findViewById(R.id.tbNombreSenderista);
        this.btnEditHikerName = (ImageButton) findViewById(R.id.btnEditHikerName);
    }

    private void initForm() {
        initControlsWithSavedValues();
        // Every section starts locked, and each disable call also sets the window to keep the soft
        // keyboard hidden when the screen opens.
        disableEditionModeOnEmergencyPhoneSection();
        disableEditionModeOnEmergencyEmailSection();
        disableEditionModeOnHikerNameSection();
    }

    private void listenEvents() {
        navBarBackButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        finish();
                    }
                }
        );

        navBarMenuButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        IconizedPopupMenu popup = new IconizedPopupMenu(MyProfileActivity.this, navBarMenuButton);
                        popup.getMenuInflater().inflate(R.menu.my_profile_menu, popup.getMenu());

                        popup.setOnMenuItemClickListener(new IconizedPopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                switch (item.getItemId()) {

                                    case R.id.home:
                                        Intent intent = new Intent(MyProfileActivity.this, HomeActivity.class);
                                        // CLEAR_TOP means that if HomeActivity is already on the
                                        // back stack, the activities above it, this one included,
                                        // are closed instead of a second home screen being stacked
                                        // on top.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        MyProfileActivity.this.startActivity(intent);
                                        break;

                                    case R.id.emergency:
                                        Intent intentEmergency = new Intent(MyProfileActivity.this, EmergencySelectorActivity.class);
                                        MyProfileActivity.this.startActivity(intentEmergency);
                                        break;

                                    case R.id.about:
                                        Intent intentAbout = new Intent(MyProfileActivity.this, InfoActivity.class);
                                        MyProfileActivity.this.startActivity(intentAbout);
                                        break;

                                }

                                // Returns false for every item, including the ones that have
                                // already started navigation, so the click is never reported as
                                // consumed.
                                return false;
                            }
                        });

                        popup.show();
                    }
                }
        );

        this.navBarSaveButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {

                        // If either check fails, nothing is written and the screen stays open;
                        // validateFields has already shown the error dialog.
                        if (validateFields()) {
                            SharedPreferences.Editor edit = app.preferences.edit();

                            String selPhone = tbEmergencyPhoneNumber.getText().toString();
                            // All three values are written even if untouched, so an unedited field
                            // keeps the value it was loaded with.
                            edit.putString(app.SETTING_KEY_EMERGENCY_PHONE_NUMBER, selPhone);

                            String selEmail = tbAlertEmail.getText().toString();
                            edit.putString(app.SETTING_KEY_ISSUES_RESPONSE_EMAIL, selEmail);

                            String selName = tbHikerName.getText().toString();
                            edit.putString(app.SETTING_KEY_USER_NAME, selName);

                            // commit() writes synchronously, so the values are stored before the
                            // toast appears and the screen closes.
                            edit.commit();

                            Toast.makeText(MyProfileActivity.this, getString(R.string.ajustes_guardado), Toast.LENGTH_SHORT).show();

                            finish();
                        }
                    }
                }
        );

        btnEditEmergencyPhone.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        enableEditionModeOnEmergencyPhoneSection();
                    }
                }
        );

        btnPickEmergencyPhoneFromContacts.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        readContactWithPhoneNumber();
                    }
                }
        );

        btnEditAlertEmail.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        enableEditionModeOnEmergencyEmailSection();
                    }
                }
        );

        btnEditHikerName.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        enableEditionModeOnHikerNameSection();
                    }
                }
        );
    }

    private void initControlsWithSavedValues() {
        // An empty default is used when a key has never been saved, and validateFields accepts an
        // empty phone or email.
        String selectedEmergencyPhone = app.preferences.getString(app.SETTING_KEY_EMERGENCY_PHONE_NUMBER, "");
        tbEmergencyPhoneNumber.setText(selectedEmergencyPhone);

        String selectedEmergencyEmail = app.preferences.getString(app.SETTING_KEY_ISSUES_RESPONSE_EMAIL, "");
        tbAlertEmail.setText(selectedEmergencyEmail);

        String selectedName = app.preferences.getString(app.SETTING_KEY_USER_NAME, "");
        tbHikerName.setText(selectedName);
    }

    private void disableEditionModeOnEmergencyPhoneSection() {
        tbEmergencyPhoneNumber.setEnabled(false);
        // The contact picker button is shown only while the phone field is being edited.
        btnPickEmergencyPhoneFromContacts.setVisibility(View.GONE);
        btnEditEmergencyPhone.setVisibility(View.VISIBLE);
        // This hides the keyboard for the whole window at start-up; the enable methods later ask
        // for it on a single field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void enableEditionModeOnEmergencyPhoneSection() {
        tbEmergencyPhoneNumber.setEnabled(true);
        btnPickEmergencyPhoneFromContacts.setVisibility(View.VISIBLE);
        btnEditEmergencyPhone.setVisibility(View.GONE);
        // The field takes focus first so that showSoftInput has a focused target; SHOW_IMPLICIT is
        // only a request, which the input method may ignore.
        tbEmergencyPhoneNumber.requestFocus();
        // Abrir teclado numérico
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(tbEmergencyPhoneNumber, InputMethodManager.SHOW_IMPLICIT);
        // Switches the keyboard to the phone layout without changing how the existing text is
        // shown.
        tbEmergencyPhoneNumber.setRawInputType(InputType.TYPE_CLASS_PHONE);
    }

    private void disableEditionModeOnEmergencyEmailSection() {
        tbAlertEmail.setEnabled(false);
        btnEditAlertEmail.setVisibility(View.VISIBLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void enableEditionModeOnEmergencyEmailSection() {
        tbAlertEmail.setEnabled(true);
        // The email section has no picker button, so only the edit button is swapped.
        btnEditAlertEmail.setVisibility(View.GONE);
        tbAlertEmail.requestFocus();
        // Abrir teclado de texto
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(tbAlertEmail, InputMethodManager.SHOW_IMPLICIT);
        tbAlertEmail.setRawInputType(InputType.TYPE_CLASS_TEXT);
    }

    private void disableEditionModeOnHikerNameSection() {
        tbHikerName.setEnabled(false);
        btnEditHikerName.setVisibility(View.VISIBLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void enableEditionModeOnHikerNameSection() {
        tbHikerName.setEnabled(true);
        btnEditHikerName.setVisibility(View.GONE);
        tbHikerName.requestFocus();
        // Abrir teclado de texto
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(tbHikerName, InputMethodManager.SHOW_IMPLICIT);
        tbHikerName.setRawInputType(InputType.TYPE_CLASS_TEXT);
    }

    public void readContactWithPhoneNumber() {
        try {
            // ACTION_PICK on the contacts URI opens a contact chooser. The chosen contact's URI
            // comes back to onActivityResult under REQUEST_CODE_PICK_CONTACT_NUMBER.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT_NUMBER);

        } catch (Exception e) {
            // If the chooser cannot be started, for example because no app handles the intent, the
            // exception is only printed and the button does nothing.
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the phone field unchanged, because data is read only on
        // RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            Uri uriContact = data.getData();

            switch (requestCode) {

                case REQUEST_CODE_PICK_CONTACT_NUMBER:

                    Milog.d("Response: " + data.toString());

                    // The name lookup only writes to the log; the field is filled from the number
                    // alone.
                    retrieveContactName(uriContact);
                    String phone = retrieveContactNumber(uriContact);

                    // phone is null when the contact has no number of mobile type, because home
                    // and work numbers are filtered out. The dialog is shown and the field keeps
                    // its previous text.
                    if (phone == null || phone.isEmpty()) {
                        Util.mostrarMensaje(this,
                                getString(R.string.ajustes_sin_numero_de_telefono),
                                getString(R.string.ajustes_el_contacto_seleccionado_no_dispone_de_telefono));
                    } else {
                        tbEmergencyPhoneNumber.setText(phone);
                    }

                    break;
            }
        }
    }

    private String retrieveContactNumber(Uri uriContact) {

        String contactNumber = null;

        // Getting contact ID
        String contactID = null;
        // The first query turns the picked contact URI into that contact's _ID. The second query
        // uses this ID as a bound selection argument.
        Cursor cursorID = getContentResolver().query(uriContact, new String[]{ContactsContract.Contacts._ID}, null, null, null);
        if (cursorID.moveToFirst()) {
            contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
        }
        cursorID.close();

        Milog.d("Contact ID: " + contactID);

        // Select a mobile number for the given contact ID
        Cursor cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DATA}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, new String[]{contactID}, null);
        // Only the first matching row is read, so a contact with several mobile numbers gives
        // whichever one the provider returns first.
        if (cursorPhone.moveToFirst()) {
            // Phone.DATA holds the number as stored in the contact, with any spaces or dashes
            // still in it; validation later strips spaces.
            contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
        }
        cursorPhone.close();

        Milog.d("Contact Phone Number: " + contactNumber);

        return contactNumber;
    }

    private void retrieveContactName(Uri uriContact) {

        String contactName = null;

        // Retrieve the contact name from the data
        Cursor cursor = getContentResolver().query(uriContact, null, null, null, null);
        // Queries the picked URI with all columns and reads DISPLAY_NAME from the first row; if
        // there is no row, the logged name is null.
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        }
        cursor.close();

        Milog.d("Contact Name: " + contactName);
    }

    private boolean validateFields() {
        // Becomes true only when both checks pass. Each failure path shows a dialog and leaves it
        // false.
        boolean isValid = false;

        String number = tbEmergencyPhoneNumber.getText().toString();

        // An empty number skips the check, so saving without a phone is allowed. Spaces are
        // removed before checking, so "+34 600 123 456" is tested as "+34600123456".
        if (!number.isEmpty() && !PhoneNumberUtils.isGlobalPhoneNumber(number.replace(" ", ""))) {
            Util.mostrarMensaje(this, getString(R.string.ajustes_error), getString(R.string.ajustes_numero_no_valido));
        } else {
            String email = tbAlertEmail.getText().toString();

            // The email is checked only after the phone passes, so at most one error dialog
            // appears per save attempt.
            if (!email.isEmpty() && !Validation.isEmailAddress(tbAlertEmail.getText().toString())) {
                Util.mostrarMensaje(this, getString(R.string.ajustes_error), getString(R.string.ajustes_email_no_valido));
            } else {
                isValid = true;
            }
        }

        return isValid;
    }

}
