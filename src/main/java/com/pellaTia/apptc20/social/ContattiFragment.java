/*
 * Shows the chat contacts of the current event in two action-bar tabs and opens a conversation
 * with the chosen contact, or with the sender named by a mailMittente argument. The tabs are
 * rebuilt in each onResume and removed in onPause. Each resume reloads CONTATTI into the shared
 * parser and queries STATO_UTENTE for the user's availability. mostraLista rebuilds the rows from
 * the parser and fills mostrati in the same order, and onListItemClick relies on that order to map
 * a position back to its node. Availability is held in disponibile and mirrored both in per-event
 * preferences and in a checkable menu item.
 */
package com.pellaTia.apptc20.social;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpInsertTask;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.fragments.TabbedFragmentInterface;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * The chat contacts of the event (CONTATTI), in two action-bar tabs: all of them and those this
 * user has written to. A row opens the conversation, as does the argument mailMittente (a push).
 * The options menu shows and changes the user's own availability (STATO_UTENTE, CAMBIO_STATO).
 */
public class ContattiFragment extends SectionFragment implements TabbedFragmentInterface {

	/**
	 * Has effect only if set before onCreate, and the help dialog opens only on a fresh creation,
	 * not after a restore.
	 */
	private boolean mostraHelp = false;
	private SharedPreferences prefs;
	/**
	 * Suffix of the per-event preference keys; the multi-event value "appMULTI" is stored as "0".
	 */
	private String idEvento;
	private WauXMLDomParser parser;
	/**
	 * Nodes of the rows now in the list, index for index; each mostraLista clears and refills it.
	 */
	private final ArrayList<Node> mostrati = new ArrayList<Node>();
	/**
	 * True while the second tab is selected, which lists only contacts whose email is in the
	 * CONTATTATI set.
	 */
	private boolean soloContattati = false;
	private boolean disponibile;
	/**
	 * Keeps later reloads from opening the mailMittente conversation again, because the argument
	 * stays in the bundle.
	 */
	private boolean notificaAperta = false;
	private MenuItem statoItem;

