/*
 * Runs a Google Play purchase for the recharge screen as a step machine, then consumes the
 * purchase once its server data has been handed out. isSupported allows use only after a valid
 * config was set. purchase returns a Purchase whose waitNext and next the caller drives, and
 * BillingStandIn delivers the billing answer to handleActivityResult. feedback exposes the
 * purchase data and signature, and done consumes the token only after feedback was taken.
 * trackPurchase and flush share a locked list of purchase records that flush logs and then clears.
 */
package com.zz.sdk2.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zz.sdk2.ActivityHandle;
import com.zz.sdk2.IPurchaseFeedback;
import com.zz.sdk2.IPurchaseProcess;
import com.zz.sdk2.R;
import com.zz.sdk2.SDKManager;
import com.zz.sdk2.entity.PayParam;
import com.zz.sdk2.result.PayListResult;
import com.zz.sdk2.stubs.BillingStandIn;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Google Play in-app purchases for the recharge screen, through the billing service (here its
 * stand-in, com.zz.sdk2.stubs.BillingStandIn).
 */
public class GooglePayHelper {
	/**
	 * Shared by every helper instance; null until setConfig is called.
	 */
	private static SDKManager.IPayConfGooglePlay sConfig;

	/** Purchases tracked since the last flush (JSON entries). */
	private final List<String> mTracked = new ArrayList<String>();

	public GooglePayHelper(Activity host) {
	}

	/** The game's Google Play settings (its licence key). */
	public static void setConfig(SDKManager.IPayConfGooglePlay conf) {
		sConfig = conf;
	}

	/** Product id for an amount without a goods id of its own: "goods_" + cents; null for none. */
	public static String goodsIdOf(Double amount) {
		if (amount == null || amount <= 0) {
			return null;
		}
		// Rounded to cents: 4.99 * 100 is 499.00000000000006, which rounds to 499, giving
		// "goods_499".
		return "goods_" + Math.round(amount * 100);
	}

	/** Google Play can be used once the game has given a valid Google Play config. */
	public boolean isSupported(Context ctx, Double amount, String currency) {
		SDKManager.IPayConfGooglePlay conf = sConfig;
		return conf != null && conf.isValid();
	}

	/**
	 * Before the list is shown: reports purchases that are paid but were never consumed, i.e.
	 * whose feedback was never saved (they stay with the billing service).
	 */
	public void prepare(Context ctx, PayParam param, PayListResult list) {
		// Only logs what the billing service still holds; nothing is consumed or re-sent here.
		for (String p : BillingStandIn.queryPurchases()) {
			Logger.e("google pay: unconsumed purchase " + p);
		}
	}

	/** Starts buying goodsId; the process ends when the billing answer for requestCode arrives. */
	public IPurchaseProcess purchase(Activity host, String goodsId, int requestCode, String payload, String extraData) {
		return new Purchase(host.getPackageName(), goodsId, requestCode, payload, extraData);
	}

	/** Records a completed purchase; flush writes the records to the log. */
	public void trackPurchase(Context ctx, String loginName, String clientId, Double amount, String currency,
			String orderNum) {
		JSONObject o = new JSONObject();
		try {
			o.put("loginName", loginName);
			o.put("clientId", clientId);
			o.put("amount", amount);
			o.put("currency", currency);
			o.put("orderNum", orderNum);
		} catch (JSONException e) {
			// JSONObject rejects a NaN or infinite amount with JSONException, which reaches the
			// caller as an unchecked exception.
			throw new IllegalStateException(e);
		}
		// The list lock keeps an add from interleaving with the read-and-clear in flush.
		synchronized (mTracked) {
			mTracked.add(o.toString());
		}
	}

	public void flush(Context ctx) {
		synchronized (mTracked) {
			for (String t : mTracked) {
				Logger.d("google pay: tracked purchase " + t);
			}
			mTracked.clear();
		}
	}

	/** Steps: INVALID -> READY -> BUYING (next() launches the purchase) -> SUCCESS. */
	private enum Step {
		INVALID, READY, BUYING, SUCCESS
	}

	private static class Purchase extends IPurchaseProcess implements ActivityHandle {
		private final String mPackage;
		private final String mGoodsId;
		private final int mRequestCode;
		private final String mPayload;
		private final String mExtraData;
		/**
		 * volatile because, per their docs, waitNext runs on a worker thread and next on the main
		 * thread.
		 */
		private volatile Step mStep = Step.INVALID;
		private String mPurchaseData;
		private String mSignature;
		private String mToken;
		/**
		 * Set only by feedback; done consumes the purchase only when it is true.
		 */
		private boolean mFeedbackGiven;

		Purchase(String pkg, String goodsId, int requestCode, String payload, String extraData) {
			mPackage = pkg;
			mGoodsId = goodsId;
			mRequestCode = requestCode;
			mPayload = payload;
			mExtraData = extraData;
		}

