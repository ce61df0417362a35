/*
 * Reads the ViewSessioniPersone view: one row per person assigned to a session, with the
 * assignment's columns plus V_ fields copied from the person, the person-type and the session
 * records. getSelectString supplies the four-table join. getPersonaBean rebuilds a PersoneBean
 * from the copied fields, and getDescPersona uses it to obtain a display name. The key is person,
 * event and session, and the default order is by ID_PERSONA.
 */
package com.pellaTia.apptc20.beans;

public class ViewSessioniPersoneBean extends GenericDbViewBean {

	public String _ID_PERSONA;
	public String _ID_SESSIONE;
	public String _ID_TIPO_PERSONA;
	public String _ID_EVENTO;
	public String _V_NOME;
	public String _V_COGNOME;
	public String _V_PREFISSO;
	public String _V_SUFFISSO;
	public String _V_URL_FOTO;
	public String _V_DESCRIZIONE_TIPO;
	public String _V_TITOLO;
	/**
	 * The session date and the start and end times arrive here as strings, just as the joined
	 * columns return them, with no parsing.
	 */
	public String _V_D_SESSIONE;
	public String _V_D_ORA_INIZIO;
	public String _V_D_ORA_FINE;
	public String _V_F_ATTIONLINE;
	public String _V_F_ABSTRACT;
	public String _V_F_DOCUMENTI;
	public String _V_NOME_SALA;
    
	public ViewSessioniPersoneBean() {
		super();
	}
	
	public String getSelectString () {
		// Each join includes ID_EVENTO, so every joined record belongs to the same event as the
		// assignment. The type join also matches ID_SESSIONE, because Tipologie_sessioni is keyed
		// per session. The session's D_ columns are renamed to V_D_. Its V_NOME_SALA,
		// V_F_ATTIONLINE, V_F_ABSTRACT and V_F_DOCUMENTI are selected under their own names to
		// fill the like-named fields.
		String sqlSelectString = " SELECT st.*, p.NOME as V_NOME, p.COGNOME as V_COGNOME, p.PREFISSO as V_PREFISSO, p.SUFFISSO as V_SUFFISSO, p.URL_FOTO as V_URL_FOTO" +
				", t.DESCRIZIONE as V_DESCRIZIONE_TIPO, se.TITOLO as V_TITOLO, se.V_NOME_SALA, se.V_F_ATTIONLINE, se.V_F_ABSTRACT, se.V_F_DOCUMENTI, se.D_ORA_INIZIO as V_D_ORA_INIZIO, se.D_ORA_FINE as V_D_ORA_FINE, se.D_SESSIONE as V_D_SESSIONE " +
				" from " + new SessioniPersoneBean().getTableName() +" st  join " +new PersoneBean().getTableName()+
				" p on st.ID_PERSONA = p.ID_PERSONA and st.ID_EVENTO = p.ID_EVENTO join " +new TipiPersoneBean().getTableName()+
				" t  on st.ID_TIPO_PERSONA = t.ID_TIPO_PERSONA and st.ID_SESSIONE = t.ID_SESSIONE and st.ID_EVENTO = t.ID_EVENTO" + 
				" join " + new SessioniBean().getTableName() + " se on se.ID_SESSIONE = st.ID_SESSIONE and se.ID_EVENTO = st.ID_EVENTO";
		return sqlSelectString;
	}
	public String getTableName() {
		String tableName = "ViewSessioniPersone";
		return tableName;
	}
	
	public String getPrimaryKey() {
		String primaryKey = "ID_PERSONA, ID_EVENTO, ID_SESSIONE";
		return primaryKey;
	}
	
	
	public String getOrderBy() {
		String order = "ID_PERSONA"; 		
		return order;
	}
	
