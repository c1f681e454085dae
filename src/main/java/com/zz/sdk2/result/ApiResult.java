/*
 * Reads the fields every login answer shares: auth code, session token, login name and the
 * phone-bind flag, after BaseResult's own parse. Subclasses call this parseJson first and then add
 * their own keys.
 */
package com.zz.sdk2.result;

import org.json.JSONObject;

/**
 * Result of a login call: the part every login screen reads.
 */
public class ApiResult extends BaseResult {
	private static final long serialVersionUID = 2754135916034183501L;

	/** One-time auth code handed to the game (not the status "codes"). */
	public String code;
	/** Session token. */
	public String token;
	/** Login name. */
	public String account;
	private boolean needBindPhone;

	/**
	 * False unless the answer set needBindPhone to true.
	 */
	public boolean needBindPhone() {
		return needBindPhone;
	}

	@Override
	public void parseJson(JSONObject json) {
		if (json == null) {
			return;
		}
		super.parseJson(json);
		code = json.optString("code", null);
		token = json.optString("token", null);
		account = json.optString("account", null);
		needBindPhone = json.optBoolean("needBindPhone", false);
	}
}
