/*
 * Holds the order status of a queryOrder answer. status starts at -1, so a failed call or a
 * missing key makes both isPaid and isPending false.
 */
package com.zz.sdk2.result;

import org.json.JSONObject;

/**
 * Order state (queryOrder answer): status 1 paid, 0 pending.
 */
public class ChargeResult extends BaseResult {
	private static final long serialVersionUID = 1408462150390577716L;

	private int status = -1;

	/**
	 * Also needs isSuccess, so status 1 in an unsuccessful answer still reads as unpaid.
	 */
	public boolean isPaid() {
		return isSuccess() && status == 1;
	}

	public boolean isPending() {
		return isSuccess() && status == 0;
	}

	@Override
	public void parseJson(JSONObject json) {
		if (json == null) {
			return;
		}
		super.parseJson(json);
		status = json.optInt("status", -1);
	}
}
