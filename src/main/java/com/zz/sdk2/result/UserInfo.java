/*
 * Parses bind state from the userInfo and checkAccount answers: phone, e-mail, password marker,
 * region and login name, each null when absent. token is never read from JSON here, so it keeps
 * whatever the caller set.
 */
package com.zz.sdk2.result;

import org.json.JSONObject;

/**
 * Bind state of an account (userInfo and checkAccount answers). Fields are read whatever the codes.
 */
public class UserInfo extends BaseResult {
	private static final long serialVersionUID = -4620357880128460593L;

	/** Login token, set by the caller. */
	public String token;
	public String phone;
	public String email;
	/** Non-empty when the account has a password. */
	public String password;
	public String regionCode;
	public String loginName;

	@Override
	public void parseJson(JSONObject json) {
		if (json == null) {
			return;
		}
		super.parseJson(json);
		// userInfo answers "phone", checkAccount "phoneNumber".
		phone = json.optString("phone", json.optString("phoneNumber", null));
		email = json.optString("email", null);
		password = json.optString("password", null);
		regionCode = json.optString("regionCode", null);
		loginName = json.optString("loginName", null);
	}
}
