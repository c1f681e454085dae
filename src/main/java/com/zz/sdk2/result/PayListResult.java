/*
 * Parses the "paies" array into PayChannel objects, one per element in array order, plus the
 * simpleMode flag. ApiClient.getPayList and getPropPayList return it.
 */
package com.zz.sdk2.result;

import com.zz.sdk2.entity.PayChannel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pay channel list (payList answer).
 */
public class PayListResult extends BaseResult {
	private static final long serialVersionUID = -2459330175866618334L;

	/** PayChannel is not Serializable; this result never travels in an Intent. */
	public transient PayChannel[] payList;
	private boolean simpleMode;

	public boolean isSimpleMode() {
		return simpleMode;
	}

	@Override
	public void parseJson(JSONObject json) {
		if (json == null) {
			return;
		}
		super.parseJson(json);
		simpleMode = json.optBoolean("simpleMode", false);
		JSONArray arr = json.optJSONArray("paies");
		// A missing array leaves payList null rather than empty, so callers must null-check it; an
		// empty array gives a zero-length array.
		if (arr == null) {
			payList = null;
			return;
		}
		payList = new PayChannel[arr.length()];
		for (int i = 0; i < arr.length(); i++) {
			PayChannel c = new PayChannel();
			c.parseJson(arr.optJSONObject(i));
			payList[i] = c;
		}
	}
}
