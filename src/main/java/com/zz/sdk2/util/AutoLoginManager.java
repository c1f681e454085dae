/*
 * Prefills the login inputs from saved accounts and shows a dialog asking to log in with the
 * stored account. Either the Dialog constructor or init must supply a context first, because
 * bindInputs and createDialog both read it through context(), which prefers the login dialog over
 * the activity. bindInputs stores the account field, and createDialog reads that field first for
 * the name it shows, falling back to the newest saved account. release dismisses an open confirm
 * dialog and clears every reference, so the instance needs init again before reuse.
 */
package com.zz.sdk2.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.zz.sdk2.AccountAdapter;
import com.zz.sdk2.R;
import com.zz.sdk2.entity.AccountEntry;

import java.util.List;

/**
 * Auto-login helper of a login screen, alive from init to release (a live instance is what lets
 * the screen log in by itself). The screen's views sit in the activity, or in a login dialog.
 */
public class AutoLoginManager {

	public interface AutoLoginListener {
		void onConfirm();
	}

	/**
	 * Static, so one value is shared by every instance; written together with autoBackupOption
	 * under the class lock in setAutoBackup.
	 */
	private static boolean autoBackup;
	private static String autoBackupOption;

	private Dialog loginDialog;
	private Activity activity;
	private EditText accountInput;
	private Dialog confirmDialog;

	public AutoLoginManager() {
	}

	public AutoLoginManager(Dialog loginDialog) {
		this.loginDialog = loginDialog;
	}

	/** Switches account backup on (SDKConfig.setAutoBackupAccount); option is the game's value. */
	public static synchronized void setAutoBackup(boolean on, String option) {
		autoBackup = on;
		autoBackupOption = option;
	}

	public void init(Activity activity, Bundle savedInstanceState) {
		this.activity = activity;
	}

	public void release() {
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
		confirmDialog = null;
		accountInput = null;
		loginDialog = null;
		activity = null;
	}

	/**
	 * Null when no login dialog was given and init has not run, or after release.
	 */
	private Context context() {
		return loginDialog != null ? loginDialog.getContext() : activity;
	}

	/**
	 * Fills the inputs with the newest saved account, and gives an auto-complete account field the
	 * saved accounts as suggestions (a pick fills the password too).
	 */
	public void bindInputs(EditText account, final EditText password) {
		this.accountInput = account;
		List<AccountEntry> saved = AccountApi.getSavedAccounts(context());
		// With no saved accounts the inputs keep their text and get no suggestions, but
		// accountInput is already stored for createDialog.
		if (saved == null || saved.isEmpty()) {
			return;
		}
		// Index 0 is taken as the newest account, the same entry createDialog falls back to.
		account.setText(saved.get(0).account);
		password.setText(saved.get(0).password);
		if (account instanceof AutoCompleteTextView) {
			final AccountAdapter adapter = new AccountAdapter(context(), saved);
			AutoCompleteTextView auto = (AutoCompleteTextView) account;
			auto.setAdapter(adapter);
			auto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The adapter holds the same saved list, so the picked position gives the
					// password of the suggestion the user chose.
					password.setText(adapter.getPassword(position));
				}
			});
		}
	}

	/** Shows and returns a dialog asking to log in with the stored account; OK calls onConfirm. */
	public Dialog createDialog(final AutoLoginListener listener) {
		// A name the user typed wins over the saved one; trim makes a field of spaces count as
		// empty.
		String name = accountInput != null ? accountInput.getText().toString().trim() : null;
		if (TextUtils.isEmpty(name)) {
			List<AccountEntry> saved = AccountApi.getSavedAccounts(context());
			// With nothing typed and no saved account, the message is formatted with an empty
			// name.
			name = saved == null || saved.isEmpty() ? "" : saved.get(0).account;
		}
		Context ctx = context();
		// Kept in a field so release can dismiss it if it is still showing; the Cancel button only
		// closes it.
		confirmDialog = new AlertDialog.Builder(ctx)
				.setMessage(ctx.getString(R.string.com_zzsdk2_auto_login_confirm, name))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onConfirm();
					}
				})
				.setNegativeButton(R.string.jar_cancel, null)
				.create();
		confirmDialog.show();
		return confirmDialog;
	}
}
