/*
 * Shows a list of items read from an XML parser, optionally narrowed to one type id, and for the
 * info section marks which items were already read using a string set kept in shared preferences.
 * The list comes from a parser that is already set, or, for an info list with none, from a file
 * found in the background. A row tap goes through GestoreClickListaMultiEvento, whose callback
 * records the chosen item as read, passes any queued ids on, and hands the new fragment to the
 * activity. Pull-to-refresh clears cached menu images and reloads the info data online, and an
 * info-section change notice rebuilds the list while the fragment is resumed. setIdTipo and
 * setInfoEvento must be called before onCreate to affect the first load, since ricarica reads both
 * there.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.MenuAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.NodeList;

/**
 * Lint's sparse-array hint is silenced for the HashMap<Integer, String> maps keyed by view id that
 * MenuAdapter takes.
 */
@SuppressLint("UseSparseArrays")
public class MULTIListaFragment extends SectionFragment implements SezioneCambiataListener {

    /**
     * Taken from the "id_info" argument; when set, refresh is enabled and lists only the direct
     * "item" children of that item.
     */
    private String idInfoScelta;
    /**
     * Set only when an info list loads its own file, and enables pull-to-refresh.
     */
    private boolean primaPaginaInfo = false;
    private boolean isInfoEvento;
    /**
     * Makes the automatic click on the first queued id happen at most once per instance.
     */
    private boolean idCliccato = false;
    /**
     * Queue of item ids to open one after another; the head is consumed here and the same list
     * object is handed to the next list fragment.
     */
    private ArrayList<String> idsToClick;

    /**
     * Null means no type filter is applied.
     */
    private String idTipo = null;
    private GestoreClickListaMultiEvento gestore;

