/*
 * Downloads the photo list of one roll from the server and shows it in a PhotoPager2 placed in the
 * activity's container. The request URL is built from the idRoll and tipo extras. The response
 * body is parsed in processResponse, and the parser is then handed to onPostExecute, which builds
 * the pager. The banner interface is implemented with no sponsor and no drawer.
 */
package com.pellaTia.apptc20.fragments.fotoManager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.apache.http.HttpResponse;

/**
 * Le foto di un rullino (extra "idRoll"; "tipo" R rullino, E espositore), sfogliate con
 * PhotoPager2. La lista viene da fotomanager.do: item con Src.
 */
public class PhotoGalleryActivity extends Activity implements BannerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_layout);
		// Extras are appended as they are, so a missing extra becomes the text "null" in the
		// query.
		String url = getResources().getString(R.string.indirizzo) + "fotomanager.do?fun=getAll&sprq=FROMAPP&_ID_ROLL="
				+ getIntent().getStringExtra("idRoll") + "&_TIPO=" + getIntent().getStringExtra("tipo");
		new HttpConnectionTask<WauXMLDomParser>(this) {
			@Override
			protected WauXMLDomParser processResponse(HttpResponse response) {
				try {
					return new WauXMLDomParser(response.getEntity().getContent());
				} catch (Exception e) {
					ContainerActivity.handleException(e);
					// A null parser makes onPostExecute skip the pager, so the screen keeps the
					// empty layout.
					return null;
				}
			}

			@Override
			protected void onPostExecute(WauXMLDomParser result) {
				super.onPostExecute(result);
				// Also skipped when the activity is closing, so that no transaction is made on a
				// finishing activity.
				if (result == null || isFinishing()) return;
				PhotoPager2 pager = new PhotoPager2();
				pager.setParser(result);
				Bundle args = new Bundle();
				args.putString("url", "fotomanager.do?fun=getImg&_ID_FOTO=");
				// Position 0 opens the pager on the first photo of the list.
				args.putInt("position", 0);
				pager.setArguments(args);
				// commitAllowingStateLoss lets the replace go through even if the activity state
				// was already saved when the download ended.
				getFragmentManager().beginTransaction().replace(R.id.contain, pager).commitAllowingStateLoss();
			}
		}.execute(url);
	}

	@Override
	public void setSponsorVisibility(int visibility) {
	}

	@Override
	public int getSponsorVisibility() {
		// Reports the banner as always hidden.
		return View.GONE;
	}

	@Override
	public void setDrawerVisibility(int visibility) {
	}
}
