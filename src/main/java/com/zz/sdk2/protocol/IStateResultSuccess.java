/*
 * Single no-argument callback that signals a successful result.
 */
package com.zz.sdk2.protocol;

public interface IStateResultSuccess {

	public void onResultSuccess();
}
