/*
 * Maps one row of the Tipologie_sessioni table: a person-type description tied to a session and an
 * event, with default ordering by DESCRIZIONE. ViewSessioniPersoneBean joins this table on all
 * three key columns.
 */
package com.pellaTia.apptc20.beans;

public class TipiPersoneBean extends GenericDbTableBean {
	
	public String _ID_TIPO_PERSONA;
	public String _ID_EVENTO;
	public String _ID_SESSIONE;
	public String _DESCRIZIONE;
    
	public TipiPersoneBean() {
		super();
	}
	
	public String getTableName() {
		String tableName = "Tipologie_sessioni";
		return tableName;
	}
	
	public String getPrimaryKey() {
		// A type is found only by all three columns together. Matching fewer columns would also
		// pick up rows from other sessions or events.
		String primaryKey = "ID_TIPO_PERSONA, ID_SESSIONE, ID_EVENTO";
		return primaryKey;
	}
	
	public String getOrderBy() {
		String order = "DESCRIZIONE"; 		
		return order;
	}
	
	public String get_ID_SESSIONE() {
		return _ID_SESSIONE;
	}
	public void set_ID_SESSIONE(String _ID_SESSIONE) {
		this._ID_SESSIONE = _ID_SESSIONE;
	}
	public String get_ID_TIPO_PERSONA() {
		return _ID_TIPO_PERSONA;
	}
	public void set_ID_TIPO_PERSONA(String _ID_TIPO_PERSONA) {
		this._ID_TIPO_PERSONA = _ID_TIPO_PERSONA;
	}
	public String get_DESCRIZIONE() {
		return _DESCRIZIONE;
	}
	public void set_DESCRIZIONE(String _DESCRIZIONE) {
		this._DESCRIZIONE = _DESCRIZIONE;
	}
	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}
	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}

	
    
}
