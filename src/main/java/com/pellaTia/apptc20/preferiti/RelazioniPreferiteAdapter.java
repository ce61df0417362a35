/*
 * Builds list rows for relations from XML nodes. It adds a speaker image loaded in the background,
 * a star checkbox that switches the relation's favourite flag, and two status icons. getView first
 * lets the parent adapter fill the row from the attribute map, and then decorates it. The star's
 * checked state and colour come from GestoreRelazioniPreferite every time a row is bound, and
 * clicks write back through the same manager. The star's highlight colour is read once from the
 * app's preferences in the constructor. getItemId turns each node's id into a number by reading it
 * as base 36.
 */
package com.pellaTia.apptc20.preferiti;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class RelazioniPreferiteAdapter extends WauXMLAdapter {

	/**
	 * Reads and writes the same preferences file as every other GestoreRelazioniPreferite, so a
	 * star changed here shows up in favourite listings too.
	 */
	private final IGestorePreferiti gestoreRelazioniPreferite;
	private int verdone;
	private SharedPreferences prefs;

	public RelazioniPreferiteAdapter(Context context, int resource,
			HashMap<Integer, String> map, HashMap<Integer, String> imgMap,
			String idEvento, WauXMLDomParser domParser)
					throws ParserConfigurationException, SAXException, IOException {
		// No sorting fields and no header, with visibility set to false.
		this(context, resource, map, imgMap, idEvento, domParser, null, null, false);
	}

	public RelazioniPreferiteAdapter(Context context, int resource,
			HashMap<Integer, String> map,  HashMap<Integer, String> imgMap,
			String idEvento, WauXMLDomParser domParser,
			String[] sortingFields, Integer header, boolean visibility)
					throws ParserConfigurationException, SAXException, IOException {
		super(context, resource, map, imgMap, idEvento, domParser, sortingFields, header, visibility);
		nullText = true;
		prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEventoSalvato = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Star colour key is PRINCIPALE plus the event id, with appMULTI mapped to 0: for appMULTI
		// the key is com.pellaTia.apptc20.PRINCIPALE0. The fallbacks are
		// PRINCIPALEappMULTI, then the light background colour.
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+("appMULTI".equals(idEventoSalvato)?"0":idEventoSalvato)
				,prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI"
						, context.getResources().getColor(android.R.color.background_light)));
		gestoreRelazioniPreferite = new GestoreRelazioniPreferite(context);
	}

	/**
	 * Changes the parser that getView and getItemId use to read child nodes and item ids.
	 */
	public void setParser( WauXMLDomParser p ){
		this.domParser = p;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View result = super.getView(position, convertView, parent);
		String idRelazioneOld = getItemAttributeValue(position, "_ID_RELAZIONE_OLD");
		while(idRelazioneOld.length() < 4){
			idRelazioneOld = "0"+idRelazioneOld;
		}
		//recupero l'immagine del relatore																				
		Node relazioneNode = (Node)getItem(position);
		if(relazioneNode != null){
			Node urlNode = getParser().getChildWithName(relazioneNode, "URL");
			// If there is no URL child, the URL passed on is a single space.
			String url = " ";
			if(urlNode != null){
				url =urlNode.getTextContent(); 
			}

			// The image file is named from the name and surname attributes, for example "img_AB"
			// for A and B, and sits under filesDir/idEvento/.
			String nome = "img_"+getItemAttributeValue(position, "_V_NOME")+getItemAttributeValue(position, "_V_COGNOME");
			String path = context.getFilesDir().getAbsolutePath()+File.separator+idEvento+File.separator+nome;
			String[] tag = {path, url};
			// The tag is a two-element String array, with the local path first and the URL second.
			result.setTag(tag);

			if(imgMap != null)
				for (final Map.Entry<Integer, String> e : imgMap.entrySet()) {
					final ImageView img =  (ImageView)result.findViewById(e.getKey());		
					// A separate FileFinder task runs for each image view id, given the same path
					// and URL; the bitmap is set only when it returns a non-null File.
					new FileFinder(context){
						@Override
						protected void onPostExecute(File result)
						{
							super.onPostExecute(result);
							if(result != null){
								Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());  
								img.setImageBitmap(myBitmap);
							}
						}
					}.execute(new String[]{path,url});						                         
				}
		}
		final CheckBox cbStar = (CheckBox)result.findViewById(R.id.cb_star);
		// mutate() gives this row its own drawable state, so the colour filter set below does not
		// change the star in other rows that use the same resource.
		final Drawable star = context.getResources().getDrawable(R.drawable.star).mutate();
		cbStar.setButtonDrawable(star);
		if(cbStar != null){


			final String idRelazione = getItemAttributeValue(position, "_ID_RELAZIONE");

			// Recycled views keep their old state, so each bind sets both the checked state and
			// the colour from the stored flag.
			if(gestoreRelazioniPreferite.isRelazionePreferita(idRelazione)){
				cbStar.setChecked(true);
				star.setColorFilter(verdone,PorterDuff.Mode.MULTIPLY);
			}
			else{
				cbStar.setChecked(false);
				star.setColorFilter(context.getResources().getColor(android.R.color.darker_gray),PorterDuff.Mode.MULTIPLY);
			}

			// A non-focusable checkbox lets the list row itself still get item clicks.
			cbStar.setFocusable(false);
			cbStar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The toggle follows the stored flag and not the checkbox, then sets the
					// checkbox and colour to match what was just written.
					if( gestoreRelazioniPreferite.isRelazionePreferita(idRelazione) ){
						gestoreRelazioniPreferite.impostaComeNonPreferita(idRelazione);
						cbStar.setChecked(false);
						star.setColorFilter(context.getResources().getColor(android.R.color.darker_gray),PorterDuff.Mode.MULTIPLY);						
					}
					else{			
						gestoreRelazioniPreferite.impostaComePreferita(idRelazione);
						cbStar.setChecked(true);
						star.setColorFilter(verdone,PorterDuff.Mode.MULTIPLY);						
					}				
				}
			});	
		}

		// The online-act icon appears only when the _F_ATTOONLINE text is exactly "30"; this
		// method only ever makes these two icons visible and never hides them.
		Node attoNode = domParser.getChildWithName((Node)getItem(position), "_F_ATTOONLINE");
		if(attoNode!=null) 	
			if ( "30".equals(attoNode.getTextContent()) ) 
				result.findViewById(R.id.icona_attionline).setVisibility(View.VISIBLE);

		// The abstract icon depends only on whether an _ABSTRACT_PATH child exists, not on its
		// text.
		if ( domParser.getChildWithName((Node)getItem(position), "_ABSTRACT_PATH") != null)
			result.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);

		return result;

	}


	@Override
	public long getItemId(int position) {

		long n = 0;

		// Spaces and '#' are removed, then the rest is read as base 36, so "A 1#" gives 10*36+1 =
		// 361; text that cannot be parsed leaves the id at 0.
		try {n = Long.parseLong(domParser.getItemId((Node)getItem(position)).replace(" ", "").replace("#", ""), 36); } catch (NumberFormatException e) { e.printStackTrace();}

		return n;
	}
}
