package com.cymeria.fedme.app.common.env;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cymeria.fedme.app.AppTestSupport;
import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InternalStorageTest extends AppTestSupport {

	/** Runs the statements on the installed database and answers "version / laps". */
	static String run(File db, String... sqls) {
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try {
			for (String s : sqls) d.execSQL(s);
			// Gives, e.g., "1 / 0" for version 1 with no laps.
			return DatabaseUtils.stringForQuery(d, "SELECT db_version FROM db_info", null) + " / "
					+ DatabaseUtils.longForQuery(d, "SELECT count(*) FROM etapas", null);
		} finally {
			d.close();
		}
	}

	@Test
	public void databaseCopiedOnFirstStartReplacedOnlyOnNewVersion() {
		MainApp app = app();
		File db = new File(app.getFilesDir(), app.FILE_DDBB_NAME);
		// The first start has already copied the packaged database: version 1, no laps.
		assertEquals("1 / 0", run(db));

		// an installed copy of another version, with a lap of its own, gives way to the packaged one
		assertEquals("0 / 1", run(db, "UPDATE db_info SET db_version = '0'", "INSERT INTO etapas (id, titulo) VALUES (1, 'mia')"));
		// Version 0 differs from the packaged 1, so the file is replaced and the inserted lap is
		// gone.
		InternalStorage.checkAppDirectory(app, R.raw.senderos, app.FILE_DDBB_NAME);
		assertEquals("1 / 0", run(db));

		// same version: the installed data stays
		run(db, "INSERT INTO etapas (id, titulo) VALUES (1, 'mia')");
		InternalStorage.checkAppDirectory(app, R.raw.senderos, app.FILE_DDBB_NAME);
		assertEquals("1 / 1", run(db));
		// Replacing leaves a single file under the database's name, with no extra copy beside it.
		assertEquals(1, app.getFilesDir().list((dir, name) -> name.startsWith(app.FILE_DDBB_NAME)).length);
	}
}
