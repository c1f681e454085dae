/*
 * Adds payload and extraData strings to the generic charge answer. ApiClient.requestCharge picks
 * this type when the pay type is GOOGLE_PLAY, and both strings stay null when absent.
 */
package com.zz.sdk2.result;

import org.json.JSONObject;

/**
 * Charge answer for Google Play: the developer payload and extra data for the purchase.
 */
public class GooglePlayRequest extends ResultRequest {
	private static final long serialVersionUID = -6012973287418829356L;

	public String payload;
	public String extraData;

	@Override
	public void parseJson(JSONObject json) {
		if (json == null) {
			return;
		}
		super.parseJson(json);
		payload = json.optString("payload", null);
		extraData = json.optString("extraData", null);
	}
}
