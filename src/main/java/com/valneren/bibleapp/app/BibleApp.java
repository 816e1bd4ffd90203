/*
 * Application subclass. On creation it records itself as the shared instance, works out the
 * database file path and reads the device id. openDatabase opens the shared static sqLiteDatabase
 * through DatabaseHelper and remembers the version the existing file had. restoreDatabase compares
 * that version with the opened one to decide whether DatabaseHelper should restore the database.
 * openDatabase must run before isRestoreRequired or restoreDatabase, since both dereference
 * sqLiteDatabase.
 */
package com.valneren.bibleapp.app;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import com.valneren.bibleapp.db.DatabaseHelper;

import java.io.File;

public class BibleApp extends Application {

	private static BibleApp instance = null;

	public static SQLiteDatabase sqLiteDatabase = null;

	private String dbPath;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	private int dbOldVersion = 0;

	public static String deviceId = "";

	public static BibleApp getApp() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initialization();
	}

	private void initialization() {
		// getApp returns null until onCreate has run.
		instance = this;
		// The host keeps the app's databases in its own folder.
		DatabaseHelper.DB_PATH = getDatabasePath(DatabaseHelper.DB_NAME).getParent() + "/";
		dbPath = DatabaseHelper.DB_PATH + DatabaseHelper.DB_NAME;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the phone-state permission and throws SecurityException without it.
		deviceId = tm.getDeviceId();
	}

	public void openDatabase(Context context) {

		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		File file = new File(dbPath);
		if (file.exists()) {
			// Read the version of the existing database file before reopening it
			SQLiteDatabase existingDatabase = SQLiteDatabase.openDatabase(
					dbPath, null, SQLiteDatabase.OPEN_READWRITE);
			dbOldVersion = existingDatabase.getVersion();
			existingDatabase.close();
			db.close();
			sqLiteDatabase = db.openDataBase();
		} else {
			sqLiteDatabase = db.openDataBase();
			dbOldVersion = sqLiteDatabase.getVersion();
		}

	}

	public void closeDatabase() {
		if (sqLiteDatabase != null) {
			sqLiteDatabase.close();
		}
		sqLiteDatabase = null;
	}

	public void restoreDatabase() {
		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		if (isRestoreRequired()) {
			try {
				// Any exception from the restore is swallowed, and the database is reopened below
				// either way.
				db.restoreDatabase();
			} catch (Exception e) {

			}
		}
		sqLiteDatabase = db.openDataBase();
	}

	public boolean isRestoreRequired() {
		// If the file was at version 2 and the opened database reports 3, this returns true. Equal
		// versions return false, and it throws if sqLiteDatabase is null.
		if (sqLiteDatabase.getVersion() > dbOldVersion) {
			return true;
		}
		return false;
	}

}
