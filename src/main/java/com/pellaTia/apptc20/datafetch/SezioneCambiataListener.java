package com.pellaTia.apptc20.datafetch;

import com.pellaTia.apptc20.drawerLeft.Sezione;

/**
 * Told when the data of a section has been downloaded again.
 */
public interface SezioneCambiataListener {

	void onSezioneCambiata(Sezione.TipoSezione tipo);
}
