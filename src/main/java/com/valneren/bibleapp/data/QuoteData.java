/*
 * Holds a quote's id, text, date and verse; strings start empty, the date null.
 */
package com.valneren.bibleapp.data;

import java.util.Date;

public class QuoteData {

	public int quoteId;
	public String quoteString = "";
	public Date quoteDate = null;
	public String quoteVerse = "";
	
}
