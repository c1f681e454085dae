/*
 * Runs a payment through a web page for replies that carry payment URLs. tryPay wraps a
 * ResultRequestURL in a step-driven purchase process. waitNext moves it from INVALID to
 * BILL_READY, then next opens a WebDialog on the order URL. The dialog's completion either marks
 * SUCCESS or records an error, and in both cases finishes the process. The static helpers build an
 * intent for the web payment activity or show a WebPayDialog that calls back only on success.
 */
package com.zz.sdk2.thirdpay.webpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zz.sdk2.IPurchaseFeedback;
import com.zz.sdk2.IPurchaseProcess;
import com.zz.sdk2.PayWebViewActivity;
import com.zz.sdk2.entity.PayChannel;
import com.zz.sdk2.entity.PayParam;
import com.zz.sdk2.entity.PayType;
import com.zz.sdk2.protocol.IStateResultSuccess;
import com.zz.sdk2.protocol.ZzSdkThirdPay;
import com.zz.sdk2.result.ResultRequest;
import com.zz.sdk2.result.ResultRequestURL;
import com.zz.sdk2.widget.WebDialog;
import com.zz.sdk2.widget.WebPayDialog;

public class PayWebUtil implements ZzSdkThirdPay {
	private static PayWebUtil sInstance;

	/**
	 * The context is not used; one shared instance is created on the first call, under the class
	 * lock.
	 */
	public synchronized static PayWebUtil getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PayWebUtil();
		}
		return sInstance;
	}

	@Override
	public void Destroy() {
	}

	@Override
	public IPurchaseProcess tryPay(Activity activity, int billId,
			PayChannel p, ResultRequest req, PayParam param) {
		// Only URL-bearing replies can be paid here; any other reply, or an exception while
		// building the process, yields null.
		if (req instanceof ResultRequestURL) {
			ResultRequestURL respUrl = (ResultRequestURL) req;
			try {
				return new MyPurchaseProcess(activity, respUrl);
			} catch (Exception e) {
				return null;
			}
		}

		return null;
	}

	/**
	 * create an intent that start {@link PayWebViewActivity}
	 */
	public static Intent getIntentForWebActivity(Context context, String url,
			int requestCode) {
		Intent it = new Intent(context, PayWebViewActivity.class);
		it.putExtra("payUrl", url);
		it.putExtra("payRequestCode", requestCode);
		return it;
	}

	/**
	 * show a {@link WebPayDialog} for the given order and notify the callback on success.
	 */
	public static boolean showWebDialog(Context context, PayType type, final ResultRequestURL openResult, final IStateResultSuccess callback) {
		final WebPayDialog dialog = new WebPayDialog(context, type,
				openResult);
		// The dialog is dismissed on every completion, but the callback runs only when the
		// returned bundle has "code" equal to "success"; failures and errors produce no callback.
		dialog.setOnCompleteListener(new WebPayDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, Throwable error) {
				dialog.dismiss();
				String status = null;
				if (values != null) {
					status = values.getString("code");
				}
				if ("success".equals(status)) {
					callback.onResultSuccess();
				}
			}
		});
		dialog.show();
		return true;
	}

	enum STATE {
		INVALID, //
		BILL_READY, //
		BILL_ING, //
		BILL, //
		SUCCESS, //
		__MAX__,
	};

	static class MyPurchaseProcess extends IPurchaseProcess {
		enum PayDesc implements IPurchaseProcess.ErrorDescriber {
			BILL_FAILED(com.zz.sdk2.R.string.com_zzsdk2_recharge_twmobile_err_bill), //
			LOGIN_FAILED(com.zz.sdk2.R.string.com_zzsdk2_recharge_twmobile_err_login), //
			;
			private final int mID;

			private PayDesc(int id) {
				mID = id;
			}

			@Override
			public String describe(Context context) {
				return context.getString(mID);
			}
		}

		final Activity mHost;
		final ResultRequestURL url;
		STATE mCur;

		MyPurchaseProcess(Activity host, ResultRequestURL url) {
			mHost = host;
			this.url = url;
			mCur = STATE.INVALID;
		}

		@Override
		public String getDesc(Context context) {
			return super.getDesc(context);
		}

		@Override
		public void done() {
		}

		@Override
		public IPurchaseFeedback feedback() {
			return null;
		}

		/**
		 * Calls wait_finish first. From INVALID it advances to BILL_READY, marks the process ready
		 * and returns true so the caller goes on to next; in the other states it returns false.
		 */
		@Override
		public boolean waitNext() {
			wait_finish();
			switch (mCur) {
			case INVALID:
				mCur = STATE.BILL_READY;
				set_ready();
				return true;
			case BILL: {
				mCur = STATE.SUCCESS;
				break;
			}
			default:
				break;
			}
			return false;
		}

		@Override
		public boolean next() {
			set_run();
			switch (mCur) {
			case BILL_READY: {
				mCur = STATE.BILL_ING;
				callBilling();
				return true;
			}

			default:
				set_finish();
			}
			return false;
		}

		@Override
		public int cur() {
			return mCur.ordinal();
		}

		@Override
		public int total() {
			// Counts the steps after INVALID: __MAX__ has ordinal 5, so total is 4, which cur
			// reaches at SUCCESS.
			return STATE.__MAX__.ordinal() - 1;
		}

		@Override
		public boolean isFinished() {
			return mCur == STATE.SUCCESS;
		}

	
		public void callBilling() {
			url.getCodeNumber();
			final WebDialog dialog = new WebDialog(mHost, url.mUrl, url.mUrlGuard, url.mUrlGuardFailed);
			dialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {

				@Override
				public void onComplete(Bundle values, Throwable error) {
					dialog.dismiss();
					String status = null;
					if (values != null) {
						status = values.getString("code");
					}
					// A missing bundle or a missing "error" entry still reports an error, with an
					// empty description, and set_finish runs after either branch.
					if ("success".equals(status)) {
						mCur = STATE.SUCCESS;
					} else {
						String desc = null;
						if (values != null) {
							desc = values.getString("error");
						}
						if (desc == null) {
							desc = "";
						}
						set_error(desc);
					}
					set_finish();
				}
			});
			dialog.show();
			
		}
	}
}
