/*
 * Runs lap installs and uninstalls end to end. The detail screen opens the download or uninstall
 * screen, that screen queues a task with InstallService, and the test hands the started intent to
 * the service through ServiceHost and then waits for its queue to empty. Results are read from the
 * app's SQLite database, where an installed lap has three rows, and from the map file in the
 * external cache. Other tests cover a map refused for lack of space, errors reported to the
 * install listener when the server stops mid-task, and the wake lock of a cancelled map download.
 */
package com.cymeria.fedme.app.trails.install_uninstall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.cymeria.fedme.app.AppTestSupport;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.utils.DownloadFileAsyncTask;
import com.cymeria.fedme.app.trails.detail.TrailDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standins.WebApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class InstallUninstallTest extends AppTestSupport {

	/**
	 * Builds the service once per test instance and points binds at that instance; the service
	 * works on an intent only when deliver() is called.
	 */
	final ServiceHost<InstallService> host = new ServiceHost<>(InstallService.class);

	static ActivityController<TrailDetailActivity> detail(String id) {
		ActivityController<TrailDetailActivity> c = Robolectric.buildActivity(TrailDetailActivity.class,
				new Intent().putExtra(TrailDetailActivity.PARAM_KEY_ID_LAP, id)).setup();
		waitFor(() -> c.get().findViewById(R.id.panelCargandoDatos).getVisibility() == View.GONE);
		return c;
	}

	/**
	 * The intent the detail started last, kept so backToDetail answers that same request.
	 */
	Intent asked;

	/** Taps a panel of the detail and shows the screen it asks for a result. */
	<A extends Activity> A openFromDetail(ActivityController<TrailDetailActivity> d, int panel, Class<A> cls) {
		d.get().findViewById(panel).performClick();
		// The detail is paused because the new screen covers it; backToDetail resumes it.
		d.pause();
		asked = shadowOf(d.get()).getNextStartedActivity();
		return Robolectric.buildActivity(cls, asked).setup().get();
	}

	/** That screen closed: the detail gets its result and comes back. */
	void backToDetail(ActivityController<TrailDetailActivity> d, int panelShown) {
		// After this result and the resume, the detail must show the panel matching the lap's new
		// installed state.
		shadowOf(d.get()).receiveResult(asked, Activity.RESULT_CANCELED, null);
		d.resume();
		waitFor(() -> d.get().findViewById(panelShown).getVisibility() == View.VISIBLE);
	}

	/** The lap's row, its lap type link and its map resource row in the app's database. */
	static long lapRows(String id) {
		// The database is opened read-only so the check can't change the app's data, and closed in
		// finally even when the query throws.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app().getFilesDir(), "senderos.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			// ?1 binds the one argument three times, so one id counts the lap, its type link and
			// its map resource: 3 when installed, 0 after uninstall.
			return DatabaseUtils.longForQuery(db, "SELECT (SELECT count(*) FROM etapas WHERE id = ?1) + (SELECT count(*) FROM terms_etapas"
					+ " WHERE id_etapa = ?1) + (SELECT count(*) FROM recursos WHERE id_post = ?1)", new String[]{id});
		} finally {
			db.close();
		}
	}

	void runQueue() {
		// deliver() starts the service with the last started intent; the queue is empty once every
		// task has finished or failed.
		final InstallService s = host.deliver();
		waitFor(() -> s.queue.isEmpty());
	}

	@Test
	public void installWithMapThenUninstallWithTheServerStopped() {
		ActivityController<TrailDetailActivity> d = detail("1212");
		LapDownloadActivity dl = openFromDetail(d, R.id.panelDescargarSendero, LapDownloadActivity.class);
		waitFor(() -> dl.findViewById(R.id.panelCargando).getVisibility() == View.GONE);
		dl.findViewById(R.id.checkBoxMapa).performClick();
		// The map is 5533 bytes, per the length check below; 5533 over 1000 is 5.533, shown with
		// one decimal and a comma as 5,5 kB.
		assertEquals("5,5 kB", ((TextView) dl.findViewById(R.id.lblEspacioRequerido)).getText().toString());
		// Registers room on external storage; without it the map is refused, as the next test
		// shows.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		dl.findViewById(R.id.btnInstalar).performClick();
		// Install only queues the task and closes the screen; the work runs later in the service.
		assertTrue(dl.isFinishing());
		runQueue();
		File map = new File(app().getExternalCacheDir(), "mapa_pr_av_41.tpk");
		assertEquals(5533, map.length());
		assertEquals(3, lapRows("1212"));
		backToDetail(d, R.id.panelDesinstalarSendero);

		// With the server stopped, the detail must build its title, its uninstall panel and the
		// base layer's map path from the installed data alone.
		WebApiStandIn.stop();
		d = detail("1212");
		assertEquals("PR-AV 41 Ruta de los Molinos", ((TextView) d.get().findViewById(R.id.navBarTitle)).getText().toString());
		assertEquals(View.VISIBLE, d.get().findViewById(R.id.panelDesinstalarSendero).getVisibility());
		waitFor(() -> map.getPath().equals(app().mapsBaseLayer.tpkPath));
		LapUninstallActivity un = openFromDetail(d, R.id.panelDesinstalarSendero, LapUninstallActivity.class);
		un.findViewById(R.id.btnDesinstalar).performClick();
		// Uninstall also goes through the service queue.
		runQueue();
		assertFalse(map.exists());
		assertEquals(0, lapRows("1212"));
		backToDetail(d, R.id.panelDescargarSendero);
	}

	@Test
	public void withoutSpaceTheMapIsRefusedAndWithoutItOnlyTheLapIsInstalled() {
		// No free space is registered in this test, so the map does not fit and the install is
		// refused.
		final LapDownloadActivity dl = downloadScreen("1201");
		dl.findViewById(R.id.checkBoxMapa).performClick();
		dl.findViewById(R.id.btnInstalar).performClick();
		assertEquals(dl.getString(R.string.routes_no_tienes_espacio_disponible_para_instalar),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// null means the refused install started no service intent.
		assertNull(host.deliver());
		// Unchecking the map leaves only the lap to install, which needs no external space.
		dl.findViewById(R.id.checkBoxMapa).performClick();
		dl.findViewById(R.id.btnInstalar).performClick();
		final List<String> started = new ArrayList<>();
		// Set after the tap and before the queue runs, so it receives this task's events.
		app().installServiceManager.setInstallListener(new InstallServiceManager.InstallServiceListener() {
			public void onInstallTaskStarted(InstallQueueItem task) { started.add(task.idTrail); }
			public void onInstallTaskFinished(InstallQueueItem task) { }
			public void onInstallTaskError(InstallQueueItem task, String message) { }
		});
		runQueue();
		// Only one task ran, so one start is recorded.
		assertEquals(Collections.singletonList("1201"), started); // the first task's start is told
		assertEquals(3, lapRows("1201"));
		// The lap's rows are stored, but no map file was written.
		assertFalse(new File(app().getExternalCacheDir(), "mapa_gr297_e1.tpk").exists());
	}

	@Test
	public void anInstallOrUninstallThatFailsIsToldAsAnError() throws InterruptedException {
		final List<String> told = new ArrayList<>();
		InstallServiceManager.InstallServiceListener listener = new InstallServiceManager.InstallServiceListener() {
			public void onInstallTaskStarted(InstallQueueItem task) { }
			public void onInstallTaskFinished(InstallQueueItem task) { told.add("finished " + task.idTrail); }
			public void onInstallTaskError(InstallQueueItem task, String message) { told.add("error " + task.idTrail); }
		};
		LapDownloadActivity withMap = downloadScreen("1212");
		LapDownloadActivity lapOnly = downloadScreen("1201");

		// the lap is saved, then the server goes away before its map is fetched
		withMap.findViewById(R.id.checkBoxMapa).performClick();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		withMap.findViewById(R.id.btnInstalar).performClick();
		app().installServiceManager.setInstallListener(listener);
		final List<Runnable> background = new ArrayList<>();
		// Tasks bound for the background executor are collected instead, so the test decides when
		// each runs and can stop the server between them.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		final InstallService s = host.deliver();
		// Runs the collected tasks in order, each on a new thread, until the lap's rows are in the
		// database.
		for (int ran = 0; lapRows("1212") == 0; ran++) {
			final int next = ran;
			waitFor(() -> background.size() > next);
			inBackground(background.get(next));
		}
		// The server stops after the lap is saved, so the next task, the map download, fails.
		WebApiStandIn.stop();
		// download is the index the next collected task will take.
		final int download = background.size();
		waitFor(() -> background.size() > download);
		inBackground(background.get(download));
		// The failed download ends the task as an error, which also empties the queue.
		waitFor(() -> s.queue.isEmpty());
		// Puts back the serial executor so later AsyncTasks run as usual.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);

		// with no server the lap itself can't be had, for installing or uninstalling
		lapOnly.findViewById(R.id.btnInstalar).performClick();
		app().installServiceManager.setInstallListener(listener);
		runQueue();
		// Lap 1201 was never installed; its uninstall still needs the server and fails.
		Robolectric.buildActivity(LapUninstallActivity.class, new Intent().putExtra(LapUninstallActivity.PARAM_KEY_ID_TRAIL_TO_UNINSTALL, "1201"))
				.setup().get().findViewById(R.id.btnDesinstalar).performClick();
		app().installServiceManager.setInstallListener(listener);
		runQueue();
		// Three errors and no finish: the map download of 1212, then the install and the uninstall
		// of 1201.
		assertEquals(Arrays.asList("error 1212", "error 1201", "error 1201"), told);
		// The failed install left no rows for 1201.
		assertEquals(0, lapRows("1201"));
	}

	static LapDownloadActivity downloadScreen(String id) {
		final LapDownloadActivity dl = Robolectric.buildActivity(LapDownloadActivity.class,
				new Intent().putExtra(LapDownloadActivity.PARAM_KEY_ID_LAP_TO_DOWNLOAD, id)).setup().get();
		waitFor(() -> dl.findViewById(R.id.panelCargando).getVisibility() == View.GONE);
		return dl;
	}

	/**
	 * Runs r on a new thread and blocks until it ends, so its effects are in place before the
	 * test's next line.
	 */
	static void inBackground(Runnable r) throws InterruptedException {
		Thread t = new Thread(r);
		t.start();
		t.join();
	}

	@Test
	public void aCancelledMapDownloadLetsItsWakeLockGo() {
		// The listener does nothing; only the wake lock is checked.
		DownloadFileAsyncTask t = new DownloadFileAsyncTask(app(), "mapa_pr_av_41.tpk", new DownloadFileAsyncTask.DownloadFileAsyncTaskListener() {
			public void onFinish(String error) { }
			public void onProgressUpdate(int progress) { }
		});
		// The URL is built from WebApiStandIn.PORT on the local host.
		t.execute("http://127.0.0.1:" + WebApiStandIn.PORT + "/maps/mapa_pr_av_41.tpk");
		final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The lock is held as soon as the download starts.
		assertTrue(lock.isHeld());
		// cancel(false) does not interrupt the task; the task must still release the lock when it
		// ends cancelled.
		t.cancel(false);
		waitFor(() -> !lock.isHeld());
	}
}
