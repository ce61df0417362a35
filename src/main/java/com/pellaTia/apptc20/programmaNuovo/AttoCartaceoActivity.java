/*
 * Shows a web page full-screen under a header with a speaker photo, speaker name and title, all
 * taken from the intent extras. onCreate reads the accent colour from shared preferences and wires
 * the header, then calls displayInfo, then startVideo, which assigns web; onPause and onResume
 * both use web. Pausing swaps the page for about:blank and resuming reloads the original address.
 * Header taps go to onClick, which branches on the integer tag each view was given.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;

import java.io.File;

public class AttoCartaceoActivity extends Activity implements View.OnClickListener, View.OnTouchListener{
	
	
	private WebView web;
	private SharedPreferences prefs;
	private int verdone;
	private String idEvento;
	
   
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.atto_player_webview);
    	getActionBar().hide();
    	prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	    idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
	    if ("appMULTI".equals(idEvento)){
	    	idEvento="0";
	    }
    	// The colour is looked up under the event's own key, then under the appMULTI key, then
    	// falls back to the light background colour. For example, event "12" reads PRINCIPALE12
    	// and, if that is missing, PRINCIPALEappMULTI; an event stored as "appMULTI" reads
    	// PRINCIPALE0.
    	verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
		
    	try {
    		TextView v = ((TextView)findViewById(R.id.player_control_header).findViewById(R.id.player_close_btn));
    		v.setTextColor(verdone);
    		v.setOnClickListener(this);
    		// Tag 0 makes onClick close the activity and tag 1 makes it toggle the filler, so
    		// these values must match the switch there.
    		v.setTag(0);
    		final LinearLayout l = ((LinearLayout)findViewById(R.id.player_control_header));
    		l.setTag(1);
    		l.setOnClickListener(this);
    		getActionBar().hide();
    	} catch (NullPointerException e) {
    		// A missing header view is reported here and setup goes on, so displayInfo and
    		// startVideo still run.
    		ContainerActivity.handleException(e);
    	}
    	displayInfo();
    	startVideo(savedInstanceState);
    }
    
    public boolean onTouch(View v, MotionEvent event) {
    	if(v.getId()==R.id.player){
    		
    		if(event.getAction()==MotionEvent.ACTION_DOWN){
    			Log.i("WEBVIEW", "TOUCH");
    		}
    	}
		// Returning false leaves the touch unconsumed, so the WebView still scrolls and zooms.
		return false;
	}
    
    private void startVideo(Bundle savedInstanceState){
    	web = ((WebView)findViewById(R.id.player));
    	WebSettings webSettings = web.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        // Wide viewport plus overview mode fit the page to the screen width; pinch zoom stays on
        // but the zoom buttons are hidden.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        
    	// A plain WebViewClient keeps followed links inside this WebView instead of handing them
    	// to another app.
    	web.setWebViewClient(new WebViewClient());
    	String url = getIntent().getStringExtra("urlBase");
    	web.loadUrl(url);
    	web.setOnTouchListener(this);
    }
    private void displayInfo(){
    	String urlFotoRel = getIntent().getStringExtra("urlFotoRel");
		String pathFotoRel = getIntent().getStringExtra("pathFotoRel");
		String relatore = getIntent().getStringExtra("relatore");
		String titolo = getIntent().getStringExtra("titolo");
    	
		if (urlFotoRel != null){
			// The task runs with the local path first and the remote address second; a null result
			// leaves the speaker image unchanged.
			FileFinder fr = new FileFinder(this){
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					Log.i(getClass().toString(), "Inserimento immagine relatore");
					if(result!=null){
						ImageView relatore = (ImageView)AttoCartaceoActivity.this.findViewById(R.id.player_speaker_img);
						Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
						relatore.setImageBitmap(myBitmap);
					}
				}
				
			};
			fr.execute(pathFotoRel, urlFotoRel);
		}
		if (relatore != null){
			((TextView)findViewById(R.id.player_speaker_nome)).setText(Html.fromHtml(relatore).toString());
		}
		if(titolo != null){
			((TextView)findViewById(R.id.player_title)).setText(Html.fromHtml(titolo).toString());
		}
		
    }
    @Override
    protected void onPause() {
    	super.onPause();
    	// The platform's action-bar title view is found by resource name and tinted with the
    	// accent colour.
    	final int idAB = getResources().getIdentifier("action_bar_title", "id", "android");
    	TextView abTitle = (TextView) findViewById(idAB);
    	abTitle.setTextColor(verdone);
    	// Blanking the page stops its content while the activity is paused.
    	web.loadUrl("about:blank");
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	// The page blanked on pause is loaded again when the viewer comes back.
    	if ("about:blank".equals(web.getUrl()))
    		web.loadUrl(getIntent().getStringExtra("urlBase"));
    }

	public void onClick(View v) {
		int id = ((Integer)v.getTag());
		switch (id) {
		case 0:
			finish();
			break;
		case 1:
			showHideControl();
		}
		
	}
	private void showHideControl(){
		// Any state other than VISIBLE, including GONE, becomes VISIBLE; INVISIBLE keeps the
		// filler's space in the layout.
		if (findViewById(R.id.filler).getVisibility()==View.VISIBLE){
			findViewById(R.id.filler).setVisibility(View.INVISIBLE);
		}else{
			findViewById(R.id.filler).setVisibility(View.VISIBLE);
		}
	}
}
