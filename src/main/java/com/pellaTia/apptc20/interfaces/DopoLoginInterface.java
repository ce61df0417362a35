package com.pellaTia.apptc20.interfaces;

/**
 * Told how a login ended.
 */
public interface DopoLoginInterface {

	void fallito();

	void riuscito();
}
