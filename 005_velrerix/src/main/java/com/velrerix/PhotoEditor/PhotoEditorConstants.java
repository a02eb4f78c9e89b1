package com.velrerix.PhotoEditor;

/**
 * Constants related to the application's environment
 * 
 */
public final class PhotoEditorConstants {

	static int defaultSize = 30;

	static String picturesPath = "mmc-pictures/";

	public static int whiteColor = 0xffffff;
}
