/*
 * Reads the device locale, falls back to "en-US" when it is unset, then reads exactly 274 UTF
 * strings from the matching "/lang/" resource into the static array that getText indexes. The
 * constructor allocates that array, so it must run before loadTexts.
 */
package com.velrerix.Framework.utils;

import java.io.DataInputStream;

public class TextLoader {

	public static String texts[] = null;
	private static int textCount = 274;
	
	public TextLoader() {
		texts = new String[textCount];
	}
	
	public void loadTexts() throws Exception {
		DataInputStream is = null;
		String locale = null;
		try {
			int i = 0;
			locale = System.getProperty("microedition.locale"); // for example "ja-JP" or "en-UK"
			if (locale == null)
				locale = "en-US";
			try {
				is = new DataInputStream(this.getClass().getResourceAsStream("/lang/"+locale+".lng"));
				// A missing resource gives a null stream here, so available() throws and the code
				// falls back to the en-US file.
				is.available();
			} catch (Exception e) {
				is = new DataInputStream(this.getClass().getResourceAsStream("/lang/en-US.lng"));
			}
			for (i=0;i<textCount;i++) {
				texts[i] = is.readUTF();
			}
			is.close();
		} 
		catch (Exception e) {
			System.out.println("Error in loading the texts: "+e);
			if (is != null)
				is.close();
			throw e;
		}

	}
	
	public static String getText(int textNo) {
		return texts[textNo];
	}

}
