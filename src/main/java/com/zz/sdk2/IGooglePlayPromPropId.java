/*
 * Receives the product id of the player's Google Play promotion, which is null when there is none.
 */
package com.zz.sdk2;

/** Receives the product id of the player's Google Play promotion (null when there is none). */
public interface IGooglePlayPromPropId {
	void onResult(String propId);
}
