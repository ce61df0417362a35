package com.pellaTia.apptc20.beans;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.xmltojson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A table row mapped by reflection: every field accepted by attributeIsDbField (the "_" fields)
 * is a column named without its "_". Values are Strings. In a field, "_#NULL#_" stands for SQL
 * NULL (written as NULL, filtered as IS NULL) and "NOT_#NULL#_" filters IS NOT NULL.
 */
public abstract class GenericDbTableBean implements BeanInterface {

	private static final String NULL = "_#NULL#_";
	private static final String NOT_NULL = "NOT" + NULL;
	/** Date format of the server data and of the tables unless getDbDateFormat says otherwise. */
	private static final String DB_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

	public GenericDbTableBean() {
	}

	public abstract String getTableName();

	/** Comma list of key columns, e.g. "ID_SESSIONE, ID_EVENTO". */
	public abstract String getPrimaryKey();

	public String getOrderBy() {
		return null;
	}

	public boolean attributeIsDbField(String fieldName) {
		return fieldName.startsWith("_");
	}

	/** Device-only columns ("_" names): server data never fills them, so it never overwrites them. */
	public ArrayList<String> getInternalColumns() {
		return new ArrayList<String>();
	}

	public ArrayList<String> getNullableFields() {
		return new ArrayList<String>();
	}

	protected String getDefaultValueforColumn(String col) {
		return null;
	}

	protected String getDbDateFormat() {
		return DB_DATE_FORMAT;
	}

	public String getColTypeFromName(String col) {
		return col.startsWith("N_") ? "NUMERIC" : "TEXT";
	}

	/** Parses a stored date: the default format, or the compact one NewsBean uses. */
	public static Date dateFromString(String s) throws ParseException {
		try {
			return new SimpleDateFormat(DB_DATE_FORMAT).parse(s);
		} catch (ParseException e) {
			return new SimpleDateFormat("yyyyMMdd HH:mm:ss").parse(s);
		}
	}