		@Override
		public int cur() {
			// Ordinals run INVALID 0, READY 1, BUYING 2, SUCCESS 3; total() is 3, so cur() equals
			// total() exactly when the purchase is finished.
			return mStep.ordinal();
		}

		@Override
		public int total() {
			return Step.SUCCESS.ordinal();
		}

		@Override
		public boolean isFinished() {
			return mStep == Step.SUCCESS;
		}

		/** Worker thread: waits for the running step to end. */
		@Override
		public boolean waitNext() {
			wait_finish();
			// Only the first call advances, from INVALID to READY, and returns true; every later
			// call returns false.
			if (mStep == Step.INVALID) {
				mStep = Step.READY;
				set_ready();
				return true;
			}
			return false;
		}

		/** Main thread: launches the purchase from READY; any other step ends the process. */
		@Override
		public boolean next() {
			set_run();
			if (mStep == Step.READY) {
				mStep = Step.BUYING;
				BillingStandIn.launchPurchase(mPackage, mGoodsId, mPayload, mExtraData,
						new BillingStandIn.PurchaseListener() {
							@Override
							public void onPurchaseResult(int resultCode, Intent data) {
								// The billing answer takes the same path as a forwarded activity
								// result, keyed by this purchase's requestCode.
								handleActivityResult(mRequestCode, resultCode, data);
							}
						});
				return true;
			}
			// From any step other than READY, the process is marked finished and next reports that
			// no step follows.
			set_finish();
			return false;
		}

		@Override
		public ActivityHandle getActivityHandle() {
			return this;
		}

		@Override
		public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
			// A result for another request, or one arriving when no purchase is running, is not
			// handled, and false tells the caller so.
			if (requestCode != mRequestCode || mStep != Step.BUYING) {
				return false;
			}
			// -1 is the default for a missing response extra, so a null Intent counts as not paid.
			final int response = data == null ? -1 : data.getIntExtra(BillingStandIn.RESPONSE_CODE, -1);
			String json = data == null ? null : data.getStringExtra(BillingStandIn.INAPP_PURCHASE_DATA);
			String token = null;
			// The JSON is checked only when the activity succeeded, the billing response is OK and
			// purchase data is present.
			if (resultCode == Activity.RESULT_OK && response == BillingStandIn.RESPONSE_OK && json != null) {
				token = checkPurchase(json);
			}
			if (token != null) {
				mPurchaseData = json;
				// data is non-null here, because json was read from it.
				mSignature = data.getStringExtra(BillingStandIn.INAPP_DATA_SIGNATURE);
				mToken = token;
				mStep = Step.SUCCESS;
			} else {
				Logger.d("google pay: not paid, response " + response);
				// The message is built later from a Context and ends with the response code, for
				// example "(-1)" when the response extra was missing.
				set_error(new ErrorDescriber() {
					@Override
					public String describe(Context context) {
						return context.getString(R.string.com_zzsdk2_recharge_err_pay) + " (" + response + ")";
					}
				});
			}
			// Finished on both outcomes; after a failure mStep stays BUYING, so feedback returns
			// null.
			set_finish();
			return true;
		}

		/** The purchase token when the purchase is of our product and payload, else null. */
		private String checkPurchase(String json) {
			try {
				JSONObject p = new JSONObject(json);
				if (mGoodsId.equals(p.optString("productId"))
						&& TextUtils.equals(mPayload, p.optString("developerPayload", null))) {
					// Null when the token is absent, which handleActivityResult treats as not
					// paid.
					return p.optString("purchaseToken", null);
				}
				Logger.e("google pay: purchase does not match the order " + json);
			} catch (JSONException e) {
				Logger.e("google pay: bad purchase data " + json);
			}
			return null;
		}

		/** The purchase data and signature for the server, once paid. */
		@Override
		public IPurchaseFeedback feedback() {
			if (mStep != Step.SUCCESS) {
				return null;
			}
			// Lets done know the data has left this object before the purchase is consumed.
			mFeedbackGiven = true;
			final HashMap<String, String> m = new HashMap<String, String>();
			m.put("purchaseData", mPurchaseData);
			m.put("signature", mSignature);
			return new IPurchaseFeedback() {
				@Override
				public HashMap genData() {
					return m;
				}
			};
		}

		/**
		 * Consumes a paid purchase once its feedback was handed out (RechargeActivity saves it with
		 * RecordManager before sending), so the product can be bought again.
		 */
		@Override
		public void done() {
			// Without feedback the purchase stays unconsumed, and prepare reports it later;
			// clearing mToken makes a second done do nothing.
			if (mToken != null && mFeedbackGiven) {
				BillingStandIn.consume(mToken);
				mToken = null;
			}
		}
	}
}
