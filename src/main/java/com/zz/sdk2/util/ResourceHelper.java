/*
 * Finds a resource by name and type in the context's own package through getIdentifier.
 */
package com.zz.sdk2.util;

import android.content.Context;
import android.content.res.Resources;

public class ResourceHelper {
	/**
	 * Maps an SDK resource id to the id of the same name and type in the host app's package (where
	 * the SDK's resources are merged under other ids); returns id unchanged when it has no such
	 * name there.
	 */
	public static int resolve(Context ctx, int id) {
		try {
			Resources res = ctx.getResources();
			int v = res.getIdentifier(res.getResourceEntryName(id), res.getResourceTypeName(id),
					ctx.getPackageName());
			if (v != 0) {
				return v;
			}
		} catch (Resources.NotFoundException e) {
			// getResourceEntryName throws for an id these resources don't know; the id is then
			// logged and returned as given.
			Logger.d("resource not found: " + id);
		}
		return id;
	}
}
