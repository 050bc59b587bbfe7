package com.ibm.tsm.command;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the JSON of command results: select rows come as [{"items":[{COLUMN: value, ...}]}].
 */
public class JSONUtils {

	/** The rows of a select result, or null when the text holds none. */
	public static JSONArray getFirstItemsArray(String json) {
		try {
			JSONArray array = json == null ? null : JSONArray.parse(json);
			return array == null || array.isEmpty() ? null : (JSONArray) ((JSONObject) array.get(0)).get("items");
		} catch (IOException | ClassCastException e) {
			return null;
		}
	}

	/** The first row of the first result, or an empty object when there is none. */
	public static JSONObject getFirstObjectFromItemsArray(TSMCommandResults results) {
		JSONArray items = getFirstItemsArray(results.getFirstResultAsString());
		return items == null || items.isEmpty() ? new JSONObject() : (JSONObject) items.get(0);
	}

	/** The named attribute of each object of the array. */
	@SuppressWarnings("unchecked")
	public static <T> T[] pluckAttribute(Class<T> type, JSONArray array, String name) {
		T[] values = (T[]) Array.newInstance(type, array.size());
		for (int i = 0; i < values.length; i++) {
			values[i] = type.cast(((JSONObject) array.get(i)).get(name));
		}
		return values;
	}

	@SuppressWarnings("unchecked")
	public static JSONArray createArray(Object... values) {
		JSONArray array = new JSONArray();
		array.addAll(Arrays.asList(values));
		return array;
	}

	/** The server messages of a result list, each as a {"n", "msg"} object; other results are left out. */
	public static List<JSONObject> removeMsgMark(String[] resultList) {
		List<JSONObject> messages = new ArrayList<>();
		for (String result : resultList) {
			try {
				if (result != null && result.startsWith("{")) {
					JSONObject msg = JSONObject.parse(result);
					if (msg.containsKey("n")) {
						messages.add(msg);
					}
				}
			} catch (IOException e) {
				// not a message
			}
		}
		return messages;
	}
}
