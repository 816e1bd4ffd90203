/*
 * Runs a WebServiceMethod's request on an HTTP client with fixed timeouts. It returns the status
 * code, or -1 when there was no response. Only on status 200 is the body read, its &lt; and &gt;
 * entities decoded, and the text handed to the method's parseResponse. So each call runs
 * getRequest, then execute, then parseResponse in that order.
 */
package com.valneren.bibleapp.requests;

import com.valneren.bibleapp.log.AppLog;
import com.valneren.bibleapp.utils.NetworkUtil;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Class to implement web service call
 */
public class WebServiceClientClass implements WebServiceClient {

	/**
	 * Milliseconds: 100 seconds to connect and a 110 second socket read timeout.
	 */
	public static final int TIMEOUT_CONNECTION = 100000;

	public static final int TIMEOUT_SOCKET = 110000;

	public String userName = "", passWord = "";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valneren.bibleapp.requests.WebServiceClient#executeMethod(com.valneren.
	 * bibleapp.requests.WebServiceMethod)
	 */
	@Override
	public int executeMethod(WebServiceMethod method) {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
		HttpClient defaultHttpClient = new DefaultHttpClient(httpParameters);

		HttpResponse httpResponse = null;
		HttpUriRequest httpUriRequest = method.getRequest();
		if (null != httpUriRequest) {
			try {
				httpResponse = defaultHttpClient.execute(httpUriRequest);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception ne) {
				ne.printStackTrace();
			}
		}
		// -1 means no response: getRequest returned null or execute threw.
		int statusCode = -1;
		if (null != httpResponse) {
			// get status code
			statusCode = httpResponse.getStatusLine().getStatusCode();
			AppLog.logString("StatusCode " + statusCode);
			AppLog.logString("Status Phase " + httpResponse.getStatusLine().getReasonPhrase());
		}

		// if status code is ok i.e., 200
		if (HttpStatus.SC_OK == statusCode && null != httpResponse) {
			HttpEntity httpEntity = httpResponse.getEntity();
			String responseString = NetworkUtil.getHttpEntityToString(httpEntity);
			// replaceAll takes a regex, but these patterns have no special characters and match
			// literally; &amp; is left as is.
			responseString = responseString.replaceAll("&lt;", "<");
			responseString = responseString.replaceAll("&gt;", ">");

			AppLog.logString("response" + responseString);
			// The boolean from parseResponse is ignored; the caller gets only the status code.
			method.parseResponse(responseString);

		}

		return statusCode;
	}

}
