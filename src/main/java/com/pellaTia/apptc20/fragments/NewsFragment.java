/*
 * Shows news for either the whole app or a single event from a local SQLite table reached through
 * TCDBHelper, and syncs that table with a downloaded XML file. onCreate reads the event id from
 * shared preferences, where a missing value, "0" or "appMULTI" all mean app-wide news, and this
 * choice also fixes which section type the fragment answers to. On resume, caricaDati either
 * starts the download or runs the callback at once; scaricaDati converts the XML to JSON, inserts
 * or updates each item, deletes stored rows missing from the file and then runs the callback that
 * rebuilds the adapter. Drawing a row marks that news as read and posts change notices for both
 * menu types.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.GenericDbTableBean;
import com.pellaTia.apptc20.beans.NewsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.xmltojson.JSONArray;
import com.xmltojson.JSONException;
import com.xmltojson.JSONObject;
import com.xmltojson.XML;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * carica il contenuto delle notizie
 * 
 * 
 */
public class NewsFragment extends SectionFragment implements
		SezioneCambiataListener {

	private SharedPreferences prefs;
	private String idEvento;
	/**
	 * The section type whose change notices make this fragment download again.
	 */
	Sezione.TipoSezione tipoQuestaSez;

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		if ("0".equals(idEvento) || "appMULTI".equals(idEvento)){
			idEvento=null;
		}
		// Example: ID_EVENTO "42" keeps idEvento "42" and selects NEWS_EVENTO; "0" becomes null
		// and selects NEWS_APP.
		tipoQuestaSez =idEvento==null?
				Sezione.TipoSezione.NEWS_APP:Sezione.TipoSezione.NEWS_EVENTO;
	}

	private static void caricaDati(String idEvento, Context ac,
			Runnable whenDataLoaded) {
		TCDBHelper helper = TCDBHelper.getInstance(ac);
		String idFiltro;
		// "_#NULL#_" is the filter value used for app-wide rows, the same marker that scaricaDati
		// and NewsAdapter use.
		if (idEvento == null) idFiltro = "_#NULL#_";
		else idFiltro = idEvento;
		NewsBean filtro = new NewsBean();
		filtro.set_ID_EVENTO(idFiltro);
		// When the helper reports a match for the filter, the data is downloaded and synced first;
		// otherwise the callback runs at once on the calling thread with the stored rows.
		if (helper.checkifTableAlreadyHas(filtro)) {
			scaricaDati(idEvento, ac, whenDataLoaded);
		} else
			whenDataLoaded.run();
	}

	private static void scaricaDati(final String idEvento, final Context ac,
			final Runnable whenDataLoaded) {
		final TCDBHelper helper = TCDBHelper.getInstance(ac);
		String sezione;
		if (idEvento == null) {
			// The section name selects both the remote and the local url built by XmlUrlCreator.
			sezione = "NEWS_APP";
		} else
			sezione = "NEWS_EVENTO";

		XmlUrlCreator url = new XmlUrlCreator(ac, null, idEvento);
		// Files go under files/<idEvento>, or under files/appMULTI for a null or "0" id.
		String dirPath = ac.getFilesDir().getAbsolutePath() + File.separator
				+ ((idEvento != null && !idEvento.equals("0")) ? idEvento : "appMULTI");
		new HttpToFileTask(dirPath, url.getLocalUrl(sezione), ac, true) {

			@Override
			protected void doWithFile(File file) throws Exception {

				SQLiteDatabase db = helper.getWritableDatabase();
				FileInputStream fis = new FileInputStream(file);
				String xml = helper.inputStreamToString(fis);
				JSONObject jsonRoot = null;
				try {
					jsonRoot = XML.toJSONObject(xml);
				} catch (Exception ex) {
					ex.printStackTrace();
					// A file that does not read changes no row; the list is shown as it is.
					whenDataLoaded.run();
					return;
				}
				NewsBean filtro = new NewsBean();
				filtro.set_ID_EVENTO(idEvento == null ? "_#NULL#_" : idEvento);
				// lista starts as every stored row in this scope; mettiItemInTabella removes each
				// row that appears in the file, so what is left afterwards is deleted.
				ArrayList<BeanInterface> lista = helper.getDatas(filtro);
				Object itemValue = null;
				try {
					// If "data" or "item" is missing, itemValue stays null, nothing is inserted or
					// updated, and every stored row of this scope is deleted below.
					itemValue = jsonRoot.getJSONObject("data").get("item");
				} catch (JSONException e) {

				}
				if (itemValue != null) {
					// "item" può essere un singolo oggetto o un array
					if (itemValue instanceof JSONArray) {
						JSONArray items = (JSONArray) itemValue;
						for (int i = 0; i < items.length(); i++) {
							JSONObject item = (JSONObject) items.get(i);
							lista = mettiItemInTabella(db, item, ac, lista);
						}
					} else {
						JSONObject item = (JSONObject) itemValue;
						lista = mettiItemInTabella(db, item, ac, lista);
					}
				}
				// elimina le news non più presenti nel file scaricato
				if (lista.size() > 0) {
					for (int i = 0; i < lista.size(); i++) {
						// Each leftover row is deleted by its own id condition.
						db.delete(lista.get(i).getTableName(),
								lista.get(i).getSelectFromIdWhere(true), lista
										.get(i).getSelectFromIdConditions(true));

					}
				}
				whenDataLoaded.run();
			}

		}.execute(url.getRemoteUrl(sezione));
	}

	/**
	 * Looks up the parsed item by its event id and news id. With no match it is inserted; with a
	 * match it is removed from lista and its row is updated. ArrayList.remove uses equals, so the
	 * stored bean leaves lista only if it equals this id-only filter.
	 */
	public static ArrayList<BeanInterface> mettiItemInTabella(SQLiteDatabase db,
			JSONObject item, Context c, ArrayList<BeanInterface> lista) {
		NewsBean bean = new NewsBean();
		bean.parseJson(item);

		NewsBean filtro = new NewsBean();
		filtro.set_ID_EVENTO(bean.get_ID_EVENTO());
		filtro.set_ID_NEWS(bean.get_ID_NEWS());
		
		TCDBHelper helper = TCDBHelper.getInstance(c);
		if (helper.getDatas(filtro).size() == 0) {
				long ret = db.insert(bean.getTableName(), null,
						bean.createContentValues());
				// insert returns the new row id, or -1 on failure; the value is only logged.
				Log.d("INSERT", "numero righe " +Long.toString(ret));
			
		} else {
			lista.remove(filtro);
			db.update(bean.getTableName(), bean.createContentValues(),
					bean.getSelectFromIdWhere(true),
					bean.getSelectFromIdConditions(true));
		}
		return lista;
	}

	private void creaLista() {
		// The adapter reads the table here, on the calling thread, and is then set on the UI
		// thread.
		final NewsAdapter adapter = new NewsAdapter(getActivity(), idEvento);

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setListAdapter(adapter);
				// A news opened from a push is scrolled into view.
				String idNews = getArguments() == null ? null : getArguments().getString("idNews");
				// The loop checks every row, so with duplicate ids the last match is the one left
				// selected.
				for (int i = 0; idNews != null && i < adapter.getCount(); i++) {
					if (idNews.equals(((NewsBean) adapter.getItem(i)).get_ID_NEWS())) setSelection(i);
				}
			}
		});
	}

	@Override
	protected void refreshContent() {

		// The download runs on a new thread; its callback moves to the UI thread to rebuild the
		// list and stop the spinner.
		new Thread(new AggiornaNewsRunnable(idEvento, getActivity(),new Runnable(){
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					 
					@Override
					public void run() {
						creaLista();
						mSwipeRefreshLayout.setRefreshing(false);
					}
				});
			}
		})).start();
	
	}
	
	

	@Override
	public void onResume() {
		super.onResume();
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.addListener(this);

		// Runs on every resume, so returning to the fragment shows the latest stored rows.
		caricaDati(idEvento, getActivity(), new Runnable() {
			@Override
			public void run() {
				creaLista();
			}
		});

		
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.removeListener(this);
	}

	/**
	 * adapter per i miei dati
	 * 
	 * 
	 */
	private class NewsAdapter extends BaseAdapter {

		Context context;
		TCDBHelper helper;
		private SimpleDateFormat parseFormat;

		ArrayList<BeanInterface> listToShow;

		/**
		 * Rows are read once, here; later table changes show only through a new adapter, which is
		 * why creaLista builds a new one each time.
		 */
		public NewsAdapter(Context c, String idEvento) {

			context = c;
			helper = TCDBHelper.getInstance(context);
			parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

			NewsBean filtro = new NewsBean();
			if( idEvento !=null)
			filtro.set_ID_EVENTO(idEvento);
			else 
				filtro.set_ID_EVENTO("_#NULL#_");
			listToShow = helper.getDatas(filtro);

		}

		@Override
		public int getCount() {
			return listToShow.size();
		}

		@Override
		public Object getItem(int position) {
			return listToShow.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is ID_NEWS parsed as a long; an id that is not a number throws
			// NumberFormatException.
			return Long.parseLong(((NewsBean) listToShow.get(position))
					.get_ID_NEWS());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = null;

			if (convertView == null) {
				view = li.inflate(R.layout.news_list_item, parent, false);
			} else {
				view = convertView;
			}
			view.setClickable(false);
			view.setFocusable(false);
			
			NewsBean b = (NewsBean) listToShow.get(position);
			try {
				// D_NEWS is parsed by GenericDbTableBean.dateFromString and shown as a short date
				// and time in the device locale; a ParseException leaves the time blank.
				String dataOra=DateFormat.getDateTimeInstance( 
						DateFormat.SHORT ,DateFormat. SHORT ).format(GenericDbTableBean.dateFromString(b.get_D_NEWS()));
				
				((TextView) view.findViewById(R.id.tv_news_ora))
						.setText(dataOra);
			

			} catch (ParseException e) {

				e.printStackTrace();
				
				((TextView) view.findViewById(R.id.tv_news_ora))
						.setText("");
			}
			
			((TextView) view.findViewById(R.id.tv_news_testo))
					.setText(Html.fromHtml(b.get_TESTO()).toString());
			// segna la news come letta e notifica i menu
			if (b.get_F_LETTA() == null || "0".equals( b.get_F_LETTA())) {				
				// The bean in listToShow is changed too, so drawing this row again sends no second
				// notice. MenuListaFragment reacts to MENU_APP by rebuilding its list.
				b.set_F_LETTA("1");				
				helper.updateBeanInDB(b, true);
				CentraleNotificheDatiCambiati.getInstance(getActivity())
				.onSezioneCambiata(Sezione.TipoSezione.MENU_EVENTO);
				CentraleNotificheDatiCambiati.getInstance(getActivity())
				.onSezioneCambiata(Sezione.TipoSezione.MENU_APP);
			}
			return view;
		}
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		// A notice for this fragment's own type always downloads, bypassing the table check in
		// caricaDati.
		if (tipo.equals(tipoQuestaSez)) {
			scaricaDati(idEvento, getActivity(), new Runnable() {
				@Override
				public void run() {
					creaLista();
				}
			});
		}
	}

	

	/**
	 * Wraps scaricaDati so a download with a given event id, context and final callback can run as
	 * a Runnable, for example on a new Thread as refreshContent does.
	 */
	public static class AggiornaNewsRunnable implements Runnable {

		private String idEvento;
		private Context activity;
		Runnable finalRun;
		
	public AggiornaNewsRunnable(String idEvento, Context c,Runnable r) {
		super();
		this.idEvento = idEvento;
		this.activity = c;
		this.finalRun=r;
	}
		
		
		@Override
		public void run() {
			
			scaricaDati(idEvento, activity,finalRun);			
	
		}
		@Override
		protected void finalize() throws Throwable {
			
			super.finalize();
		}
		
		
	}

}
