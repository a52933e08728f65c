/* Stand-in for the IBM JSON library (com.ibm.json.java); parsing is handed to Jackson. Objects are maps, arrays are lists, whole numbers come back as Long. */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	public static JSONArray parse(String text) throws IOException {
		return (JSONArray) JSONObject.convert(JSONObject.MAPPER.readValue(text, Object.class));
	}

	public static JSONArray parse(Reader reader) throws IOException {
		return (JSONArray) JSONObject.convert(JSONObject.MAPPER.readValue(reader, Object.class));
	}

	public static JSONArray parse(InputStream in) throws IOException {
		return (JSONArray) JSONObject.convert(JSONObject.MAPPER.readValue(in, Object.class));
	}

	public String toString() {
		try {
			return JSONObject.MAPPER.writeValueAsString(this);
		} catch (IOException e) {
			return super.toString();
		}
	}
}
