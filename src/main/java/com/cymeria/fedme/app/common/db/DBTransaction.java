package com.cymeria.fedme.app.common.db;

import android.app.Application;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.cymeria.fedme.app.common.log.Milog;

/**<b>Funcionalidad</b><br>
 * Ejecuta varias sentencias contra la BBDD sqlite (getFilesDir()/nombreFichBBDD) en una transaccion:
 * si alguna falla, endTransaction() la deshace entera.
 */
public class DBTransaction {

	private String dbPath;
	private SQLiteDatabase db;
	/**
	 * False once any statement of the current transaction has failed; startTransaction() resets
	 * it.
	 */
	private boolean ok;

	public DBTransaction(String nombreFichBBDD, Application application) {
		dbPath = application.getFilesDir().getAbsolutePath() + "/" + nombreFichBBDD;
	}

	/**
	 * Must run before startTransaction(); db is null until then.
	 */
	public void openDbReadWrite() {
		db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
	}

	public void startTransaction() {
		ok = true;
		db.beginTransaction();
	}

	public void executeSQLQuery(String sql) {
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			// The error is swallowed here. The caller only learns of it through the rollback in
			// endTransaction().
			ok = false;
			Milog.d("SQLException en executeSQLQuery(): " + e.getMessage());
		}
	}

	/**
	 * Confirma la transaccion si todas las sentencias fueron bien; si no, la deshace.
	 */
	public void endTransaction() {
		if (ok) db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Close only after endTransaction().
	 */
	public void closeDb() {
		db.close();
	}
}
