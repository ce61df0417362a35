/*
 * Shows found items or the user's favourites as one list and opens a detail screen for the row
 * tapped. onCreate reads the lists from the arguments. On each resume, favourites mode replaces
 * notes, sessions and relations with fresh agenda data. onResume then builds a TrovatiAdapter over
 * all six lists and switches between the list and the empty message. In favourites mode the action
 * bar gets a tinted share button whose handler turns notes, sessions and relations into a mail.
 * The data-change listener is registered in onResume and removed in onPause, and a change to the
 * PROGRAMMA_CARTACEO section rebuilds the adapter from the lists already held.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** Serve per visualizzare in una unica lista (con riga diversa per ogni tipo di elemento) le sessioni, le note, le relazioni, le persone, i tag e le sale
 * passati per argomento nel bundle args (sessioni, note, relazioni, persone, sale, tags, isPreferiti).
 * Se isPreferiti e' true, sessioni, note e relazioni vengono ricaricate dall'agenda e possono essere condivise.**/
public class TrovatiListFragment extends SectionFragment implements
		SezioneCambiataListener {
	/**
	 * Lists taken from the arguments bundle; getSerializable gives null for a missing key, and
	 * only note is replaced by an empty list in that case.
	 */
	private ArrayList<SaleBean> sale;
	private ArrayList<PersoneBean> persone;
	private ArrayList<SessioniBean> sessioni, note;
	private ArrayList<TagBean> tags;
	private ArrayList<RelazioniBean> relazioni;
	private Boolean isPreferiti;
	/**
	 * Non-null once the share menu has been inflated, which stops a second inflation; onPause
	 * clears and resets it so the menu is built again.
	 */
	private Menu myMenu;
	private String tagProva=null;


	public TrovatiListFragment() {
	}

	public void setTagProva(String tag){
		tagProva=tag;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same arguments bundle is read again later for "messaggio_errore" and "tag1".
		Bundle args = getArguments();
		sessioni = (ArrayList<SessioniBean>) args.getSerializable("sessioni");
		note = (ArrayList<SessioniBean>) args.getSerializable("note");
		if (note == null)
			note = new ArrayList<SessioniBean>();
		relazioni = (ArrayList<RelazioniBean>) args
				.getSerializable("relazioni");
		persone = (ArrayList<PersoneBean>) args.getSerializable("persone");
		sale = (ArrayList<SaleBean>) args.getSerializable("sale");
		tags = (ArrayList<TagBean>) args.getSerializable("tags");
		// Defaults to false when the key is absent, so the share menu and the agenda reload stay
		// off.
		isPreferiti = args.getBoolean("isPreferiti", false);
		// Without this call onCreateOptionsMenu would not be invoked for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The share button is added only in favourites mode and only when the notes, sessions and
		// relations currently held total at least one item.
		if (isPreferiti)
			if (sessioni.size() + relazioni.size() + note.size() > 0)
				if (myMenu == null) {
                    SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                    String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
                    // The multi-event id is stored under event number "0", so preference keys
                    // built from idEvento use "0" in that case; the other methods below repeat
                    // this mapping.
                    if("appMULTI".equals(idEvento))
                        idEvento= "0";

                    // The tint colour falls back in two steps: first the event's PRINCIPALE key,
                    // then PRINCIPALEappMULTI, then the platform light background colour. For
                    // example, with ID_EVENTO "appMULTI" the first key read is PRINCIPALE0.
                    int coloreP = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento,prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",getResources().getColor(android.R.color.background_light)));
					// inflate the menu
					inflater.inflate(R.menu.actionbar_menu_share, menu);
					// The inflated menu also holds a twitter item, which is hidden so only the
					// share item shows.
					MenuItem m = menu.findItem(R.id.btn_twitter);
					m.setVisible(false);
					MenuItem s = menu.findItem(R.id.menu_item_share);

					Drawable mShareIcon = getResources().getDrawable(R.drawable.share);
					// MULTIPLY multiplies the icon pixels by the event colour, so white parts take
					// the colour fully.
					mShareIcon.setColorFilter(coloreP, PorterDuff.Mode.MULTIPLY);
					s.setIcon(mShareIcon);
					myMenu = menu;
				}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		int id = menuitem.getItemId();
        SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        if("appMULTI".equals(idEvento))
            idEvento= "0";
		// Any other item, or share outside favourites mode, goes to the superclass.
		if (id == R.id.menu_item_share && isPreferiti) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/html");
            // The stored title may contain HTML; fromHtml followed by toString turns it into plain
            // text for the mail subject.
            String titoloEvento=Html.fromHtml(prefs.getString("com.pellaTia.apptc20.titoloEvento"+((idEvento==null||"appMULTI".equals(idEvento)) ? "0" : idEvento),"")).toString();
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					getResources().getString(R.string.oggetto_mail_agenda)
							+ " " + titoloEvento);
			// Output uses the device's date and time formats, while formato_data only parses the
			// stored strings.
			DateFormat date = android.text.format.DateFormat
					.getDateFormat(getActivity());
			DateFormat time = android.text.format.DateFormat
					.getTimeFormat(getActivity());
			// Stored times must match this pattern, for example "25/03/2014 09:30:00"; an entry
			// whose string fails to parse is left out of the mail.
			SimpleDateFormat formato_data = new SimpleDateFormat(
					"dd/MM/yyyy HH:mm:ss");
			StringBuilder sb = new StringBuilder();
			sb.append("<html><head></head><body>");
			// Sections follow a fixed order of notes, sessions, then relations. Each is written
			// only when non-empty and ends with <hr/>.
			if (note.size() > 0) {
				sb.append("<h1>"
						+ getActivity().getResources().getString(R.string.note)
						+ "</h1><br>");
				for (SessioniBean nota : note) {
					// Each note paragraph shows the note text and then the title of its session.
					sb.append("<p>"
                            + nota.get_NOTE()
                            + "<br> "
                            + getActivity().getResources().getString(
                            R.string.sessione_mail) + ": "
                            + nota.get_TITOLO() + "</p>");
		}
		sb.append("<hr/>");
	}
	if (sessioni.size() > 0) {
		sb.append("<h1>"
                + getActivity().getResources().getString(
                R.string.sessioni_preferite) + "</h1><br>");
		for (SessioniBean sessione : sessioni) {
											Date data;
			try {
				data = formato_data.parse(sessione
						.get_D_ORA_INIZIO());
				// Each line reads "date - time - room", with the session title below it.
				sb.append("<p>" + date.format(data) + " - "
						+ time.format(data) + " - "
                        + sessione.get_V_NOME_SALA() + "<br>"
                        + sessione.get_TITOLO() + "</p>");
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
		sb.append("<hr/>");
	}
	if (relazioni.size() > 0) {
		// One database handle is fetched per share and reused for each relation's session lookup.
		TCDBHelper db = TCDBHelper.getInstance((getActivity()));
		sb.append("<h1>"
                + getActivity().getResources().getString(
                R.string.relazioni_preferite) + "</h1><br>");
		for (RelazioniBean relazione : relazioni) {
											SessioniBean session = new SessioniBean();
			session.set_ID_EVENTO(relazione.get_ID_EVENTO());
			session.set_ID_SESSIONE(relazione.get_ID_SESSIONE());
            // Only the first matching session is used, and only for its room name; with none the
            // bean keeps only the ids set above.
            ArrayList<BeanInterface> listaSessione = db.getDatas(session);
            if (listaSessione != null && listaSessione.size() > 0)
                session = (SessioniBean) listaSessione.get(0);
			Date data;
			try {
				data = formato_data.parse(relazione
						.get_D_ORA_RELAZIONE());
				sb.append("<p>" + date.format(data) + " - "
						+ time.format(data) + " - "
						+ session.get_V_NOME_SALA() + "<br>"
                        + relazione.get_TITOLO() + "</p>");
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
		sb.append("<hr/>");
	}
	// Two bodies are sent. EXTRA_TEXT is the markup with each <hr/> swapped for a dashed line,
	// then flattened to plain text by Html.fromHtml. EXTRA_HTML_TEXT keeps the raw markup.
	sb.append("</body></html>");
	String html = sb.toString();
	emailIntent
			.putExtra(
					android.content.Intent.EXTRA_TEXT,
                            Html.fromHtml(
                                    html.replace(
                                            "<hr/>",
                                            "<br>-----------------------------<br>"))
                                    .toString());
	emailIntent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, html);
	try {
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	} catch (ActivityNotFoundException ex) {
		// nessuna app disponibile per l'invio: si ignora
	}
	// Returning true marks the share click as handled.
	return true;
} else
	return super.onOptionsItemSelected(menuitem);
                        }

@Override
public void onResume() {
	super.onResume();
	TextView testoVuoto;
	// In favourites mode the three agenda lists are reloaded on every resume, so the list reflects
	// the current agenda; persons, tags and rooms always come from the arguments.
	if (isPreferiti) {
        SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        if("appMULTI".equals(idEvento))
            idEvento= "0";

		// Notes are fetched for the current event id, while sessions and relations are fetched
		// with the activity alone.
		note = MenuProgrammaFragment.AgendaGetter
				.getListSessioniNote(
                        getActivity(),
                        idEvento);
		sessioni = MenuProgrammaFragment.AgendaGetter
				.getListSessioni(getActivity());
		relazioni = MenuProgrammaFragment.AgendaGetter
				.getListRelazioni(getActivity());
	}
	TrovatiAdapter adapter = new TrovatiAdapter(getActivity(), isPreferiti,
			note, sessioni, relazioni, persone, tags, sale);
	// With no rows, the "messaggio_errore" argument is shown (empty text if absent) and the list
	// is hidden.
	if (adapter.getCount() == 0) {
		testoVuoto = (TextView) getView().findViewById(R.id.txt_lista_vuota);
		testoVuoto.setVisibility(View.VISIBLE);
		testoVuoto.setText(getArguments().getString("messaggio_errore", ""));
		getListView().setVisibility(View.GONE);
	} else {
		testoVuoto = (TextView) getView().findViewById(R.id.txt_lista_vuota);
		testoVuoto.setVisibility(View.GONE);
		getListView().setVisibility(View.VISIBLE);
	}
	setListAdapter(adapter);
	// On devices whose deviceName resource is not "PHONE", the first row is clicked in code, so
	// onListItemClick opens its detail at once.
	if (adapter.getCount() > 0)
		if (!"PHONE"
				.equals(getResources().getString(R.string.deviceName))) {
			ListView lista = getListView();
			lista.performItemClick(lista, 0,
					lista.getItemIdAtPosition(0));
		}
	// Registered on every resume and removed in onPause, so notifications reach this fragment only
	// while it is resumed.
	CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(
			this);
}

@Override
public void onListItemClick(ListView l, View v, int position, long id) {
	Fragment newFrag = null;
	super.onListItemClick(l, v, position, id);
	// il tag della riga ha la forma "<tipo> <id>"
	String tag = (String) v.getTag();
	Bundle args;
	SessioniBean sessione;
	RelazioniBean relazione;
    SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
    String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
    if("appMULTI".equals(idEvento))
        idEvento= "0";
	if (tag != null) {
		args = new Bundle();
		// A relation is looked up by event and id, and then its session is looked up for title,
		// room and date. If either lookup finds nothing, that bean keeps only the ids set here.
		if (tag.startsWith("relazioni")) {
			newFrag = new RelazioneDettaglioFragment();
			String idRel = tag.split(" ")[1];
			relazione = new RelazioniBean();
			relazione.set_ID_EVENTO(idEvento);
			relazione.set_ID_RELAZIONE(idRel);
            ArrayList<BeanInterface> list = TCDBHelper.getInstance(
                    getActivity()).getDatas(relazione);
			if (list != null && list.size() > 0)
				relazione = (RelazioniBean) list.get(0);
			sessione = new SessioniBean();
			sessione.set_ID_EVENTO(idEvento);
			sessione.set_ID_SESSIONE(relazione.get_ID_SESSIONE());
            ArrayList<BeanInterface> listaSessione = TCDBHelper
                    .getInstance(getActivity()).getDatas(
                            sessione);
			if (listaSessione != null && listaSessione.size() > 0)
				sessione = (SessioniBean) listaSessione.get(0);
			args.putString("idRelazione", idRel);
			args.putString("titolo_sessione", sessione.get_TITOLO());
			args.putString("sala", sessione.get_V_NOME_SALA());
			args.putString("data", sessione.get_D_SESSIONE());
		} else if (tag.startsWith("sessioni")) {
			String idSessione = tag.split(" ")[1];
			newFrag = new SessioneDettaglioFragment();
			args.putString("sessione", idSessione);
		} else if (tag.startsWith("persone")) {
			String idPersona = tag.split(" ")[1];
			newFrag = new DettaglioPersonaFragment();
			args.putString("tag1", getArguments().getString(
					"tag1"));
			args.putString("idPersona", idPersona);
		} else if (tag.startsWith("tag")) {
			String idTag = tag.split(" ")[1];
			newFrag = new ListaSessioniFragment();
			args.putString("tag1", this.getArguments()
					.getString("tag1"));
			args.putString("tag2", idTag);
		} else if (tag.startsWith("sale")) {
			String idSala = tag.split(" ")[1];
			newFrag = new ListaSessioniFragment();
			args.putString("tag1", this.getArguments()
					.getString("tag1"));
			// The filter array passes null in its first slot and the room id in its second.
			args.putStringArray("filtro", new String[] { null, idSala });
		}
		// A tag with an unknown prefix leaves newFrag null, so nothing opens.
		if (newFrag != null) {
			newFrag.setArguments(args);
			// The new fragment is handed to the host callback together with this fragment's id.
			mCallback.onFragmentItemSelected(newFrag, getId(),null);
		}
	}
}

@Override
public void onSezioneCambiata(Sezione.TipoSezione tipo) {
	// Only a PROGRAMMA_CARTACEO change acts. The adapter is replaced through runOnUiThread so it
	// is set on the main thread whichever thread delivers the notice. Unlike onResume, it neither
	// reloads the lists nor switches the empty message.
	if (tipo == Sezione.TipoSezione.PROGRAMMA_CARTACEO)
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				TrovatiAdapter adapter = new TrovatiAdapter(
						getActivity(), isPreferiti,
						note, sessioni, relazioni, persone, tags, sale);
				setListAdapter(adapter);
			}
		});

}

@Override
public void onPause() {
	super.onPause();
	// Matches the registration in onResume.
	CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(
			this);
	// The menu is emptied on pause, and made again when the screen comes back.
	if (myMenu != null)
		myMenu.clear();
	myMenu = null;
}


}
