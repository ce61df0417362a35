package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.widget.ScrollView;

import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaOMenuEventoViewCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Buttons of the app menu (MULTIMenu items, text in "Titolo", otherwise the fields of the event
 * buttons). Each button's tag is its item's index, which BottomPanelAppClickLIstener reads back.
 */
public class MenuAppViewCreator extends MenuProgrammaOMenuEventoViewCreator {

	public MenuAppViewCreator(Activity ac, NodeList colori, int coloreP, int coloreS, ScrollView s, boolean isApp, String fMenuMetaTablet) {
		super(ac, colori, coloreP, coloreS, s, isApp, fMenuMetaTablet);
	}

	@Override
	protected String getTitolo(WauXMLDomParser parser, Node eventoSelezionato) {
		return testo(parser, eventoSelezionato, "Titolo");
	}

	@Override
	protected String getTag(WauXMLDomParser parser, Node eventoSelezionato) {
		int i = 0;
		while (parser.items.item(i) != eventoSelezionato) {
			i++;
		}
		return Integer.toString(i);
	}

	@Override
	protected Object getTagForView(String tag, String idTag) {
		return Integer.valueOf(tag);
	}
}
