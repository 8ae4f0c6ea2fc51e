/*
 * Tests sending an issue for lap 1212 at a given position. Send first asks for text, then asks for
 * confirmation, then posts the issue with the stored reply email and closes the screen with a
 * toast. With no email stored, the positive button opens the profile screen. When the post fails,
 * an error alert shows, the send button is enabled again and the screen stays open.
 */
package com.cymeria.fedme.app.trails.issues;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.cymeria.fedme.app.AppTestSupport;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.my_profile.MyProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standins.WebApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReportIssueActivityTest extends AppTestSupport {

	/**
	 * The intent carries the lap id, plus latitude and longitude as doubles.
	 */
	ReportIssueActivity open() {
		return Robolectric.buildActivity(ReportIssueActivity.class, new Intent().putExtra(ReportIssueActivity.PARAM_KEY_ID_LAP, "1212")
				.putExtra(ReportIssueActivity.PARAM_KEY_LAT, 40.3).putExtra(ReportIssueActivity.PARAM_KEY_LON, -5.64)).setup().get();
	}

	/** Taps send and returns the dialog it shows. */
	static AlertDialog send(ReportIssueActivity a) {
		a.btnEnviar.performClick();
		// Reads the dialog shown last, so a tap that shows none would return an earlier dialog.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// The dialog closes after the click returns, so this polls for it.
		waitFor(() -> !d.isShowing());
	}

	void setEmail(String email) {
		// commit() stores the email at once, before the next send reads it.
		app().preferences.edit().putString(app().SETTING_KEY_ISSUES_RESPONSE_EMAIL, email).commit();
	}

	@Test
	public void confirmSendsTheIssueWithLapPositionTextAndEmail() {
		setEmail("ana@example.org");
		// Clears issues left by earlier tests, so index 0 below is this test's issue.
		WebApiStandIn.clearIssues();
		final ReportIssueActivity a = open();
		// Sending with empty text shows the prompt for text, not the confirmation.
		assertEquals(a.getString(R.string.routes_issues_introduce_texto_incidencia), shadowOf(send(a)).getMessage());
		a.tbTexto.setText("Puente caído en el km 3");
		AlertDialog confirm = send(a);
		assertEquals(a.getString(R.string.routes_issues_deseas_enviar_esta_incidencia), shadowOf(confirm).getMessage());
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.routes_issues_enviada_correctamente), ShadowToast.getTextOfLatestToast());
		Map<String, String> sent = WebApiStandIn.issues().get(0);
		// The five posted fields are joined with spaces and compared in one assertion.
		assertEquals("1212 40.3 -5.64 Puente caído en el km 3 ana@example.org",
				sent.get("idLap") + " " + sent.get("lat") + " " + sent.get("lon") + " " + sent.get("body") + " " + sent.get("from"));
	}

	@Test
	public void withoutEmailOffersTheProfileAndARefusalGivesTheError() {
		final ReportIssueActivity a = open();
		a.tbTexto.setText("Señal caída");
		AlertDialog ask = send(a);
		assertEquals(a.getString(R.string.routes_issues_aun_no_has_configurado_correo_de_respuesta), shadowOf(ask).getMessage());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals(MyProfileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// With an email now stored, the next send goes straight to confirmation.
		setEmail("ana@example.org");
		WebApiStandIn.failing = true;
		try {
			press(send(a), AlertDialog.BUTTON_POSITIVE);
			// Both must hold: the button enabled again and the error dialog showing.
			waitFor(() -> a.btnEnviar.isEnabled() && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertEquals(a.getString(R.string.routes_issues_no_se_puede_enviar_la_incidencia_ahora),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertFalse(a.isFinishing());
		} finally {
			WebApiStandIn.failing = false;
		}
	}
}
