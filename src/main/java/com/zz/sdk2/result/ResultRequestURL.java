/*
 * Adds three web payment URLs to an order reply under "orderUrl", "callBackUrl" and
 * "failedCallBackUrl": the page to open, and the return addresses for success and for failure.
 * PayWebUtil hands these to its web dialog.
 */
package com.zz.sdk2.result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultRequestURL extends ResultRequest {

    private static final long serialVersionUID = -346832685578620577L;

    public String mUrl;// wap支付url
    public String mUrlGuard;// 支付成功回转url
    public String mUrlGuardFailed;// 支付失败回转url

    @Override
    public JSONObject buildJson() throws JSONException {
        // A null URL field leaves its key out of the JSON, because org.json's put with a null
        // value removes the key.
        JSONObject o = super.buildJson();
        o.put("orderUrl", mUrl);
        o.put("callBackUrl", mUrlGuard);
        o.put("failedCallBackUrl", mUrlGuardFailed);
        return o;
    }

    @Override
    public void parseJson(JSONObject json) {
        if (json == null) {
            return;
        }
        super.parseJson(json);
        mUrl = json.optString("orderUrl", null);
        mUrlGuard = json.optString("callBackUrl", null);
        mUrlGuardFailed = json.optString("failedCallBackUrl", null);
    }

}
