/*
 * Dialog helpers: a loading dialog that survives a failed show, and a way to keep an AlertDialog
 * open after a button press.
 */
package com.zz.sdk2.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zz.sdk2.R;

import java.lang.reflect.Field;

public class DialogHelper {

	/** Shows a loading dialog with the default "loading" text; see the 3-argument form. */
	public static Dialog createLoadingDialog(Context ctx, DialogInterface.OnCancelListener l) {
		return createLoadingDialog(ctx, l, ctx.getString(R.string.jar_loading_tip));
	}

	/**
	 * Shows and returns a loading dialog; Back cancels it and fires l (may be null). Returns null
	 * when it cannot be shown (e.g. the activity is already gone).
	 */
	@SuppressWarnings("deprecation")
	public static Dialog createLoadingDialog(Context ctx, DialogInterface.OnCancelListener l, String message) {
		ProgressDialog d = new ProgressDialog(ctx);
		d.setIndeterminate(true);
		d.setMessage(message);
		// Touches outside do not cancel it; Back still does, and that is when l runs.
		d.setCanceledOnTouchOutside(false);
		d.setOnCancelListener(l);
		try {
			d.show();
		} catch (RuntimeException e) {
			Logger.e(e);
			return null;
		}
		return d;
	}

	/**
	 * Called in an AlertDialog button handler: false keeps the dialog open after the button, true
	 * lets it close. Works by setting Dialog.mShowing, which the automatic dismiss checks.
	 */
	public static void setClosable(DialogInterface dialog, boolean closable) {
		try {
			// The field is private to the framework and is reached by reflection; if it is missing
			// or not accessible, the error is logged and the dialog closes as usual.
			Field f = Dialog.class.getDeclaredField("mShowing");
			f.setAccessible(true);
			f.set(dialog, closable);
		} catch (Exception e) {
			Logger.e(e);
		}
	}
}
