// Stand-in for the vendored com.xmltojson library (not served by any registry), written from the
// app's callers: converts an XML document to JSONObjects with the JDK's DOM parser.
package com.xmltojson;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The result holds the root element under its own name. An element becomes a JSONObject keyed by
 * its attributes and child element names (repeated names give a JSONArray); an element with only
 * text becomes that text, and an empty one "". Text beside children or attributes goes under
 * "content". Text that reads back unchanged as a number becomes Integer, Long or Double.
 */
public class XML {

	public static JSONObject toJSONObject(String xml) {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setCoalescing(true);
			String testo = xml.trim();
			if (testo.startsWith("\uFEFF"))
				testo = testo.substring(1).trim();
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler()); // errors are thrown, not printed
			doc = builder.parse(new InputSource(new StringReader(testo)));
		} catch (Exception e) {
			throw new JSONException("XML non leggibile: " + e.getMessage(), e);
		}
		JSONObject radice = new JSONObject();
		Element root = doc.getDocumentElement();
		radice.accumula(root.getTagName(), valoreDi(root));
		return radice;
	}

	private static Object valoreDi(Element elemento) {
		JSONObject obj = new JSONObject();
		NamedNodeMap attributi = elemento.getAttributes();
		for (int i = 0; i < attributi.getLength(); i++) {
			Node a = attributi.item(i);
			obj.accumula(a.getNodeName(), numeroOTesto(a.getNodeValue()));
		}
		StringBuilder testo = new StringBuilder();
		NodeList figli = elemento.getChildNodes();
		for (int i = 0; i < figli.getLength(); i++) {
			Node n = figli.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
				obj.accumula(n.getNodeName(), valoreDi((Element) n));
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				testo.append(n.getNodeValue());
		}
		String t = testo.toString().trim();
		if (obj.length() == 0)
			return numeroOTesto(t);
		if (t.length() > 0)
			obj.accumula("content", numeroOTesto(t));
		return obj;
	}

	/** Only text that String.valueOf gives back unchanged becomes a number ("007" stays text). */
	private static Object numeroOTesto(String s) {
		if (s.length() == 0 || !(Character.isDigit(s.charAt(0)) || s.charAt(0) == '-'))
			return s;
		try {
			Object n;
			if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
				n = Double.valueOf(s);
			} else {
				long l = Long.parseLong(s);
				n = (l == (int) l) ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
			}
			return String.valueOf(n).equals(s) ? n : s;
		} catch (NumberFormatException e) {
			return s;
		}
	}
}
