/*
 * Extends the base reply with the game order number and the payment page URL, read from and
 * written to the "platformOrderNum" and "payUrl" keys after the base fields.
 */
package com.zz.sdk2.result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultRequest extends BaseResult {
	private static final long serialVersionUID = -8453873063884063578L;

	public String mGameOrderNum;// 游戏订单号
	public String payUrl;// 支付页面url

	@Override
	public JSONObject buildJson() throws JSONException {
		JSONObject o = super.buildJson();
		o.put("platformOrderNum", mGameOrderNum);
		o.put("payUrl", payUrl);
		return o;
	}

	@Override
	public void parseJson(JSONObject json) {
		if (json == null) {
			return;
		}
		super.parseJson(json);
		
		mGameOrderNum = json.optString("platformOrderNum", null);
		payUrl = json.optString("payUrl", null);
	}

}
