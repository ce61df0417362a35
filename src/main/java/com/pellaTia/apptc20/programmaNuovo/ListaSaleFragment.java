/*
 * Shows a list of rooms for one day of the event programme, with a day picker in the action bar.
 * onCreate reads the tags, the event id and the colours. onViewCreated and every reload call
 * caricaDati, which has ListaSessioniFragment.creaSpinnerGiorni build the day spinner with this
 * fragment as its listener, so choosing a day reaches onItemSelected and then creaListaDelGiorno,
 * which queries the rooms and sets the list. Tapping a room opens ListaSessioniFragment filtered
 * by that day and room. Pull-to-refresh downloads the programme file, loads it into the database
 * and reloads, and while resumed the fragment also reloads on data-change notices.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ListaSaleFragment extends SectionFragment implements SezioneCambiataListener , AdapterView.OnItemSelectedListener
{
	/**
	 * Raw day string taken from the spinner view's tag. caricaDati passes it back so a rebuilt
	 * spinner selects the same day, and onListItemClick passes it on as the first filter value.
	 */
	String giornoSelezionato;
	private int coloreTesti, coloreSfondo;
	//al termine del thread di aggiornamento programma, sarà ricaricata la vista in base alla data attualmente selezionata
	Spinner spinnerGiorni;
	/**
	 * Rows behind the room list, in list order. getView and onListItemClick read the room id at
	 * the same position.
	 */
	ArrayList<BeanInterface> sale;
	HashMap<String, Object> strutturaSessioni;
	String tag1,tag2;
	private String idEvento;
	private SharedPreferences prefs;
	private final String ID_SEPARATOR = "#";
	private final String NULL_TAG = "null";
	private DateFormat dateFormat;
	
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
       
       
		Bundle args = getArguments();
		tag1 = (String) args.get("tag1");
		tag2= (String) args.get("tag2");
		
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// The multi-event marker becomes event id "0". With ID_EVENTO "appMULTI" the colour keys
		// tried are "...SFONDO0" and "...PRINCIPALE0", and refreshContent maps "0" back to the
		// "appMULTI" folder name.
		if("appMULTI".equals(idEvento)) idEvento = "0";
		// The colour lookup tries the per-event key first, then the appMULTI key, then the
		// platform light background (dark for the text).
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",  getResources().getColor(android.R.color.background_dark)));
		
		// Device locale date format, used by the spinner to show each day.
		dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
    }
    
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
    	super.onViewCreated(view, savedInstanceState);
    	
    	// Builds the day spinner once the view exists. The spinner's selection then fills the
    	// list.
    	caricaDati();
    }


	/**
	 * The spinner is built on the UI thread because notification callbacks reach this method as
	 * well as lifecycle methods. Passing giornoSelezionato keeps the chosen day, and null on first
	 * load lets creaSpinnerGiorni pick today or the first day.
	 */
	private void caricaDati() 
	{
		final TCDBHelper helper = TCDBHelper.getInstance(getActivity());
    	
    	getActivity().runOnUiThread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				spinnerGiorni = ListaSessioniFragment.creaSpinnerGiorni(getActivity(), helper, coloreTesti, coloreSfondo, ListaSaleFragment.this, dateFormat, tag1,tag2, giornoSelezionato);
			}
		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.programma_actionbar_menu, menu);
		// Adds the search entry to the inflated menu, using the event colours and the navigation
		// callback.
		MenuProgrammaFragment.creaRicerca(menu, getActivity(), coloreTesti, coloreSfondo, this, mCallback);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	@Override
	protected boolean getRefreshingEnabled() 
	{
		return true;
	}


	@Override
	protected void refreshContent() 
	{
		XmlUrlCreator url = new XmlUrlCreator(getActivity(), null, idEvento);
		// Download folder per event, for example files/appMULTI when the event id is "0".
		String dirPath = getActivity().getFilesDir().getAbsolutePath() + File.separator + (idEvento.equals("0")?"appMULTI":idEvento);
		new HttpToFileTask(dirPath, url.getLocalUrl("PROGRAMMA_CARTACEO_UPDATE"), getActivity(), true)
		{
			@Override
			protected void doWithFile(final File file) throws Exception 
			{
				// The file is read and written to the database off the UI thread, and only
				// onPostExecute touches views.
				new AsyncTask<File, Void, Void>()
				{
					@Override
					protected Void doInBackground(File... params)
					{
						File f = params[0];
						final TCDBHelper helper = TCDBHelper.getInstance(context);

						try 
						{
							FileInputStream fis = new FileInputStream(f);
							String programma = helper.inputStreamToString(fis);
							helper.updateDBProgrammaFromString(programma, null);
						} catch (FileNotFoundException e){e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result)
					{
						super.onPostExecute(result);
						// Rebuilding the spinner with giornoSelezionato reselects the current day,
						// which refills the list from the updated database.
						caricaDati();
						mSwipeRefreshLayout.setRefreshing(false);
					}
				}.execute(file);
			};
		}
		.execute(url.getRemoteUrl("PROGRAMMA_CARTACEO_UPDATE"));
	}
	
	@Override
	public void onSezioneCambiata(com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione tipo) 
	{
		caricaDati();	
	}
	
	
    @Override
	public void onResume()
	{
		super.onResume();
		// The fragment is registered for data-change notices only while resumed, and onPause
		// removes it.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
	
	}

	@Override
	public void onPause()
	{
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		// The adapter is asked for the row view so its tag can be read. The tag holds the raw day
		// string set by creaSpinnerGiorni, not the formatted text on screen.
		String giorno = parent.getAdapter().getView(position, view, parent).getTag().toString();
		creaListaDelGiorno(giorno);
	}
	
	public void creaListaDelGiorno(final String giorno)
	{
		final TCDBHelper helper = TCDBHelper.getInstance(getActivity());
		giornoSelezionato = giorno;
		SessioniBean sessioni = new SessioniBean();
		sessioni.set_ID_EVENTO(idEvento);
		sessioni.set_D_SESSIONE(giorno);
		sessioni.setTag1(tag1);
		sessioni.setTag2(tag2);
		// The query is built by the bean from the event, the day and both tags. Each returned row
		// is read as a SessioniBean carrying a room id.
		sale = helper.getDatasFromQuery(sessioni, sessioni.createSelectSale());
		final ArrayAdapter<BeanInterface> adapter = new ArrayAdapter<BeanInterface>(getActivity(), R.layout.sala_list_item, sale)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				// The room name is looked up each time a row is drawn. The first SaleBean matching
				// the event and room id is used, and with no match the filter bean's own
				// description is used.
				final View v = super.getView(position, convertView, parent);
				SaleBean salaFilter = new SaleBean();
				salaFilter.set_ID_EVENTO(idEvento);
				salaFilter.set_ID_SALA(((SessioniBean)sale.get(position)).get_ID_SALA());
				final ArrayList<BeanInterface> salaLista = helper.getDatas(salaFilter);
				if(salaLista != null && salaLista.size() > 0)
					salaFilter = (SaleBean) salaLista.get(0);
				// Html.fromHtml turns markup and entities into plain text, so "Sala &amp; Foyer"
				// shows as "Sala & Foyer".
				final String nomeSala = salaFilter.get_DESCRIZIONE();
				((TextView) v).setText(Html.fromHtml(nomeSala).toString());
				return v;
			}
		};
		
		getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				setListAdapter(adapter);
				// On layouts other than PHONE the first room is opened automatically, so the
				// detail pane fills without a tap. An empty list opens nothing.
				if( adapter.getCount() > 0 && (!"PHONE".equals(getResources().getString(R.string.deviceName))) )
				{
					ListView lista = getListView();//va eseguita su thread main
					lista.performItemClick(lista, 0, lista.getItemIdAtPosition(0));
				}
			}
		});
	}
	
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
		
	}
	
	@Override
	  public void onListItemClick(ListView l, View v, int position, long id) 
	{
	    super.onListItemClick(l, v, position, id);
	    String idSala = ((SessioniBean)sale.get(position)).get_ID_SALA();
	    ListaSessioniFragment newFrag = new ListaSessioniFragment();
		// The same argument bundle, still holding tag1 and tag2, is handed on with filtro = {day,
		// room id}, which ListaSessioniFragment reads in onCreate.
		Bundle args = getArguments();
		args.putStringArray("filtro", new String[]{giornoSelezionato, idSala});
		newFrag.setArguments(args);
		mCallback.onFragmentItemSelected(newFrag, getId(), null);
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Removes the day spinner from the action bar when the view is destroyed, and turns off
		// the custom view.
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setCustomView(null);
		actionBar.setDisplayShowCustomEnabled(false);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
	}
	
	@Override
	public void onDestroyOptionsMenu()
	{
		super.onDestroyOptionsMenu();
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
	}
}
