/*
 * Tests the trail detail screen opened with a lap id. It checks the fragment and tabs chosen for a
 * lap's type, the map layers drawn for its route and points, the share intent, and the entries of
 * the popup menu. open() returns only after the loading panel hides, and pick() taps the menu
 * button and fires the latest popup's listener with one item. With a failing web API, the install
 * panel, layers dialog and share still work, and the share text has an empty title.
 */
package com.cymeria.fedme.app.trails.detail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;

import com.cymeria.fedme.app.AppTestSupport;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.share.Share;
import com.cymeria.fedme.app.emergency.EmergencySelectorActivity;
import com.cymeria.fedme.app.home.HomeActivity;
import com.cymeria.fedme.app.info.InfoActivity;
import com.cymeria.fedme.app.my_profile.MyProfileActivity;
import com.cymeria.fedme.app.trails.detail.dataview_fragments.GRAuton_Variante_DetailFragment;
import com.cymeria.fedme.app.trails.detail.dataview_fragments.LapOf_GRAuton_Variante_DetailFragment;
import com.cymeria.fedme.app.trails.detail.dataview_fragments.PR_SL_DetailFragment;
import com.cymeria.fedme.app.trails.install_uninstall.LapDownloadActivity;
import com.cymeria.fedme.app.trails.issues.ReportIssueActivity;
import com.esri.android.map.MapOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standins.WebApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class TrailDetailActivityTest extends AppTestSupport {

	/**
	 * setup() returns before the lap's data arrive; waiting for the loading panel to hide keeps
	 * callers from reading views that are still empty.
	 */
	static TrailDetailActivity open(String id) {
		Intent i = new Intent().putExtra(TrailDetailActivity.PARAM_KEY_ID_LAP, id);
		final TrailDetailActivity a = Robolectric.buildActivity(TrailDetailActivity.class, i).setup().get();
		waitFor(() -> a.panelCargandoDatos.getVisibility() == View.GONE);
		return a;
	}

	/**
	 * The fragment now in the container; its class tells which layout the lap's type chose.
	 */
	static Object fragment(TrailDetailActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.detailFragmentContainer);
	}

	@Test
	public void prLapShowsItsFragmentRoutePoisAndShares() {
		final TrailDetailActivity a = open("1212");
		// Points can arrive after the data panel hides, so this waits on the point layer itself.
		waitFor(() -> a.capaPois.getGraphicIDs().length > 0);
		assertTrue(fragment(a) instanceof PR_SL_DetailFragment);
		// A PR lap gets one fragment and no tabs; the single graphic in the stage layer is its
		// route.
		assertEquals(View.GONE, a.layoutTabs.getVisibility());
		assertEquals(1, a.capaEtapa.getGraphicIDs().length);
		assertEquals(View.VISIBLE, a.panelDescargarSendero.getVisibility());
		a.navBarShareButton.performClick();
		// The started activity is a chooser; the text to share is in the intent it carries under
		// EXTRA_INTENT.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Me gusta:  PR-AV 41 Ruta de los Molinos. Descubre la app de Fedme a través de "
				+ "http://play.google.com/store/apps/details?id=com.cymeria.fedme.app", share.getStringExtra(Intent.EXTRA_TEXT));
		// from the application's context the chooser starts in a task of its own
		Share.shareText(app(), app(), a.miLap);
		com.cymeria.fedme.app.share.Share.shareText(app(), app(), a.miLap);
		// Two passes take the two started choosers in order, one for each call above.
		for (int i = 0; i < 2; i++) {
			Intent chooser = shadowOf(app()).getNextStartedActivity();
			// The mask keeps only the new-task bit, so other flags on the chooser don't affect the
			// check.
			assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		}
	}

	@Test
	public void aLapThatDidNotLoadStillOffersInstallLayersAndShare() {
		WebApiStandIn.failing = true;
		try {
			TrailDetailActivity a = open("1212");
			waitFor(() -> a.panelDescargarSendero.getVisibility() == View.VISIBLE);
			a.panelDescargarSendero.performClick();
			Intent install = shadowOf(a).getNextStartedActivity();
			assertEquals("1212", install.getStringExtra(LapDownloadActivity.PARAM_KEY_ID_LAP_TO_DOWNLOAD));
			// No title was loaded, so only the id reaches the download screen.
			assertNull(install.getStringExtra(LapDownloadActivity.PARAM_KEY_TITLE_LAP_TO_DOWNLOAD));
			pick(a, R.id.layers);
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			a.navBarShareButton.performClick();
			Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			// With no title loaded, nothing stands between the prefix and the period.
			assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Me gusta:  . Descubre"));
		} finally {
			WebApiStandIn.failing = false;
		}
	}

	@Test
	public void grAndVariantLapsShowTwoTabsEachWithItsFragment() {
		final TrailDetailActivity a = open("1201");
		// Lap 1201 gets two tabs; the second is labelled with routes_gr_autonomico, and the first
		// tab's fragment shows first.
		assertEquals(View.VISIBLE, a.layoutTabs.getVisibility());
		assertEquals(a.getString(R.string.routes_gr_autonomico), a.btnTab2.getText().toString());
		assertTrue(fragment(a) instanceof LapOf_GRAuton_Variante_DetailFragment);
		a.btnTab2.performClick();
		// The fragment is replaced after the click returns, so the test polls for the new class.
		waitFor(() -> fragment(a) instanceof GRAuton_Variante_DetailFragment);
		a.btnTab1.performClick();
		waitFor(() -> fragment(a) instanceof LapOf_GRAuton_Variante_DetailFragment);
		// Lap 1209 gets the same two tabs, with routes_variante on the second.
		TrailDetailActivity v = open("1209");
		assertEquals(View.VISIBLE, v.layoutTabs.getVisibility());
		assertEquals(v.getString(R.string.routes_variante), v.btnTab2.getText().toString());
	}

	/**
	 * The latest popup is the one the menu button just built; its listener gets the item as a tap
	 * on that item would give it.
	 */
	static void pick(TrailDetailActivity a, int item) {
		a.navBarMenuButton.performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
	}

	@Test
	public void menuItemsOpenTheirScreensAndLayersChangeTheBaseMap() {
		TrailDetailActivity a = open("1209");
		// items and screens are parallel arrays: each entry of one pairs with the entry at the
		// same index in the other.
		int[] items = {R.id.home, R.id.emergency, R.id.my_profile, R.id.about, R.id.send_issue};
		Class<?>[] screens = {HomeActivity.class, EmergencySelectorActivity.class, MyProfileActivity.class, InfoActivity.class, ReportIssueActivity.class};
		Intent next = null;
		// Each pick must start exactly its paired screen, taken off the started-activity queue in
		// order.
		for (int i = 0; i < items.length; i++) {
			pick(a, items[i]);
			next = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
		// next holds the last intent started, for send_issue, which must carry the lap id to the
		// issue screen.
		assertEquals("1209", next.getStringExtra(ReportIssueActivity.PARAM_KEY_ID_LAP));
		pick(a, R.id.layers);
		// Item 2 of the layers dialog is the satellite map; choosing it writes the map type to the
		// app's base layer.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(MapOptions.MapType.SATELLITE, app().mapsBaseLayer.mapType);
	}
}
