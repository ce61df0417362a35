package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.widget.ScrollView;

import com.pellaTia.apptc20.bottomPanel.MenuBottoniViewCreator;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Buttons of the programme menu (PulsantiProgramma) and of the event's bottom panel (MENU_EVENTO
 * items, whose buttons get their Sezione as tag in MenuBottoniViewCreator). Fields of a button:
 * _V_NOME text, _TAG target of a programme button, _TIPO, _IMMAGINE icon name or server path,
 * _POSIZIONE_IMMAGINE (T text only, I icon only, R/L/U/D icon left/right/below/above the text,
 * default D), _COLORE_PULSANTE, _COLORE_TESTO (A = black or white by the button), _COLORE_BORDO
 * ("P" main colour, "S" second colour or "#rrggbb"), _ALTEZZA, _LARGHEZZA, _RAGGIO in percent of
 * the panel (default 15, 50, 0).
 */
public class MenuProgrammaOMenuEventoViewCreator extends MenuBottoniViewCreator {

	public MenuProgrammaOMenuEventoViewCreator(Context aC, NodeList colori, int colorePr, int coloreSec, ScrollView s,
			Boolean provenienzaProgrammaOApp, String menuMeta) {
		super(aC, colori, colorePr, coloreSec, s, provenienzaProgrammaOApp, menuMeta);
	}

	protected String testo(WauXMLDomParser parser, Node nodo, String campo) {
		Node n = parser.getChildWithName(nodo, campo);
		return n == null ? null : n.getTextContent();
	}

	private int colore(String valore, int predefinito) {
		if ("P".equals(valore))
			return colorePrincipale;
		if ("S".equals(valore))
			return coloreSecondario;
		return valore == null ? predefinito : Color.parseColor(valore);
	}

	private Float numero(WauXMLDomParser parser, Node nodo, String campo, float predefinito) {
		String valore = testo(parser, nodo, campo);
		return valore == null ? predefinito : Float.parseFloat(valore);
	}

	@Override
	protected String getTipo(WauXMLDomParser parser, Node eventoSelezionato) {
		return testo(parser, eventoSelezionato, "_TIPO");
	}

	@Override
	protected String getTag(WauXMLDomParser parser, Node eventoSelezionato) {
		return testo(parser, eventoSelezionato, "_TAG");
	}

	@Override
	protected String getTitolo(WauXMLDomParser parser, Node eventoSelezionato) {
		return testo(parser, eventoSelezionato, "_V_NOME");
	}

	@Override
	protected int getColorePulsante(WauXMLDomParser parser, Node eventoSelezionato) {
		return colore(testo(parser, eventoSelezionato, "_COLORE_PULSANTE"), coloreSecondario);
	}

	@Override
	protected boolean isColoreTestoAuto(WauXMLDomParser parser, Node eventoSelezionato) {
		return "A".equals(testo(parser, eventoSelezionato, "_COLORE_TESTO"));
	}

	@Override
	protected int getColoreTesti(WauXMLDomParser parser, Node eventoSelezionato, int colorePulsante, boolean testoAuto) {
		return testoAuto ? getTextColor(colorePulsante) : colore(testo(parser, eventoSelezionato, "_COLORE_TESTO"), colorePrincipale);
	}

	@Override
	protected int getColoreBordi(WauXMLDomParser parser, Node eventoSelezionato) {
		return colore(testo(parser, eventoSelezionato, "_COLORE_BORDO"), getColorePulsante(parser, eventoSelezionato));
	}

	@Override
	protected String[] getStringheImmagine(WauXMLDomParser parser, Node eventoSelezionato) {
		String immagine = testo(parser, eventoSelezionato, "_IMMAGINE");
		if (immagine == null || "".equals(immagine))
			return null;
		if (immagine.contains("/")) {
			// a server path: "local copy##address", kept in <current event folder>/immaginiMenu
			String cartella = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
			String percorso = Html.fromHtml(immagine).toString();
			immagine = context.getFilesDir().getAbsolutePath() + File.separator + cartella + File.separator + "immaginiMenu"
					+ File.separator + percorso.substring(percorso.lastIndexOf('/') + 1) + "##" + context.getResources().getString(R.string.indirizzo) + percorso;
		}
		String posizione = testo(parser, eventoSelezionato, "_POSIZIONE_IMMAGINE");
		return new String[] { posizione == null ? "D" : posizione, immagine };
	}

	@Override
	protected Integer[] getPaddings(WauXMLDomParser parser, Node eventoSelezionato) {
		// null: the default margin on every side
		return new Integer[4];
	}

	@Override
	protected Float[] getDimensioniPulsante(WauXMLDomParser parser, Node eventoSelezionato) {
		return new Float[] { numero(parser, eventoSelezionato, "_ALTEZZA", 15f), numero(parser, eventoSelezionato, "_LARGHEZZA", 50f),
				numero(parser, eventoSelezionato, "_RAGGIO", 0f) };
	}

	/**
	 * The programme menu reads the tag by prefix: ORARIO, SALA, SINOTTICO, LISTA_TAG, FACULTY,
	 * AGENDA, and "TAG <_ID_TAG>".
	 */
	@Override
	protected Object getTagForView(String tag, String idTag) {
		return "TAG".equals(tag) ? tag + " " + idTag : tag;
	}
}
