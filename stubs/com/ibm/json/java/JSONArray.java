/*
 * Stand-in for the JSON array type of the JSON library that the hosting framework ships; only the
 * members the project calls. Parsing is handed to json-simple.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.ArrayList;

import org.json.simple.JSONValue;

@SuppressWarnings({ "rawtypes", "serial" })
public class JSONArray extends ArrayList {

	public static JSONArray parse(String text) throws IOException {
		return (JSONArray) JSONObject.parseAny(text);
	}

	@Override
	public String toString() {
		return JSONValue.toJSONString(this);
	}
}
