package stubserver;

// Stand-in for the event organiser's content server, which cannot be had here: a small HTTP
// server on loopback (JDK com.sun.net.httpserver) that answers the app's requests from the files
// of its data folder (stubs/server/data, copied to a temporary work folder at start) and stores
// what the app sends. Mapping and rules: stubs/server/README.md.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class ServerStandIn {

	public static final int PORTA_PREDEFINITA = 18765;
	/** Request parameters that never filter items nor are stored. */
	private static final List<String> CONTROLLO = Arrays.asList("fun", "model", "sprq", "Lingua", "!nativeeditor_status", "gr_id");
	private static final String[] FORMATI_DATA = {"dd/MM/yyyy HH:mm:ss", "dd-MM-yyyy HH:mm:ss", "yyyy-MM-d HH:mm:ss"};

	private final HttpServer server;
	private final File lavoro;
	private int ultimoId = 9000;

	/** Copies the data folder to a temporary work folder and listens on 127.0.0.1:porta. */
	public ServerStandIn(File dati, int porta) throws IOException {
		lavoro = Files.createTempDirectory("stubserver").toFile();
		Path da = dati.toPath();
		try (Stream<Path> tutti = Files.walk(da)) {
			for (Path p : (Iterable<Path>) tutti::iterator) {
				Path a = lavoro.toPath().resolve(da.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(a);
				else Files.copy(p, a, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::gestisci);
		server.start();
	}

	/** Data folder from -Dstubserver.dati (default stubs/server/data), port from -Dstubserver.porta. */
	public static ServerStandIn avvia() throws IOException {
		return new ServerStandIn(new File(System.getProperty("stubserver.dati", "stubs/server/data")),
				Integer.getInteger("stubserver.porta", PORTA_PREDEFINITA));
	}

	public static void main(String[] args) throws IOException {
		if (args.length > 0) System.setProperty("stubserver.porta", args[0]);
		ServerStandIn s = avvia();
		System.out.println("Stand-in server on http://127.0.0.1:" + s.server.getAddress().getPort() + "/ , work folder " + s.lavoro);
	}

	public void ferma() {
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	public File getLavoro() {
		return lavoro;
	}

	/** Rewrites a file of the work folder (path relative to it); its time moves past the old one. */
	public synchronized void scrivi(String percorso, String contenuto) throws IOException {
		File f = file(percorso);
		long prima = f.exists() ? f.lastModified() : 0;
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), contenuto.getBytes(StandardCharsets.UTF_8));
		// modifiche.do reports seconds: a change must show a later second than the previous one
		f.setLastModified(Math.max(System.currentTimeMillis(), (prima / 1000 + 1) * 1000));
	}

	/** Adds one item (XML text) at the end of a data file's root element. */
	public synchronized void aggiungiItem(String percorso, String itemXml) throws IOException {
		String s = new String(Files.readAllBytes(file(percorso).toPath()), StandardCharsets.UTF_8);
		int i = s.lastIndexOf("</");
		scrivi(percorso, s.substring(0, i) + itemXml + s.substring(i));
	}

	// ---- dispatch ----

	private void gestisci(HttpExchange ex) throws IOException {
		try {
			String percorso = ex.getRequestURI().getRawPath().substring(1);
			if (percorso.contains("..")) {
				rispondi(ex, 404, "text/plain", new byte[0]);
			} else if ("PUT".equals(ex.getRequestMethod())) {
				scrivi(URLDecoder.decode(percorso, "UTF-8"), new String(leggiTutto(ex.getRequestBody()), StandardCharsets.UTF_8));
				rispondi(ex, 200, "text/plain", new byte[0]);
			} else if (percorso.startsWith("progcart/db/") && percorso.endsWith(".xml.zip")) {
				String ev = percorso.substring(12, percorso.length() - 8);
				File f = file("model/PROGRAMMA/getOne_" + ev + ".xml");
				if (!f.isFile()) rispondi(ex, 404, "text/plain", new byte[0]);
				else rispondi(ex, 200, "application/zip", zip(ev + ".xml", indirizzo(testoXml(f))));
			} else if (percorso.endsWith(".do")) {
				Map<String, String> p = parametri(ex.getRequestURI().getRawQuery());
				String chiave = percorso.equals("model.do") ? "model/" + p.get("model") : percorso.substring(0, percorso.length() - 3);
				String fun = p.containsKey("fun") ? p.get("fun") : "getAll";
				if ("getImg".equals(fun)) immagine(ex, chiave, p);
				else {
					String xml;
					synchronized (this) {
						xml = "modifiche".equals(chiave) ? modifiche(p) : "upd".equals(fun) ? aggiorna(chiave, p) : leggi(chiave, fun, p);
					}
					if (xml == null) rispondi(ex, 404, "text/plain", new byte[0]);
					else rispondi(ex, 200, "text/xml; charset=UTF-8", indirizzo(xml).getBytes(StandardCharsets.UTF_8));
				}
			} else {
				File f = file(URLDecoder.decode(percorso, "UTF-8"));
				if (!f.isFile()) rispondi(ex, 404, "text/plain", new byte[0]);
				else servi(ex, f);
			}
		} catch (Exception e) {
			e.printStackTrace();
			rispondi(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void servi(HttpExchange ex, File f) throws IOException {
		String n = f.getName().toLowerCase();
		if (n.endsWith(".xml")) rispondi(ex, 200, "text/xml; charset=UTF-8", indirizzo(testoXml(f)).getBytes(StandardCharsets.UTF_8));
		else rispondi(ex, 200, n.endsWith(".png") ? "image/png" : n.endsWith(".pdf") ? "application/pdf"
				: n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream", Files.readAllBytes(f.toPath()));
	}

	private static void rispondi(HttpExchange ex, int codice, String tipo, byte[] corpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(codice, corpo.length == 0 ? -1 : corpo.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(corpo);
		}
	}

	// ---- reads ----

	/** getOne: the getOne file if the data has one, else the first matching item; getAll: the matching items. */
	private String leggi(String chiave, String fun, Map<String, String> p) throws Exception {
		Properties r = regole(chiave);
		File f = fileDati(chiave, fun, p);
		if ("getOne".equals(fun) && f != null) return testoXml(f);
		String sorgente = r.getProperty("da", chiave);
		if (!file(sorgente).isDirectory()) return null;
		StringBuilder sb = new StringBuilder("<data>");
		for (Element item : items(sorgente, p)) {
			if (!passa(item, p, r)) continue;
			for (String c : r.stringPropertyNames()) {
				if (c.startsWith("conta.")) conta(item, c.substring(6), r.getProperty(c), p);
			}
			for (String n : r.getProperty("nascondi", "").split(",")) {
				Node nn = figlio(item, n);
				if (nn != null) item.removeChild(nn);
			}
			sb.append(xml(item));
			if ("getOne".equals(fun)) return sb.append("</data>").toString();
		}
		return "getOne".equals(fun) ? "<data><action type=\"error\"/></data>" : sb.append("</data>").toString();
	}

	/** conta.<CHILD>=<key>:<c1>,<c2>: CHILD = how many items of key share c1, c2 with this item (or with the request). */
	private void conta(Element item, String figlio, String spec, Map<String, String> p) throws Exception {
		String[] s = spec.split(":");
		int n = 0;
		for (Element altro : items(s[0], p)) {
			boolean ok = true;
			for (String c : s[1].split(",")) {
				String v = testo(item, c) != null ? testo(item, c) : p.get(c);
				ok &= v != null && v.equals(testo(altro, c));
			}
			if (ok) n++;
		}
		Node vecchio = figlio(item, figlio);
		if (vecchio != null) item.removeChild(vecchio);
		Element e = item.getOwnerDocument().createElement(figlio);
		e.setTextContent(s.length > 2 ? String.valueOf(Math.min(n, Integer.parseInt(s[2]))) : String.valueOf(n));
		item.appendChild(e);
	}

	/** <key>/<fun>_<event>.xml, else <key>/<fun>.xml, else null. */
	private File fileDati(String chiave, String fun, Map<String, String> p) {
		String ev = p.containsKey("_ID_EVENTO") ? p.get("_ID_EVENTO") : p.get("IdEvento");
		File f = file(chiave + "/" + fun + "_" + ev + ".xml");
		if (ev != null && f.isFile()) return f;
		f = file(chiave + "/" + fun + ".xml");
		return f.isFile() ? f : null;
	}

	/** The getAll items of a key for the request's event, with the stored ones (same id: the stored one wins). */
	private List<Element> items(String chiave, Map<String, String> p) throws Exception {
		LinkedHashMap<String, Element> m = new LinkedHashMap<>();
		File f = fileDati(chiave, "getAll", p);
		if (f != null) for (Element e : figli(leggiXml(f))) m.put(e.getAttribute(primoAttributo(e)), e);
		File inviati = file(chiave + "/inviati.xml");
		if (inviati.isFile()) for (Element e : figli(leggiXml(inviati))) {
			if ("1".equals(testo(e, "_CANCELLATO"))) m.remove(e.getAttribute("id"));
			else m.put(e.getAttribute("id"), e);
		}
		return new ArrayList<>(m.values());
	}

	/**
	 * An item passes when every request parameter agrees with the child of the same name, where
	 * the item has one (#_IS_NULL_#: the child is empty or missing; #_COMP_#{*#>#v}: later than v;
	 * a comma list: one of them). filtro.<param>=c1,c2 makes the parameter match one of those
	 * children and requires it, an empty value too; filtro.<param>=>c keeps items whose c is later
	 * than the value. Any other empty value filters nothing.
	 */
	private static boolean passa(Element item, Map<String, String> p, Properties r) {
		for (Map.Entry<String, String> e : p.entrySet()) {
			String v = e.getValue();
			String spec = r.getProperty("filtro." + e.getKey());
			if (CONTROLLO.contains(e.getKey()) || v.isEmpty() && (spec == null || spec.isEmpty() || spec.startsWith(">"))) continue;
			if (spec != null) {
				if (spec.startsWith(">")) {
					if (!confronta(testo(item, spec.substring(1)), v)) return false;
				} else if (!spec.isEmpty()) {
					boolean ok = false;
					for (String c : spec.split(",")) ok |= v.equals(testo(item, c));
					if (!ok) return false;
				}
				continue;
			}
			String t = testo(item, e.getKey());
			if ("#_IS_NULL_#".equals(v)) {
				if (t != null && !t.isEmpty()) return false;
			} else if (t == null) {
				continue;
			} else if (v.startsWith("#_COMP_#{*#>#")) {
				if (!confronta(t, v.substring(13, v.length() - 1))) return false;
			} else if (!t.equals(v) && !Arrays.asList(v.split(",")).contains(t)) {
				return false;
			}
		}
		return true;
	}

	/** True when value a is later than b (dates in the server's formats, else text order). */
	private static boolean confronta(String a, String b) {
		if (a == null) return false;
		Date da = data(a), db = data(b);
		return da != null && db != null ? da.after(db) : a.compareTo(b) > 0;
	}

	private static Date data(String s) {
		for (String f : FORMATI_DATA) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(f);
				sdf.setLenient(false);
				return sdf.parse(s.trim());
			} catch (ParseException e) {
				// next format
			}
		}
		return null;
	}

	/** getImg: the file named by Src of the item whose id (or _ID_ child) is the request's _ID_ value. */
	private void immagine(HttpExchange ex, String chiave, Map<String, String> p) throws Exception {
		File[] files = file(chiave).listFiles();
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!e.getKey().startsWith("_ID") || files == null) continue;
			for (File f : files) {
				if (!f.getName().endsWith(".xml")) continue;
				for (Element item : figli(leggiXml(f))) {
					if (e.getValue().equals(item.getAttribute(primoAttributo(item))) || e.getValue().equals(testo(item, e.getKey()))) {
						File img = file(testo(item, "Src"));
						if (img.isFile()) {
							servi(ex, img);
							return;
						}
					}
				}
			}
		}
		rispondi(ex, 404, "text/plain", new byte[0]);
	}

	// ---- writes ----

	/**
	 * fun=upd: inserted adds an item to <key>/inviati.xml with the request's parameters as children
	 * (and the store time in the "timbro" child); updated and deleted change the item found by the
	 * key parameters ("chiave" rule, else those named _ID_*, Id*, _EMAIL*, Mail*). With a "chiave"
	 * rule an insert of an existing key updates it. "verifica=<key>:c1,c2" refuses an insert that
	 * no item of that key matches on c1, c2; "messaggio" is sent back as <message>.
	 */
	private String aggiorna(String chiave, Map<String, String> p) throws Exception {
		Properties r = regole(chiave);
		String stato = p.containsKey("!nativeeditor_status") ? p.get("!nativeeditor_status") : "inserted";
		LinkedHashMap<String, String> dati = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!CONTROLLO.contains(e.getKey())) dati.put(e.getKey(), e.getValue());
		}
		String verifica = r.getProperty("verifica");
		if (verifica != null && !esiste(verifica, p)) return "<data><action type=\"error\"/></data>";
		List<String> campiChiave = new ArrayList<>();
		if (r.getProperty("chiave") != null) campiChiave.addAll(Arrays.asList(r.getProperty("chiave").split(",")));
		else if (!"inserted".equals(stato)) for (String k : dati.keySet()) {
			if (k.matches("(_ID_|Id|_EMAIL|Mail).*")) campiChiave.add(k);
		}
		Element trovato = null;
		int migliore = 0;
		for (Element item : campiChiave.isEmpty() ? new ArrayList<Element>() : items(chiave, p)) {
			int uguali = 0;
			for (String k : campiChiave) {
				String t = testo(item, k);
				if (t != null && dati.containsKey(k)) {
					if (!t.equals(dati.get(k))) {
						uguali = -1;
						break;
					}
					uguali++;
				}
			}
			if (uguali > migliore) {
				migliore = uguali;
				trovato = item;
			}
		}
		if (trovato == null && "deleted".equals(stato)) return "<data><action type=\"error\"/></data>";
		String id = trovato != null ? trovato.getAttribute(primoAttributo(trovato)) : String.valueOf(++ultimoId);
		LinkedHashMap<String, String> figli = new LinkedHashMap<>();
		if (trovato != null) for (Element c : figli(trovato)) figli.put(c.getTagName(), c.getTextContent());
		figli.putAll(dati);
		figli.put(r.getProperty("timbro", "_D_INSERIMENTO"), new SimpleDateFormat(FORMATI_DATA[0]).format(new Date()));
		if ("deleted".equals(stato)) figli.put("_CANCELLATO", "1");
		StringBuilder item = new StringBuilder("<item id=\"").append(esc(id)).append("\">");
		for (Map.Entry<String, String> e : figli.entrySet()) {
			item.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
		}
		String percorso = chiave + "/inviati.xml";
		if (!file(percorso).isFile()) scrivi(percorso, "<data></data>");
		aggiungiItem(percorso, item.append("</item>").toString());
		String tipo = "deleted".equals(stato) ? "deleted" : trovato != null ? "updated" : "inserted";
		return "<data><action type=\"" + tipo + "\" sid=\"" + esc(id) + "\" tid=\"" + esc(id) + "\"/>"
				+ (r.getProperty("messaggio") != null ? "<message>" + esc(r.getProperty("messaggio")) + "</message>" : "") + "</data>";
	}

	private boolean esiste(String spec, Map<String, String> p) throws Exception {
		String[] s = spec.split(":");
		for (Element item : items(s[0], p)) {
			boolean ok = passa(item, p, regole(s[0]));
			for (String c : s[1].split(",")) ok &= p.get(c) != null && p.get(c).equals(testo(item, c));
			if (ok) return true;
		}
		return false;
	}

	// ---- modifiche.do and the programme zip ----

	/**
	 * One item per section listed in modifiche/sezioni.txt ("<level> <SECTION> <path>,<path>...",
	 * {ev} standing for the event id) whose files exist, dated by their newest file (a folder
	 * counts its files, stored items included). level "evento": the request's event; "app": the
	 * app (event 0), asked without _ID_EVENTO; "lista": every event of eventi/getAll.xml, asked
	 * without _ID_EVENTO.
	 */
	private String modifiche(Map<String, String> p) throws Exception {
		String ev = p.get("_ID_EVENTO");
		boolean app = ev == null || ev.isEmpty() || "0".equals(ev);
		List<String> eventi = new ArrayList<>();
		for (Element e : figli(leggiXml(file("eventi/getAll.xml")))) eventi.add(testo(e, "_ID_EVENTO"));
		StringBuilder sb = new StringBuilder("<data>");
		for (String riga : Files.readAllLines(file("modifiche/sezioni.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] c = riga.trim().split("\\s+");
			if (c.length < 3 || c[0].startsWith("#")) continue;
			List<String> ids = "evento".equals(c[0]) ? (app ? new ArrayList<String>() : Arrays.asList(ev))
					: !app ? new ArrayList<String>() : "app".equals(c[0]) ? Arrays.asList("0") : eventi;
			for (String id : ids) {
				long t = 0;
				for (String percorso : c[2].replace("{ev}", id).split(",")) t = Math.max(t, ultimaModifica(file(percorso)));
				if (t == 0) continue;
				sb.append("<item id=\"").append(c[1]).append('_').append(id).append("\"><_SEZIONE>").append(c[1])
						.append("</_SEZIONE><_ID_EVENTO>").append(id).append("</_ID_EVENTO><_D_MODIFICA>")
						.append(new SimpleDateFormat(FORMATI_DATA[1]).format(new Date(t))).append("</_D_MODIFICA></item>");
			}
		}
		return sb.append("</data>").toString();
	}

	private static long ultimaModifica(File f) {
		long t = f.isFile() ? f.lastModified() : 0;
		File[] figli = f.listFiles();
		if (figli != null) for (File c : figli) t = Math.max(t, ultimaModifica(c));
		return t;
	}

	private static byte[] zip(String nome, String contenuto) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bos)) {
			z.putNextEntry(new ZipEntry(nome));
			z.write(contenuto.getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		return bos.toByteArray();
	}

	// ---- helpers ----

	private File file(String percorso) {
		return new File(lavoro, percorso);
	}

	private Properties regole(String chiave) throws IOException {
		Properties r = new Properties();
		File f = file(chiave + "/regole.properties");
		if (f.isFile()) try (java.io.Reader in = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
			r.load(in);
		}
		return r;
	}

	private static Map<String, String> parametri(String query) throws IOException {
		Map<String, String> m = new LinkedHashMap<>();
		if (query != null) for (String coppia : query.split("&")) {
			int i = coppia.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(coppia.substring(0, i), "UTF-8"), URLDecoder.decode(coppia.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	private static Document leggiXml(File f) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}

	private static List<Element> figli(Node n) {
		if (n instanceof Document) n = ((Document) n).getDocumentElement();
		List<Element> l = new ArrayList<>();
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) l.add((Element) c);
		}
		return l;
	}

	private static Node figlio(Element item, String nome) {
		for (Element c : figli(item)) {
			if (c.getTagName().equals(nome)) return c;
		}
		return null;
	}

	private static String testo(Element item, String nome) {
		Node n = figlio(item, nome);
		return n == null ? null : n.getTextContent();
	}

	private static String primoAttributo(Element e) {
		return e.getAttributes().getLength() > 0 ? e.getAttributes().item(0).getNodeName() : "id";
	}

	/** Compact XML of an element: no whitespace between elements, attributes in file order. */
	private static String xml(Node n) {
		if (!(n instanceof Element)) return n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE ? esc(n.getNodeValue()) : "";
		Element e = (Element) n;
		StringBuilder sb = new StringBuilder("<").append(e.getTagName());
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++) sb.append(' ').append(a.item(i).getNodeName()).append("=\"").append(esc(a.item(i).getNodeValue())).append('"');
		sb.append('>');
		boolean soloTesto = figli(e).isEmpty();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (soloTesto || c instanceof Element) sb.append(xml(c));
		}
		return sb.append("</").append(e.getTagName()).append('>').toString();
	}

	/** [INDIRIZZO] in the data stands for this server's base URL. */
	private String indirizzo(String xml) {
		return xml.replace("[INDIRIZZO]", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** A data file's text, compact: no whitespace between elements. */
	private static String testoXml(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replaceAll(">\\s+<", "><").trim();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] leggiTutto(InputStream is) throws IOException {
		try (InputStream in = is) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0; ) bos.write(b, 0, n);
			return bos.toByteArray();
		}
	}
}
