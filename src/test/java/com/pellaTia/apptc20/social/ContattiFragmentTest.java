/*
 * Tests the event chat as seen by two users. chat(mail) sets the user with utente, opens event 101
 * and its CHAT section and returns the shown ContattiFragment. A message sent by one user is
 * checked from the other's side after GestoreMessaggi is cleared, and the status item of the
 * options menu is checked against what was sent to partecipantichat.
 */
package com.pellaTia.apptc20.social;

import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat: contacts, a conversation, the user's status. */
public class ContattiFragmentTest extends ConServer {

	/** The event's chat as that user sees it. */
	private static ContattiFragment chat(String mail) throws InterruptedException {
		// utente comes before apriEvento, so the chat opens as that user.
		utente("101", mail);
		ContainerActivity a = apriEvento("101");
		sezione(a, Sezione.TipoSezione.CHAT);
		return (ContattiFragment) schermo(a);
	}

	@Test
	public void chatMessaggioLettoDallAltro() throws Exception {
		ContattiFragment contatti = chat("laura.bianchi@esempio.it");
		assertEquals(1, contatti.getListAdapter().getCount());
		// A contact row shows the name with a count in parentheses, and the availability on a
		// second line.
		assertEquals("Mario Rossi (1)\nDisponibile", elemento(contatti.getListView(), 0));
		// performItemClick with a null view at position 0 opens the conversation with the first
		// contact.
		contatti.getListView().performItemClick(null, 0, 0);
		finisci();
		MessaggiFragment conversazione = (MessaggiFragment) schermo(contatti.getActivity());
		((EditText) conversazione.getView().findViewById(R.id.chat_testo)).setText("A dopo!");
		conversazione.getView().findViewById(R.id.chat_invia).performClick();
		finisci();
		// the other side, on another device, reads it from the server
		GestoreMessaggi.getNewInstance(contatti.getActivity()).pulisci();
		contatti = chat("mario.rossi@esempio.it");
		assertEquals("Laura Bianchi\nNon disponibile", elemento(contatti.getListView(), 0));
		contatti.getListView().performItemClick(null, 0, 0);
		finisci();
		ListView messaggi = (ListView) schermo(contatti.getActivity()).getView().findViewById(R.id.chat_lista);
		// The conversation holds three messages, the one just sent last at index 2.
		assertEquals(3, messaggi.getAdapter().getCount());
		assertEquals("Laura Bianchi: A dopo!", elemento(messaggi, 2));
	}

	@Test
	public void chatCambiaStato() throws Exception {
		ContattiFragment contatti = chat("laura.bianchi@esempio.it");
		ContainerActivity a = (ContainerActivity) contatti.getActivity();
		a.invalidateOptionsMenu();
		finisci();
		Menu menu = shadowOf(a).getOptionsMenu();
		// invalidateOptionsMenu builds the menu first; the status item is its last item.
		MenuItem stato = menu.getItem(menu.size() - 1);
		// Laura is unavailable on the server
		assertFalse(stato.isChecked());
		// Selecting it checks it and sends the user's availability as 1 to partecipantichat.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, stato);
		finisci();
		assertTrue(stato.isChecked());
		String inviati = inviati("partecipantichat");
		assertTrue(inviati.contains("<_EMAIL>laura.bianchi@esempio.it</_EMAIL><_ID_EVENTO>101</_ID_EVENTO>"));
		assertTrue(inviati.contains("<_F_DISPONIBILE>1</_F_DISPONIBILE>"));
	}

	/** A '+' in the user's e-mail reaches the server as it is: her conversation is found. */
	@Test
	public void chatConPiuNellaMail() throws Exception {
		// Both served files are changed before the chat is opened, and the held messages are
		// cleared, so the list is built from the changed data.
		cambia("partecipantichat/getAll_101.xml", "laura.bianchi@", "laura.bianchi+chat@");
		cambia("messaggichat/getAll_101.xml", "laura.bianchi@", "laura.bianchi+chat@");
		GestoreMessaggi.getNewInstance(null).pulisci();
		ContattiFragment contatti = chat("laura.bianchi+chat@esempio.it");
		contatti.getListView().performItemClick(null, 0, 0);
		finisci();
		ListView messaggi = (ListView) schermo(contatti.getActivity()).getView().findViewById(R.id.chat_lista);
		// The conversation opened from the first contact lists two messages.
		assertEquals(2, messaggi.getAdapter().getCount());
	}
}
