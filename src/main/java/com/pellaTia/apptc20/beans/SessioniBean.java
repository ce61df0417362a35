/*
 * Maps rows of the Sessioni table, keyed by session plus event, and builds SQL strings against it.
 * createSelectByTag and createSelectSale apply the same tag filter, built from tag1 and tag2 and
 * combined with the inherited where clause; the room variant then groups by ID_SALA.
 * createSelectLive picks discussion sessions that are running at, or starting within, a time
 * window. getComparator sorts beans in memory by session date and then start time, parsing the
 * same dd/MM/yyyy text that the live query reshapes.
 */
package com.pellaTia.apptc20.beans;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class SessioniBean extends GenericDbTableBean{
    public String _ID_EVENTO;
    public String _ID_SESSIONE;
    public String _D_ORA_FINE;
    public String _D_ORA_INIZIO;
    public String _D_SESSIONE;
    public String _ID_SALA;
    public String _TITOLO;
    public String _V_F_ABSTRACT;
    public String _V_F_ATTIONLINE;
    public String _V_F_DOCUMENTI;
    public String _V_NOME_SALA;
    public String _F_DISCUSSIONE;
    public String _NOTE;
    /**
     * Filter inputs for the tag queries, not table columns; an empty string counts the same as
     * null.
     */
    private String tag1;
    private String tag2;

    @Override
    public String getTableName() {
        return "Sessioni";
    }

    @Override
    public String getPrimaryKey() {
        // The key is composite, which is why the tag queries match on ID_SESSIONE and ID_EVENTO
        // joined with ';'.
        return "ID_SESSIONE, ID_EVENTO";
    }

    @Override
    public String getOrderBy() {
        return "D_SESSIONE, D_ORA_INIZIO";
    }

    /**
     * Returns plain SQL text and runs nothing; the result depends on getWhereClause at call time
     * and on the current tag1 and tag2.
     */
    public String createSelectByTag() {
        String where = getWhereClause();
        String s = "";
        // Both tags missing or empty: no subquery, only the optional where clause, which then
        // needs its own " where " keyword.
        if ((tag1 == null || "".equals(tag1))&& (tag2 == null || "".equals(tag2))) {
            //Non c'è tag quindi recupero tutte le sessioni
            SessioniBean sessioniBean = new SessioniBean();
            s = "SELECT * FROM " + sessioniBean.getTableName() + ((where != null && where.length() != 0) ? (" where " + where) : "");
        }else{
            SessioniTagBean sessioniTagBean = new SessioniTagBean();
            String nomeTabellaSessioni = getTableName();
            // The subquery yields keys such as ID;EVENTO, so they can be compared with the same
            // concatenation of the outer Sessioni row.
            String subquery = "SELECT V_ID_SESSIONE||';'|| ID_EVENTO FROM "+sessioniTagBean.getTableName();
            // Two different non-empty tags mean a session must carry both. With tags 3 and 7, a
            // session tagged only 3 forms a group of one row and fails count(*) = 2. This relies
            // on TagSessioni holding at most one row per tag, session and event, as its primary
            // key requires.
            if(tag1!=null && !"".equals(tag1) && tag2!=null && !"".equals(tag2) && !tag1.equals(tag2)){
                // Tag values are spliced in unquoted, so each must already be a valid SQL literal
                // such as a number.
                subquery+=" WHERE ID_TAG in (" + tag1 +" , "+ tag2 +")  group by V_ID_SESSIONE, ID_EVENTO having count(*) = 2";
            }else{
                // Reached when only one tag is set or both are equal; tag1 wins when non-empty,
                // otherwise tag2 is used, and tag2 is then known to be non-empty.
                String tag = "";
                if(tag1!=null && !"".equals(tag1)) tag = tag1;
                else tag = tag2;
                subquery+=" where ID_TAG="+tag;
            }

            // Here the where clause is joined with AND, because the key filter already opened the
            // WHERE.
            s = "SELECT * FROM " + nomeTabellaSessioni + " where ID_SESSIONE||';'|| ID_EVENTO in (" + subquery+")" + ((where != null && where.length() != 0) ? (" AND " + where) : "");
        }
        return s;
    }

    /**
     * Colonne che non recupera al get dal DB
     * @return COLONNE
     */
    @Override
    public ArrayList<String> getInternalColumns(){
        ArrayList<String> ret = new ArrayList<String>();
        // The entry keeps its leading underscore, so it matches the field name rather than the
        // column name.
        ret.add("_NOTE");
        return ret;
    }

    /**
     * Builds the same filter as createSelectByTag, then groups by ID_SALA so the query yields one
     * row per room used by the matching sessions.
     */
    public String createSelectSale() {
        //Recupero da sessioni le sale
        String where = getWhereClause();
        String query;
        if ((tag1 == null || "".equals(tag1))&& (tag2 == null || "".equals(tag2))) {
            //Non c'è tag quindi recupero tutte le sale
            query = "SELECT * FROM " + new SessioniBean().getTableName() + ((where != null && where.length() != 0) ? (" where " + where) : "")+" group by ID_SALA ";
        } else {
            SessioniTagBean sessioniTagBean = new SessioniTagBean();
            String nomeTabellaSessioni = getTableName();
            String subquery = "SELECT V_ID_SESSIONE||';'|| ID_EVENTO FROM "+sessioniTagBean.getTableName();
            if(tag1!=null && !"".equals(tag1) && tag2!=null && !"".equals(tag2) && !tag1.equals(tag2)){
                subquery+=" WHERE ID_TAG in (" + tag1 +" , "+ tag2 +")  group by V_ID_SESSIONE, ID_EVENTO having count(*) = 2";
            }else{
                String tag = "";
                if(tag1!=null && !"".equals(tag1)) tag = tag1;
                else tag = tag2;
                subquery+=" where ID_TAG="+tag;
            }
            query = "SELECT * FROM " + nomeTabellaSessioni + " where ID_SESSIONE||';'|| ID_EVENTO in (" + subquery+")" + ((where != null && where.length() != 0) ? (" and " + where) : "")+" group by ID_SALA ";
        }
        return query;
    }

    public String createSelectLive(Date minDate,Date maxDate) {
        //Recupero da sessioni le sessioni che sono in live
        // The dd/MM/yyyy HH:mm:ss columns are compared as yyyyMMdd HH:mm:ss, so a window may cross a month.
        SimpleDateFormat formatoJava = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        // Characters 7-10 hold the year, 4-5 the month and 1-2 the day; substr from 11 keeps the
        // space and the time, so the result has the layout of formatoJava and compares correctly
        // as text.
        String inizio = "(substr(D_ORA_INIZIO,7,4)||substr(D_ORA_INIZIO,4,2)||substr(D_ORA_INIZIO,1,2)||substr(D_ORA_INIZIO,11))";
        String fine = "(substr(D_ORA_FINE,7,4)||substr(D_ORA_FINE,4,2)||substr(D_ORA_FINE,1,2)||substr(D_ORA_FINE,11))";
        // Only sessions with F_DISCUSSIONE = '1' qualify; the first branch finds sessions already
        // running at minDate (start at or before it and end at or after it), the second finds
        // those starting between minDate and maxDate inclusive.
        return "SELECT * FROM " + new SessioniBean().getTableName() + " where F_DISCUSSIONE = '1' and ((" + inizio + " <= '" + formatoJava.format(minDate) + "' and " + fine + " >= '" +formatoJava.format(minDate) + "')" +
                "or (" + inizio + " >= '"+formatoJava.format(minDate)+"' and " + inizio + " <= '"+formatoJava.format(maxDate)+"'))";
    }

    public String get_ID_EVENTO() {
        return _ID_EVENTO;
    }

    public void set_ID_EVENTO(String _ID_EVENTO) {
        this._ID_EVENTO = _ID_EVENTO;
    }

    public String get_ID_SESSIONE() {
        return _ID_SESSIONE;
    }

    public void set_ID_SESSIONE(String _ID_SESSIONE) {
        this._ID_SESSIONE = _ID_SESSIONE;
    }

    public String get_D_ORA_FINE() {
        return _D_ORA_FINE;
    }

    public void set_D_ORA_FINE(String _D_ORA_FINE) {
        this._D_ORA_FINE = _D_ORA_FINE;
    }

    public String get_D_ORA_INIZIO() {
        return _D_ORA_INIZIO;
    }

    public void set_D_ORA_INIZIO(String _D_ORA_INIZIO) {
        this._D_ORA_INIZIO = _D_ORA_INIZIO;
    }

    public String get_D_SESSIONE() {
        return _D_SESSIONE;
    }

    public void set_D_SESSIONE(String _D_SESSIONE) {
        this._D_SESSIONE = _D_SESSIONE;
    }

    public String get_ID_SALA() {
        return _ID_SALA;
    }

    public void set_ID_SALA(String _ID_SALA) {
        this._ID_SALA = _ID_SALA;
    }

    public String get_TITOLO() {
        return _TITOLO;
    }

    public void set_TITOLO(String _TITOLO) {
        this._TITOLO = _TITOLO;
    }

    public String get_V_F_ABSTRACT() {
        return _V_F_ABSTRACT;
    }

    public void set_V_F_ABSTRACT(String _V_F_ABSTRACT) {
        this._V_F_ABSTRACT = _V_F_ABSTRACT;
    }

    public String get_V_F_ATTIONLINE() {
        return _V_F_ATTIONLINE;
    }

    public void set_V_F_ATTIONLINE(String _V_F_ATTIONLINE) {
        this._V_F_ATTIONLINE = _V_F_ATTIONLINE;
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

    public String get_F_DISCUSSIONE() {
        return _F_DISCUSSIONE;
    }

    public void set_F_DISCUSSIONE(String _F_DISCUSSIONE) {
        this._F_DISCUSSIONE = _F_DISCUSSIONE;
    }

    public String get_NOTE() {
        return _NOTE;
    }

    public void set_NOTE(String _NOTE) {
        this._NOTE = _NOTE;
    }

    public String getTag1() {
        return tag1;
    }

    public void setTag1(String tag1) {
        this.tag1 = tag1;
    }

    public String getTag2() {
        return tag2;
    }

    public void setTag2(String tag2) {
        this.tag2 = tag2;
    }

    /**
     * Each call returns a new comparator that shares one SimpleDateFormat, which is not
     * thread-safe, so one comparator must not sort on several threads at once.
     */
    public static Comparator<SessioniBean> getComparator(){
        final DateFormat parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return new Comparator<SessioniBean>() {

            @Override
            public int compare(SessioniBean lhs, SessioniBean rhs) {
                int compareTo = 0;
                try {
                    Date lDate = parseFormat.parse(lhs.get_D_SESSIONE());
                    Date rDate = parseFormat.parse(rhs.get_D_SESSIONE());
                    compareTo = lDate.compareTo(rDate);
                    // The start time decides the order only when the session dates are equal.
                    if(compareTo ==0){
                        lDate = parseFormat.parse(lhs.get_D_ORA_INIZIO());
                        rDate = parseFormat.parse(rhs.get_D_ORA_INIZIO());
                        compareTo = lDate.compareTo(rDate);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return compareTo;
            }
        };
    }

}
