/*
 * Checks that the photo and video screens load their media from paths under the address in
 * R.string.indirizzo, for the app menu (avvia with null) and for event 101. Each test reaches a
 * screen by its visible text with tocca or sezione, then inspects the fragment returned by
 * schermo. The pagine helper reads back the image URLs of the pages a photo pager holds at that
 * moment, so they can be compared with file names under file/img/.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.fotoManager.PhotoGalleryActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FotoVideoTest extends ConServer {

	/**
	 * Casts each child fragment to PhotoFragment2, so any other fragment type would throw
	 * ClassCastException. The list follows the child fragment manager, which holds only the pages
	 * built so far, not every item of the adapter.
	 */
	private static List<String> pagine(Fragment pager) {
		List<String> l = new ArrayList<String>();
		for (Fragment f : pager.getChildFragmentManager().getFragments()) {
			l.add(((PhotoFragment2) f).getUrl());
		}
		return l;
	}

	/** The app menu's photo list pages through its photos. */
	@Test
	public void fotoDelMenuAppSfoglia() throws Exception {
		Activity a = avvia(null);
		tocca(a, "Galleria fotografica");
		PhotoPager2 pager = (PhotoPager2) schermo(a);
		ViewPager vp = (ViewPager) pager.getView();
		// The adapter counts three photos, yet pagine below finds only two pages, because only the
		// first page and its neighbour have been built; the third is checked after the jump.
		assertEquals(3, vp.getAdapter().getCount());
		String ind = a.getString(R.string.indirizzo) + "file/img/";
		assertEquals(Arrays.asList(ind + "foto3.png", ind + "foto4.png"), pagine(pager));
		// A non-null drawable on the first page's ImageView shows that its image reached the view.
		assertNotNull(((ImageView) pager.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.SingleView)).getDrawable());
		// Jumping to index 2 makes the pager build the last page. contains is used because the
		// earlier pages may or may not still be held.
		vp.setCurrentItem(2);
		finisci();
		assertTrue(pagine(pager).contains(ind + "foto1.png"));
	}

	/** The event's photo rolls: a roll opens its own photos. */
	@Test
	public void rullinoApreLeSueFoto() throws Exception {
		Activity a = avvia("101");
		sezione(a, "Foto");
		assertEquals(Arrays.asList("Giornata di apertura", "Area espositiva"), righe(a, R.id.espositori_list_item_text));
		tocca(a, "Giornata di apertura");
		// Tapping a roll starts PhotoGalleryActivity rather than swapping a fragment, so the
		// intent is taken from the shadow and replayed with apri.
		Intent galleria = shadowOf(a).getNextStartedActivity();
		assertEquals("31", galleria.getStringExtra("idRoll"));
		PhotoGalleryActivity g = apri(PhotoGalleryActivity.class, galleria);
		String ind = a.getString(R.string.indirizzo) + "file/img/";
		// The gallery hosts its pager in R.id.contain and shows the same two photos as the menu
		// pager.
		assertEquals(Arrays.asList(ind + "foto3.png", ind + "foto4.png"), pagine(g.getFragmentManager().findFragmentById(R.id.contain)));
	}

	/** The app menu's video plays its file from the server. */
	@Test
	public void videoDelMenuSiApre() throws Exception {
		Activity a = avvia(null);
		tocca(a, "Video di saluto");
		VideoView video = (VideoView) schermo(a).getView().findViewById(R.id.player_video);
		assertEquals(a.getString(R.string.indirizzo) + "file/video/saluti.mp4", shadowOf(video).getVideoURIString());
	}
}
