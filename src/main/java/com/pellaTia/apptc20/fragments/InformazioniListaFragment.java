/*
 * Shows the info entries of one category and opens an entry's detail. onCreate takes the parser
 * handed over through setDomParser and the category position from the arguments. It extracts that
 * category's Informazioni nodes into a partial parser and builds a row adapter, which also loads
 * each entry's logo and tags the row with the logo file path. A click passes the body, id, title
 * and that path to InformazioniDettaglioFragment and logs an analytics event. While resumed, the
 * fragment listens for section changes and returns to the category list when INFORMAZIONI is
 * selected again.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.LogoSetter;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.utils.LogoUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint("UseSparseArrays")
public class InformazioniListaFragment extends SectionFragment implements SezioneCambiataListener{	
	private String idEvento;
	private SharedPreferences prefs;
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Bundle chosen_extras = new Bundle();
		// _V_CORPO and _ID_INFORMAZIONE come from the adapter's item, while the title is read from
		// the clicked row's text view.
		chosen_extras.putString("_V_CORPO", ((WauXMLAdapter)getListAdapter()).getItemAttributeValue(position,"_V_CORPO"));
		String idInfo = ((WauXMLAdapter)getListAdapter()).getItemAttributeValue(position,"_ID_INFORMAZIONE");
		chosen_extras.putString("idInfo", idInfo);
		chosen_extras.putCharSequence("titolo_actionbar", ((TextView)v.findViewById(R.id.info2_list_item_title)).getText());
		// The tag is the logo file path set in getView, so the detail screen receives the location
		// of the same logo.
		chosen_extras.putString("nomeFile", (String)v.getTag());		
		
		Fragment new_frag = new InformazioniDettaglioFragment();
		
		new_frag.setArguments(chosen_extras);
		
		String cat = "APP";
		String action = "INFO";
		// Sends an analytics event with category APP, action INFO, the info id as label and value
		// 1. Any failure goes to handleException, and navigation still happens.
		try {

		      Tracker t = ((GoogleAnalyticsApp) getActivity().getApplication()).getTracker(
		          GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		      t.send(new HitBuilders.EventBuilder()
		      .setCategory(cat)
		      .setAction(action)
		      .setLabel(idInfo)
		      .setValue(1)
		      .build());
		    } catch (Exception e) {
		    	ContainerActivity.handleException(e);
		    
		    }
		
		mCallback.onFragmentItemSelected(new_frag,getId(), null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// The default here is null, unlike the category list's empty string; null selects the
		// shared dati_app.xml path below.
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		
		if ("appMULTI".equals(idEvento))
			idEvento="0";
		
		// This is the position the category list stored; it picks the category item in domParser,
		// which must be set before onCreate runs.
		int position= getArguments().getInt("posizione");

		HashMap<Integer, String> map=new HashMap<Integer, String>();
		map.put(R.id.info2_list_item_title, "_V_TITOLO");
		
		NodeList nodeList = domParser.getChilds(domParser.getItem(domParser.getItemIdByIndex(position)),"Informazioni");

		WauXMLAdapter adapter = null;
		try {

			final WauXMLDomParser parserParziale= new WauXMLDomParser(nodeList,null,null,(String)null);
			//recupera il path del file dell'evento
			String path = getActivity().getFilesDir().getAbsolutePath()+File.separator+idEvento+File.separator+"evento_"+idEvento+".xml";
			if ((idEvento == null)||(idEvento.equals("appMULTI"))||(idEvento.equals("0")))
				path = getActivity().getFilesDir().getAbsolutePath()+File.separator+"appMULTI"+File.separator+"dati_app.xml";
			File file = new File(path); 

			// Without that file no adapter is created, and the list is left without one.
			if(file.exists()){

				adapter = new WauXMLAdapter(getActivity(), R.layout.informazioni_2_list_item , map, parserParziale) {

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {

						View ritorno=super.getView(position,convertView,parent);
						ImageView iv=(ImageView)ritorno.findViewById(R.id.info2_list_item_img);

						// _ID_SOGGETTO is required, while _COD_APP and _ID_EVENTO are optional and
						// stay null when the item lacks them.
						String idSoggetto = parserParziale.getChildWithName((Node)getItem(position), "_ID_SOGGETTO").getTextContent();
						String codApp = null;
						if (parserParziale.getChildWithName((Node)getItem(position), "_COD_APP")!=null)
							codApp = parserParziale.getChildWithName((Node)getItem(position), "_COD_APP").getTextContent();
						String idEv = null;
						if (parserParziale.getChildWithName((Node)getItem(position), "_ID_EVENTO")!=null)
							idEv = parserParziale.getChildWithName((Node)getItem(position), "_ID_EVENTO").getTextContent();
						
						new LogoSetter(context, idEv,codApp).set(idSoggetto, iv);

						
						// Path where LogoUrlCreator saves the subject's logo for this item's event.
						ritorno.setTag(new LogoUrlCreator(context, idEv, codApp, null, null).getFileForSezione(idSoggetto).getAbsolutePath());

						return ritorno;

					}

				};
			}
		} catch (Exception e) {
			ContainerActivity.handleException(e);

		}
		
		if (adapter!=null) {
		setListAdapter(adapter);
		}
	}
	
	
	protected String getIdEvento() {
		return idEvento;
	}
	

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione nuovoTipo) {
		
		if (nuovoTipo== Sezione.TipoSezione.INFORMAZIONI){
			try {		
				// Pops every entry above the one named after InformazioniCategorieFragment; flag 0
				// keeps that entry itself, so the category list becomes visible.
				getActivity().getFragmentManager().popBackStack(InformazioniCategorieFragment.class.getName(), 0);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}		
		
	}



	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, and removed again in onPause.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);

	}



	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}
	
	
}
