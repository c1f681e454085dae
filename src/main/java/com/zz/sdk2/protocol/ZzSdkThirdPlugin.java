/*
 * Contract for a plugin set up with a Context and configuration, returning a boolean.
 */
package com.zz.sdk2.protocol;

import android.content.Context;

import com.zz.sdk2.ThirdPlugin;

public interface ZzSdkThirdPlugin {

	boolean init(Context ctx, ThirdPlugin.CONFIG config);
	
}
