/*
 * Holds three server switches from the init answer. Each starts at -1 and falls back to -1, so a
 * failed call or a missing key reads the same as "not controlled", and callers must treat -1 apart
 * from any value the server sends.
 */
package com.zz.sdk2.result;

import org.json.JSONObject;

/**
 * Server switches (init answer). -1 means absent / not controlled.
 */
public class InitResult extends BaseResult {
	private static final long serialVersionUID = 8823413670571985230L;

	private int phoneEnable = -1;
	private int phoneCodeEnable = -1;
	private int emailRecord = -1;

	public int getPhoneEnable() {
		return phoneEnable;
	}

	public int getPhoneCodeEnable() {
		return phoneCodeEnable;
	}

	public int getEmailRecord() {
		return emailRecord;
	}

	@Override
	public void parseJson(JSONObject json) {
		if (json == null) {
			return;
		}
		super.parseJson(json);
		phoneEnable = json.optInt("phoneEnable", -1);
		phoneCodeEnable = json.optInt("phoneCodeEnable", -1);
		emailRecord = json.optInt("emailRecord", -1);
	}
}
