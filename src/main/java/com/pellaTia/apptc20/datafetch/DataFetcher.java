package com.pellaTia.apptc20.datafetch;

import android.content.Context;

import com.pellaTia.androidAppUtils.HttpToFileTask;

/**
 * An HttpToFileTask whose url is given when it is built; scarica() starts the download.
 */
public abstract class DataFetcher extends HttpToFileTask<Void> {

	private final String DATA_URL;

	public DataFetcher(String dirPath, String fileName, Context context, boolean notifyError, String DATA_URL) {
		super(dirPath, fileName, context, notifyError);
		this.DATA_URL = DATA_URL;
	}

	public void scarica() {
		execute(DATA_URL);
	}
}
