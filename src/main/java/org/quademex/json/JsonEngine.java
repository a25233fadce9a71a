/*
 * Reads and writes JSON through one Jackson ObjectMapper held by the instance, turning its checked
 * failures into unchecked exceptions.
 */
package org.quademex.json;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 读写，基于 Jackson
 * 
 */
public class JsonEngine {

	private final ObjectMapper mapper = new ObjectMapper();

	public <T> T readObject(String json, Class<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (Exception e) {
			// The exception message includes the whole input text.
			throw new IllegalArgumentException("Can not read json: " + json, e);
		}
	}

	public String writeJson(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (Exception e) {
			throw new IllegalStateException("Can not write json", e);
		}
	}

}
