/*
 * Builds a fresh HTTP client with fixed timeouts for the demo auth calls.
 */
package com.zz.sdk2.demo;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP client of the demo auth calls (DemoAuthNetUtils).
 */
public class HttpUtil {
	/**
	 * Milliseconds to wait for the connection to open.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	/**
	 * Milliseconds a socket read may block before it times out.
	 */
	private static final int READ_TIMEOUT = 30000;

	/** A new client with connect and read timeouts. */
	public static HttpClient getHttpClient(Context context) {
		// A new client is made on every call; clients are not shared.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
		return client;
	}
}
