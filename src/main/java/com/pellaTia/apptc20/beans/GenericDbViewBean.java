package com.pellaTia.apptc20.beans;

/**
 * A bean over an SQLite view: created from getSelectString, never written to.
 */
public abstract class GenericDbViewBean extends GenericDbTableBean {

	public abstract String getSelectString();

	@Override
	public String getCreateString() {
		return "CREATE VIEW " + getTableName() + " AS " + getSelectString();
	}

	public String getDropString() {
		return "DROP VIEW IF EXISTS " + getTableName();
	}
}
