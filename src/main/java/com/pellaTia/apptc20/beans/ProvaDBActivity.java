/*
 * When created, the activity reads the asset 4107.xml into a string and converts it to JSON with
 * the xmltojson XML class. It then walks data, Sessioni and item, fills one SessioniBean per item
 * through parseJson and logs each title under the tag BEAN. The asset stream is closed in the
 * finally block, and a failure while closing is printed.
 */
package com.pellaTia.apptc20.beans;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;

import com.pellaTia.apptc20.commons.R;
import com.xmltojson.XML;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProvaDBActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prova_db);
		
		AssetManager am = this.getAssets();
		InputStream is = null;
		try {
			is = am.open("4107.xml");
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
			    // readLine drops line endings, so a newline is added back after each line to keep
			    // the text's line breaks.
			    total.append(line).append('\n');
			}
			String result = total.toString();
			com.xmltojson.JSONObject allObjects = XML.toJSONObject(result);
			// The casts expect data and Sessioni to be JSON objects and item to be an array of
			// objects.
			com.xmltojson.JSONObject container = (com.xmltojson.JSONObject) allObjects.get("data");
			com.xmltojson.JSONObject containerSessioni = (com.xmltojson.JSONObject) container.get("Sessioni");
			com.xmltojson.JSONArray item = (com.xmltojson.JSONArray) containerSessioni.get("item");
			for (int i = 0; i < item.length(); i++) {
				SessioniBean bean = new SessioniBean();
				com.xmltojson.JSONObject bySession = (com.xmltojson.JSONObject) item.get(i);
				bean.parseJson(bySession);
				Log.i("BEAN", bean.get_TITOLO());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if (is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

}
