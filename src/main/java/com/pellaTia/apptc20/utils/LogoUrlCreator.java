/*
 * Finds the remote URL of a sponsor or subject logo in one or two XML parsers and builds the local
 * file where it is stored. getRemoteUrl picks a lookup tag based on whether a specific event is
 * active. trovaurl then searches the primary parser and falls back to the secondary one.
 */
package com.pellaTia.apptc20.utils;

import android.content.Context;
import android.text.Html;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;

import org.w3c.dom.Node;

public class LogoUrlCreator implements UrlCreator {
	private Context context;
	private String codApp;
	private String idEvento;
	private WauXMLDomParser parserPrimario;
		
	
	private WauXMLDomParser parserSecondario;
	public LogoUrlCreator(Context context, String idEvento, String codApp, WauXMLDomParser parserPrimario, WauXMLDomParser parserSecondario) {
		this.context=context;
		this.idEvento=idEvento;
		this.codApp=codApp;
		this.parserPrimario=parserPrimario;
		this.parserSecondario=parserSecondario;
	}

	@Override
	public String getRemoteUrl(String idSoggetto) {
		
		String tag="";
		if(idEvento!=null && !"appMULTI".equals(idEvento) && !"0".equals(idEvento)){
			// For a specific event the tag joins subject and event: subject "5" in event "12"
			// gives "LOGO_SPONSOR5#12". A null, "appMULTI" or "0" event uses the session-file tag.
			tag="LOGO_SPONSOR"+idSoggetto+"#"+idEvento;
		}
		else{//homeMulti
			tag="LOGO_SOGGETTO_SESSION_FILE_NAME#"+codApp+"#"+idSoggetto;
		}
		return trovaurl(idSoggetto, tag);
	}
	
	private String trovaurl(String idSoggetto,String tag){
			
	
		String url=null;
		Node logoNode=null;
		if(parserPrimario!=null){
			logoNode = parserPrimario.getItem(tag);
			if(logoNode==null && parserSecondario!=null){
				
				// The secondary parser is searched by bare subject id for an event, or by the
				// session-name tag otherwise.
				tag=idSoggetto;
				if(idEvento==null || "appMULTI".equals(idEvento) || "0".equals(idEvento)){//homeMulti
					tag="LOGO_SPONSOR_SESSION_NAME"+codApp+"#"+idSoggetto;
				}
				logoNode=parserSecondario.getItem(tag);
				if (logoNode!=null && parserSecondario.getChildWithName(logoNode, "Src")!=null){
					url=parserSecondario.getChildWithName(logoNode, "Src").getTextContent();
				}
				
			}else if(parserPrimario.getChildWithName(logoNode, "Src")!=null){
				url=parserPrimario.getChildWithName(logoNode, "Src").getTextContent();
			}

			// Src is HTML-unescaped and prefixed with the base address. The result stays null with
			// no primary parser or no Src.
			if (url!=null)
				url = context.getResources().getString(R.string.indirizzo) + Html.fromHtml(url).toString();
	}
		
		return url;
	}
	

	@Override
	public File getFileForSezione(String idSoggetto) {
		
		// A null or "0" event maps to the appMULTI folder; event 12 with subject 5 gives
		// <files>/12/Logo_5.png.
		String path=context.getFilesDir().getAbsolutePath()+
				File.separator+
				(idEvento==null || "0".equals(idEvento)?"appMULTI":idEvento)+
				File.separator+
				"Logo_"+idSoggetto+".png";
		return new File(path);
	}
	
	
}