	public ArrayList<String> getTableColumnsNames() {
		ArrayList<String> toRet = new ArrayList<String>();
		for (Class<?> c = getClass(); c != GenericDbTableBean.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (attributeIsDbField(f.getName()))
					toRet.add(f.getName().startsWith("_") ? f.getName().substring(1) : f.getName());
		return toRet;
	}

	private Field campo(String col) {
		for (Class<?> c = getClass(); c != GenericDbTableBean.class; c = c.getSuperclass())
			for (String nome : new String[] { "_" + col, col })
				try {
					Field f = c.getDeclaredField(nome);
					f.setAccessible(true);
					return f;
				} catch (NoSuchFieldException e) {
					// try the next name
				}
		return null;
	}

	/** The value of a column's field, null when the bean has no such field. */
	String getValore(String col) {
		try {
			Field f = campo(col);
			return f == null ? null : (String) f.get(this);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	void setValore(String col, String valore) {
		try {
			Field f = campo(col);
			if (f != null)
				f.set(this, valore);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getCreateString() {
		StringBuilder sb = new StringBuilder("CREATE TABLE " + getTableName() + " (");
		for (String col : getTableColumnsNames()) {
			String def = getDefaultValueforColumn(col);
			sb.append(col).append(' ').append(getColTypeFromName(col))
					.append(def == null ? "" : " DEFAULT " + DatabaseUtils.sqlEscapeString(def)).append(", ");
		}
		return sb.append("PRIMARY KEY(").append(getPrimaryKey()).append("))").toString();
	}

	/**
	 * Applies each key of the item through its setter "set" + key (e.g. set_ID_SESSIONE) with the
	 * value as a String. Absent keys leave fields unchanged; unknown keys and internal columns are
	 * skipped. "_D_" values are rewritten from the server format into getDbDateFormat.
	 */
	public void parseJson(JSONObject item) {
		ArrayList<String> interne = getInternalColumns();
		for (String chiave : item.keySet()) {
			if (interne.contains(chiave))
				continue;
			String valore = String.valueOf(item.get(chiave));
			if (chiave.startsWith("_D_") && !DB_DATE_FORMAT.equals(getDbDateFormat())) {
				try {
					valore = new SimpleDateFormat(getDbDateFormat()).format(new SimpleDateFormat(DB_DATE_FORMAT).parse(valore));
				} catch (ParseException e) {
					// not a server date: kept as it is
				}
			}
			try {
				Method m = getClass().getMethod("set" + chiave, String.class);
				m.invoke(this, valore);
			} catch (NoSuchMethodException e) {
				// not a column of this bean
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Non-null columns only; "_#NULL#_" is written as NULL. */
	public ContentValues createContentValues() {
		ContentValues cv = new ContentValues();
		for (String col : getTableColumnsNames()) {
			String v = getValore(col);
			if (NULL.equals(v))
				cv.putNull(col);
			else if (v != null)
				cv.put(col, v);
		}
		return cv;
	}

	public void fillFromCursor(Cursor cursor) {
		for (String col : getTableColumnsNames()) {
			int i = cursor.getColumnIndex(col);
			if (i >= 0)
				setValore(col, cursor.getString(i));
		}
	}

	/**
	 * A filter from the non-null columns, with the values inlined as escaped literals (the
	 * createSelect* builders splice it into raw SQL): "_#NULL#_" gives IS NULL, "NOT_#NULL#_" IS
	 * NOT NULL, a comma list "3, 7" IN ('3', '7'), anything else "=". Empty when no column is set.
	 */
	public String getWhereClause() {
		StringBuilder sb = new StringBuilder();
		for (String col : getTableColumnsNames()) {
			String v = getValore(col);
			if (v == null)
				continue;
			sb.append(sb.length() > 0 ? " AND " : "").append(col);
			if (NULL.equals(v)) {
				sb.append(" IS NULL");
			} else if (NOT_NULL.equals(v)) {
				sb.append(" IS NOT NULL");
			} else if (v.contains(",")) {
				String[] parti = v.split(",");
				sb.append(" IN (");
				for (int i = 0; i < parti.length; i++)
					sb.append(i > 0 ? ", " : "").append(DatabaseUtils.sqlEscapeString(parti[i].trim()));
				sb.append(")");
			} else {
				sb.append(" = ").append(DatabaseUtils.sqlEscapeString(v));
			}
		}
		return sb.toString();
	}

	/** Null: getWhereClause carries its values. */
	public String[] getWhereValues() {
		return null;
	}

	private String[] getPrimaryKeyColumns() {
		String[] cols = getPrimaryKey().split(",");
		for (int i = 0; i < cols.length; i++)
			cols[i] = cols[i].trim();
		return cols;
	}

	public String[] getIdValues() {
		String[] cols = getPrimaryKeyColumns();
		String[] toRet = new String[cols.length];
		for (int i = 0; i < cols.length; i++)
			toRet[i] = getValore(cols[i]);
		return toRet;
	}

	private static boolean isNull(String v) {
		return v == null || NULL.equals(v);
	}

	/** "COL = ?" per key column; with checkIfNull a null key value gives "COL IS NULL" instead. */
	public String getSelectFromIdWhere(boolean checkIfNull) {
		StringBuilder sb = new StringBuilder();
		for (String col : getPrimaryKeyColumns())
			sb.append(sb.length() > 0 ? " AND " : "").append(col)
					.append(checkIfNull && isNull(getValore(col)) ? " IS NULL" : " = ?");
		return sb.toString();
	}

	/** The arguments of getSelectFromIdWhere, in the same order. */
	public String[] getSelectFromIdConditions(boolean checkIfNull) {
		ArrayList<String> toRet = new ArrayList<String>();
		for (String v : getIdValues())
			if (!(checkIfNull && isNull(v)))
				toRet.add(v);
		return toRet.toArray(new String[toRet.size()]);
	}
}
