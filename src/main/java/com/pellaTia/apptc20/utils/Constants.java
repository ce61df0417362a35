package com.pellaTia.apptc20.utils;

public class Constants {

	/**
	 * Outcome of a background request, shown to the user by DisplayBackgroundErrorMessage.
	 */
	public enum Status {
		NO_ERROR, CONNECTION_ERROR
	}
}
