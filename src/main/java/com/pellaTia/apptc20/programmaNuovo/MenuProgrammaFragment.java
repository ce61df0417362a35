/*
 * Shows the programme menu as a scrollable column of buttons built from the pulsanti and
 * coloriBottoni node lists, tinted with colours read from shared preferences for the current
 * event. A button click passes the view's string tag to getFragment, which wraps the choice in an
 * Attesa loading fragment; Attesa checks whether the database holds the event's programme and then
 * asks the host activity, through OnRowSelectedListener, to show the list, synoptic, agenda or
 * favourites fragment matching the tag's prefix. creaRicerca wires the action-bar SearchView so
 * that typing fills suggestions through loadHistory and submitting opens TrovatiListFragment.
 * setPulsanti and setColoriBottoni must be called before the view is laid out, and the host
 * activity must implement OnRowSelectedListener.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.apptc20.preferiti.GestoreSessioniPreferite;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.w3c.dom.NodeList;

public class MenuProgrammaFragment extends BasicFragment implements SezioneCambiataListener {

	static boolean daAggiornare = false;
	/**
	 * Read only inside the runnable posted from onViewCreated, so it must be set through
	 * setPulsanti before that runnable runs.
	 */
	NodeList pulsanti;
	NodeList coloriBottoni;
	/**
	 * Set in onAttach from the host activity; every navigation in this class goes through it.
	 */
	protected OnRowSelectedListener mCallback;
	private ProgressDialog pDial;
	private Boolean mostraHelp = false;

	/**
	 * Secondary colour, handed to the button builder and to creaRicerca.
	 */
	private int coloreS;

	private SharedPreferences prefs;
	/**
	 * Main colour, used for the buttons, the search texts and the tint of the search icon.
	 */
	private int coloreP;
	private String idEvento;
	private TCDBHelper dbHelper;


	public void setColoriBottoni(NodeList coloriBottoni) {
		this.coloriBottoni = coloriBottoni;
	}

	public void setPulsanti(NodeList pulsanti) {
		this.pulsanti = pulsanti;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here, and the exception is
			// rethrown with the activity's name in its message.
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		Log.i("ONCREATE", "ONCREATE");
	    // idEvento is null when the preference is missing, and "appMULTI" is mapped to "0", the
	    // same mapping used in the search submit and in aggiornaProgramma's folder name.
	    prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	    idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
	    if("appMULTI".equals(idEvento)) idEvento = "0";

	    // coloreS e coloreP
	    coloreS =  prefs.getInt( "com.pellaTia.apptc20.SFONDO" +
						   (idEvento), prefs.getInt( "com.pellaTia.apptc20.SFONDOappMULTI",
						   getResources().getColor(android.R.color.background_light) ));
	    coloreP  =  prefs.getInt( "com.pellaTia.apptc20.PRINCIPALE" +
						   (idEvento), prefs.getInt( "com.pellaTia.apptc20.PRINCIPALEappMULTI",
						   getResources().getColor(android.R.color.background_light) ));
		// getArguments() must not be null here; "haHelp" defaults to false when absent.
		mostraHelp = getArguments().getBoolean("haHelp",false);

		// Without this call onCreateOptionsMenu is never invoked, and the search view would not be
		// built.
		setHasOptionsMenu( true );
	}

	public void onResume() {
	    super.onResume();
	    getActivity().getActionBar().setDisplayShowCustomEnabled(false);
        // Registration is paired with removal in onPause, so the listener is active only while the
        // fragment is resumed.
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener( this );
	}

	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	/** Aggiorna il programma nel database a partire da un file xml scaricato dal sito */
	public static void aggiornaProgramma(final Context context, final String idEvento, final Runnable afterUpdate) {

		// A single section name serves both as the local file key and as the remote URL key.
		final String sezione = "PROGRAMMA_CARTACEO_UPDATE";

        // Event "0" is stored in the "appMULTI" folder, and any other event in a folder named
        // after it, e.g. idEvento "7" gives filesDir/7.
        String dirPath = context.getFilesDir().getAbsolutePath() + File.separator
        			+ (idEvento.equals("0") ? "appMULTI" : idEvento);

        XmlUrlCreator url = new XmlUrlCreator(context, null, idEvento);

        // Downloads the remote URL into dirPath and then calls doWithFile on the saved file.
        new HttpToFileTask( dirPath, url.getLocalUrl(sezione) , context, false ) {
        	protected void doWithFile(File file) throws Exception {
        		TCDBHelper helper = TCDBHelper.getInstance(context);

        		// Reads the whole downloaded file into one string and rebuilds the programme
        		// tables from it.
        		FileInputStream fis = new FileInputStream( file );
				String programma = helper.inputStreamToString(fis);
				helper.updateDBProgrammaFromString(programma, null);

        		// context must be an Activity, or this cast throws. afterUpdate is posted to the
        		// UI thread, once the update (queued on AsyncTask's serial executor) has run, and is
        		// skipped when null.
        		if(afterUpdate!=null)
        			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
        				@Override
        				public void run() {
        					((Activity)context).runOnUiThread(afterUpdate);
        				}
        			});


        	}

        }.execute(url.getRemoteUrl(sezione));
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout parameters come from the container when
		// the view is added.
		View view = inflater.inflate(R.layout.programma_menu_layout, null);

	    Log.i("ONCREATEVIEW", "ONCREATEVIEW");

	    return view;
	}

	/**
	 * Only builds the loading step; the real destination is chosen later in Attesa.riuscita from
	 * the tag. The helper is captured now and passed to the constructor.
	 */
	public static Fragment getFragment(final Activity ac, Bundle args, final String idEvento, final String tag, final OnRowSelectedListener mCallback) {
        final TCDBHelper helper = TCDBHelper.getInstance(ac);
        LoadingFragment loading = new Attesa(helper, idEvento, tag, mCallback);
    	loading.setArguments(args);
    	return loading;
	}

	/** The wait for the programme; a named class, since a committed fragment can be no anonymous one. */
	public static class Attesa extends LoadingFragment {
		private TCDBHelper helper;
		private String idEvento, tag;
		private OnRowSelectedListener mCallback;

		/**
		 * Used when the system recreates the fragment; then helper is null, and condition()
		 * returns false.
		 */
		public Attesa() {
		}

		Attesa(TCDBHelper helper, String idEvento, String tag, OnRowSelectedListener mCallback) {
			this.helper = helper;
			this.idEvento = idEvento;
			this.tag = tag;
			this.mCallback = mCallback;
		}

    		/**
    		 * True only when a helper exists and the programme for idEvento is filled.
    		 */
    		@Override
    		protected boolean condition() { return helper!=null && helper.isProgrammFilled(idEvento); }

    		@Override
    		protected void fallimento() {
    			Toast.makeText(getActivity(), getActivity().getString(R.string.dati_non_pronti), Toast.LENGTH_LONG).show();
    		}

    		@Override
    		protected void riuscita() {
    			Log.d("LENTEZZA", "controllato dbFilled " + new Date());
    			if( tag.startsWith("ORARIO") ) {
        			final ListaSessioniFragment newFrag = new ListaSessioniFragment();
        			newFrag.setArguments(getArguments() );

    		    	Log.d("LENTEZZA", "scelto frammento ORARIO " + new Date());
        			mCallback.onFragmentItemSelected( newFrag, getId(), null);
        		} else if( tag.startsWith("SALA") ) {
         			final ListaSaleFragment newFrag = new ListaSaleFragment();
        			newFrag.setArguments(getArguments() );
        			mCallback.onFragmentItemSelected( newFrag, getId(), null);
        		} else if( tag.startsWith("SINOTTICO") ) {
        			final SinotticoNuovoFragment newFrag = new SinotticoNuovoFragment();
        			newFrag.setArguments(getArguments() );
        			mCallback.onFragmentItemSelected( newFrag, getId(), null);
        		} else if( tag.startsWith("TAG") ) {
        			// The tag must contain a space; the word after the first space becomes tag2,
        			// e.g. "TAG rossi" gives "rossi".
        			String tag2 = tag.split(" ")[1];
        			final SinotticoNuovoFragment newFrag = new SinotticoNuovoFragment();
        			// This is the same Bundle as Attesa's own arguments, so the puts below are
        			// added to them as well.
        			Bundle args = getArguments();
        			args.putString("tag1",getArguments().getString("tag1"));
        			args.putString("tag2",tag2);
        			newFrag.setArguments(args);
        			mCallback.onFragmentItemSelected( newFrag, getId(), null);
        		} else if( tag.startsWith("LISTA_TAG") ) {
        			final ListaTagFragment newFrag = new ListaTagFragment();
        			newFrag.setArguments(getArguments());

        			mCallback.onFragmentItemSelected( newFrag, getId(), null);
        		} else if( tag.startsWith("FACULTY") ) {
        			final ListaPersoneFragment newFrag = new ListaPersoneFragment();
        			newFrag.setArguments(getArguments());

        			mCallback.onFragmentItemSelected( newFrag, getId(), null);
        		} else if( tag.startsWith("AGENDA") ) {
        			// The agenda combines three lists: sessions of this event that match a note
        			// filter, starred sessions, and starred talks.
        			ArrayList<SessioniBean> listSessioniNote = AgendaGetter.getListSessioniNote(getActivity(), idEvento);
        			ArrayList<SessioniBean> listSessioni = AgendaGetter.getListSessioni(getActivity());
        			ArrayList<RelazioniBean> listRelazioni = AgendaGetter.getListRelazioni(getActivity());
					TrovatiListFragment newFrag = new TrovatiListFragment();
					Bundle args = getArguments();
					args.putString("tag1", getArguments().getString("tag1"));

					args.putSerializable("note", listSessioniNote);
					args.putSerializable("sessioni", listSessioni);
					args.putSerializable("relazioni", listRelazioni);
					// Empty lists for people, rooms and tags, so the receiver finds every key that
					// a search result would also carry.
					args.putSerializable("persone", new ArrayList<>());
					args.putSerializable("sale", new ArrayList<>());
					args.putSerializable("tags", new ArrayList<>());
					args.putBoolean("isPreferiti", true);
 					// Text for the no-agenda case, passed to TrovatiListFragment along with
 					// isPreferiti set to true.
 					args.putString("messaggio_errore",getResources().getString(R.string.no_agenda) );
					newFrag.setArguments(args);
					mCallback.onFragmentItemSelected(newFrag, getId(), null);
				} else if( tag.startsWith("PREFERITI") ) {
					// the starred talks
					final RelazioniPreferiteFragment newFrag = new RelazioniPreferiteFragment();
					newFrag.setArguments(getArguments());
					mCallback.onFragmentItemSelected(newFrag, getId(), null);
				}
    		}

    		@Override
    		protected void faiQuandoNonVaBene() {
    		}
	}


	/**
	 * The clicked view's tag is the string that selects the destination, and every click first
	 * shows the Attesa loading fragment.
	 */
	private void click(View v ) {
		String tag = (String)v.getTag();

		Fragment loading = getFragment(getActivity(), getArguments(), idEvento, tag, mCallback);

		Log.d("LENTEZZA", "click " + new Date());
		mCallback.onFragmentItemSelected( loading, getId(), null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated( view, savedInstanceState );

		final ScrollView s = (ScrollView)view.findViewById(R.id.button_container);
		// The buttons take their sizes from the menu's frame, which has them once laid out.
		view.post(new Runnable() {
			@Override
			public void run() {
				try {
					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MenuProgrammaFragment.this.click(v);
						}
					};


					// Builds the buttons from pulsanti with the stored colours, inside the
					// ScrollView s, and uses the shared listener for clicks.
					MenuProgrammaOMenuEventoViewCreator mPVC = new MenuProgrammaOMenuEventoViewCreator(getActivity(), coloriBottoni, coloreP, coloreS, s, true, "I");
					LinearLayout l = mPVC.creaLayout(pulsanti, listener);
					// The bottom padding, equal to the altezza_totale_menu dimension, adds that
					// much scrollable space below the last button.
					l.setPadding(0, 0, 0, MenuProgrammaFragment.this.getResources().getDimensionPixelOffset(R.dimen.altezza_totale_menu));
					s.addView(l);

				}catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		});
	}

	/**
	 * Keeps the options menu that was last created.
	 */
	Menu menu;
	@Override
	public void onCreateOptionsMenu(final Menu optionsMenu, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu, optionsMenu);

		// Reloads the preferences if onCreate has not set them yet.
		if( prefs == null )
			prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);


		creaRicerca(optionsMenu, getActivity(), coloreP, coloreS, this, mCallback);
		menu = optionsMenu;
		super.onCreateOptionsMenu(optionsMenu, inflater);
	}

	View view_a;


	/**
	 * Static so other fragments can reuse it. context must be an Activity, because of the casts
	 * below, and frag must have arguments that carry "tag1" for the searches.
	 */
	public static void creaRicerca( final Menu menu, final Context context, int coloreP, int coloreS, final Fragment frag, final OnRowSelectedListener mCallback ) {



		final SearchManager manager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);


        final SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();

        search.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        search.setSearchableInfo(manager.getSearchableInfo(((Activity)context).getComponentName()));

        // Recolours every TextView anywhere in the SearchView's tree with the main colour.
        Collection<TextView> textViews = findChildrenByClass(search, TextView.class);

        for( TextView t: textViews) {
        	t.setTextColor(coloreP);
        }

        search.setActivated(false);

		Drawable searchDrawable = context.getResources().getDrawable(android.R.drawable.ic_menu_search);
	    // MULTIPLY tints the stock search icon by the main colour.
	    searchDrawable.setColorFilter(coloreP, PorterDuff.Mode.MULTIPLY);
	    menu.findItem(R.id.action_search).setIcon(searchDrawable);

        // A large max width lets the MATCH_PARENT parameters fill the bar instead of being capped
        // by the default maximum.
        search.setMaxWidth(5000);


		final TCDBHelper helper = TCDBHelper.getInstance(context);
		final SearchView.OnQueryTextListener qtl =  new SearchView.OnQueryTextListener() {
			@Override
				public boolean onQueryTextSubmit(String query) {

                // The event is read again at submit time, with "" as the default, and mapped from
                // "appMULTI" to "0" as in onCreate.
                String idEvento = context.getSharedPreferences("com.pellaTia.apptc20",
                        Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO","");
                if("appMULTI".equals(idEvento)) idEvento = "0";
                // If the programme is not loaded yet, a submit does nothing except return true.
                if( helper.isProgrammFilled(idEvento) ) {
                    menu.findItem(R.id.action_search).collapseActionView();
                    ArrayList<BeanInterface>[] result = Searcher.find(context, helper, query, (String)frag.getArguments().get("tag1"),null);
                    // Searcher.find returns five lists in this order: sessions, talks, rooms,
                    // people, tags. If all five are empty, e.g. 0+0+0+0+0, the no-results dialog
                    // is shown instead of a list.
                    if( result[0].size()+result[1].size()+result[2].size()+result[3].size()+result[4].size() != 0) {
                        TrovatiListFragment newFrag = new TrovatiListFragment();
                        Bundle  args = new Bundle();
                        args.putSerializable("sessioni",result[0]);
                        args.putSerializable("relazioni",result[1]);
                        args.putSerializable("sale", result[2]);
                        args.putSerializable("persone",result[3]);
                        args.putSerializable("tags",result[4]);
                        args.putString("tag1",frag.getArguments().getString("tag1"));
                        newFrag.setArguments(args);
                        mCallback.onFragmentItemSelected( newFrag, frag.getId(), null);
                    } else {
                        Searcher.showDialogNoRisultati(context);
                    }
                }


                // Returning true marks the query as handled, so the SearchView does not launch its
                // default search intent.
                return true;
 			}

			@Override
			public boolean onQueryTextChange(String newText) {

				TCDBHelper helper = TCDBHelper.getInstance(context);
                if( helper != null ) {
                    // Every change in the text runs a full search and replaces the suggestion
                    // adapter with the new matches.
                    ArrayList<BeanInterface>[] items = Searcher.find(context, helper, newText, (String) frag.getArguments().get("tag1"),null);
                    loadHistory((Activity) context, newText, items, menu, helper);
                } else {

                    // Without a helper, the search is closed and the user sees a short "data not
                    // ready" toast.
                    menu.findItem(R.id.action_search).collapseActionView();
                    Toast.makeText(context, context.getResources().getString(R.string.dati_non_pronti),Toast.LENGTH_SHORT).show();

                }

                return true;
 			}

		};



		SearchView.OnSuggestionListener osl = new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				// setQuery with submit set to true triggers onQueryTextSubmit, so choosing a
				// suggestion runs the same search as pressing enter.
				String valore = ((SuggestionAdapter)search.getSuggestionsAdapter()).getTextItem(position);
				search.setQuery(valore, true);
				return true;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				String valore =  ((SuggestionAdapter)search.getSuggestionsAdapter()).getTextItem(position);
				search.setQuery(valore, true);
				return true;
			}
		};

		Handler handler = new Handler();
		// Both listeners are attached 100 ms later on this thread's looper; until then, typing and
		// suggestion picks reach neither listener.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				search.setOnQueryTextListener( qtl );
				Log.d("LENTEZZA", "settato Query " + new Date());
				search.setOnSuggestionListener(osl);

				Log.d("LENTEZZA", "settato Suggestion " + new Date());

			}
		}, 100);



	}




	/**
	 * Collects matching views depth-first, with each parent checked before its children.
	 */
	private static <V extends View> Collection<V> findChildrenByClass(ViewGroup viewGroup, Class<V> clazz) {
	    return gatherChildrenByClass(viewGroup, clazz, new ArrayList<V>());
	}

	private static <V extends View> Collection<V> gatherChildrenByClass(ViewGroup viewGroup, Class<V> clazz, Collection<V> childrenFound) {

	    for (int i = 0; i < viewGroup.getChildCount(); i++) {
	        final View child = viewGroup.getChildAt(i);
	        // isAssignableFrom also matches subclasses, and a matching ViewGroup is still
	        // descended into.
	        if (clazz.isAssignableFrom(child.getClass())) {
	            childrenFound.add((V)child);
	        }
	        if (child instanceof ViewGroup) {
	            gatherChildrenByClass((ViewGroup) child, clazz, childrenFound);
	        }
	    }

	    return childrenFound;
	}


	@Override
	public void onSezioneCambiata( Sezione.TipoSezione tipo ) {
	}

	/**
	 * Builds the lists that the AGENDA branch of Attesa places into TrovatiListFragment's
	 * arguments.
	 */
	public static class AgendaGetter {
		public static ArrayList<RelazioniBean> getListRelazioni(Activity act) {
        	GestoreRelazioniPreferite gp = new GestoreRelazioniPreferite(act);
        	Set<RelazioniBean> set = gp.getListaRelazioniPreferite();
			// Copies the set of starred talks into a list, then sorts it with the bean's own
			// comparator so the order is stable.
			ArrayList<RelazioniBean> list = new ArrayList<RelazioniBean>(set);
			Collections.sort(list, RelazioniBean.getComparator());
        	return list;

		}

		public static ArrayList<SessioniBean> getListSessioni(Activity act) {
        	GestoreSessioniPreferite gp = new GestoreSessioniPreferite(act);
        	// Same pattern for starred sessions, sorted with SessioniBean's comparator.
        	Set<SessioniBean> set = gp.getListaRelazioniPreferite();
			ArrayList<SessioniBean> list = new ArrayList<SessioniBean>(set);
			Collections.sort(list, SessioniBean.getComparator());
        	return list;
		}

		public static ArrayList<SessioniBean> getListSessioniNote(Activity act, String idEvento) {
			TCDBHelper helper = TCDBHelper.getInstance(act);
	        // The filter bean carries the note condition and the event id; getDatas returns the
	        // sessions that match it.
	        SessioniBean filtro = new SessioniBean();
	        filtro.set_NOTE("NOT_#NULL#_");
	        filtro.set_ID_EVENTO(idEvento);

	        ArrayList<BeanInterface> sessioni = helper.getDatas(filtro);


	        ArrayList<SessioniBean> listSessioniNote = new ArrayList<SessioniBean>();

	        for(int i=0; i<sessioni.size(); i++) {
	            // Each item is cast, which relies on getDatas returning SessioniBean objects for a
	            // SessioniBean filter.
	            SessioniBean s = (SessioniBean) sessioni.get(i);
	            listSessioniNote.add(s);
	        }
			return listSessioniNote;
		}

	}

    public static void loadHistory( Activity activity, String query , ArrayList<BeanInterface>[] items, Menu menu, TCDBHelper helper ) {

    	// CursorAdapter needs an "_id" column; "text" holds the bean object itself.
    	final String[] columns = new String[] { "_id", "text" };
        final Object[] temp = new Object[] { 0, "default" };

        final MatrixCursor cursor = new MatrixCursor(columns);
        // Rows are added list by list, and _id is the index within its own list, so ids restart at
        // each list. For example, 2 sessions and 1 talk give ids 0, 1, 0.
        for(int i=0; i<items.length; i++) {
	        for(int j=0; j<items[i].size(); j++) {
	            temp[0] = j;
	            temp[1] = items[i].get(j);
                cursor.addRow(temp);
	        }
        }

        final SearchView search = (SearchView)menu.findItem(R.id.action_search).getActionView();

    	// The adapter receives both the flat cursor and the original lists.
    	search.setSuggestionsAdapter( new SuggestionAdapter(activity, cursor, items) );
    }

}
