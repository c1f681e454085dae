/*
 * Handles the phone-verification step of password recovery. The user picks a region from
 * RegionActivity (request 114), enters a phone number and a code, and submit checks them through
 * AccountApi.verifyCode on an AsyncTask. On success the returned token, phone and region go to
 * FindActivity (request 115). When that activity returns RESULT_OK, this screen saves the phone
 * and new password, syncs the account cache on a background thread, passes the same result data
 * back and finishes. With extraType 5 the phone is fixed: the entry row and region picker are
 * hidden, and a masked copy of the number is shown instead.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zz.sdk2.result.ForgetPasswordResult;
import com.zz.sdk2.util.AccountApi;
import com.zz.sdk2.util.AccountSaver;
import com.zz.sdk2.util.InputChecker;
import com.zz.sdk2.util.Logger;
import com.zz.sdk2.util.ToastUtil;
import com.zz.sdk2.widget.EditTextWithDel;
import com.zz.sdk2.widget.fancybuttons.FancyButton;

public class ForgetPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	private EditTextWithDel codeField;
	private EditTextWithDel phoneField;

	private Dialog dialog;

	private String country;
	private String region;
	private String phone;
	private String email;
	private TextView regionTextView;

	private FancyButton codeButton;

	/**
	 * Flag drawable resource for the region; -1 means no flag image is set, so the layout's
	 * default background stays.
	 */
	private int flag;
	private ImageView flagImageView;
	private int type;
	private SDKConfig sdkConfig;

	{
		flag = -1;
	}

	/**
	 * On success, CLEAR_TOP with SINGLE_TOP reuses a FindActivity already in the task instead of
	 * stacking a new one.
	 */
	private void handleResult(final ForgetPasswordResult rs) {

		dismissDialog();

		if (rs.isSuccess()) {
			Intent intent = new Intent(getBaseContext(), FindActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			intent.putExtra("intent_token", rs.token);
			intent.putExtra("intent_tel", phone);
			intent.putExtra("intent_region", region);

			startActivityForResult(intent, 115);

		} else {
			// Code number 2 shows a wrong-code message, 3 a too-frequent-request message, and any
			// other number a user-does-not-exist message.
			final int codeNumber = rs.getCodeNumber();
			final int errMsgId = codeNumber == 2 ? R.string.jar_verify_verification_code_error
					: codeNumber == 3 ? R.string.jar_frequently_request
							: R.string.jar_user_no_exist;
			showToastRes(errMsgId);
			Logger.e("ForgetPasswordActivity, error code: " + codeNumber);
		}
	}

	private void bindViews() {
		Context ctx = getBaseContext();

		flagImageView = (ImageView) dialog
				.findViewById(R.id.jar_dialog_region_flag_more);
		regionTextView = (TextView) dialog
				.findViewById(R.id.jar_dialog_region_flag_more_tv);
		regionTextView.setText(region);
		if (this.flag != -1) {
			flagImageView.setBackgroundResource(flag);
		}

		dialog.findViewById(R.id.jar_dialog_region_flag_more_iv)
				.setOnClickListener(this);
		flagImageView.setOnClickListener(this);
		regionTextView.setOnClickListener(this);

		phoneField = (EditTextWithDel) dialog
				.findViewById(R.id.jar_dialog_et_phone_number);

		codeField = (EditTextWithDel) dialog
				.findViewById(R.id.jar_dialog_forget_password_et_code);

		((TextView) dialog
				.findViewById(R.id.jar_dialog_customer_service_tv_phone))
				.setText(sdkConfig.getHotLine(ctx));
		((TextView) dialog
				.findViewById(R.id.jar_dialog_customer_service_tv_email))
				.setText(sdkConfig.getServerEmail(ctx));

		dialog.findViewById(R.id.jar_dialog_customer_service_email)
				.setOnClickListener(this);
		dialog.findViewById(R.id.jar_dialog_customer_service_phone)
				.setOnClickListener(this);

		codeButton = (FancyButton) dialog
				.findViewById(R.id.jar_dialog_forget_password_btn_code);
		codeButton.setOnClickListener(this);

		dialog.findViewById(R.id.jar_dialog_register_phone_fl_return)
				.setOnClickListener(this);
		dialog.findViewById(R.id.jar_dialog_forget_password_btn_confirm)
				.setOnClickListener(this);

		if (!TextUtils.isEmpty(phone)) {
			phoneField.setText(phone);
		}

		// Type 5 shows the bound number instead of the phone entry; for any other type the entry
		// row and region picker are shown.
		if (type == 5) {
			dialog.findViewById(R.id.jar_dialog_register_phone_line_phone_number).setVisibility(View.GONE);
			dialog.findViewById(R.id.com_zzsdk2_dialog_region_flag).setVisibility(View.GONE);
			dialog.findViewById(R.id.jar_txt_bind_phone).setVisibility(View.VISIBLE);
			String maskedPhone = "";
			try {
				// With no phone, the method returns here and the bound-phone label keeps its
				// layout text.
				if (phone == null || "".equals(phone)) {
					maskedPhone = "";
					return;
				}
				maskedPhone = phone;
				// mask the middle digits, keeping the first and last three
				maskedPhone = maskedPhone.replaceAll("(?<=\\d{3})\\d(?=\\d{3})", "*");
				// With an 11-digit phone such as "12345678901", the masking above gives
				// "123*****901"; the label shows the bound-phone prefix followed by that.
				TextView tv = (TextView) dialog.findViewById(R.id.jar_txt_bind_phone);
				tv.setText(getResources().getString(R.string.jar_already_bind_phone_num) + maskedPhone);

			} catch (Throwable e) {
				e.printStackTrace();
			}

		} else {
			dialog.findViewById(R.id.jar_dialog_register_phone_line_phone_number).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.com_zzsdk2_dialog_region_flag).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.jar_txt_bind_phone).setVisibility(View.GONE);
		}

	}

	private void showDialog() {
		dialog = new Dialog(this);
		Window dialogWindow = dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogWindow.setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);

		dialog.show();
		dialog.setContentView(R.layout.com_zzsdk2_dialog_forget_password);
		dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
				}
				return false;
			}
		});

	}

	private void submit() {
		phone = phoneField.getText().toString().trim();
		final String code = codeField.getText().toString().trim();

		// Returns silently when either check reports false; the phone is saved into the field
		// first, so later results use the value checked here.
		if (!InputChecker.checkPhone(this, country, phone, email)) {
			return;
		}
		if (!InputChecker.checkCode(this, code)) {
			return;
		}

		// Parameters arrive in execute order: the AccountApi, then region, phone and code as
		// passed to verifyCode.
		AsyncTask task = new AsyncTask() {
			@Override
			protected ForgetPasswordResult doInBackground(Object... params) {
				final AccountApi api = (AccountApi) params[0];

				return api
						.verifyCode((String) params[1],
								(String) params[2], (String) params[3]);
			}

			protected void handleResult(ForgetPasswordResult res) {
				// The outcome reaches the activity only when releaseTask(this) returns true.
				if (releaseTask(this)) {
					ForgetPasswordActivity.this.handleResult(res);
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((ForgetPasswordResult) result);
			}
		};

		task.execute(AccountApi.getInstance(getBaseContext()), region, phone,
				code);

		setTask(task);

		LoadingDialog loadingDialog = new LoadingDialog(this, getResources().getString(
				R.string.jar_in_verify));
		// Cancelling the loading dialog calls cancelPendingWork from the base activity.
		loadingDialog.setCancelCallback(new LoadingDialog.CancelCallback() {
			@Override
			public void onCancel() {
				cancelPendingWork();
			}
		});

		loadingDialog.show();
		showDialog(loadingDialog);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result other than RESULT_OK, such as a press of back, is ignored for both request
		// codes.
		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode == 114) {
			// The region and country fields take the returned values even when they are empty;
			// only the flag image and region label keep their previous values when the returned
			// value is unset.
			flag = data.getIntExtra("flag", -1);
			region = data.getStringExtra("region");
			country = data.getStringExtra("country");

			if (this.flag != -1) {
				flagImageView.setBackgroundResource(flag);
			}

			if (!TextUtils.isEmpty(region)) {
				regionTextView.setText(region);
			}
		}

		// Request 115 is the FindActivity result after a successful password change; its extras
		// carry the new password.
		if (requestCode == 115) {
			String password = data.getStringExtra("password");
			String account = data.getStringExtra("account");
			// The phone login keeps the new password when this phone is its saved account.
			AccountSaver.save(this, phone, password);

			// The cache sync runs on its own thread so that finish is not delayed by the network
			// call.
			Thread t = new Thread("sync-cache") {
				@Override
				public void run() {
					final AccountApi api = AccountApi
							.getInstance(getBaseContext());
					api.syncCache();
				};
			};

			t.start();

			// The caller gets the same data FindActivity returned, including the password and
			// account extras.
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case View.NO_ID:

			break;

		case R.id.jar_dialog_customer_service_email:
			ToastUtil.showToast(ForgetPasswordActivity.this,
					R.string.jar_copy_text);
			((ClipboardManager) ForgetPasswordActivity.this
					.getSystemService(Context.CLIPBOARD_SERVICE)).setText(sdkConfig.getServerEmail(ForgetPasswordActivity.this));

			break;
		case R.id.jar_dialog_customer_service_phone:
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sdkConfig.getHotLine(ForgetPasswordActivity.this)));
			phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(phoneIntent);

			break;
		case R.id.jar_dialog_region_flag_more:
		case R.id.jar_dialog_region_flag_more_iv:
		case R.id.jar_dialog_region_flag_more_tv:
			// Any of the three region views opens the picker, and its choice comes back through
			// onActivityResult with request 114.
			Intent intentRegion = new Intent(getBaseContext(),
					RegionActivity.class);
			intentRegion.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intentRegion, 114);
			break;
		case R.id.jar_dialog_forget_password_btn_code:
			// Type 5 sends the code to the stored phone, since the entry field is hidden;
			// otherwise the field's current text is used.
			if (this.type == 5) {
				InputChecker.sendCode(this, codeButton,
						this.region, this.country, phone,
						this.email);
			} else {
				InputChecker.sendCode(this, codeButton,
						this.region, this.country,
						phoneField.getText().toString().trim(), this.email);
			}

			break;
		case R.id.jar_dialog_forget_password_btn_confirm:
			submit();
			break;
		case R.id.jar_dialog_register_phone_fl_return:
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		phone = getIntent().getStringExtra("phone_number");
		region = getIntent().getStringExtra("region_code");
		country = getIntent().getStringExtra("region_country");
		flag = getIntent().getIntExtra("region_flag", -1);
		type = getIntent().getIntExtra("extraType", 0);

		// Country and flag are replaced together whenever either one is missing, so the flag image
		// always matches the country; region is defaulted separately below.
		if (TextUtils.isEmpty(country) || flag == -1) {
			flag = AccountSaver.getDefaultFlag();
			country = AccountSaver.getDefaultCountry();
		}

		if (TextUtils.isEmpty(region)) {
			region = AccountSaver.getDefaultRegion();
		}

		sdkConfig = SDKManager.getInstance(getBaseContext()).getConfig();

		// showDialog must precede bindViews, which looks up views in dialog and needs sdkConfig
		// already set.
		showDialog();
		bindViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog belongs to this activity's window, so it is dismissed when the activity is
		// destroyed.
		dialog.dismiss();
	}
}
