/*
 * Shows the documents of a session through a DocumentiCategorie fragment. The action bar gets its
 * title from the "titolo" extra and its colours from shared preferences. Later selections replace
 * the container content and go on the back stack.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.DocumentiCategorie;

public class DocumentiActivity extends Activity implements OnRowSelectedListener{

	private int verdone;
	private int verdino;
	private SharedPreferences prefs;
	private String idEvento;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_layout);
		prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	    idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
	    if ("appMULTI".equals(idEvento)){
	    	idEvento="0";
	    }
	    // The background colour comes from SFONDO and the title colour from PRINCIPALE. Each falls
	    // back from the event key to the appMULTI key and then to the light background colour.
	    verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
	    verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
		Bundle extras = getIntent().getExtras();
		ActionBar actionbar = getActionBar();
		if (actionbar!=null) {
			// The title extra is read as HTML.
			actionbar.setTitle(Html.fromHtml(extras.getString("titolo")));
			ColorDrawable color = new android.graphics.drawable.ColorDrawable(verdino);
			actionbar.setBackgroundDrawable(color);
			int idAB;
			// The platform's title view is found by resource name so its text can take the accent
			// colour.
			idAB = getResources().getIdentifier("action_bar_title", "id", "android");
	    	TextView abTitle = (TextView) findViewById(idAB);
	    	abTitle.setTextColor(verdone);
		}
		
		String idSessione = extras.getString("idSessione");

		// The category is read with an empty string as the default when the extra is absent.
		String idCategoria = extras.getString("idCAtegoria", "");
		
		Fragment newFrag = new DocumentiCategorie();
		Bundle arguments = new Bundle();
		// The fragment is started with no document type and with both the atti and poster flags
		// off.
		arguments.putString("tipoDoc", null);
		arguments.putBoolean("haAtti", false);
		arguments.putBoolean("haPoster", false);  
		arguments.putString("idSessione", idSessione);
		arguments.putString("idCategoria", idCategoria);
		newFrag.setArguments(arguments);
		// A recreated activity gets its fragments back from the saved state.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(R.id.contain, newFrag);
			ft.commit();
		}
	}
	@Override
	public void onFragmentItemSelected(Fragment fragment, Integer containerId,
			String animationType) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.contain, fragment);
		// Using the class name as the back-stack entry lets Back return to the previous list.
		ft.addToBackStack(fragment.getClass().getName());
        ft.commit();
	}
	
}
