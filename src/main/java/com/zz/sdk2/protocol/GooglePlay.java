/*
 * Groups a nested contract for setup with a Context, validity checks, payment and login.
 */
package com.zz.sdk2.protocol;

import android.content.Context;

public class GooglePlay {

    public static interface Holder
    {
    	boolean init(Context ctx);
    	boolean Pay();
    	boolean Login();
    	boolean isValid(Context ctx);
    }
}
