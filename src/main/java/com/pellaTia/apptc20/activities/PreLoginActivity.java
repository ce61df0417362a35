package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;

/**
 * The launcher. A push naming an event (idEvento other than "0" or empty) opens that event,
 * everything else (the plain start, a push of the app, the restart after a logout) opens the app
 * home. The push extras are handed on as they came, plus "imgUrl" as "url" for AppActivity.
 */
public class PreLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent().putExtras(getIntent());
		intent.putExtra("url", getIntent().getStringExtra("imgUrl"));
		String idEvento = getIntent().getStringExtra("idEvento");
		if (idEvento != null && !"".equals(idEvento) && !"0".equals(idEvento)) {
			apri(this, idEvento, intent, -1);
		} else {
			// The app home already open is brought back and rebuilt, the screens above it close.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			apri(this, "appMULTI", intent, -1);
		}
	}

	/**
	 * Makes idEvento ("appMULTI" for the app) the current one, then reads _F_MENU_BOTTONI from its
	 * settings (MULTIApp or HOME) into the preference that chooses the list or the bottom-button
	 * menu, and opens AppActivity or ContainerActivity. The activities choose their layout in
	 * onCreate, before they load those settings themselves. A negative requestCode starts the
	 * activity and closes the caller; otherwise the result goes back to the caller.
	 */
	public static void apri(final Activity ac, final String idEvento, final Intent intent, final int requestCode) {
		final boolean app = "appMULTI".equals(idEvento);
		final SharedPreferences prefs = ac.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", idEvento).commit();
		new FileFinder(ac) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (result != null) {
					try {
						Node flag = new WauXMLDomParser(new FileInputStream(result)).getDirectChild("_F_MENU_BOTTONI");
						prefs.edit().putBoolean(app ? "com.pellaTia.apptc20.fMenuAppBottoni" : "com.pellaTia.apptc20.fMenuBottoni" + idEvento,
								flag != null && "1".equals(flag.getTextContent())).commit();
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}
				intent.setClass(ac, app ? AppActivity.class : ContainerActivity.class);
				if (requestCode < 0) {
					ac.startActivity(intent);
					ac.finish();
				} else {
					ac.startActivityForResult(intent, requestCode);
				}
			}
		}.execute(app ? "MULTIApp" : "HOME");
	}
}
