/*
 * Tests the knowledge list from Home with Robolectric. Home's new-items bubble leads to the list,
 * which pages in more items when scrolled to its end and filters them by the category spinner.
 * Closing the list clears the bubble. The list also saves a date, so a later Home start, counted
 * through the Volley queue's finished requests, shows nothing new, and a reopened list draws every
 * row as read. A second test makes the web API fail and expects the error panel in place of the
 * loading panel.
 */
package com.cymeria.fedme.app.know;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.cymeria.fedme.app.AppTestSupport;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standins.WebApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnowListActivityTest extends AppTestSupport {

	@Test
	public void pagesCategoriesNewMarksAndHomeBubble() {
		ActivityController<HomeActivity> homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = homeScreen.get();
		View bubble = home.findViewById(R.id.bubbleNuevosSabiasQue);
		// waitFor polls until Home's answer arrives; the bubble shows only when something new came
		// back, so the list opened next starts with items never read.
		waitFor(() -> bubble.getVisibility() == View.VISIBLE);
		home.findViewById(R.id.btnInfo).performClick();
		Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
		// Home gets the list's result later through receiveResult, as it would after being covered
		// by the list.
		homeScreen.pause().stop(); // the list covers Home

		KnowListActivity a = Robolectric.buildActivity(KnowListActivity.class, open).setup().get();
		ListView list = a.findViewById(R.id.listView);
		Spinner spinner = a.findViewById(R.id.spinnerCategories);
		// All three must be ready before paging or filtering, or the counts below would come from
		// a list still loading.
		waitFor(() -> list.getAdapter() != null && spinner.getAdapter() != null && a.spinnerInitialized);
		assertEquals(20, list.getAdapter().getCount());
		// never read before: every item is new, its title bold
		View newRow = list.getAdapter().getView(19, null, list);
		assertEquals(View.VISIBLE, newRow.findViewById(R.id.bubbleNew).getVisibility());
		assertEquals(Typeface.BOLD, ((TextView) newRow.findViewById(R.id.lblTitle)).getTypeface().getStyle());
		settle();
		// Selecting the last row, index 19 of 20, reaches the list's end and loads the next page:
		// 20 plus 5 gives 25.
		list.setSelection(19);
		waitFor(() -> list.getAdapter().getCount() == 25);
		assertEquals(5, spinner.getCount());
		// The spinner's entry at index 1 is a single category, so its 7 items replace the 25 paged
		// ones.
		spinner.setSelection(1, false); // 7 items in the first category
		waitFor(() -> list.getAdapter().getCount() == 7);

		a.findViewById(R.id.navBarBackButton).performClick();
		// The list's result reaches Home by hand here; even with RESULT_CANCELED, Home hides its
		// bubble, as the next assertion shows.
		shadowOf(home).receiveResult(open, Activity.RESULT_CANCELED, null);
		assertEquals(View.GONE, bubble.getVisibility());
		// the date saved by the list is the one Home asks news since: nothing new on the next start
		RequestQueue queue = ReflectionHelpers.getField(app().volleyWPClient, "queue");
		int[] answered = {0};
		queue.addRequestFinishedListener(r -> answered[0]++);
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Both bubbles are checked only after two answers arrive; read earlier, they would show
		// their state before any answer.
		waitFor(() -> answered[0] == 2);
		assertEquals(View.VISIBLE, again.findViewById(R.id.bubbleNuevasAlertas).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.bubbleNuevosSabiasQue).getVisibility());
		// opened again, every item is read: no mark and a regular title, also in a row that was new
		again.findViewById(R.id.btnInfo).performClick();
		KnowListActivity read = Robolectric.buildActivity(KnowListActivity.class, shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
		ListView readList = read.findViewById(R.id.listView);
		waitFor(() -> readList.getAdapter() != null);
		// newRow is passed as the view to reuse, so the adapter must reset both the mark and the
		// bold title of a row once drawn as new.
		View readRow = readList.getAdapter().getView(0, newRow, readList);
		assertEquals(View.GONE, readRow.findViewById(R.id.bubbleNew).getVisibility());
		assertEquals(Typeface.NORMAL, ((TextView) readRow.findViewById(R.id.lblTitle)).getTypeface().getStyle());
	}

	@Test
	public void serverFailingShowsErrorPanel() {
		// failing is a static switch shared by every test, so finally resets it even when an
		// assertion fails.
		WebApiStandIn.failing = true;
		try {
			KnowListActivity a = Robolectric.buildActivity(KnowListActivity.class).setup().get();
			View error = a.findViewById(R.id.panelError);
			waitFor(() -> error.getVisibility() == View.VISIBLE);
			// The loading panel must be hidden once the error shows, not left under it.
			assertEquals(View.GONE, a.findViewById(R.id.panelCargandoListView).getVisibility());
		} finally {
			WebApiStandIn.failing = false;
		}
	}
}
