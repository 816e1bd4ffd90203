/*
 * Sends SOAP requests over HTTP POST and returns the response body as text. The private
 * callService sets the SOAP headers and a UTF-8 body. The public callService runs the request on a
 * new client, then decodes &gt; and &lt; and swaps &amp; for a #amp# marker. callWebService sends
 * every call to one fixed endpoint.
 */
package com.valneren.bibleapp.requests;

import android.content.Context;

import com.valneren.bibleapp.utils.StringUtilis;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 
 * Class that sets url and namespace, and calls web service
 */
public class BibleAppWebService {
	
	private static String startCDataTag = "<![CDATA[";

	private static String endCDataTag = "]]>";

	/**
	 * Namespace that each SOAPAction starts with
	 */
	private static String soapActionNamespace = "http://tempuri.org//";

	/**
	 * Url that returns service message
	 * 
	 * @param aWSShortName
	 *            short service name
	 * @param aPostingString
	 *            message
	 * @return mesaage from service
	 */
	private static String callService(Context context, String aWSShortName, String aPostingString, String aURL) {
		HttpPost httppost = new HttpPost(aURL);

		// Set HTTP Parameters
		httppost.setHeader("content-type", "text/xml; charset=utf-8");
		httppost.setHeader("SOAPAction", soapActionNamespace + aWSShortName);
		httppost.setHeader("User-Agent", "android");

		try {

			// If the entity cannot be built, the error is printed and the request is still sent
			// without a body.
			httppost.setEntity(new StringEntity(aPostingString, "UTF-8"));

		} catch (Exception e) {

			e.printStackTrace();

		}
		return callService(context, httppost);
	}

	/**
	 * Method to call service
	 * 
	 * @param context
	 * @param UriReq
	 * @return
	 */
	public static String callService(Context context, HttpUriRequest UriReq) {

		HttpClient httpclient = new DefaultHttpClient();

		// Stays null if execute throws; becomes empty text if reading the body fails, including on
		// OutOfMemoryError.
		String result = null;

		try {

			HttpResponse response = httpclient.execute(UriReq);

			try {
				result = EntityUtils.toString(response.getEntity());
			} catch (OutOfMemoryError e) {
				result = "";
				e.printStackTrace();
			} catch (Exception ie) {
				result = "";
				ie.printStackTrace();
			}

			// &gt; and &lt; are decoded before &amp; is turned into the #amp# marker, so the
			// marker step comes last.
			result = StringUtilis.replace(result, "&gt;", ">");
			result = StringUtilis.replace(result, "&lt;", "<");
			result = StringUtilis.replace(result, "&amp;", "#amp#");

		} catch (Exception e) {

			e.printStackTrace();

		}

		return result;

	}

	/**
	 * methodName becomes the SOAPAction suffix and aPostingString the whole body; the return value
	 * may be null on failure.
	 */
	public static String callWebService(Context context, String methodName, String aPostingString) {
		return BibleAppWebService.callService(context, methodName, aPostingString, "http://www.prayer-service.example/ajaxservice.asmx");
	}


}
