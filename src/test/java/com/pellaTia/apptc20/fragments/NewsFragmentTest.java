/*
 * Exercises the news list for events and for the app, checking both the rows shown and what
 * TCDBHelper stores. The news helper queries the local database with a NewsBean used as a filter
 * on event id and read flag. This shows that viewing a list marks its news read and that a refresh
 * merges server data per event. The badge and buttons are found by their visible text inside
 * R.id.container_frag.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.NewsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NewsFragmentTest extends ConServer {

	/**
	 * Passing null for the read flag counts all of an event's news here, as with event 101: 3
	 * rows, matching the three rows of its list.
	 */
	private static ArrayList<BeanInterface> news(Activity a, String idEvento, String letta) {
		NewsBean filtro = new NewsBean();
		filtro.set_ID_EVENTO(idEvento);
		filtro.set_F_LETTA(letta);
		return TCDBHelper.getInstance(a).getDatas(filtro);
	}

	/** Event 102 has the bottom buttons: the News badge counts the unread news and goes when they are read. */
	@Test
	public void newsEventoLetteTolgonoIlBadge() throws Exception {
		Activity a = avvia("102");
		View pannello = a.findViewById(R.id.container_frag);
		ArrayList<View> badge = new ArrayList<View>();
		// findViewsWithText matches any view whose text contains 1, so a single match means the
		// News badge is the only such view, with one unread item.
		pannello.findViewsWithText(badge, "1", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, badge.size());
		ArrayList<View> bottone = new ArrayList<View>();
		pannello.findViewsWithText(bottone, "News", View.FIND_VIEWS_WITH_TEXT);
		((View) bottone.get(0).getParent()).performClick();
		finisci();

		assertEquals(Arrays.asList("Iscrizioni aperte fino al 30 settembre."), righe(a, R.id.tv_news_testo));
		// After the list is shown, event 102 has no unread news and one read news, so viewing the
		// list is what sets the flag and clears the badge.
		assertEquals(0, news(a, "102", "0").size());
		assertEquals(1, news(a, "102", "1").size());
		badge.clear();
		a.findViewById(R.id.container_frag).findViewsWithText(badge, "1", View.FIND_VIEWS_WITH_TEXT);
		assertTrue(badge.isEmpty());
	}

	/** The event's news list, from the drawer, newest first. */
	@Test
	public void newsEventoDallaPiuRecente() throws Exception {
		Activity a = avvia("101");
		sezione(a, "News");
		assertEquals(Arrays.asList("Cena sociale: ritrovo alle 20.", "La sessione sulle aritmie cambia sala.",
				"Pubblicato il programma definitivo."), righe(a, R.id.tv_news_testo));
	}

	/**
	 * A push of an app news opens the app news (no event), newest first, scrolled to the one named.
	 * A refresh merges the server's news: new ones in, gone ones out, other events' news kept.
	 */
	@Test
	public void newsAppDaNotificaEAggiornamento() throws Exception {
		Activity evento = avvia("101");
		assertEquals(3, news(evento, "101", null).size());
		evento("appMULTI");
		// Opened with idNews 901, the list selects position 1, because newest-first order puts 901
		// second.
		AppActivity a = apri(AppActivity.class, new Intent().putExtra("idNews", "901"));
		NewsFragment f = (NewsFragment) schermo(a);
		assertEquals(Arrays.asList("Aperte le iscrizioni ai corsi 2026.", "Nuova versione dell'app disponibile."),
				righe(a, R.id.tv_news_testo));
		ListView lv = f.getListView();
		assertEquals(1, lv.getSelectedItemPosition());

		// The new server file keeps 901 with new text, adds 903 and leaves out the other app news.
		// The dates put 903 first.
		server.scrivi("model/NEWS_APP/getAll.xml", "<data><item id=\"903\"><_ID_NEWS>903</_ID_NEWS><_D_NEWS>11/12/2025 09:30:00</_D_NEWS>"
				+ "<_TESTO>Nuova</_TESTO></item><item id=\"901\"><_ID_NEWS>901</_ID_NEWS><_D_NEWS>01/12/2025 10:00:00</_D_NEWS>"
				+ "<_TESTO>Vecchia</_TESTO></item></data>");
		f.refreshContent();
		// The fixed sleep gives the refresh time to finish before finisci; the test assumes 500 ms
		// is enough.
		Thread.sleep(500);
		finisci();
		assertEquals(Arrays.asList("Nuova", "Vecchia"), righe(a, R.id.tv_news_testo));
		// The app news, stored under the event id _#NULL#_, are now exactly the two from the file,
		// while event 101's three news survive the app refresh.
		assertEquals(2, news(a, "_#NULL#_", null).size());
		assertEquals(3, news(a, "101", null).size());
		// Once the merge ends, the swipe spinner must have stopped.
		assertFalse(f.mSwipeRefreshLayout.isRefreshing());
	}
}