	public String get_ID_PERSONA() {
		return _ID_PERSONA;
	}
	public void set_ID_PERSONA(String _ID_PERSONA) {
		this._ID_PERSONA = _ID_PERSONA;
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
	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}
	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}
	public String get_V_NOME() {
		return _V_NOME;
	}
	public void set_V_NOME(String _V_NOME) {
		this._V_NOME = _V_NOME;
	}
	public String get_V_COGNOME() {
		return _V_COGNOME;
	}
	public void set_V_COGNOME(String _V_COGNOME) {
		this._V_COGNOME = _V_COGNOME;
	}
	public String get_V_PREFISSO() {
		return _V_PREFISSO;
	}
	public void set_V_PREFISSO(String _V_PREFISSO) {
		this._V_PREFISSO = _V_PREFISSO;
	}
	public String get_V_SUFFISSO() {
		return _V_SUFFISSO;
	}
	public void set_V_SUFFISSO(String _V_SUFFISSO) {
		this._V_SUFFISSO = _V_SUFFISSO;
	}
	public String get_V_URL_FOTO() {
		return _V_URL_FOTO;
	}
	public void set_V_URL_FOTO(String _V_URL_FOTO) {
		this._V_URL_FOTO = _V_URL_FOTO;
	}
	public String get_V_DESCRIZIONE_TIPO() {
		return _V_DESCRIZIONE_TIPO;
	}
	public void set_V_DESCRIZIONE_TIPO(String _V_DESCRIZIONE_TIPO) {
		this._V_DESCRIZIONE_TIPO = _V_DESCRIZIONE_TIPO;
	}

	public String get_V_TITOLO() {
		return _V_TITOLO;
	}
	public void set_V_TITOLO(String _V_TITOLO) {
		this._V_TITOLO = _V_TITOLO;
	}
	public String get_V_D_SESSIONE() {
		return _V_D_SESSIONE;
	}
	public void set_V_D_SESSIONE(String _V_D_SESSIONE) {
		this._V_D_SESSIONE = _V_D_SESSIONE;
	}
	public String get_V_D_ORA_INIZIO() {
		return _V_D_ORA_INIZIO;
	}
	public void set_V_D_ORA_INIZIO(String _V_D_ORA_INIZIO) {
		this._V_D_ORA_INIZIO = _V_D_ORA_INIZIO;
	}
	public String get_V_D_ORA_FINE() {
		return _V_D_ORA_FINE;
	}
	public void set_V_D_ORA_FINE(String _V_D_ORA_FINE) {
		this._V_D_ORA_FINE = _V_D_ORA_FINE;
	}
	public String get_V_F_ATTIONLINE() {
		return _V_F_ATTIONLINE;
	}
	public void set_V_F_ATTIONLINE(String _V_F_ATTIONLINE) {
		this._V_F_ATTIONLINE = _V_F_ATTIONLINE;
	}
	public String get_V_F_ABSTRACT() {
		return _V_F_ABSTRACT;
	}
	public void set_V_F_ABSTRACT(String _V_F_ABSTRACT) {
		this._V_F_ABSTRACT = _V_F_ABSTRACT;
	}
	public String get_V_F_DOCUMENTI() {
		return _V_F_DOCUMENTI;
	}
	public void set_V_F_DOCUMENTI(String _V_F_DOCUMENTI) {
		this._V_F_DOCUMENTI = _V_F_DOCUMENTI;
	}
	public String get_V_NOME_SALA() {
		return _V_NOME_SALA;
	}
	public void set_V_NOME_SALA(String _V_NOME_SALA) {
		this._V_NOME_SALA = _V_NOME_SALA;
	}


	// utilities
	public PersoneBean getPersonaBean(){
		// Builds a new PersoneBean on each call from this row's event, person id and V_ name and
		// photo fields. Fields not copied here stay at their defaults, and changes to the returned
		// bean do not reach this row.
		PersoneBean p = new PersoneBean();
		p.set_ID_EVENTO(_ID_EVENTO);
		p.set_ID_PERSONA(_ID_PERSONA);
		p.set_COGNOME(_V_COGNOME);
		p.set_NOME(_V_NOME);
		p.set_PREFISSO(_V_PREFISSO);
		p.set_SUFFISSO(_V_SUFFISSO);
		p.set_URL_FOTO(_V_URL_FOTO);
		return p;
	}
	public String getDescPersona(){
		// Delegates to PersoneBean.getDescrizione on a freshly built bean, so the text follows
		// whatever format that method uses, based only on the fields that getPersonaBean copies.
		return getPersonaBean().getDescrizione();
	}    
}
