/*
 * Builds a SOAP POST for one named method and reads the answer with SAX, the object serving as its
 * own handler. getRequest wraps the subclass's parameter XML in an envelope under a fixed
 * namespace. parseResponse hands the answer text and this handler to StringUtilis.parseXMLString.
 * The SAX callbacks buffer each element's character data and pass it to the subclass hooks, with
 * any prefix stripped from the element name.
 */
package com.valneren.bibleapp.requests;

import android.content.Context;

import com.valneren.bibleapp.utils.StringUtilis;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SOAP 1.1 method of the web service: subclasses give the parameters and take each element of
 * the answer as it is parsed.
 */
public abstract class SimpleWebServiceMethod extends DefaultHandler implements WebServiceMethod {

	private static final String NAMESPACE = "http://tempuri.org/";

	private String url;

	private String methodName;

	/**
	 * Character data seen since the last element start or end; with one buffer per object, parses
	 * on the same object must not overlap.
	 */
	private StringBuilder text = new StringBuilder();

	public SimpleWebServiceMethod(Context context, String url, String methodName) {
		this.url = url;
		this.methodName = methodName;
	}

	/**
	 * The method's parameters as XML elements, placed inside the method's element.
	 */
	public abstract String getMethodParameters();

	public abstract void onStartElement(String localName, Attributes attributes);

	/**
	 * Called at the end of each element with its text, trimmed.
	 */
	public abstract void onEndElement(String localName, String content);

	@Override
	public HttpUriRequest getRequest() {
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<" + methodName + " xmlns=\"" + NAMESPACE + "\">" + getMethodParameters()
				+ "</" + methodName + "></soap:Body></soap:Envelope>";
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("content-type", "text/xml; charset=utf-8");
		httppost.setHeader("SOAPAction", NAMESPACE + "/" + methodName);
		httppost.setEntity(new StringEntity(envelope, "UTF-8"));
		return httppost;
	}

	@Override
	public boolean parseResponse(String aResultString) {
		StringUtilis.parseXMLString(aResultString, this);
		return true;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
		onStartElement(name(qName), attributes);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// For <a>x<b>y</b>z</a>, b ends with "y" and a with "z" only, since the buffer is cleared
		// at every start and end.
		onEndElement(name(qName), text.toString().trim());
		text.setLength(0);
	}

	private static String name(String qName) {
		// "soap:Body" gives "Body"; with no colon indexOf is -1, and substring(0) keeps the whole
		// name.
		return qName.substring(qName.indexOf(':') + 1);
	}

}
