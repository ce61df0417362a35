/*
 * Loads a logo into an ImageView through two chained FileFinder tasks. The first fetches a section
 * XML and builds the primary and secondary resource parsers from it. The second uses a
 * LogoUrlCreator over those parsers to fetch the image for idSoggetto, which is decoded and set on
 * the view on the UI thread. If either file cannot be obtained, the view is left unchanged.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.utils.LogoUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.NodeList;

public class LogoSetter {

	/**
	 * These are shared by every set call on this instance and overwritten by each section load.
	 */
	private WauXMLDomParser parserPrimario = null;
	private WauXMLDomParser parserSecondario = null;
	private Context context;
	private String idEvento;
	private String codApp;
	
	public LogoSetter(Context context, String idEvento, String codApp) {
		this.context = context;
		this.idEvento = idEvento;
		this.codApp = codApp;
	}
	
	public void set(final String idSoggetto, final ImageView img) {
		String s = "HOME";
		// For example, an idEvento of null or "0" selects MULTIApp, while "42" keeps HOME.
		if(idEvento == null || "appMULTI".equals(idEvento) || "0".equals(idEvento)) {
			s = "MULTIApp";
		}
		// A final copy is needed because the anonymous task reads it.
		final String sezione = s;
		new FileFinder(context){
			
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				try {
					if(result != null) {
						WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
						// MULTIApp XML has a single Resources list, used for both primary and
						// secondary lookup.
						if(sezione.equals("MULTIApp")) {
							NodeList risorseSponsor = parser.getDirectChildChildNodes("Resources");
							WauXMLDomParser parserRisorse = new WauXMLDomParser(risorseSponsor, null, null, (String) null);
							parserPrimario = parserRisorse;
							parserSecondario = parserRisorse;
						}
						else {
							NodeList risorseEvento = parser.getDirectChildChildNodes("RisorseEvento");
							parserSecondario = new WauXMLDomParser(risorseEvento, null, null, (String) null);
							NodeList risorseSponsor = parser.getDirectChildChildNodes("RisorseSponsor");
							parserPrimario = new WauXMLDomParser(risorseSponsor, null, null, (String) null);
						}
						// This replaces the outer task's own urlCreator field, which only the
						// inner task uses.
						urlCreator = new LogoUrlCreator(context, idEvento, codApp, parserPrimario, parserSecondario);
						new FileFinder(context, urlCreator){
							@Override
							protected void onPostExecute(File result) {
								super.onPostExecute(result);
								if(result != null) {
									// decodeFile returns null for data it cannot decode, which
									// clears the image.
									Bitmap bmp = BitmapFactory.decodeFile(result.getAbsolutePath());
									img.setImageBitmap(bmp);
								}
							}
						}.execute(idSoggetto);
					}
				}catch(Exception e) {
					// This catches errors in opening or parsing the section file.
					ContainerActivity.handleException(e);
				}
			}
			
		}.execute(s);
	}
}
