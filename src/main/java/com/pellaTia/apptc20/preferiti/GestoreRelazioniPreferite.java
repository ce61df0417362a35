/*
 * Keeps a favourite flag for each relation id in a private SharedPreferences file, where the key
 * is the id and the value is a boolean. Marking and unmarking write true or false and save with a
 * synchronous commit(), so a read straight afterwards sees the new value. Unmarking keeps the key
 * with value false instead of removing it, so both listing methods check the value and not only
 * whether the key is there. The bean listing combines the stored ids with the current event id
 * from the app's main preferences, and asks TCDBHelper for the row that matches each one. The only
 * state held is the Context.
 */
package com.pellaTia.apptc20.preferiti;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementa l'interfaccia {@link IGestorePreferiti}.
 * Nello specifico si occupera' delle relazioni preferite.
 * @see {@link IGestorePreferiti}.
 *
 */
public class GestoreRelazioniPreferite implements IGestorePreferiti {

	/**
	 * Used only to open the preferences files and the TCDBHelper instance.
	 */
	private final Context mContext;

	/**
	 * Costruttore
	 * @param context
	 */
	public GestoreRelazioniPreferite(Context context){
		mContext = context;
	}

	@Override
	/*
	 * (non-Javadoc)
	 * @see com.pellaTia.apptc20.preferiti.IGestorePreferiti#impostaComePreferita(java.lang.String)
	 */
	public void impostaComePreferita(String idRelazione) {
		// All methods of this class use this one preferences file, in which each key is a relation
		// id and each value a boolean; MODE_PRIVATE makes it private to the app.
		SharedPreferences pref = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(idRelazione, true);
		editor.commit();
	}

	@Override
	/*
	 * (non-Javadoc)
	 * @see com.pellaTia.apptc20.preferiti.IGestorePreferiti#impostaComeNonPreferita(java.lang.String)
	 */
	public void impostaComeNonPreferita(String idRelazione) {
		SharedPreferences pref = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(idRelazione, false);
		editor.commit();
	}

	@Override
	/*
	 * (non-Javadoc)
	 * @see com.pellaTia.apptc20.preferiti.IGestorePreferiti#isRelazionePreferita(java.lang.String)
	 */
	public boolean isRelazionePreferita(String idRelazione) throws ClassCastException{
		// An id that was never stored reads as false; if a key holds a non-boolean value,
		// getBoolean throws the declared ClassCastException.
		boolean isPref = false;
		SharedPreferences pref = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
		if(pref.contains(idRelazione)){
			isPref = pref.getBoolean(idRelazione, false);
		}
		return isPref;
	}

	@Override
	/*
	 * (non-Javadoc)
	 * @see com.pellaTia.apptc20.preferiti.IGestorePreferiti#getListaRelazioniPreferite()
	 */
	public Set<RelazioniBean> getListaRelazioniPreferite() throws NullPointerException{
		SharedPreferences pref = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
		//recupero l'id dell'evento
		SharedPreferences prefMain = mContext.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// If no event id was saved, the filter gets the empty string as its event id.
		String idEvento		= prefMain.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		
		Set<RelazioniBean> set = new HashSet<RelazioniBean>();

		Map<String,?> map = pref.getAll();
		Set<String> keys = map.keySet();
		// One filter bean is reused for every id, so each getDatas call sees the event id together
		// with that loop's relation id.
		RelazioniBean filtro = new RelazioniBean();
		filtro.set_ID_EVENTO(idEvento);
		
		for(String idRel: keys){
			// The value is unboxed as Boolean, so only ids still marked true get a lookup; ids set
			// to false by impostaComeNonPreferita are skipped.
			if((Boolean)map.get(idRel)){
				filtro.set_ID_RELAZIONE(idRel);
				ArrayList<BeanInterface> list = TCDBHelper.getInstance(mContext).getDatas(filtro);
				// Ids with no matching row are dropped, and only the first row returned is kept.
				if(list != null && list.size() > 0){
					set.add((RelazioniBean)list.get(0));
				}
			}
		}
		return set;
	}

	@Override
	/*
	 * (non-Javadoc)
	 * @see com.pellaTia.apptc20.preferiti.IGestorePreferiti#getListaIdRelazioniPreferite()
	 */
	public Set<String> getListaIdRelazioniPreferite() throws NullPointerException{
		SharedPreferences pref = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
		Set<String> set = new HashSet<String>();

		Map<String,?> map = pref.getAll();
		Set<String> keys = map.keySet();
		
		for(String idRel: keys){
			// Same true-only filter as the bean listing, but no database lookup, so ids are
			// returned even when they have no row.
			if((Boolean)map.get(idRel)){
				set.add(idRel);
			}
		}
		return set;
	}
	

}
