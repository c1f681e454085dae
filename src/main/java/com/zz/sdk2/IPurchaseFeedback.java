/*
 * Supplies purchase feedback data as a raw HashMap through genData.
 */
package com.zz.sdk2;

import java.util.HashMap;

public interface IPurchaseFeedback {
	HashMap genData();
}
