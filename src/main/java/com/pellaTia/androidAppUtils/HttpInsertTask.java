package com.pellaTia.androidAppUtils;

import android.content.Context;

import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.ByteArrayInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Node;

/**
 * Sends a GET that stores something on the server and hands the outcome to checkRisultato on the
 * UI thread: the type of the reply's action element ("inserted", "error", ...), the whole body
 * when it has none, or null when the request failed.
 */
public abstract class HttpInsertTask extends HttpConnectionTask<String> {

	public HttpInsertTask(Context context) {
		super(context);
	}

	@Override
	protected String processResponse(HttpResponse response) {
		String corpo = null;
		try {
			corpo = EntityUtils.toString(response.getEntity(), "UTF-8");
			Node tipo = new WauXMLDomParser(new ByteArrayInputStream(corpo.getBytes("UTF-8")))
					.getDirectChildAttribute("action", "type");
			if (tipo != null) {
				return tipo.getTextContent();
			}
		} catch (Exception e) {
			// A body that is not XML is passed on as it is.
		}
		return corpo;
	}

	@Override
	protected void onPostExecute(String risultato) {
		super.onPostExecute(risultato);
		checkRisultato(risultato);
	}

	public abstract void checkRisultato(String risultato);
}
