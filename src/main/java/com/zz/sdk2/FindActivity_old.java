/*
 * Shows a plain screen with the support email address taken from the SDK config, plus a back
 * button that finishes the activity.
 */
package com.zz.sdk2;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class FindActivity_old extends BaseActivity {
	private SDKConfig sdkConfig;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final int id = v.getId();
			// Views without an id are ignored.
			if (id == View.NO_ID) {

			} else if (id == R.id.com_zzsdk2_bt_title_back) {
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sdkConfig = SDKManager.getInstance(getBaseContext()).getConfig();

		setContentView(R.layout.com_zzsdk2_find);

		initViews();
	}

	/**
	 * The email is read through the base context; the back button's listener finishes this screen.
	 */
	private void initViews() {
		Context ctx = getBaseContext();
		((TextView) findViewById(R.id.com_zzsdk2_tv_server_email))
				.setText(sdkConfig.getServerEmail(ctx));

		findViewById(R.id.com_zzsdk2_bt_title_back).setOnClickListener(
				clickListener);
	}
}