	public void setMostraHelp(boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		// Treated as available until the server or the user says otherwise.
		disponibile = prefs.getBoolean("com.pellaTia.apptc20.STATO_DISP" + idEvento, true);
		if (mostraHelp && savedInstanceState == null) {
			GestoreHelp.creaDialogHelp(idEvento, getActivity(), "CHAT", "1");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = getActivity().getActionBar();
		// Tabs are cleared first so that a second resume does not add a duplicate pair.
		actionBar.removeAllTabs();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.TabListener listener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				soloContattati = tab.getPosition() == 1;
				mostraLista();
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
		// The second argument selects the tab that matches soloContattati, so the choice of tab
		// survives a pause and resume.
		actionBar.addTab(actionBar.newTab().setText(R.string.chat_tutti).setTabListener(listener), !soloContattati);
		actionBar.addTab(actionBar.newTab().setText(R.string.chat_contattati).setTabListener(listener), soloContattati);
		carica();
		new OnlineFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				try {
					WauXMLDomParser stato = new WauXMLDomParser(new FileInputStream(result));
					Node item = stato.getDirectChild("item");
					// The stored status changes only when the response has an item carrying
					// _F_DISPONIBILE; otherwise the preference value stays.
					if (item != null && stato.getChildWithName(item, "_F_DISPONIBILE") != null) {
						impostaStato("1".equals(stato.getChildWithName(item, "_F_DISPONIBILE").getTextContent()));
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}.execute("STATO_UTENTE");
	}

	@Override
	public void onPause() {
		super.onPause();
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.removeAllTabs();
		// Restores standard navigation so that the next section does not inherit the tabs.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	@Override
	public void hideTabs() {
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	@Override
	public void showTabs() {
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

	@Override
	protected void refreshContent() {
		carica();
	}

	private void carica() {
		new OnlineFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// Checked for null because this load also runs from onResume, not only from a
				// swipe.
				if (mSwipeRefreshLayout != null) {
					mSwipeRefreshLayout.setRefreshing(false);
				}
				try {
					parser = new WauXMLDomParser(new FileInputStream(result));
				} catch (Exception e) {
					// On failure any earlier parser is kept, and the list is rebuilt from it.
					ContainerActivity.handleException(e);
				}
				if (getActivity() != null) {
					mostraLista();
					String mailMittente = getArguments() != null ? getArguments().getString("mailMittente") : null;
					if (mailMittente != null && !notificaAperta) {
						notificaAperta = true;
						String nome = mailMittente;
						// Looks for the sender among the listed rows to get a display name, and
						// the last match wins. An unknown sender, or one hidden by the contacted
						// tab, is shown by email.
						for (Node n : mostrati) {
							if (mailMittente.equalsIgnoreCase(testo(n, "_EMAIL"))) {
								nome = nome(n);
							}
						}
						apri(mailMittente, nome);
					}
				}
			}
		}.execute("CONTATTI");
	}

	/**
	 * One row per contact but the user: name, unread count (_N_NON_LETTI) and availability (_F_DISPONIBILE).
	 */
	private void mostraLista() {
		if (getActivity() == null) {
			return;
		}
		mostrati.clear();
		ArrayList<CharSequence> righe = new ArrayList<CharSequence>();
		// With no saved set the default is empty, so the contacted tab shows no one.
		Set<String> contattati = prefs.getStringSet("com.pellaTia.apptc20.CONTATTATI", new HashSet<String>());
		String io = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "");
		for (int i = 0; parser != null && i < parser.getItemsLength(); i++) {
			Node n = parser.getItems().item(i);
			// The user's own row is always skipped. Emails are compared to the user's without
			// regard to case, but exactly against the CONTATTATI set.
			if (io.equalsIgnoreCase(testo(n, "_EMAIL")) || (soloContattati && !contattati.contains(testo(n, "_EMAIL")))) {
				continue;
			}
			mostrati.add(n);
			String nonLetti = testo(n, "_N_NON_LETTI");
			// Example: a contact with _N_NON_LETTI "3" gets its bold name, then " (3)", then the
			// availability text on a new line; "0" or a missing count adds nothing.
			righe.add(Html.fromHtml("<b>" + nome(n) + "</b>"
					+ ("".equals(nonLetti) || "0".equals(nonLetti) ? "" : " (" + nonLetti + ")") + "<br/>"
					+ getString("1".equals(testo(n, "_F_DISPONIBILE")) ? R.string.chat_disponibile : R.string.chat_non_disponibile)));
		}
		setListAdapter(new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_1, righe));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position matches an index in mostrati because both lists are filled in the same
		// loop.
		Node n = mostrati.get(position);
		apri(testo(n, "_EMAIL"), nome(n));
	}

	private void apri(String mail, String nome) {
		MessaggiFragment frag = new MessaggiFragment();
		Bundle args = new Bundle();
		args.putString("mailDestinatario", mail);
		args.putString("nome", nome);
		frag.setArguments(args);
		mCallback.onFragmentItemSelected(frag, getId(), null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item is kept so that its clicks can be recognised and impostaStato can update its
		// check mark.
		statoItem = menu.add(R.string.chat_disponibile).setCheckable(true).setChecked(disponibile);
		statoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != statoItem) {
			return super.onOptionsItemSelected(item);
		}
		// The new value is applied only when the server accepts it, so a failed request leaves the
		// check mark unchanged.
		final boolean nuovo = !disponibile;
		new HttpInsertTask(getActivity()) {
			@Override
			public void checkRisultato(String risultato) {
				// Any non-null answer other than "error" counts as success.
				if (risultato != null && !"error".equals(risultato)) {
					impostaStato(nuovo);
				} else {
					Toast.makeText(context, R.string.chat_errore, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(new XmlUrlCreator(getActivity()).getRemoteUrl("CAMBIO_STATO") + "&_F_DISPONIBILE=" + (nuovo ? "1" : "0"));
		return true;
	}

	private void impostaStato(boolean stato) {
		disponibile = stato;
		prefs.edit().putBoolean("com.pellaTia.apptc20.STATO_DISP" + idEvento, stato).commit();
		// The status may arrive before the options menu exists.
		if (statoItem != null) {
			statoItem.setChecked(stato);
		}
	}

	private String nome(Node n) {
		// Missing fields read as empty and trim drops the joining space, so a contact with neither
		// name nor surname is shown by email.
		String nome = (testo(n, "_NOME") + " " + testo(n, "_COGNOME")).trim();
		return "".equals(nome) ? testo(n, "_EMAIL") : nome;
	}

	private String testo(Node item, String campo) {
		// Needs parser to be set; the nodes passed in all come from it.
		Node n = parser.getChildWithName(item, campo);
		return n != null ? n.getTextContent() : "";
	}
}
