package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;

/**
 * Shows the first ad of section "tipo" (ADVERTISING_APP or ADVERTISING_EVENTO, already downloaded
 * by the caller) that is dated now and belongs to "item": "-1" the app start, "" the event start
 * (ads without _ID_ITEM), otherwise a menu entry. OK answers RESULT_OK (go on), cancel and Back
 * RESULT_CANCELED. With no ad left to show it answers RESULT_OK at once.
 */
public class AdsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ads_activity);
		String item = getIntent().getStringExtra("item");
		final String filtro = "".equals(item) ? null : item;
		findViewById(R.id.ads_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.ads_annulla).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		new FileFinder(this) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				try {
					WauXMLDomParser adsParser = new WauXMLDomParser(new FileInputStream(result));
					adsParser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", filtro);
					Node annuncio = adsParser.getItem(adsParser.getFilteredItems().get(0));
					Node testo = adsParser.getChildWithName(annuncio, "_TESTO");
					if (testo != null) {
						((TextView) findViewById(R.id.ads_testo)).setText(Html.fromHtml(testo.getTextContent()));
					}
					Node src = adsParser.getChildWithName(annuncio, "Src");
					if (src != null) {
						new FileFinder(AdsActivity.this) {
							@Override
							protected void onPostExecute(File immagine) {
								super.onPostExecute(immagine);
								if (immagine != null) {
									((ImageView) findViewById(R.id.ads_immagine)).setImageBitmap(BitmapFactory.decodeFile(immagine.getAbsolutePath()));
								}
							}
						}.execute(Html.fromHtml(src.getTextContent()).toString());
					}
				} catch (Exception e) {
					// no file or no ad dated now: nothing to show, the caller goes on
					ContainerActivity.handleException(e);
					setResult(RESULT_OK);
					finish();
				}
			}
		}.execute(getIntent().getStringExtra("tipo"));
	}
}
