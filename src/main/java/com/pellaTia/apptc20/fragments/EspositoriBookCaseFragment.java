/*
 * Shows a grid of entries taken from a node list that the caller sets before the fragment resumes,
 * with one tile per entry. Each tile shows a cover image, which is downloaded once and then cached
 * by its source path, or the entry's title on the event's background colour. Tapping a tile opens
 * a photo gallery when vediFoto is set. Otherwise it opens the entry as an external link, an
 * in-app web page or a detail fragment, sends an analytics event, and hands that fragment to the
 * host through the OnRowSelectedListener taken in onAttach.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.fotoManager.PhotoGalleryActivity;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import customViews.BookCaseView;

import java.io.File;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EspositoriBookCaseFragment extends Fragment {

	/**
	 * Entry nodes, one per tile; while null, onResume builds no adapter and installs no click
	 * listener.
	 */
	private NodeList schedeList;
	protected OnRowSelectedListener mCallback;

	/**
	 * Maps a cover's source path to its decoded bitmap. A null value records a downloaded file
	 * that could not be decoded, so that tile shows text without downloading again. It is created
	 * only when null, so it is kept across resumes.
	 */
	private HashMap<String, Bitmap> copertine;

	/**
	 * When true, taps open the photo gallery instead of the entry's detail.
	 */
	private boolean vediFoto=false;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.espositori_schede_gridview,
				container, false);
		return view;
	}
	
	

	@Override
	public void onResume() {
		super.onResume();

		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// FILL WITH DATA
		SharedPreferences settings = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// Preference key suffixes use "0" for the multi-event case, so "appMULTI" becomes "0"
		// before building them.
		String idEvento = settings.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		if("appMULTI".equals(idEvento)){
			idEvento="0";
		}

		// Each colour is looked up by the event's key first, then by the appMULTI key, then falls
		// back to the platform light background. For example, with ID_EVENTO "appMULTI" the first
		// key tried is "com.pellaTia.apptc20.SFONDO0".
		final int coloreSfondo =settings.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, settings.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getActivity().getResources().getColor(android.R.color.background_light)));
		final int coloreTesto =settings.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, settings.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getActivity().getResources().getColor(android.R.color.background_light)));
		


		// The grid's adapter and click listener are rebuilt on every resume, but only when entries
		// have been set.
		if (schedeList != null) {
			

			final WauXMLDomParser parser = new WauXMLDomParser(schedeList, null, null, (String) null);
			HashMap<Integer, String> map = new HashMap<Integer, String>();
			// The base adapter binds the title view to each item's "_TITOLO" child.
			map.put(R.id.espositori_scheda_title, "_TITOLO");

			if (copertine == null) {
				copertine=new HashMap<String, Bitmap>();
			}

			WauXMLAdapter ad = new WauXMLAdapter(getActivity(),
					R.layout.espositori_scheda_item_layout, map, parser) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view = super.getView(position, convertView, parent);

					// setta il colore del testo
					TextView tv = (TextView) view.findViewById(R.id.espositori_scheda_title);
					tv.setTextColor(coloreTesto);

					ImageView iv = (ImageView) view
							.findViewById(R.id.espositori_scheda_copertina);
					
					// The position is mapped to the parser's item id and then to its node, so
					// tiles follow the parser's order.
					Node srcNode = parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "Src");
					Node titoloNode = parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)),"_TITOLO");
					
					tv.setText(Html.fromHtml(titoloNode.getTextContent()).toString());
					
					// usa la copertina gia' caricata, altrimenti la scarica. The tag names the cover
					// this tile shows now, as a recycled tile may have a download pending.
					iv.setTag(srcNode != null ? srcNode.getTextContent() : null);
					if (srcNode != null) {
						String urlCopertina = srcNode.getTextContent();

						// containsKey separates a cover never fetched from one fetched but
						// undecodable, whose value is null.
						if (copertine.containsKey(urlCopertina)){
							Bitmap bmp = copertine.get(urlCopertina);
							if (copertine.get(urlCopertina)!=null) {		popolaImmagine(tv, iv, bmp);}
							else {		popolaTesto(coloreSfondo, tv, iv, titoloNode);}

						} else {
							// The task gets a local path (files dir plus cover path) and a remote
							// address (the indirizzo string plus the cover path). A null result
							// caches nothing, so the next getView for that cover tries again.
							new OnlineFinder(getContext()) {
								@Override
								protected void onPostExecute(File result) {
									super.onPostExecute(result);
									if (result != null) {
										Bitmap bmp = BitmapFactory
												.decodeFile(result
														.getAbsolutePath());
										// A null bitmap is cached as well, which stops later
										// retries for that cover.
										copertine.put(urlCopertina, bmp);

										// A recycled tile now showing another entry keeps it; the
										// cover waits in the cache.
										if (!urlCopertina.equals(iv.getTag())) return;
										if (bmp != null) {	popolaImmagine(tv, iv, bmp);} 
										else {	popolaTesto(coloreSfondo, tv, iv, titoloNode);}


									}
								}
							}.execute(getContext().getFilesDir()
									.getAbsolutePath()
									+ File.separator
									+ urlCopertina,
									getActivity()
									.getResources()
									.getString(
											R.string.indirizzo)
											+ Html.fromHtml(urlCopertina));
						}
					} else {
						// An entry with no "Src" child is always shown as text.
						popolaTesto(coloreSfondo, tv, iv, titoloNode);
					}

					return view;
				}

				@Override
				public boolean isEnabled(int position) {
					// An entry whose "_F_SOLO_LOCANDINA" is exactly "1" is disabled. Any other
					// value, or no flag, leaves the base adapter's answer.
					Node soloLocandinaNode = parser.getChildWithName(
							parser.getItem(parser.getItemIdByIndex(position)),  "_F_SOLO_LOCANDINA");
					boolean soloLocandina = false;
					if (soloLocandinaNode != null) {
						soloLocandina = "1".equals(soloLocandinaNode
								.getTextContent());
					}
					return super.isEnabled(position) && !soloLocandina;
				}

				// Both helpers set the visibility of both views, because a recycled tile may still
				// be in the other state.
				public void popolaTesto(final int coloreSfondo, TextView tv,ImageView iv, Node titoloNode) {
					tv.setVisibility(View.VISIBLE);
					tv.setBackgroundColor(coloreSfondo);
					tv.setText(Html.fromHtml(titoloNode.getTextContent()).toString());
					iv.setVisibility(View.GONE);
				}
				public void popolaImmagine(TextView tv, ImageView iv,Bitmap bmp) {
					iv.setVisibility(View.VISIBLE);
					 iv.setImageBitmap(bmp);
					 tv.setVisibility(View.GONE);
				}

			};
			((BookCaseView) getView().findViewById(R.id.espositori_bookcase_view))
			.setAdapter(ad);
			((BookCaseView) getView().findViewById(R.id.espositori_bookcase_view))
			.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentView, View view,
						int position, long itemdId) {
					if (!vediFoto) {
						// The same flag is checked again here, and flagged entries open nothing.
						Node soloLocandinaNode = parser.getChildWithName(
								schedeList.item(position),"_F_SOLO_LOCANDINA");
						boolean soloLocandina = false;
						if (soloLocandinaNode != null) {
							soloLocandina = "1".equals(soloLocandinaNode
									.getTextContent());
						}
						if (!soloLocandina) {
							Node descNode = parser.getChildWithName(schedeList.item(position),
									"_DESCRIZIONE");
							String descrizione = "";
							if (descNode != null) {
								descrizione = descNode.getTextContent();
							}
							String fString = null;
							Node fNode = parser.getChildWithName(schedeList.item(position),
									"_F_LINK_ESTERNI_DESCRIZIONE");
							if (fNode != null) {
								fString = fNode.getTextContent();
							}
							final Fragment new_frag;
							// A description starting with "http", in any letter case, is treated
							// as a link rather than as text.
							if (descrizione.toUpperCase().startsWith("http"
									.toUpperCase())) {
								// A present "_F_LINK_ESTERNI_DESCRIZIONE" other than "0" opens the
								// link outside the app. That path returns before the analytics
								// event and the host callback.
								if (fString != null
										&& ((fString != null && !"0"
												.equals(fString)))) {
									Intent intent = new Intent(
											Intent.ACTION_VIEW, Uri
											.parse(descrizione));
									startActivity(intent);
									return;
								} else {
									// WebPageFragment
									new_frag = new WebPageFragment(
											descrizione, true);
								}
							} else {
								// seleziona il fragment
								new_frag = new EspositoreDettaglioFragment();
								((EspositoreDettaglioFragment) new_frag)
								.setSchedaNode(schedeList
										.item(position));
							}
							// manda l'analytics
							SharedPreferences settings = getActivity()
									.getSharedPreferences(
											"com.pellaTia.apptc20",
											Context.MODE_PRIVATE);
							// The category is the raw event id, defaulting to "". Unlike onResume,
							// "appMULTI" is not mapped to "0" here.
							String idEv = settings.getString(
									"com.pellaTia.apptc20.ID_EVENTO", "");
							String cat = idEv;
							String action = "ESPOSITORE";
							Node schedaNode = parser.getChildWithName(
									schedeList.item(position),
									"_ID_SCHEDA");
							String idScheda = "";
							if (schedaNode != null) {
								idScheda = schedaNode.getTextContent();
							}
							// Tracking failures, including an application that is not a
							// GoogleAnalyticsApp, are passed to handleException so navigation
							// still goes ahead.
							try {
								Tracker t = ((GoogleAnalyticsApp) getActivity()
										.getApplication())
										.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
								t.send(new HitBuilders.EventBuilder()
										.setCategory(cat).setAction(action)
										.setLabel(idScheda).setValue(1)
										.build());
							} catch (Exception e) {
								ContainerActivity.handleException(e);
							}
							// The host receives the new fragment along with this fragment's id.
							mCallback.onFragmentItemSelected(new_frag, getId(), null);
						}
					}else{
						Intent intent = new Intent(getActivity(),PhotoGalleryActivity.class);
						// The gallery id is the text of the entry node's first attribute, sent
						// with type "E".
						String idScheda =schedeList.item(position).getAttributes().item(0).getTextContent();
						intent.putExtra("idRoll", idScheda);
						intent.putExtra("tipo", "E");
						startActivity(intent);
					}
				}
			});
		}

	}

	public NodeList getSchedeList() {
		return schedeList;
	}

	/**
	 * The grid is built from this list on the next onResume, so it must be set before the fragment
	 * resumes.
	 */
	public void setSchedeList(NodeList schedeList) {
		this.schedeList = schedeList;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}



	@Override
	public void onPause() {
		super.onPause();
		
	}

	@Override
	public void onStop() {
		super.onStop();
		
	}



	/**
	 * The argument is unboxed, so it must not be null. It is read on each tap, so a change takes
	 * effect at once.
	 */
	public void setVediFoto(Boolean vedi) {
		vediFoto=vedi;
		
	}

}
