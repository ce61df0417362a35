package com.pellaTia.apptc20.datafetch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.pellaTia.apptc20.drawerLeft.Sezione;

import java.util.ArrayList;

/**
 * The single hub of changed-section notices. It owns the one DataFetchTimer, forwards pause,
 * resume and setEmail to it, points it at the stored event whenever that changes, and passes each
 * notice to every registered listener on the UI thread.
 */
public class CentraleNotificheDatiCambiati implements SezioneCambiataListener {

	private static CentraleNotificheDatiCambiati instance;

	private final Context contesto;
	private final DataFetchTimer timer;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<SezioneCambiataListener> listeners = new ArrayList<SezioneCambiataListener>();
	private final SharedPreferences prefs;
	// Held in a field, since SharedPreferences keeps its listeners only weakly.
	private final SharedPreferences.OnSharedPreferenceChangeListener eventoCambiato;

	public static synchronized CentraleNotificheDatiCambiati getInstance(Context context) {
		// One hub per application.
		if (instance == null || instance.contesto != context.getApplicationContext()) {
			instance = new CentraleNotificheDatiCambiati(context.getApplicationContext());
		}
		return instance;
	}

	private CentraleNotificheDatiCambiati(Context context) {
		contesto = context;
		timer = new DataFetchTimer(context);
		timer.setSezioneCambiataListener(this);
		eventoCambiato = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if ("com.pellaTia.apptc20.ID_EVENTO".equals(key)) {
					timer.renewIdEvento();
				}
			}
		};
		prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(eventoCambiato);
	}

	public void pause() {
		timer.pause();
	}

	public void resume() {
		// A run still queued is removed first, so several activities resuming keep one polling chain.
		timer.pause();
		timer.resume();
	}

	public void setEmail(String email) {
		timer.setEmail(email);
	}

	public void addListener(SezioneCambiataListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(SezioneCambiataListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onSezioneCambiata(final Sezione.TipoSezione tipo) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A copy, since listeners add and remove themselves while told; one removed
				// meanwhile is skipped.
				for (SezioneCambiataListener listener : new ArrayList<SezioneCambiataListener>(listeners)) {
					if (listeners.contains(listener)) {
						listener.onSezioneCambiata(tipo);
					}
				}
			}
		});
	}
}
