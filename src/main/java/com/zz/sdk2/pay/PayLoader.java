/*
 * Reaches the pay modules. The web pay page and its intent go through PayWebUtil. parseGoodsPrice
 * reads a currency and cost out of a goods id. Optional modules are found by class name through
 * reflection, and any module that cannot be loaded comes back as null.
 */
package com.zz.sdk2.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.zz.sdk2.entity.PayType;
import com.zz.sdk2.protocol.IStateResultSuccess;
import com.zz.sdk2.protocol.ZzSdkThirdPay;
import com.zz.sdk2.result.ResultRequestURL;
import com.zz.sdk2.thirdpay.webpay.PayWebUtil;
import com.zz.sdk2.util.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Entry to the pay modules. The third-party modules are optional and loaded by class name; a
 * module that is not in the build loads as null.
 */
public class PayLoader {
	private static final String BLUE_PAY_CLASS = "com.zz.sdk2.thirdpay.bluepay.PayBluePayUtil";
	/** "&lt;anything&gt;_&lt;CURRENCY&gt;_&lt;cost&gt;", e.g. "gold100_THB_35". */
	private static final Pattern GOODS_PRICE = Pattern.compile("^.*_([A-Z]{3})_(\\d+(?:\\.\\d+)?)$");

	/** Shows the web pay page of an order; callback runs when it reports success. */
	public static boolean openWebPay(Activity host, PayType type, ResultRequestURL order, IStateResultSuccess callback) {
		return PayWebUtil.showWebDialog(host, type, order, callback);
	}

	/** Intent for the pay web page screen, which answers requestCode as its result code. */
	public static Intent createPayIntent(Context ctx, String url, int requestCode) {
		return PayWebUtil.getIntentForWebActivity(ctx, url, requestCode);
	}

	/** (currency, cost) read from the goods id; each is null when the id has not that form. */
	public static Pair<String, String> parseGoodsPrice(String goodsId) {
		if (goodsId != null) {
			Matcher m = GOODS_PRICE.matcher(goodsId);
			if (m.matches()) {
				return new Pair<String, String>(m.group(1), m.group(2));
			}
		}
		// A pair of two nulls is returned, not a null pair, so callers can always read first and
		// second.
		return new Pair<String, String>(null, null);
	}

	/** Calls the static getInstance(Context) of the module class; null when it is absent. */
	public static ZzSdkThirdPay loadThirdPay(Context ctx, String className) {
		try {
			Class<?> c = Class.forName(className);
			// getInstance is static, so it is invoked with no target object.
			Object o = c.getMethod("getInstance", Context.class).invoke(null, ctx);
			// An object that does not implement ZzSdkThirdPay falls through to null as well.
			if (o instanceof ZzSdkThirdPay) {
				return (ZzSdkThirdPay) o;
			}
		} catch (ClassNotFoundException e) {
			// A class that is missing is logged at debug level only. Any other failure, such as no
			// getInstance method or getInstance throwing, is logged as an error, and both cases
			// return null.
			Logger.d("pay module absent: " + className);
		} catch (Exception e) {
			Logger.e("pay module failed to load: " + className + " " + e);
		}
		return null;
	}

	/** The BluePay module, which wants the Activity itself; null when it is absent. */
	public static ZzSdkThirdPay loadBluePay(Activity host) {
		// The Activity is passed as the Context argument of the module's getInstance.
		return loadThirdPay(host, BLUE_PAY_CLASS);
	}
}
