/*
 * Shows an event's e-posters as a list, grouped either by topic and room or by poster author, with
 * search and a sort choice in the action bar. Data is parsed into domParser from the "EPOSTER"
 * file, found locally by getFile on resume and on section-change notices, or fetched online by
 * refreshContent on pull-to-refresh. Both paths reset the cached topic and per-topic poster
 * parsers, then rebuild the list in the current order through ordinaPerSala or ordinaPerAutore.
 * Those two methods get filtered parsers from createParser. A row click opens EposterListaFragment
 * on the posters of that topic or author.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.EposterAutoreAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.programmaNuovo.Searcher;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EposterTopicsFragment extends SectionFragment implements
		SezioneCambiataListener {
	/**
	 * Current list order: 0 (TOPIC_INT) lists topics, 1 (POSTER_INT) lists authors. These values
	 * are also the ids of the sort submenu items, so onOptionsItemSelected stores the chosen item
	 * id here.
	 */
	private int ordineCorrente = 0;
	private SharedPreferences prefs;
	/**
	 * Parser over the children of the Topic tag. createParser builds it lazily, and it is set to
	 * null after each new parse so it is rebuilt from the new document.
	 */
	private WauXMLDomParser topicsParser;

	/**
	 * Poster parsers restricted to one topic, keyed by topic id. createParser fills it during
	 * searches, and it is cleared whenever a new document is parsed.
	 */
	private HashMap<String, WauXMLDomParser> eposterParser = new HashMap<String, WauXMLDomParser>();
	/**
	 * True when the current data came from refreshContent. ordinaPerSala then skips the online
	 * retry, so a document that still yields no topics does not cause endless fetching.
	 */
	private boolean scaricatoOnline = false;

	private final int TOPIC_INT = 0;
	private final int POSTER_INT = 1;
	private String idEvento;
	private String actionbarTitle;
	private ProgressDialog dialog;

	/**
	 * Optional poster type from the "tipo_eposter" argument. When it is non-empty, topics must
	 * list it in _LISTA_TIPI and posters must have it as _ID_TIPO.
	 */
	private String idTipo;

	/**
	 * Tint colour for the sort and search icons and for the search text.
	 */
	private int verdone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved so onResume can put this title back on the shared action bar.
		actionbarTitle = (String) getActivity().getActionBar().getTitle();
		super.onCreate(savedInstanceState);

		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// The multi-event id is mapped to "0", and that suffix is used for the colour and hashtag
		// preference keys.
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}

		// Falls back first to the multi-event colour key, then to the platform light background
		// colour.
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt(
						"com.pellaTia.apptc20.PRINCIPALEappMULTI",
						getResources().getColor(android.R.color.background_light)));

		// Arguments are required here; a fragment created without them fails at this line.
		idTipo = getArguments().getString("tipo_eposter");
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle(actionbarTitle);
		// Listens for data changes only while resumed, and onPause unregisters, so a paused
		// fragment does not reload.
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.addListener(this);

		// Every resume reloads the file and rebuilds the list from scratch.
		getFile();

	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.removeListener(this);
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		// Only changes to the e-poster section reload this list.
		if (tipo == Sezione.TipoSezione.EPOSTER) {
			getFile();
		}
	}

	/**
	 * Shows an indeterminate progress dialog, then looks up the "EPOSTER" file. The dialog is
	 * dismissed by ordinaPerSala or ordinaPerAutore on success, or in the no-file branch.
	 */
	private void getFile() {
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();
		new FileFinder(getActivity()) {

			@Override
			protected void onPostExecute(File result) {

				super.onPostExecute(result);

				if (result != null) {
					scaricatoOnline = false;
					try {
						domParser = new WauXMLDomParser(new FileInputStream(
								result), "data");
						// Both caches hold nodes of the previous document, so they are dropped
						// before the list is rebuilt.
						topicsParser = null;
						eposterParser.clear();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Rebuilds the list in the current order with an empty query, which shows
					// every item.
					switch (ordineCorrente) {
					case TOPIC_INT:
						ordinaPerSala("");
						break;
					case POSTER_INT:
						ordinaPerAutore("");
						break;
					default:
						break;
					}
				} else {
					// With no file, an empty adapter replaces the old list.
					ArrayAdapter<String> a = new ArrayAdapter<String>(
							getActivity(), R.layout.espositori_list_item);
					setListAdapter(a);
					dialog.dismiss();
				}
			}
		}.execute("EPOSTER");
	}

	@Override
	protected boolean getRefreshingEnabled() {
		// Enables the swipe gesture that triggers refreshContent.
		return true;
	}

	@Override
	protected void refreshContent() {
		// Works like getFile but fetches online and marks the data as online. It creates no
		// progress dialog, and it stops the swipe spinner on both success and failure.
		new OnlineFinder(getActivity()) {

			@Override
			protected void onPostExecute(File result) {

				super.onPostExecute(result);

				if (result != null) {
					scaricatoOnline = true;
					try {
						domParser = new WauXMLDomParser(new FileInputStream(
								result), "data");
						topicsParser = null;
						eposterParser.clear();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					switch (ordineCorrente) {
					case TOPIC_INT:
						ordinaPerSala("");
						break;
					case POSTER_INT:
						ordinaPerAutore("");
						break;
					default:
						break;
					}
				} else {
					ArrayAdapter<String> a = new ArrayAdapter<String>(
							getActivity(), R.layout.espositori_list_item);
					setListAdapter(a);
				}
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}.execute("EPOSTER");
	}

	/**
	 * Lists posters labelled by _AUTORE, sorted by author and then by topic title, with section
	 * headers. The no-results dialog appears only when a non-empty query leaves the adapter empty.
	 */
	protected void ordinaPerAutore(String daCercare) {
		WauXMLDomParser posterParser = createParser(POSTER_INT, daCercare);
		HashMap<Integer, String> mappaRes = new HashMap<Integer, String>();
		mappaRes.put(R.id.titolo_sessione, "_AUTORE");
		String[] ordine = new String[] { "_AUTORE", "_TITOLO_TOPIC" };

		WauXMLAdapter adapter = new EposterAutoreAdapter(getActivity(),
				R.layout.programma_list_item, mappaRes, posterParser, ordine,
				R.id.programma_header, true, null, null);
		((EposterAutoreAdapter) adapter).setIniziale(true);
		setListAdapter(adapter);
		if (daCercare != null && !"".equals(daCercare)
				&& adapter.getCount() == 0) {
			Searcher.showDialogNoRisultati(getActivity());
		}
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Lists topics labelled by title, with the discussion date as info, sorted by room name and
	 * then title. A row shows the abstract icon when at least one poster of that topic has HasPDF
	 * "1".
	 */
	private void ordinaPerSala(String daCercare) {
		final WauXMLDomParser topicParser = createParser(TOPIC_INT, daCercare);
		if (topicParser != null) {

			// createParser(POSTER_INT) below resets the filtered items of the shared topicsParser,
			// so the topic search result is saved here and restored right after.
			ArrayList<String> fis = topicParser.getFilteredItems();
			final WauXMLDomParser posterParser = createParser(POSTER_INT,
					daCercare);
			topicParser.setFilteredItems(fis);

			HashMap<Integer, String> mappaRes = new HashMap<Integer, String>();
			mappaRes.put(R.id.titolo_sessione, "_TITOLO_TOPIC");
			mappaRes.put(R.id.info_sessione, "_D_DISCUSSIONE");
			String[] ordine = new String[] { "_V_NOME_SALA", "_TITOLO_TOPIC" };

			WauXMLAdapter adapter = new WauXMLAdapter(getActivity(),
					R.layout.programma_list_item, mappaRes, topicParser, ordine,
					R.id.programma_header, true, null, null) {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {

					View v = super.getView(position, convertView, parent);

					boolean hapdf = false;

					Node idTopicNode = topicParser.getChildWithName(
							(Node) getItem(position), "_ID_TOPIC_EPOSTER");
					String idTopic = idTopicNode.getTextContent();

					// For each row, scans the poster parser until it finds a poster of this topic
					// with HasPDF "1". For example, with topic id "7", the first poster that has
					// _ID_TOPIC "7" and HasPDF "1" ends the scan.
					for (int i = 0; i < posterParser.getItemsLength(); i++) {

						Node idPosterTopicNode = posterParser.getChildWithName(
								posterParser.getItem(posterParser
										.getItemIdByIndex(i)), "_ID_TOPIC");
						String idPosterTopic = idPosterTopicNode
								.getTextContent();

						if (idTopic.equals(idPosterTopic)) {
							Node hasPDFNode = posterParser.getChildWithName(
									posterParser.getItem(posterParser
											.getItemIdByIndex(i)), "HasPDF");
							if (hasPDFNode != null) {
								String pdf = hasPDFNode.getTextContent();
								if ("1".equals(pdf)) {
									hapdf = true;
									break;
								}
							}
						}
					}
					if (hapdf) {
						v.findViewById(R.id.icona_abstract).setVisibility(
								View.VISIBLE);
					}

					return v;
				}
			};

			setListAdapter(adapter);
			// Uses the saved topic ids to decide whether a non-empty search found nothing.
			if (daCercare != null && !"".equals(daCercare) && fis.size() == 0) {
				Searcher.showDialogNoRisultati(getActivity());
			}
		} else if (!scaricatoOnline) {
			// No topic list could be built from the cached file, so fetch the data online once.
			// On success refreshContent sorts again by the current order.
			this.refreshContent();
		}
		// The progress dialog from getFile is dismissed on every path, including the online retry.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Returns a topic or poster parser for the query. An empty query gives all topics, or all
	 * posters of idTipo. A non-empty query walks each topic, collects the ids of matching topics
	 * or posters, and returns a parser restricted to those ids. On any exception it reports the
	 * error and returns an unfiltered parser over all topics, whichever tipo was asked.
	 */
	private WauXMLDomParser createParser(int tipo, String daCercare) {
		WauXMLDomParser toReturn = null;

		try {
			// Built only once per parsed document. The type filter is applied again below on every
			// call.
			if (topicsParser == null) {
				Node father = domParser.getTagWithName("Topic");
				NodeList topics = father.getChildNodes();

				if (idTipo != null && !"".equals(idTipo)) {
					topicsParser = new WauXMLDomParser(topics, null,
							"_LISTA_TIPI", idTipo);
					topicsParser.setFilteredItems(null);
					topicsParser.filterIn(",");
				} else {
					topicsParser = new WauXMLDomParser(topics, null, null,
							(String) null);
					topicsParser.setFilteredItems(null);
				}
			}

			// An earlier TOPIC_INT search overwrote the filtered items at the end of this method,
			// so the base filter is reset and reapplied before each use.
			if (idTipo != null && !"".equals(idTipo)) {
				topicsParser.setFilteredItems(null);
				topicsParser.filterIn(",");
			} else {
				topicsParser.setFilteredItems(null);
			}

			// Both sides are uppercased, so matching ignores case. The query is also HTML-escaped,
			// e.g. "r&d" becomes "R&amp;D" before comparison.
			String testo = StringEscapeUtils.escapeHtml4(daCercare
					.toUpperCase());

			// An empty query returns before the per-topic walk, so eposterParser stays empty until
			// a real search.
			if ("".equals(testo)) {
				switch (tipo) {
				case TOPIC_INT:
					toReturn = topicsParser;
					break;
				case POSTER_INT:
					NodeList relazioni = domParser.getTagWithName("Poster")
							.getChildNodes();
					if (idTipo != null && !"".equals(idTipo)) {
						toReturn = new WauXMLDomParser(relazioni, null,
								"_ID_TIPO", idTipo);
					} else {
						toReturn = new WauXMLDomParser(relazioni, null, null,
								(String) null);
					}
					break;
				default:
					break;
				}
				return toReturn;
			}

			ArrayList<String> filteredItems = new ArrayList<String>();

			// Walks only topics that pass the base type filter, by filtered index.
			for (int i = 0; i < topicsParser.getItemsLength(); i++) {
				Node topic = topicsParser.getItem(topicsParser
						.getItemIdByFilteredIndex(i));
				String idTopic = topicsParser.getChildWithName(topic,
						"_ID_TOPIC_EPOSTER").getTextContent();

				// cercare per topic aggiungere in filteredItems id del topic
				// cercare per altro settare il filter in tmpPosterParser e
				// scorrere tra quelli filtrati e aggiungere in filteredItems
				// id_poster e trasmettere a WauXMLAdapter
				WauXMLDomParser tmpPosterParser = eposterParser.get(idTopic);
				// Each topic's poster parser is created once per document and reused on later
				// searches.
				if (tmpPosterParser == null) {
					NodeList relazioni = domParser.getTagWithName("Poster")
							.getChildNodes();
					tmpPosterParser = new WauXMLDomParser(relazioni, null,
							"_ID_TOPIC", idTopic);
					eposterParser.put(idTopic, tmpPosterParser);
				}
				// Restores the topic filter of this cached parser before it is read.
				tmpPosterParser.setFilteredItems(null);
				tmpPosterParser.filter();

				// search in topics
				String titolo = topicsParser
						.getChildWithName(topic, "_TITOLO_TOPIC")
						.getTextContent().toUpperCase();

				Node n = topicsParser
						.getChildWithName(topic, "_LISTA_TIPI");
				String[] tipiGiusti = null;
				if (n != null) {
					tipiGiusti = n.getTextContent().split(",");
				}

				// With no idTipo every topic passes. With idTipo "2", _LISTA_TIPI "1,2,5" passes
				// but "12" does not, because whole comma-separated entries are compared.
				boolean tipoTopicOk;
				if (idTipo != null && !"".equals(idTipo)) {
					if (tipiGiusti != null
							&& Arrays.asList(tipiGiusti).contains(idTipo)) {
						tipoTopicOk = true;
					} else {
						tipoTopicOk = false;
					}
				} else {
					tipoTopicOk = true;
				}
				// If the topic title matches, TOPIC_INT adds the topic id, and POSTER_INT adds
				// every poster of that topic whose type fits.
				if (Searcher.ignoreSpecialChar(titolo).contains(
						Searcher.ignoreSpecialChar(testo))
						&& tipoTopicOk) {
					switch (tipo) {
					case TOPIC_INT:
						filteredItems.add(idTopic);
						break;
					case POSTER_INT:
						for (int j = 0; j < tmpPosterParser.getItemsLength(); j++) {
							Node node = tmpPosterParser
									.getItem(tmpPosterParser
											.getItemIdByFilteredIndex(j));
							String posterTopicId = tmpPosterParser
									.getChildWithName(node, "_ID_TOPIC")
									.getTextContent();
							Node tipoNode = tmpPosterParser.getChildWithName(
									node, "_ID_TIPO");
							boolean tipoOk;
							// With idTipo set, a poster lacking _ID_TIPO is rejected. Without
							// idTipo, every poster passes.
							if (idTipo == null || "".equals(idTipo)) {
								tipoOk = true;
							} else {
								tipoOk = false;
							}
							if (tipoNode != null && !tipoOk) {
								tipoOk = idTipo.equals(tipoNode
										.getTextContent());
							}
							if (posterTopicId.equals(idTopic) && tipoOk) {
								filteredItems.add(tmpPosterParser
										.getChildWithName(node, "_ID_EPOSTER")
										.getTextContent());
							}
						}
						break;
					default:
						break;
					}
				} else if (tipoTopicOk) {
					// If the title does not match, the topic or poster is still included when a
					// poster's title, author, other authors or keywords contain the query.
					search: for (int j = 0; j < tmpPosterParser
							.getItemsLength(); j++) {
						Node poster = tmpPosterParser
								.getItem(tmpPosterParser
										.getItemIdByFilteredIndex(j));
						Node tipoNode = tmpPosterParser.getChildWithName(
								poster, "_ID_TIPO");
						boolean tipoOk;
						if (idTipo == null || "".equals(idTipo)) {
							tipoOk = true;
						} else {
							tipoOk = false;
						}
						if (tipoNode != null && !tipoOk) {
							tipoOk = idTipo.equals(tipoNode.getTextContent());
						}
						if (tipoOk) {
							String titoloPoster = null;
							String autore = null;
							String altriAutori = null;
							String paroleChiave = null;
							// A missing field is treated as empty text, so the other fields are
							// still checked.
							try {
								titoloPoster = tmpPosterParser
										.getChildWithName(poster,
												"_TITOLO_EPOSTER")
										.getTextContent().toUpperCase();

							} catch (Exception e) {
								titoloPoster = "";
							}
							try {
								autore = tmpPosterParser
										.getChildWithName(poster, "_AUTORE")
										.getTextContent().toUpperCase();
							} catch (Exception e) {
								autore = "";
							}
							try {
								altriAutori = tmpPosterParser
										.getChildWithName(poster,
												"_ALTRI_AUTORI")
										.getTextContent().toUpperCase();
							} catch (Exception e) {
								altriAutori = "";
							}
							try {
								paroleChiave = tmpPosterParser
										.getChildWithName(poster,
												"_PAROLE_CHIAVE")
										.getTextContent().toUpperCase();
							} catch (Exception e) {
								paroleChiave = "";
							}

							// search in posters
							if (Searcher.ignoreSpecialChar(titoloPoster)
									.contains(Searcher.ignoreSpecialChar(testo))
									|| Searcher.ignoreSpecialChar(autore)
											.contains(
													Searcher.ignoreSpecialChar(testo))
									|| Searcher
											.ignoreSpecialChar(altriAutori)
											.contains(
													Searcher.ignoreSpecialChar(testo))
									|| Searcher
											.ignoreSpecialChar(paroleChiave)
											.contains(
													Searcher.ignoreSpecialChar(testo))) {
								switch (tipo) {
								case TOPIC_INT:
									filteredItems.add(idTopic);
									break;
								case POSTER_INT:
									filteredItems.add(tmpPosterParser
											.getChildWithName(poster,
													"_ID_EPOSTER")
											.getTextContent());
									break;
								default:
									break;
								}
								// For topics, one matching poster is enough, and breaking out adds
								// the topic id only once.
								if (tipo == TOPIC_INT) {
									break search;
								}
							}
						}
					}
				}
			}

			switch (tipo) {
			case TOPIC_INT:
				// Leaves the search result on the shared topicsParser; the next call resets it at
				// the base-filter step above.
				topicsParser.setFilteredItems(filteredItems);
				toReturn = topicsParser;
				break;
			case POSTER_INT:
				NodeList relazioni = domParser.getTagWithName("Poster")
						.getChildNodes();
				// Builds a parser over all posters, then restricts it to the collected _ID_EPOSTER
				// values.
				toReturn = new WauXMLDomParser(relazioni, null, null,
						(String) null);
				toReturn.setFilteredItems(filteredItems);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// Reports the failure and falls back to a parser over every topic, ignoring both query
			// and type.
			ContainerActivity.handleException(e);

			try {
				NodeList topics = domParser.getTagWithName("Topic")
						.getChildNodes();
				toReturn = new WauXMLDomParser(topics, null, null,
						(String) null);
			} catch (Exception e1) {
				ContainerActivity.handleException(e1);
			}
		}
		return toReturn;

	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu, menu);

		if (prefs == null) {
			prefs = getActivity().getSharedPreferences(
					"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		}
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG"
				+ idEvento, "");
		MenuItem twitter = menu.findItem(R.id.btn_twitter);
		if (!"".equals(hashtag) && hashtag != null) {
			twitter.setVisible(true);
			twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://twitter.com/hashtag/" + hashtag));
					EposterTopicsFragment.this.startActivity(intent);
					return false;
				}
			});
		} else {
			twitter.setVisible(false);
		}

		// The submenu id 4 is above 1, so selecting the submenu itself leaves ordineCorrente
		// unchanged in onOptionsItemSelected.
		SubMenu submenu = menu.addSubMenu(Menu.NONE, 4, Menu.NONE, "prova");

		Drawable sortDrawable = getResources().getDrawable(R.drawable.sortby);
		sortDrawable.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
		submenu.getItem().setIcon(sortDrawable);

		submenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// The item ids equal TOPIC_INT and POSTER_INT, which is how onOptionsItemSelected maps a
		// choice to an order.
		submenu.add(
				0,
				TOPIC_INT,
				0,
				getResources().getString(R.string.ordinare) + " "
						+ getResources().getString(R.string.topic));

		submenu.add(
				0,
				POSTER_INT,
				0,
				getResources().getString(R.string.ordinare) + " "
						+ getResources().getString(R.string.autore));

		SearchView search = (SearchView) menu.findItem(R.id.action_search)
				.getActionView();

		ArrayList<TextView> tvs = ProgrammaFragment.findChildrenByClass(search,
				TextView.class);
		for (TextView tv : tvs) {
			tv.setTextColor(verdone);
		}

		Drawable searchDrawable = getResources().getDrawable(
				android.R.drawable.ic_menu_search);
		searchDrawable.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
		menu.findItem(R.id.action_search).setIcon(searchDrawable);

		// A large maximum width lets the expanded search field use the whole action bar.
		search.setMaxWidth(5000);
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {

				// Collapses the field first, then filters the list in the current order.
				menu.findItem(R.id.action_search).collapseActionView();
				switch (ordineCorrente) {
				case TOPIC_INT:
					ordinaPerSala(query);
					break;
				case POSTER_INT:
					ordinaPerAutore(query);
					break;
				default:
					break;
				}

				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// No live filtering; only a submitted query changes the list.
				return false;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();

		// Only ids 0 and 1 are sort choices; other items leave the order as it is.
		if (item_id <= 1) {
			ordineCorrente = item_id;
		}

		switch (item_id) {
		case TOPIC_INT:
			ordinaPerSala("");
			break;
		case POSTER_INT:
			ordinaPerAutore("");
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The visible label serves as the author name when the row node has no _AUTORE child.
		CharSequence elemento = ((TextView) v.findViewById(R.id.titolo_sessione))
				.getText();

		WauXMLAdapter wxa = (WauXMLAdapter) getListAdapter();
		WauXMLDomParser parser = wxa.getParser();

		Bundle extras = new Bundle();
		EposterListaFragment newFrag = new EposterListaFragment();

		ArrayList<String> filterField = new ArrayList<String>();
		ArrayList<String> filterValue = new ArrayList<String>();

		Node elementoNode = (Node) wxa.getItem(position);
		if (elementoNode != null) {
			Node contenutoNode = null;
			switch (ordineCorrente) {
			// For a topic row, passes room, title and date as extras, and filters posters by that
			// topic id and, if set, by idTipo.
			case TOPIC_INT:
				contenutoNode = parser.getChildWithName(elementoNode,
						"_V_NOME_SALA");
				if (contenutoNode != null) {
					extras.putString("sala", contenutoNode.getTextContent());
				}
				contenutoNode = parser.getChildWithName(elementoNode,
						"_TITOLO_TOPIC");
				if (contenutoNode != null) {
					extras.putString("titolo", contenutoNode.getTextContent());
				}
				contenutoNode = parser.getChildWithName(elementoNode,
						"_D_DISCUSSIONE");
				if (contenutoNode != null) {
					extras.putString("data", contenutoNode.getTextContent());
				}
				contenutoNode = parser.getChildWithName(elementoNode,
						"_ID_TOPIC_EPOSTER");
				if (contenutoNode != null) {
					String idTopic = contenutoNode.getTextContent();
					filterField.add("_ID_TOPIC");
					filterValue.add(idTopic);
				}
				if (idTipo != null && !"".equals(idTipo)) {
					filterField.add("_ID_TIPO");
					filterValue.add(idTipo);
				}
				break;
			case POSTER_INT:
				// For an author row, filters posters by the exact author name and, if set, by
				// idTipo.
				Node nomeNode = parser.getChildWithName(
						(Node) wxa.getItem(position), "_AUTORE");
				String nomeAutore;
				if (nomeNode != null) {
					nomeAutore = nomeNode.getTextContent();
				} else {
					nomeAutore = elemento.toString();
				}
				extras.putString("titolo", nomeAutore);
				filterField.add("_AUTORE");
				filterValue.add(nomeAutore);
				if (idTipo != null && !"".equals(idTipo)) {
					filterField.add("_ID_TIPO");
					filterValue.add(idTipo);
				}
				break;
			default:
				break;
			}
		}

		// Builds a new parser on all Poster children of the current document, filtered by the
		// lists above.
		NodeList posters = domParser.getTagWithName("Poster").getChildNodes();
		try {
			newFrag.setDomParser(new WauXMLDomParser(posters, null, filterField,
					filterValue));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		newFrag.setArguments(extras);
		// The host receives the new fragment through mCallback and shows it.
		mCallback.onFragmentItemSelected(newFrag, getId(), null);
	}
}
