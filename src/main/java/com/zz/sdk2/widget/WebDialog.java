/*
 * A Dialog that hosts a full-screen WebView and turns navigation into one result. The URL-override
 * hook and the page-start hook both pass each URL through checkUrl, which matches it by prefix
 * against the success and failure URLs; load errors and cancelling the dialog feed the same path.
 * complete lets only the first outcome through, so whichever fires first decides the result and
 * later ones are dropped. Set the listener before any result can arrive, since a result reported
 * while it is null is lost.
 */
package com.zz.sdk2.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a pay page in a WebView. When the page leads to successUrl the listener gets
 * {"code":"success"}; failUrl or a load error give {"code":"failed","error":text}; closing the
 * dialog gives {"code":"cancel"}. The listener is called once.
 */
public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, Throwable error);
	}

	private final String mUrl;
	private final String mSuccessUrl;
	private final String mFailUrl;
	private OnCompleteListener mListener;
	/**
	 * Set by the first complete call and never cleared, so a dialog reports at most one result.
	 */
	private boolean mCompleted;

	public WebDialog(Context context, String url, String successUrl, String failUrl) {
		super(context);
		mUrl = url;
		mSuccessUrl = successUrl;
		mFailUrl = failUrl;
		// Fires when the dialog is cancelled, e.g. by the back key; a plain dismiss() does not
		// call this listener and so reports nothing.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Bundle values = new Bundle();
				values.putString("code", "cancel");
				complete(values, null);
			}
		});
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		mListener = listener;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView web = new WebView(getContext());
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setDomStorageEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading a matched result URL.
				return checkUrl(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Also checked here because loads that skip shouldOverrideUrlLoading, such as the
				// first loadUrl, still start a page. When both hooks see the same URL, the
				// mCompleted guard drops the second report.
				if (!checkUrl(url)) {
					super.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				fail(description);
			}
		});
		setContentView(web, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Stretches the dialog window itself; MATCH_PARENT on the content alone fills only the
		// dialog's default width.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (mUrl != null) {
			web.loadUrl(mUrl);
		}
	}

	/** True when url is one of the two result URLs (then the dialog reports and stops loading). */
	private boolean checkUrl(String url) {
		if (url == null) {
			return false;
		}
		// Prefix match, so a path or query appended to successUrl still counts as success. Success
		// is tested first, so it wins when one URL is a prefix of the other.
		if (mSuccessUrl != null && url.startsWith(mSuccessUrl)) {
			Bundle values = new Bundle();
			values.putString("code", "success");
			complete(values, null);
			return true;
		}
		if (mFailUrl != null && url.startsWith(mFailUrl)) {
			// The failure page's "error" query parameter becomes the message; it is null when the
			// parameter is absent.
			fail(Uri.parse(url).getQueryParameter("error"));
			return true;
		}
		return false;
	}

	private void fail(String error) {
		Bundle values = new Bundle();
		values.putString("code", "failed");
		values.putString("error", error);
		complete(values, null);
	}

	private void complete(Bundle values, Throwable error) {
		if (mCompleted) {
			return;
		}
		mCompleted = true;
		if (mListener != null) {
			mListener.onComplete(values, error);
		}
	}
}
