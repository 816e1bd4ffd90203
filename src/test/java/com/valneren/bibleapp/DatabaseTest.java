/*
 * Checks how the app opens its SQLite database at launch in three starting states: no file, a file
 * at version 2, and a file already at version 3. existingDatabase builds the file an earlier
 * install would have left, with only Alarm and Prayer tables. Each test finishes that file and
 * closes it before calling launch. After launch, rows reads back through BibleApp.sqLiteDatabase,
 * the handle the launched app holds. restored looks for temp_bible.sqlite beside the database
 * file.
 */
package com.valneren.bibleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.valneren.bibleapp.app.BibleApp;
import com.valneren.bibleapp.ui.MainActivity;
import com.valneren.malayalees.tn.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest extends AppTestCase {

	private File databaseFile() {
		return context().getDatabasePath("bible.sqlite");
	}

	/** A database file of the app's, as an earlier install left it. */
	private SQLiteDatabase existingDatabase(int version) {
		// On a first run the databases folder may not exist yet, and the file can only be created
		// inside an existing folder.
		databaseFile().getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(databaseFile(), null);
		// AlarmMInute is spelled as the later queries select it, so the column names must stay the
		// same on both sides.
		db.execSQL("CREATE TABLE Alarm (AlarmId INTEGER PRIMARY KEY, AlarmHour INTEGER, AlarmMInute INTEGER,"
				+ " IsSnooze INTEGER, IsRepeat INTEGER, IsDismissed INTEGER, isRemoved INTEGER)");
		db.execSQL("CREATE TABLE Prayer (PrayerId INTEGER PRIMARY KEY, Prayer TEXT, Name TEXT)");
		// The stored version decides the outcome: 2 leads to the bundled file replacing this one
		// with its rows carried over, and 3 leads to the file being opened unchanged.
		db.setVersion(version);
		return db;
	}

	/**
	 * Flattens a result: columns are joined by commas and each row ends with ';'. Two rows of two
	 * columns read "1,1;2,1;", a single count reads "8;", and no rows gives "".
	 */
	private String rows(String query) {
		Cursor cursor = BibleApp.sqLiteDatabase.rawQuery(query, null);
		StringBuilder rows = new StringBuilder();
		while (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getColumnCount(); i++)
				rows.append(i > 0 ? "," : "").append(cursor.getString(i));
			rows.append(';');
		}
		cursor.close();
		return rows.toString();
	}

	private boolean restored() {
		return new File(databaseFile().getParent(), "temp_bible.sqlite").exists();
	}

	@Test
	public void theFirstRunCopiesTheBundledDatabaseWithoutARestore() throws Exception {
		// The test needs a clean sandbox, so that launch has to create the file itself.
		assertFalse(databaseFile().exists());
		launch();
		assertEquals(3, BibleApp.sqLiteDatabase.getVersion());
		assertEquals("8;", rows("select count(*) from Offline_Quotes"));
		// The bundled database already holds alarms 1 and 2, both with isRemoved set to 1.
		assertEquals("1,1;2,1;", rows("select AlarmId, isRemoved from Alarm order by AlarmId"));
		assertFalse(restored());
	}

	@Test
	public void anOlderDatabaseIsReplacedByTheBundledOneKeepingItsRows() throws Exception {
		SQLiteDatabase old = existingDatabase(2);
		old.execSQL("INSERT INTO Alarm VALUES (1, 6, 45, 0, 1, 0, 0)");
		old.execSQL("INSERT INTO Alarm VALUES (2, 0, 0, 0, 0, 1, 1)");
		old.execSQL("INSERT INTO Prayer VALUES (4, 'Pray for my son''s exams', 'Joseph')");
		old.execSQL("INSERT INTO Prayer VALUES (7, 'Peace in our town', 'Leah')");
		old.close();

		launch();
		assertEquals(3, BibleApp.sqLiteDatabase.getVersion());
		// Every Alarm column of both old rows must survive unchanged.
		assertEquals("1,6,45,0,1,0,0;2,0,0,0,0,1,1;", rows("select * from Alarm order by AlarmId"));
		assertEquals("4,Pray for my son's exams,Joseph;7,Peace in our town,Leah;",
				rows("select PrayerId, Prayer, Name from Prayer order by PrayerId"));
		assertEquals("8;", rows("select count(*) from Offline_Quotes"));
		// Quotes exists after the replacement but is empty, while Offline_Quotes holds the 8
		// bundled rows.
		assertEquals("0;", rows("select count(*) from Quotes"));
	}

	@Test
	public void aDatabaseAlreadyAtTheVersionIsOpenedAsItIs() throws Exception {
		SQLiteDatabase current = existingDatabase(3);
		// These are the tables the app reads. The single Offline_Quotes row is the only quote that
		// can show, so seeing it proves that the file was not replaced.
		current.execSQL("CREATE TABLE Quotes (QuoteId INTEGER PRIMARY KEY, Quotes TEXT, QuoteDate TEXT, Verse TEXT)");
		current.execSQL("CREATE TABLE Offline_Quotes (bid INTEGER PRIMARY KEY, quotes_content TEXT, Quotes_context TEXT)");
		current.execSQL("INSERT INTO Offline_Quotes VALUES (1, 'Kept quote', 'Kept 1:1')");
		current.execSQL("INSERT INTO Alarm VALUES (1, 6, 45, 0, 1, 0, 0)");
		current.close();

		MainActivity activity = launch();
		assertEquals("Kept quote", ((TextView) activity.findViewById(R.id.txtQuote)).getText().toString());
		assertEquals("1,6,45;", rows("select AlarmId, AlarmHour, AlarmMInute from Alarm"));
		assertFalse(restored());
	}

}
