/*
 * Shows and sends the chat with one contact. onResume starts the aggiorna loop and onPause stops
 * it. Each round, carica downloads RICEVI_MESSAGGI and merges it into the GestoreMessaggi store,
 * which is shared because its map is static. It then rebuilds the list from the contact's messages
 * and sends LETTO_MESSAGGIO when the count of his messages changes. invia sends INVIA_MESSAGGIO.
 * On success it clears the field, records the contact in the preferences and reloads.
 */
package com.pellaTia.apptc20.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpInsertTask;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A conversation with the contact in the argument mailDestinatario (named nome): the messages
 * from RICEVI_MESSAGGI, read again every 15 s while shown, marked read (LETTO_MESSAGGIO) when new
 * ones arrive, and a field to send one (INVIA_MESSAGGIO).
 */
public class MessaggiFragment extends BasicFragment {

	private static final long INTERVALLO = 15000;
	private String mailAltro;
	private String nome;
	private ListView lista;
	private EditText testo;
	/**
	 * Count of the contact's messages at the last load. It starts at -1 so the first load always
	 * sends LETTO_MESSAGGIO. For example, 3 messages on the first load gives 3 != -1, so one mark
	 * is sent. Later loads with 3 send nothing, and a 4th message sends one again.
	 */
	private int ricevuti = -1;
	private final Handler handler = new Handler();
	/**
	 * Reposts itself after starting each load, so it runs until onPause removes it. carica is
	 * asynchronous, so the next round comes 15 s after the request starts, not after its reply.
	 */
	private final Runnable aggiorna = new Runnable() {
		@Override
		public void run() {
			carica();
			handler.postDelayed(this, INTERVALLO);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mailAltro = getArguments().getString("mailDestinatario");
		// Without a "nome" argument the contact is titled by his mail.
		nome = getArguments().getString("nome", mailAltro);
		View view = inflater.inflate(R.layout.chat_messaggi, container, false);
		lista = (ListView) view.findViewById(R.id.chat_lista);
		testo = (EditText) view.findViewById(R.id.chat_testo);
		view.findViewById(R.id.chat_invia).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invia();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle(Html.fromHtml(nome));
		handler.post(aggiorna);
	}

	@Override
	public void onPause() {
		super.onPause();
		// This only stops future rounds. A request already started still returns, which is why
		// onPostExecute checks getActivity.
		handler.removeCallbacks(aggiorna);
	}

	private void carica() {
		new OnlineFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// Nothing downloaded, or the fragment is no longer attached.
				if (result == null || getActivity() == null) {
					return;
				}
				GestoreMessaggi gestore = GestoreMessaggi.getNewInstance(getActivity());
				try {
					gestore.aggiungi(result);
				} catch (Exception e) {
					// If parsing fails, the list is still built from the messages stored before.
					ContainerActivity.handleException(e);
				}
				ArrayList<CharSequence> righe = new ArrayList<CharSequence>();
				int daLui = 0;
				for (String[] m : gestore.getConversazione(mailAltro)) {
					// m[0] is the sender. Any other message in this conversation was sent by the
					// user and is labelled chat_io.
					boolean suo = mailAltro.equalsIgnoreCase(m[0]);
					daLui += suo ? 1 : 0;
					righe.add(Html.fromHtml("<b>" + (suo ? nome : getString(R.string.chat_io)) + "</b>: " + m[2]));
				}
				lista.setAdapter(new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_1, righe));
				if (daLui != ricevuti) {
					ricevuti = daLui;
					// No callback is given, so the reply to the read mark is ignored and shows no
					// toast.
					invia(new XmlUrlCreator(getActivity()).getRemoteUrl("LETTO_MESSAGGIO") + "&_EMAIL=" + Uri.encode(mailAltro), null);
				}
			}
		}.execute("RICEVI_MESSAGGI");
	}

	private void invia() {
		final String messaggio = testo.getText().toString().trim();
		// Blank or whitespace-only text is not sent.
		if (messaggio.length() == 0) {
			return;
		}
		invia(new XmlUrlCreator(getActivity()).getRemoteUrl("INVIA_MESSAGGIO") + "&_EMAIL_DESTINATARIO="
				+ Uri.encode(mailAltro) + "&_TESTO=" + Uri.encode(messaggio), new Runnable() {
			@Override
			public void run() {
				testo.setText("");
				// the contacts' second tab lists those written to
				SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
				// Copied, because the set SharedPreferences returns is not to be modified.
				Set<String> contattati = new HashSet<String>(prefs.getStringSet("com.pellaTia.apptc20.CONTATTATI", new HashSet<String>()));
				contattati.add(mailAltro);
				prefs.edit().putStringSet("com.pellaTia.apptc20.CONTATTATI", contattati).commit();
				// Reloads at once so the sent message shows without waiting for the next round.
				carica();
			}
		});
	}

	/**
	 * Sends url; on success runs dopo (if any), otherwise a toast when dopo is given.
	 */
	private void invia(String url, final Runnable dopo) {
		new HttpInsertTask(getActivity()) {
			@Override
			public void checkRisultato(String risultato) {
				// Without dopo the outcome is ignored.
				if (dopo == null || getActivity() == null) {
					return;
				}
				// A null reply or the literal "error" counts as failure.
				if (risultato != null && !"error".equals(risultato)) {
					dopo.run();
				} else {
					Toast.makeText(context, R.string.chat_errore, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(url);
	}
}
