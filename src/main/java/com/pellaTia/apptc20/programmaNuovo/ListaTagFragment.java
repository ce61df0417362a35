/*
 * Shows the current event's tags as a list, each row colored by its own tag color, and opens
 * SinotticoNuovoFragment for the tapped tag. onCreate reads tag1 from the arguments, plus the
 * event id and the colors from shared preferences. onViewCreated, section-change notices and
 * pull-to-refresh all go through caricaDati, which queries the database into the shared tags list
 * and sets a new adapter. The fragment listens for data changes only between onResume and onPause.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.util.ArrayList;

public class ListaTagFragment extends SectionFragment implements SezioneCambiataListener {

    private final String ID_SEPARATOR = "#";
    private final String NULL_TAG = "null";
    String tag1;
    String tag2;
    ArrayList<BeanInterface> tags;
    private SharedPreferences prefs;
    private int coloreSfondo;
    private int coloreTesti;
    private String idEvento;

    public ListaTagFragment() {

    }//end empty constructor


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        tag1 = (String) args.get("tag1");
        tag2 = (String) args.get("tag2");
        prefs = (getActivity()).getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);

        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

        // The event-specific key wins; if it is absent the "appMULTI" key is used, and if that is
        // absent too the platform light background color is used. The text color follows the same
        // chain.
        coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
        coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));

    } //end onCreate()


    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        caricaDati();


    }//end onViewCreated()


    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
        inflater.inflate(R.menu.programma_actionbar_menu, m);

        MenuProgrammaFragment.creaRicerca(m, getActivity(), coloreTesti, coloreSfondo, this, mCallback);

        super.onCreateOptionsMenu(m, inflater);

    }//end onCreateOptionsMenu()


    private void caricaDati() {

        prendiListaTag();


        // getView reads the fragment's tags field by position, which is the list handed to the
        // adapter when it was built.
        final ArrayAdapter<BeanInterface> adapter = new ArrayAdapter<BeanInterface>(getActivity(), R.layout.tag_item_list_item, tags) {

            public View getView(int position, View convertView, ViewGroup parent) {

                View v = super.getView(position, convertView, parent);

                TagBean tag = (TagBean) tags.get(position);

                String nome = tag.get_DESCRIZIONE();

                ((TextView) v).setText(Html.fromHtml(nome).toString());

                int bColor = Color.WHITE;
                // A null color, or one that parseColor rejects, leaves the row background white.
                try {
                    if (tag.get_COLORE() != null)
                        bColor = Color.parseColor(tag.get_COLORE());
                } catch (Exception e) {

                    bColor = Color.WHITE;
                }

                v.setBackgroundColor(bColor);
                ((TextView) v).setTextColor((SessioneDettaglioAdapter.isBright(bColor)) ? Color.BLACK : Color.WHITE);

                // Return the view
                return v;
            }//end getView()
        };


        // The adapter is set through runOnUiThread so it is applied on the UI thread, whichever
        // thread called caricaDati.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                setListAdapter(adapter);
            }
        });


    }//end caricaDati()


    private void prendiListaTag() {
        TagBean viewBean = new TagBean();

        viewBean.set_ID_EVENTO(idEvento);

        TCDBHelper helper = TCDBHelper.getInstance(getActivity());
        // The bean carries the event id, and tag1 selects which tags are returned. The result
        // replaces the tags list, so it must run before the adapter is built.
        tags = helper.getDatasFromQuery(viewBean, viewBean.createSelectTag(tag1));


    }//end prendiListaTag()


    public void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);


        String idTag = ((TagBean) tags.get(position)).get_ID_TAG();


        SinotticoNuovoFragment newFrag = new SinotticoNuovoFragment();
        // This is this fragment's own arguments Bundle, reused and passed on. Writing tag2 into it
        // therefore also changes what this fragment holds. tag1 is kept and tag2 becomes the
        // tapped tag's id.
        Bundle args = getArguments();
        args.putString("tag1", getArguments().getString("tag1"));
        args.putString("tag2", idTag);


        newFrag.setArguments(args);


        // The new fragment goes to mCallback together with this fragment's container id.
        mCallback.onFragmentItemSelected(newFrag, getId(), null);

    }//end onListItemClick()


    @Override
    public void onSezioneCambiata(Sezione.TipoSezione tipo) {
        // Only changes to the PROGRAMMA_CARTACEO section reload the list; other section types are
        // ignored.
        if (tipo == Sezione.TipoSezione.PROGRAMMA_CARTACEO)
            caricaDati();
    }

    @Override
    public void onResume() {
        super.onResume();
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
    }

    @Override
    protected boolean getRefreshingEnabled() {
        return true;
    }

    @Override
    protected void refreshContent() {
        // The update runs on a separate thread. When aggiornaProgramma finishes, its callback
        // reloads the list and stops the swipe-refresh spinner.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                MenuProgrammaFragment.aggiornaProgramma(getActivity(), idEvento, new Runnable() {
                    @Override
                    public void run() {
                        caricaDati();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });

            }

            protected void finalize() throws Throwable {
                super.finalize();
            }
        });
        th.start();
    }

}//end classe ListaTagFragment
