/*
 * Requests each URL in turn with the Apache HTTP client on a background thread, then hands the
 * final response to the subclass's processResponse, whose value becomes the task result. Any
 * non-200 status or exception stops the loop, sets status to CONNECTION_ERROR through
 * processException and returns null. onPostExecute then shows the status to the user when
 * notifyError is set.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pellaTia.apptc20.utils.Constants;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class HttpConnectionTask<P> extends AsyncTask<String, Integer, P> {
	
	protected Context context;
	
	/**
	 * Subclasses set this to true to have the status shown after the task ends.
	 */
	protected boolean notifyError = false;
	
	protected Constants.Status status = Constants.Status.NO_ERROR;

	public HttpConnectionTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected P doInBackground(String... urls) {
		P result = null;
		HttpResponse response = null;
		for(String url : urls) {
			try {
				// Only spaces are escaped; other characters pass through unchanged.
				url = url.replace(" ", "%20");
				Log.w("TEST", url);
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				
				response = httpclient.execute(get);
					
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					

				}
				else{
				    //Closes the connection.
				    response.getEntity().getContent().close();
				    // The reason phrase becomes the exception message, and the catch below handles
				    // it like any other failure.
				    throw new IOException(statusLine.getReasonPhrase());
				}
			}
			catch(Exception e) {
				processException(e);
				return null;
			}
		}
		// only the response of the last url is processed
		result = processResponse(response);
		return result;
	}

	protected abstract P processResponse(HttpResponse response);

	protected void processException(Exception e) {
		Log.e("ERROR", "connect", e);
		status = Constants.Status.CONNECTION_ERROR;
	}
	
	@Override
	protected void onPostExecute(P result) {
		super.onPostExecute(result);
		if(notifyError && context != null) {
			// This also runs after success, when status is still NO_ERROR.
			DisplayBackgroundErrorMessage.displayErrorMessage(context, status);
		}
	}
}
