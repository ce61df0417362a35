// Stand-in for the vendored com.xmltojson library (not served by any registry), written from the
// app's callers: one XML element as a map from child element and attribute names to their
// values (String, Integer, Long, Double, JSONObject or JSONArray).
package com.xmltojson;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class JSONObject {

	private final LinkedHashMap<String, Object> mappa = new LinkedHashMap<String, Object>();

	/** A second value under the same key turns the entry into a JSONArray. */
	void accumula(String chiave, Object valore) {
		Object vecchio = mappa.get(chiave);
		if (vecchio == null) {
			mappa.put(chiave, valore);
		} else if (vecchio instanceof JSONArray) {
			((JSONArray) vecchio).add(valore);
		} else {
			JSONArray lista = new JSONArray();
			lista.add(vecchio);
			lista.add(valore);
			mappa.put(chiave, lista);
		}
	}

	/** Throws JSONException when the key is missing. */
	public Object get(String chiave) {
		Object valore = mappa.get(chiave);
		if (valore == null)
			throw new JSONException("JSONObject[\"" + chiave + "\"] not found.");
		return valore;
	}

	public JSONObject getJSONObject(String chiave) {
		Object valore = get(chiave);
		if (!(valore instanceof JSONObject))
			throw new JSONException("JSONObject[\"" + chiave + "\"] is not a JSONObject.");
		return (JSONObject) valore;
	}

	public boolean has(String chiave) {
		return mappa.containsKey(chiave);
	}

	public Iterator<String> keys() {
		return mappa.keySet().iterator();
	}

	public Set<String> keySet() {
		return mappa.keySet();
	}

	public int length() {
		return mappa.size();
	}

	@Override
	public String toString() {
		return mappa.toString();
	}
}
