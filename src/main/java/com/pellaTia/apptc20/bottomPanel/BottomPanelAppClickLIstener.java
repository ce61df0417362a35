/*
 * Click listener for app-menu buttons: it turns the clicked view's tag into an item node, wraps
 * that node's children in a new parser and hands them to a ClickAppMultiExecutor, together with
 * the activity, panel and selection callback. The executor is kept so that faiIlCLick, reached
 * from the panel's onActivityResult, can repeat the last click's action.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * App onClick listener.
 */
public class BottomPanelAppClickLIstener extends BottomPanelClickListener {

	/**
	 * chosen item listener.
	 */
	private MenuDinamicoSceltaSelezionata onScelto;
	/**
	 * item parser.
	 */
	private WauXMLDomParser itemParser;
	/** chosen option. */
	private Node scelto;
	/**
	 * Holds the executor of the most recent click; faiIlCLick acts on it.
	 */
	private ClickAppMultiExecutor executor;

	/**
	 * costruttore.
	 * 
	 * @param scelto
	 *        scelto
	 * @param ac
	 *        activity
	 * @param panel
	 *        fragment
	 * @param parser
	 *        item parser
	 */
	public BottomPanelAppClickLIstener(MenuDinamicoSceltaSelezionata scelto, Activity ac, Fragment panel, WauXMLDomParser parser) {
		super(ac, panel);
		this.itemParser = parser;
		this.onScelto = scelto;
	}

	@Override
	void cliccaView(View view) {
		// The tag must be an Integer index, e.g. tag 2 resolves to the item whose id
		// getItemIdByIndex(2) returns.
		int position = (Integer) view.getTag();
		scelto = itemParser.getItem(itemParser.getItemIdByIndex(position));
		NodeList figliScelto = scelto.getChildNodes();
		// The child parser sees only the chosen item's subnodes, not the whole menu.
		WauXMLDomParser parserFigli = new WauXMLDomParser(figliScelto, null, null, (String) null);
		executor = new ClickAppMultiExecutor() {
		};
		executor.invoke(parserFigli, activity, panelFragment, onScelto, scelto);
	}

	@Override
	public void faiIlCLick() {
		try {
			// Errors from repeating the action go to handleException rather than crashing the
			// result callback.
			executor.clicca();
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

}