    public void setIdTipo(String tipo) {
        this.idTipo = tipo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            idInfoScelta = getArguments().getString("id_info", null);
        }
        ricarica();
    }

    private void ricarica() {
        // Tells MenuAdapter to fill the title view of each row from the item's "Titolo" value.
        HashMap<Integer, String> map = new HashMap<Integer, String>();
        MenuAdapter adapter;
        map.put(R.id.menu_multi_list_item_title, "Titolo");
        if (domParser != null) {
            if (idTipo != null) {
                //probabile informazione caricata online con filtro per tipo
                domParser.setFilter("_ID_TIPO", idTipo);
                // The type filter is set first and then applied to the parser before the adapter
                // reads it.
                domParser.filterInChild(null);
            }
            adapter = new MenuAdapter(getActivity(), R.layout.menu_multi_list_item, map, domParser, isInfoEvento);
            if (isInfoEvento) {
                SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", android.content.Context.MODE_PRIVATE);
                // Null when nothing has been read yet; the adapter receives it as is.
                Set<String> infoLette = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);

                adapter.setInfoLette(infoLette);
            }
            setListAdapter(adapter);

        } else {
            //primaPaginaInfo setting
            if (isInfoEvento) {
                primaPaginaInfo = true;
                // Asynchronous: until onPostExecute runs, the list has no adapter from this call.
                new FileFinder(getActivity()) {

                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);
                        ListAdapter listAdapter = null;
                        if (result != null) {
                            try {
                                if (idTipo==null || "".equals(idTipo)) {
                                    domParser = new WauXMLDomParser(new FileInputStream(result));
                                } else {
                                    domParser = new WauXMLDomParser(new FileInputStream(result));
                                    domParser.setFilter("_ID_TIPO", idTipo);
                                    domParser.filterInChild(null);
                                }
                                listAdapter = new MenuAdapter(MULTIListaFragment.this.getActivity(), R.layout.menu_multi_list_item, map, domParser, true);
                            } catch (Exception e) {
                                ContainerActivity.handleException(e);
                            }

                        } else {
                            // No info file found gives an empty plain adapter, which onResume's
                            // instanceof check skips.
                            listAdapter = new ArrayAdapter<String>(context, R.layout.espositori_list_item);
                        }
                        setListAdapter(listAdapter);
                    }
                }.execute(Sezione.TipoSezione.INFORMAZIONI.name());
            }
        }
    }

    public void setIdsToClick(
            ArrayList<String> idsToClick) {
        // Stored by reference, so removals made in onViewCreated are seen by every holder of this
        // list.
        this.idsToClick=idsToClick;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Callback run by the click handler when a row has produced the fragment to show.
        MenuDinamicoSceltaSelezionata itemSel = new MenuDinamicoSceltaSelezionata() {

            @Override
            public void onSceltoFrammento(Fragment fragr, String idLayoutLista) {
                if (isInfoEvento) {
                    SharedPreferences prefs = MULTIListaFragment.this.getActivity().getSharedPreferences("com.pellaTia.apptc20", android.content.Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    Set<String> set = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE",null);
                    HashSet<String> s;
                    // The stored set is copied into a new HashSet rather than edited in place, as
                    // SharedPreferences requires, and a fresh set is used when nothing was stored.
                    if (set == null) {
                        s=new HashSet<String>();
                    } else {
                        s = new HashSet<String>(set);
                    }
                    String id = fragr.getArguments().getString("ID_QUESTO_ITEM");
                    if (id!=null && !"".equals(id)) {
                        s.add(fragr.getArguments().getString("ID_QUESTO_ITEM"));
                    }
                    // Exact class match, so a subclass would not inherit the info flag.
                    if(fragr.getClass().equals(MULTIListaFragment.class)){
                        ((MULTIListaFragment) fragr).setInfoEvento(true);
                    }
                    editor.putStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", s);
                    // commit writes synchronously, so the read-id set is saved before the menu is
                    // redrawn from it.
                    editor.commit();
                    if(MULTIListaFragment.this.getActivity().getClass().equals(ContainerActivity.class)){
                        ((ContainerActivity) MULTIListaFragment.this.getActivity()).refreshMenuView();
                    }

                }
                // Passes the rest of the queue down so the next level can open its own item.
                if(idsToClick!=null && idsToClick.size()>0 && fragr.getClass().equals(MULTIListaFragment.class)){
                    ((MULTIListaFragment)fragr).setIdsToClick(idsToClick);
                }
                ((OnRowSelectedListener) MULTIListaFragment.this.getActivity()).onFragmentItemSelected(fragr, MULTIListaFragment.this.getId(), null);

            }
        };
        // Built here because it needs the list view; onActivityResult relies on it existing.
        gestore = new GestoreClickListaMultiEvento(itemSel, getActivity(), this);
        gestore.setFiltroLista(idTipo);
        getListView().setOnItemClickListener(gestore);
        // Example: with ids ["7", "12"], the row whose id is "7" is selected and clicked, then "7"
        // is removed, leaving ["12"] in the shared list for the opened fragment.
        if (idsToClick!=null && idsToClick.size()>0 && !idCliccato){
            int position = domParser.getItemIndexById(idsToClick.get(0));
            // -1 means the id is not in this list; nothing is clicked, the queue is untouched and
            // idCliccato stays false.
            if (position>-1) {
                setSelection(position);
                gestore.onItemClick(getListView(), getView(), position, getSelectedItemId());
                idsToClick.remove(0);
                idCliccato=true;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code of the started activity is forwarded to the click handler.
        gestore.dopoAnnunci(resultCode);
    }

    public void setInfoEvento(boolean b) {
        isInfoEvento = b;

    }

    @Override
    protected boolean getRefreshingEnabled() {
        // Refresh is offered only for the first info page or for a list of one item's children.
        return primaPaginaInfo || idInfoScelta != null;
    }

    @Override
    protected void refreshContent() {
        final HashMap<Integer, String> map = new HashMap<Integer, String>();
        map.put(R.id.menu_multi_list_item_title, "Titolo");
        if (isInfoEvento) {
            // Cached menu images are deleted before refetching; the folder itself is removed only
            // once its files are gone.
            File fold = new File(getActivity().getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + "immaginiMenu");
            if (fold.isDirectory()) {
                File[] l = fold.listFiles();
                for (File f : l) {
                    f.delete();
                }
            }
            fold.delete();
            String id = Sezione.TipoSezione.INFORMAZIONI.name();
            new OnlineFinder(getActivity()){
                @Override
                protected void onPostExecute(File result) {
                    super.onPostExecute(result);
                    ListAdapter listAdapter = null;
                    if (result != null) {
                        try {
                            final WauXMLDomParser infoParser = new WauXMLDomParser(new FileInputStream(result));
                            //se è dettaglio giro è gestito da InfoDetailLoadingFragment con getItemParser
                            if (idInfoScelta != null) {
                                // For a detail list, the chosen item's direct "item" children
                                // become the new parser's items.
                                NodeList children = InfoDetailLoadingFragment.getItemParser(infoParser,idInfoScelta).getAllDirectChildWithName("item");
                                domParser = new WauXMLDomParser(children,null,null,(String)null);
                            } else {
                                domParser = infoParser;
                                if (idTipo!=null) {
                                    //probabile informazione caricata online con filtro per tipo
                                    domParser.setFilter("_ID_TIPO", idTipo);
                                    domParser.filterInChild(null);
                                }
                            }

                            // The last argument is true because this path runs only for info
                            // lists.
                            listAdapter = new MenuAdapter(MULTIListaFragment.this.getActivity(), R.layout.menu_multi_list_item, map, domParser, true);
                            if (isInfoEvento) {
                                SharedPreferences prefs = MULTIListaFragment.this.getActivity().getSharedPreferences("com.pellaTia.apptc20", android.content.Context.MODE_PRIVATE);
                                Set<String> setstring = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
                                ((MenuAdapter) listAdapter).setInfoLette(setstring);
                            }
                        } catch (Exception e) {
                            ContainerActivity.handleException(e);
                        }

                    } else {
                        listAdapter = new ArrayAdapter<String>(context, R.layout.espositori_list_item);
                    }
                    setListAdapter(listAdapter);
                    // Reached on success, failure and missing file alike, so the refresh spinner
                    // always stops once onPostExecute runs.
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }.execute(id);
        }
    }

    @Override
    public void onSezioneCambiata(Sezione.TipoSezione tipo) {
        // Clearing domParser forces ricarica down the path that finds the info file again and
        // rebuilds the list.
        if(isInfoEvento && tipo ==Sezione.TipoSezione.INFORMAZIONI){
            try {
                domParser=null;
                ricarica();
            } catch (Exception e1) {
                ContainerActivity.handleException(e1);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Change notices are received only while the fragment is resumed.
        CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
    }
    @Override
    public void onResume() {
        super.onResume();
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
        // Detail screens may have added read ids while this list was paused, so the marks are
        // reapplied. An info file that was missing left a plain empty list, with no marks.
        if(isInfoEvento && this.getListAdapter() instanceof MenuAdapter){
            MenuAdapter ad= (MenuAdapter) this.getListAdapter();
            if(ad!=null){
                SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", android.content.Context.MODE_PRIVATE);
                Set<String> infoLette = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
                ad.setInfoLette(infoLette);
                ad.notifyDataSetChanged();
            }
        }
    }
}
