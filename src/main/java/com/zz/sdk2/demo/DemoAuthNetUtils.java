/*
 * Posts form-encoded requests to an auth server and returns the replies as JSON objects.
 * getAccessToken and getUserInfo build name/value arrays for the varargs doRequest. That method
 * pairs them up, calls the stream-level doRequest for the HTTP POST, and hands the body to
 * parseJsonData, which reads and closes it. URL is shared static state that setUrl replaces for
 * all later calls. Every failure is absorbed, so callers always get a JSONObject, empty when
 * anything went wrong.
 */
package com.zz.sdk2.demo;

import android.content.Context;
import android.util.Log;

import com.zz.sdk2.SDKManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoAuthNetUtils {

	/**
	 * Server root that the relative paths below are appended to; it must end with a slash, since
	 * they start without one, so root plus URL_GET_TOKEN ends in /sdkcom/auth/getToken.lg.
	 */
	static String URL = "http://auth.example/";
	
	final static String URL_GET_TOKEN 			= "sdkcom/auth/getToken.lg";
	
	final static String URL_GETUSERINFO 		= "sdkcom/auth/getUserInfo.lg";
	
	final static String P_CODE 					= "code";
	final static String P_PRODUCTID 			= "productId";
	final static String P_DEVICENUM				= "deviceNum";
	final static String P_REDIRECT_URI			= "redirect_uri";
	final static String P_CLIENT_ID				= "client_id";
	final static String P_CLIENT_SECRET			= "client_secret";
	final static String P_GRANT_TYPE			= "grant_type";
	final static String P_ACCESS_TOKEN		= "access_token";
	
	/**
	 * Field names for reading the token and user-info objects returned below.
	 */
	final static String K_ACCESS_TOKEN		= "access_token";
	final static String K_EXPIRES_IN			= "expires_in";
	final static String K_CODES				= "codes";
	
	public final static  String K_USERNAME 		= "username";
	public final static String K_ID 				= "id";
	public final static String K_SDKUSERID 		= "sdkuserid";
	
	public static void setUrl(String url) {
		URL = url;
	}
	
	/**
	 * Returns the response body stream only for status 200. A null client, any other status or any
	 * exception gives null. The caller owns the returned stream and must close it.
	 */
	private static InputStream doRequest(Context ctx, String url, List<BasicNameValuePair> nameValuePairs) {
		try {
			HttpClient httpClient = HttpUtil.getHttpClient(ctx);

			if (httpClient == null) {
				return null;
			}

			/* 拼凑出请求地址 */
			HttpPost httpPost = new HttpPost(url);

			// A null list sends the POST with no body.
			if (nameValuePairs != null) {
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
				httpPost.setEntity(formEntity);				
			}
						
			/* 请求网络 */
			HttpResponse httpResponse = httpClient.execute(httpPost);

			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				return entity.getContent();
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private static void tryClose(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the whole stream into one string, dropping line breaks, and closes both reader and
	 * stream in every case; a read error gives null.
	 */
	private static String parseJsonData(InputStream inputStream) {
		if (inputStream == null) {
			return null;
		}

		BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder sb = new StringBuilder();
		String line = "";

		try {
			while ((line = bufferReader.readLine()) != null) {
				sb.append(line);
			}

			return sb.toString();

		} catch (Exception e) {
			
			return null;

		} finally {
			tryClose(bufferReader);
			tryClose(inputStream);
		}

	}

	/**
	 * params must alternate name, value, name, value; for example ("access_token", "t1") becomes
	 * one pair. Never returns null: a missing body and unparsable JSON both give an empty object,
	 * so callers must check for the keys they need.
	 */
	private static JSONObject doRequest(Context ctx, String url, String... params) {
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		if (params != null && params.length > 0) {
			for (int i = 0; i < params.length; i+=2) {
		         nameValuePairs.add(new BasicNameValuePair(params[i], params[i+1]));
			}
		}
		
		Log.d("zz_sdk", "url:" + url);
		// parameter values include the client secret, so only their count is logged
		Log.d("zz_sdk", "request params:" + nameValuePairs.size());
		
		String strRet = parseJsonData(doRequest(ctx, url, nameValuePairs));
		// the response may carry an access token, so its content is not logged
		Log.d("zz_sdk", "ret received:" + (strRet != null));
				
		if (null != strRet) {
			try {
				return new JSONObject(strRet);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return new JSONObject();
	}
	
	/**
	 * Exchanges an authorization code for a token, sending seven pairs. deviceNum and redirect_uri
	 * are fixed at "1", and the product id and app key come from SDKManager.
	 */
	public static JSONObject getAccessToken(Context ctx, String code, String clientSecret) {
		return doRequest(ctx, URL + URL_GET_TOKEN,
		P_CODE, code,
		P_PRODUCTID, SDKManager.getProductId(ctx),
		P_DEVICENUM, "1",
		P_REDIRECT_URI, "1",
		P_CLIENT_ID, SDKManager.getAppKey(ctx),
		P_CLIENT_SECRET, clientSecret,
		P_GRANT_TYPE, "authorization_code");
	}	
	
	/**
	 * Sends the token as the only parameter to fetch user details.
	 */
	public static JSONObject getUserInfo(Context ctx, String access_token) {
		return doRequest(ctx, URL + URL_GETUSERINFO,	P_ACCESS_TOKEN, access_token);
	}	
}
