package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaOMenuEventoViewCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Buttons of the app menu (MULTIMenu items, text in "Titolo", otherwise the fields of the event
 * buttons). Only the menu's own items get a button, those nested in a LISTA open through it. Each
 * button's tag is its item's index among all the items, which BottomPanelAppClickLIstener reads
 * back.
 */
public class MenuAppViewCreator extends MenuProgrammaOMenuEventoViewCreator {

	private NodeList tutti;

	public MenuAppViewCreator(Activity ac, NodeList colori, int coloreP, int coloreS, ScrollView s, boolean isApp, String fMenuMetaTablet) {
		super(ac, colori, coloreP, coloreS, s, isApp, fMenuMetaTablet);
	}

	@Override
	public LinearLayout creaLayout(NodeList xmlMenu, View.OnClickListener listener) throws ParserConfigurationException, SAXException, IOException {
		tutti = xmlMenu;
		final List<Node> primi = new ArrayList<Node>();
		for (int i = 0; i < xmlMenu.getLength(); i++) {
			if (!"item".equals(xmlMenu.item(i).getParentNode().getNodeName())) {
				primi.add(xmlMenu.item(i));
			}
		}
		return super.creaLayout(new NodeList() {
			@Override
			public Node item(int i) {
				return i < primi.size() ? primi.get(i) : null;
			}

			@Override
			public int getLength() {
				return primi.size();
			}
		}, listener);
	}

	@Override
	protected String getTitolo(WauXMLDomParser parser, Node eventoSelezionato) {
		return testo(parser, eventoSelezionato, "Titolo");
	}

	@Override
	protected String getTag(WauXMLDomParser parser, Node eventoSelezionato) {
		int i = 0;
		while (tutti.item(i) != eventoSelezionato) {
			i++;
		}
		return Integer.toString(i);
	}

	@Override
	protected Object getTagForView(String tag, String idTag) {
		return Integer.valueOf(tag);
	}
}
