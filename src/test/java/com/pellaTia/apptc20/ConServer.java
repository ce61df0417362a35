package com.pellaTia.apptc20;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pellaTia.apptc20.beans.TCDBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubserver.Attese;
import stubserver.ServerStandIn;

/** Base of the tests that run the app against the stand-in server and its sample data. */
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
}
