/*
 * Resolves a section key, or an explicit path and URL, to a local file on a background thread,
 * downloading it over HTTP only when no local copy exists. doInBackground picks the remote URL and
 * target file, then either reuses the file or calls downloadFile followed by the doWhenFileExists
 * hook. Failures go to processException and give a null result, which subclasses receive in
 * onPostExecute.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pellaTia.apptc20.utils.UrlCreator;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileFinder extends AsyncTask<String, Void, File> {
	
	protected Context context;
	
	protected UrlCreator urlCreator;
	
	public FileFinder(Context context) {
		this.context = context;
		urlCreator = new XmlUrlCreator(context);
	}
	
	public FileFinder(Context context, String pass) {
		this.context = context;
		urlCreator = new XmlUrlCreator(context, pass);
	}
	
	public FileFinder(Context context, UrlCreator urlCreator) {
		this.context = context;
		this.urlCreator = urlCreator;
	}

	@Override
	protected File doInBackground(String... params) {
		String urlRemota;
		File fileLocale;
		// With one param it is a section key handed to the UrlCreator. With two or more, params[0]
		// is the local path and params[1] the URL, and any later params are ignored.
		if(params.length <= 1) {
			urlRemota = urlCreator.getRemoteUrl(params[0]);
			fileLocale = urlCreator.getFileForSezione(params[0]);
		}
		else {
			urlRemota = params[1];
			fileLocale = new File(params[0]);
		}
		
		// An existing file is returned as is, with no check that it is current.
		if(fileLocale != null && fileLocale.exists()){
			Log.w("FILEFINDER", "Preso il file: " + urlRemota + " da: " + fileLocale.toString());
		}
		else {
			try {
				Log.w("FILEFINDER", "Scarico il file: " + urlRemota + " in: " + fileLocale.toString());
				downloadFile(fileLocale, urlRemota);
				// Runs only after a download that threw nothing, so subclasses can post-process
				// fresh files; it is not called for files already present.
				doWhenFileExists(fileLocale);
			}catch(Exception e) {
				processException(e);
				// A null result tells onPostExecute the file could not be obtained.
				fileLocale = null;
			}
		}
		
		return fileLocale;
	}

	protected void doWhenFileExists(File fileLocale) {
	}

	protected void downloadFile(File fileLocale, String urlRemota) throws Exception {
		Log.w(this.getClass().toString(), "connessione a url: "+urlRemota);
		URL url = new URL(urlRemota);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    	try{
    	    InputStream in = new BufferedInputStream(urlConnection.getInputStream());

    	    // Missing parent directories are created first, since FileOutputStream cannot create a
    	    // file in a directory that does not exist.
    	    fileLocale.getParentFile().mkdirs();
    	    // Written beside the file and renamed over it, so a screen reading the file meanwhile
    	    // never finds it half written.
    	    File parziale = new File(fileLocale.getPath() + ".part");
    	    FileOutputStream outputStream = new FileOutputStream(parziale);
    	    int i;
    	    byte byteArray[] = new byte[1024];

    	    try{
    	    // read returns -1 at end of stream and otherwise the count it filled, so a last
    	    // partial chunk is written with its true length, e.g. 300 of 1024 bytes.
    	    while((i = in.read(byteArray)) != -1){
    	    outputStream.write(byteArray, 0,i);
    	    }
    	    }finally{
    	    outputStream.close();
    	    }
    	    parziale.renameTo(fileLocale);
    	}finally{
    	    // Runs even when reading or writing throws, so the connection is always released.
    	    urlConnection.disconnect();
    	}
	}

	/**
	 * By default this only logs; subclasses may override it.
	 */
	protected void processException(Exception e) {
		Log.e(getClass().getName(), e.getMessage(), e);
	}
}
