/*
 * Maps one row of rating criteria: the three "_" fields become the columns ID_CRITERIO, TESTO and
 * ID_EVENTO, which parseJson fills through their setters.
 */
package com.pellaTia.apptc20.beans;

/**
 * Rating criteria of the event's sessions (XML section and table "CriteriValutazione").
 */
public class CriteriValutazione extends GenericDbTableBean {

	public String _ID_CRITERIO;
	public String _TESTO;
	public String _ID_EVENTO;

	@Override
	public String getTableName() {
		return "CriteriValutazione";
	}

	@Override
	public String getPrimaryKey() {
		// The key includes the event, so the same criterion id can recur across events.
		return "ID_CRITERIO, ID_EVENTO";
	}

	@Override
	public String getOrderBy() {
		// ID_CRITERIO is a TEXT column, so "10" sorts before "9".
		return "ID_CRITERIO";
	}

	public String get_ID_CRITERIO() {
		return _ID_CRITERIO;
	}

	public void set_ID_CRITERIO(String _ID_CRITERIO) {
		this._ID_CRITERIO = _ID_CRITERIO;
	}

	public String get_TESTO() {
		return _TESTO;
	}

	public void set_TESTO(String _TESTO) {
		this._TESTO = _TESTO;
	}

	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}

	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}
}
