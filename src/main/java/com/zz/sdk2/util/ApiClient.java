/*
 * Sends every backend operation as a UTF-8 form POST to the AgreementTypes base URL plus the op
 * name, adding app and device identifiers to each request. The single JSON answer is parsed into a
 * result object the caller supplies. All typed methods go through call, which leaves the result
 * untouched when post returns null, so a failure shows as the result's default state rather than
 * an exception. getAccessToken and getUserInfo skip parsing and return the raw object. One
 * instance lives on the application context.
 */
package com.zz.sdk2.util;

import android.content.Context;

import com.zz.sdk2.IPurchaseFeedback;
import com.zz.sdk2.entity.PayChannel;
import com.zz.sdk2.entity.PayParam;
import com.zz.sdk2.entity.PayType;
import com.zz.sdk2.result.BaseResult;
import com.zz.sdk2.result.ChargeResult;
import com.zz.sdk2.result.GooglePlayRequest;
import com.zz.sdk2.result.InitResult;
import com.zz.sdk2.result.PayListResult;
import com.zz.sdk2.result.RegisterResult2;
import com.zz.sdk2.result.ResultRequest;
import com.zz.sdk2.result.ResultRequestURL;
import com.zz.sdk2.result.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Client of the backend: every call is a form POST to base URL + op that
 * answers one JSON object. Calls block; run them off the main thread.
 */
public class ApiClient {
	/**
	 * Applies to connect and to read separately, in milliseconds, so a request can take about 30
	 * seconds before it fails.
	 */
	private static final int TIMEOUT = 15000;
	private static ApiClient instance;

	private final Context context;

	private ApiClient(Context context) {
		this.context = context;
	}

	public static synchronized ApiClient getInstance(Context context) {
		if (instance == null) {
			instance = new ApiClient(context.getApplicationContext());
		}
		return instance;
	}

