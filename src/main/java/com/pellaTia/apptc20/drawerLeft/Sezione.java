package com.pellaTia.apptc20.drawerLeft;

import android.graphics.drawable.Drawable;

import org.w3c.dom.NodeList;

/**
 * A menu entry: its name, icon, type and the values the click needs to open it.
 */
public class Sezione {

	/**
	 * The names double as section codes of XmlUrlCreator and of the server.
	 */
	public enum TipoSezione {
		INDIETRO, HOME, DOCUMENTI, INFORMAZIONI, INFORMAZIONE, LUOGHI, PROGRAMMA, ESPOSITORI, EPOSTER,
		LIVE, FOTO_MANAGER, CHAT, TELEVOTER, WEB,
		PROGRAMMA_CARTACEO, PROGRAMMA_CARTACEO_ORARIO, PROGRAMMA_CARTACEO_SALE, PROGRAMMA_CARTACEO_FACULTY,
		PROGRAMMA_CARTACEO_SINOTTICO, PROGRAMMA_CARTACEO_TAG, PROGRAMMA_CARTACEO_AGENDA,
		DATI_PERSONALI, NEWS_EVENTO, NEWS_APP, MENU_EVENTO, MENU_APP, DATI_APP
	}

	private String nomeSezione;
	private Drawable iconaSezione;
	private TipoSezione tipoSezione;
	private String idSezione;
	private String f_help;
	private String f_collass;
	private String url;
	// Empty, like a missing element in MenuDinamicoParser, so DOCUMENTI can split it.
	private String param2 = "";
	private String f_link_esterni;
	private String f_check_url;
	private String error_message;
	private NodeList coloriBottoni;
	private NodeList pulsanti;

	public Sezione(String nome, Drawable icona, TipoSezione tipo, String idSezioneEvento, String f_help, String f_collass) {
		this.nomeSezione = nome;
		this.iconaSezione = icona;
		this.tipoSezione = tipo;
		this.idSezione = idSezioneEvento;
		this.f_help = f_help;
		this.f_collass = f_collass;
	}

	/**
	 * Maps a section code of the server to its type, with the aliases of XmlUrlCreator. Unknown
	 * codes give null.
	 */
	public static TipoSezione getTipoSezionePerCodice(String codice) {
		if ("MULTIMenu".equals(codice)) return TipoSezione.MENU_APP;
		if ("MULTIApp".equals(codice)) return TipoSezione.DATI_APP;
		if ("MULTIInfo".equals(codice) || "INFORMAZIONI_APP".equals(codice)) return TipoSezione.INFORMAZIONI;
		if ("MULTILuoghi".equals(codice) || "LUOGHI_APP".equals(codice)) return TipoSezione.LUOGHI;
		try {
			return TipoSezione.valueOf(codice);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The name, shown by an ArrayAdapter of sections.
	 */
	@Override
	public String toString() {
		return nomeSezione;
	}

	public String getNomeSezione() {
		return nomeSezione;
	}

	public Drawable getIconaSezione() {
		return iconaSezione;
	}

	public TipoSezione getTipoSezione() {
		return tipoSezione;
	}

	public String getIdSezione() {
		return idSezione;
	}

	public String getF_help() {
		return f_help;
	}

	public void setF_help(String f_help) {
		this.f_help = f_help;
	}

	public String getF_collass() {
		return f_collass;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getParam2() {
		return param2;
	}

	public void setParam2(String param2) {
		this.param2 = param2;
	}

	public String getF_link_esterni() {
		return f_link_esterni;
	}

	public void setF_link_esterni(String f_link_esterni) {
		this.f_link_esterni = f_link_esterni;
	}

	public String getF_check_url() {
		return f_check_url;
	}

	public void setF_check_url(String f_check_url) {
		this.f_check_url = f_check_url;
	}

	public String getError_message() {
		return error_message;
	}

	public void setError_message(String error_message) {
		this.error_message = error_message;
	}

	public NodeList getColoriBottoni() {
		return coloriBottoni;
	}

	public void setColoriBottoni(NodeList coloriBottoni) {
		this.coloriBottoni = coloriBottoni;
	}

	public NodeList getPulsanti() {
		return pulsanti;
	}

	public void setPulsanti(NodeList pulsanti) {
		this.pulsanti = pulsanti;
	}
}
