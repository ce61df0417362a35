package com.pellaTia.apptc20;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubserver.Attese;
import stubserver.ServerStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that run the app against the stand-in server and its sample data, as its users do. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConServer {

	protected ServerStandIn server;

	@Before
	public void avviaServer() throws Exception {
		server = ServerStandIn.avvia();
		// The app keeps one TCDBHelper per process; each test has a new application and database.
		Field db = TCDBHelper.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
	}

	@After
	public void fermaServer() {
		server.ferma();
	}

	/** Lets the app's background work and posted tasks finish. */
	protected static void finisci() throws InterruptedException {
		Attese.finisci(20000);
	}

	/** Creates, starts and resumes the activity, then lets its downloads finish. */
	protected static <A extends Activity> A apri(Class<A> classe, Intent intent) throws InterruptedException {
		A activity = Robolectric.buildActivity(classe, intent).setup().get();
		finisci();
		return activity;
	}

	/** Stores the current event, as the launcher does. */
	protected static void evento(String id) {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit()
				.putString("com.pellaTia.apptc20.ID_EVENTO", id).commit();
	}

	/** The user as the login leaves it: the e-mail saved for the event. */
	protected static void utente(String id, String mail) {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit()
				.putString("com.pellaTia.apptc20.EMAIL" + id, mail).commit();
	}

	/** Opens the event in its container and accepts its start ad. */
	protected static ContainerActivity apriEvento(String id) throws InterruptedException {
		return apriEvento(id, new Intent());
	}

	protected static ContainerActivity apriEvento(String id, Intent intent) throws InterruptedException {
		evento(id);
		ContainerActivity a = apri(ContainerActivity.class, intent);
		annunciOk(a);
		return a;
	}

	/** The app home (idEvento null) or an event, opened by the launcher; its ad accepted, its help closed. */
	protected static Activity avvia(String idEvento) throws Exception {
		Activity a = segui(apri(PreLoginActivity.class, new Intent().putExtra("idEvento", idEvento)));
		annunciOk(a);
		Dialog aiuto = ShadowDialog.getLatestDialog();
		if (aiuto != null) aiuto.dismiss();
		return a;
	}

	/** Opens the activity that this one started. */
	@SuppressWarnings("unchecked")
	protected static Activity segui(Activity da) throws Exception {
		Intent i = shadowOf(da).getNextStartedActivity();
		return apri((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i);
	}

	/** Lets the ads the activity has started go on (OK), as a user does. */
	protected static void annunciOk(Activity a) throws InterruptedException {
		for (Intent ads; (ads = shadowOf(a).peekNextStartedActivity()) != null && ads.getComponent() != null
				&& AdsActivity.class.getName().equals(ads.getComponent().getClassName()); ) {
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
			finisci();
		}
	}

	/** The drawer's list of the event's sections. */
	protected static ListView menu(Activity a) {
		return ((ListFragment) a.getFragmentManager().findFragmentById(R.id.left_drawer)).getListView();
	}

	/** Picks the first drawer section with this name, and lets its ads go on. */
	protected static void sezione(Activity a, String nome) throws InterruptedException {
		sezione(a, s -> nome.equals(s.getNomeSezione()), nome);
	}

	/** Picks the first drawer section of this type, and lets its ads go on. */
	protected static void sezione(Activity a, Sezione.TipoSezione tipo) throws InterruptedException {
		sezione(a, s -> s.getTipoSezione() == tipo, tipo);
	}

	private static void sezione(Activity a, Predicate<Sezione> quale, Object nome) throws InterruptedException {
		ListView menu = menu(a);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (quale.test((Sezione) menu.getAdapter().getItem(i))) {
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
				finisci();
				annunciOk(a);
				return;
			}
		}
		throw new AssertionError("sezione assente: " + nome);
	}

	/** The fragment on screen (in the activities without the container, the one in R.id.contain). */
	protected static Fragment schermo(Activity a) {
		Fragment f = a.getFragmentManager().findFragmentById(R.id.fragment_container);
		return f != null ? f : a.getFragmentManager().findFragmentById(R.id.contain);
	}

	protected static void indietro(Activity a) throws InterruptedException {
		a.getFragmentManager().popBackStackImmediate();
		finisci();
	}

	/** The first list of the screen. */
	protected static ListView lista(Activity a) {
		for (View v : viste(schermo(a).getView())) {
			if (v instanceof ListView) return (ListView) v;
		}
		return null;
	}

	/** The rows of the list on screen, each as its texts joined by " / ". */
	protected static List<String> righe(Activity a) {
		return testi(lista(a));
	}

	/** The texts of view idTesto in the rows the list on screen shows. */
	protected static List<String> righe(Activity a, int idTesto) {
		ListView lv = lista(a);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			l.add(((TextView) lv.getChildAt(i).findViewById(idTesto)).getText().toString());
		}
		return l;
	}

	/** The position of the first row that shows this text. */
	protected static int indice(Activity a, String testo) {
		List<String> righe = righe(a);
		for (int i = 0; i < righe.size(); i++) {
			if (righe.get(i).contains(testo)) return i;
		}
		throw new AssertionError(testo + " in " + righe);
	}

	/** Taps the row at this position of the list on screen (a row out of sight is drawn for it). */
	protected static void tocca(Activity a, int i) throws InterruptedException {
		ListView l = lista(a);
		View riga = l.getChildAt(i - l.getFirstVisiblePosition());
		l.performItemClick(riga != null ? riga : l.getAdapter().getView(i, null, l), i, l.getItemIdAtPosition(i));
		finisci();
	}

	/** Taps the first row that shows this text. */
	protected static void tocca(Activity a, String testo) throws InterruptedException {
		tocca(a, indice(a, testo));
	}

	/** An item of a list, as text. */
	protected static String elemento(ListView l, int i) {
		return String.valueOf(l.getAdapter().getItem(i));
	}

	/** The views of a tree, the root first. */
	protected static List<View> viste(View v) {
		List<View> l = new ArrayList<>();
		l.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			l.addAll(viste(((ViewGroup) v).getChildAt(i)));
		}
		return l;
	}

	/** The views of a tree that have a tag and answer a click. */
	protected static List<View> bottoni(View v) {
		List<View> l = viste(v);
		l.removeIf(b -> b.getTag() == null || !b.hasOnClickListeners());
		return l;
	}

	/** The visible texts of a view tree, list rows taken from their adapters. */
	protected static List<String> testi(View v) {
		List<String> l = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) {
			return l;
		}
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			Adapter ad = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; i < ad.getCount(); i++) {
				l.add(testo(ad.getView(i, null, (ViewGroup) v)));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				l.addAll(testi(((ViewGroup) v).getChildAt(i)));
			}
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			l.add(((TextView) v).getText().toString().trim());
		}
		return l;
	}

	/** The visible texts of a view tree joined by " / ". */
	protected static String testo(View v) {
		return String.join(" / ", testi(v));
	}

	/** The visible texts of the activity's window. */
	protected static String testo(Activity a) {
		return testo(a.getWindow().getDecorView());
	}

	/** The search field of the action bar. */
	protected static SearchView ricerca(Activity a) {
		return (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.action_search).getActionView();
	}

	/** Replaces a text in a data file of the server. */
	protected void cambia(String percorso, String da, String a) throws Exception {
		String s = new String(Files.readAllBytes(new File(server.getLavoro(), percorso).toPath()), StandardCharsets.UTF_8);
		assertTrue(da, s.contains(da));
		server.scrivi(percorso, s.replace(da, a));
	}

	/** What the app sent to this endpoint of the server ("" if nothing). */
	protected String inviati(String cartella) throws Exception {
		File f = new File(server.getLavoro(), cartella + "/inviati.xml");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}
}
