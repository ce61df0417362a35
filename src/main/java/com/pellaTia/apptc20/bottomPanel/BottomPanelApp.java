/*
 * Bottom panel for the multi-app menu: it loads the "MULTIMenu" placeholder, hides the back button
 * and builds buttons with MenuAppViewCreator using appMULTI colours. Its click listener, when a
 * choice yields a fragment, shows it in fragment_container through AppActivity. A main-looper
 * runnable then polls until that fragment is resumed and collapses the sliding panel.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;

/**
 * Bottom panel for the app menu.
 *
 */
public class BottomPanelApp extends BottomPanel {

	public BottomPanelApp() {
		super();
	}

	@Override
	protected String getServerPlaceHolder() {
		return "MULTIMenu";
	}

	@Override
	protected BottomPanelClickListener getListener() {
		// The host activity must be an AppActivity, since fragment display and the sliding panel
		// come from it.
		final AppActivity ac = (AppActivity) getActivity();
		MenuDinamicoSceltaSelezionata sceltoFrag = new MenuDinamicoSceltaSelezionata() {
			@Override
			public void onSceltoFrammento(final Fragment fragment, String tipoVisualizzazione) {
				ac.onFragmentItemSelected(fragment, R.id.fragment_container, tipoVisualizzazione);
				// Main-looper handler, so the panel is touched on the UI thread.
				final Handler handler = new Handler(Looper.getMainLooper());
				// retries until the selected fragment is resumed, then collapses the panel
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// While the fragment is not resumed, this retries every 100 ms, as long as
						// the fragment is added (not replaced, its activity not finished).
						if (fragment.isResumed()) {
							if (ac.getSlidingUpPanel() != null) {
								SlidingUpPanel mLayout = ac.getSlidingUpPanel();
								// Allows the panel to move again before the state change below.
								mLayout.canChangePosition(true);
								// A panel caught mid-drag is forced to HIDDEN internally first, so
								// the following COLLAPSED request starts from a settled state.
								if (mLayout.getPanelState() == SlidingUpPanel.PanelState.DRAGGING) {
									mLayout.setPanelStateInternal(SlidingUpPanel.PanelState.HIDDEN);
								}
								mLayout.setPanelState(SlidingUpPanel.PanelState.COLLAPSED);
								Log.i("PANEL", "collapsed");
							}
						}
						else if (fragment.isAdded()) {
							handler.postDelayed(this, 100);
						}

					}
				};
				// Queued rather than run at once, so the first check happens after the current
				// main-thread work, including the fragment transaction just requested.
				handler.postDelayed(runnable, 0);

			}
		};
		// Built from the itemParser the base class set just before calling getListener.
		return new BottomPanelAppClickLIstener(sceltoFrag, getActivity(), this, itemParser);
	}

	@Override
	protected boolean isApp() {
		return true;
	}

	@Override
	protected MenuBottoniViewCreator getMenuProgrammaOMenuEventoViewCreator(Activity ac, ScrollView scrollView) {
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// Reads only the appMULTI colours, with defaults 0 and 1, ignoring the event-keyed colours
		// computed in the base onCreate.
		int coloreS = prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", 0);
		int coloreP = prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", 1);
		return new MenuAppViewCreator(ac, null, coloreP, coloreS, scrollView, isApp(), fMenuMetaTablet);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Button back = (Button) view.findViewById(R.id.back_button);
		// GONE also frees the button's space in the layout.
		back.setVisibility(View.GONE);
	}

}
