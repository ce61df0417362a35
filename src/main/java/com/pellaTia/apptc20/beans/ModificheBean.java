package com.pellaTia.apptc20.beans;

import android.content.Context;

import com.xmltojson.JSONObject;

/**
 * One change of the incremental update (MODIFICHEPDB item): table, action, key and date, with the
 * changed row's columns beside them in the same item. Not stored in any table.
 */
public class ModificheBean extends GenericDbTableBean {

	public String _TIPO_MODIFICA;
	public String _TIPO_TABELLA;
	public String _CHIAVE_PRIMARIA;
	public String _D_MODIFICA;
	private transient JSONObject item;

	@Override
	public String getTableName() {
		return "Modifiche";
	}

	@Override
	public String getPrimaryKey() {
		return "TIPO_TABELLA, CHIAVE_PRIMARIA, D_MODIFICA";
	}

	/** The bean is reused across items, so nothing of the previous item is kept. */
	@Override
	public void parseJson(JSONObject item) {
		this.item = item;
		_TIPO_MODIFICA = _TIPO_TABELLA = _CHIAVE_PRIMARIA = _D_MODIFICA = null;
		super.parseJson(item);
	}

	/**
	 * A bean of the table named by TIPO_TABELLA, filled from the item's columns; key columns the
	 * item leaves unset come from CHIAVE_PRIMARIA, the key values "#"-joined in getPrimaryKey order
	 * (e.g. "12#4107" for Sessioni). Null for an unknown table.
	 */
	public GenericDbTableBean getModifiedBean(Context context) {
		for (GenericDbTableBean b : TCDBHelper.getInstance(context).getBeanKinds()) {
			if (b.getTableName().equals(_TIPO_TABELLA)) {
				b.parseJson(item);
				String[] colonne = b.getPrimaryKey().split(",");
				String[] valori = _CHIAVE_PRIMARIA == null ? new String[0] : _CHIAVE_PRIMARIA.split("#");
				for (int i = 0; i < colonne.length && i < valori.length; i++)
					if (b.getValore(colonne[i].trim()) == null)
						b.setValore(colonne[i].trim(), valori[i]);
				return b;
			}
		}
		return null;
	}

	public String get_TIPO_MODIFICA() {
		return _TIPO_MODIFICA;
	}

	public void set_TIPO_MODIFICA(String _TIPO_MODIFICA) {
		this._TIPO_MODIFICA = _TIPO_MODIFICA;
	}

	public String get_TIPO_TABELLA() {
		return _TIPO_TABELLA;
	}

	public void set_TIPO_TABELLA(String _TIPO_TABELLA) {
		this._TIPO_TABELLA = _TIPO_TABELLA;
	}

	public String get_CHIAVE_PRIMARIA() {
		return _CHIAVE_PRIMARIA;
	}

	public void set_CHIAVE_PRIMARIA(String _CHIAVE_PRIMARIA) {
		this._CHIAVE_PRIMARIA = _CHIAVE_PRIMARIA;
	}

	public String get_D_MODIFICA() {
		return _D_MODIFICA;
	}

	public void set_D_MODIFICA(String _D_MODIFICA) {
		this._D_MODIFICA = _D_MODIFICA;
	}
}
