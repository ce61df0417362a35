/*
 * Shows one session's detail list, built by SessioneDettaglioAdapter from the session id passed as
 * the "sessione" argument. Taps on a relation row open relation details, and apriPersona opens
 * person details. The adapter is rebuilt on each onResume, and again on a PROGRAMMA_CARTACEO
 * change while the fragment is registered between onResume and onPause. Row 0 is the session
 * itself; a later row opens its relation, with the session's title, room and date looked up in the
 * database.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.util.ArrayList;

public class SessioneDettaglioFragment extends SectionFragment implements SezioneCambiataListener {


    private String idSessione;
    private String idEvento;
    private SharedPreferences prefs;


    public SessioneDettaglioFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment's arguments must carry the session id under the key "sessione".
        this.idSessione = (String) this.getArguments().get("sessione");
        this.prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        // The event id comes from the app preferences file and is "" when it is not stored.
        this.idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    };

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter is built on every resume so data changed while paused is shown.
        SessioneDettaglioAdapter adapter = new SessioneDettaglioAdapter(getActivity(), this.idSessione, this);
        setListAdapter(adapter);

        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        CentraleNotificheDatiCambiati.getInstance(this.getActivity()).removeListener(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // position 0 is the session header, relations follow
        if (position != 0) {
            // List rows are shifted by one against adapter items: row 1 maps to item 0, the first
            // relation.
            RelazioniBean bean = (RelazioniBean) getListAdapter().getItem(position - 1);
            RelazioneDettaglioFragment frag = new RelazioneDettaglioFragment();
            // The relation fragment receives this fragment's own argument Bundle with the keys
            // below added.
            Bundle args = getArguments();
            args.putString("idRelazione", bean.get_ID_RELAZIONE());
            args.putString("idSessione", bean.get_ID_SESSIONE());

            SessioniBean sessione = new SessioniBean();
            sessione.set_ID_EVENTO(idEvento);
            sessione.set_ID_SESSIONE(bean.get_ID_SESSIONE());
            // If the session is not found, only its ids are set, and the title, room and date put
            // in args are null.
            ArrayList<BeanInterface> listaSessione = TCDBHelper.getInstance(getActivity()).getDatas(sessione);
            if (listaSessione != null && listaSessione.size() > 0) {
                sessione = (SessioniBean) listaSessione.get(0);
            }
            args.putString("titolo_sessione", sessione.get_TITOLO());
            args.putString("sala", sessione.get_V_NOME_SALA());
            args.putString("data", sessione.get_D_SESSIONE());
            frag.setArguments(args);
            mCallback.onFragmentItemSelected(frag, this.getId(), null);


        }
    }


    /**
     * Reads the person id from the tapped view's tag and passes on this fragment's "tag1" argument
     * in a new Bundle.
     */
    public void apriPersona(View v) {
        String idPersona = (String) v.getTag();


        DettaglioPersonaFragment newFrag = new DettaglioPersonaFragment();
        Bundle args = new Bundle();
        args.putString("tag1", this.getArguments().getString("tag1"));
        args.putString("idPersona", idPersona);
        newFrag.setArguments(args);
        mCallback.onFragmentItemSelected(newFrag, this.getId(), null);

    }


    @Override
    public void onSezioneCambiata(Sezione.TipoSezione tipo) {
        if(tipo == Sezione.TipoSezione.PROGRAMMA_CARTACEO) {
            Activity a = getActivity();
            // The adapter is replaced on the UI thread because the notifier may call from another
            // thread.
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SessioneDettaglioAdapter adapter = new SessioneDettaglioAdapter(getActivity(), idSessione, SessioneDettaglioFragment.this);
                    setListAdapter(null);
                    setListAdapter(adapter);
                }
            });
        }
    }

}
