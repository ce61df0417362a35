package com.pellaTia.apptc20.drawerLeft;

import android.app.Fragment;

/**
 * Told which fragment a menu entry opens. tipoVisualizzazione is null, "schermo intero",
 * "dettaglio" or "lista".
 */
public interface MenuDinamicoSceltaSelezionata {

	void onSceltoFrammento(Fragment fragment, String tipoVisualizzazione);
}
