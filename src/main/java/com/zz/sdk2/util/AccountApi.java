/*
 * Wraps the account endpoints of ApiClient and keeps a device-local list of logged-in accounts in
 * SharedPreferences. A single instance, built on the application context, loads the list and the
 * current account name once. Login and register answers pass through record, which on success
 * keeps the session token in memory, moves the account to the head of the list and writes
 * everything back through syncCache. Password changes update only saved entries that already hold
 * a password. List and current are guarded by the instance lock, while network calls run outside
 * it.
 */
package com.zz.sdk2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zz.sdk2.entity.AccountEntry;
import com.zz.sdk2.result.AccountLoginResult;
import com.zz.sdk2.result.BaseResult;
import com.zz.sdk2.result.ForgetPasswordResult;
import com.zz.sdk2.result.ModifyPasswordResult;
import com.zz.sdk2.result.RegisterResult;
import com.zz.sdk2.result.RegisterResult2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account calls to the backend (through ApiClient) and the accounts kept on the device.
 * Network members block; run them off the main thread.
 */
public class AccountApi {
	private static final String PREFS = "zzsdk2_accounts";
	private static final String KEY_LIST = "accounts";
	private static final String KEY_CURRENT = "current";
	/**
	 * Upper length bound used by the one-argument checkPassword.
	 */
	private static final int DEFAULT_PASSWORD_MAX = 20;
	private static AccountApi instance;

	private final Context context;
	private final SharedPreferences prefs;
	/** Newest first. */
	private final List<AccountEntry> accounts = new ArrayList<AccountEntry>();
	/** Login name of the last successful login. */
	private String current;
	/** Session token of the last successful login (memory only). */
	private String loginToken;

