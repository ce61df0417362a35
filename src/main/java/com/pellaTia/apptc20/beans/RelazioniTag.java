/*
 * Maps a row of the TagRelazioni table onto public string fields, keyed by tag, relazione and
 * event id and ordered by ID_TAG. RelazioniBean.createSelectByTag takes the table name from a new
 * instance to build its tag subquery.
 */
package com.pellaTia.apptc20.beans;

public class RelazioniTag extends GenericDbTableBean {

	 public String _ID_TAG;
	 public String _ID_EVENTO;
	 public String _ID_RELAZIONE;
	 
	@Override
	public String getTableName() {
		return "TagRelazioni";
	}

	@Override
	public String getPrimaryKey() {
		return "ID_TAG, ID_RELAZIONE, ID_EVENTO";
	}

	@Override
	public String getOrderBy() {
		return "ID_TAG";
	}

	public String get_ID_TAG() {
		return _ID_TAG;
	}

	public void set_ID_TAG(String _ID_TAG) {
		this._ID_TAG = _ID_TAG;
	}

	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}

	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}

	public String get_ID_RELAZIONE() {
		return _ID_RELAZIONE;
	}

	public void set_ID_RELAZIONE(String _ID_RELAZIONE) {
		this._ID_RELAZIONE = _ID_RELAZIONE;
	}
	 
	 

}
