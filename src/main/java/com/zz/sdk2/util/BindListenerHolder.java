/*
 * Keeps the game's bind listener and the latest phone and e-mail bind states as static fields, all
 * guarded by the class lock. notifyLogin and setBindState update the states as a login or the bind
 * flow reports them. notifyResult updates the phone state and sends both states, with a success
 * status, to the listener.
 */
package com.zz.sdk2.util;

import android.content.Intent;

import com.zz.sdk2.SDKManager;
import com.zz.sdk2.result.AccountLoginResult;

/**
 * The game's bind-state listener (SDKManager.setOnBindStateListener) and the bind states of the
 * account last logged in: phone (K_STATE_TEL) and e-mail (K_STATE_EMAIL), 1 = bound.
 */
public class BindListenerHolder {
	private static SDKManager.IBaseListener listener;
	private static int stateTel;
	private static int stateEmail;

	public static synchronized void setListener(SDKManager.IBaseListener l) {
		listener = l;
	}

	/** Records the bind states a login reported. */
	public static synchronized void notifyLogin(AccountLoginResult result) {
		stateTel = result.stateTel;
		stateEmail = result.stateEmail;
	}

	/**
	 * Records the states read from the server before the bind flow opens: mobile 1 = a phone is
	 * bound. pw (1 = the account has a password) has no listener key and is not kept.
	 */
	public static synchronized void setBindState(int pw, int mobile) {
		stateTel = mobile;
	}

	/** A bind finished: stateTel is the new phone state (1 after a phone bind). Tells the listener. */
	public static void notifyResult(int stateTel) {
		SDKManager.IBaseListener l;
		Intent data = new Intent();
		// The Intent is filled under the lock, so the phone and e-mail pair it carries is
		// consistent; the listener is then called outside the lock.
		synchronized (BindListenerHolder.class) {
			BindListenerHolder.stateTel = stateTel;
			l = listener;
			data.putExtra(SDKManager.IBaseListener.K_STATE, SDKManager.IBaseListener.V_STATE_SUCCESS);
			data.putExtra(SDKManager.IBaseListener.K_STATE_TEL, stateTel);
			data.putExtra(SDKManager.IBaseListener.K_STATE_EMAIL, stateEmail);
		}
		// With no listener set, the new phone state is still recorded for the next result.
		if (l != null) {
			l.onResult(data);
		}
	}
}
