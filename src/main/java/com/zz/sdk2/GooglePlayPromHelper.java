package com.zz.sdk2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zz.sdk2.stubs.BillingStandIn;
import com.zz.sdk2.util.Logger;

/**
 * Google Play promotions: asks the billing service (here its stand-in) for the promotion product
 * of the player and buys it when the game starts a pay with that product id.
 */
public class GooglePlayPromHelper {
	/**
	 * Created by the first getInstance call, and the context of that call is the one kept.
	 */
	private static GooglePlayPromHelper sInstance;

	private final Context mContext;
	/**
	 * Volatile so that a value written in the billing callback is seen by the thread that later
	 * calls startPromPay.
	 */
	private volatile String mPromPropId;
	private volatile String mZoneId;

	private GooglePlayPromHelper(Context ctx) {
		// Holds the application context so no Activity is kept alive, and falls back to ctx when
		// there is none.
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	public static synchronized GooglePlayPromHelper getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new GooglePlayPromHelper(ctx);
		}
		return sInstance;
	}

	/** Asks for the promotion product id; iface gets it on the main thread and it is kept. */
	public void requestPromPropId(final IGooglePlayPromPropId iface) {
		BillingStandIn.queryPromotion(new BillingStandIn.PromotionListener() {
			@Override
			public void onPromotion(String productId) {
				// Stored before iface is called, so iface can go straight on to startPromPay.
				mPromPropId = productId;
				if (iface != null) {
					iface.onResult(productId);
				}
			}
		});
	}

	/** The last promotion product id answered, null before any. */
	public String getPromPropId() {
		return mPromPropId;
	}

	/** Remembers the game zone; promotion purchases carry it as their account id. */
	public void onGameStart(String zoneId) {
		mZoneId = zoneId;
	}

	/** Buys the promotion product; partnerCallbackInfo travels as the purchase payload. */
	public void startPromPay(String productName, String totalPrice, String partnerCallbackInfo) {
		// Read once into a local so that a release running at the same time cannot change the id
		// in the middle of the call.
		final String propId = mPromPropId;
		if (propId == null) {
			Logger.e("google promotion: no promotion product");
			return;
		}
		BillingStandIn.launchPromotionPurchase(mContext.getPackageName(), propId, productName, totalPrice,
				partnerCallbackInfo, mZoneId, new BillingStandIn.PurchaseListener() {
					@Override
					public void onPurchaseResult(int resultCode, Intent data) {
						// Left unconsumed: the game's server grants it from Google Play's records.
						Logger.d("google promotion " + propId + ": "
								+ (resultCode == Activity.RESULT_OK ? "paid " : "not paid ")
								+ data.getStringExtra(BillingStandIn.INAPP_PURCHASE_DATA));
					}
				});
	}

	/** Forgets the promotion and the zone (SDKManager.onDestroy). */
	public void release() {
		// After this, startPromPay only logs until a new id is requested.
		mPromPropId = null;
		mZoneId = null;
	}
}
