package com.pellaTia.apptc20.preferiti;

import java.util.Set;

/**
 * Keeps the favourite items (T: the bean type) of the programme.
 */
public interface IGestorePreferiti<T> {

	void impostaComePreferita(String id);

	void impostaComeNonPreferita(String id);

	boolean isRelazionePreferita(String id);

	Set<T> getListaRelazioniPreferite();

	Set<String> getListaIdRelazioniPreferite();
}
