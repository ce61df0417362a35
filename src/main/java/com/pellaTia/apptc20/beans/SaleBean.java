/*
 * Maps a row of the Sale table onto public string fields for ID_SALA, ID_EVENTO and DESCRIZIONE,
 * with ID_SALA and ID_EVENTO as the key and rows ordered by DESCRIZIONE. Apart from the three
 * table hooks, the class has only getters and setters.
 */
package com.pellaTia.apptc20.beans;

public class SaleBean extends GenericDbTableBean {

	public String _ID_SALA;
	public String _ID_EVENTO;
	public String _DESCRIZIONE;
	
	@Override
	public String getTableName() {
		return "Sale";
	}

	@Override
	public String getPrimaryKey() {
		return "ID_SALA, ID_EVENTO";
	}

	@Override
	public String getOrderBy() {
		return "DESCRIZIONE";
	}

	public String get_ID_SALA() {
		return _ID_SALA;
	}

	public void set_ID_SALA(String _ID_SALA) {
		this._ID_SALA = _ID_SALA;
	}

	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}

	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}

	public String get_DESCRIZIONE() {
		return _DESCRIZIONE;
	}

	public void set_DESCRIZIONE(String _DESCRIZIONE) {
		this._DESCRIZIONE = _DESCRIZIONE;
	}
	
}
