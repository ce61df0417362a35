/*
 * Shows an exhibitor's floor plan as a zoomable image with a marker and a balloon, and opens the
 * exhibitor's content when the balloon is tapped. onCreateView lists the non-empty label/value
 * pairs from the campi argument above the image. caricaPlanimetria then has FileFinder resolve the
 * plan file. Its onPostExecute decodes the file, paints a dot for each neighbour coordinate with
 * disegnaVicini, places the marker and wires the balloon to apriScheda. The schedeList set by the
 * caller and the schedaAperta flag, cleared in onResume, decide what the balloon opens and keep it
 * from opening twice.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.touchimage.TouchImageView;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Planimetria (files/<evento>/planimetria_<planimetria>, scaricata da "URL") con il marcatore
 * dell'espositore in (centerX, centerY) e un pallino per ogni vicino di categoria (coordX,
 * coordY). Il fumetto apre la scheda, la libreria di schede o la descrizione-link.
 */
public class PlanFragment extends Fragment {

	/**
	 * While this is null, apriScheda returns at once and the balloon opens nothing.
	 */
	private NodeList schedeList;
	protected OnRowSelectedListener mCallback;
	/**
	 * Set once apriScheda has opened something, so the repeated balloon events open it only once;
	 * onResume clears it so a return to this screen can open it again.
	 */
	private boolean schedaAperta = false;

