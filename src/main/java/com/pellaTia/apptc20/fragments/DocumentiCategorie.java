/*
 * Lists the document categories of a session or category. When the device is online, three HTTP
 * requests fetch photo rolls, videos and PDFs as XML, and each reply that has items adds a row
 * with its label and count. The PDF reply also adds the Atti and Eposter rows when the arguments
 * ask for them. On non-phone devices that reply then opens the first row once. Clicking a row
 * picks the next fragment by the row's label text and hands it to mCallback; pull-to-refresh
 * empties the list and repeats the three requests. onCreate must read the arguments before
 * onCreateView builds the URLs.
 */
package com.pellaTia.apptc20.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class DocumentiCategorie extends SectionFragment {

	/**
	 * Row labels read live by the adapter and filled by the request callbacks; refreshContent
	 * replaces the list with a new one.
	 */
	private ArrayList<String> lista;
	/**
	 * The parsers are null until their reply arrives or when parsing fails; a click hands them to
	 * DocumentiListaFragment.
	 */
	private WauXMLDomParser rollParser = null;
	private WauXMLDomParser videoParser = null;
	private WauXMLDomParser pdfParser = null;
	private String tipoDoc;
	private String idSessione;
	private String idCategoria;
	private String idEvento;
	private SharedPreferences prefs;
	private String actionbarTitle;
	/**
	 * Makes the automatic first-row click happen at most once per fragment instance; a refresh
	 * does not reset it.
	 */
	private boolean firstSelected = false;
	private Boolean haAtti = false;
	private Boolean haPoster = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		if (prefs == null) {
			prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		}
	
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		if("appMULTI".equals(idEvento))
			idEvento = "0";
		lista = new ArrayList<String>();
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// When there is no active connection, no request is sent; pressing OK on the dialog sets
		// an empty ArrayAdapter, which is still a BaseAdapter, so later casts hold.
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isConnected()) {
			Bundle b = getArguments();

			if(b != null){
				// Missing ids fall back to the encoded marker "%23_IS_NULL_%23", so each URL
				// always carries a value; the null checks below also cover a missing Bundle.
				idSessione = b.getString("idSessione",Uri.encode("#_IS_NULL_#"));
				idCategoria = b.getString("idCategoria",Uri.encode("#_IS_NULL_#"));
			}
			if(idSessione == null)idSessione = Uri.encode("#_IS_NULL_#");
			if(idCategoria == null)idCategoria = Uri.encode("#_IS_NULL_#");
			creaIParser();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.dialog_documenti)
					.setNeutralButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
									dialog.cancel();
									ArrayAdapter<String> ad = new ArrayAdapter<String>(getActivity(), R.layout.informazioni_list_item);
									setListAdapter(ad);
								}
							});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		return view;
	}

	/**
	 * Avvia il caricamento di foto, video e altri documenti
	 */
	private void creaIParser() {
		
		// getResources needs the fragment to be attached, so a detached fragment sends no
		// requests.
		if((!isAdded()))return;
		// Example: with idCategoria "5", no session id, idEvento "12" and no tipoDoc, the URL ends
		// in
		// rolls.do?fun=getAll&sprq=FROMAPP&_ID_CATEGORIA=5&_ID_SESSIONE=%23_IS_NULL_%23&_ID_EVENTO=12.
		creaParser(rollParser, 0, getResources().getString(R.string.indirizzo)
				+ "rolls.do?fun=getAll&sprq=FROMAPP&_ID_CATEGORIA="
				+ idCategoria + "&_ID_SESSIONE=" + idSessione + "&_ID_EVENTO="
				+ idEvento + (tipoDoc != null ? "&_ID_TIPO=" + tipoDoc : ""), haAtti, haPoster);
		creaParser(videoParser, 1, getResources().getString(R.string.indirizzo) + "video.do?fun=getAll&sprq=FROMAPP&_ID_CATEGORIA="
						+ idCategoria + "&_ID_SESSIONE=" + idSessione
						+ "&_ID_EVENTO=" + idEvento
						+ (tipoDoc != null ? "&_ID_TIPO=" + tipoDoc : ""), haAtti, haPoster);
		creaParser(pdfParser, 2, getResources().getString(R.string.indirizzo) + "pdf.do?fun=getAll&sprq=FROMAPP&_ID_CATEGORIA="
				+ idCategoria + "&_ID_SESSIONE=" + idSessione + "&_ID_EVENTO="
				+ idEvento + (tipoDoc != null ? "&_ID_TIPO=" + tipoDoc : ""), haAtti, haPoster);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The adapter reads lista on every call, so adding a label and calling
		// notifyDataSetChanged is enough to show it; a recycled convertView is reused instead of
		// inflating a new one.
		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup arg2) {
				LayoutInflater li = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				View view;
				if (convertView == null) {
					view = li.inflate(R.layout.documenti_2_list_item, arg2, false);
				} else {
					view = convertView;
				}
				((TextView) view.findViewById(R.id.doc2_list_item_text)).setText(lista.get(position));
				return view;
			}

			@Override
			public long getItemId(int arg0) {
				return arg0;
			}

			@Override
			public Object getItem(int arg0) {
				return lista.get(arg0);
			}

			@Override
			public int getCount() {
				return lista.size();
			}

		};
		setListAdapter(adapter);
	}

	/**
	 * Metodo utilizzato per la creazione del parser in seguito ad una chiamata
	 * asincrona 0: rollParser 1: videoParser 2: pdfParser
	 */
	private void creaParser(WauXMLDomParser parser, final int tag, String url, final Boolean haAtti, final Boolean haEposter) {
		HttpConnectionTask<WauXMLDomParser> task = new HttpConnectionTask<WauXMLDomParser>(
				getActivity()) {

			// A failure to read or parse the body is passed to ContainerActivity.handleException
			// and yields null, so that category adds no row.
			protected WauXMLDomParser processResponse(HttpResponse response) {
				WauXMLDomParser parser;
				HttpEntity entity = response.getEntity();

				try {
					InputStream is = entity.getContent();
					parser = new WauXMLDomParser(is);
				} catch (Exception e) {
					ContainerActivity.handleException(e);
					parser = null;
				}
				return parser;
			};

			@Override
			protected void onPostExecute(WauXMLDomParser result) {
				super.onPostExecute(result);
				// The tag routes the reply to its field. For example, a rolls reply with 3 items
				// adds the Foto string followed by " (3)"; an empty or null reply adds nothing.
				switch (tag) {
				case 0:
					rollParser = result;
					if ((rollParser != null)
							&& rollParser.getItemsLength() > 0) {
						lista.add(context.getResources().getString(
								R.string.Foto)
								+ " ("
								+ Integer
										.toString(rollParser.getItemsLength())
								+ ")");
						((BaseAdapter) getListAdapter()).notifyDataSetChanged();
					}
					break;
				case 1:
					videoParser = result;
					if ((videoParser != null)
							&& videoParser.getItemsLength() > 0) {
						lista.add(context.getResources().getString(
								R.string.Video)
								+ " ("
								+ Integer
										.toString(videoParser.getItemsLength())
								+ ")");
						((BaseAdapter) getListAdapter()).notifyDataSetChanged();
					}
					break;
				case 2:
					pdfParser = result;
					if ((pdfParser != null) && pdfParser.getItemsLength() > 0)

					{
						lista.add(context.getResources().getString(
								R.string.Altro)
								+ " ("
								+ Integer.toString(pdfParser.getItemsLength())
								+ ")");
								((BaseAdapter) getListAdapter()).notifyDataSetChanged();
					}
					// The Atti and Eposter rows are added when the PDF reply arrives, so their
					// place relative to the Foto and Video rows depends on the order in which the
					// replies come back.
					if(haAtti){
						lista.add(context.getResources().getString(R.string.Atti));
						((BaseAdapter) getListAdapter()).notifyDataSetChanged();
					}
					if(haEposter){
						lista.add(context.getResources().getString(R.string.Eposter));
						((BaseAdapter) getListAdapter()).notifyDataSetChanged();
					}
					if (!firstSelected) {
						// per attivare o no il click del primo elemento nei FRAGMENT
						boolean firstClickOnList = (!context.getResources().getString(R.string.deviceName).contains("PHONE") ? true: false); //true: attiva il click , false: no attivo click
						if ( (firstClickOnList) && (lista.size() > 0) && (getActivity() != null)) {
							ListView lista = getListView();
							lista.performItemClick(lista, 0,
									lista.getItemIdAtPosition(0));
							firstSelected = true;
						}
					}
					break;
				}

				// Every reply, whichever tag it has, stops the refresh indicator.
				mSwipeRefreshLayout.setRefreshing(false);
	
			};
		};
		task.execute(url);
	}

	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
		if (!getResources().getString(R.string.deviceName).equals("PHONE")) {
		}
	}

	/**
	 * Fragment Listener
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Fragment newFrag;
		BaseAdapter adap = (BaseAdapter) getListAdapter();
		String selezionato = (String) adap.getItem(position);
		// Rows are matched by label text: a label containing the Foto, Video or Altro string opens
		// DocumentiListaFragment with the matching parser and tag, checked in that order. Other
		// labels open ProgrammaFragment with the stored serialNumber (default " ") when they
		// contain the Atti string, and EposterTopicsFragment otherwise.
		if (!(selezionato.contains(getResources().getString(R.string.Foto))) //
				& !((selezionato.contains(getResources().getString(R.string.Video)))
				| (selezionato.contains(getResources().getString(R.string.Altro)))
				)) {
			if (selezionato.contains(getResources().getString(R.string.Atti))) {
				newFrag = new ProgrammaFragment();
				Bundle b = new Bundle();
				b.putString("serialNumber", prefs.getString("serialNumber", " "));
				newFrag.setArguments(b);
			} else {
				newFrag = new EposterTopicsFragment();
				newFrag.setArguments(new Bundle());
			}
		} else {

			newFrag = new DocumentiListaFragment();
			if ((selezionato.contains(getResources().getString(R.string.Foto)))) {
				((DocumentiListaFragment) newFrag).setParser(rollParser, 0);
			} else if ((selezionato.contains(getResources().getString(R.string.Video)))) {
				((DocumentiListaFragment) newFrag).setParser(videoParser, 1);
			} else if ((selezionato.contains(getResources().getString(R.string.Altro)))) {
				((DocumentiListaFragment) newFrag).setParser(pdfParser, 2);
			}
		}
		mCallback.onFragmentItemSelected(newFrag, getId(), null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments must be present here; a missing haAtti or haPoster key reads as false, and a
		// missing tipoDoc leaves the _ID_TIPO parameter out of the URLs.
		tipoDoc = getArguments().getString("tipoDoc");
		haAtti = getArguments().getBoolean("haAtti");
		haPoster = getArguments().getBoolean("haPoster");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The title is captured once the activity has set it (a restored fragment is created
		// before that) and restored on every resume, because fragments opened from here may
		// change it.
		actionbarTitle = getActivity().getActionBar().getTitle().toString();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Puts back the title captured in onActivityCreated, which the opened fragments may have
		// changed.
		getActivity().getActionBar().setTitle(actionbarTitle);
	}

	@Override
	protected boolean getRefreshingEnabled() {
		// Turns on swipe-to-refresh, which calls refreshContent.
		return true;
	}

	@Override
	protected void refreshContent() {
		// A fresh empty list is made before reloading, so entries are not duplicated. The list is
		// told at once, so it shows no rows until the responses add them.
		lista = new ArrayList<String>();
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		// The old parsers stay in their fields until the new replies overwrite them, but with the
		// list empty no row can reach them in the meantime.
		creaIParser();
	}
}
