package com.cymeria.fedme.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.cymeria.fedme.app.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTestSupport {

	@Test
	public void homeShowsBubblesWithNewItems() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final TextView alerts = home.findViewById(R.id.bubbleNuevasAlertas);
		final TextView knows = home.findViewById(R.id.bubbleNuevosSabiasQue);
		waitFor(() -> alerts.getVisibility() == View.VISIBLE && knows.getVisibility() == View.VISIBLE);
		assertEquals("25", knows.getText().toString());
	}
}
