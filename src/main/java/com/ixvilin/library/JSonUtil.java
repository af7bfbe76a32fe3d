package com.ixvilin.library;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads a member of a JSON object, or the default when it is absent or of another type. */
public class JSonUtil
{
	public static int getInt(final JSONObject json, final String name, final int def)
	{
		return json.optInt(name, def);
	}

	public static String getString(final JSONObject json, final String name, final String def)
	{
		// A number member comes back as its text rather than as the default.
		return json.optString(name, def);
	}

	/** Answers null when the member is absent. */
	public static JSONArray getArray(final JSONObject json, final String name)
	{
		return json.optJSONArray(name);
	}
}
