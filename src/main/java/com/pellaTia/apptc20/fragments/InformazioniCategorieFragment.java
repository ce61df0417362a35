/*
 * Lists the info categories and opens the chosen category's info list. caricaInformazioni restores
 * the action bar title and makes sure the set of read info exists in preferences. It then loads
 * the INFORMAZIONI file, locally through FileFinder or, after a pull-to-refresh, through
 * OnlineFinder. scaricateInformazioni turns that file into the list adapter. Clicking a row passes
 * the shared parser and the row position to a new InformazioniListaFragment. While resumed, the
 * fragment listens to CentraleNotificheDatiCambiati and reloads when the INFORMAZIONI section
 * changes.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.InformazioniCategoriaAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Fragment che elenca le categorie di informazioni
 *
 */
@SuppressLint("UseSparseArrays")
public class InformazioniCategorieFragment extends SectionFragment  implements SezioneCambiataListener {
	/**
	 * Maps each row view id to the XML field that fills it: the name and the info count.
	 */
	private HashMap<Integer, String> map;
	private SharedPreferences prefs;
	private String idEvento;
    private CharSequence actionbarTitle;
    /**
     * True when the fragment was opened from a notification; it suppresses the automatic click on
     * the first category.
     */
    private boolean daNotifica=false;
    /**
     * Set by refreshContent for a single load, where it selects OnlineFinder, and cleared again
     * once that download completes.
     */
    private boolean prendiOnline=false;
    
    private HashSet<String> infoLette;
   
    public void setDaNotifica (boolean daNot) {
    	daNotifica=daNot;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so that the title shown when the fragment was created can be
		// restored on every reload.
		actionbarTitle=getActivity().getActionBar().getTitle();
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		
		
		// "appMULTI" is normalised to "0", which later also disables the automatic first-item
		// click.
		if ("appMULTI".equals(idEvento))
			idEvento="0";
		
		map=new HashMap<Integer, String>();
		map.put(R.id.informazioni_list_item_text, "_V_NOME");
		map.put(R.id.informazioni_list_item_sqr, "_V_N_INFO");

	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	
		caricaInformazioni();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);


		Bundle chosen_extras = new Bundle();
		chosen_extras.putString("titolo_actionbar",((WauXMLAdapter)getListAdapter()).getItemAttributeValue(position,"_V_NOME"));

		String idCat = ((WauXMLAdapter)getListAdapter()).getItemAttributeValue(position,"_ID_CATEGORIA_INFO");
		chosen_extras.putString("_ID_CATEGORIA_INFO", idCat);
		// posizione lets the next fragment find this same category in the parser handed over
		// below.
		chosen_extras.putInt("posizione", position);

		InformazioniListaFragment new_frag = new InformazioniListaFragment();
		
		new_frag.setArguments(chosen_extras);
		new_frag.setDomParser(((WauXMLAdapter)getListAdapter()).getParser()); //NON USARE gli extras, perche' e' un object
		mCallback.onFragmentItemSelected(new_frag, getId(), null);

	}
	
	
	public void onResume(){
        super.onResume();
        // Listening only between onResume and onPause keeps section-change reloads away from a
        // fragment that is not in the foreground.
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
    }
    public void onPause(){
        super.onPause();
        CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
    }

	/**
	 * Carica le categorie dal file delle info, locale o online
	 */
	private void caricaInformazioni() {
		getActivity().getActionBar().setTitle(actionbarTitle);
		
		// When the set is absent, an empty one is stored so that later reads find an existing
		// entry.
		infoLette= (HashSet)prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
		if (infoLette==null){
			infoLette= new HashSet<String>();
			SharedPreferences.Editor edit=prefs.edit();
			edit.putStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", new HashSet<String>());
			edit.commit();
			
		}
		

		final ListView lista = this.getListView();
		if (prendiOnline)
			new OnlineFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				scaricateInformazioni(lista, result);
				
				// Only the online branch stops the refresh indicator and clears prendiOnline,
				// because only a refresh starts that branch.
				mSwipeRefreshLayout.setRefreshing(false);
				prendiOnline=false;
			}
		}.execute("INFORMAZIONI");
		else
			new FileFinder (getActivity()) {
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				scaricateInformazioni(lista, result);
			};

		}.execute("INFORMAZIONI");  // carica i file delle info


		
	}
	
	private void scaricateInformazioni(final ListView lista,File result) {
		ListAdapter adapter=null;
		// A null file yields an empty ArrayAdapter, while a parse failure leaves adapter null, so
		// the list is set with no adapter.
		if (result!=null) {
			try {
				WauXMLDomParser infoParser= new WauXMLDomParser(new FileInputStream(result));
				Log.w("INFORMAZIONI", "Il numero di categorie del parser di: "+ result.toString() + "è: " + infoParser.getItemsLength() );
				adapter = new InformazioniCategoriaAdapter(getActivity(), map, infoParser);

			} catch (Exception e) {
				ContainerActivity.handleException(e);


			}
		}
		else {
			adapter = new ArrayAdapter<String>(getActivity(), R.layout.espositori_list_item);
		}
		setListAdapter(adapter);

		// SOLO PER IMPOSTAZIONE AUTOMATICA DI UN PUNTO CLICCABILE SENZA INTERVENTO DELL'UTENTE!!!!!
		if(!getActivity().getResources().getString(R.string.deviceName).equals("PHONE")){
			if(!idEvento.equals("")){
				if(!idEvento.equals("0")){
					if (!daNotifica){
						if(getListAdapter().getCount()>0){
							lista.performItemClick(lista, 0, lista.getItemIdAtPosition(0));
						}

					}
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.actionbar_menu, menu);
		if (prefs == null)
			 prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// The hashtag is stored per event, under this key suffixed with idEvento.
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG"+idEvento, "");
		
		MenuItem twitter = menu.findItem(R.id.btn_twitter);
		// An empty hashtag hides the Twitter button; otherwise clicking the button opens the
		// hashtag page through an ACTION_VIEW intent.
		if (!"".equals(hashtag) && hashtag != null) {
			
			
			twitter.setVisible(true);
			
			twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/" + hashtag));
					startActivity(i);
					// Returning false leaves the click unconsumed, so the default menu handling
					// still runs.
					return false;
				}
			});
			
			
		}
		else{
			twitter.setVisible(false);
		}
		
	}
	
	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}



	@Override
	protected void refreshContent() {
		// Forces the next load to come from the network.
		prendiOnline=true;
		caricaInformazioni();
		
	}




	@Override
	public void onSezioneCambiata(Sezione.TipoSezione nuovoTipo) {
		
		// Other section types are ignored.
		if (nuovoTipo ==Sezione.TipoSezione.INFORMAZIONI)
			caricaInformazioni();		
		
	}

}
