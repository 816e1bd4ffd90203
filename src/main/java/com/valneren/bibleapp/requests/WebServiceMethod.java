package com.valneren.bibleapp.requests;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Interface that defines all methods to get and set web service request and response
 *
 */
public interface WebServiceMethod {
	/**
	 * A null request makes executeMethod return -1 without sending anything.
	 */
	public HttpUriRequest getRequest();

	/**
	 * Receives the body only after a 200 status, with &lt; and &gt; already unescaped.
	 */
	public boolean parseResponse(String aResultString);
}
