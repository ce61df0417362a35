/*
 * Reads the ViewSessioniTag view, which pairs each session-tag link with its tag's colour,
 * description and sort order. TagBean.createSelectTag queries this view by name, filtering and
 * grouping on its V_ID_SESSIONE, ID_TAG and V_ columns. The getter for the colour strips line
 * breaks before returning the value.
 */
package com.pellaTia.apptc20.beans;

public class ViewSessioniTagBean extends GenericDbViewBean {

	public String _ID_TAG;
	public String _V_ID_SESSIONE;
	public String _ID_EVENTO;
	public String _V_COLORE;
	public String _V_DESCRIZIONE;
	public String _V_N_ORDINE;
    
	public ViewSessioniTagBean() {
		super();
	}
	
	public String get_V_N_ORDINE() {
		return _V_N_ORDINE;
	}
	public void set_V_N_ORDINE(String _V_N_ORDINE) {
		this._V_N_ORDINE = _V_N_ORDINE;
	}
	public String getSelectString () {
		// Columns are listed one by one, so only these fields are filled. V_ID_SESSIONE is read
		// from the session-tag table itself. The tag join matches on ID_TAG and ID_EVENTO.
		String sqlSelectString = " SELECT st.ID_EVENTO, st.V_ID_SESSIONE, st.ID_TAG, t.COLORE as V_COLORE, t.DESCRIZIONE as V_DESCRIZIONE, t.N_ORDINE as V_N_ORDINE " +
				" from " + new SessioniTagBean().getTableName() +" st  join " +new TagBean().getTableName()+
				" t on st.ID_TAG = t.ID_TAG and st.ID_EVENTO = t.ID_EVENTO";
		return sqlSelectString;
	}
	
	public String getTableName() {
		String tableName = "ViewSessioniTag";
		return tableName;
	}
	
	public String getPrimaryKey() {
		String primaryKey = "ID_TAG, ID_EVENTO, ID_SESSIONE";
		return primaryKey;
	}	
	
	public String getOrderBy() {
		String order = "ID_TAG"; 		
		return order;
	}
	
	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}
	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}
	public String get_V_ID_SESSIONE() {
		return _V_ID_SESSIONE;
	}
	public void set_V_ID_SESSIONE(String _ID_SESSIONE) {
		this._V_ID_SESSIONE = _ID_SESSIONE;
	}
	public String get_ID_TAG() {
		return _ID_TAG;
	}
	public void set_ID_TAG(String _ID_TAG) {
		this._ID_TAG = _ID_TAG;
	}
	public String get_V_COLORE() {
		// Removes every \n and \r, so a stored "red\r\n" comes back as "red". A null colour stays
		// null. Only this getter cleans the value; the field itself keeps the raw text.
		return (this._V_COLORE != null ? this._V_COLORE.replace("\n", "").replace("\r", ""): null);
	}
	public void set_V_COLORE(String _V_COLORE) {
		this._V_COLORE = _V_COLORE;
	}
	public String get_V_DESCRIZIONE() {
		return _V_DESCRIZIONE;
	}
	public void set_V_DESCRIZIONE(String _V_DESCRIZIONE) {
		this._V_DESCRIZIONE = _V_DESCRIZIONE;
	}


    
}
