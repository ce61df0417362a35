/*
 * Maps a row of the RelPersone table onto public string fields, pairing ID_PERSONA with
 * ID_RELAZIONE within one ID_EVENTO and carrying F_MAIN_SPEAKER and N_ORDINE. The three ids
 * together form the key given to the superclass, and rows are ordered by N_ORDINE.
 */
package com.pellaTia.apptc20.beans;

public class RelazioniPersone extends GenericDbTableBean {

	
	public String _ID_PERSONA;
	public String _ID_RELAZIONE;
	public String _ID_EVENTO;
	public String _F_MAIN_SPEAKER;
	/**
	 * N_ORDINE is held as a string, like every other field here.
	 */
	public String _N_ORDINE;
	
	@Override
	public String getTableName() {
		return "RelPersone";
	}

	@Override
	public String getPrimaryKey() {
		return "ID_PERSONA, ID_RELAZIONE, ID_EVENTO";
	}

	@Override
	public String getOrderBy() {
		return "N_ORDINE";
	}

	public String get_ID_PERSONA() {
		return _ID_PERSONA;
	}

	public void set_ID_PERSONA(String _ID_PERSONA) {
		this._ID_PERSONA = _ID_PERSONA;
	}

	public String get_ID_RELAZIONE() {
		return _ID_RELAZIONE;
	}

	public void set_ID_RELAZIONE(String _ID_RELAZIONE) {
		this._ID_RELAZIONE = _ID_RELAZIONE;
	}

	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}

	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}

	public String get_F_MAIN_SPEAKER() {
		return _F_MAIN_SPEAKER;
	}

	public void set_F_MAIN_SPEAKER(String _F_MAIN_SPEAKER) {
		this._F_MAIN_SPEAKER = _F_MAIN_SPEAKER;
	}

	public String get_N_ORDINE() {
		return _N_ORDINE;
	}

	public void set_N_ORDINE(String _N_ORDINE) {
		this._N_ORDINE = _N_ORDINE;
	}
	
	
}
