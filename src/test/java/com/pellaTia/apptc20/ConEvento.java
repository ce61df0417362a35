package com.pellaTia.apptc20;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that use an event of the sample data as its users do. */
public abstract class ConEvento extends ConServer {

	/** Opens the event in its container and lets the start ad go on (OK), as a user does. */
	protected static ContainerActivity apriEvento(String id, Intent intent) throws InterruptedException {
		evento(id);
		ContainerActivity a = apri(ContainerActivity.class, intent);
		Intent ads = shadowOf(a).getNextStartedActivity();
		if (ads != null) {
			shadowOf(a).receiveResult(ads, Activity.RESULT_OK, null);
			finisci();
		}
		return a;
	}

	/** Picks the first drawer section of that type. */
	protected static void apriSezione(ContainerActivity a, Sezione.TipoSezione tipo) throws InterruptedException {
		ListView menu = ((ListFragment) a.getFragmentManager().findFragmentById(R.id.left_drawer)).getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((Sezione) menu.getAdapter().getItem(i)).getTipoSezione() == tipo) {
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
				finisci();
				return;
			}
		}
		throw new AssertionError("no section " + tipo);
	}

	protected static Fragment mostrato(Activity a) {
		return a.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The user as the login leaves it: the e-mail saved for the event. */
	protected static void utente(String id, String mail) {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit()
				.putString("com.pellaTia.apptc20.EMAIL" + id, mail).commit();
	}
}
