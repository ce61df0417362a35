/*
 * Maps a row of the Relazioni table onto public string fields, keyed by relazione, session and
 * event id and ordered by D_ORA_RELAZIONE. It adds helpers for lists of these beans. After the
 * superclass parseJson fills the fields, the override puts a marker string into each nullable
 * field left null. createSelectByTag builds SQL that filters through TagRelazioni by tag1 and
 * tag2, and getComparator orders beans by their parsed start time.
 */
package com.pellaTia.apptc20.beans;

import com.xmltojson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class RelazioniBean extends GenericDbTableBean {

	public String _ID_RELAZIONE;
	public String _ID_SESSIONE;
	public String _ID_EVENTO;
	public String _TITOLO;
	public String _D_ORA_RELAZIONE;
	
	public String _URL_ATTIONLINE;
	public String _MP3NAME_ATTIONLINE;
	public String URLTakesAttoOnline;//no db 
	public String URLMp3AttoOnline;  //no db
	
	public String _URL_ABSTRACT;
	public String _F_DISCUSSIONE;
	public String _V_MAIN_SPEAKER;
	public String _F_ATTOONLINE;
	public String _D_ORA_FINE_REL;
	
	//for select by tag (no db)
	public	String tag1;
	public	String tag2;
	
	
	@Override
	public String getTableName() {
		return "Relazioni";
	}

	
	@Override
	public String getPrimaryKey() {
		return "ID_RELAZIONE, ID_SESSIONE, ID_EVENTO";
	}

	@Override
	public String getOrderBy() {
		return "D_ORA_RELAZIONE";
	}


	/**
	 * Names starting with an underscore count as database fields, and so do URLTakesAttoOnline and
	 * URLMp3AttoOnline by exact name. tag1 and tag2 do not count.
	 */
	@Override
	public boolean attributeIsDbField(String name) {
		return (name.startsWith("_") || "URLTakesAttoOnline".equals(name) || "URLMp3AttoOnline".equals(name));
	}

	
	/**
	 * The names keep their leading underscore because parseJson builds getter and setter names
	 * from them, as in "get" + "_URL_ABSTRACT".
	 */
	@Override
	public ArrayList<String> getNullableFields() {
		ArrayList<String> ret = new ArrayList<>();
		ret.add("_URL_ABSTRACT");
		ret.add("_URL_ATTIONLINE");
		ret.add("_MP3NAME_ATTIONLINE");
		ret.add("_V_MAIN_SPEAKER");
		return ret;
	}


	/**
	 * This runs after the superclass parse, so only fields that the JSON left null get the
	 * "_#NULL#_" marker and fields that hold a value are kept.
	 */
	@Override
	public void parseJson(JSONObject jsonObj) {
		super.parseJson(jsonObj);
		for (String val : getNullableFields()) {
			try {
				// The getter and setter are found by reflection from the field name. A missing
				// method or a failed call is printed, and the loop goes on to the next name.
				Method m = this.getClass().getMethod("get"+val);
				String ret = (String)m.invoke(this);
				if (ret == null){
					m = this.getClass().getMethod("set"+val, String.class);
					m.invoke(this, "_#NULL#_");
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}


	public String get_ID_RELAZIONE() {
		return _ID_RELAZIONE;
	}

	public void set_ID_RELAZIONE(String _ID_RELAZIONE) {
		this._ID_RELAZIONE = _ID_RELAZIONE;
	}

	public String get_ID_SESSIONE() {
		return _ID_SESSIONE;
	}

	public void set_ID_SESSIONE(String _ID_SESSIONE) {
		this._ID_SESSIONE = _ID_SESSIONE;
	}

	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}

	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}

	public String get_TITOLO() {
		return _TITOLO;
	}

	public void set_TITOLO(String _TITOLO) {
		this._TITOLO = _TITOLO;
	}

	public String get_D_ORA_RELAZIONE() {
		return _D_ORA_RELAZIONE;
	}

	public void set_D_ORA_RELAZIONE(String _D_ORA_RELAZIONE) {
		this._D_ORA_RELAZIONE = _D_ORA_RELAZIONE;
	}

	public String get_URL_ATTIONLINE() {
		return _URL_ATTIONLINE;
	}

	public void set_URL_ATTIONLINE(String _URL_ATTIONLINE) {
		this._URL_ATTIONLINE = _URL_ATTIONLINE;
	}

	public String get_MP3NAME_ATTIONLINE() {
		return _MP3NAME_ATTIONLINE;
	}

	public void set_MP3NAME_ATTIONLINE(String _MP3NAME_ATTIONLINE) {
		this._MP3NAME_ATTIONLINE = _MP3NAME_ATTIONLINE;
	}

	public String get_URL_ABSTRACT() {
		return _URL_ABSTRACT;
	}

	public void set_URL_ABSTRACT(String _URL_ABSTRACT) {
		this._URL_ABSTRACT = _URL_ABSTRACT;
	}

	public String get_F_DISCUSSIONE() {
		return _F_DISCUSSIONE;
	}

	public void set_F_DISCUSSIONE(String _F_DISCUSSIONE) {
		this._F_DISCUSSIONE = _F_DISCUSSIONE;
	}

	public String get_V_MAIN_SPEAKER() {
		return _V_MAIN_SPEAKER;
	}

	public void set_V_MAIN_SPEAKER(String _V_MAIN_SPEAKER) {
		this._V_MAIN_SPEAKER = _V_MAIN_SPEAKER;
	}

	public String get_D_ORA_FINE_REL() {
		return _D_ORA_FINE_REL;
	}

	public void set_D_ORA_FINE_REL(String _D_ORA_FINE_REL) {
		this._D_ORA_FINE_REL = _D_ORA_FINE_REL;
	}

	public String getURLTakesAttoOnline() {
		return URLTakesAttoOnline;
	}

	public void setURLTakesAttoOnline(String uRLTakesAttoOnline) {
		URLTakesAttoOnline = uRLTakesAttoOnline;
	}

	public String getURLMp3AttoOnline() {
		return URLMp3AttoOnline;
	}

	public void setURLMp3AttoOnline(String uRLMp3AttoOnline) {
		URLMp3AttoOnline = uRLMp3AttoOnline;
	}

	public String get_F_ATTOONLINE() {
		return _F_ATTOONLINE;
	}

	public void set_F_ATTOONLINE(String _F_ATTOONLINE) {
		this._F_ATTOONLINE = _F_ATTOONLINE;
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
	 * With both tags set and different, this returns relazioni that carry both tags; the
	 * TagRelazioni key lets each tag count once, hence count(*) = 2. With one tag, or two equal
	 * ones, it returns relazioni that carry that tag. With no tag it is a plain select using this
	 * bean's where clause, if it has one.
	 */
	public String createSelectByTag() {
		// The clause from getWhereClause follows the tag filter after AND, or stands alone after
		// WHERE when no tag is given.
		String where = getWhereClause();
		if ((tag1 != null && !"".equals(tag1)) || (tag2 != null && !"".equals(tag2))) {
			// Joining ID_RELAZIONE and ID_EVENTO with ';' gives one string key, so a single IN can
			// match both columns: relazione 12 of event 4 becomes "12;4".
			String subquery = "SELECT ID_RELAZIONE||';'|| ID_EVENTO FROM "+ new RelazioniTag().getTableName();
			if (tag1 != null && !"".equals(tag1) && tag2 != null && !"".equals(tag2) && !tag1.equals(tag2)) {
				subquery+= " WHERE ID_TAG in (" + quoteLiteral(tag1) + " , " + quoteLiteral(tag2) + ") " + " group by ID_RELAZIONE, ID_EVENTO having count(*) = 2" ;
			}else{
				// At this point at most one tag is non-empty, or the two are equal. tag1 wins when
				// it is set, so tag1 "" and tag2 "x" filter on "x".
				String tag = tag1 != null && !"".equals(tag1) ? tag1: tag2;
				subquery+= " where ID_TAG=" + quoteLiteral(tag);
			}
			return "SELECT * FROM "+ getTableName()+ " where ID_RELAZIONE||';'|| ID_EVENTO in (" + subquery+")"+(where != null && where.length()!=0?" AND "+where:"");
			
		}
		return "SELECT * FROM "+ new RelazioniBean().getTableName()+(where != null && where.length()!=0?" where "+where:"");
	}

	/**
	 * Wraps the value in single quotes and doubles each quote inside it, so it's becomes 'it''s'.
	 * The value must not be null.
	 */
	private static String quoteLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	 /**
	  * One SimpleDateFormat with the pattern dd/MM/yyyy HH:mm:ss is shared by every compare call
	  * of the returned comparator.
	  */
	 public static Comparator<RelazioniBean> getComparator() {
		 final DateFormat parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		return new Comparator<RelazioniBean>() {

			@Override
			public int compare(RelazioniBean lhs, RelazioniBean rhs) {
				// If either time fails to parse, the exception is printed and the pair counts as
				// equal, giving 0.
				int compareTo = 0;
				try {
					Date lDate = parseFormat.parse(lhs.get_D_ORA_RELAZIONE());
					Date rDate = parseFormat.parse(rhs.get_D_ORA_RELAZIONE());
					compareTo = lDate.compareTo(rDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return compareTo;
			}
		};
	}

	
	
	
}
