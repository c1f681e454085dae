/*
 * Lets a running purchase process take an activity result; returning true means it consumed the
 * result.
 */
package com.zz.sdk2;

import android.content.Intent;

/**
 * Receives an activity result on behalf of a running purchase process. Returning true consumes it.
 */
public interface ActivityHandle {
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
