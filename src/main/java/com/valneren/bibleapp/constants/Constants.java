/*
 * Gathers app-wide constants: logging and production flags, the database file name and version,
 * directory names, task ids, broadcast action strings, network type labels, service URLs and a
 * date-time pattern for database values. Interface fields are implicitly public, static and final,
 * so the entries without modifiers are public too.
 */
package com.valneren.bibleapp.constants;

public interface Constants {

	public static final boolean IS_LOG_ENABLED = false;
	public static final boolean isProduction = true;
	/*
	 * APP CONSTANTS
	 */
	public static final String DATABASE_NAME = "BibleApp.sqlite";
	/**
	 * The database schema version this build targets.
	 */
	public static final int DATABASE_NEW_VERSION = 3;
	public static final String DIRECTORY_BibleApp = "BibleApp";
	public static final String DIRECTORY_PDF = "Pdf";
	public static final String DIRECTORY_BIBLE_IMAGE = "BIBLE_IMAGE";

	/*
	 * TASK Ids
	 */
	public static final int TASK_ID_GET_SERVER_UPDATES = 1;
	/**
	 * Task ids are distinct integers from 1 to 4, so a single callback can tell tasks apart.
	 */
	public static final int TASK_ID_DOWNLOAD_GROUP = 2;
	public static final int TASK_ID_DOWNLOAD_CATEGORY = 3;
	public static final int TASK_ID_DOWNLOAD_PRODUCTS = 4;

	/*
	 * RECEIVER ACTION STRINGS
	 */
	public static final String ACTION_DOWNLOAD_COMPLETE = "com.malayalees.download";
	/**
	 * This extends ACTION_DOWNLOAD_COMPLETE with ".prayer", so a receiver must match the exact
	 * string to tell the two broadcasts apart.
	 */
	public static final String ACTION_DOWNLOAD_PRAYER_COMPLETE = "com.malayalees.download.prayer";
	/*
	 * SERVER PARAMETER CONSTANTS
	 */
	public static final String WIFI = "WIFI";
	/**
	 * WIFI and MOBILE are text labels for the connection type sent to the server.
	 */
	public static final String MOBILE = "MOBILE";
	/*
	 * SERVICE CONSTANTS
	 */
	public static final String WEB_SERVICE_URL = "http://www.service.example/ajaxservice.asmx";
	/*
	 * APPLICATION SETTINGS CONSTANT
	 */
	static final String DATE_TIME_FORMAT_TO_DB = "yyyy-MM-dd HH:mm:ss";

	/*
	 * DOWNLOAD CONSTANTS
	 */

	static final String DOWNLOAD_IMAGE_URL = "http://www.images.example/mobimages/";

}
