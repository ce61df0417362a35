/*
 * Does the same job as the relation favourites class for sessions, using its own preferences file,
 * so session and relation ids never overwrite each other. Each method opens that file again,
 * writes a boolean per id with a synchronous commit(), and treats a missing key as not favourite.
 * Unmarking stores false instead of deleting the key. The bean listing takes the current event id
 * from the app's main preferences and looks up the SessioniBean row for each id marked true,
 * through TCDBHelper.
 */
package com.pellaTia.apptc20.preferiti;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementa l'interfaccia {@link IGestorePreferiti}.
 * Nello specifico si occupera' delle sessioni preferite.
 * @see {@link IGestorePreferiti}.
 *
 */
public class GestoreSessioniPreferite implements IGestorePreferiti {

	private final Context mContext;

	/**
	 * Costruttore
	 * @param context
	 */
	public GestoreSessioniPreferite(Context context){
		mContext = context;
	}

	@Override
	/*
	 * (non-Javadoc)
	 * @see com.pellaTia.apptc20.preferiti.IGestorePreferiti#impostaComePreferita(java.lang.String)
	 */
	public void impostaComePreferita(String idRelazione) {
		SharedPreferences pref = mContext.getSharedPreferences("com.pellaTia.apptc20.sessioni", Context.MODE_PRIVATE);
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
		SharedPreferences pref = mContext.getSharedPreferences("com.pellaTia.apptc20.sessioni", Context.MODE_PRIVATE);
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
		boolean isPref = false;
		SharedPreferences pref = mContext.getSharedPreferences("com.pellaTia.apptc20.sessioni", Context.MODE_PRIVATE);
		// Missing keys give false without calling getBoolean; a stored non-boolean value makes
		// getBoolean throw ClassCastException.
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
	public Set<SessioniBean> getListaRelazioniPreferite() throws NullPointerException{
		SharedPreferences pref = mContext.getSharedPreferences("com.pellaTia.apptc20.sessioni", Context.MODE_PRIVATE);
		//recupero l'id dell'evento
		SharedPreferences prefMain = mContext.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// The event id falls back to the empty string when none was saved.
		String idEvento		= prefMain.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		
		Set<SessioniBean> set = new HashSet<SessioniBean>();

		Map<String,?> map = pref.getAll();
		Set<String> keys = map.keySet();
		// One filter is shared across the loop, and only its session id changes between lookups.
		SessioniBean filtro = new SessioniBean();
		filtro.set_ID_EVENTO(idEvento);

		for(String idRel: keys){
			// Entries stored as false are skipped; a value that isn't a Boolean would fail this
			// cast.
			if((Boolean)map.get(idRel)){
				filtro.set_ID_SESSIONE(idRel);
				ArrayList<BeanInterface> list = TCDBHelper.getInstance(mContext).getDatas(filtro);
				// Sessions with no row in the database are left out; when several rows match, only
				// the first is kept.
				if(list != null && list.size() > 0){
					set.add((SessioniBean)list.get(0));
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
		SharedPreferences pref = mContext.getSharedPreferences("com.pellaTia.apptc20.sessioni", Context.MODE_PRIVATE);
		Set<String> set = new HashSet<String>();

		Map<String,?> map = pref.getAll();
		Set<String> keys = map.keySet();
		
		for(String idRel: keys){
			// Returns the stored ids marked true without checking the database.
			if((Boolean)map.get(idRel)){
				set.add(idRel);
			}
		}
		return set;
	}
	

}
