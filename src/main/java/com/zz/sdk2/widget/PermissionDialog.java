/*
 * Builds and shows a titled alert whose single OK button only dismisses it, and returns the dialog
 * so the caller can close or watch it.
 */
package com.zz.sdk2.widget;

import android.app.Activity;
import android.app.AlertDialog;

import com.zz.sdk2.R;

/**
 * Tells the player which permissions the SDK uses and why (shown when the game starts the login
 * with needPermit).
 */
public class PermissionDialog {

	public static AlertDialog show(Activity activity) {
		AlertDialog d = new AlertDialog.Builder(activity)
				.setTitle(R.string.com_zzsdk2_permission_title)
				.setMessage(R.string.com_zzsdk2_permission_msg)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		d.show();
		return d;
	}
}
