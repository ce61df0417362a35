/*
 * Reads the ViewRelazioniTag view, which pairs each talk-tag link with the colour, description and
 * sort order of its tag. getSelectString supplies the SQL behind it. TagBean.createSelectTag reads
 * from this view by its table name, and its V_COLORE, V_DESCRIZIONE and V_N_ORDINE columns.
 */
package com.pellaTia.apptc20.beans;

public class ViewRelazioniTagBean extends GenericDbViewBean {

	public String _ID_TAG;
	public String _ID_RELAZIONE;
	public String _ID_EVENTO;
	public String _V_COLORE;
	public String _V_DESCRIZIONE;
	public String _V_N_ORDINE;
    
	public ViewRelazioniTagBean() {
		super();
	}
	
	public void set_V_N_ORDINE(String _V_N_ORDINE) {
		this._V_N_ORDINE = _V_N_ORDINE;
	}

	/**
	 * The tag join matches on ID_TAG and ID_EVENTO, the Tag key, so a talk-tag row pairs with its
	 * own event's tag only.
	 */
	public String getSelectString () {
		// st.* carries every column of the talk-tag table. Only the tag columns are aliased, to V_
		// names, so they cannot clash with columns of st.
		String sqlSelectString = " SELECT st.*, t.COLORE as V_COLORE, t.DESCRIZIONE as V_DESCRIZIONE, t.N_ORDINE as V_N_ORDINE " +
				" from " + new RelazioniTag().getTableName() +" st  join " +new TagBean().getTableName()+
				" t on st.ID_TAG = t.ID_TAG and st.ID_EVENTO = t.ID_EVENTO";
		return sqlSelectString;
	}
	
	public String getTableName() {
		String tableName = "ViewRelazioniTag";
		return tableName;
	}
	
	public String getPrimaryKey() {
		// The key adds ID_RELAZIONE to the Tag key, giving one row per tag per talk within an
		// event.
		String primaryKey = "ID_TAG, ID_EVENTO, ID_RELAZIONE";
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
	public String get_ID_TAG() {
		return _ID_TAG;
	}
	public void set_ID_TAG(String _ID_TAG) {
		this._ID_TAG = _ID_TAG;
	}
	public String get_V_COLORE() {
		return _V_COLORE;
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

	public String get_ID_RELAZIONE() {
		return _ID_RELAZIONE;
	}

	public void set_ID_RELAZIONE(String _ID_RELAZIONE) {
		this._ID_RELAZIONE = _ID_RELAZIONE;
	}


}
