/*
 * Bottom panel for a single event: it loads the "MENU_EVENTO" placeholder and builds buttons with
 * MenuProgrammaOMenuEventoViewCreator using the event's colours. Clicks go to a
 * BottomPanelEventoClickListener carrying the callback set through setOnSceltaSelezionata. The
 * back button finishes the host activity, is tinted with the main colour and is shown only when
 * the launching intent carries "eventoInMulti".
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaOMenuEventoViewCreator;

/**
 * Bottom Panel for event.
 */
public class BottomPanelEvento extends BottomPanel {
	/**
	 * event id.
	 */
	private String idEvento;
	/**
	 * true if the current event is inside multi app.
	 */
	private boolean isInMulti;
	/** onFragment selected listener. */

	MenuDinamicoSceltaSelezionata onScelta;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The event id is kept in a field here because the title lookup in onViewCreated needs it;
		// the base class keeps it only locally.
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		// Defaults to false, so an event opened without the extra hides its back button.
		isInMulti = getActivity().getIntent().getBooleanExtra("eventoInMulti", false);
		// Same event-then-appMULTI colour fallback as the base onCreate, repeated after the id
		// field is set.
		coloreS = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		coloreP = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Button back = (Button) view.findViewById(R.id.back_button);
		back.setTextColor(coloreP);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing the activity returns to whatever launched the event.
				getActivity().finish();
			}
		});
		String titolo = prefs.getString("com.pellaTia.apptc20.titoloEvento" + (idEvento == null ? "0" : idEvento), "");
		titolo = Html.fromHtml(titolo).toString();
		back.setEllipsize(TextUtils.TruncateAt.END);
		back.setMaxLines(1);
		back.setText(getActivity().getResources().getString(R.string.indietro));
		if (!isInMulti) {
			// INVISIBLE keeps the button's space, unlike GONE in the app panel.
			back.setVisibility(View.INVISIBLE);
		}
		// Index 0 is the left compound drawable, so the layout must define one for the tint below.
		Drawable icona = back.getCompoundDrawables()[0];
		// Mutated so the colour filter applies to this button only and not to other users of the
		// same drawable resource.
		icona = icona.mutate();

		icona.setColorFilter(coloreP, PorterDuff.Mode.SRC_ATOP);

		// Reuses the drawable already obtained from the button, whose bounds were set, so
		// setCompoundDrawables can draw it.
		back.setCompoundDrawables(icona, null, null, null);

	}

	@Override
	protected MenuBottoniViewCreator getMenuProgrammaOMenuEventoViewCreator(Activity ac, ScrollView scrollView) {
		return new MenuProgrammaOMenuEventoViewCreator(ac, null, coloreP, coloreS, scrollView, isApp(), fMenuMetaTablet);
	}

	@Override
	protected String getServerPlaceHolder() {
		return "MENU_EVENTO";
	}

	@Override
	protected BottomPanelClickListener getListener() {
		// A new listener is built on each load, so only the callback set before that load is used.
		return new BottomPanelEventoClickListener(getActivity(), this, onScelta);
	}

	@Override
	protected boolean isApp() {
		return false;
	}

	/**
	 * sets scelto listener.
	 * 
	 * @param s
	 *        scelto
	 */
	public void setOnSceltaSelezionata(MenuDinamicoSceltaSelezionata s) {
		// Takes effect at the next load, when getListener wraps it.
		onScelta = s;
	}
}
