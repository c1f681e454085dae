/*
 * Starts an HTTP and an HTTPS server on loopback, both serving PAGE, and checks NetworkUtil.get's
 * code and content for found, missing and malformed URLs. It shows that HTTPS trust comes from the
 * default SSL socket factory: an untrusted certificate returns -1 until a factory trusting the
 * test key is made the default. The connectivity test sets the active network through the
 * Robolectric shadow and reads isConnected and isWifi for each case.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.galtenor.assetsonly.base.HttpResult;
import com.galtenor.assetsonly.base.NetworkUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** NetworkUtil fetches pages over HTTP and HTTPS and answers the connectivity checks. */
public class NetworkUtilTest extends SdkTestCase {
	/**
	 * Replies with "page " plus the path, 404 for /missing and 200 otherwise; the length sent
	 * matches the body bytes.
	 */
	private static final HttpHandler PAGE = new HttpHandler() {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			byte[] b = ("page " + ex.getRequestURI().getPath()).getBytes("UTF-8");
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, b.length);
			ex.getResponseBody().write(b);
			// Closing ends the exchange; without it the client would wait for more body.
			ex.close();
		}
	};

	private static InetSocketAddress loopback() throws IOException {
		// Port 0 lets the system pick a free port, read back later through getAddress().getPort().
		return new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0);
	}

	@Test
	public void getFetchesOverHttpAndHttps() throws Exception {
		HttpServer http = HttpServer.create(loopback(), 0);
		http.createContext("/", PAGE);
		http.start();
		// A self-signed key for 127.0.0.1 (made with keytool, kept base64-encoded).
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = getClass().getResourceAsStream("/loopback.p12.base64");
		// The \A delimiter makes Scanner return the whole resource as one token, which is decoded
		// before loading the PKCS12 store.
		keys.load(new ByteArrayInputStream(Base64.decode(new Scanner(in).useDelimiter("\\A").next(), Base64.DEFAULT)),
				"changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext serverSsl = SSLContext.getInstance("TLS");
		// The server needs only its own key; null trust managers and random source take the
		// defaults.
		serverSsl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(loopback(), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(serverSsl));
		https.createContext("/", PAGE);
		https.start();
		// The default factory is shared by the whole process, so it is saved here and restored in
		// finally.
		SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
		try {
			String httpBase = "http://127.0.0.1:" + http.getAddress().getPort();
			HttpResult r = NetworkUtil.get(httpBase + "/index.html", app);
			assertEquals(200, r.code);
			assertEquals("page /index.html", r.content);
			// localhost reaches the same server as 127.0.0.1.
			assertEquals("page /a.js", NetworkUtil.get("http://localhost:" + http.getAddress().getPort() + "/a.js", app).content);
			r = NetworkUtil.get(httpBase + "/missing", app);
			assertEquals(404, r.code);
			// For a 404 the code is kept and content is null.
			assertNull(r.content);
			// A malformed scheme gives code -1 instead of an exception.
			assertEquals(-1, NetworkUtil.get("htp://127.0.0.1/index.html", app).code);

			String httpsUrl = "https://127.0.0.1:" + https.getAddress().getPort() + "/secure";
			// The platform's trust decides: a certificate it does not trust gets no answer.
			assertEquals(-1, NetworkUtil.get(httpsUrl, app).code);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A trust manager built from the same store trusts the self-signed certificate.
			tmf.init(keys);
			SSLContext trusting = SSLContext.getInstance("TLS");
			trusting.init(null, tmf.getTrustManagers(), null);
			// NetworkUtil picks up the new default, so the same URL now answers 200.
			HttpsURLConnection.setDefaultSSLSocketFactory(trusting.getSocketFactory());
			r = NetworkUtil.get(httpsUrl, app);
			assertEquals(200, r.code);
			assertEquals("page /secure", r.content);
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(platform);
			http.stop(0);
			https.stop(0);
		}
	}

	@Test
	public void connectivityChecksAnswerFromTheActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each row sets a network of the given type and state; ethernet counts as Wi-Fi, mobile
		// does not, and a disconnected Wi-Fi is neither.
		int[][] cases = {
				// type, connected, isConnected, isWifi
				{ConnectivityManager.TYPE_WIFI, 1, 1, 1},
				{ConnectivityManager.TYPE_ETHERNET, 1, 1, 1},
				{ConnectivityManager.TYPE_MOBILE, 1, 1, 0},
				{ConnectivityManager.TYPE_WIFI, 0, 0, 0}};
		for (int[] c : cases) {
			boolean on = c[1] == 1;
			// Detailed state and state follow the connected flag; subtype is 0 and the network is
			// marked available.
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
					on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, c[0], 0, true,
					on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
			assertEquals("type " + c[0], c[2] == 1, NetworkUtil.isConnected(app));
			assertEquals("type " + c[0], c[3] == 1, NetworkUtil.isWifi(app));
		}
		// With no active network both checks answer false.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(NetworkUtil.isConnected(app) || NetworkUtil.isWifi(app));
	}
}
