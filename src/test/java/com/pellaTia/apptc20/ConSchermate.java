package com.pellaTia.apptc20;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that watch the open screens of the app and of an event. */
public abstract class ConSchermate extends ConServer {

	protected static ContainerActivity apriEvento(String id) throws InterruptedException {
		evento(id);
		return apri(ContainerActivity.class, new Intent());
	}

	protected static ListView menu(Activity a) {
		return ((ListFragment) a.getFragmentManager().findFragmentById(R.id.left_drawer)).getListView();
	}

	/** Taps the drawer row with that name. */
	protected static void voce(Activity a, String nome) throws InterruptedException {
		ListView menu = menu(a);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (nome.equals(testo(menu.getAdapter().getView(i, null, menu)))) {
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
				finisci();
				return;
			}
		}
		throw new AssertionError("no drawer row " + nome);
	}

	/** Taps the list row that shows that text. */
	protected static void riga(ListView lista, String nome) throws InterruptedException {
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			if (testo(lista.getAdapter().getView(i, null, lista)).contains(nome)) {
				lista.performItemClick(lista.getAdapter().getView(i, null, lista), i, i);
				finisci();
				return;
			}
		}
		throw new AssertionError("no row " + nome);
	}

	/** The texts a view shows (list rows taken from their adapters), one per line. */
	protected static String testo(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> l = (AdapterView<?>) v;
			for (int i = 0; i < l.getAdapter().getCount(); i++) {
				sb.append(testo(l.getAdapter().getView(i, null, l))).append('\n');
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(testo(((ViewGroup) v).getChildAt(i)));
			}
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		return sb.toString().trim();
	}

	protected static String schermo(Activity a) {
		return testo(a.getWindow().getDecorView());
	}

	/** Lets the refresh interval (3 min) pass, then its downloads finish. */
	protected static void treMinuti() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		finisci();
	}
}
