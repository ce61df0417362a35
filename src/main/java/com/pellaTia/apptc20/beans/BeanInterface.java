package com.pellaTia.apptc20.beans;

import android.database.Cursor;

import java.io.Serializable;

/**
 * A row of a programme table or view; beans travel in Bundles, hence Serializable.
 */
public interface BeanInterface extends Serializable {

	String getTableName();

	void fillFromCursor(Cursor cursor);

	String getSelectFromIdWhere(boolean checkIfNull);

	String[] getSelectFromIdConditions(boolean checkIfNull);

	String[] getIdValues();
}
