/*
 * Drives HomeActivity against the servers that AppTestSupport starts. It checks that the new-item
 * bubbles appear, that they hide after returning from the lists, that they stay hidden when
 * nothing is new or a call fails, and that each button starts its screen.
 */
package com.cymeria.fedme.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cymeria.fedme.app.alerts.AlertsListActivity;
import com.cymeria.fedme.app.common.model.Alert;
import com.cymeria.fedme.app.common.model.Know;
import com.cymeria.fedme.app.emergency.EmergencySelectorActivity;
import com.cymeria.fedme.app.home.HomeActivity;
import com.cymeria.fedme.app.know.KnowListActivity;
import com.cymeria.fedme.app.trails.search.LapSearchActivity;
import com.cymeria.fedme.app.weather.CurrentWeatherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standins.WebApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTestSupport {

	@Test
	public void bubblesCountNewsAndHideOnReturnFromTheLists() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TextView alerts = home.findViewById(R.id.bubbleNuevasAlertas);
		TextView knows = home.findViewById(R.id.bubbleNuevosSabiasQue);
		// Both bubbles become visible only after the server answers are handled on the main
		// looper, so the test waits instead of checking right away.
		waitFor(() -> alerts.getVisibility() == View.VISIBLE && knows.getVisibility() == View.VISIBLE);
		// The expected count depends on the items that WebApiStandIn serves.
		assertEquals("25", knows.getText().toString());

		ShadowActivity shadow = shadowOf(home);
		home.findViewById(R.id.btnAlertas).performClick();
		Intent opened = shadow.getNextStartedActivity();
		assertEquals(AlertsListActivity.class.getName(), opened.getComponent().getClassName());
		// The result is RESULT_CANCELED, so the bubble hides on return whatever result the list
		// gives back.
		shadow.receiveResult(opened, Activity.RESULT_CANCELED, null);
		assertEquals(View.GONE, alerts.getVisibility());

		home.findViewById(R.id.btnInfo).performClick();
		opened = shadow.getNextStartedActivity();
		assertEquals(KnowListActivity.class.getName(), opened.getComponent().getClassName());
		shadow.receiveResult(opened, Activity.RESULT_CANCELED, null);
		assertEquals(View.GONE, knows.getVisibility());
	}

	@Test
	public void bubblesStayHiddenWithNothingNewOrWhenTheCallFails() {
		// One hour past now in seconds (now/1000 + 3600), so every served item is older than the
		// last-read date and none counts as new.
		long later = System.currentTimeMillis() / 1000 + 3600;
		Alert.saveDateLastShowItem(app(), later);
		Know.saveDateLastShowItem(app(), later);
		assertBubblesHidden(Robolectric.buildActivity(HomeActivity.class).setup().get());

		// -1 makes alerts count as new again, and the failing flag then checks that a failed call
		// still leaves the bubbles hidden.
		Alert.saveDateLastShowItem(app(), -1);
		WebApiStandIn.failing = true;
		try {
			assertBubblesHidden(Robolectric.buildActivity(HomeActivity.class).setup().get());
		} finally {
			// The flag is static, so it is reset here so that later tests get normal answers.
			WebApiStandIn.failing = false;
		}
	}

	/**
	 * There is no visible change to wait for, so settle lets half a second pass before checking.
	 */
	private void assertBubblesHidden(HomeActivity home) {
		settle();
		assertEquals(View.GONE, home.findViewById(R.id.bubbleNuevasAlertas).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.bubbleNuevosSabiasQue).getVisibility());
	}

	@Test
	public void everyButtonOpensItsScreen() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// buttons and screens pair up by index, and each getNextStartedActivity call takes the
		// intent started by the click just before it.
		int[] buttons = {R.id.btnBuscarSenderos, R.id.btnMeteorologia, R.id.btnAlertas, R.id.btnInfo, R.id.btnAlpify};
		Class<?>[] screens = {LapSearchActivity.class, CurrentWeatherActivity.class, AlertsListActivity.class,
				KnowListActivity.class, EmergencySelectorActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
