/*
 * Opens an SQLite database that ships prebuilt in the assets, and can rebuild it while keeping
 * existing rows. openDataBase copies the asset file to DB_FULL_PATH when no database opens there,
 * then returns the helper's writable database. restoreDatabase copies the live file to a temp file
 * and overwrites the live file with the asset copy. It then empties each table in the new file and
 * re-inserts the old rows from the temp copy. onCreate and onUpgrade are empty, so the schema
 * comes only from the asset file.
 */
package com.valneren.bibleapp.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * DB_FULL_PATH and tempDbPath are built from this and DB_NAME when an instance is created, so
	 * changing these statics later does not move an existing helper.
	 */
	@SuppressLint("SdCardPath")
	public static String DB_PATH = "/data/data/com.valneren.malayalees.tn/databases/";

	public static String DB_NAME = "bible.sqlite";
	/**
	 * Raising this makes the helper call the empty onUpgrade, which leaves the file's tables
	 * unchanged.
	 */
	public static int DB_VERSION = 3;

	/**
	 * With the default name this is DB_PATH plus "temp_bible.sqlite".
	 */
	private final String tempDbPath = DB_PATH + "temp_" +DB_NAME;
	final String DB_FULL_PATH = DB_PATH + DB_NAME;

	private String queryString = "";
	private SQLiteDatabase tempDataBase;
	private SQLiteDatabase dataBase;
	/**
	 * Table names read from sqlite_master of the temp copy.
	 */
	private ArrayList<String> tableList;
	/**
	 * One table's rows at a time, each a comma-separated list of quoted values; cleared before
	 * every table.
	 */
	private ArrayList<String> tableData;

	private final Context myContext;


	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.myContext = context;
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
	}

	/**
	 * Removes only the main file; the temp copy stays.
	 */
	public void DeleteDB()
	{
		File file = new File(DB_FULL_PATH);
		file.delete();
	}
	@Override
	public synchronized void close() {
		super.close();
	}


	public SQLiteDatabase openDataBase() throws SQLException {

		boolean isExists = checkDataBase();

		if(!isExists)
		{
			// The helper opens and closes its database before the asset copy is written to
			// DB_FULL_PATH.
			SQLiteDatabase myDb = this.getReadableDatabase();
			myDb.close();
			try {
				//copy the actual databse file
				copyDatabase();
			} catch (IOException e) {
				// Wraps the IOException in an Error, which catch(Exception) blocks do not catch.
				throw new Error("Error copying database");
			}
		}

		return getWritableDatabase();
	}

	/**
	 * Returns true only if DB_FULL_PATH opens read-write; any SQLiteException is logged and counts
	 * as missing.
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {
			checkDB = SQLiteDatabase.openDatabase(DB_FULL_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		}
		catch(SQLiteException e){
			e.printStackTrace();
		}

		if(checkDB != null)
			checkDB.close();

		return checkDB != null;
	}

	private void copyDatabase() throws IOException {
		//Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(DB_NAME);

		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(DB_FULL_PATH);

		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// Copies 1024 bytes at most per pass until read returns -1.
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}

		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	public void restoreDatabase()
	{
		try{ 

			// Creating and closing the temp database makes sure the file exists before
			// copyDataBaseToTemp overwrites it.
			tempDataBase = SQLiteDatabase.openOrCreateDatabase(tempDbPath, null); 
			tempDataBase.close(); 
			copyDataBaseToTemp();
			// Closes the helper's connections before copyDatabase replaces the main file.
			this.getReadableDatabase();
			this.close(); 
			copyDatabase(); 

			dataBase = SQLiteDatabase.openDatabase(DB_FULL_PATH, null, SQLiteDatabase.OPEN_READWRITE); 

			tempDataBase = SQLiteDatabase.openDatabase(tempDbPath, null, SQLiteDatabase.OPEN_READWRITE); 

			//get all the table names of temp database
			Cursor c =  tempDataBase.rawQuery("SELECT * FROM sqlite_master WHERE type='table'", null);

			tableData = new ArrayList<String>();
			tableList = new ArrayList<String>();

			//insert all the table names of temp database to in an arraylist
			for(int i=0;i<c.getCount();i++)
			{
				c.moveToPosition(i);
				// Column 1 of a sqlite_master row is the object's name.
				String tableName = c.getString(1);
				tableList.add(tableName);
			}
			c.close();


			//iterate all the table names in the arraylist to get the field names of each table
			for(int i=0;i<tableList.size();i++)
			{
				String tableName = tableList.get(i);
				Cursor cursor = tempDataBase.rawQuery("SELECT * FROM "+tableName, null);

				String colString = "";
				String query = "INSERT INTO "+tableName;
				// For columns id and text this builds "INSERT INTO t (id,text) VALUES ".
				for (int j=0;j<cursor.getColumnCount();j++)
				{
					if(j==cursor.getColumnCount()-1)
						colString = colString+ cursor.getColumnName(j) ;
					else
						colString = colString+ cursor.getColumnName(j) +",";
				}

				query = query+" ("+colString+") VALUES ";

				String value = "";
				String values;
				tableData.clear();
				for(int j=0;j<cursor.getCount();j++)
				{
					cursor.moveToPosition(j);
					values="";
					for(int k=0;k<cursor.getColumnCount();k++)
					{
						// Every value is read as text; null becomes an empty string and quotes are
						// doubled, so O'Neil is written as 'O''Neil'.
						value = cursor.getString(k);
						if (value == null)
							value = "";
						if(value.contains("'"))
							value = value.replaceAll("'", "''");

						if(k==cursor.getColumnCount()-1)
							values = values + "'"+value+"'";
						else
							values = values + "'"+value+"',";
					}
					tableData.add(values);
				}
				cursor.close();

				queryString = ""; 
				try{
					// If this delete fails, the error is logged and the rows are still inserted.
					dataBase.execSQL("delete from "+tableName);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}

				// Each row is its own INSERT, so a failing row is logged and skipped while the
				// others go in.
				for(int j=0;j<tableData.size();j++)
				{
					values = tableData.get(j);
					queryString = query+"("+values+")";

					try{
						dataBase.execSQL(queryString);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			tempDataBase.close();
			dataBase.close();

		}
		catch(Exception er)
		{
			er.printStackTrace();
		}

	}

	/**
	 * Same byte copy as copyDatabase, from the live file to tempDbPath.
	 */
	private void copyDataBaseToTemp() throws IOException{
		//Open your local db as the input stream
		InputStream myInput = new FileInputStream(DB_FULL_PATH);

		//Open the temp db as the output stream
		OutputStream myOutput = new FileOutputStream(tempDbPath);

		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}

		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}




}
