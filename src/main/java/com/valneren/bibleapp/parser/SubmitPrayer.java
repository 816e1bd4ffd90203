/*
 * Submits a prayer request to the web service and reads back a result code. The setters store
 * name, email and content. getMethodParameters escapes them and adds the device model and OS
 * release as the request body. onEndElement stores the integer found in the out element as
 * successCode.
 */
package com.valneren.bibleapp.parser;

import android.content.Context;
import android.os.Build;

import com.valneren.bibleapp.requests.SimpleWebServiceMethod;

import org.xml.sax.Attributes;

/**
 * 
 * 
 * Web service to submit new prayer request to server
 * 
 */
public class SubmitPrayer extends SimpleWebServiceMethod {

	private static final String SUCCESS_TAG = "out";

	/**
	 * Stays 0 until an out element is parsed, then holds its integer text.
	 */
	public int successCode = 0;

	/**
	 * Empty by default, so any field left unset is sent as an empty element.
	 */
	private String name = "", email = "", content = "";

	public SubmitPrayer(Context _context) {
		super(_context, "http://www.prayer-service.example/ajaxservice.asmx", "submitprayertn");
	}

	public void setEmail(String _str) {
		email = _str;
	}

	public void setName(String _str) {
		name = _str;
	}

	public void setContent(String _str) {
		content = _str;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valneren.bibleapp.requests.SimpleWebServiceMethod#
	 * getMethodParameters()
	 */
	@Override
	public String getMethodParameters() {
		String result = "", element = "";

		// Create web request content
		element = "<name>" + escapeXml(name) + "</name>";
		result = result + element;

		element = "<email>" + escapeXml(email) + "</email>";
		result = result + element;

		element = "<content>" + escapeXml(content) + "</content>";
		result = result + element;

		// Appends the device model and Android release, joined by one space, read from Build when
		// the body is built.
		element = "<mobiledt>" + Build.MODEL + " " + Build.VERSION.RELEASE + "</mobiledt>";
		result = result + element;

		return result;
	}

	/**
	 * Escapes XML special characters so user text cannot alter the request
	 */
	private static String escapeXml(String value) {
		// String.valueOf turns a null argument into the text null instead of throwing.
		String text = String.valueOf(value);
		// & is replaced first, so the &lt; and &gt; produced next are not escaped again. Example:
		// a<b&c becomes a&lt;b&amp;c.
		text = text.replace("&", "&amp;");
		text = text.replace("<", "&lt;");
		text = text.replace(">", "&gt;");
		return text;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valneren.bibleapp.requests.SimpleWebServiceMethod#onStartElement(java
	 * .lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void onStartElement(String localName, Attributes attributes) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valneren.bibleapp.requests.SimpleWebServiceMethod#onEndElement(java.
	 * lang.String, java.lang.String)
	 */
	@Override
	public void onEndElement(String localName, String content) {
		if (localName.equalsIgnoreCase(SUCCESS_TAG)) {
			// Integer.parseInt throws NumberFormatException on empty or non-numeric text.
			successCode = Integer.parseInt(content);
		}
	}

}
