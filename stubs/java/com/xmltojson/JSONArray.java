// Stand-in for the vendored com.xmltojson library (not served by any registry), written from the
// app's callers: the values of repeated XML elements with the same name, in document order.
package com.xmltojson;

import java.util.ArrayList;

public class JSONArray {

	private final ArrayList<Object> valori = new ArrayList<Object>();

	void add(Object valore) {
		valori.add(valore);
	}

	public int length() {
		return valori.size();
	}

	public Object get(int indice) {
		if (indice < 0 || indice >= valori.size())
			throw new JSONException("JSONArray[" + indice + "] not found.");
		return valori.get(indice);
	}

	@Override
	public String toString() {
		return valori.toString();
	}
}
