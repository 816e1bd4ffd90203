/*
 * Holds a prayer's text, numeric id and who posted it.
 */
package com.valneren.bibleapp.data;

public class PrayerData {

	public String prayerString; 
	public int prayerId;
	public String prayerPostedBy;

}
