/*
 * Opens an HttpURLConnection to the first non-null URL on a background thread and passes its
 * buffered stream to the subclass's processResponse, returning what that produces. Failures set
 * status to CONNECTION_ERROR through processException and give a null result. onPostExecute shows
 * the status when notifyError is set.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pellaTia.apptc20.utils.Constants;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class UrlConnectionTask<P> extends AsyncTask<String, Integer, P> {
	
	protected Context context;
	
	protected boolean notifyError = false;
	
	protected Constants.Status status = Constants.Status.NO_ERROR;

	public UrlConnectionTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected P doInBackground(String... urls) {
		P result = null;
		// only the first non-null url is processed
		for(String url : urls) {
			// Null entries are skipped, so the arguments (null, "a", "b") fetch only "a".
			if(url == null) continue;
			try {
				url = url.replace(" ", "%20");
				Log.w("TEST", url);
				URL connectionUrl = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) connectionUrl.openConnection();
		    	try{
		    	    // For HTTP error responses getInputStream throws, so the catch below handles
		    	    // them.
		    	    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		    	    result = processResponse(in);
		    	}finally{
		    	    // The connection closes once processResponse returns, so the stream must be
		    	    // fully read inside it.
		    	    urlConnection.disconnect();
		    	}
			}
			catch(Exception e) {
				processException(e);
				result = null;
			}
			return result;
		}
		// This is reached only when no URL is given or every URL is null, and it returns null.
		return result;
	}

	protected abstract P processResponse(InputStream in);

	protected void processException(Exception e) {
		Log.e("ERROR", "connect", e);
		status = Constants.Status.CONNECTION_ERROR;
	}

	@Override
	protected void onPostExecute(P result) {
		super.onPostExecute(result);
		if(notifyError && context != null) {
			DisplayBackgroundErrorMessage.displayErrorMessage(context, status);
		}
	}
}
