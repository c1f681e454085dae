/*
 * Passes the order's three URLs unchanged to WebDialog and logs the pay type with the URL; the
 * type has no other part in the dialog.
 */
package com.zz.sdk2.widget;

import android.content.Context;

import com.zz.sdk2.entity.PayType;
import com.zz.sdk2.result.ResultRequestURL;
import com.zz.sdk2.util.Logger;

/** The web pay page of an order: its pay URL, and its success and failure return URLs. */
public class WebPayDialog extends WebDialog {
	public WebPayDialog(Context context, PayType type, ResultRequestURL order) {
		super(context, order.mUrl, order.mUrlGuard, order.mUrlGuardFailed);
		Logger.d("web pay " + type + ": " + order.mUrl);
	}
}
