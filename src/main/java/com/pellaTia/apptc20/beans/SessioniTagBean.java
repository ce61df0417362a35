/*
 * Maps rows of TagSessioni, which link a tag to a session of an event, with the session stored in
 * the V_ID_SESSIONE column.
 */
package com.pellaTia.apptc20.beans;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SessioniTagBean extends GenericDbTableBean{
    public String _ID_TAG;
    public String _ID_SESSIONE;
    public String _V_ID_SESSIONE;
    public String _ID_EVENTO;

    @Override
    public String getTableName() {
        return "TagSessioni";
    }

    @Override
    public String getPrimaryKey() {
        return "ID_TAG, V_ID_SESSIONE, ID_EVENTO";
    }

    @Override
    public String getOrderBy() {
        return "ID_TAG";
    }

    /**
     * Recupero tutti i nomi delle colonne della table relativa alla classe, escluso ID_SESSIONE
     * @return array delle colonne della tabella
     */
    @Override
    public ArrayList<String> getTableColumnsNames(){
        Field[] fields = this.getClass().getDeclaredFields();
        ArrayList<String> toRet = new ArrayList<String>();
        for (Field f:fields){
            if(f.getName().startsWith("_") && !"_ID_SESSIONE".equals(f.getName())){
                String name = f.getName().substring(1);
                toRet.add(name);
            }
        }
        return toRet;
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

    public String get_V_ID_SESSIONE() {
        return _V_ID_SESSIONE;
    }

    public void set_V_ID_SESSIONE(String _ID_SESSIONE) {
        this._V_ID_SESSIONE = _ID_SESSIONE;
    }

    /**
     * Reads _V_ID_SESSIONE, not _ID_SESSIONE, so both getter names return the stored V_ID_SESSIONE
     * value.
     */
    public String get_ID_SESSIONE() {
        return _V_ID_SESSIONE;
    }

    /**
     * Writes _V_ID_SESSIONE as well; the _ID_SESSIONE field is never set through these accessors.
     */
    public void set_ID_SESSIONE(String _ID_SESSIONE) {
        this._V_ID_SESSIONE = _ID_SESSIONE;
    }
}
