package com.pellaTia.apptc20.social;

import android.content.Context;

import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.w3c.dom.Node;

/**
 * The chat messages of the logged-in user, kept in memory as the server's message list
 * (RICEVI_MESSAGGI) gives them; pulisci empties it at logout.
 */
public class GestoreMessaggi {

	// message id -> {_EMAIL_MITTENTE, _EMAIL_DESTINATARIO, _TESTO, _D_INVIO}, in the server's order
	private static final LinkedHashMap<String, String[]> messaggi = new LinkedHashMap<String, String[]>();

	public static GestoreMessaggi getNewInstance(Context context) {
		return new GestoreMessaggi();
	}

	/**
	 * Adds the items of a message list, replacing those with the same id.
	 */
	public void aggiungi(File file) throws Exception {
		WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(file));
		synchronized (messaggi) {
			for (int i = 0; i < parser.getItemsLength(); i++) {
				Node n = parser.getItems().item(i);
				messaggi.put(parser.getItemId(n), new String[] { testo(parser, n, "_EMAIL_MITTENTE"),
						testo(parser, n, "_EMAIL_DESTINATARIO"), testo(parser, n, "_TESTO"), testo(parser, n, "_D_INVIO") });
			}
		}
	}

	/**
	 * The messages sent to or received from mail, in order.
	 */
	public ArrayList<String[]> getConversazione(String mail) {
		ArrayList<String[]> conversazione = new ArrayList<String[]>();
		synchronized (messaggi) {
			for (String[] m : messaggi.values()) {
				if (mail.equalsIgnoreCase(m[0]) || mail.equalsIgnoreCase(m[1])) {
					conversazione.add(m);
				}
			}
		}
		return conversazione;
	}

	public void pulisci() {
		synchronized (messaggi) {
			messaggi.clear();
		}
	}

	private static String testo(WauXMLDomParser parser, Node item, String campo) {
		Node n = parser.getChildWithName(item, campo);
		return n != null ? n.getTextContent() : "";
	}
}
