package com.pellaTia.androidAppUtils;

import android.content.Context;

import java.io.File;

/**
 * A FileFinder that always downloads: the local copy is removed first, so FileFinder never takes
 * its cached copy. The result is null when the download fails.
 */
public class OnlineFinder extends FileFinder {

	public OnlineFinder(Context context) {
		super(context);
	}

	@Override
	protected File doInBackground(String... params) {
		File fileLocale = params.length <= 1 ? urlCreator.getFileForSezione(params[0]) : new File(params[0]);
		if (fileLocale != null) {
			fileLocale.delete();
		}
		return super.doInBackground(params);
	}
}
