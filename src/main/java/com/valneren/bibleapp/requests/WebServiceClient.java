package com.valneren.bibleapp.requests;

/***
 * Interface for implementing client to execute web service
 */
public interface WebServiceClient {
	
	/***
	 * Method to intiate service client
	 * @param method
	 * @return
	 */
	public int executeMethod(WebServiceMethod method);
}
