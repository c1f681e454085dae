/*
 * Holds the common status of a server reply: a numeric "codes" value, its raw text, and an
 * optional error code and description. parseJson fills these from a JSON object and marks the
 * result as used, and buildJson writes them back. Subclasses extend both methods by calling super
 * first. Every status check goes through getCodeNumber, which turns a missing code into
 * Integer.MIN_VALUE, so a reply without a code never counts as success.
 */
package com.zz.sdk2.result;

import com.zz.sdk2.util.JsonParsable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResult implements Serializable, JsonParsable {
	private static final long serialVersionUID = -2171978081057037176L;
	protected static final String[] codeMessages = {"成功","失败"};
	private Integer code;
	private String codeText;
	public String mErrorCode;
	public String mErrorDescription;
	private boolean parsed = false;

	/**
	 * Maps a code to table[code - offset] and falls back to failed for a null code, an
	 * out-of-range code or a null entry; with offset 0, code 1 gives "失败" and code 2 gives failed.
	 */
	protected static String lookupMessage(String[] table, String failed, int offset, Integer codes) {
		if (codes == null) {
			return failed;
		}
		if (codes >= offset && codes < (table.length + offset) ) {
			if (table[codes - offset] != null) {
				return table[codes - offset];
			}
		}
		return failed;
	}

	protected String describeCode(Integer code) {
		return lookupMessage(codeMessages, "未知错误", 0, code);
	}

	protected boolean isSuccessCode(int code) {
		return code == 0;
	}

	public BaseResult() {
		
	}

	public JSONObject buildJson() throws JSONException {
		JSONObject json = new JSONObject();

		if (code != null)
			json.put("codes", code);

		if (mErrorCode != null) {
			json.put("error_code", mErrorCode);
			json.put("error_description", mErrorDescription);
		}

		return json;
	}

	public int getCodeNumber() {
		return code == null ? Integer.MIN_VALUE : code;
	}

	public String getErrCode() {
		return mErrorCode;
	}

	/**
	 * With no stored description, the text comes from describeCode, for example "未知错误" when the
	 * code is missing.
	 */
	public String getErrDesc() {
		if (mErrorDescription == null) {
			return describeCode(code);
		}
		return mErrorDescription;
	}

	public String getShortName() {
		return getClass().getName();
	}

	public boolean isIpForbid() {
		return !isSuccess() && getCodeNumber() == 403;
	}

	public boolean isLock() {
		return !isSuccess() && getErrCode() != null && getErrCode().equals("10055");
	}

	public boolean isNewSuccess() {
		if (codeText == null) {
			return false;
		}
		// parseJson keeps a non-numeric "codes" as text; it is no success.
		int code;
		try {
			code = Integer.valueOf(codeText);
		} catch (NumberFormatException e) {
			return false;
		}
		return code == 0;
	}

	public boolean isSuccess() {
		return isSuccessCode(getCodeNumber());
	} 

	public boolean isUsed() {
		return parsed;
	}

	@Override
	public void parseJson(JSONObject json) {
		if (json == null) {
			return;
		}

		// optInt yields Integer.MIN_VALUE for a missing or non-numeric "codes", and that is stored
		// as null; for {"codes":"abc"}, code becomes null while codeText keeps "abc".
		int code = json.optInt("codes", Integer.MIN_VALUE);
		this.code = code == Integer.MIN_VALUE ? null : code;
		this.codeText = json.optString("codes", null);

		mErrorCode = json.optString("error_code", null);
		mErrorDescription = json.optString("error_description", null);

		parsed = true;
	}

	public void setErrDesc(String desc) {
		mErrorDescription = desc;
	}

	@Override   
	public String toString() {
		try {
			return getShortName() + ":\n" + buildJson().toString();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e) {

		}

		return getShortName();
	}
}
