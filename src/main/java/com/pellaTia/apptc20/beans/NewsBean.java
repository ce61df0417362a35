/*
 * Maps a row of the News table onto public string fields, keyed by news id and event id and listed
 * newest first by D_NEWS. The GenericDbTableBean superclass uses the overridden hooks for the
 * table name, key columns, sort order, date pattern, internal columns and per-column default.
 * equals compares the key values.
 */
package com.pellaTia.apptc20.beans;

import java.util.ArrayList;

public class NewsBean extends GenericDbTableBean {

	public NewsBean() {
		super();
	}

	public String _ID_EVENTO;
	public String _ID_NEWS;
	
	public String _D_NEWS;
	public String _TESTO;
	
	public String _F_LETTA;
	
	/**
	 * The list holds one name, _F_LETTA, written with its leading underscore like the field.
	 */
	@Override
	public ArrayList<String> getInternalColumns() {
		ArrayList<String> ret = new ArrayList<>();
		ret.add("_F_LETTA");
		return ret;
	}

	@Override
	protected String getDbDateFormat() {
		return "yyyyMMdd HH:mm:ss";
	}

	@Override
	public String getTableName() {
		return "News";
	}

	@Override
	public String getPrimaryKey() {
		return "ID_NEWS, ID_EVENTO";
	}

	@Override
	public String getOrderBy() {
		return "D_NEWS desc";
	}

	/**
	 * Gives "0" for the column named F_LETTA, without the underscore, and null for every other
	 * name.
	 */
	@Override
	protected String getDefaultValueforColumn(String col) {
		if ("F_LETTA".equals(col)){
			return "0";
		}
		return null;
	}

	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}

	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}

	public String get_ID_NEWS() {
		return _ID_NEWS;
	}

	public void set_ID_NEWS(String _ID_NEWS) {
		this._ID_NEWS = _ID_NEWS;
	}

	public String get_D_NEWS() {
		return _D_NEWS;
	}

	public void set_D_NEWS(String _D_NEWS) {
		this._D_NEWS = _D_NEWS;
	}

	public String get_TESTO() {
		return _TESTO;
	}

	public void set_TESTO(String _TESTO) {
		this._TESTO = _TESTO;
	}

	public String get_F_LETTA() {
		return _F_LETTA;
	}

	public void set_F_LETTA(String _F_LETTA) {
		this._F_LETTA = _F_LETTA;
	}
	
	/**
	 * Compares the arrays from getIdValues position by position. Two nulls match, a null against a
	 * value does not, and one mismatch makes the result false: {"3","7"} against {"3",null} gives
	 * false. Arrays of different length never match.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof NewsBean) {
			NewsBean other = (NewsBean) o;
			String[] altriValori = other.getIdValues();
			String[] thisValues = this.getIdValues();
			if (altriValori.length != thisValues.length){
				return false;
			}
			boolean toRet = true;
			for (int i = 0; i < thisValues.length; i++) {
				if (thisValues[i] == null){
					toRet = (toRet && altriValori[i] == null);
				}else{
					toRet = (toRet && thisValues[i].equals(altriValori[i]));
				}
			}
			return toRet;
		}
		return false;
	}
	
}