	/**
	 * Entries keep the file order, which syncCache writes newest first. A malformed cache is only
	 * logged, and the entries read before the error are kept, so the list may be partial or empty.
	 */
	private AccountApi(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		current = prefs.getString(KEY_CURRENT, null);
		try {
			// An absent key parses as an empty array, so a fresh install starts with no accounts.
			JSONArray arr = new JSONArray(prefs.getString(KEY_LIST, "[]"));
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				AccountEntry e = new AccountEntry();
				e.account = o.optString("account", null);
				e.password = o.optString("password", null);
				e.userName = o.optString("userName", null);
				e.userId = o.optLong("userId", 0);
				e.loginTime = o.optLong("loginTime", 0);
				accounts.add(e);
			}
		} catch (JSONException e) {
			Logger.e("AccountApi: bad account cache: " + e);
		}
	}

	/**
	 * Creates the instance lazily under the class lock; only the first caller's context is used,
	 * reduced to its application context.
	 */
	public static synchronized AccountApi getInstance(Context context) {
		if (instance == null) {
			instance = new AccountApi(context.getApplicationContext());
		}
		return instance;
	}

	/** Saved accounts that have a password, newest first. */
	public static List<AccountEntry> getSavedAccounts(Context context) {
		AccountApi api = getInstance(context);
		List<AccountEntry> list = new ArrayList<AccountEntry>();
		// Copies under the instance lock so record or saveAccount can't change the list
		// mid-iteration. Callers get a new list, but it holds the same entry objects.
		synchronized (api) {
			for (AccountEntry e : api.accounts) {
				// Entries saved by quick, Facebook, VK or Google Play logins have a null password
				// and are left out.
				if (!TextUtils.isEmpty(e.password)) {
					list.add(e);
				}
			}
		}
		return list;
	}

	// ---- local checks: 0 ok, -1 empty, 1 shorter than 6, 2 bad character, 3 longer than maxLen

	public static int checkAccount(String account, int maxLen) {
		return check(account, maxLen);
	}

	public static int checkPassword(String password, int maxLen) {
		return check(password, maxLen);
	}

	public static int checkPassword(String password) {
		return check(password, DEFAULT_PASSWORD_MAX);
	}

	/**
	 * The order of the tests decides which code wins: empty, then shorter than 6, then characters,
	 * and the upper bound last. With maxLen 8, "ab" gives 1, "abc!def" gives 2 and "abcdefghij"
	 * gives 3, while a three-character string of bad characters still gives 1.
	 */
	private static int check(String s, int maxLen) {
		if (s == null || s.length() == 0) {
			return -1;
		}
		if (s.length() < 6) {
			return 1;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only ASCII letters and digits plus _ @ . + - pass; spaces, non-ASCII letters and
			// other punctuation give 2.
			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "_@.+-".indexOf(c) >= 0)) {
				return 2;
			}
		}
		return s.length() > maxLen ? 3 : 0;
	}

	// ---- local store

	/** The account of the last successful login, or null. */
	public synchronized AccountEntry getCurrentAccount() {
		// Also null when the saved name has no entry in the list, for example after a malformed
		// cache was dropped.
		return current == null ? null : find(current);
	}

	/** Adds or updates an entry (by account) and puts it first. */
	public void saveAccount(AccountEntry entry) {
		synchronized (this) {
			put(entry);
		}
		syncCache();
	}

	/** Writes the in-memory accounts to the preferences. */
	public synchronized void syncCache() {
		JSONArray arr = new JSONArray();
		try {
			for (AccountEntry e : accounts) {
				JSONObject o = new JSONObject();
				o.put("account", e.account);
				o.put("password", e.password);
				o.put("userName", e.userName);
				o.put("userId", e.userId);
				o.put("loginTime", e.loginTime);
				arr.put(o);
			}
		} catch (JSONException e) {
			Logger.e("AccountApi: " + e);
		}
		prefs.edit().putString(KEY_LIST, arr.toString()).putString(KEY_CURRENT, current).commit();
	}

	/**
	 * Linear search by exact, case-sensitive account name; every caller here holds the instance
	 * lock.
	 */
	private AccountEntry find(String account) {
		for (AccountEntry e : accounts) {
			if (account.equals(e.account)) {
				return e;
			}
		}
		return null;
	}

	/** Upsert, newest first; fields the new entry lacks are kept from the old one. */
	private void put(AccountEntry entry) {
		// The null check keeps find from calling equals on null; an entry without an account is
		// always added as new.
		AccountEntry old = entry.account == null ? null : find(entry.account);
		if (old != null) {
			accounts.remove(old);
			// null and 0 count as missing, so a later save can't clear them. For example, a quick
			// login after a password login of the same account keeps the saved password.
			if (entry.password == null) entry.password = old.password;
			if (entry.userName == null) entry.userName = old.userName;
			if (entry.userId == 0) entry.userId = old.userId;
			if (entry.loginTime == 0) entry.loginTime = old.loginTime;
		}
		// Removing the old entry first keeps each account once and moves it to index 0.
		accounts.add(0, entry);
	}

	/** Records a successful login or register as the current account. */
	private <T extends AccountLoginResult> T record(T r, String password) {
		// Failed answers leave the token, the list and current untouched.
		if (!r.isSuccess()) {
			return r;
		}
		// The token is kept even when the answer names no account, so submitFeedback can still
		// send it.
		loginToken = r.token;
		// With no account name nothing is saved, and current keeps the previous account.
		if (TextUtils.isEmpty(r.account)) {
			return r;
		}
		AccountEntry e = new AccountEntry();
		e.account = r.account;
		e.password = password;
		e.userName = r.userName;
		e.userId = r.userId;
		// loginTime is the device clock at the moment of recording.
		e.loginTime = System.currentTimeMillis();
		// List and current change together under the lock; the disk write follows outside it.
		synchronized (this) {
			put(e);
			current = e.account;
		}
		syncCache();
		return r;
	}

	/** After a password change, the saved entry of that account gets the new password. */
	private void storeNewPassword(BaseResult r, String account, String password) {
		if (!r.isSuccess() || account == null) {
			return;
		}
		synchronized (this) {
			AccountEntry e = find(account);
			// Accounts that are not saved, or are saved without a password, are left alone, so a
			// change never adds a password to such an entry.
			if (e == null || e.password == null) {
				return;
			}
			e.password = password;
		}
		syncCache();
	}

	/**
	 * Runs one blocking ApiClient call. keyValues alternate names and values, and pairs with a
	 * null value are dropped, so optional arguments may be null. On failure the fresh result comes
	 * back unparsed, in its default state.
	 */
	private <T extends JsonParsable> T call(String op, T result, String... keyValues) {
		return ApiClient.getInstance(context).call(op, ApiClient.params(keyValues), result);
	}

	// ---- logins and registration

	public AccountLoginResult quickLogin() {
		// Sends only the common parameters ApiClient adds, and saves the account with no password.
		return record(call("quickLogin", new AccountLoginResult()), null);
	}

	public AccountLoginResult loginAccount(String account, String password) {
		return record(call("loginAccount", new AccountLoginResult(),
				"account", account, "password", password), password);
	}

	public AccountLoginResult loginPhone(String region, String phone, String password) {
		return record(call("loginPhone", new AccountLoginResult(),
				"region", region, "phone", phone, "password", password), password);
	}

	public AccountLoginResult loginFacebook(String fbId, String accessToken, String extra) {
		return record(call("loginFacebook", new AccountLoginResult(),
				"fbId", fbId, "accessToken", accessToken, "extra", extra), null);
	}

	/**
	 * Sends fbId alone, since the null access token and extra are dropped from the form.
	 */
	public AccountLoginResult loginFacebook(String fbId) {
		return loginFacebook(fbId, null, null);
	}

	public AccountLoginResult loginVk(String credential) {
		return record(call("loginVk", new AccountLoginResult(), "credential", credential), null);
	}

	public AccountLoginResult loginGooglePlay(String id, String token) {
		return record(call("loginGooglePlay", new AccountLoginResult(), "id", id, "token", token), null);
	}

	/**
	 * The password given here is the one that gets saved, not anything from the answer.
	 */
	public RegisterResult2 register(String account, String password, String extra) {
		return record(call("register", new RegisterResult2(),
				"account", account, "password", password, "extra", extra), password);
	}

	public RegisterResult2 registerByPhone(String region, String phone, String code, String password,
			String extra) {
		return record(call("registerByPhone", new RegisterResult2(), "region", region, "phone", phone,
				"code", code, "password", password, "extra", extra), password);
	}

	// ---- password recovery and change, phone bind, feedback

	/** Checks an SMS code for a password reset; the answer carries the reset ticket. */
	public ForgetPasswordResult verifyCode(String region, String phone, String code) {
		// Nothing is recorded; the ticket in the answer is meant only for resetPassword.
		return call("verifyCode", new ForgetPasswordResult(), "region", region, "phone", phone, "code", code);
	}

	/** Sets a new password with the reset ticket of verifyCode. */
	public RegisterResult2 resetPassword(String region, String phone, String password, String token) {
		// The request names only the phone, so the account to update comes from the answer, where
		// RegisterResult2 fills it from userName if needed. The answer is not passed to record, so
		// the session token and current account stay as they were.
		RegisterResult2 r = call("resetPassword", new RegisterResult2(), "region", region, "phone", phone,
				"password", password, "token", token);
		storeNewPassword(r, r.account, password);
		return r;
	}

	public ModifyPasswordResult modifyPassword(String account, String oldPassword, String password) {
		ModifyPasswordResult r = call("modifyPassword", new ModifyPasswordResult(),
				"account", account, "oldPassword", oldPassword, "password", password);
		// Uses the account argument, because ModifyPasswordResult carries no account name.
		storeNewPassword(r, account, password);
		return r;
	}

	/** Binds a phone to the account of the login token. */
	public BaseResult bind(String region, String phone, String code, String token) {
		// The token is passed in by the caller, not taken from loginToken.
		return call("bindPhone", new BaseResult(), "region", region, "phone", phone, "code", code,
				"token", token);
	}

	/** Sends the contact phone and e-mail for the account of the last login. */
	public RegisterResult submitFeedback(String phone, String email) {
		// loginToken comes from the last successful record. Before any login it is null, and the
		// token pair is left out of the form.
		return call("submitFeedback", new RegisterResult(), "phone", phone, "email", email,
				"token", loginToken);
	}
}
