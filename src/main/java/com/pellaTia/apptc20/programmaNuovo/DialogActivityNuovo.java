package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;


/**
 * Dialog-style host for SessioneDettaglioFragment, which receives the intent extras as its
 * arguments.
 */
public class DialogActivityNuovo extends Activity implements OnRowSelectedListener {
	private boolean goneToRels=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, otherwise requesting the window feature throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.empty_layout);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
	
		//ora con quanto appena settato prendo le dimensioni
		float width = metrics.widthPixels;
		// The width is reduced to 70% when deviceName contains "IPAD", e.g. 1200 px becomes 840
		// px.
		if (getResources().getString(R.string.deviceName).contains("IPAD")) {
			width*=.7;
		}
		getWindow().setLayout((int) width, WindowManager.LayoutParams.MATCH_PARENT);
		// Add fragment to layout
		Fragment newFrag = new SessioneDettaglioFragment();
		
		Bundle extras = getIntent().getExtras();
		newFrag.setArguments(extras);
		FragmentTransaction t = getFragmentManager().beginTransaction();
		t.replace(R.id.contain, newFrag);
		t.commit();
	}
	@Override
	public void onFragmentItemSelected(Fragment fragment, Integer containerId,
			String animationType) {
		//per capire se arrivo alla dialog di relazione per la prima volta 
		//dalla lista delle relazioni, oppure se sono tornato indietro facendo pop
		goneToRels = true;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.contain, fragment);
        ft.addToBackStack(fragment.getClass().getName());
        ft.commit();
	}
	
	@Override
    public void onBackPressed() {
		//se ero alla lista delle relazioni e ora sono alla dettaglio 
		//della relazione a cui sè cliccato, mi riporta indietro
		//altrimenti chiude la dialog
		if (goneToRels) {
			
			// Only one level is tracked. After one pop, the next back press closes the dialog even
			// if more fragments were pushed.
			goneToRels = false;
			super.onBackPressed();
		}else{
			finish();
		}
    }
}
