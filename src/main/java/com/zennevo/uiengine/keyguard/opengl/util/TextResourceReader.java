/*
 * Reads a raw resource line by line into one string, ending every line with '\n' whatever
 * terminator it had, and wraps read or lookup failures in unchecked exceptions.
 */
package com.zennevo.uiengine.keyguard.opengl.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextResourceReader {

	public static String readTextFileFromResource(Context context, int resourceId) {
		StringBuilder body = new StringBuilder();

		try {
			InputStream inputStream = context.getResources().openRawResource(resourceId);
			// Decodes with the platform default charset.
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

			String nextLine;

			while ((nextLine = bufferedReader.readLine()) != null) {
				body.append(nextLine);
				// So "a\r\nb" comes back as "a\nb\n", with a trailing newline.
				body.append('\n');
			}
		} catch (IOException e) {
			throw new RuntimeException("Could not open resource: " + resourceId, e);
		} catch (Resources.NotFoundException e) {
			throw new RuntimeException("Resource not found: " + resourceId, e);
		}
		return body.toString();
	}
}
