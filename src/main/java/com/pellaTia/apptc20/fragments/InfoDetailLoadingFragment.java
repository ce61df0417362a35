/*
 * Resolves one info item, chosen by id, into the fragment that should display it. prepara finds
 * the local INFORMAZIONI file, locates the item with getItemParser and reads its _TIPO. For types
 * other than FOTO the fragment comes from GestoreClickListaMultiEvento; for FOTO, a second HTTP
 * request fetches the photo list and builds a PhotoPager2. Both branches finish asynchronously and
 * report only through newFrag, which condition checks and riuscita hands to the
 * onSceltaSelezionata listener. idInfo must be set before the file lookup completes, and the
 * listener before riuscita runs, since both are dereferenced there.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.programmaNuovo.LoadingFragment;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class InfoDetailLoadingFragment extends LoadingFragment {

	private MenuDinamicoSceltaSelezionata onSceltaSelezionata;
	String idInfo;
	Fragment newFrag;
	
	public void setIdInfo(String idInfo) {
		this.idInfo = idInfo;
	}
	
	public void setOnSceltaSelezionata(MenuDinamicoSceltaSelezionata onSelezionata) {
		onSceltaSelezionata = onSelezionata;
	}
	
	
	@Override
	protected boolean condition() {
		// Reports ready only once one of the asynchronous branches has stored a fragment; it stays
		// false if the lookup or the parsing threw.
		return newFrag != null;
	}

	@Override
	protected void fallimento() {
		Toast.makeText(getActivity(), getActivity().getString(R.string.dati_non_pronti), Toast.LENGTH_LONG).show();
		
	}

	@Override
	protected void riuscita() {
		onSceltaSelezionata.onSceltoFrammento(newFrag, null);
	}

	@Override
	protected void faiQuandoNonVaBene() {
		// Non fare nulla
		
	}

	@Override
	protected void prepara() {
		super.prepara();
		
		// The lookup runs asynchronously, so newFrag is still null when prepara returns.
		new FileFinder(getActivity()) {
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				
				try {
					WauXMLDomParser infoParser= new WauXMLDomParser(new FileInputStream(result));
					
					// quale info
					WauXMLDomParser itemParser = getItemParser(infoParser, idInfo);
					String tipoInfo = itemParser.getDirectChild("_TIPO").getTextContent();
			
					
					
					if (!"FOTO".equals(tipoInfo)) {
					newFrag = GestoreClickListaMultiEvento.getFragmentToOpen(tipoInfo, itemParser,context, null,idInfo);
					// When the resolved fragment is a MULTIListaFragment, it is flagged to show
					// event info.
					if (newFrag instanceof MULTIListaFragment)
						((MULTIListaFragment)newFrag).setInfoEvento(true);
					}
					
					else
						apriSlideFoto(itemParser);

				} catch (Exception e) {
					// Any failure here is only printed and leaves newFrag null, including a null
					// result file or an id that matches no item.
					e.printStackTrace();
				}
				
				
			};
		}.execute("INFORMAZIONI");
		
	}
	
	private void apriSlideFoto(WauXMLDomParser itemParser) {

		
		// The item's FotoURL is HTML-decoded, so entities such as &amp; become &, and it is
		// appended to the base address from R.string.indirizzo.
		String indirizzo = getActivity().getResources().getString(R.string.indirizzo) + Html.fromHtml(itemParser.getDirectChild("FotoURL").getTextContent()).toString();
		
		new HttpConnectionTask<String>(getActivity()) {

			@Override
			protected String processResponse(HttpResponse response) {

				try {


					InputStream is = response.getEntity().getContent();

					WauXMLDomParser fotoParser = new WauXMLDomParser(is);




					PhotoPager2 pager = new PhotoPager2();
					pager.setParser(fotoParser);


					Bundle bundle = new Bundle();

					// This relative URL prefix reaches the pager through its arguments, and the
					// pager opens at position 0.
					String url = "menu_foto.do?fun=getImg&_ID_FOTO=";
					
					bundle.putString("url", url);
					bundle.putInt("position", 0);

					pager.setArguments(bundle);

					newFrag = pager;

				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}


				// The return value is unused; this task's only result is the assignment to
				// newFrag.
				return null;

			}
		}.execute(indirizzo);
	}
	
	
	/**
	 * Searches depth first: each item's Id is compared with idInfo, and on a mismatch that item's
	 * nested item children are searched recursively before the next sibling. It returns a parser
	 * over the matching node's child nodes, or null when no item at any depth matches.
	 */
	public static WauXMLDomParser getItemParser(WauXMLDomParser parser,String idInfo) throws ParserConfigurationException, SAXException, IOException {
		for (int i = 0;i<parser.getItemsLength(); i++) {
			Node current = parser.getItem(parser.getItemIdByIndex(i));
			
			String idItem = parser.getChildWithName(current, "Id").getTextContent();
			if (idInfo.equals(idItem)) {
				return new WauXMLDomParser(current.getChildNodes(), null,null,(String)null);
			}
			else {
				WauXMLDomParser prov = new WauXMLDomParser(parser.getAllChildsWithName(current, "item"),null,null,(String)null);
				WauXMLDomParser ris = getItemParser(prov, idInfo);
				if (ris != null) return ris;
			}
				
			
		}
		
		return null;
		
	}

}
