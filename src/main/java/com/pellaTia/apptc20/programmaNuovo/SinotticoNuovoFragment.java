package com.pellaTia.apptc20.programmaNuovo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.SessioniTagBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.sinottico.TouchEventView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Mostra il sinottico delle sessioni, i giorni possono essere selezionati nel menu in alto della schermata
 */
public class SinotticoNuovoFragment extends BasicFragment implements TouchEventView.OnSessioneClick, SezioneCambiataListener, AdapterView.OnItemSelectedListener {

	/**
	 * Host activity that receives the row selections; set in onAttach and also passed to the
	 * search menu and to YourDialogFragment.
	 */
	protected OnRowSelectedListener mCallback;

	  /** viene eseguito una volta che il fragment e' stato attaccato all'activity **/
	  @Override
	  public void onAttach(Activity activity)
	  {
	    super.onAttach(activity);
	    try 
	    {
	      // The host activity must implement OnRowSelectedListener; otherwise attaching fails at
	      // once with a message naming the activity.
	      mCallback = (OnRowSelectedListener) activity;
	    }
	      catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
	      }
	  }

	
	private final String ID_SEPARATOR = "#";
	private final String NULL_TAG = "null";
	private Boolean mostraHelp = false;
	
	
	private TCDBHelper helper;
	private SharedPreferences prefs;
	private String idEvento;
	String tag1;
	String tag2;
	private ArrayList<String> giorni;
	private HashMap<String,ArrayList<String>> sale;
	private HashMap<String, String> oreInizio;
	private HashMap<String, String> oreFine;
	private HashMap<String,ArrayList<String[]>> sessioniMap;

	
	private int coloreSfondo;
	private int coloreTesti;
	private SimpleDateFormat parseFormat;
	private DateFormat timeFormat;
	private DateFormat dateFormat;
	private SubMenu submenu;
	String giornoSelezionato = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// prendo l'helper per recuperare i dati dal database
		helper = TCDBHelper.getInstance(getActivity());
		
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		// nella vista multi congresso uso l'id evento 0
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		// carico dalle prefs i colori, con quelli della vista multi applicazione come default
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor( android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor( android.R.color.background_dark)));
		
		Bundle bundle = getArguments();
		// getArguments() must be non-null here. tag1 and tag2 filter both the days and the
		// sessions loaded below.
		tag1 = bundle.getString("tag1");
		tag2 = bundle.getString("tag2");
		
		// carico i dati se non sono ancora stati creati
		if (sessioniMap==null)
			creaMappaSessioniESale();
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.sinottico_layout, null);
		((BannerActivity)getActivity()).setSponsorVisibility(View.GONE);
		
		// The onSessioneClick callback from this view opens the session detail.
		TouchEventView sinottico = (TouchEventView)view.findViewById(R.id.sinottico);
		sinottico.setColori(coloreSfondo, coloreTesti);
		sinottico.setOnSessioneClick(this);
		
		
		return view;
		
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//  resetto il titolo
		getActivity().getActionBar().setTitle("");
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);		

		// Registered only while resumed; onPause removes it, so data-change notifications never
		// reach a paused fragment.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);

	}
	
	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { 
		inflater.inflate(R.menu.programma_actionbar_menu, menu);

	    submenu = menu.addSubMenu(0, 4, 0, "prova");
	    	    
	    // creo il custom view dello spinner con i giorni
	    Spinner sp = new Spinner(getActivity());
	    // Rebuilds the data if it has not been built yet, since the spinner adapter needs a
	    // non-null day list.
	    if (giorni==null) { 
	    	creaMappaSessioniESale(); 	    	
	    }
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1, giorni) {

	    	@Override
	    	public View getView(int position, View convertView, ViewGroup parent) {
	    		View v = super.getView(position, convertView, parent);
	    		((TextView) v).setTextSize(16);
	    		((TextView) v).setTextColor(coloreTesti);

	    		return v;
	    	}

	    	@Override
	    	public View getDropDownView(int position, View convertView, ViewGroup parent) {
	    		View v = super.getDropDownView(position, convertView, parent);
	    		v.setBackgroundColor(coloreSfondo);
	    		((TextView) v).setTextColor(coloreTesti);
	    		((TextView) v).setGravity(Gravity.CENTER);
	    		return v;
	    	}
	    };
	    sp.setAdapter(adapter);
	    sp.setOnItemSelectedListener(this);	      
	    // The spinner is the submenu item's action view, always shown, so it acts as the day
	    // selector.
	    submenu.getItem().setActionView(sp);
	    submenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    MenuProgrammaFragment.creaRicerca(menu, getActivity(), coloreTesti, coloreSfondo, this, mCallback);

    super.onCreateOptionsMenu(menu, inflater);

	// Shows the first day only if the grid has no data yet and at least one day exists; otherwise
	// get(0) would throw.
	if (submenu!=null && getView().findViewById(R.id.sinottico)!=null
			&& !((TouchEventView)getView().findViewById(R.id.sinottico)).isDatiSetted() && giorni.size()>0) {
		cliccaGiorno(giorni.get(0));
	}
	  }

	@Override
	public void onSessioneClick(String idSessione) {
		if (idSessione!=null) {
			Bundle args = getArguments();
			// Writes the session id into this fragment's own arguments, so the detail activity
			// also gets tag1 and tag2. The key stays in the arguments afterwards.
			args.putString("sessione", idSessione);
			Intent intent = new Intent(getActivity(), DialogActivityNuovo.class);
			intent.putExtras(args);
			getActivity().startActivity(intent);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// A null view gives no label to read, so the selection is ignored. The label shown is the
		// same formatted day string used as the key in all the maps.
		if (view!=null) {
			String giorno = ((TextView)view).getText().toString();
			giornoSelezionato = giorno;
			cliccaGiorno(giorno);
		}
	}

  	private void cliccaGiorno(String giorno) {
  		TouchEventView sinottico = (TouchEventView)getView().findViewById(R.id.sinottico);
  		// Any map without this day returns null, and that null is passed straight to setDati.
  		sinottico.setDati(sale.get(giorno), oreInizio.get(giorno), oreFine.get(giorno), sessioniMap.get(giorno));
  		Log.i("TO_PRINT", "sinottico.setDati("+String.valueOf(sale.get(giorno))+
				", "+oreInizio.get(giorno)+
  				", "+oreFine.get(giorno)+
  				", sessioni);");
  	}
	
	/**
	 * Crea la mappa con chiave i giorni del congresso su cui è specificata una sessione
	 * e come map value un array di array:
	 * <li> 0: id sessione
	 * <li> 1: titolo della sessione
	 * <li> 2: orario inizio
	 * <li> 3: orario fine
	 * <li> 4: nome della sala
	 * <li> 5: flag char array di due caratteri che rappresentano rispettivamente V_F_ATTIONLINE e V_F_ABSTRACT
	 * <li> 6: colori dei tag della sessione separati da virgola
	 * 
	 * Riempie inoltre le sale e gli orari di inizio e fine di ogni giorno.
	 */
	private void creaMappaSessioniESale() {
		timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
		dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
		parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		
		sessioniMap = new HashMap<String, ArrayList<String[]>>();
		giorni = new ArrayList<String>();
		sale = new HashMap<String, ArrayList<String>>();
		oreInizio = new HashMap<String,String>();
		oreFine = new HashMap<String,String>();
		// Day ids come back as "dd/MM/yyyy HH:mm:ss" strings and are used again unchanged as the
		// session date filter.
		ArrayList<String> giorniList = helper.getGiorni(tag1, tag2); // seleziona i giorni
		
		
		// scorro i giorni e prendo le sale e le sessioni
		for (String giornoId : giorniList) {
			String giornoDesc = "";
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			try {
				// If parsing fails the description stays "". Two days with the same description
				// share one key, and the later put() replaces the earlier lists.
				Date date = format.parse(giornoId);
				DateFormat f = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
				giornoDesc = f.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			giorni.add(giornoDesc);
			// preparo le liste di sale e sessioni del giorno
			sale.put(giornoDesc, new ArrayList<String>());
			sessioniMap.put(giornoDesc, new ArrayList<String[]>());
			SessioniBean sessioni = new SessioniBean();
			sessioni.set_ID_EVENTO(idEvento);
			sessioni.setTag1(tag1);
			sessioni.setTag2(tag2);
			sessioni.set_D_SESSIONE(giornoId);
			// prendo le sale
			ArrayList<BeanInterface> salaList = helper.getDatasFromQuery(sessioni, sessioni.createSelectSale());  // SELECT RICHIESTA
			for (BeanInterface b : salaList) {
				String idSala = ((SessioniBean)b).get_ID_SALA();
				SaleBean salaBean = new SaleBean();
				salaBean.set_ID_EVENTO(idEvento);
				salaBean.set_ID_SALA(idSala);
				// prendo il dettaglio della sala
				ArrayList<BeanInterface> salaDet = helper.getDatas(salaBean);
				if (salaDet!=null && salaDet.size()>0) {
					salaBean = (SaleBean)salaDet.get(0);
				}
				// lo aggiungo alle sale
				sale.get(giornoDesc).add(salaBean.get_DESCRIZIONE());
			}
			// carico le sessioni di quel giorno
			ArrayList<BeanInterface> sessioniList = helper.getDatasFromQuery(sessioni, sessioni.createSelectByTag());  // SELECT RICHIESTA
			
			
			for (BeanInterface ses : sessioniList) {
				
				SessioniBean sessione = ((SessioniBean)ses);
				String immaginiString = "";
				// sono due flag V_F_ATTIONLINE e V_F_ABSTRACT
				immaginiString += "1".equals(sessione.get_V_F_ATTIONLINE())?"1":"0";
				immaginiString += "1".equals(sessione.get_V_F_ABSTRACT())?"1":"0";
				String inizioString = "";
				try {
					inizioString = timeFormat.format(parseFormat.parse(sessione.get_D_ORA_INIZIO()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				String fineString = "";
				try {
					fineString = timeFormat.format(parseFormat.parse(sessione.get_D_ORA_FINE()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// If only one time parses, it stands in for the other. If neither parses, both
				// stay "".
				if ("".equals(fineString))
					fineString = inizioString;
				if ("".equals(inizioString))
					inizioString = fineString;	
				
				// prendo i dati dei tags, prima in sessioniTag poi da tag
				SessioniTagBean sesTagBean = new SessioniTagBean();
				sesTagBean.set_ID_EVENTO(idEvento);
				sesTagBean.set_V_ID_SESSIONE(sessione.get_ID_SESSIONE());
				ArrayList<BeanInterface> tags = helper.getDatas(sesTagBean);
				String tagString = "";
				for (BeanInterface coppia : tags) {
					TagBean tag = new TagBean();
					tag.set_ID_EVENTO(idEvento);
					tag.set_ID_TAG(((SessioniTagBean)coppia).get_ID_TAG());
					// prendo il dettaglio del tag
					ArrayList<BeanInterface> detTag = helper.getDatas(tag);
					if (detTag!=null && detTag.size()>0) {
						tag = (TagBean)detTag.get(0);
					}
					String colore = tag.get_COLORE();
					// aggiungo il colore del tag
					if (colore!=null)
						tagString += colore +",";
				}
				// tolgo l'ultima virgola (anche se non dovrebbe creare problemi)
				if (tagString.length()>0) {
					// Drops the trailing comma: "a,b," becomes "a,b". Tags with no colour were
					// already skipped, and with no tags the string stays "".
					tagString = tagString.substring(0, tagString.length()-1);
				}
				// Index order must match the class comment: 0 id, 1 title, 2 start, 3 end, 4 room,
				// 5 flags, 6 colours.
				String[] datiSessione = new String[]{sessione.get_ID_SESSIONE(),sessione.get_TITOLO(),inizioString,fineString,sessione.get_V_NOME_SALA(),immaginiString,tagString};
				sessioniMap.get(giornoDesc).add(datiSessione);
				
				// devo prendere l'ora di inizio più piccola tra tutte le sessioni del giorno
				try {
					// Both the stored minimum and the new value go through timeFormat. Only time
					// of day is compared, at the precision timeFormat shows: 09:30 beats 10:00.
					Date oraInizio = parseFormat.parse(sessione.get_D_ORA_INIZIO());
					String oraInizioString = timeFormat.format(oraInizio);
					// voglio l'orario dell'inizio minimo, se c'è già nell'hash
					Date date = oreInizio.get(giornoDesc)!=null?timeFormat.parse(oreInizio.get(giornoDesc)):null;
					Date oraInizioNuova = timeFormat.parse(oraInizioString);
					if (oraInizio!=null)
						if (date==null || oraInizioNuova.before(date))
							oreInizio.put(giornoDesc, oraInizioString);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// devo prendere l'ora di fine più grande tra tutte le sessioni del giorno
				try {
					// Same approach for the latest end time. A session whose end fails to parse
					// leaves the stored maximum unchanged.
					Date oraFine = parseFormat.parse(sessione.get_D_ORA_FINE());
					String oraFineString = timeFormat.format(oraFine);
					// voglio l'orario della fine massima, se c'è già nell'hash
					Date date = oreFine.get(giornoDesc)!=null?timeFormat.parse(oreFine.get(giornoDesc)):null;
					Date oraFineNuova = timeFormat.parse(oraFineString);
					if (oraFine!=null)
						if (date==null || oraFineNuova.after(date))
								oreFine.put(giornoDesc, oraFineString);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		 // On the call from onCreate the submenu is still null, so getView() is not reached. On
		 // the call from onCreateOptionsMenu it refreshes a grid that is still empty.
		 if (submenu!=null && getView().findViewById(R.id.sinottico)!=null
				 && !((TouchEventView)getView().findViewById(R.id.sinottico)).isDatiSetted()) {
			 cliccaGiorno(giorni.get(0));
		 }

	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	public Boolean getMostraHelp() {
		return mostraHelp;
	}
	
    public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

    @Override
    public void onSezioneCambiata(Sezione.TipoSezione tipo) {
        // Only the printed-programme section triggers a redraw, and it uses the maps already built
        // for the selected day.
        if (tipo==Sezione.TipoSezione.PROGRAMMA_CARTACEO) {
            if (giornoSelezionato!=null)
                cliccaGiorno(giornoSelezionato);
        }
    }
    	  	
  	/**
  	 * Carries a target fragment and a callback. When its view is created it asks the callback to
  	 * place that fragment in R.id.contain.
  	 */
  	public static class YourDialogFragment extends DialogFragment {
  		private Fragment fragment;
  		protected OnRowSelectedListener mCallback;

  		public static YourDialogFragment newInstance(Fragment newFrag, OnRowSelectedListener mCallback) {
  			YourDialogFragment yourDialogFragment = new YourDialogFragment();
  			// The null checks always pass on the fresh instance, so both fields are always set
  			// from the arguments.
  			if (yourDialogFragment.mCallback==null)
  				yourDialogFragment.mCallback = mCallback;
  			if (yourDialogFragment.fragment==null)
  				yourDialogFragment.fragment = newFrag;
  			return yourDialogFragment;
  		}
  		@Override
  		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

  			View view = inflater.inflate(R.layout.empty_layout, null);  			
  			// A dialog the system recreates, e.g. on rotation, has neither; the fragment it placed
  			// comes back with the saved state.
  			if (mCallback != null)
				mCallback.onFragmentItemSelected(fragment, Integer.valueOf(R.id.contain), null);
  			
  			return view;
  		}
  	}
	
}
