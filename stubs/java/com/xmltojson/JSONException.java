// Stand-in for the vendored com.xmltojson library (not served by any registry), written from the
// app's callers: the error of the XML-to-JSON conversion and of a missing key. Unchecked.
package com.xmltojson;

public class JSONException extends RuntimeException {

	public JSONException(String messaggio) {
		super(messaggio);
	}

	public JSONException(String messaggio, Throwable causa) {
		super(messaggio, causa);
	}
}
