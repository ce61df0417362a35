package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.os.Bundle;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.programmaNuovo.TrovatiListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * The LIVE section: the sessions of the current event that are running now or start within half
 * an hour (SessioniBean.createSelectLive), shown as a result list; a row opens the session.
 */
public class LiveFragment extends TrovatiListFragment {

	private static final long FINESTRA = 30 * 60 * 1000;
	private boolean mostraHelp = false;

	public void setMostraHelp(boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		String idEvento = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", "");
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		Date adesso = new Date();
		SessioniBean filtro = new SessioniBean();
		ArrayList<SessioniBean> sessioni = new ArrayList<SessioniBean>();
		for (BeanInterface b : TCDBHelper.getInstance(getActivity()).getDatasFromQuery(filtro,
				filtro.createSelectLive(adesso, new Date(adesso.getTime() + FINESTRA)))) {
			// the query covers every event in the database
			if (idEvento.equals(((SessioniBean) b).get_ID_EVENTO())) {
				sessioni.add((SessioniBean) b);
			}
		}
		Collections.sort(sessioni, SessioniBean.getComparator());
		// TrovatiListFragment reads its lists from the arguments (set by the menu)
		Bundle args = getArguments();
		args.putSerializable("sessioni", sessioni);
		args.putSerializable("relazioni", new ArrayList<BeanInterface>());
		args.putSerializable("persone", new ArrayList<BeanInterface>());
		args.putSerializable("sale", new ArrayList<BeanInterface>());
		args.putSerializable("tags", new ArrayList<BeanInterface>());
		args.putString("messaggio_errore", getString(R.string.live_nessuna_sessione));
		super.onCreate(savedInstanceState);
		if (mostraHelp && savedInstanceState == null) {
			GestoreHelp.creaDialogHelp(idEvento, getActivity(), "LIVE", "1");
		}
	}
}
