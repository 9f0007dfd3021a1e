/*
 * Replacement for the maker's JSON library, which cannot be had: a JSON object kept in a file.
 * Parsing and writing JSON text hand on to org.json.
 */
package it.cynotix.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * Named strings kept in a JSON file: the file is read when it exists, and written on each set.
 */
public class JSonPersist {
	private final Path path;
	private final JSONObject json;

	private JSonPersist(Path path, JSONObject json) {
		this.path = path;
		this.json = json;
	}

	public static JSonPersist create(Path path) {
		try {
			JSONObject json = Files.exists(path) ? new JSONObject(Files.readString(path, StandardCharsets.UTF_8)) : new JSONObject();
			return new JSonPersist(path, json);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Null when the name was never set.
	 */
	public synchronized String getString(String name) {
		return json.optString(name, null);
	}

	public synchronized void setString(String name, String value) {
		json.put(name, value);
		try {
			Files.writeString(path, json.toString(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
