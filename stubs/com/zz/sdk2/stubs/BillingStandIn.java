/*
 * Stand-in for Google Play Billing (the Play Store's in-app purchase service and its promotion
 * codes), used by GooglePayHelper and GooglePlayPromHelper. Nothing is bought: purchases and
 * started promotion purchases are kept in memory. Every purchase answers "not paid"
 * (cancelled) unless a test has called setNextPurchasePaid(true) just before it.
 */
package com.zz.sdk2.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public final class BillingStandIn {
	/** Billing response codes, as in the Play Billing API. */
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_USER_CANCELED = 1;

	/** Result Intent extras of a purchase, as the Play purchase screen gives them. */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/** Gets what the purchase screen would give onActivityResult. */
	public interface PurchaseListener {
		void onPurchaseResult(int resultCode, Intent data);
	}

	public interface PromotionListener {
		void onPromotion(String productId);
	}

	private static boolean sNextPaid;
	private static String sPromotionProductId;
	private static int sSeq;
	private static final List<JSONObject> sPurchases = new ArrayList<JSONObject>();
	private static final List<String> sConsumed = new ArrayList<String>();
	private static final List<String> sPromotionStarts = new ArrayList<String>();

	private BillingStandIn() {
	}

	/** For tests only: the next purchase (just that one) is paid. */
	public static synchronized void setNextPurchasePaid(boolean paid) {
		sNextPaid = paid;
	}

	/** For tests: the product id the promotion query answers (null: none). */
	public static synchronized void setPromotionProductId(String productId) {
		sPromotionProductId = productId;
	}

	/** Answers the promotion product id on the main thread. */
	public static void queryPromotion(final PromotionListener l) {
		final String id;
		synchronized (BillingStandIn.class) {
			id = sPromotionProductId;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onPromotion(id);
			}
		});
	}

	/**
	 * Buys productId. The answer comes on the main thread: RESULT_OK with the purchase JSON
	 * (orderId, packageName, productId, purchaseTime, purchaseState, developerPayload,
	 * obfuscatedAccountId, purchaseToken) and its signature when paid, else RESULT_CANCELED with
	 * RESPONSE_USER_CANCELED.
	 */
	public static void launchPurchase(String packageName, String productId, String payload, String accountId,
			final PurchaseListener l) {
		final Intent data = new Intent();
		final int resultCode;
		synchronized (BillingStandIn.class) {
			boolean paid = sNextPaid;
			sNextPaid = false;
			if (paid) {
				JSONObject p = new JSONObject();
				try {
					sSeq++;
					p.put("orderId", "GPA.STANDIN-" + sSeq);
					p.put("packageName", packageName);
					p.put("productId", productId);
					p.put("purchaseTime", System.currentTimeMillis());
					p.put("purchaseState", 0);
					p.put("developerPayload", payload);
					p.put("obfuscatedAccountId", accountId);
					p.put("purchaseToken", "token-" + sSeq + "-" + System.nanoTime());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				sPurchases.add(p);
				String json = p.toString();
				data.putExtra(RESPONSE_CODE, RESPONSE_OK);
				data.putExtra(INAPP_PURCHASE_DATA, json);
				data.putExtra(INAPP_DATA_SIGNATURE, sign(json));
				resultCode = Activity.RESULT_OK;
			} else {
				data.putExtra(RESPONSE_CODE, RESPONSE_USER_CANCELED);
				resultCode = Activity.RESULT_CANCELED;
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onPurchaseResult(resultCode, data);
			}
		});
	}

	/** Records a promotion purchase (for tests to read) and buys it as launchPurchase does. */
	public static void launchPromotionPurchase(String packageName, String productId, String productName,
			String price, String payload, String accountId, PurchaseListener l) {
		JSONObject r = new JSONObject();
		try {
			r.put("productId", productId);
			r.put("productName", productName);
			r.put("price", price);
			r.put("payload", payload);
			r.put("accountId", accountId);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		synchronized (BillingStandIn.class) {
			sPromotionStarts.add(r.toString());
		}
		launchPurchase(packageName, productId, payload, accountId, l);
	}

	/** Purchase JSONs that are paid and not consumed yet. */
	public static synchronized List<String> queryPurchases() {
		List<String> out = new ArrayList<String>();
		for (JSONObject p : sPurchases) {
			if (!sConsumed.contains(p.optString("purchaseToken"))) {
				out.add(p.toString());
			}
		}
		return out;
	}

	/** Marks a purchase used up; false when no unconsumed purchase has this token. */
	public static synchronized boolean consume(String purchaseToken) {
		for (JSONObject p : sPurchases) {
			if (p.optString("purchaseToken").equals(purchaseToken) && !sConsumed.contains(purchaseToken)) {
				sConsumed.add(purchaseToken);
				return true;
			}
		}
		return false;
	}

	/** For tests: the started promotion purchases (JSON), oldest first. */
	public static synchronized List<String> getPromotionPurchases() {
		return new ArrayList<String>(sPromotionStarts);
	}

	/** For tests: every paid purchase (JSON), consumed or not. */
	public static synchronized List<String> getPurchases() {
		List<String> out = new ArrayList<String>();
		for (JSONObject p : sPurchases) {
			out.add(p.toString());
		}
		return out;
	}

	/** For tests: forgets everything. */
	public static synchronized void reset() {
		sNextPaid = false;
		sPromotionProductId = null;
		sPurchases.clear();
		sConsumed.clear();
		sPromotionStarts.clear();
	}

	/** Stand-in signature: base64 SHA-256 of the purchase JSON (Google signs with its RSA key). */
	private static String sign(String json) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8"));
			return Base64.encodeToString(d, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
