// Stand-in for Google Play services Analytics (not served by any registry), written from the
// app's callers: builds an event hit as a parameter map.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> parametri = new LinkedHashMap<String, String>();

		public EventBuilder() {
			parametri.put("&t", "event");
		}

		public EventBuilder setCategory(String categoria) {
			parametri.put("&ec", categoria);
			return this;
		}

		public EventBuilder setAction(String azione) {
			parametri.put("&ea", azione);
			return this;
		}

		public EventBuilder setLabel(String etichetta) {
			parametri.put("&el", etichetta);
			return this;
		}

		public EventBuilder setValue(long valore) {
			parametri.put("&ev", Long.toString(valore));
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(parametri);
		}
	}
}
