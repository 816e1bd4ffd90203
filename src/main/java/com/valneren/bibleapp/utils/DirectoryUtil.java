package com.valneren.bibleapp.utils;

import android.content.Context;

import com.valneren.bibleapp.constants.Constants;

import java.io.File;

/**
 * Where the app keeps its downloaded files.
 */
public class DirectoryUtil {

	/**
	 * Path of an image in the app's BibleApp/BIBLE_IMAGE folder, the folder being made if needed.
	 */
	public static String getImagePath(Context context, String fileName) {
		File folder = new File(context.getExternalFilesDir(null), Constants.DIRECTORY_BibleApp + "/"
				+ Constants.DIRECTORY_BIBLE_IMAGE);
		// An existing folder is fine; one that can't be made shows only when the file is written.
		folder.mkdirs();
		return new File(folder, fileName).getAbsolutePath();
	}

}
