/*
 * Turns a menu description, already loaded into a WauXMLDomParser, into the ordered list of
 * Sezione entries shown in the left drawer. interpretaXMLMenu first sorts the parser's items by
 * their _N_ORD field. It then reads the child elements of each item and maps its section code to a
 * TipoSezione, filling in a localized default name and a default icon where the XML leaves them
 * out. Items with a code it does not know are logged and dropped. getIconaSezione turns an icon
 * keyword into a drawable; it is static, so it can be called without a parser instance.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MenuDinamicoParser {

	/**
	 * Used only to look up strings and drawables from resources; it is kept for as long as this
	 * parser instance lives.
	 */
	private Context context;
	
	public MenuDinamicoParser(Context context) {
		this.context = context;
	}

	/**
	 * Returns a new list on every call. If isMulti is set, the back entry comes first and the XML
	 * sections follow in sort order. The call changes the given parser's sorting fields and sort
	 * state as a side effect. Unknown section codes are skipped, so the list never holds null
	 * entries. It can be empty when isMulti is false and no item has a known code.
	 */
	public List<Sezione> interpretaXMLMenu(WauXMLDomParser domParser, boolean isMulti) {
		ArrayList<Sezione> result = new ArrayList<Sezione>();
		
		// The back entry is not read from the XML, so it gets the placeholder values "0" for its
		// event-section id, help flag and collapse flag.
		if (isMulti) {
			// Aggiungo voce per tornare al menu app
			Sezione back = new Sezione(context.getResources().getString(R.string.tornaApp), context.getResources().getDrawable(R.drawable.back_pieno), TipoSezione.INDIETRO, "0", "0", "0");
			result.add(back);
		}
		
		// Ordino
		domParser.setSortingFields(new String[]{"_N_ORD"});
		domParser.sort();
		
		// Interpreto xml
		List<String> ordinati = new ArrayList<String>(domParser.getSortedItems().keySet());
		for (int i=0; i<ordinati.size(); i++) {
			Node n = domParser.getItem(ordinati.get(i));
			// A missing _COD_SEZIONE child becomes "" through elementTextContent. "" matches none
			// of the codes below, so that item ends up in the final else branch and is dropped.
			String f_codCategoria = elementTextContent(domParser.getChildWithName(n,"_COD_SEZIONE"));
			// Html.fromHtml decodes entities and removes markup, so for example "Caff&egrave;"
			// becomes "Caffè". A missing _V_NOME gives "", which is the case the branches below
			// test to choose a default name.
			String nomeCategoria = Html.fromHtml(elementTextContent(domParser.getChildWithName(n,"_V_NOME"))).toString();
			String f_imgNome = elementTextContent(domParser.getChildWithName(n,"_IMMAGINE"));
			String idSezioneEvento = elementTextContent(domParser.getChildWithName(n,"_ID_SEZIONE_EVENTO"));
			String url = elementTextContent(domParser.getChildWithName(n,"_URL"));
			String f_link_esterni = elementTextContent(domParser.getChildWithName(n,"_F_LINK_ESTERNI"));
			String f_check_url = elementTextContent(domParser.getChildWithName(n,"_F_CHECK_URL"));
			String f_error_message = elementTextContent(domParser.getChildWithName(n,"_MESSAGGIO_ERRORE"));
			String f_collass = elementTextContent(domParser.getChildWithName(n,"_F_CATEGORIE_COLLASSABILI"));
			String f_help = elementTextContent(domParser.getChildWithName(n,"_F_HELP"));
			
			// Joins the two document flags with '#'. Children holding "1" and "0" give "1#0", and
			// if both children are missing the value is just "#". Only the DOCUMENTI branch uses
			// it.
			String paramDocumenti = elementTextContent(domParser.getChildWithName(n,"_V_F_ATTIONLINE")) + "#" + elementTextContent(domParser.getChildWithName(n,"_V_F_EPOSTER"));
			String paramEspositoriOrdine = elementTextContent(domParser.getChildWithName(n,"_F_ESPOSITORI_ORD"));
			String paramTestoAbstract = elementTextContent(domParser.getChildWithName(n,"_NOME_ABSTRACT"));
			String idTipoInfo = elementTextContent(domParser.getChildWithName(n,"_ID_TIPO"));
			// The Colori and PulsantiProgramma children are kept as raw NodeLists and stay null
			// when the element is absent. Only the PROGRAMMA_CARTACEO branch passes them on to the
			// Sezione.
			NodeList coloriBottoni = null;
			Node node = domParser.getChildWithName(n,"Colori");
			if (node!=null) coloriBottoni = node.getChildNodes();
			NodeList pulstanti = null;
			node = domParser.getChildWithName(n,"PulsantiProgramma");
			if (node!=null) pulstanti = node.getChildNodes();
			
			// The icon is resolved before the section type is known. An empty or unknown keyword
			// gives null, after an error is logged. Some branches then replace that null with a
			// default drawable for their type.
			Drawable icona = getIconaSezione(f_imgNome, context);
			Sezione s = null;
			// HOME always replaces the XML name with the localized string. The other typed
			// branches only fill in a name when the XML gives an empty one.
			if ("HOME".equalsIgnoreCase(f_codCategoria)) {
				nomeCategoria = context.getResources().getString(R.string.Home);
				if (icona==null) icona = context.getResources().getDrawable(R.drawable.home);
				s = new Sezione(nomeCategoria, icona, TipoSezione.HOME, idSezioneEvento, f_help, f_collass);
			} else if ("DOCUMENTI".equalsIgnoreCase(f_codCategoria)) {
				// DOCUMENTI is the only branch that stores the '#'-joined flag string as param2.
				if (nomeCategoria.equals("")) nomeCategoria = context.getResources().getString(R.string.Documenti);
				if (icona==null) icona = context.getResources().getDrawable(R.drawable.documenti);
				s = new Sezione(nomeCategoria, icona, TipoSezione.DOCUMENTI, idSezioneEvento, f_help, f_collass);
				s.setUrl(url);
				s.setParam2(paramDocumenti);
			} else if ("INFORMAZIONI".equalsIgnoreCase(f_codCategoria)) {
				if (nomeCategoria.equals("")) nomeCategoria = context.getResources().getString(R.string.Informazioni);
				if (icona==null) icona = context.getResources().getDrawable(R.drawable.informazioni);
				s = new Sezione(nomeCategoria, icona, TipoSezione.INFORMAZIONI, idSezioneEvento, f_help, f_collass);
				// INFORMAZIONI and INFORMAZIONE build the same kind of entry and differ only in
				// their TipoSezione; both pass _ID_TIPO as param2.
				s.setParam2(idTipoInfo);
			} else if ("INFORMAZIONE".equalsIgnoreCase(f_codCategoria)) {
				if (nomeCategoria.equals("")) nomeCategoria = context.getResources().getString(R.string.Informazioni);
				if (icona==null) icona = context.getResources().getDrawable(R.drawable.informazioni);
				s = new Sezione(nomeCategoria, icona, TipoSezione.INFORMAZIONE, idSezioneEvento, f_help, f_collass);
				s.setParam2(idTipoInfo);
			} else if ("LUOGHI".equalsIgnoreCase(f_codCategoria)) {
				if (nomeCategoria.equals("")) nomeCategoria = context.getResources().getString(R.string.Luoghi);
				if (icona==null) icona = context.getResources().getDrawable(R.drawable.luoghi);
				s = new Sezione(nomeCategoria, icona, TipoSezione.LUOGHI, idSezioneEvento, f_help, f_collass);
			} else if ("PROGRAMMA".equalsIgnoreCase(f_codCategoria)) {
				if (nomeCategoria.equals("")) nomeCategoria = context.getResources().getString(R.string.Programma);
				if (icona==null) icona = context.getResources().getDrawable(R.drawable.programma);
				s = new Sezione(nomeCategoria, icona, TipoSezione.PROGRAMMA, idSezioneEvento, f_help, f_collass);
			} else if ("ESPOSITORI".equalsIgnoreCase(f_codCategoria)) {
				if (nomeCategoria.equals("")) nomeCategoria = context.getResources().getString(R.string.Espositori);
				if (icona==null) icona = context.getResources().getDrawable(R.drawable.espositori);
				s = new Sezione(nomeCategoria, icona, TipoSezione.ESPOSITORI, idSezioneEvento, f_help, f_collass);
				s.setUrl(url);
				// ESPOSITORI stores the ordering flag from _F_ESPOSITORI_ORD as param2, alongside
				// the URL.
				s.setParam2(paramEspositoriOrdine);
			} else if ("EPOSTER".equalsIgnoreCase(f_codCategoria)) {
				if (nomeCategoria.equals("")) nomeCategoria = context.getResources().getString(R.string.Eposter);
				if (icona==null) icona = context.getResources().getDrawable(R.drawable.eposter);
				s = new Sezione(nomeCategoria, icona, TipoSezione.EPOSTER, idSezioneEvento, f_help, f_collass);
				s.setUrl(url);
			} else if ("LIVE".equalsIgnoreCase(f_codCategoria)) {
				if (nomeCategoria.equals("")) nomeCategoria = context.getResources().getString(R.string.Live);
				if (icona==null) icona = context.getResources().getDrawable(R.drawable.live);
				s = new Sezione(nomeCategoria, icona, TipoSezione.LIVE, idSezioneEvento, f_help, f_collass);
			} else if ("FOTO_MANAGER".equalsIgnoreCase(f_codCategoria)) {
				if (nomeCategoria.equals("")) nomeCategoria = context.getResources().getString(R.string.FotoManager);
				// FOTO_MANAGER and CHAT fall back to the live drawable when no icon keyword
				// matched, not to a drawable of their own.
				if (icona==null) icona = context.getResources().getDrawable(R.drawable.live);
				s = new Sezione(nomeCategoria, icona, TipoSezione.FOTO_MANAGER, idSezioneEvento, f_help, f_collass);
			} else if ("CHAT".equalsIgnoreCase(f_codCategoria)) {
				if (nomeCategoria.equals("")) nomeCategoria = context.getResources().getString(R.string.Chat);
				if (icona==null) icona = context.getResources().getDrawable(R.drawable.live);
				s = new Sezione(nomeCategoria, icona, TipoSezione.CHAT, idSezioneEvento, f_help, f_collass);
			} else if ("TELEVOTER".equalsIgnoreCase(f_codCategoria)) {
				if (nomeCategoria.equals("")) nomeCategoria = context.getResources().getString(R.string.televoter);
				if (icona==null) icona = context.getResources().getDrawable(R.drawable.televoter);
				s = new Sezione(nomeCategoria, icona, TipoSezione.TELEVOTER, idSezioneEvento, f_help, f_collass);
			} else if ("WEB".equalsIgnoreCase(f_codCategoria)) {
				// From here on the branches apply no defaults, so the name from the XML (possibly
				// "") and a possibly null icon are used exactly as they are. WEB is the only type
				// that carries the external-link flag, the URL-check flag and the error message.
				s = new Sezione(nomeCategoria, icona, TipoSezione.WEB, idSezioneEvento, f_help, f_collass);
				s.setUrl(url);
				s.setF_link_esterni(f_link_esterni);
				s.setF_check_url(f_check_url);
				s.setError_message(f_error_message);
			} else if ("PROGRAMMA_CARTACEO".equalsIgnoreCase(f_codCategoria)) {
				s = new Sezione(nomeCategoria, icona, TipoSezione.PROGRAMMA_CARTACEO, idSezioneEvento, f_help, f_collass);
				s.setColoriBottoni(coloriBottoni);
				s.setPulsanti(pulstanti);
				s.setUrl(url);
				s.setF_help(f_help);
				s.setParam2(paramTestoAbstract);
			} else if ("PC_ORARIO".equals(f_codCategoria)) {
				s = new Sezione(nomeCategoria, icona, TipoSezione.PROGRAMMA_CARTACEO_ORARIO, idSezioneEvento, f_help, f_collass);
				s.setUrl(url);
				// Each PC_* variant stores the URL and the _NOME_ABSTRACT text as param2, like
				// PROGRAMMA_CARTACEO but without the colour and button lists.
				s.setParam2(paramTestoAbstract);
			} else if ("PC_SALE".equals(f_codCategoria)) {
				s = new Sezione(nomeCategoria, icona, TipoSezione.PROGRAMMA_CARTACEO_SALE, idSezioneEvento, f_help, f_collass);
				s.setUrl(url);
				s.setParam2(paramTestoAbstract);
			} else if ("PC_FACULTY".equals(f_codCategoria)) {
				s = new Sezione(nomeCategoria, icona, TipoSezione.PROGRAMMA_CARTACEO_FACULTY, idSezioneEvento, f_help, f_collass);
				s.setUrl(url);
				s.setParam2(paramTestoAbstract);
			} else if ("PC_SINOTTICO".equals(f_codCategoria)) {
				s = new Sezione(nomeCategoria, icona, TipoSezione.PROGRAMMA_CARTACEO_SINOTTICO, idSezioneEvento, f_help, f_collass);
				s.setUrl(url);
				s.setParam2(paramTestoAbstract);
			} else if ("PC_TAG".equals(f_codCategoria)) {
				s = new Sezione(nomeCategoria, icona, TipoSezione.PROGRAMMA_CARTACEO_TAG, idSezioneEvento, f_help, f_collass);
				s.setUrl(url);
				s.setParam2(paramTestoAbstract);
			} else if ("PC_AGENDA".equals(f_codCategoria)) {
				s = new Sezione(nomeCategoria, icona, TipoSezione.PROGRAMMA_CARTACEO_AGENDA, idSezioneEvento, f_help, f_collass);
				s.setUrl(url);
				s.setParam2(paramTestoAbstract);
			} else if ("DATI_PERSONALI".equals(f_codCategoria)) {
				s = new Sezione(nomeCategoria, icona, TipoSezione.DATI_PERSONALI, idSezioneEvento, f_help, f_collass);
			} else if ("NEWS_EVENTO".equals(f_codCategoria)) {
				s = new Sezione(nomeCategoria, icona, TipoSezione.NEWS_EVENTO, idSezioneEvento, f_help, f_collass);
			} else {
				// Logs the unknown code and skips result.add. An empty code shows up in the log as
				// an empty suffix after the message.
				Log.e(MenuDinamicoParser.class.getName(), "Codice sezione non conosciuto: " + f_codCategoria);
				continue;
			}
			result.add(s);
		}
		
		return result;
	}

	/**
	 * Turns a missing child into "" so that callers can compare and concatenate without null
	 * checks. getTextContent returns the text of all descendant nodes joined together, not only
	 * the direct text.
	 */
	private String elementTextContent(Node n) {
		if (n==null) return "";
		else return n.getTextContent();
	}

	/**
	 * Matches the keyword case-insensitively, and the first match in the chain wins.
	 * "FOTO_MANAGER" is the one exception: it is compared with equals, so only the upper-case form
	 * selects the camera icon. A null keyword matches none of the tests, because
	 * equalsIgnoreCase(null) returns false, so it reaches the else branch.
	 */
	public static Drawable getIconaSezione(String f_imgNome, Context context) {
		Drawable icona;
		
		// Every branch asks the resources for the drawable again on each call; no drawable is
		// cached here.
		if ("HOME".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.home);
		else if ("BACK".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.back_pieno);
		else if ("C2C".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.c2c);
		else if ("CUFFIE".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.cuffie);
		else if ("DOCUMENTI".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.documenti);
		else if ("EPOSTER".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.eposter);
		else if ("ESPOSITORI".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.espositori);
		else if ("INFORMAZIONI".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.informazioni);
		else if ("LIBRO".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.libro);
		else if ("LIVE".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.live);
		else if ("LUOGHI".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.luoghi);
		else if ("MICROFONO".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.microfono);
		else if ("OROLOGIO".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.orologio);
		else if ("PROGRAMMA".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.programma);
		else if ("STAND".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.stand);
		else if ("STELLA".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.stella);
		else if ("TELECAMERA".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.telecamera);
		else if ("CHAT".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.chat);
		else if ("HELP".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.help);
		else if ("FOTOCAMERA".equalsIgnoreCase(f_imgNome) || "FOTO_MANAGER".equals(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.fotocamera);
		else if ("UTENTE".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.utente);
		else if ("ALLEGATO".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.allegato);
		else if ("CALENDARIO".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.calendar);
		else if ("CARRELLO".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.carrello);
		else if ("CONFERENZA".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.conference);
		else if ("EDITA".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.document);
		else if ("FORMAZIONE".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.formazione);
		else if ("INGRANAGGI".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.gear);
		else if ("GRAFFETTA".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.graffetta);
		else if ("IDEA".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.idea);
		else if ("IMPOSTAZIONI".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.impostazioni);
		else if ("INTERNET".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.internet);
		else if ("LUCCHETTO".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.lucchetto);
		else if ("MEMBRO".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.member);
		else if ("MUSEO".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.musei);
		else if ("IMPOSTAZIONI".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.impostazioni);
		else if ("GENTE".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.people);
		else if ("PRESENTAZIONE".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.presentazione);
		else if ("PIN".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.pushpin);
		else if ("QRCODE".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.qrcode);
		else if ("STRUMENTI".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.strumenti);
		else if ("PELLICOLA".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.video);
		else if ("CIAK".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.video2);
		else if ("BANDIERA".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.bandiera);
		else if ("TELEVOTER".equalsIgnoreCase(f_imgNome)) icona = context.getResources().getDrawable(R.drawable.televoter);
		else {
			// Logs the unmatched keyword, which may be "null" or empty.
			Log.e(MenuDinamicoParser.class.getName(), "Tipo icona non conosciuto: " + f_imgNome);
			icona = null;
		}
		
		// Callers must handle a null result. interpretaXMLMenu does so by using a default drawable
		// only for some section types, and leaves the icon null for the others.
		return icona;
	}
	
}