	/** Builds a parameter map from key/value pairs, leaving out null values. */
	static Map<String, String> params(String... keyValues) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		// The bound i + 1 < length drops a trailing key that has no value. For example,
		// ("a","1","b",null,"c") keeps only a=1. Insertion order is kept and becomes the order of
		// the form.
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			if (keyValues[i + 1] != null) {
				m.put(keyValues[i], keyValues[i + 1]);
			}
		}
		return m;
	}

	/** Posts op and parses the answer into result when one came back; returns result. */
	<T extends JsonParsable> T call(String op, Map<String, String> params, T result) {
		JSONObject json = post(op, params);
		// A null has already been logged in post; the result keeps its constructor defaults, such
		// as -1 for the InitResult switches.
		if (json != null) {
			result.parseJson(json);
		}
		return result;
	}

	/** The only HTTP path: null on any transport failure, non-200 status or unparsable body. */
	private JSONObject post(String op, Map<String, String> params) {
		// Nothing is sent until a server URL is stored.
		String base = AgreementTypes.getBaseUrl();
		if (base == null) {
			Logger.e("ApiClient: no server set, " + op + " not sent");
			return null;
		}
		// Common identifiers come first, and any null ones are dropped by params.
		Map<String, String> all = params("appKey", ToastUtil.getAppKey(),
				"projectId", ToastUtil.getProjectId(context),
				"productId", ToastUtil.getProductId(context),
				"serverId", ToastUtil.getServerId(context),
				"deviceId", ToastUtil.getDeviceId(context));
		// Call parameters come next and overwrite a common key of the same name while it keeps its
		// first position. For example, a non-null deviceId from getPayList replaces the common
		// one.
		all.putAll(params);
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : all.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				// Keys and values are percent-encoded as UTF-8. No value is null here, because
				// params and the put loops below filter nulls.
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			byte[] data = body.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(base + op).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			// Any status other than 200, other 2xx codes included, counts as failure, and the body
			// is not read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.e("ApiClient: " + op + " status " + conn.getResponseCode());
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			// read returns -1 at end of stream; the > 0 test also stops on a zero-byte read.
			while ((n = is.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			is.close();
			// An answer that is not a JSON object, such as an array, throws and is handled below
			// as a failure.
			return new JSONObject(new String(buf.toByteArray(), "UTF-8"));
		} catch (Exception e) {
			Logger.e("ApiClient: " + op + " failed: " + e);
			return null;
		} finally {
			// disconnect runs on every path, including the early non-200 return.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public InitResult loadInitConfig() {
		// Sends only the common parameters.
		return call("init", params(), new InitResult());
	}

	public BaseResult sendCode(String type, String region, String phone, String token, String loginName) {
		// Any null argument is left out of the form.
		return call("sendCode", params("type", type, "region", region, "phone", phone,
				"token", token, "loginName", loginName), new BaseResult());
	}

	public BaseResult bindEmail(String token, String email) {
		return call("bindEmail", params("token", token, "email", email), new BaseResult());
	}

	public BaseResult recordEmail(String token, String email) {
		return call("recordEmail", params("token", token, "email", email), new BaseResult());
	}

	public BaseResult sendResetPasswordEmail(String email) {
		return call("sendResetPasswordEmail", params("email", email), new BaseResult());
	}

	public BaseResult checkEmailLinkVerified(String email) {
		return call("checkEmailLinkVerified", params("email", email), new BaseResult());
	}

	/** Sets a new password after the reset mail link was opened; account is the e-mail address. */
	public RegisterResult2 updatePassword(String account, String password) {
		return call("updatePassword", params("email", account, "password", password), new RegisterResult2());
	}

	public BaseResult unbindEmail(String token, String email) {
		return call("unbindEmail", params("token", token, "email", email), new BaseResult());
	}

	public BaseResult unbindPhone(String code, String loginName) {
		return call("unbindPhone", params("code", code, "loginName", loginName), new BaseResult());
	}

	public UserInfo loadUserInfo(String token) {
		return call("userInfo", params("token", token), new UserInfo());
	}

	public UserInfo checkAccount(String account) {
		return call("checkAccount", params("account", account), new UserInfo());
	}

	public PayListResult getPayList(String deviceId, String account) {
		// A null propId is left out, which gives the plain channel list.
		return getPropPayList(deviceId, account, null);
	}

	public PayListResult getPropPayList(String deviceId, String account, String propId) {
		return call("payList", params("deviceId", deviceId, "account", account, "propId", propId),
				new PayListResult());
	}

	public ResultRequest requestCharge(PayParam param, PayChannel channel) {
		// way is sent as "1" or "0", amount and the pay type number as decimal strings, and null
		// fields are dropped.
		Map<String, String> p = params("loginName", param.loginName, "roleName", param.roleName,
				"gameServerName", param.gameServerName, "selfDefine", param.selfDefine,
				"propId", param.propId, "way", param.way ? "1" : "0",
				"amount", param.amount == null ? null : String.valueOf(param.amount),
				"payType", param.mPayType == null ? null : String.valueOf(param.mPayType.getType()),
				"channelId", channel.channelId, "serverId", channel.serverId);
		// currency, goodsId, payId
		for (Object o : channel.getChargeParameters(new HashMap<Object, Object>()).entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (e.getValue() != null) {
				p.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
		}
		ResultRequest r;
		// The result type decides which extra fields are parsed: GooglePlayRequest for Google
		// Play, ResultRequestURL for web types, and the plain ResultRequest otherwise.
		if (param.mPayType == PayType.GOOGLE_PLAY) {
			r = new GooglePlayRequest();
		} else if (isWebType(param.mPayType)) {
			r = new ResultRequestURL();
		} else {
			r = new ResultRequest();
		}
		return call("charge", p, r);
	}

	/** Types whose charge answer carries orderUrl/callBackUrl/failedCallBackUrl. */
	private static boolean isWebType(PayType t) {
		if (t == null) {
			return false;
		}
		// Matches enum constant names, some exactly and some by prefix, so any constant whose name
		// starts with GASH_PLUS_ matches. A null type is not a web type.
		String n = t.name();
		return n.equals("UPAY_CARD_WEB") || n.equals("YUAN_CHUAN") || n.equals("UNIPIN")
				|| n.equals("MAXIS") || n.startsWith("GASH_PLUS_") || n.startsWith("MY_CARD_")
				|| n.startsWith("MOL") || n.startsWith("Codapay_");
	}

	public BaseResult sendFeedback(PayParam param, String orderNum, IPurchaseFeedback feedback) {
		Map<String, String> p = params("orderNum", orderNum, "loginName", param.loginName,
				"roleName", param.roleName, "gameServerName", param.gameServerName);
		// Every non-null genData entry is added after the order and role fields and can overwrite
		// them.
		for (Object o : feedback.genData().entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (e.getValue() != null) {
				p.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
		}
		return call("payFeedback", p, new BaseResult());
	}

	public ChargeResult queryOrder(String orderNum) {
		// On failure status stays -1, so isPaid and isPending are both false.
		return call("queryOrder", params("orderNum", orderNum), new ChargeResult());
	}

	/** The server's answer as is; an empty object on failure. */
	public JSONObject getAccessToken(String appKey, String token, String channel) {
		// A non-null appKey argument replaces the common appKey; a null one leaves the common
		// value.
		JSONObject o = post("getAccessToken", params("appKey", appKey, "token", token, "channel", channel));
		return o == null ? new JSONObject() : o;
	}

	/** The server's answer as is; an empty object on failure. */
	public JSONObject getUserInfo(String userId, String accessToken) {
		// The token is sent under the key access_token, not token as in the other calls.
		JSONObject o = post("getUserInfo", params("userId", userId, "access_token", accessToken));
		return o == null ? new JSONObject() : o;
	}
}
