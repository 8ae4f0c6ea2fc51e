/*
 * Checks the alert and knowledge post models against WebApiStandIn: paging, category filtering,
 * category lists and the count of posts newer than a given time, with each answer caught by a Rec
 * and awaited. Times are Unix seconds, which is why DAY is 86400 and currentTimeMillis is divided
 * by 1000.
 */
package com.cymeria.fedme.app.common.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cymeria.fedme.app.common.ModelTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PostsTest extends ModelTestSupport {

	static final long DAY = 86400;

	@Test
	public void alertsPagesCategoriesAndNews() {
		Rec r = new Rec();
		Alert.listAlerts(app.volleyWPClient, null, 20, 2, app.deviceLang, r.of(Alert.AlertListListener.class));
		// Page 2 at 20 per page holds the 5 alerts left over from 25.
		assertEquals(5, r.<ArrayList<Alert>>first("onAlertListLoad").size());
		r = new Rec();
		Alert.listAlerts(app.volleyWPClient, "51", 20, 1, app.deviceLang, r.of(Alert.AlertListListener.class));
		ArrayList<Alert> cat = r.first("onAlertListLoad");
		assertEquals(10, cat.size());
		// Alerts of category "51" come newest first by modification time, and each has a full http
		// link.
		assertTrue(cat.get(0).postModified > cat.get(1).postModified);
		assertTrue(cat.get(0).url.startsWith("http"));

		r = new Rec();
		AlertCategoryTerm.listAlertCategories(app.volleyWPClient, app.deviceLang, r.of(AlertCategoryTerm.AlertCatsListListener.class));
		ArrayList<AlertCategoryTerm> cats = r.first("onAlertCatsListLoad");
		assertEquals(4, cats.size());
		assertEquals("Meteorología", cats.get(0).name);

		// as Home asks: since the date of the last alert read
		long now = System.currentTimeMillis() / 1000;
		// The time is stored the way Home stores it and read back through getDateLastShowItem; 5 *
		// DAY / 2 is 216000 s, two and a half days, and 5 alerts are newer than that.
		Alert.saveDateLastShowItem(app, now - 5 * DAY / 2);
		r = new Rec();
		Alert.alertNews(app.volleyWPClient, Alert.getDateLastShowItem(app), app.deviceLang, r.of(Alert.AlertNewsListener.class));
		assertArrayEquals(new Object[]{true, 5}, r.await("onAlertNewsLoad"));
		// Using the current time as the last-read time leaves nothing newer, so the answer is
		// false with a count of 0.
		Alert.saveDateLastShowItem(app, now);
		r = new Rec();
		Alert.alertNews(app.volleyWPClient, Alert.getDateLastShowItem(app), app.deviceLang, r.of(Alert.AlertNewsListener.class));
		assertArrayEquals(new Object[]{false, 0}, r.await("onAlertNewsLoad"));
	}

	@Test
	public void knowsPageCategoriesAndNews() {
		Rec r = new Rec();
		Know.listKnows(app.volleyWPClient, null, 20, 1, app.deviceLang, r.of(Know.KnowListListener.class));
		assertEquals(20, r.<ArrayList<Know>>first("onKnowListLoad").size());
		r = new Rec();
		KnowCategoryTerm.listKnowCategories(app.volleyWPClient, app.deviceLang, r.of(KnowCategoryTerm.KnowCatsListListener.class));
		assertEquals("Flora", r.<ArrayList<KnowCategoryTerm>>first("onKnowCatsListLoad").get(1).name);

		long now = System.currentTimeMillis() / 1000;
		r = new Rec();
		// Knowledge news takes the time directly, with no stored date; the same cut-offs give the
		// same answers of 5 and 0.
		Know.knowNews(app.volleyWPClient, now - 5 * DAY / 2, app.deviceLang, r.of(Know.KnowNewsListener.class));
		assertArrayEquals(new Object[]{true, 5}, r.await("onKnowNewsLoad"));
		r = new Rec();
		Know.knowNews(app.volleyWPClient, now, app.deviceLang, r.of(Know.KnowNewsListener.class));
		assertArrayEquals(new Object[]{false, 0}, r.await("onKnowNewsLoad"));
	}
}
