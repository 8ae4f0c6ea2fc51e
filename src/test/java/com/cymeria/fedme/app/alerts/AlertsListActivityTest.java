package com.cymeria.fedme.app.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cymeria.fedme.app.AppTestSupport;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.ui.custom_widgets.EndlessVerticalListView;
import com.cymeria.fedme.app.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standins.WebApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class AlertsListActivityTest extends AppTestSupport {

	/** Whether a row shows as new: its "new" mark goes with a bold title, also in a row reused from row 0 (new). */
	static boolean isNew(ListView list, int pos) {
		// Row 0 is new and is passed in as the view to reuse, so a row that is not new must clear
		// both the mark and the bold it would otherwise keep.
		View row = list.getAdapter().getView(pos, list.getAdapter().getView(0, null, list), list);
		boolean marked = row.findViewById(R.id.bubbleNew).getVisibility() == View.VISIBLE;
		assertEquals(marked, ((TextView) row.findViewById(R.id.lblTitle)).getTypeface().getStyle() == Typeface.BOLD);
		return marked;
	}

	@Test
	public void pagesCategoriesNewMarksLinkAndHomeBubble() {
		// last read 5 days ago: the 7 alerts of the last 5 days are new
		app().preferences.edit().putLong(app().KEY_LAST_DATE_ALERT_ITEM_READ, System.currentTimeMillis() / 1000L - 5 * 86400).commit();
		ActivityController<HomeActivity> homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = homeScreen.get();
		View bubble = home.findViewById(R.id.bubbleNuevasAlertas);
		// Waiting for the bubble means Home's count of new alerts has come back before the list is
		// opened.
		waitFor(() -> bubble.getVisibility() == View.VISIBLE);
		home.findViewById(R.id.btnAlertas).performClick();
		Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
		homeScreen.pause().stop(); // the list covers Home

		AlertsListActivity a = Robolectric.buildActivity(AlertsListActivity.class, open).setup().get();
		ListView list = a.findViewById(R.id.listView);
		Spinner spinner = a.findViewById(R.id.spinnerCategories);
		// The counts and selections below need the first page, the categories and the spinner's
		// setup all done.
		waitFor(() -> list.getAdapter() != null && spinner.getAdapter() != null && a.spinnerInitialized);
		// A page holds 20. There are 25 alerts in all, so the second page adds 5.
		assertEquals(20, list.getAdapter().getCount());
		assertEquals(true, isNew(list, 6));
		assertEquals(false, isNew(list, 7));
		// Position 0 is the "all" entry, so count - 1 is the number of categories: 4.
		assertEquals("Todas las categorías 4", spinner.getItemAtPosition(0) + " " + (spinner.getCount() - 1));

		// Lets pending work finish, so only the scroll below asks for a page.
		settle();
		list.setSelection(19); // scrolled to the end: the next (last) page
		waitFor(() -> list.getAdapter().getCount() == 25);

		// Passing false selects the item without animating the change.
		spinner.setSelection(2, false); // "Estado de senderos": 10 alerts, from the first page again
		waitFor(() -> list.getAdapter().getCount() == 10);
		shadowOf(list).performItemClick(0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://avisos.example.org/aviso/1402", view.getDataString());

		// all categories again; the end is reached and, before the next page comes, a category is
		// picked: the list holds that category's first page alone
		spinner.setSelection(0, false);
		waitFor(() -> list.getAdapter().getCount() == 20);
		((EndlessVerticalListView) list).onScroll(list, 10, 10, 20);
		// The listener is called directly so the pick lands before page 2 answers.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 2, 2);
		waitFor(() -> list.getAdapter().getCount() == 10);
		// After everything has settled, the late page 2 must not have been appended to the
		// category's 10.
		settle();
		assertEquals(10, list.getAdapter().getCount());

		a.findViewById(R.id.navBarBackButton).performClick();
		// The canceled result is handed to Home by hand. With it, the bubble goes, since the
		// alerts were seen.
		shadowOf(home).receiveResult(open, Activity.RESULT_CANCELED, null);
		assertEquals(View.GONE, bubble.getVisibility());
	}

	@Test
	public void serverFailingShowsErrorPanel() {
		WebApiStandIn.failing = true;
		try {
			AlertsListActivity a = Robolectric.buildActivity(AlertsListActivity.class).setup().get();
			View error = a.findViewById(R.id.panelError);
			waitFor(() -> error.getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, a.findViewById(R.id.panelCargandoListView).getVisibility());
			// After a failure no adapter is set, so no empty list shows behind the error panel.
			assertNull(((ListView) a.findViewById(R.id.listView)).getAdapter());
		} finally {
			WebApiStandIn.failing = false;
		}
	}
}
