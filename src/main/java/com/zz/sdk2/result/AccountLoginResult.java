/*
 * Parses a full login or register answer. ApiResult.parseJson runs first for code, token, account
 * and the bind flag, then the profile, contact-state and time values are read, each falling back
 * to null or 0 when its key is absent. AccountApi's login calls hand this object to record.
 */
package com.zz.sdk2.result;

import org.json.JSONObject;

/**
 * Full login payload of a successful login or register answer.
 */
public class AccountLoginResult extends ApiResult {
	private static final long serialVersionUID = -5318842316617503416L;

	public String userName;
	public long userId;
	public String email;
	public int stateEmail;
	public int stateTel;
	public String loginType;
	public int registerFlag;
	public long registerTime;
	public long lastLoginTime;

	@Override
	public void parseJson(JSONObject json) {
		// A null answer leaves every field at its Java default, as in the parent classes.
		if (json == null) {
			return;
		}
		super.parseJson(json);
		userName = json.optString("userName", null);
		userId = json.optLong("userId", 0);
		email = json.optString("email", null);
		stateEmail = json.optInt("stateEmail", 0);
		stateTel = json.optInt("stateTel", 0);
		loginType = json.optString("loginType", null);
		registerFlag = json.optInt("registerFlag", 0);
		registerTime = json.optLong("registerTime", 0);
		lastLoginTime = json.optLong("lastLoginTime", 0);
	}
}
