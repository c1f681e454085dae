/*
 * Contract for objects that fill their own fields from a JSON object.
 */
package com.zz.sdk2.util;

import org.json.JSONObject;

public interface JsonParsable {
	void parseJson(JSONObject json);
}
