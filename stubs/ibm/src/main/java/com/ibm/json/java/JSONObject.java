/* Stand-in for the IBM JSON library (com.ibm.json.java); parsing is handed to Jackson. Objects are maps, arrays are lists, whole numbers come back as Long. */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONObject extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
	static final ObjectMapper MAPPER = new ObjectMapper();

	public static JSONObject parse(String text) throws IOException {
		return (JSONObject) convert(MAPPER.readValue(text, Object.class));
	}

	public static JSONObject parse(Reader reader) throws IOException {
		return (JSONObject) convert(MAPPER.readValue(reader, Object.class));
	}

	public static JSONObject parse(InputStream in) throws IOException {
		return (JSONObject) convert(MAPPER.readValue(in, Object.class));
	}

	static Object convert(Object value) throws IOException {
		if (value instanceof Map) {
			JSONObject object = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				object.put(String.valueOf(e.getKey()), convert(e.getValue()));
			}
			return object;
		}
		if (value instanceof List) {
			JSONArray array = new JSONArray();
			for (Object item : (List<?>) value) {
				array.add(convert(item));
			}
			return array;
		}
		if (value instanceof Integer || value instanceof Short) {
			return ((Number) value).longValue();
		}
		return value;
	}

	public String toString() {
		try {
			return MAPPER.writeValueAsString(this);
		} catch (IOException e) {
			return super.toString();
		}
	}
}
