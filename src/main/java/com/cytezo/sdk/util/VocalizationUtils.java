package com.cytezo.sdk.util;

import java.io.IOException;
import java.io.Reader;

public class VocalizationUtils {
	/**
	 * Reads the reader to its end and returns everything read, line breaks included. The reader
	 * is not closed.
	 */
	public static String copy(Reader reader) throws IOException {
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[4096];
		int read;
		while ((read = reader.read(buffer)) != -1) {
			builder.append(buffer, 0, read);
		}
		return builder.toString();
	}
}
