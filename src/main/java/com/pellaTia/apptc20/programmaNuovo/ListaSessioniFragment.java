/*
 * Lists the programme's sessions for one day, optionally narrowed to one room, under a day spinner
 * placed in the action bar. The static creaSpinnerGiorni, also used by ListaSaleFragment, loads
 * and sorts the days, installs or reuses the spinner and picks the starting day. A selection calls
 * back into onItemSelected, which merges the day into filtro and rebuilds the list through
 * createAdapter. caricaDati either builds the spinner or reuses a visible one, so refresh and
 * section-change handling hide the spinner first to force a rebuild. Tapping a session opens
 * SessioneDettaglioFragment.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ListaSessioniFragment extends SectionFragment implements SezioneCambiataListener , AdapterView.OnItemSelectedListener
{
	/**
	 * Pattern of the stored day strings, day/month/year hours:minutes:seconds. It is shared by the
	 * sort comparator and the spinner views.
	 */
	private static final java.text.DateFormat parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private DateFormat timeFormat, dateFormat;
	Menu menu;
	
	private int coloreTesti, coloreSfondo;
	//al termine del thread di aggiornamento programma, sarà ricaricata la vista in base alla data attualmente selezionata
	String[] filtro;
	String tag1,tag2;
	private String idEvento;
	private SharedPreferences prefs;
	private final String ID_SEPARATOR = "#";
	private final String NULL_TAG = "null";
	private boolean aggiuntoSpinner=false;
	
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		tag1 = (String) args.get("tag1");
		tag2= (String) args.get("tag2");
		// May be null when the arguments carry no filter. creaListaGiornoSelezionato then fills in
		// the day and leaves the room null.
		filtro = (String[]) args.get("filtro");
		
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		if("appMULTI".equals(idEvento)) idEvento = "0";
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",  getResources().getColor(android.R.color.background_light)));

		timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
		dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
    }
    
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
    	super.onViewCreated(view, savedInstanceState);
    	
    	// The options menu is shown only when this fragment sits in the main container. A copy
    	// placed in another container adds no menu.
    	if(R.id.fragment_container == ((ViewGroup)getView().getParent()).getId() )
    		setHasOptionsMenu(true);
    	else
    		setHasOptionsMenu(false);
    	
    	caricaDati();
    }
    
    @Override
	public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.programma_actionbar_menu, optionsMenu);
		MenuProgrammaFragment.creaRicerca(optionsMenu, getActivity(), coloreTesti, coloreSfondo, this, mCallback);
		menu = optionsMenu;
		super.onCreateOptionsMenu(optionsMenu, inflater);
	}


	private void caricaDati() 
	{
		final TCDBHelper helper = TCDBHelper.getInstance(getActivity());
    	
    	// If there is no spinner, or one hidden by a refresh or section change, the spinner is
    	// built, preselecting filtro's day if there is one. A visible spinner is reused as it is.
    	if((getActivity().getActionBar().getCustomView() == null) 
    			|| (getActivity().getActionBar().getCustomView().getVisibility() == View.GONE))
    	{
	    	String giorno = filtro == null ? null : filtro[0];
	    	creaSpinnerGiorni(getActivity(),helper, coloreTesti, coloreSfondo, this, dateFormat, tag1, tag2, giorno);
    	}
    	else
    	{
    		// When a view is already selected, its tag gives the raw day and the list is filled
    		// directly. Otherwise selecting position 0 makes the spinner call onItemSelected,
    		// which fills the list.
    		if(((Spinner)getActivity().getActionBar().getCustomView()).getSelectedView() != null)
    		{
	    		creaListaGiornoSelezionato((String) ((Spinner)getActivity().getActionBar().getCustomView()).getSelectedView().getTag());
    		}
    		else
    		{
    			((Spinner)getActivity().getActionBar().getCustomView()).setSelection(0);
    		}
    	}
	}
	
	/**
	 * Builds or reuses the action-bar day spinner and returns it. select is a raw day string to
	 * preselect, or null to choose today if it is present and otherwise the first day.
	 */
	public static Spinner creaSpinnerGiorni(Activity activity, final TCDBHelper helper, final int coloreTesti, int coloreSfondo, AdapterView.OnItemSelectedListener listener, final DateFormat formatData, final String tag1, String tag2, String select)
	{
		final ArrayList<String> giorni = helper.getGiorni(tag1, tag2);
		// Sorts the days by parsing them with parseFormat. A pair that fails to parse compares as
		// equal (0).
		Collections.sort(giorni, new Comparator()
			{

				@Override
				public int compare(Object lhs, Object rhs)
				{
					int compareTo = 0;
					try {
						Date lDate = parseFormat.parse((String)lhs);
						Date rDate = parseFormat.parse((String)rhs);
						compareTo = lDate.compareTo(rDate);
					} catch (java.text.ParseException e) {
						e.printStackTrace();
					}
					return compareTo;
				}

			});
		// Drop-down labels keep only the date part, meaning the text before the first space, or
		// before a "T". For example "dd/MM/yyyy HH:mm:ss" keeps "dd/MM/yyyy".
		ArrayList<String> giorniDesc = new ArrayList<String>();
		for(String data : giorni)
		{
			if(data.contains(" "))
				data = data.split(" ")[0];
			else if(data.contains("T"))
				data = data.split("T")[0];
			giorniDesc.add(data);
		}
		ActionBar actionBar = activity.getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		final Spinner spinner;
		// An existing custom view is cast to Spinner as one from an earlier call. It is made
		// visible again and its old adapter is cleared before the new one is set.
		if(actionBar.getCustomView() != null)
		{
			spinner = (Spinner)actionBar.getCustomView();
			spinner.setVisibility(View.VISIBLE);
			spinner.setAdapter(null);
		}
		else
			spinner = new Spinner(activity);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_expandable_list_item_1, giorniDesc)
			{
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent)
				{
					// The closed spinner shows the day reformatted in the locale date format, with
					// the raw day string as its tag for onItemSelected to read back. A parse
					// failure leaves the text null.
					View v = super.getView(position, convertView, parent);
					String giornoString = giorni.get(position);
					String data = null;
			        try {
						data = formatData.format(ListaSessioniFragment.parseFormat.parse(giornoString));
					} catch (java.text.ParseException e) {
						e.printStackTrace();
					}
					((TextView) v).setText(data);
					v.setTag(giorni.get(position));
					((TextView) v).setTextSize(16);
					((TextView) v).setTextColor(coloreTesti);
					return v;
				}
				
				@Override
				public View getDropDownView(int position, View convertView,
						ViewGroup parent)
				{
					// Drop-down rows keep the giorniDesc text, centred and drawn in the event
					// colours.
					View v = super.getDropDownView(position, convertView, parent);
					v.setBackgroundColor(coloreSfondo);
					((TextView) v).setTextColor(coloreTesti);
					((TextView) v).setGravity(Gravity.CENTER);
					return v;
				}
			};
		spinner.setAdapter(adapter);
		spinner.invalidate();
		spinner.setOnItemSelectedListener(listener);
		int indice = 0;
		
		Calendar now = Calendar.getInstance();
	    Date today = now.getTime();
	    String stringToday = formatData.format(today);
	    
	    
	    boolean todayContained = false;
	    
	    // Finds today's position in the sorted list, comparing only year and day of year, and
	    // stops at the first match. For example [yesterday, today, tomorrow] gives 1. With no
	    // match the first day is chosen below.
	    for(String giorno : giorni)
	    {
	    	SimpleDateFormat parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	    	try 
	    	{
	    		Date dGiorno = parseFormat.parse(giorno);
				Calendar calGiorno = Calendar.getInstance();
				calGiorno.setTime(dGiorno);
				if(!todayContained)//confronto solo il giorno, non l'ora
				{
				    if(now.get(Calendar.YEAR) == calGiorno.get(Calendar.YEAR) 
			    			&& now.get(Calendar.DAY_OF_YEAR) == calGiorno.get(Calendar.DAY_OF_YEAR) 
			    			)//se corrisponde al giorno di oggi, segna che e' trovato
			    	{
			    		todayContained = true;
			    	}
				}

		    	if(todayContained)
		    		break;
		    	else
		    		indice++;
			} catch (java.text.ParseException e) 
			{
				e.printStackTrace();
			}
	    }
	    // An explicit day takes priority over today. It is matched against the raw strings with
	    // indexOf.
	    if(select == null)
	    {
		    if(todayContained)
		    	spinner.setSelection(indice);
		    else
		    	spinner.setSelection(0);
	    }
	    else
	    	spinner.setSelection(giorni.indexOf(select));
	    
	    // Puts the spinner in the action bar, where caricaDati, onPause and onSezioneCambiata look
	    // for it later.
	    actionBar.setCustomView(spinner);
	    return spinner;
	}
	
	@Override
	protected boolean getRefreshingEnabled() 
	{
		return true;
	}


	@Override
	protected void refreshContent() 
	{
			// The programme update starts on a new thread. Its callback hides the spinner so
			// caricaDati rebuilds it from the updated days, then stops the refresh indicator.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
		MenuProgrammaFragment.aggiornaProgramma(getActivity(), idEvento, new Runnable()
		{
			@Override
			public void run()
			{
				View v = getActivity().getActionBar().getCustomView();
				if(v != null)
					v.setVisibility(View.GONE);
				caricaDati();
				mSwipeRefreshLayout.setRefreshing(false);	
			}
		});
				}

			@Override
			protected void finalize() throws Throwable
			{
				super.finalize();
			}
			}).start();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
		// On PHONE layouts the spinner that onPause removed is built again, on the same day.
		if(("PHONE").equals(getResources().getString(R.string.deviceName))
				&& getActivity().getActionBar().getCustomView() == null)
			caricaDati();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
		// On PHONE layouts the spinner is removed on pause, and onResume builds it again. Other
		// layouts keep it in the action bar.
		if(("PHONE").equals(getResources().getString(R.string.deviceName)))
		{
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setCustomView(null);
			actionBar.setDisplayShowCustomEnabled(false);
		}
	}
	
	@Override
	public void onSezioneCambiata(final com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione tipo) 
	{
		// Only programme changes trigger a rebuild. The spinner is hidden on the UI thread so
		// caricaDati takes its build branch, and with no spinner nothing happens.
		if(tipo.equals(Sezione.TipoSezione.PROGRAMMA_CARTACEO))
		{
			final View v = getActivity().getActionBar().getCustomView();
			if(v != null)
			{
				getActivity().runOnUiThread(new Runnable() 
				{

					@Override
					public void run()
					{
						v.setVisibility(View.GONE);
						caricaDati();
					}
				});
			}
		}
	}
	
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{ 
		// The row view's tag holds the raw day string, not the displayed text.
		String giorno = parent.getAdapter().getView(position, view, parent).getTag().toString();
		creaListaGiornoSelezionato(giorno);
	}
	
	public void creaListaGiornoSelezionato(final String giorno)
	{
		String[] filtroGiorno;
		// Replaces the day but keeps any room id from the previous filter. For example {day A,
		// room 5} with new day B gives {day B, room 5}, and with no earlier filter the room is
		// null.
		filtroGiorno = new String[]{giorno, null};
		if(filtro != null)	filtroGiorno[1] = filtro[1];
		filtro = filtroGiorno;
		creaLista(filtroGiorno);
	}

	private void creaLista(String[] filtroGiorno)
	{
		final ProgrammaNuovoSessioniAdapter adapter;
		adapter = createAdapter(filtroGiorno);
		// The adapter is built on the calling thread, and only attaching it and the auto-click run
		// on the UI thread. On non-PHONE layouts in the main container the first session opens
		// automatically.
		getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				setListAdapter(adapter);
				if( adapter.getCount() > 0 && (!"PHONE".equals(getResources().getString(R.string.deviceName))) 
						&& (getId() == R.id.fragment_container))
				{
					ListView lista = getListView();//va eseguita su thread main
					lista.performItemClick(lista.getAdapter().getView(0, null, null), 0, lista.getAdapter().getItemId(0));
				}
			}
		});
	}
	
	private ProgrammaNuovoSessioniAdapter createAdapter(final String[] filtro)
	{ 
		SessioniBean sessioneFiltro = new SessioniBean();
		sessioneFiltro.set_ID_EVENTO(idEvento);
		// Day and room are set only for a filter of at least two elements. Tag strings equal to
		// "null" become real nulls.
		if(filtro != null && (filtro.length > 1))
		{
			sessioneFiltro.set_D_SESSIONE(filtro[0]);
			sessioneFiltro.set_ID_SALA(filtro[1]);
		}
		sessioneFiltro.setTag1((NULL_TAG.equals(tag1)) ? null : tag1);
		sessioneFiltro.setTag2((NULL_TAG.equals(tag2)) ? null :tag2);
		return new ProgrammaNuovoSessioniAdapter(getActivity(), sessioneFiltro);
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
		
	}
	
	@Override
	  public void onListItemClick(ListView l, View v, int position, long id) 
	{
	    super.onListItemClick(l, v, position, id);
	    // The session id comes from the row view's tag and is added to the shared argument bundle
	    // for the detail fragment.
	    String idSessione = (String) v.getTag();
	    SessioneDettaglioFragment newFrag = new SessioneDettaglioFragment();
		Bundle args = getArguments();
		args.putString("sessione", idSessione);
		newFrag.setArguments(args);
		mCallback.onFragmentItemSelected(newFrag, getId(), null);
	}
	
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if(aggiuntoSpinner)
		{
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setCustomView(null);
			actionBar.setDisplayShowCustomEnabled(false);
		}
	}
}
