/*
 * Shows the user's favourite relations, taken from GestoreRelazioniPreferite, as a list and opens
 * a relation detail screen when one is tapped. onResume fills the list and registers with the
 * data-change notifier, and onPause unregisters it. While registered, a PROGRAMMA_CARTACEO change
 * refills the list. A tap looks up the relation's session in the database so the detail fragment
 * receives the session title, room and date along with the relation id.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.apptc20.preferiti.IGestorePreferiti;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class RelazioniPreferiteFragment extends SectionFragment implements SezioneCambiataListener {


    String idEvento;
    private IGestorePreferiti gestoreRelazioniPreferite;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The favourites manager is created here, before onCreate or onResume can use it.
        gestoreRelazioniPreferite = new GestoreRelazioniPreferite(activity);
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The event id comes from the app preferences file and is "" when it is not stored.
        this.idEvento = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", "");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume so favourites changed on another screen show up.
        riempiLista();

        // Registration is paired with removal in onPause, so change notifications reach this
        // fragment only while it is resumed.
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
    }
    private void riempiLista(){
        try{

            Set<RelazioniBean> listaRelazioniPreferite = gestoreRelazioniPreferite.getListaRelazioniPreferite();

            // The favourites Set is copied into a list; row order follows the set's iteration
            // order.
            ArrayList<BeanInterface> list = new ArrayList(listaRelazioniPreferite);

            SessioneDettaglioAdapter adapter = new SessioneDettaglioAdapter(getActivity(), list, this);
            // The adapter is set on the UI thread whichever thread calls riempiLista, including a
            // change notification.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setListAdapter(adapter);
                    // on non-phone devices open the first item right away
                    if (adapter.getCount() > 0 && !"PHONE".equals(getResources().getString(R.string.deviceName))) {
                        ListView lista = getListView();
                        // Simulating a click on row 0 runs onListItemClick, which opens that
                        // relation's detail next to the list.
                        lista.performItemClick(lista, 0, lista.getItemIdAtPosition(0));
                    }
                }
            });
        }
        catch (Exception e){
            // on failure show an empty list and drop the entries that are not a favourite mark;
            // the starred favourites stay
            e.printStackTrace();
            setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>()));
            // The "relatori" preferences file holds the favourite marks.
            SharedPreferences pref = getActivity().getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    Map<String, ?> map = pref.getAll();
                    if (map != null) {
                        Set<String> sets = map.keySet();
                        for ( String idRel : sets ) {
                            // Only entries whose value is not a Boolean are removed; true and false
                            // marks stay.
                            if (!(map.get(idRel) instanceof Boolean)){
                                ed.remove(idRel);
                            }
                        }
                        // commit writes the removals synchronously before the method returns.
                        ed.commit();
                    }
                }
            }
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Only rows whose view tag is a non-null String open a detail screen.
        String idRel = (String) v.getTag();
        if (idRel != null) {
            RelazioniBean relazione = (RelazioniBean) getListAdapter().getItem(position);
            String idSessione = relazione.get_ID_SESSIONE();
            SessioniBean sessione = new SessioniBean();
            sessione.set_ID_EVENTO(idEvento);
            sessione.set_ID_SESSIONE(idSessione);
            // If the session is not found, sessione keeps only its two ids, and the title, room
            // and date passed on are null.
            ArrayList<BeanInterface> listaSessione = TCDBHelper.getInstance(getActivity()).getDatas(sessione);
            if (listaSessione != null && listaSessione.size() > 0) {
                sessione = (SessioniBean) listaSessione.get(0);
            }

            RelazioneDettaglioFragment frag = new RelazioneDettaglioFragment();
            // The detail fragment receives this fragment's own argument Bundle with the keys below
            // added, so it also sees any arguments already there.
            Bundle args = getArguments();
            args.putString("idRelazione", idRel);
            args.putString("idSessione", sessione.get_ID_SESSIONE());
            args.putString("titolo_sessione", sessione.get_TITOLO());
            args.putString("sala", sessione.get_V_NOME_SALA());
            args.putString("data", sessione.get_D_SESSIONE());
            frag.setArguments(args);
            // The host activity receives the new fragment together with this fragment's id.
            mCallback.onFragmentItemSelected(frag, this.getId(), null);
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        CentraleNotificheDatiCambiati.getInstance(this.getActivity()).removeListener(this);
    }


    @Override
    public void onSezioneCambiata(Sezione.TipoSezione tipo) {
        // Only a PROGRAMMA_CARTACEO change refills the list; other section types are ignored.
        if(tipo == Sezione.TipoSezione.PROGRAMMA_CARTACEO) {
            riempiLista();
        }
    }
}
