package com.pellaTia.apptc20.drawerLeft;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

/**
 * The event's section menu in the left drawer, from section MENU_EVENTO. Once loaded it opens the
 * launch notification, or the first section unless the event's start ads are still pending
 * (aspettaUtente) and not yet seen. The ads of a section report back here (request code 0).
 */
public class MenuDinamicoSinistra extends ListFragment {

	/** The drawer shown, reloaded by getNewInstance when the menu changes on the server. */
	private static MenuDinamicoSinistra istanza;

	private Activity activity;
	private Boolean notifica = false;
	private boolean isMulti;
	private boolean aspettaUtente = true;
	private boolean appenaVistiAds = false;
	private MenuDinamicoSceltaSelezionata onSceltaSelezionata;
	private MenuDinamicoGestoreClick gestore;

	public MenuDinamicoSinistra() {
	}

	public void setInfo(Activity activity, Boolean notifica, boolean isMulti) {
		this.activity = activity;
		this.notifica = notifica;
		this.isMulti = isMulti;
	}

	public void setOnSceltaSelezionata(MenuDinamicoSceltaSelezionata onSceltaSelezionata) {
		this.onSceltaSelezionata = onSceltaSelezionata;
	}

	public void setAspettaUtente(boolean aspettaUtente) {
		this.aspettaUtente = aspettaUtente;
	}

	public void setAppenaVistiAdd(boolean appenaVistiAds) {
		this.appenaVistiAds = appenaVistiAds;
	}

	/**
	 * Reloads the shown drawer from the menu file, then opens its first section if primoClick.
	 * Throws NullPointerException when no drawer is shown.
	 */
	public static MenuDinamicoSinistra getNewInstance(boolean primoClick, Activity activity, File menu) {
		if (activity != null) {
			istanza.activity = activity;
		}
		istanza.riempiLista(menu);
		if (primoClick) {
			istanza.simulaClickSulPrimoElemento(true);
		}
		return istanza;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		istanza = this;
		if (activity == null) {
			activity = getActivity();
		}
		gestore = new MenuDinamicoGestoreClick(activity, this);
		gestore.setOnSceltaSelezionata(onSceltaSelezionata);
		getListView().setOnItemClickListener(gestore);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		new FileFinder(activity) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (result == null || !isAdded()) {
					return;
				}
				riempiLista(result);
				if (notifica) {
					((ContainerActivity) activity).apriNotifica(activity);
				} else if (!aspettaUtente || appenaVistiAds) {
					simulaClickSulPrimoElemento(true);
				}
			}
		}.execute("MENU_EVENTO");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (istanza == this) {
			istanza = null;
		}
	}

	private void riempiLista(File menu) {
		try {
			WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(menu), "item");
			setListAdapter(new ArrayAdapter<Sezione>(activity, R.layout.menu_sinistra_riga,
					new MenuDinamicoParser(activity).interpretaXMLMenu(parser, isMulti)) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View riga = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.menu_sinistra_riga, parent, false);
					Sezione sezione = getItem(position);
					// the event's main colour, saved once HOME is loaded
					String idEvento = idEventoCorrente();
					int colore = getContext().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)
							.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, 0xff000000);
					TextView nome = (TextView) riga.findViewById(R.id.menu_sinistra_nome);
					nome.setText(sezione.getNomeSezione());
					nome.setTextColor(colore);
					Drawable icona = sezione.getIconaSezione();
					if (icona != null) {
						icona = icona.mutate();
						icona.setColorFilter(colore, PorterDuff.Mode.SRC_IN);
					}
					((ImageView) riga.findViewById(R.id.menu_sinistra_icona)).setImageDrawable(icona);
					// MenuDinamicoGestoreClick reads the section from the row's tag
					riga.setTag(sezione);
					return riga;
				}
			});
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	private String idEventoCorrente() {
		String idEvento = activity.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", "");
		return "appMULTI".equals(idEvento) ? "0" : idEvento;
	}

	/**
	 * Opens the first section of the list, past the back entry and, unless ancheProgramma, past the
	 * programme sections.
	 */
	@SuppressWarnings("unchecked")
	public void simulaClickSulPrimoElemento(boolean ancheProgramma) {
		ArrayAdapter<Sezione> adapter = (ArrayAdapter<Sezione>) getListAdapter();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			Sezione.TipoSezione tipo = adapter.getItem(i).getTipoSezione();
			if (tipo != Sezione.TipoSezione.INDIETRO && (ancheProgramma || !tipo.name().startsWith("PROGRAMMA"))) {
				gestore.onItemClick(getListView(), adapter.getView(i, null, getListView()), i, i);
				return;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the ads of a section: OK opens the section chosen
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			gestore.faiIlCLick();
		}
	}
}