	public void setSchedeList(NodeList schedeList) {
		this.schedeList = schedeList;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// apriScheda hands fragments to the host, so the host must implement
			// OnRowSelectedListener; otherwise attaching fails at once with a message naming the
			// activity.
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.plan_layout, container, false);
		Bundle args = getArguments();
		@SuppressWarnings("unchecked")
		ArrayList<String[]> campi = (ArrayList<String[]>) args.getSerializable("campi");
		StringBuilder testo = new StringBuilder();
		if (campi != null) {
			for (String[] campo : campi) {
				// Each campo is a label and an HTML value; a pair whose value is null or only
				// spaces adds no line.
				if (campo[1] != null && !"".equals(campo[1].trim())) {
					testo.append(campo[0]).append(": ").append(Html.fromHtml(campo[1])).append("\n");
				}
			}
		}
		if (testo.length() > 0) {
			TextView tv = (TextView) view.findViewById(R.id.plan_campi);
			// trim drops the newline after the last line; the view stays hidden when no field had
			// a value.
			tv.setText(testo.toString().trim());
			tv.setVisibility(View.VISIBLE);
		}
		caricaPlanimetria((TouchImageView) view.findViewById(R.id.plan_touchimage), args);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		schedaAperta = false;
	}

	private void caricaPlanimetria(final TouchImageView plan, final Bundle args) {
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// The multi-event id becomes 0 both in the file path and in the colour key.
		if ("appMULTI".equals(idEvento)) idEvento = "0";
		// The colour lookup falls back twice: for event 12 it reads PRINCIPALE12, then
		// PRINCIPALEappMULTI, then the platform's dark background colour.
		final int colore = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_dark)));
		String locale = getActivity().getFilesDir() + File.separator + idEvento + File.separator
				+ "planimetria_" + args.getString("planimetria");
		// The URL argument may hold HTML entities, so it is decoded before being appended to the
		// base address.
		String url = getResources().getString(R.string.indirizzo) + Html.fromHtml(args.getString("URL", "")).toString();
		new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// The result may arrive after the fragment has left its activity; then, or when no
				// file was found, nothing is drawn.
				if (result == null || !isAdded()) return;
				Bitmap bmp = BitmapFactory.decodeFile(result.getAbsolutePath());
				// decodeFile returns null for a file that is not an image, which leaves the plan
				// empty.
				if (bmp == null) return;
				plan.setBitmap(disegnaVicini(bmp, args.getStringArrayList("coordX"), args.getStringArrayList("coordY"), colore));
				try {
					// A missing coordinate makes numero throw on null, and a non-numeric one
					// throws NumberFormatException; either way the plan stays without a marker,
					// title, balloon or click handler.
					plan.setMarcatore(numero(args.getString("centerX")), numero(args.getString("centerY")));
				} catch (RuntimeException e) {
					return; // senza coordinate non c'e' marcatore
				}
				String titolo = args.getString("titolo");
				plan.setDescrizioneMarcatore(titolo == null ? null : Html.fromHtml(titolo).toString());
				plan.setBalloonOpen(true);
				plan.setOnMarkerClick(new TouchImageView.OnMarkerClick() {
					@Override
					public void onMarkerClick(float x, float y) {
					}

					@Override
					public void onBalloonClick(float x, float y) {
						apriScheda();
					}
				});
			}
		}.execute(locale, url);
	}

	/**
	 * Accepts a decimal comma and surrounding spaces, so " 12,5 " gives 12.5f; null or non-numeric
	 * text throws.
	 */
	private static float numero(String s) {
		return Float.parseFloat(s.trim().replace(',', '.'));
	}

	/** Una copia della planimetria con un pallino nel colore principale per ogni coppia di coordinate. */
	private static Bitmap disegnaVicini(Bitmap bmp, ArrayList<String> xs, ArrayList<String> ys, int colore) {
		if (xs == null || ys == null) return bmp;
		// Canvas can only draw on a mutable bitmap and the decoded one may not be, so a mutable
		// copy is made.
		Bitmap copia = bmp.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(copia);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(colore);
		// The radius grows with the plan: a 1500 by 900 image gives 4 + 1500/150 = 14 pixels.
		float raggio = 4 + Math.max(copia.getWidth(), copia.getHeight()) / 150f;
		// Only complete pairs are drawn; extra entries in the longer list are ignored.
		for (int i = 0; i < Math.min(xs.size(), ys.size()); i++) {
			try {
				canvas.drawCircle(numero(xs.get(i)), numero(ys.get(i)), raggio, paint);
			} catch (RuntimeException e) {
				// coordinate mancanti o non numeriche: nessun pallino
			}
		}
		return copia;
	}

	/** Apre quel che il fumetto indica; il tocco arriva a ogni movimento, quindi una volta sola. */
	private void apriScheda() {
		if (schedaAperta || schedeList == null) return;
		ArrayList<Node> schede = new ArrayList<Node>();
		// Only element children count, so text nodes between cards don't make one card look like
		// several.
		for (int i = 0; i < schedeList.getLength(); i++) {
			if (schedeList.item(i).getNodeType() == Node.ELEMENT_NODE) schede.add(schedeList.item(i));
		}
		Bundle args = getArguments();
		String descrizione = args.getString("descrizione");
		String fLinkEsterni = args.getString("fLinkEsterni");
		Fragment frag;
		// Choices are checked in this order. Several cards open the card library with the whole
		// list. Otherwise a descrizione beginning with http, in any case, opens as a link.
		// Otherwise a single card opens its detail. With none of these nothing opens and
		// schedaAperta stays false.
		if (schede.size() > 1) {
			frag = new EspositoriBookCaseFragment();
			((EspositoriBookCaseFragment) frag).setSchedeList(schedeList);
		} else if (descrizione != null && descrizione.toUpperCase().startsWith("HTTP")) {
			// A fLinkEsterni other than 0 hands the link to whatever activity handles ACTION_VIEW;
			// otherwise it opens in a WebPageFragment.
			if (fLinkEsterni != null && !"0".equals(fLinkEsterni)) {
				schedaAperta = true;
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(descrizione)));
				return;
			}
			frag = new WebPageFragment(descrizione, true);
		} else if (schede.size() == 1) {
			frag = new EspositoreDettaglioFragment();
			((EspositoreDettaglioFragment) frag).setSchedaNode(schede.get(0));
			Bundle extras = new Bundle();
			extras.putString("idEspositore", args.getString("idEspositore"));
			extras.putString("fLinkEsterni", fLinkEsterni);
			frag.setArguments(extras);
		} else {
			return;
		}
		schedaAperta = true;
		// The host receives the new fragment together with this fragment's id.
		mCallback.onFragmentItemSelected(frag, getId(), null);
	}
}
