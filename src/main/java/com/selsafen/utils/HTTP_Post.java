/*
 * Fetches a URL with a blocking GET and returns the whole reply body decoded as UTF-8.
 */
package com.selsafen.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTP_Post {

	/** A plain GET of url; returns the reply's body. */
	public static String getData(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// HttpURLConnection makes getInputStream throw an IOException for an error status (400 or
		// above), so the caller gets an exception rather than an error body.
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				body.write(buffer, 0, n);
			return body.toString("UTF-8");
		} finally {
			// The connection is disconnected after the stream closes, and also when opening or
			// reading fails.
			connection.disconnect();
		}
	}
}
