/*
 * Maps rows of SesPersone, which link a person and a person type to a session of an event, and
 * builds a query listing the person types used in one session.
 */
package com.pellaTia.apptc20.beans;

public class SessioniPersoneBean extends GenericDbTableBean{
    public String _ID_PERSONA;
    public String _ID_SESSIONE;
    public String _ID_TIPO_PERSONA;
    public String _ID_EVENTO;

    @Override
    public String getTableName() {
        return "SesPersone";
    }

    @Override
    public String getPrimaryKey() {
        return "ID_SESSIONE, ID_TIPO_PERSONA, ID_PERSONA, ID_EVENTO";
    }

    @Override
    public String getOrderBy() {
        return "ID_PERSONA";
    }

    /**
     * Requires _ID_EVENTO and _ID_SESSIONE to be set first. Both are spliced in unquoted, echoed
     * back as constant columns and used in the filter. Grouping by ID_TIPO_PERSONA gives one row
     * per type, and ID_PERSONA is always null.
     */
    public String createSelectTipiPersona() {
        String query = "select "+_ID_EVENTO+" as ID_EVENTO, "+_ID_SESSIONE+" as ID_SESSIONE, null as ID_PERSONA, ID_TIPO_PERSONA from " + new SessioniPersoneBean().getTableName()+" where ID_SESSIONE="+_ID_SESSIONE+" and ID_EVENTO="+ _ID_EVENTO + " group by ID_TIPO_PERSONA ";
        return query;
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
}
