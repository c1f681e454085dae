/*
 * Login answer of register, registerByPhone, resetPassword and updatePassword. After the full
 * parse, an empty account or userName is filled from the other, so both are set whenever either
 * came back.
 */
package com.zz.sdk2.result;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Register answer (a full login), also the answer of the password reset calls.
 */
public class RegisterResult2 extends AccountLoginResult {
	private static final long serialVersionUID = 4417519352086340712L;

	@Override
	public void parseJson(JSONObject json) {
		if (json == null) {
			return;
		}
		super.parseJson(json);
		// Each name stands in for the other when the answer carries only one.
		if (TextUtils.isEmpty(account)) {
			account = userName;
		}
		if (TextUtils.isEmpty(userName)) {
			userName = account;
		}
	}
}
