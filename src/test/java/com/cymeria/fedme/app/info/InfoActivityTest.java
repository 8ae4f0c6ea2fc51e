/*
 * Checks the about screen's text and the navigation menu. On several screens the menu button must
 * open a popup with forced icons, a set number of items and an icon on every item, and on the
 * alerts screen each item must start its own screen.
 */
package com.cymeria.fedme.app.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cymeria.fedme.app.AppTestSupport;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.alerts.AlertsListActivity;
import com.cymeria.fedme.app.emergency.EmergencySelectorActivity;
import com.cymeria.fedme.app.home.HomeActivity;
import com.cymeria.fedme.app.know.KnowListActivity;
import com.cymeria.fedme.app.my_profile.MyProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest extends AppTestSupport {

	@Test
	public void aboutShowsTextAndVersion() {
		InfoActivity a = Robolectric.buildActivity(InfoActivity.class).setup().get();
		String text = ((TextView) a.findViewById(R.id.lblInfo)).getText().toString();
		assertTrue(text, text.startsWith(a.getString(R.string.info_text)));
		assertTrue(text, text.endsWith("v1.0 (build 1)")); // versionName and versionCode of the manifest
	}

	/** Opens the screen's menu: shown, icons forced on, every item with its icon. */
	static PopupMenu menu(Class<? extends Activity> screen, int items) {
		// Builds the screen fresh, clicks its menu button and takes the popup Robolectric recorded
		// last.
		Activity a = Robolectric.buildActivity(screen).setup().get();
		a.findViewById(R.id.navBarMenuButton).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(shadowOf(popup).isShowing());
		// Forced icons are read by reflection from the field mForceShowIcon of the popup's inner
		// mPopup object.
		assertEquals(true, ReflectionHelpers.getField(ReflectionHelpers.getField(popup, "mPopup"), "mForceShowIcon"));
		assertEquals(items, popup.getMenu().size());
		for (int i = 0; i < items; i++) assertNotNull(popup.getMenu().getItem(i).getIcon());
		return popup;
	}

	@Test
	public void menusShowIconsAndOpenScreens() {
		shadowOf(app()).checkActivities(true); // a screen missing from the manifest fails to start
		PopupMenu popup = menu(AlertsListActivity.class, 4);
		Menu m = popup.getMenu();
		int[] ids = {R.id.home, R.id.emergency, R.id.my_profile, R.id.about};
		Class<?>[] screens = {HomeActivity.class, EmergencySelectorActivity.class, MyProfileActivity.class, InfoActivity.class};
		// ids and screens are parallel arrays: each item, clicked through the popup's listener,
		// must start the screen at the same index.
		for (int i = 0; i < ids.length; i++) {
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(m.findItem(ids[i]));
			assertEquals(screens[i].getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		}
		// The other screens' menus are checked only for showing, icons and item count: 4 items on
		// the knowledge list and 3 each on the about and profile screens.
		menu(KnowListActivity.class, 4);
		menu(InfoActivity.class, 3);
		menu(MyProfileActivity.class, 3);
	}
}
