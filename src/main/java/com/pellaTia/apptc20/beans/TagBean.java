/*
 * Maps the Tag table, keyed by ID_TAG plus ID_EVENTO and ordered by ID_TAG, and builds the SQL
 * that lists the tags used by sessions and talks. createSelectTag gets its table names by creating
 * instances of ViewSessioniTagBean, ViewRelazioniTagBean, SessioniTagBean and RelazioniTag, so
 * renaming any of those tables changes the generated query. The string fields hold one row's
 * columns.
 */
package com.pellaTia.apptc20.beans;

public class TagBean extends GenericDbTableBean {
	
    public String _DESCRIZIONE;
    public String _ID_EVENTO;
    public String _ID_TAG;
    public String _COLORE;
    public String _N_ORDINE;
	
	//Constructor
	public TagBean() {
		super();
	}
	
	public String getTableName() {
		return "Tag";
	}
	
	//get getPrimaryKey
	public String getPrimaryKey() {
		String order = "ID_TAG, ID_EVENTO";
		return order;
	}
	//get getOrderBy
	public String getOrderBy() {
		String order = "ID_TAG"; 		
		return order;
	}
	
	// builds the union query of session and talk tags, optionally restricted to items sharing the given tag
	public String createSelectTag(String tag){
		String querySes;
		String queryRel;
		String  query;
		// A null tag, the literal text "null" or an empty string all mean no filter: every tag on
		// any session or talk is listed. Only this branch appends the inherited getWhereClause()
		// text, and only when it is non-empty.
		if(tag==null || "null".equals(tag) || "".equals(tag)){
			// ID_EVENTO is returned as null, and rows are grouped on tag, colour and description,
			// so a tag used in several events or on several items yields one row.
			querySes =  "SELECT null as ID_EVENTO, ID_TAG, V_COLORE as COLORE, V_DESCRIZIONE as DESCRIZIONE, V_N_ORDINE FROM "+ new ViewSessioniTagBean().getTableName() + (getWhereClause()!= null && getWhereClause().length()>0 ? " where " + getWhereClause() : "") + " group by ID_TAG, V_COLORE, V_DESCRIZIONE";
			queryRel = "SELECT null as ID_EVENTO, ID_TAG, V_COLORE as COLORE, V_DESCRIZIONE as DESCRIZIONE, V_N_ORDINE FROM "+new ViewRelazioniTagBean().getTableName() + (getWhereClause()!= null && getWhereClause().length()>0 ? " where " + getWhereClause() : "") +" group by ID_TAG, V_COLORE, V_DESCRIZIONE";
		}else{
			String tagLiteral = toSqlLiteral(tag);
			// Items are matched on an "id;event" string such as "5;2" for session 5 of event 2, so
			// only items that carry the given tag in the same event qualify.
			String subquery = "SELECT V_ID_SESSIONE || ';' || ID_EVENTO FROM "+ new SessioniTagBean().getTableName() +" where ID_TAG="+tagLiteral;
			querySes =  "SELECT null as ID_EVENTO, ID_TAG, V_COLORE as COLORE, V_DESCRIZIONE as DESCRIZIONE, V_N_ORDINE FROM "+ new ViewSessioniTagBean().getTableName() + " where V_ID_SESSIONE || ';' || ID_EVENTO in ("+subquery+") group by ID_TAG, V_COLORE, V_DESCRIZIONE";
			subquery = "SELECT ID_RELAZIONE || ';' ||  ID_EVENTO FROM "+ new RelazioniTag().getTableName() +" where ID_TAG="+tagLiteral;
			queryRel = "SELECT null as ID_EVENTO, ID_TAG, V_COLORE as COLORE, V_DESCRIZIONE as DESCRIZIONE, V_N_ORDINE FROM "+new ViewRelazioniTagBean().getTableName() + " where ID_RELAZIONE || ';' ||  ID_EVENTO in ("+subquery+") group by ID_TAG, V_COLORE, V_DESCRIZIONE";
		}
		// UNION drops rows repeated across the session half and the talk half, so a tag used on
		// both appears once. The result is sorted by V_N_ORDINE.
		query = querySes + " union " + queryRel + " order by V_N_ORDINE";
		return query;
	}
	
	/**
	 * Doubling single quotes turns it's into 'it''s', so a quote inside the tag cannot end the SQL
	 * string early.
	 */
	private static String toSqlLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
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
	public String get_COLORE() {
		return _COLORE;
	}
	public void set_COLORE(String _colore) {
		this._COLORE = _colore;
	}
	public String get_DESCRIZIONE() {
		return _DESCRIZIONE;
	}
	public void set_DESCRIZIONE(String _DESCRIZIONE) {
		this._DESCRIZIONE = _DESCRIZIONE;
	}

	public String get_N_ORDINE() {
		return _N_ORDINE;
	}

	public void set_N_ORDINE(String n_ordine) {
		this._N_ORDINE = n_ordine;
	}

	
}
