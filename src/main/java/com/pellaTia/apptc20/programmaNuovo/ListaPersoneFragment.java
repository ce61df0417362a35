/*
 * Shows the people linked to the current event's sessions and relations that match two tags,
 * sorted by surname and then by name. caricaDati fills the elencoPersone cache through getPersone
 * and binds an adapter; each row gets an initial header, an asynchronously located photo and a
 * summary of session types and relation counts. Setting elencoPersone to null before calling
 * caricaDati forces a fresh query, which happens on swipe refresh and on the program-section
 * notification. That notification is received only between onResume and onPause. Clicking a row
 * opens DettaglioPersonaFragment through mCallback.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.RelazioniPersone;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.SessioniPersoneBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.ViewSessioniPersoneBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListaPersoneFragment extends SectionFragment implements SezioneCambiataListener{
	/**
	 * Sorted cache; null means the next caricaDati re-queries the database. Both the adapter and
	 * onListItemClick index into it by list position, so it must not be replaced while the current
	 * adapter is shown without rebuilding the adapter.
	 */
	ArrayList<PersoneBean> elencoPersone;
	/**
	 * tag1 and tag2 come from the fragment arguments and filter both the sessions and the
	 * relations in getPersone.
	 */
	String tag1; 
	String tag2;
	private final String ID_SEPARATOR = "#";
	private final String NULL_TAG = "null";

	/**
	 * Event id from the shared preferences, with "appMULTI" mapped to "0". It keys the colour
	 * preferences, every database filter and the photo directory.
	 */
	private String idEvento;
	private SharedPreferences prefs;
	private int coloreSfondo;
	private int coloreTesti;
	
	/**
	 * Registering here and unregistering in onPause means reloads triggered by notifications
	 * happen only while the fragment is in the foreground.
	 */
	public void onResume() {
	    super.onResume();
	    CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
	}
	
	public void onPause() {
	    super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}
	
	/**
	 * Only PROGRAMMA_CARTACEO changes drop the cache; every other section type is ignored.
	 */
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		if (tipo == Sezione.TipoSezione.PROGRAMMA_CARTACEO) {
			elencoPersone =null;
			caricaDati();
		}
	}
	
	/**
	 * Requires arguments to be set, since args is dereferenced without a check.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		tag1 = (String)args.get("tag1");
		tag2 = (String)args.get("tag2");
		
        prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // With "appMULTI" the colour keys become, for example, "com.pellaTia.apptc20.SFONDO0". The
        // fallback key is "...SFONDOappMULTI", and when neither is stored the value is
        // background_light; the text colour has the same fallback.
        if ("appMULTI".equals(idEvento))
        	idEvento = "0";
        coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
        coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
	}
	
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Loading waits for the view because caricaDati ends with setListAdapter and getListView.
		caricaDati();
	}



	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu, menu);
		// The search box is built from the same event colours, with this fragment and the activity
		// callback.
		MenuProgrammaFragment.creaRicerca(menu, getActivity(),coloreTesti, coloreSfondo, this, mCallback);
		super.onCreateOptionsMenu(menu, inflater);
	}
	

	/**
	 * The database is queried only when the cache is empty. A new adapter is built on every call,
	 * and it is installed through runOnUiThread so the method can also be called from the refresh
	 * thread.
	 */
	private void caricaDati() {
		if (elencoPersone==null) {
			TCDBHelper helper = TCDBHelper.getInstance(getActivity());
			elencoPersone = getPersone(helper,idEvento,tag1,tag2);
			// Sorting uses String.compareTo, so it is case-sensitive and needs non-null surnames
			// and names. Only strings that start with "&" go through getStringForOrderHtml, so an
			// entity later in a name is compared in its raw form.
			Collections.sort(elencoPersone, new Comparator<PersoneBean>() {
				@Override
				public int compare(PersoneBean lhs, PersoneBean rhs) {
					String cognome1 = lhs.get_COGNOME();
					if (cognome1.startsWith("&")) {
						cognome1 = getStringForOrderHtml(cognome1);
					}
					String cognome2 =rhs.get_COGNOME() ;
					if (cognome2.startsWith("&")) {
						cognome2 = getStringForOrderHtml(cognome2);
					}
					int ordine = cognome1.compareTo(cognome2);
					if (ordine == 0) {
						String nome1 = lhs.get_NOME();
						if (nome1.startsWith("&")) {
							nome1 = getStringForOrderHtml(nome1);
						}
						String nome2 =rhs.get_NOME() ;
						if (nome2.startsWith("&")) {
							nome2 = getStringForOrderHtml(nome2);
						}
						ordine = nome1.compareTo(nome2);
					}
					return ordine;
				}
			});
		}
		final BaseAdapter adapter = new BaseAdapter() {
			final Context cont = getActivity();
			public int position;

			public int getCount() {
				return elencoPersone.size();
			}
		
			// No item object is exposed; onListItemClick reads elencoPersone directly.
			public Object getItem(int position) {
				return null;
			}
		
			public long getItemId(int position) {
				// Person ids must be numeric strings, otherwise parseInt throws. performItemClick
				// on the first row relies on this id.
				return Integer.parseInt(elencoPersone.get(position).get_ID_PERSONA());
			}
		
			// Rows are recycled through convertView, so every visible part (header, name, photo,
			// activity text) is set again on each call.
			public View getView(int position, View convertView, ViewGroup parent) {
				this.position=position;
				LayoutInflater li = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view;
				if (convertView==null) {
					view = li.inflate(R.layout.relatore_nuovo_list_item, parent, false);
				} else {
					view = convertView;
				}
				
				PersoneBean persona = elencoPersone.get(position);
				
				// Header with the initial, shown only when it changes from the previous item
				View v = view.findViewById(R.id.relatore_header);
				// Initials are compared after HTML decoding, so "&Egrave;" and "E" give different
				// headers. A surname that decodes to an empty string makes substring(0,1) throw.
				if (position!=0) {
					PersoneBean elementoVecchio = elencoPersone.get(position-1);
					if (elementoVecchio.get_COGNOME()!=null && persona.get_COGNOME()!=null &&
							!Html.fromHtml(persona.get_COGNOME()).toString().substring(0,1).equals(Html.fromHtml(elementoVecchio.get_COGNOME()).toString().substring(0,1))) {
						if (v!=null) {
							v.setVisibility(View.VISIBLE);
							String iniziale = Html.fromHtml(persona.get_COGNOME()).toString().substring(0,1);
							((TextView) v).setText(iniziale);
						}
					} else {
						// A missing surname on either row also hides the header.
						if (v!=null)
							v.setVisibility(View.GONE);
					}
				} else {
					// The first row always shows a header; its text is set only when the surname
					// is not null.
					if (v!=null) {
						v.setVisibility(View.VISIBLE);
						if (persona.get_COGNOME() != null) {
							String iniziale = Html.fromHtml(persona.get_COGNOME()).toString().substring(0,1);
							((TextView) v).setText(iniziale);
						}
					}
					
				}
				
				// The description may contain HTML; it is shown as plain decoded text.
				String nome = Html.fromHtml(persona.getDescrizione()).toString();
				TextView nomeTv = (TextView) view.findViewById(R.id.relatore_nome);
				nomeTv.setText(nome);
				
				String url = persona.get_URL_FOTO();
				String filename = "img_" + persona.get_ID_PERSONA();
				// For example, event "12" and person "45" give <filesDir>/12/PROGRAMMA/img_45.
				String path = getActivity().getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + "PROGRAMMA" + File.separator + filename;
			
				final ImageView img = (ImageView) view.findViewById(R.id.relatore_img);
				// Tagging the image with its position lets a late lookup result find out whether
				// the view now belongs to another row. For example, a view bound at 3 and then
				// rebound at 10 carries tag 10, so the result for 3 is dropped.
				img.setTag(position);
				// FileFinder receives the local path and the remote URL. A null result hides the
				// image; otherwise the file is decoded and shown.
				FileFinder ff = new FileFinder(cont) {
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						if (result !=null) {
							// Skip if the view has been recycled for another position
							if (position == (Integer)img.getTag()) {
								Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
								img.setVisibility(View.VISIBLE);
								img.setImageBitmap(myBitmap);
							}
						} else {
							img.setVisibility(View.GONE);
						}
					}
				}; 
				ff.execute(new String[]{path,url});		

				// This runs two more database queries for each bound row.
				scriviListaAttivitaPersona(getActivity(), idEvento, view, persona);
				return view;
			}		
		};
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setListAdapter(adapter);
				// On any device whose deviceName resource is not "PHONE", the first person is
				// clicked automatically so that their detail opens with the list.
				if (adapter.getCount()>0 && !"PHONE".equals(getResources().getString(R.string.deviceName))) {
					ListView lista = getListView();
					lista.performItemClick(lista, 0, lista.getItemIdAtPosition(0));
				}
			}
		});
		
	}
	
	/**
	 * Each entity is replaced by its first letter followed by "ù". That letter sorts after the
	 * ASCII letters, so "&Egrave;vola" becomes "Eùvola" and sorts after every surname that starts
	 * with a plain "E". replace() changes every copy of a matched entity at once.
	 */
	public String getStringForOrderHtml(String cognome) {
		// The pattern matches from "&" to the next ";" with no "&" in between. Matching scans the
		// original string while replacements go into the copy, so a repeated entity found again
		// has nothing left to replace.
		Pattern p = Pattern.compile("&[^&]*;");
		Matcher m = p.matcher(cognome);
		String contenuto2 = cognome;
	    while(m.find()) {
	        String s = m.group();
	        contenuto2 = contenuto2.replace(s, s.substring(1,2) +"ù");
	    }
		return contenuto2;
	}

	
	/**
	 * The text is cleared first and then rebuilt: one line per session type such as "Talk - 2 "
	 * followed by the plural session label, then one relation-count line. Types appear in HashMap
	 * iteration order.
	 */
	public static void scriviListaAttivitaPersona(final Context c,
			String idEvento, View view, PersoneBean persona) {
		TextView coseTv = (TextView)view.findViewById(R.id.relatore_cosa_fa);
		coseTv.setText("");
		HashMap<String, Integer> listaDescTipi = getMappaTipiPersone(c, idEvento, persona);
		for (String tipo : listaDescTipi.keySet()) {
			int nTipo = listaDescTipi.get(tipo);
			String testoVecchio = coseTv.getText().toString();
			if (nTipo > 0)
				coseTv.setText(Html.fromHtml(testoVecchio + tipo + " - " + Integer.toString(nTipo) +
						((nTipo==1)?" "+c.getResources().getString(R.string.sessionesing) +"\n":" " + c.getResources().getString(R.string.nsessione)+"\n")).toString());
		}

		RelazioniPersone relPers = new RelazioniPersone();
		relPers.set_ID_EVENTO(idEvento);
		relPers.set_ID_PERSONA(persona.get_ID_PERSONA());
		
		// Relations are counted as the rows matching this event and person.
		ArrayList<BeanInterface> listaRel = TCDBHelper.getInstance(c).getDatas(relPers);
		int nRelazioni = listaRel.size();
		if (nRelazioni > 0) {
			String testoVecchio = coseTv.getText().toString();
			coseTv.setText(Html.fromHtml(testoVecchio + " " +c.getResources().getString(R.string.relatorein) + " " + Integer.toString(nRelazioni) +" " + 
					((nRelazioni==1)?c.getResources().getString(R.string.relazionesing)+"\n":c.getResources().getString(R.string.nrelazione)+"\n")).toString());
		}
	}
	
	/**
	 * Counts the view rows for this event and person by type description. For example, rows Talk,
	 * Talk, Workshop give {Talk=2, Workshop=1}. A null result gives an empty map.
	 */
	public static HashMap<String, Integer> getMappaTipiPersone(Context ac, String evento, PersoneBean persona) {
		ViewSessioniPersoneBean personaTipi = new ViewSessioniPersoneBean();
		personaTipi.set_ID_EVENTO(evento);
		personaTipi.set_ID_PERSONA(persona.get_ID_PERSONA());
		
		ArrayList<BeanInterface> listaTipi = TCDBHelper.getInstance(ac).getDatas(personaTipi);
		HashMap<String, Integer> listaDescTipi = new HashMap<String, Integer>();
		if (listaTipi != null) {
			for (BeanInterface b : listaTipi) {
				ViewSessioniPersoneBean pTipo = (ViewSessioniPersoneBean) b;
				if (listaDescTipi.get(pTipo.get_V_DESCRIZIONE_TIPO())== null) {
					listaDescTipi.put(pTipo.get_V_DESCRIZIONE_TIPO(),1);
				} else {
					int val = listaDescTipi.get(pTipo.get_V_DESCRIZIONE_TIPO());
					listaDescTipi.put(pTipo.get_V_DESCRIZIONE_TIPO(),val+1);
				}
			}
		}
		return listaDescTipi;
	}
	
	/**
	 * Collects people in two passes: session participants first, then relation-only people, both
	 * drawn from the sessions and relations selected by the tags. idPersone keeps each person
	 * once, in first-seen order. An id with no matching person row is skipped and not recorded, so
	 * it is queried again if it appears later.
	 */
	public static ArrayList<PersoneBean> getPersone(TCDBHelper helper, String idEvento, String tag1, String tag2) {
		ArrayList<String> idPersone = new ArrayList<String>();
		ArrayList<PersoneBean> toRet = new ArrayList<PersoneBean>();
		ArrayList<BeanInterface> listaSessioniPersone;
		SessioniBean sessioneFiltro = new SessioniBean();
		sessioneFiltro.set_ID_EVENTO(idEvento);
		sessioneFiltro.setTag1(tag1);
		sessioneFiltro.setTag2(tag2);

		ArrayList<BeanInterface> listaSessioni = helper.getDatasFromQuery(sessioneFiltro,sessioneFiltro.createSelectByTag());
		
		String listaIdSessioni="";
		for (BeanInterface bean: listaSessioni) {
			// Session ids 3, 7 and 9 give "3, 7, 9", which is used as a single ID_SESSIONE filter
			// value.
			listaIdSessioni+=(listaIdSessioni.length()==0 ? "" : ", ") + ((SessioniBean)bean).get_ID_SESSIONE();
		}

		
		SessioniPersoneBean sesPers = new SessioniPersoneBean();
		sesPers.set_ID_EVENTO(idEvento);
		sesPers.set_ID_SESSIONE(listaIdSessioni);
		
		listaSessioniPersone = helper.getDatas(sesPers);
		
		for(BeanInterface b : listaSessioniPersone) {
			String idPersona = ((SessioniPersoneBean)b).get_ID_PERSONA();
			if (!idPersone.contains(idPersona)) {
				PersoneBean persona = new PersoneBean();
				persona.set_ID_EVENTO(idEvento);
				persona.set_ID_PERSONA(idPersona);
				// Only the first matching row is kept for each person id.
				ArrayList<BeanInterface> listaUnicaPersona = helper.getDatas(persona);
				if (listaUnicaPersona!=null && listaUnicaPersona.size()>0) {
					PersoneBean persona1 = (PersoneBean) listaUnicaPersona.get(0);
					toRet.add(persona1);
					idPersone.add(idPersona);
				}
			}
		}
		
		RelazioniBean relazione = new RelazioniBean();
		relazione.set_ID_EVENTO(idEvento);
		relazione.setTag1(tag1);
		relazione.setTag2(tag2);
		ArrayList<BeanInterface> listaRelazioni = helper.getDatasFromQuery(relazione,relazione.createSelectByTag());
		String listaIdRelazioni ="";
		for (BeanInterface b : listaRelazioni) {
			// The relation ids are joined in the same way as the session ids and used as the
			// ID_RELAZIONE filter.
			listaIdRelazioni+=(listaIdRelazioni.length()>0 ? ", " : "") + ((RelazioniBean)b).get_ID_RELAZIONE();
		}
		
		RelazioniPersone relPers = new RelazioniPersone();
		relPers.set_ID_EVENTO(idEvento);
		relPers.set_ID_RELAZIONE(listaIdRelazioni);
		ArrayList<BeanInterface> listaRelazioniPersone = helper.getDatas(relPers);
		for (BeanInterface b : listaRelazioniPersone) {
			String idPersona = ((RelazioniPersone)b).get_ID_PERSONA();
			if (!idPersone.contains(idPersona)) {
				PersoneBean persona = new PersoneBean();
				persona.set_ID_EVENTO(idEvento);
				persona.set_ID_PERSONA(idPersona);
				ArrayList<BeanInterface> listaUnicaPersona = helper.getDatas(persona);
				if (listaUnicaPersona!=null && listaUnicaPersona.size()>0) {
					PersoneBean persona1 = (PersoneBean) listaUnicaPersona.get(0);
					toRet.add(persona1);
					idPersone.add(idPersona);
				}
			}
		}
		
		return toRet;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		String idPersona = elencoPersone.get(position).get_ID_PERSONA();

		DettaglioPersonaFragment newFrag = new DettaglioPersonaFragment();
		Bundle args = getArguments();
		args.putString("tag1", getArguments().getString("tag1"));
		args.putString("idPersona",idPersona);
		newFrag.setArguments(args);
        mCallback.onFragmentItemSelected(newFrag, this.getId(), null);
	}
	
	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}
	
	@Override
	protected void refreshContent() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MenuProgrammaFragment.aggiornaProgramma(getActivity(), idEvento, new Runnable(){
					public void run() {
						elencoPersone = null;
						caricaDati();
						mSwipeRefreshLayout.setRefreshing(false);
					}
				});
			}

			@Override
			protected void finalize() throws Throwable {
				super.finalize();
			}
		}).start();
	}
}
