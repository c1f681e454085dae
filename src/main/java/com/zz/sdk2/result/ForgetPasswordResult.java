/*
 * Carries the reset ticket that verifyCode returns, which AccountApi.resetPassword takes as its
 * token argument; it is null when the key is absent.
 */
package com.zz.sdk2.result;

import org.json.JSONObject;

/**
 * Answer of verifyCode: the one-time reset ticket.
 */
public class ForgetPasswordResult extends BaseResult {
	private static final long serialVersionUID = 3190687411232764405L;

	public String token;

	@Override
	public void parseJson(JSONObject json) {
		if (json == null) {
			return;
		}
		super.parseJson(json);
		token = json.optString("token", null);
	}
}
