/*
 * Tests the profile screen. Stored settings fill its fields, and the phone and email fields stay
 * disabled until their edit buttons are tapped. Save checks the phone first, then the email,
 * before writing to the app's preferences. An invalid value shows an alert and stores nothing;
 * valid values show a toast, finish the screen and keep the stored user name. The second test
 * serves contacts from ContactsStandIn under the contacts authority and feeds picked contact URIs
 * back as activity results.
 */
package com.cymeria.fedme.app.my_profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.cymeria.fedme.app.AppTestSupport;
import com.cymeria.fedme.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standins.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest extends AppTestSupport {

	/**
	 * Returns the message of the latest alert dialog, where each validation failure below shows
	 * its text.
	 */
	static String lastMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void editValidateAndSave() {
		// commit() writes synchronously, so the name is stored before the activity reads it during
		// setup.
		app().preferences.edit().putString(app().SETTING_KEY_USER_NAME, "Ana").commit();
		MyProfileActivity a = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
		EditText phone = a.findViewById(R.id.tbAlarmPhoneNumber), mail = a.findViewById(R.id.tbAlarmEmail);
		assertEquals("Ana", ((EditText) a.findViewById(R.id.tbNombreSenderista)).getText().toString());
		assertFalse(phone.isEnabled());
		a.findViewById(R.id.btnEditPhoneNumber).performClick();
		a.findViewById(R.id.btnEditEmail).performClick();
		assertTrue(phone.isEnabled() && mail.isEnabled());

		// Letters make the number invalid, so save stops at the phone check.
		phone.setText("600-ABC");
		a.findViewById(R.id.navBarSaveButton).performClick();
		assertEquals(a.getString(R.string.ajustes_numero_no_valido), lastMessage());
		phone.setText("+34 600 111 222");
		// With a valid phone, the email is checked next; this address has nothing after the at
		// sign and fails.
		mail.setText("ana@");
		a.findViewById(R.id.navBarSaveButton).performClick();
		assertEquals(a.getString(R.string.ajustes_email_no_valido), lastMessage());
		// The failed saves wrote nothing, not even the phone that was valid the second time.
		assertFalse(app().preferences.contains(app().SETTING_KEY_EMERGENCY_PHONE_NUMBER));

		mail.setText("ana@example.org");
		a.findViewById(R.id.navBarSaveButton).performClick();
		assertEquals(a.getString(R.string.ajustes_guardado), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertEquals("+34 600 111 222", app().preferences.getString(app().SETTING_KEY_EMERGENCY_PHONE_NUMBER, null));
		assertEquals("ana@example.org", app().preferences.getString(app().SETTING_KEY_ISSUES_RESPONSE_EMAIL, null));
		// The name was not edited and is kept as it was stored.
		assertEquals("Ana", app().preferences.getString(app().SETTING_KEY_USER_NAME, null));
	}

	@Test
	public void phonePickedFromContacts() {
		Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
		// clear() runs before the adds, so the two contacts below are the only ones the screen can
		// read.
		ContactsStandIn.clear();
		// The second contact has no number; its URI drives the refusal case at the end.
		Uri juan = ContactsStandIn.add("Juan", "611222333"), fijo = ContactsStandIn.add("Sin móvil", null);
		MyProfileActivity a = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
		EditText phone = a.findViewById(R.id.tbAlarmPhoneNumber);
		a.findViewById(R.id.btnEditPhoneNumber).performClick();

		a.findViewById(R.id.btnPickPhoneFromContacts).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked contact's URI comes back as the result data; the screen looks up its number
		// and writes it to the field.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(juan));
		assertEquals("611222333", phone.getText().toString());

		a.findViewById(R.id.btnPickPhoneFromContacts).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(fijo));
		// A contact without a number shows this alert and leaves the number picked before in the
		// field.
		assertEquals(a.getString(R.string.ajustes_el_contacto_seleccionado_no_dispone_de_telefono), lastMessage());
		assertEquals("611222333", phone.getText().toString());
	}
}
