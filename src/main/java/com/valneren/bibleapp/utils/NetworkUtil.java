package com.valneren.bibleapp.utils;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Helpers for reading HTTP answers.
 */
public class NetworkUtil {

	/**
	 * The entity's body as UTF-8 text; an empty string when it can't be read.
	 */
	public static String getHttpEntityToString(HttpEntity entity) {
		try {
			// UTF-8 applies only when the entity names no charset. An empty body also yields "",
			// just as a failure does.
			return EntityUtils.toString(entity, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

}
