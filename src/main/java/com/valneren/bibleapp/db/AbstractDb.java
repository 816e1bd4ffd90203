package com.valneren.bibleapp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valneren.bibleapp.app.BibleApp;

/**
 * Base table access over the shared app database. Subclasses supply the table name, the columns
 * and the mapping between rows and objects.
 */
public abstract class AbstractDb {

	/**
	 * Read once when the instance is built. If the app database is not open yet, this stays null.
	 */
	private SQLiteDatabase sqLiteDatabase = BibleApp.sqLiteDatabase;

	private int delete(String tableName, String whereClause, String[] whereArgs) {
		return sqLiteDatabase.delete(tableName, whereClause, whereArgs);
	}

	public void delete(String whereClause, String[] whereArgs) {
		this.delete(getTablename(), whereClause, whereArgs);
	}

	private long insert(String tableName, ContentValues initialValues) {
		return sqLiteDatabase.insert(tableName, null, initialValues);
	}

	/**
	 * A null object is ignored and nothing is inserted.
	 */
	public void insert(Object object) {
		if (object != null)
			this.insert(getTablename(), buildColumns(object));
	}

	protected Cursor rawQuery(String selection, String[] selectionArgs) {
		return sqLiteDatabase.rawQuery(selection, selectionArgs);
	}
	

	protected void executeQuery(String queryString) {
		sqLiteDatabase.execSQL(queryString);
	}
	

	

	private Cursor select(String tableName, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		return sqLiteDatabase.query(tableName,columns,selection,selectionArgs,groupBy,having,orderBy,limit);
	} 

	/**
	 * Returns whatever loadColumns builds from the cursor. The cursor is handed over open, so
	 * closing it is up to loadColumns.
	 */
	public Object select(String whereClause, String[] whereArgs, String orderBy) {
		Cursor cursor = select(getTablename(), getColumns(), whereClause, whereArgs, null, null,
				orderBy, null);
		return loadColumns(cursor);
	}

	/**
	 * Only this overload reloads the shared database when the field is null. The other operations
	 * use the field as it is.
	 */
	public Object select(String whereClause, String orderBy) {
		if (sqLiteDatabase == null)
			this.sqLiteDatabase = BibleApp.sqLiteDatabase;
		Cursor cursor = select(getTablename(), getColumns(), whereClause, null, null, null,
				orderBy, null);
		return loadColumns(cursor);
	}
	
	
	public Object selectAll(String orderBy) {
		Cursor cursor = select(getTablename(), getColumns(), null, null, null, null,
				orderBy, null);
		return loadColumns(cursor);
	}
	

	protected int update(String tableName, ContentValues values,
			String whereClause, String[] whereArgs) {
		return sqLiteDatabase.update(tableName, values, whereClause, whereArgs);
	}

	/**
	 * Writes every value from buildColumns to all rows matching the clause.
	 */
	public void update(Object object, String whereClause, String[] whereArgs) {
		update(getTablename(), buildColumns(object), whereClause, whereArgs);
	}

	/*
	 * Has to be filled by subclass to specify a tablename to be passed to
	 * select, insert, update or delete
	 */
	protected abstract String getTablename();

	/*
	 * Has to be filled by subclass to specify columns that need to be selected
	 * whenever a select statement is executed.
	 */
	protected abstract String[] getColumns();

	protected abstract String getPrimaryKey();

	protected abstract Object loadColumns(Cursor cursor);

	/*
	 * When a clause is executed, user passes an object representing columns. To
	 * translate that object into a value set for the given table, this has to
	 * be implemented at the DO's level. Derived classes have to implement this
	 */
	protected abstract ContentValues buildColumns(Object vo);

}
