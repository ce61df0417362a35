/*
 * Maps a row of the Persone table onto public string fields, keyed by person id and event id and
 * sorted by surname, and builds display names from those fields. getDescrizione joins surname and
 * first name, and getDescrizioneEstesa puts the prefix before that pair and the suffix after it.
 */
package com.pellaTia.apptc20.beans;

public class PersoneBean extends GenericDbTableBean {

	public PersoneBean() {
		super();
	}

	public String _ID_PERSONA;
	public String _NOME;
	public String _COGNOME;
	public String _ID_EVENTO;
	public String _PREFISSO;
	public String _SUFFISSO;
	public String _URL_FOTO;
	
	
	@Override
	public String getTableName() {
		return "Persone";
	}

	@Override
	public String getPrimaryKey() {
		return "ID_PERSONA, ID_EVENTO";
	}

	@Override
	public String getOrderBy() {
		return "COGNOME";
	}

	public String get_ID_PERSONA() {
		return _ID_PERSONA;
	}

	public void set_ID_PERSONA(String _ID_PERSONA) {
		this._ID_PERSONA = _ID_PERSONA;
	}

	public String get_NOME() {
		return _NOME;
	}

	public void set_NOME(String _NOME) {
		this._NOME = _NOME;
	}

	public String get_COGNOME() {
		return _COGNOME;
	}

	public void set_COGNOME(String _COGNOME) {
		this._COGNOME = _COGNOME;
	}

	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}

	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}

	public String get_PREFISSO() {
		return _PREFISSO;
	}

	public void set_PREFISSO(String _PREFISSO) {
		this._PREFISSO = _PREFISSO;
	}

	public String get_SUFFISSO() {
		return _SUFFISSO;
	}

	public void set_SUFFISSO(String _SUFFISSO) {
		this._SUFFISSO = _SUFFISSO;
	}

	public String get_URL_FOTO() {
		return _URL_FOTO;
	}

	public void set_URL_FOTO(String _URL_FOTO) {
		this._URL_FOTO = _URL_FOTO;
	}
	
	/**
	 * Each part that is present gets a leading space and null parts are dropped. Surname "A" and
	 * name "B" give " A B", and two nulls give "".
	 */
	public String getDescrizione(){
		return (_COGNOME==null?"":" " +_COGNOME)+(_NOME==null?"":" "+_NOME);
	}

	/**
	 * The prefix goes in with no space before it, so P, A, B, S give "P A B S". With a null prefix
	 * the result starts with a space: " A B S".
	 */
	public String getDescrizioneEstesa(){
		return (_PREFISSO==null?"":_PREFISSO)+(_COGNOME==null?"":" " +_COGNOME)+(_NOME==null?"":" "+_NOME)+(_SUFFISSO==null?"":" "+_SUFFISSO);
	}

	
	/**
	 * Only _ID_PERSONA is compared, not _ID_EVENTO from the key. A bean whose _ID_PERSONA is null
	 * equals nothing, not even itself.
	 */
	@Override
	public boolean equals(Object o) {
		boolean toRet = false;
		if (this._ID_PERSONA != null && o instanceof PersoneBean) {
			PersoneBean altro = (PersoneBean) o;
			toRet = this._ID_PERSONA.equals(altro.get_ID_PERSONA());
		}
		return toRet;
	}
	
}
