/*
 * Parses an XML stream into a DOM and exposes a list of item nodes to a set of filter and sort
 * routines; the list holds either every descendant with a given tag or the root element's direct
 * children. Each item is identified by the text of its first attribute. Each filter writes the ids
 * that pass into filteredItems, and sort() then orders either those ids or all items by the text
 * of chosen child fields into sortedItems. Constructors run filtering before sorting, so a sort
 * sees only filtered ids. After the setters change the criteria, the caller must run the matching
 * filter method and sort() again.
 */
package com.pellaTia.apptc20.xml;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WauXMLDomParser {
	protected Document dom;
	/**
	 * Values that filter(), filterIn(), filterInChild() and filterFieldContains() compare against.
	 * Constructors and setFilter(String,String) clear it and store a single value, which may be
	 * null.
	 */
	protected Set<String> filterValue = new HashSet<String>();
	protected String filterField;
	/**
	 * Child tag names whose text forms each item's sort key, in priority order; null makes sort()
	 * and sortHtml() do nothing.
	 */
	protected String[] sortingFields;
	/**
	 * Ids of the items that passed the last filter, in items order. Null means no filter has run,
	 * and sort(), getItemsLength() and getItemIdByFilteredIndex() then use the whole items list.
	 */
	public ArrayList<String> filteredItems;

	public String getFilterField() {
		return filterField;
	}

	public Set<String> getFilterValue() {
		return filterValue;
	}

	/**
	 * Tag name fixed at construction; null selects the root element's direct children instead of a
	 * tag search.
	 */
	protected final String ITEM_NAME;

	/**
	 * Maps each item id to its sort-key array, ordered by ValueComparator; sort() and sortHtml()
	 * replace the whole map on each call.
	 */
	protected TreeMap<String, String[]> sortedItems;

	public WauXMLDomParser(InputStream is) throws ParserConfigurationException,
			SAXException, IOException {
		this(is, null);
	}

	public WauXMLDomParser(InputStream is, String itemName)
			throws ParserConfigurationException, SAXException, IOException {
		this(is, itemName, null, null);
	}

	public WauXMLDomParser(InputStream is, String itemName,
			String filterField, String filterValue)
			throws ParserConfigurationException, SAXException, IOException {
		this(is, itemName, null, filterField, filterValue);
	}

	public WauXMLDomParser(String[] sortingField, InputStream is)
			throws ParserConfigurationException, SAXException, IOException {
		this(is, null, sortingField, null, null);
	}

	public WauXMLDomParser(String[] sortingField, InputStream is,
			boolean ordineInverso)
			throws ParserConfigurationException, SAXException, IOException {
		this(is, null, sortingField, null, null);
		// sort() has already run inside this(...) with the default order, so it runs again with
		// the flag set.
		this.ordineInverso = ordineInverso;
		sort();
	}

	public WauXMLDomParser(String[] sortingField, InputStream is,
			String filterField, String filterValue)
			throws ParserConfigurationException, SAXException, IOException {
		this(is, null, sortingField, filterField, filterValue);
	}

	public WauXMLDomParser(InputStream is, String itemName,
			String[] sortingFields, String filterField, String filterValue)
			throws ParserConfigurationException, SAXException, IOException {
		ITEM_NAME = itemName;

		this.sortingFields = sortingFields;
		this.filterField = filterField;
		// The set is cleared and then given the single value, even when that value is null.
		this.filterValue.clear();
		this.filterValue.add(filterValue);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// niente entità esterne; non tutti i parser supportano queste feature
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
		// Coalescing merges CDATA sections into the adjacent text, so getTextContent() on a field
		// returns one joined string.
		dbf.setCoalescing(true);
		dbf.setExpandEntityReferences(true);
		dom = dbf.newDocumentBuilder().parse(is);

		// getElementsByTagName matches descendants with that tag at any depth, in document order.
		// The child-node branch also keeps whitespace text nodes between elements, which sort()
		// and getItem() skip.
		if (ITEM_NAME != null) {
			items = dom.getDocumentElement().getElementsByTagName(ITEM_NAME);
		} else {
			items = dom.getDocumentElement().getChildNodes();
		}

		// Filtering runs before sorting so that sort() orders only the ids in filteredItems.
		if (filterField != null && filterValue != null) {
			filter();
		}
		if (this.sortingFields != null) {
			sort();
		}
	}

	public WauXMLDomParser(NodeList items, String[] sortingFields,
			String filterField, String filterValue) {
		ITEM_NAME = null;

		this.sortingFields = sortingFields;
		this.filterField = filterField;
		this.filterValue.clear();
		this.filterValue.add(filterValue);
		this.items = items;

		// this.filterValue is the set, which exists from construction, so here filter() runs
		// whenever filterField is set.
		if (this.filterField != null && this.filterValue != null) {
			filter();
		}
		if (this.sortingFields != null) {
			sort();
		}
	}

	/**
	 * Keeps only the items that match every field/value pair. filterField and filterValue stay at
	 * their defaults here.
	 */
	public WauXMLDomParser(NodeList items, String[] sortingFields,
			ArrayList<String> filterField, ArrayList<String> filterValue)
			throws ParserConfigurationException, SAXException, IOException {
		ITEM_NAME = null;

		this.sortingFields = sortingFields;
		this.items = items;

		if (filterField != null && filterValue != null) {
			this.filterList(filterField, filterValue);
		}

		if (this.sortingFields != null) {
			sort();
		}
	}

	public WauXMLDomParser(InputStream is, String filterField, String filterValue)
			throws ParserConfigurationException, SAXException, IOException {
		this(is, null, null, filterField, filterValue);
	}
	
	/**
	 * Only stores the criteria. No filter runs until a filter method is called, and until then
	 * filteredItems keeps its previous contents.
	 */
	public void setFilter(String field, Set<String> values) {
		this.filterField = field;
		this.filterValue.clear();
		this.filterValue.addAll(values);
	}
	
	public void setFilter(String field, String value) {
		this.filterField = field;
		this.filterValue.clear();
		this.filterValue.add(value);
	}

	/**
	 * sortedItems stays as it was until sort() or sortHtml() is called again.
	 */
	public void setSortingFields(String[] sortingFields) {
		this.sortingFields = sortingFields;
	}

	public String[] getSortingFields() {
		return sortingFields;
	}

	/**
	 * Holds either the list from getElementsByTagName or the root's child nodes. DOM node lists
	 * are live, so edits to the document change their length and contents.
	 */
	public NodeList items;

	/**
	 * Keeps the items whose first child named filterField has text equal to one of the filterValue
	 * entries. The whole text is compared with no trimming, so "Roma " does not match "Roma".
	 * Items lacking the field are dropped.
	 */
	public void filter() {
		filteredItems = new ArrayList<String>();
		for (int i = 0; i < items.getLength(); i++) {
			Node tmp = getChildWithName(items.item(i), filterField);
			if (tmp != null) {
				String daConfrontare = getChildWithName(items.item(i),
						filterField).getTextContent();
				if (filterValue.contains(daConfrontare)) {
					filteredItems.add(getItemId(items.item(i)));
				}
			}
		}
	}

	/**
	 * Combines index-aligned pairs with AND: the j-th field must exist, and its text with CR and
	 * LF removed must equal the j-th value. For example, a field text "Roma" followed by a newline
	 * matches "Roma", but " Roma" does not. An empty field list lets every item pass.
	 */
	public void filterList(ArrayList<String> listaCampi,
			ArrayList<String> listaValori) {
		filteredItems = new ArrayList<String>();
		for (int i = 0; i < items.getLength(); i++) {
			boolean vaBene = true;

			for (int j = 0; j < listaCampi.size(); j++) {
				Node tmp = getChildWithName(items.item(i), listaCampi.get(j));
				if (tmp != null) {

					String daConfrontare = tmp.getTextContent().replace("\n",
							"").replace("\r", "");
					if (!daConfrontare.equals(listaValori.get(j))) {
						vaBene = false;
						break;
					}
				} else {
					vaBene = false;
					break;
				}
			}
			if (vaBene) {
				filteredItems.add(getItemId(items.item(i)));
			}

		}
	}

	/**
	 * Treats the field text as a list split on separator, which String.split reads as a regular
	 * expression, so "|" must be escaped. The item is kept only if each filter value is one of the
	 * pieces. With text "a,b,c" and separator ",", the values {a, c} keep it and {a, d} drop it.
	 * An empty filter set keeps every item that has the field.
	 */
	public void filterIn(String separator) {
		filteredItems = new ArrayList<String>();
		for (int i = 0; i < items.getLength(); i++) {
			Node tmp = getChildWithName(items.item(i), filterField);
			if (tmp != null) {
				String daConfrontare = getChildWithName(items.item(i),
						filterField).getTextContent();
				ArrayList<String> elementi = new ArrayList<String>(
						Arrays.asList(daConfrontare.split(separator)));
				boolean ok = true;
				for (String filtro : filterValue) {
					if (!elementi.contains(filtro)) {
						ok = false;
						break;
					}
				}
				if (ok)
					filteredItems.add(getItemId(items.item(i)));

			}
		}
	}

	// cerca nei figli dei nodi
	public Boolean filterInChild(NodeList lista) {
		// Called with null, it scans items and adds an item when its own field matches. It also
		// adds the item when one of its direct children named item matches, which the recursive
		// call checks on a filtered deep copy of those children. With a non-null list, nothing is
		// added and no deeper level is searched; the call only reports whether any child matched
		// that was not already listed. filteredItems is not reset, so repeated calls add to it.
		boolean found = false;
		if (filteredItems == null)
			filteredItems = new ArrayList<String>();
		int l = 0;
		if (lista == null) {
			l = items.getLength();
		} else {
			l = lista.getLength();
		}

		for (int i = 0; i < l; i++) {
			Node inEsame;
			if (lista == null) {
				inEsame = items.item(i);
			} else {
				inEsame = lista.item(i);
			}
			Node tmp = getChildWithName(inEsame, filterField);
			if (tmp != null) {
				String daConfrontare = getChildWithName(inEsame, filterField)
						.getTextContent();
				// The contains check stops an id from being added twice when the method runs again
				// on the same list.
				if (filterValue.contains(daConfrontare)
						&& !filteredItems.contains(getItemId(inEsame))) {
					if (lista == null)
						filteredItems.add(getItemId(inEsame));
					found = true;
				}
			}
			if (!filteredItems.contains(getItemId(inEsame)) && lista == null) {
				NodeList figli = getAllChildsWithName(inEsame, "item");
				if (filterInChild(figli)) {
					filteredItems.add(getItemId(inEsame));
					found = true;
				}
			}
		}
		return found;
	}

	@SuppressLint("DefaultLocale")
	public void filterFieldContains() {
		String valore;
		filteredItems = new ArrayList<String>();
		// The labeled continue moves to the next item after the first matching value, so each item
		// is added at most once. Matching is a case-insensitive substring test in the default
		// locale: a text "Via Roma 5" with the filter "roma" is kept.
		nextnextitem: for (int i = 0; i < items.getLength(); i++) {
			Node tmp = getChildWithName(items.item(i), filterField);
			if (tmp != null) {
				String daConfrontare = getChildWithName(items.item(i),
						filterField).getTextContent();
				Iterator<String> iterator = filterValue.iterator();
				while (iterator.hasNext()) {
					valore = iterator.next();

					if (daConfrontare.toLowerCase().contains(
							valore.toLowerCase())) {
						filteredItems.add(getItemId(items.item(i)));
						continue nextnextitem;
					}
				}

			}
		}
	}

	/**
	 * Keeps the items whose date field, parsed as year-month-day, lies strictly between the
	 * bounds, so a date equal to a bound is dropped. A null bound leaves that side open, and with
	 * both bounds null the result is an empty list. A field text that does not parse throws
	 * ParseException out of the method, leaving filteredItems partly filled.
	 */
	public void filterDate(Date minDate, Date maxDate) throws DOMException,
			ParseException {
		filteredItems = new ArrayList<String>();
		if (minDate != null || maxDate != null) {
			for (int i = 0; i < items.getLength(); i++) {
				Node tmp = getChildWithName(items.item(i), filterField);
				if (tmp != null) {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-d");
					Date date = format.parse(getChildWithName(items.item(i),
							filterField).getTextContent());
					if ((maxDate == null || date.before(maxDate))
							&& (minDate == null || date.after(minDate))) {
						filteredItems.add(getItemId(items.item(i)));
					}
				}
			}
		}

	}
	
	/**
	 * Filtra gli elementi la cui data minima è passata e la cui data massima
	 * è futura
	 */
	public void filterTwoDates(String minField, String maxField) {
		filterTwoDates(minField, maxField, null, null);
	}
	
	/**
	 * Filtra gli elementi la cui data minima è passata e la cui data massima
	 * è futura, limitandosi a quelli con il campo field uguale a fieldValue
	 */
	public void filterTwoDates(String minField, String maxField, String field,
			String fieldValue) {
		filteredItems = new ArrayList<String>();

		for (int i = 0; i < items.getLength(); i++) {
			String fieldValueString = "";
			Node fieldNode = null;
			
			// When field is given, an item passes if the field's text equals fieldValue, or if
			// fieldValue is null and the item has no such field. With fieldValue "", a missing
			// field passes through the equality test, because fieldValueString stays empty.
			if(field!= null) {
				fieldNode =getChildWithName(items.item(i), field);
				if (fieldNode != null)
					fieldValueString = fieldNode.getTextContent();
			}

			// il filtro sul campo non è abilitato, oppure il campo ha il
			// valore richiesto, oppure il valore è vuoto e il campo manca
			if (field == null || 
					fieldValueString.equals(fieldValue) || 
					(field != null && (fieldValue == null || fieldValue == "") && fieldNode == null)) 
			{
				Node pastDateNode = getChildWithName(items.item(i), minField);
				Node futureDateNode = getChildWithName(items.item(i), maxField);

				if (pastDateNode != null && futureDateNode != null) {
					String pastDateString = pastDateNode.getTextContent();
					String futureDateString = futureDateNode.getTextContent();

					// A date that fails to parse becomes null and leaves that side open, but at
					// least one of the two must parse. A readable past start with an unreadable
					// end keeps the item; two unreadable dates drop it.
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-d HH:mm:ss");
					Date pastDate = null;
					try {
						pastDate = format.parse(pastDateString);
					} catch (ParseException e) {
					}

					Date futureDate = null;
					try {
						futureDate = format.parse(futureDateString);
					} catch (ParseException e) {
					}

					// Both bounds are compared strictly with the current time, which is read once
					// per item.
					Date today = new Date();

					if ((pastDate != null || futureDate != null)
							&& (pastDate == null || pastDate.before(today))
							&& (futureDate == null || futureDate.after(today))) {
						filteredItems.add(getItemId(items.item(i)));
					}
				}
			}
		}
	}

	/**
	 * Builds a key array for each item id, with one entry per sorting field and null where the
	 * item lacks that child. The arrays go into tmp first and only then into the TreeMap.
	 * ValueComparator looks values up in tmp, so a key inserted before its array would reach the
	 * comparator as a null array.
	 */
	public void sort() {
		if (sortingFields != null) {
			HashMap<String, String[]> tmp = new HashMap<String, String[]>();
			ValueComparator bvc = new ValueComparator(tmp);
			setSortedItems(new TreeMap<String, String[]>(bvc));

			// With a filter applied, only the filtered ids are sorted, and each is found again
			// with getItem().
			if (filteredItems != null) {
				for (int i = 0; i < filteredItems.size(); i++) {
					String[] temp = new String[sortingFields.length];
					for (int j = 0; j < sortingFields.length; j++) {
						String item = filteredItems.get(i);
						String field = sortingFields[j];
						Node itemNode = getItem(item);
						Node child = getChildWithName(itemNode, field);
						temp[j] = (child == null) ? null : child.getTextContent();
					}

					tmp.put(filteredItems.get(i), temp);
				}
			} else {
				for (int i = 0; i < items.getLength(); i++) {
					// the text between elements (indented XML) is no item
					if (items.item(i).getNodeType() != Node.ELEMENT_NODE)
						continue;
					String[] temp = new String[sortingFields.length];
					for (int j = 0; j < sortingFields.length; j++) {

						Node node = getChildWithName(items.item(i),
								sortingFields[j]);
						if (node != null) {
							temp[j] = node.getTextContent();
						}
					}

					tmp.put(getItemId(items.item(i)), temp);
				}
			}
			// parserCompareItems never returns 0, so ids with equal keys are all kept as separate
			// entries.
			getSortedItems().putAll(tmp);
		}
	}

	/**
	 * Works like sort(), but literal &...; sequences in the field text are rewritten before
	 * comparison, so they do not sort by their '&'.
	 */
	public void sortHtml() {
		if (sortingFields != null) {
			HashMap<String, String[]> tmp = new HashMap<String, String[]>();
			ValueComparator bvc = new ValueComparator(tmp);
			setSortedItems(new TreeMap<String, String[]>(bvc));

			if (filteredItems != null) {
				for (int i = 0; i < filteredItems.size(); i++) {
					String[] temp = new String[sortingFields.length];
					for (int j = 0; j < sortingFields.length; j++) {
						String item = filteredItems.get(i);
						String field = sortingFields[j];
						Node itemNode = getItem(item);
						Node child = getChildWithName(itemNode, field);
						if (child != null) {
							String contenuto = child.getTextContent();
							String contenuto2 = contenuto;
							// Each entity is replaced by its first letter plus "ù", and replace
							// hits every occurrence. For example "&egrave;" becomes "eù", so the
							// value sorts by the base letter.
							Pattern p = Pattern.compile("&[^&]*;");
							Matcher m = p.matcher(contenuto);

							while (m.find()) {
								String s = m.group();
								contenuto2 = contenuto2.replace(s,
										s.substring(1, 2) + "ù");
							}
							temp[j] = contenuto2;
						} else {
							temp[j] = null;
						}
					}

					tmp.put(filteredItems.get(i), temp);
				}
			} else {
				// On this path each entity keeps its text and gets its first letter put in front:
				// "&egrave;" becomes "e&egrave;", so the value sorts by the base letter.
				for (int i = 0; i < items.getLength(); i++) {
					String[] temp = new String[sortingFields.length];
					for (int j = 0; j < sortingFields.length; j++) {

						Node node = getChildWithName(items.item(i),
								sortingFields[j]);
						if (node != null) {
							String contenuto = node.getTextContent();
							String contenuto2 = contenuto;
							Pattern p = Pattern.compile("&[^&]*;");
							Matcher m = p.matcher(contenuto);

							while (m.find()) {
								String s = m.group();
								contenuto2 = contenuto2.replace(s,
										s.substring(1, 2) + s);
							}
							temp[j] = contenuto2;
						} else {
							temp[j] = null;
						}
					}

					tmp.put(getItemId(items.item(i)), temp);
				}
			}
			getSortedItems().putAll(tmp);
		}
	}

	/**
	 * Orders ids by their key arrays in base, which it reads at each comparison, so every compared
	 * key must already be in base.
	 */
	public class ValueComparator implements Comparator<String> {
		private Map<String, String[]> base;

		public ValueComparator(Map<String, String[]> base) {
			this.base = base;
		}

		@Override
		public int compare(String key1, String key2) {
			String[] tmp = base.get(key1);
			String[] tmp2 = base.get(key2);

			return (parserCompareItems(tmp, tmp2));
		}
	}

	/**
	 * Returns the first direct child whose node name equals name exactly, tags being
	 * case-sensitive. It returns null for a null item or when nothing matches. Only one level is
	 * searched.
	 */
	public Node getChildWithName(Node item, String name) {
		if (item != null) {
			NodeList list = item.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				if (list.item(i).getNodeName().equals(name)) {
					return list.item(i);
				}
			}
		}
		return null;
	}

	/**
	 * Every item named name must have a tag child. Values come out in items order, duplicates
	 * included.
	 */
	public ArrayList<String> getAllChildsWithNameTagValue(String name,
			String tag) {
		ArrayList<String> values = new ArrayList<String>();
		for (int i = 0; i < items.getLength(); i++) {
			if (items.item(i).getNodeName().equals(name)) {
				values.add(getChildWithName(items.item(i), tag)
						.getTextContent());
			}
		}
		return values;
	}

	public ArrayList<Node> getAllChildsWithName(String name) {
		ArrayList<Node> values = new ArrayList<Node>();

		for (int i = 0; i < items.getLength(); i++) {
			if (items.item(i).getNodeName().equals(name)) {
				values.add(items.item(i));
			}
		}
		return values;
	}

	/**
	 * Starts from the parent of the first item, which after a tag search may be any element. The
	 * result belongs to a detached copy.
	 */
	public NodeList getAllDirectChildWithName(String name) {
		NodeList allChildsWithName = null;

		if (items.getLength() > 0) {
			Node clone = items.item(0).getParentNode();
			allChildsWithName = getAllChildsWithName(clone, name);
		}

		return (allChildsWithName);
	}

	public NodeList getAllChildsWithName(Node item, String name) {

		// The deep copy is detached from dom, so removing children here leaves the document
		// unchanged, and the returned list holds copies rather than the original nodes.
		Node clone = item.cloneNode(true);
		NodeList childs = clone.getChildNodes();
		// all'indietro: la lista è viva e si accorcia a ogni rimozione
		for (int i = childs.getLength() - 1; i >= 0; i--) {
			if (!childs.item(i).getNodeName().equals(name)) {
				clone.removeChild(childs.item(i));
			}
		}
		return clone.getChildNodes();
	}

	/**
	 * A child named name must exist, because the result of getChildWithName is used directly.
	 */
	public NodeList getChilds(Node item, String name) {
		return getChildWithName(item, name).getChildNodes();
	}

	/**
	 * The id is the text of the attribute at position 0 of the node's attribute map. It is "0"
	 * when there are no attributes, and null when index is past the end, since NodeList.item
	 * returns null there.
	 */
	public String getItemIdByIndex(int index) {
		String s;
		if (items.item(index) != null) {
			NamedNodeMap list = items.item(index).getAttributes();
			s = (list != null && list.getLength() > 0) ? list.item(0)
					.getTextContent() : "0";
		} else {
			s = null;
		}
		return s;
	}

	/**
	 * With a filter applied, index counts filtered ids, not positions in items.
	 */
	public String getItemIdByFilteredIndex(int index) {
		String s;
		if (filteredItems != null) {
			s = filteredItems.get(index);
		} else {
			NamedNodeMap list = items.item(index).getAttributes();
			s = (list != null) ? list.item(0).getTextContent() : "0";
		}
		return s;
	}

	/**
	 * Linear scan that returns the first index whose id equals id, or -1 if none does.
	 */
	public int getItemIndexById(String id) {
		for (int i = 0; i < items.getLength(); i++) {
			if (getItemIdByIndex(i).equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The unfiltered count includes every node of items, text nodes too when items holds the
	 * root's children.
	 */
	public int getItemsLength() {
		return (filteredItems != null) ? filteredItems.size()
				: (items != null ? items.getLength() : 0);
	}

	/**
	 * The id rule shared by all filters, sort and lookups: the text of the node's attribute at
	 * position 0. Two items with the same such text share an id.
	 */
	public String getItemId(Node item) {
		return item.getAttributes().item(0).getTextContent();
	}

	/**
	 * Non-element nodes are skipped because they have no attributes to hold an id. The first match
	 * wins.
	 */
	public Node getItem(String id) {
		for (int i = 0; i < items.getLength(); i++) {
			if (items.item(i).getNodeType() == Node.ELEMENT_NODE && getItemId(items.item(i)).equals(id)) {
				return items.item(i);
			}
		}
		return null;
	}
	
	
	/**
	 * Looks in the first item, or in the document's first child node when items is empty.
	 */
	public Node getTagWithName(String name) {
		return (items.getLength() > 0 ?  (getChildWithName(items.item(0), name)) : (getChildWithName(dom.getChildNodes().item(0),
				name)));
	}

	/**
	 * Returns the attribute of the first item named tag, or null when that item lacks the
	 * attribute.
	 */
	public Node getAttributeWithName(String tag, String attribute) {
		Node action = getDirectChild(tag);

		NamedNodeMap list = action.getAttributes();
		Node type = list.getNamedItem(attribute);
		return type;
	}

	public Node getDirectChildAttribute(String name, String attribute) {

		for (int i = 0; i < items.getLength(); i++) {
			if (items.item(i).getNodeName().equals(name)) {
				NamedNodeMap list = items.item(i).getAttributes();
				Node namedItem = list.getNamedItem(attribute);
				return namedItem;
			}
		}
		return null;
	}
	
	public Node getDirectChild(String name ) {
		for (int i = 0; i < items.getLength(); i++) {
			if (items != null && items.item(i) != null && items.item(i).getNodeName().equals(name)) {
				return items.item(i);
			}
		}
		return null;
	}

	public NodeList getDirectChildChildNodes(String name) {

		for (int i = 0; i < items.getLength(); i++) {
			if (items.item(i).getNodeName().equals(name)) {
				return items.item(i).getChildNodes();
			}

		}
		return null;
	}

	/**
	 * Compares two key arrays field by field, and the first non-zero result wins. A null value
	 * sorts after a present one. Two values of up to 18 digits, with an optional minus, compare as
	 * longs, so "9" comes before "10"; "9" against "10a" compares as text, so "10a" comes first.
	 * ordineInverso flips each result, nulls included. A full tie returns -1, or 1 when reversed,
	 * never 0. tmp2 must be at least as long as tmp.
	 */
	protected int parserCompareItems(String[] tmp, String[] tmp2) {
		int i = 1;
		for (int i1 = 0; i1 < tmp.length; i1++) {

			int res = 0;

			if (tmp[i1] == null && tmp2[i1] == null) {
				res = 0;
			} else if (tmp[i1] == null) {
				res = 1;
			} else if (tmp2[i1] == null) {
				res = -1;
			} else if (tmp[i1].matches("-?\\d{1,18}") && tmp2[i1].matches("-?\\d{1,18}")) {
				// whole numbers (an order such as _N_ORD) compare by value
				res = Long.valueOf(tmp[i1]).compareTo(Long.valueOf(tmp2[i1]));
			} else {
				res = tmp[i1].compareToIgnoreCase(tmp2[i1]);
			}

			if (ordineInverso) {
				res = res * -1;
			}

			if (res != 0) {
				i = res;
				return i;
			}

		}
		if (!ordineInverso) {
			i = -1;
		}

		return i;
	}

	// se true l'ordinamento è inverso
	private boolean ordineInverso = false;

	/**
	 * 
	 * @param tag
	 * @return un arraylist di stringhe che rappresentano i vari valori presi
	 *         dai tag dai campi dei vari doc
	 */
	public ArrayList<String> getAllValueInTag(String tag) {

		// Collects the distinct texts of tag across items in first-seen order. Every item must
		// have that child.
		ArrayList<String> elenco = new ArrayList<String>();

		for (int i = 0; i < items.getLength(); i++) {

			String contenuto = getChildWithName(items.item(i), tag)
					.getTextContent();
			if (!elenco.contains(contenuto)) {
				elenco.add(contenuto);
			}
		}
		return elenco;
	}

	public NodeList getItems() {
		return items;
	}

	public ArrayList<HashMap<String, String>> getAllItemsRequestedChildren(
			String[] campi) {

		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

		return result;
	}

	/**
	 * Maps an entity name to text: the five XML predefined names, and decimal "#65" or hex "#x41"
	 * numeric references (both "A"), each cast to a single char. Other names come back as
	 * "&name;". Digits that do not parse throw NumberFormatException.
	 */
	public static String resolvePredefinedEntity(String name) {
		if (name == null)
			return "";
		if ("lt".equals(name))
			return "<";
		else if ("gt".equals(name))
			return ">";
		else if ("amp".equals(name))
			return "&";
		else if ("apos".equals(name))
			return "'";
		else if ("quot".equals(name))
			return "\"";
		else if (name.startsWith("#x"))
			return String.valueOf((char) Integer.parseInt(name.substring(2),
					16));
		else if (name.startsWith("#"))
			return String.valueOf((char) Integer.parseInt(name.substring(1)));
		else
			return "&" + name + ";";

	}

	/**
	 * Resolves all &...; sequences in value.
	 */

	public static String escapePredefinedEntities(String value) {
		// An '&' with no later ';' is copied verbatim together with the rest. Unknown names are
		// kept as "&name;". Example: "a&lt;b&x" becomes "a<b&x".
		String result = "";
		// Works in a single pass, so text produced by a replacement is not scanned again:
		// "&amp;lt;" becomes "&lt;", not "<".
		while (true) {

			int idx = value.indexOf('&');

			if (idx < 0) {
				result += value;
				break;
			}

			result += value.substring(0, idx);

			value = value.substring(idx);

			// The name runs to the first ';' after the '&', so "&a b;" yields the name "a b" and
			// comes back unchanged.
			int idxTerminatoreEntita = value.indexOf(';');

			if (idxTerminatoreEntita < 0) {
				result += value;
				break;
			}

			String entityName = value.substring(1, idxTerminatoreEntita);

			result += resolvePredefinedEntity(entityName);

			value = value.substring(idxTerminatoreEntita + 1);

		}

		return result;
	}
	public void setFilteredItems(ArrayList<String> filteredItems) {
		this.filteredItems = filteredItems;
	}

	public ArrayList<String> getFilteredItems() {
		return filteredItems;
	}

	/**
	 * Returns the document's first child node, which is the root element only when nothing such as
	 * a comment or processing instruction comes before it.
	 */
	public Node getParentNode ( ) {
		return (dom.getChildNodes().item(0));
	}

	public Document getDom() {
		return this.dom;
	}

	public TreeMap<String, String[]> getSortedItems() {
		return sortedItems;
	}

	/**
	 * sort() and sortHtml() call this with a new map on each run.
	 */
	public void setSortedItems(TreeMap<String, String[]> sortedItems) {
		this.sortedItems = sortedItems;
	}

}
