/*
 * Replacement for the maker's JSON library, which cannot be had: walks a tree.
 * Parsing and writing JSON text hand on to org.json.
 */
package it.cynotix.json;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSonExplorer {

	/**
	 * Hands each object of the array to the consumer, in order; other elements are passed over.
	 */
	public static void forEachObj(JSonArray array, Consumer<JSonObj> consumer) {
		for (Object raw : (JSONArray) array.raw()) {
			if (raw instanceof JSONObject o) {
				consumer.accept(new JSonObj(o));
			}
		}
	}
}
