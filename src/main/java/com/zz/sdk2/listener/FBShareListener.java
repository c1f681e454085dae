/*
 * Reports the outcome of a Facebook share as a success with its post id, a cancel or an error
 * message.
 */
package com.zz.sdk2.listener;

/**
 * Outcome of a Facebook share started through SDKManager.openFBShareLink/Photo/Video. Called on
 * the main thread.
 */
public interface FBShareListener {
	void onSuccess(String postId);

	void onCancel();

	void onError(String message);
}
