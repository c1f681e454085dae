/*
 * Shows either the user agreement or the game rules as plain text in a non-cancelable dialog over
 * the activity. onCreate chooses the text from the argTag extra, then showDialog builds the dialog
 * and sets its title, then bindViews fills the text view from a raw resource. That order matters
 * because bindViews looks up views inside the dialog's layout. The layout's WebView is hidden, and
 * back or the return control finishes the activity.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.zz.sdk2.util.AgreementTypes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProtocolActivity extends BaseActivity implements View.OnClickListener {
	private WebView webView;
	TextView titleView;
	/**
	 * True selects the protocol resource and title, false the game-rule ones; onCreate sets it
	 * before either is used.
	 */
	Boolean userAgreement = true;
	private Dialog dialog;

	public ProtocolActivity() {
		AgreementTypes.Agreement.USER_AGREEMENT.getUrl();
	}

	/**
	 * Rebuilds the raw text line by line, ending every line with a newline. On an IOException it
	 * returns an empty string, so the dialog shows blank text instead of failing.
	 */
	private CharSequence readProtocolText() {
		Resources resources = getResources();

		InputStream is = null;
		InputStreamReader streamReader = null;
		BufferedReader reader = null;
		try {
			is = resources.openRawResource(userAgreement ? R.raw.protocol : R.raw.protocol_game_rule);

			streamReader = new InputStreamReader(is);
			reader = new BufferedReader(streamReader);

			StringBuilder sb = new StringBuilder();
			String line;

			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}

			// The finally block still closes the streams after this return.
			return sb;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each of the three is closed under its own catch, so one failing close does not skip
			// the others.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (streamReader != null) {
				try {
					streamReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	/**
	 * 初始化控件
	 */
	private void bindViews() {
		dialog.findViewById(R.id.jar_dialog_protocol_fl_return).setOnClickListener(this);
		webView = (WebView) dialog.findViewById(R.id.jar_dialog_protocol_wb);
		webView.setVisibility(View.GONE);

		TextView protocolText = (TextView) dialog.findViewById(R.id.jar_dialog_protocol_tv);
		protocolText.setText(readProtocolText());

	}

	/**
	 * 加载自定义弹窗布局
	 */
	private void showDialog() {
		dialog = new Dialog(this);
		// A window feature has to be requested before content is set, so this comes before
		// setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);
		dialog.show();

		dialog.setContentView(R.layout.com_zzsdk2_dialog_protocol);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// Because the dialog is not cancelable, back is handled by the key listener, which
		// finishes the activity; returning false leaves the event unconsumed.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
					finish();
				}
				return false;
			}
		});
		titleView = (TextView) dialog.findViewById(R.id.jar_dialog_protocol_title);
		titleView.setText(userAgreement ? R.string.jar_protocol : R.string.jar_protocol_game_rule);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId != View.NO_ID) {
			if (viewId == R.id.jar_dialog_protocol_fl_return) {
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userAgreement = true;
		// Only an argTag equal to "gameRule" switches to the game rules; any other value keeps the
		// user agreement.
		if (getIntent().getStringExtra("argTag").equals("gameRule")) {
			userAgreement = false;
		}
		// The dialog and its layout must exist before bindViews looks up views in it.
		showDialog();
		bindViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed with the activity so its window does not outlive it.
		dialog.dismiss();
	}
}
