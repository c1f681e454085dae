/*
 * Keeps pay feedback the server has not acknowledged, so it survives restarts and can be resent.
 * save builds a record from the feedback data and the payer fields, falling back to the user given
 * to setUser, and writes it under its order number; markDone removes it. checkPending takes a
 * snapshot of all records and replays each one through ApiClient on the SDK pool, calling markDone
 * for every one accepted. Each read-modify-write of the stored JSON runs under the instance lock,
 * so concurrent saves and removals are not lost.
 */
package com.zz.sdk2.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zz.sdk2.IPurchaseFeedback;
import com.zz.sdk2.entity.PayParam;
import com.zz.sdk2.result.BaseResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Pay feedback that the server has not accepted yet, kept in SharedPreferences as one JSON object:
 * orderNum -> {"data": feedback map, "loginName", "roleName", "gameServerName"}.
 */
public class RecordManager {
	private static final String PREFS = "com_zzsdk2_pay_records";
	private static final String K_RECORDS = "records";

	private static RecordManager sInstance;
	/**
	 * Guarded by the class lock, both in setUser and in save.
	 */
	private static String sLoginName, sRoleName, sServerName;

	private final SharedPreferences mPrefs;

	private RecordManager(Context ctx) {
		mPrefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Lazy singleton. The application context is kept when there is one, so the instance does not
	 * hold an Activity; the first caller's context is the one used and later ones are ignored.
	 */
	public static synchronized RecordManager getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new RecordManager(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
		}
		return sInstance;
	}

	/** The paying user, used for records whose PayParam lacks these fields. */
	public static synchronized void setUser(String loginName, String roleName, String serverName) {
		sLoginName = loginName;
		sRoleName = roleName;
		sServerName = serverName;
	}

	/** Keeps (or replaces) the feedback of an order until markDone. */
	public void save(IPurchaseFeedback f, PayParam param, String orderNum) {
		JSONObject r = new JSONObject();
		try {
			// Wraps the genData map in a JSONObject; a JSONException here or below surfaces as
			// IllegalStateException.
			r.put("data", new JSONObject(f.genData()));
			synchronized (RecordManager.class) {
				r.put("loginName", param.loginName != null ? param.loginName : sLoginName);
				r.put("roleName", param.roleName != null ? param.roleName : sRoleName);
				r.put("gameServerName", param.gameServerName != null ? param.gameServerName : sServerName);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		// load, put and store form one critical section shared with markDone, so two saves cannot
		// both load the old object and overwrite each other's record. A second save for the same
		// orderNum replaces the earlier record.
		synchronized (this) {
			JSONObject all = load();
			try {
				all.put(orderNum, r);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			store(all);
		}
	}

	/** The server accepted the feedback of this order: forget it. */
	public synchronized void markDone(String orderNum) {
		JSONObject all = load();
		// A null or unknown orderNum leaves the stored JSON as it is and skips the write.
		if (orderNum != null && all.remove(orderNum) != null) {
			store(all);
		}
	}

	/** Resends every kept feedback on a pool thread and forgets those the server accepts. */
	public void checkPending(Activity host) {
		final Context ctx = host.getApplicationContext();
		final JSONObject all;
		synchronized (this) {
			// Only this snapshot is resent; records saved after this point wait for the next
			// checkPending call.
			all = load();
		}
		if (all.length() == 0) {
			return;
		}
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				List<String> orders = new ArrayList<String>();
				for (Iterator<String> it = all.keys(); it.hasNext(); ) {
					orders.add(it.next());
				}
				for (String orderNum : orders) {
					JSONObject r = all.optJSONObject(orderNum);
					if (r == null) {
						continue;
					}
					PayParam p = new PayParam();
					// put with a null value leaves the key out in save, so a field that was
					// missing there comes back as null here rather than as an empty string.
					p.loginName = r.optString("loginName", null);
					p.roleName = r.optString("roleName", null);
					p.gameServerName = r.optString("gameServerName", null);
					final HashMap<String, String> data = toMap(r.optJSONObject("data"));
					BaseResult res = ApiClient.getInstance(ctx).sendFeedback(p, orderNum, new IPurchaseFeedback() {
						@Override
						public HashMap genData() {
							return data;
						}
					});
					// Only an answer that is both used and successful forgets the record. A null
					// result or a refusal keeps it for the next check.
					if (res != null && res.isUsed() && res.isSuccess()) {
						markDone(orderNum);
					} else {
						Logger.d("pending feedback not accepted: " + orderNum);
					}
				}
			}
		});
	}

	/**
	 * Every value is read back with optString, so a number in the feedback map returns as its
	 * text, e.g. 1 becomes "1".
	 */
	private static HashMap<String, String> toMap(JSONObject o) {
		HashMap<String, String> m = new HashMap<String, String>();
		if (o != null) {
			for (Iterator<String> it = o.keys(); it.hasNext(); ) {
				String k = it.next();
				m.put(k, o.optString(k));
			}
		}
		return m;
	}

	private JSONObject load() {
		String s = mPrefs.getString(K_RECORDS, null);
		if (s != null) {
			try {
				return new JSONObject(s);
			} catch (JSONException e) {
				// Unreadable content counts as no records, and the next store overwrites it.
				Logger.e("pay records unreadable, dropped");
			}
		}
		return new JSONObject();
	}

	private void store(JSONObject all) {
		// commit writes synchronously, so the change is on disk before save or markDone returns.
		mPrefs.edit().putString(K_RECORDS, all.toString()).commit();
	}
}
