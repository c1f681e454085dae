/*
 * Contract for a payment handler: tryPay starts a purchase for an activity and channel, reporting
 * through the callback.
 */
package com.zz.sdk2.protocol;

import android.app.Activity;

import com.zz.sdk2.IPurchaseProcess;
import com.zz.sdk2.entity.PayChannel;
import com.zz.sdk2.entity.PayParam;
import com.zz.sdk2.result.ResultRequest;

public interface ZzSdkThirdPay {
	public IPurchaseProcess tryPay(Activity act, int payType, PayChannel
			payChannel, ResultRequest callback, PayParam params);
	public void Destroy();
}
