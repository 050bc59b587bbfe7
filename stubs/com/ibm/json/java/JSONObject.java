/*
 * Stand-in for the JSON object type of the JSON library that the hosting framework ships; only the
 * members the project calls. Parsing is handed to json-simple.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings({ "rawtypes", "serial" })
public class JSONObject extends HashMap {

	static final ContainerFactory FACTORY = new ContainerFactory() {
		public Map createObjectContainer() {
			return new JSONObject();
		}

		public List creatArrayContainer() {
			return new JSONArray();
		}
	};

	/** Parses JSON text; whole numbers come back as Long. */
	static Object parseAny(String text) throws IOException {
		try {
			return new JSONParser().parse(text, FACTORY);
		} catch (ParseException | RuntimeException e) {
			throw new IOException("Not valid JSON: " + text, e);
		}
	}

	public static JSONObject parse(String text) throws IOException {
		return (JSONObject) parseAny(text);
	}

	@Override
	public String toString() {
		return JSONValue.toJSONString(this);
	}
}
