package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;

import com.pellaTia.apptc20.utils.Constants;
import com.pellaTia.apptc20.utils.UrlCreator;

import java.io.File;

/**
 * Downloads execute(url) into dirPath/fileName, always replacing the file, and then hands it to
 * doWithFile on the UI thread; the file is null when the download failed. P is only a type tag
 * for the callers.
 */
public abstract class HttpToFileTask<P> extends FileFinder {

	private final File file;
	private final boolean notifyError;
	private Exception errore;

	public HttpToFileTask(String dirPath, String fileName, Context context, boolean notifyError) {
		super(context, (UrlCreator) null);
		this.file = new File(dirPath, fileName);
		this.notifyError = notifyError;
	}

	/** Callers use the raw type, whose erased varargs would hand doInBackground an Object[]. */
	public final AsyncTask<String, Void, File> execute(String url) {
		return super.execute(new String[]{url});
	}

	@Override
	protected File doInBackground(String... urls) {
		try {
			downloadFile(file, urls[0].replace(" ", "%20"));
			return file;
		} catch (Exception e) {
			errore = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(File result) {
		super.onPostExecute(result);
		// processException runs here, on the UI thread, because overrides show Toasts.
		if (errore != null) {
			processException(errore);
		}
		if (notifyError) {
			DisplayBackgroundErrorMessage.displayErrorMessage(context,
					errore == null ? Constants.Status.NO_ERROR : Constants.Status.CONNECTION_ERROR);
		}
		try {
			doWithFile(result);
		} catch (Exception e) {
			processException(e);
		}
	}

	protected abstract void doWithFile(File file) throws Exception;
}
