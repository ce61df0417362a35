/*
 * Lists one person's details through an adapter built from idPersona, which is read from the
 * arguments. Tapping a row whose tag names a relazione or a sessione builds the matching detail
 * fragment and hands it to the host callback.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.util.ArrayList;

public class DettaglioPersonaFragment extends SectionFragment {

	private String idPersona;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must carry "idPersona", because the adapter is rebuilt from it on every
		// resume.
		this.idPersona = (String) getArguments().get("idPersona");
	}
	@Override
	public void onResume() {
		super.onResume();
		PersonaDettaglioAdapter adapter = new PersonaDettaglioAdapter(getActivity(), idPersona);
		setListAdapter(adapter);
		
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The first row never navigates.
		if (position!=0) {
			String tag = (String) v.getTag();
			if (tag!=null) {
				Fragment newFrag=null;
				// This is the fragment's own arguments bundle, so the new fragment also receives
				// idPersona, and the keys added below are written into this fragment's bundle as
				// well.
				Bundle args = getArguments();
				if (tag.startsWith("relazioni")) {
					// Tags take the form "relazioni 42" or "sessioni 7", and the second
					// space-separated token is the id.
					String idRel = tag.split(" ")[1];

					RelazioniBean rel = new RelazioniBean();
					rel.set_ID_RELAZIONE(idRel);
					ArrayList<BeanInterface> ls = TCDBHelper.getInstance(getActivity()).getDatas(rel);
					// If no row matches, the bean keeps only the id that was set on it.
					if (ls!=null&&ls.size()>0) {
						rel = (RelazioniBean) ls.get(0);
					}
					String idSessione = rel.get_ID_SESSIONE();

					SessioniBean ses = new SessioniBean();
					ses.set_ID_SESSIONE(idSessione);
					ArrayList<BeanInterface> listaS = TCDBHelper.getInstance(getActivity()).getDatas(ses);
					// The session is fetched the same way, so that its title, room and date can go
					// to the relazione detail.
					if (listaS!=null&&listaS.size()>0) {
						ses = (SessioniBean) listaS.get(0);
					}

					newFrag = new RelazioneDettaglioFragment();
					args.putString("idRelazione", idRel);
					if (ses!=null) {
						args.putString("titolo_sessione",ses.get_TITOLO());
						args.putString("sala",ses.get_V_NOME_SALA());
						args.putString("data",ses.get_D_SESSIONE());
					}
				}else if (tag.startsWith("sessioni")) {
					String idSessione = tag.split(" ")[1];
					newFrag = new SessioneDettaglioFragment();
					args.putString("sessione", idSessione);
				}
				if (newFrag!=null) {
					newFrag.setArguments(args);
					// The new fragment is passed with this fragment's container id, so the host
					// can swap it in place.
					mCallback.onFragmentItemSelected(newFrag, getId(), null);
				}

			}
		}
	}

}
