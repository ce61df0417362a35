/*
 * Builds a bottom button menu as a vertical LinearLayout of horizontal rows from XML item nodes,
 * putting buttons into a row until their widths, given as percentages, add up to more than 100.
 * Subclasses supply each button's title, type, tag, colours, paddings, size and image mode through
 * the abstract hooks; creaLayout reads the XML and calls them, and personalizzaBottone turns their
 * percentage values into pixels. The pixel factors come from the ScrollView's parent FrameLayout
 * size, taken once in the constructor. If that parent has not been measured yet, every size
 * becomes zero. Icons load in a ButtonIconGetter AsyncTask and are set on the button when it
 * finishes; section buttons instead get a Sezione object as their view tag.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.NewsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoParser;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;
import com.pellaTia.apptc20.programmaNuovo.SessioneDettaglioAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class MenuBottoniViewCreator {
	/**
	 * Takes the density, the pixel factors and the background colour from the context, the
	 * ScrollView and the colori nodes; none of these are recomputed later, so a resized parent
	 * needs a new instance.
	 */
	public MenuBottoniViewCreator(Context aC, NodeList colori, int colorePr,
			int coloreSec, ScrollView s, Boolean provenienzaProgrammaOApp,
			String menuMeta) {
		this.isProgrammaOrApp = provenienzaProgrammaOApp;
		context = aC;
		// Used to turn dp into pixels for the margin and border stroke; for example, density 2
		// gives a 5dp margin of 10px.
		mDensity = aC.getResources().getDisplayMetrics().density;
		// Becomes "I" when menuMeta is null or the deviceName string resource is "PHONE";
		// otherwise menuMeta is kept as is, and creaLayout treats "S" as left gravity and "D" as
		// right gravity.
		fMenuMetaTablet = (menuMeta == null || "PHONE".equals(
				context.getResources().
				getString(R.string.deviceName)))?"I":menuMeta;
		// Pixels per percentage unit; for example, an 800px-tall parent gives 8, so a button
		// height of 10 becomes 80px. The parent must be a FrameLayout or the cast throws.
		conversioneH = ((FrameLayout)s.getParent()).getHeight()/100f;
		conversioneL = ((FrameLayout)s.getParent()).getWidth()/100f;
		// Any mode other than "I" halves the horizontal factor: a 1080px-wide parent gives 10.8,
		// then 5.4, so a full row of 100 spans half the parent.
		if(!"I".equals(fMenuMetaTablet))
			conversioneL = conversioneL/2f;
		colorePrincipale = colorePr;
		coloreSecondario = coloreSec;
		// "P" and "S" in _COLORE_SFONDO pick the primary or secondary colour; anything else must
		// parse as a colour string. A missing node or a bad colour is passed to handleException,
		// and coloreSfondo keeps its default of 0.
		try {
			if (colori != null) {
				WauXMLDomParser parser = new WauXMLDomParser(colori, null, null,
						(String) null);
				String valColSfondo = parser.getDirectChild("_COLORE_SFONDO")
						.getTextContent();
				if ("P".equals(valColSfondo))
					coloreSfondo = colorePrincipale;
				else if ("S".equals(valColSfondo))
					coloreSfondo = coloreSecondario;
				else
					coloreSfondo = Color.parseColor(valColSfondo);
			} else
				coloreSfondo = ((Activity) context).getResources().getColor(
						android.R.color.transparent);
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	/**
	 * Used only when the item has no _COD_SEZIONE node, whose text otherwise decides the type.
	 */
	protected abstract String getTipo(WauXMLDomParser parser,
			Node eventoSelezionato);

	/**
	 * Its result is passed, together with the _ID_TAG text, to getTagForView.
	 */
	protected abstract String getTag(WauXMLDomParser parser,
			Node eventoSelezionato);
	protected abstract String getTitolo(WauXMLDomParser parser,
			Node eventoSelezionato);

	/**
	 * Fill colour of the button's rounded-rectangle background.
	 */
	protected abstract int getColorePulsante(WauXMLDomParser parser,
											 Node eventoSelezionato);

	/**
	 * Tells getColoreTesti whether to derive the text colour from the button colour, for example
	 * through getTextColor.
	 */
	protected abstract boolean isColoreTestoAuto(WauXMLDomParser parser,
												 Node eventoSelezionato);

	/**
	 * Receives the button colour and the auto flag so it can choose a contrasting colour; the
	 * result also tints bundled icons.
	 */
	protected abstract int getColoreTesti(WauXMLDomParser parser,
										  Node eventoSelezionato, int colorePulsnate,
										  boolean testoAuto);

	/**
	 * Colour of the 1dp border stroke drawn around the button.
	 */
	protected abstract int getColoreBordi(WauXMLDomParser parser,
										  Node eventoSelezionato);

	/**
	 * Picks opaque black on a bright button and opaque white otherwise, so the text keeps its
	 * contrast.
	 */
	protected int getTextColor(int buttonColor) {
		return SessioneDettaglioAdapter.isBright(buttonColor) ? 0xff000000
				: 0xffffffff;
	}

	/**
	 * Index 0 holds the mode letter (T, I, R, L, U or D) and index 1 holds the icon keyword or a
	 * "localPath##url" pair; null means text only.
	 */
	protected abstract String[] getStringheImmagine(WauXMLDomParser parser,
			Node eventoSelezionato);

	/**
	 * Four entries in the order top, left, bottom, right, in percentage units; a null entry
	 * becomes -1, which means the default 5dp margin.
	 */
	protected abstract Integer[] getPaddings(WauXMLDomParser parser,
			Node eventoSelezionato);

	/**
	 * Index 0 is the height and index 1 the width, both in percentage units, and neither may be
	 * null because both are unboxed; index 2 is the corner radius and may be null, which means
	 * square corners.
	 */
	protected abstract Float[] getDimensioniPulsante(WauXMLDomParser parser,
			Node eventoSelezionato);

	/**
	 * Called with the button's tag and its _ID_TAG text; the returned object becomes the view tag
	 * unless a Sezione replaces it.
	 */
	protected abstract Object getTagForView(String tipo, String tag);

	protected Context context;
	/**
	 * ARGB background of the whole menu layout; it is 0 if the constructor's colour parsing
	 * failed.
	 */
	private int coloreSfondo;
	protected int colorePrincipale, coloreSecondario;
	/**
	 * Unboxed in creaLayout, so a null value would throw there.
	 */
	private Boolean isProgrammaOrApp;
	private final float conversioneH, mDensity;
	/**
	 * Not final because the constructor halves it in the non-"I" modes.
	 */
	private float conversioneL;

	/**
	 * Resolves one icon off the main thread; doInBackground ignores its parameters and reads only
	 * the fields set by the constructor, and each caller overrides onPostExecute to attach the
	 * result.
	 */
	private class ButtonIconGetter extends
			AsyncTask<String, Drawable, Drawable> {

		int coloreTesti;
		String immagine;
		int hBottone;

		public ButtonIconGetter(String immagine, int coloreTesti, int hBottone) {
			this.immagine = immagine;
			this.coloreTesti = coloreTesti;
			this.hBottone = hBottone;
		}

		/**
		 * Known keywords match case-insensitively, except "FOTO_MANAGER", which must match
		 * exactly; other values are downloaded, and because this runs in the background the
		 * network access stays off the UI thread.
		 */
		@Override
		protected Drawable doInBackground(String... params) {
			Drawable icona;
			if ("HOME".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.home);
			else if ("BACK".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(
						R.drawable.back_pieno);
			else if ("C2C".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.c2c);
			else if ("CUFFIE".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.cuffie);
			else if ("DOCUMENTI".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(
						R.drawable.documenti);
			else if ("EPOSTER".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.eposter);
			else if ("ESPOSITORI".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(
						R.drawable.espositori);
			else if ("INFORMAZIONI".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(
						R.drawable.informazioni);
			else if ("LIBRO".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.libro);
			else if ("LIVE".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.live);
			else if ("LUOGHI".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.luoghi);
			else if ("MICROFONO".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(
						R.drawable.microfono);
			else if ("OROLOGIO".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.orologio);
			else if ("PROGRAMMA".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.programma);
			else if ("STAND".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.stand);
			else if ("STELLA".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.stella);
			else if ("TELECAMERA".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(
						R.drawable.telecamera);
			else if ("CHAT".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.chat);
			else if ("HELP".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.help);
			else if ("FOTOCAMERA".equalsIgnoreCase(immagine)
					|| "FOTO_MANAGER".equals(immagine))
				icona = context.getResources().getDrawable(
						R.drawable.fotocamera);
			else if ("UTENTE".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.utente);
			else if ("ALLEGATO".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.allegato);
			else if ("CALENDARIO".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.calendar);
			else if ("CARRELLO".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.carrello);
			else if ("CONFERENZA".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(
						R.drawable.conference);
			else if ("EDITA".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.document);
			else if ("FORMAZIONE".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(
						R.drawable.formazione);
			else if ("INGRANAGGI".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.gear);
			else if ("GRAFFETTA".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.graffetta);
			else if ("IDEA".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.idea);
			else if ("IMPOSTAZIONI".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(
						R.drawable.impostazioni);
			else if ("INTERNET".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.internet);
			else if ("WEB".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.internet);
			else if ("LUCCHETTO".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.lucchetto);
			else if ("MEMBRO".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.member);
			else if ("MUSEO".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.musei);
			else if ("IMPOSTAZIONI".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(
						R.drawable.impostazioni);
			else if ("GENTE".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.people);
			else if ("PRESENTAZIONE".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(
						R.drawable.presentazione);
			else if ("PIN".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.pushpin);
			else if ("QRCODE".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.qrcode);
			else if ("STRUMENTI".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.strumenti);
			else if ("PELLICOLA".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.video);
			else if ("CIAK".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.video2);
			else if ("BANDIERA".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.bandiera);
			else if ("TELEVOTER".equalsIgnoreCase(immagine))
				icona = context.getResources().getDrawable(R.drawable.televoter);
			else {
				// formato "percorsoLocale##urlRemoto": l'icona viene scaricata se non presente in locale
				if(immagine!=null && immagine.contains("##")){
					// Splits the "##" pair: the first part is the local cache path and the second
					// is the remote URL, HTML-unescaped so that, for example, "&amp;" becomes "&".
					// Any further parts are ignored.
					String[] immaginiStrings = immagine.split("\\#\\#");
					String idLocale = immaginiStrings[0];
					String urlRemoto = Html.fromHtml(immaginiStrings[1]).toString();
					File f = new File(idLocale);
					// Downloads only when no cached file exists, so a file saved on an earlier
					// build is reused without network access.
					if(!f.exists()){
						URL url = null;
						OutputStream output = null;
						InputStream input = null;
				        URLConnection connection = null;
				        try {
				            url = new URL(urlRemoto);
				            connection = (HttpURLConnection)url.openConnection();
				            connection.setRequestProperty("User-agent","Mozilla/4.0");
				            connection.connect();
				            // download the file
				            input = new BufferedInputStream(connection.getInputStream());
				            // Creates any missing cache directories before the file is opened for
				            // writing.
				            f.getParentFile().mkdirs();
				            output = new FileOutputStream(f);
				            // Copies the response to the file in 1 KB chunks until read returns
				            // -1.
				            byte data[] = new byte[1024];
				            int count;
				            while ((count = input.read(data)) != -1) {
				                output.write(data, 0, count);
				            }
				            output.close();
						} catch (IOException e) {
							f.delete(); // no partial icon is kept, so the next build downloads it again
							e.printStackTrace();
						} finally {
							if (connection != null) {
								((HttpURLConnection) connection)
										.disconnect();
							}
						}
				    }
					// Decodes whatever is on disk; if the download failed, the file was deleted,
					// decoding gives null, and the button gets no icon.
					Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
					if(bmp !=null){
						// Both sizes come from dimension resources: the bitmap is scaled to
						// icona_menu_bottoni pixels, and the drawable bounds use
						// altezza_totale_menu.
						int pixelsImgs=context.getResources().
								getDimensionPixelSize(R.dimen.altezza_totale_menu);
						int size = context.getResources().getDimensionPixelSize(
								R.dimen.icona_menu_bottoni);
						DisplayMetrics dm = context.getResources().getDisplayMetrics();
						// With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so px
						// equals size.
						float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, size, dm);
						
						// Scales to a square without filtering, whatever the source aspect ratio.
						Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmp, (int)(px), (int)(px), false);
						
						Drawable dr =new BitmapDrawable(context.getResources(), resizedBitmap);
						dr.setBounds( 0, 0, pixelsImgs, pixelsImgs);
						icona=dr;
					}else
						icona=null;
				}else{
					// An unknown keyword without "##" is logged and null is returned, so
					// onPostExecute receives null.
					Log.e(getClass().getName(), "Tipo icona non conosciuto: " + immagine);
					return null;	
				}
			}
			// Only bundled icons are tinted; downloaded images keep their own colours.
			if(icona!=null){
				if(!immagine.contains("##")){
					// mutate keeps the colour filter from spreading to other users of the same
					// resource drawable; SRC_ATOP paints the text colour over the icon's opaque
					// pixels.
					icona = icona.mutate();
					icona.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);
				}
			}else
				icona=null;
			return icona;
		}
	}
	

	/**
	 * Crea il layout del menu a bottoni, disponendo i pulsanti in righe
	 * la cui larghezza totale non supera il 100%.
	 */
	public LinearLayout creaLayout(NodeList xmlMenu,
			View.OnClickListener listener) throws ParserConfigurationException,
			SAXException, IOException {
		// Root of the menu: full width, height set by its rows, background coloreSfondo, and 10px
		// of bottom padding.
		LinearLayout res = new LinearLayout(context);
		res.setLayoutParams(new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		res.setOrientation(LinearLayout.VERTICAL);
		res.setBackgroundColor(coloreSfondo);
		res.setPadding(0, 0, 0, 10);
		
		// items holds every button node; a node is skipped unless it passes the parent and section
		// checks below.
		WauXMLDomParser mParserMenu = new WauXMLDomParser(xmlMenu, null, null, (String) null);
		ButtonWithDrawable toAdd;
		String testo, tag, idTag;
		Float[] dimensioni;
		float l, h, cornerRadius, tot=0, hRiga=0;
		Integer[] paddings;
		int colorePulsante, bordo, colorePulsanteTesto, margin;
		// Default padding of 5dp in pixels, used wherever a padding entry is -1.
		margin = (int) (5f*mDensity);
		String[] immString;
		Node currentEvento;
		Node idEvento;
		TCDBHelper database;
		int pTop, pLeft, pBottom, pRight;
		boolean coloreTestoAuto;
		String tipo;
		String testoNotifica;
		String idSezione;
		String fHelp;
		String fCatColl;
		String fLinkEst;
		NodeList coloriBottoni;
		NodeList pulstanti;
		// Row being filled; it is added to res when the next button would push the width total
		// above 100, and once more after the loop.
		LinearLayout lineaCorrente = new LinearLayout(context);
		lineaCorrente.setOrientation(LinearLayout.HORIZONTAL);
		for ( // INIZIA il ciclo per ogni pulsante presente nell'XML
				int i = 0; i < mParserMenu.items.getLength(); i++) {
			// recupera il nodo con i dati corrispondenti al pulsante
			Node n = mParserMenu.items.item(i);
			
			// Only top-level items become buttons: those with no _ID_PADRE or with _ID_PADRE equal
			// to "-1".
			if(n!=null && (mParserMenu.getChildWithName(n, "_ID_PADRE")==null || 
					"-1".equals(mParserMenu.getChildWithName(n, "_ID_PADRE").getTextContent()))){
				currentEvento = n;
				Node codSezione = mParserMenu.getChildWithName(n, "_COD_SEZIONE");
				// When isProgrammaOrApp is false, only items that carry a _COD_SEZIONE become
				// buttons.
				if(isProgrammaOrApp || codSezione !=null){
					// testo da mettere nel pulsante
					testo = getTitolo(mParserMenu, currentEvento);
					
					// The _COD_SEZIONE text takes precedence over the subclass's getTipo.
					if(codSezione !=null)
						tipo = codSezione.getTextContent();
					else
						tipo = getTipo(mParserMenu, currentEvento);
					
					// tag da mettere nel pulsante
					tag = getTag(mParserMenu, currentEvento);
					
					colorePulsante = getColorePulsante(mParserMenu, currentEvento);
					bordo = getColoreBordi(mParserMenu, currentEvento);
					coloreTestoAuto = isColoreTestoAuto(mParserMenu, currentEvento);
					// scrivo il colore del testo
					colorePulsanteTesto = getColoreTesti(mParserMenu, currentEvento,
							colorePulsante, coloreTestoAuto);
					// id del tag da mettere nel pulsante
					idTag = "";
					Node idTagNode = mParserMenu.getChildWithName(currentEvento, "_ID_TAG");
					if(idTagNode!=null)
						idTag= idTagNode.getTextContent();
					
					dimensioni = getDimensioniPulsante(mParserMenu, currentEvento);
					h = dimensioni[0];
					l = dimensioni[1];
					if(dimensioni[2]!=null)
						cornerRadius = dimensioni[2];
					else
						cornerRadius = 0;
					paddings = getPaddings(mParserMenu, currentEvento);
					// Missing paddings become -1, which personalizzaBottone replaces with the 5dp
					// margin.
					pTop = ((paddings[0]==null)?-1:paddings[0]);
					pLeft = ((paddings[1]==null)?-1:paddings[1]);
					pBottom = ((paddings[2]==null)?-1:paddings[2]);
					pRight = ((paddings[3]==null)?-1:paddings[3]);
					
					immString = getStringheImmagine(mParserMenu, currentEvento);
					
					// For example, widths 40, 40 and 30 give tot 80 and then 110; the row holding
					// the first two is closed, and the third starts a new row with tot 30. If the
					// very first button is wider than 100, the still-empty first row is added with
					// height 0.
					tot+=l;
					if(tot>100){
						LinearLayout.LayoutParams rigaLp = new LinearLayout.LayoutParams(
								android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
								(int) (conversioneH * hRiga));
						// "S" aligns the row to the left and "D" to the right; any other mode
						// keeps the default gravity.
						if("S".equals(fMenuMetaTablet)){
							rigaLp.gravity = Gravity.LEFT;
							lineaCorrente.setGravity(Gravity.LEFT);
						}
						if("D".equals(fMenuMetaTablet)){
							rigaLp.gravity = Gravity.RIGHT;
							lineaCorrente.setGravity(Gravity.RIGHT);
						}
						lineaCorrente.setLayoutParams(rigaLp);
						res.addView(lineaCorrente);
						// A new LinearLayout is horizontal by default, so this row needs no
						// orientation call.
						lineaCorrente = new LinearLayout(context);
						tot = l;
						hRiga = h;
					}
					// Only the first button of the first row sets hRiga here; later rows set it at
					// the wrap above.
					if(hRiga==0)
						hRiga = h;
					// News buttons show a badge with the number of rows getDatas returns for a
					// bean with _F_LETTA "0" and the item's event id, or the "_#NULL#_" marker
					// when there is no _ID_EVENTO; a count of 0 shows no badge.
					if("NEWS_EVENTO".equals(tipo) || "NEWS_APP".equals(tipo)){
						idEvento = mParserMenu.getChildWithName(currentEvento, "_ID_EVENTO");
						String idEv=null;
						if(idEvento!=null)
							idEv = idEvento.getTextContent();
						database = TCDBHelper.getInstance(context);
						NewsBean nBean = new NewsBean();
						nBean.set_F_LETTA("0");
						if(idEv!=null)
							nBean.set_ID_EVENTO(idEv);
						else
							nBean.set_ID_EVENTO("_#NULL#_");
						int numNews = database.getDatas(nBean).size(); 
						if(numNews==0)
							testoNotifica = null;
						else
							testoNotifica = Integer.toString(numNews);
					}else
						testoNotifica =null;
					// Only mode "I" builds the button in its icon-only form.
					if(immString!= null && "I".equals(immString[0]))
						toAdd = new ButtonWithDrawable(context, listener, true,testoNotifica);
					else
						toAdd = new ButtonWithDrawable(context, listener, false, testoNotifica);
					
					// Passes hRiga rather than h, so every button in a row takes the height of the
					// row's first button.
					personalizzaBottone(margin, toAdd, testo, tag, idTag, l, 
							hRiga, cornerRadius,pTop, 
							pLeft, pRight, pBottom, colorePulsante, 
							colorePulsanteTesto, bordo, immString);
					// Builds a Sezione only when _ID_SEZIONE_EVENTO is present; toAdd.setTag(sez)
					// then replaces the tag set by personalizzaBottone.
					if(!isProgrammaOrApp && codSezione !=null){
						// Null if the code is unknown; getTipoSezione logs that case.
						Sezione.TipoSezione tipoSezione = getTipoSezione(codSezione.getTextContent());
						
						idSezione = null;
						Node idSezIns = mParserMenu.getChildWithName(currentEvento, "_ID_SEZIONE_EVENTO");
						if(idSezIns!=null){
							idSezione = idSezIns.getTextContent();
							
							// The help and collapsible-category flags default to "0" when their
							// nodes are absent.
							fHelp = "0";
							idSezIns = mParserMenu.getChildWithName(currentEvento, "_F_HELP");
							if(idSezIns!=null)
								fHelp = idSezIns.getTextContent();
							
							fCatColl = "0";
							idSezIns = mParserMenu.getChildWithName(currentEvento, "_F_CATEGORIE_COLLASSABILI");
							if(idSezIns!=null)
								fCatColl = idSezIns.getTextContent();
							
							// The section icon is loaded on the calling thread through
							// getButtonIcon, which knows only the bundled keywords, so a "##"
							// image gives the Sezione a null icon.
							Sezione sez = new Sezione(testo, (immString==null || immString.length<2) ?null :
									getButtonIcon(immString[1],colorePulsanteTesto), tipoSezione, idSezione,
									fHelp, fCatColl);
							
							idSezIns = mParserMenu.getChildWithName(currentEvento, "_URL");
							if(idSezIns!=null)
								sez.setUrl(idSezIns.getTextContent());
							
							fLinkEst = null;
							idSezIns = mParserMenu.getChildWithName(currentEvento, "_F_LINK_ESTERNI");
							if(idSezIns!=null){
								fLinkEst=idSezIns.getTextContent();
								sez.setF_link_esterni(fLinkEst);
							}
							
							String fCheckUrl = null;
							idSezIns = mParserMenu.getChildWithName(currentEvento, "_F_CHECK_URL");
							if(idSezIns!=null){
								fCheckUrl=idSezIns.getTextContent();
								sez.setF_check_url(fCheckUrl);
							}
							
							String mesErr = null;
							idSezIns = mParserMenu.getChildWithName(currentEvento, "_MESSAGGIO_ERRORE");
							if(idSezIns!=null){
								mesErr=idSezIns.getTextContent();
								sez.setError_message(mesErr);
							}
							
							// _ID_TIPO becomes param2 only for the INFORMAZIONI and INFORMAZIONE
							// types.
							idSezIns = mParserMenu.getChildWithName(currentEvento, "_ID_TIPO");
							if(idSezIns!=null){
								if(TipoSezione.INFORMAZIONI.equals(sez.getTipoSezione()) || 
										TipoSezione.INFORMAZIONE.equals(sez.getTipoSezione())){
									sez.setParam2(idSezIns.getTextContent());
								}
							}
							
							// For documents, param2 is "<_V_F_ATTIONLINE>#<_V_F_EPOSTER>", for
							// example "1#0", or "1#" when the eposter node is missing; nothing is
							// set without _V_F_ATTIONLINE.
							if(TipoSezione.DOCUMENTI.equals(sez.getTipoSezione())){
								idSezIns = mParserMenu.getChildWithName(currentEvento, "_V_F_ATTIONLINE");
								if(idSezIns!=null){
									String par;
									par=(idSezIns==null)?"":idSezIns.getTextContent()+"#";
									
									idSezIns = mParserMenu.getChildWithName(currentEvento, "_V_F_EPOSTER");
									par=par+((idSezIns==null)?"":idSezIns.getTextContent());
									
									sez.setParam2(par);
								}
							}
							// For exhibitors, param2 holds the _F_ESPOSITORI_ORD text unchanged.
							if(TipoSezione.ESPOSITORI.equals(sez.getTipoSezione())){
								idSezIns = mParserMenu.getChildWithName(currentEvento, "_F_ESPOSITORI_ORD");
								if(idSezIns!=null){
									String par = idSezIns.getTextContent();
									sez.setParam2(par);
								}
							}
							// Printed programme sections carry the child nodes of Colori and
							// PulsantiProgramma, each null when its node is missing.
							if(TipoSezione.PROGRAMMA_CARTACEO.equals(sez.getTipoSezione())){
								idSezIns = mParserMenu.getChildWithName(currentEvento, "Colori");
								if(idSezIns!=null)
									coloriBottoni = idSezIns.getChildNodes();
								else
									coloriBottoni =null;
								idSezIns = mParserMenu.getChildWithName(currentEvento, "PulsantiProgramma");
								if(idSezIns!=null)
									pulstanti = idSezIns.getChildNodes();
								else
									pulstanti =null;
								sez.setColoriBottoni(coloriBottoni);
								sez.setPulsanti(pulstanti);
							}
							toAdd.setTag(sez);
						}
						
					}
					// The button's layout goes into the current row, whether or not a Sezione was
					// attached.
					lineaCorrente.addView(toAdd.getLayout());
				}
			}
		}// FINE for sugli items
		// Closes the last row the same way as a wrap; with no qualifying items, this adds an empty
		// row of height 0.
		LinearLayout.LayoutParams rigaLp = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
				(int) (conversioneH * hRiga));
		if("S".equals(fMenuMetaTablet)){
			rigaLp.gravity = Gravity.LEFT;
			lineaCorrente.setGravity(Gravity.LEFT);
		}
		if("D".equals(fMenuMetaTablet)){
			rigaLp.gravity = Gravity.RIGHT;
			lineaCorrente.setGravity(Gravity.RIGHT);
		}
		lineaCorrente.setLayoutParams(rigaLp);
		res.addView(lineaCorrente);
		return res;
	}

	/**
	 * Sets the tag, background, content and size of one button, turning percentage units into
	 * pixels with the factors from the constructor.
	 */
	private void personalizzaBottone(int margin, ButtonWithDrawable toAdd, String testo, String tag,
			String idTag, float l, float h, float cornerRadius, 
			int pTop, int pLeft, int pRight, int pBottom,
			int colorePulsante, int colorePulsanteTesto, int bordo,
			String[] stringTag) {
		Object t = getTagForView(tag, idTag);
		toAdd.setTag(t);
		// For example, with conversioneL 5.4 and conversioneH 8, l 50 and h 10 give a 270 by 80 px
		// button.
		int lFin = (int) (conversioneL * l);
		int hFin = (int) (conversioneH * h);
		// The corner radius is scaled by the horizontal factor and applied to all eight radius
		// values, so every corner is rounded equally.
		float f = cornerRadius*conversioneL;
		
		GradientDrawable shape =  new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setCornerRadii(new float[] { f, f, f, f, f, f, f, f });
		// The border is 1dp wide, rounded down to whole pixels.
		shape.setStroke((int) (1f*mDensity), bordo);
		
		shape.setColor(colorePulsante);
		toAdd.setBackgroundResource(shape, colorePulsante, bordo);
		// scrivo l'immagine da mettere nel bottone
		if(stringTag!=null){
			if("T".equals(stringTag[0])){// solo testo
				toAdd.setText(Html.fromHtml(testo).toString());
				toAdd.setTextColor(colorePulsanteTesto);
			}else if("I".equals(stringTag[0])){ // solo icona
				// Only the icon is shown, and an unresolved keyword leaves the button with no
				// image.
				new ButtonIconGetter(stringTag[1],
						colorePulsanteTesto, hFin) {
					@Override
					protected void onPostExecute(Drawable result) {
						toAdd.setImageDrawable(result);
					}
				}.execute();
			}else if("R".equals(stringTag[0])){ // immagine a sinistra del testo
				new ButtonIconGetter(stringTag[1],
						colorePulsanteTesto, hFin) {
					@Override
					protected void onPostExecute(Drawable result) {
						// The four arguments are left, top, right and bottom, so this places the
						// icon at the left.
						toAdd.setCompoundDrawable(result, null, null, null);
					}
				}.execute();
				toAdd.setText(Html.fromHtml(testo).toString());
				toAdd.setTextColor(colorePulsanteTesto);
			}else if("L".equals(stringTag[0])){ // immagine a destra del testo
				new ButtonIconGetter(stringTag[1],
						colorePulsanteTesto, hFin) {
					@Override
					protected void onPostExecute(Drawable result) {
						toAdd.setCompoundDrawable(null, null, result, null);
					}
				}.execute();
				toAdd.setText(Html.fromHtml(testo).toString());
				toAdd.setTextColor(colorePulsanteTesto);
			}else if("U".equals(stringTag[0])){ // immagine sotto al testo
				new ButtonIconGetter(stringTag[1],
						colorePulsanteTesto, hFin) {
					@Override
					protected void onPostExecute(Drawable result) {
						toAdd.setCompoundDrawable(null, null, null, result);
					}
				}.execute();
				toAdd.setText(Html.fromHtml(testo).toString());
				toAdd.setTextColor(colorePulsanteTesto);
			} else if("D".equals(stringTag[0])){ // immagine sopra al testo
				new ButtonIconGetter(stringTag[1],
						colorePulsanteTesto, hFin) {
					@Override
					protected void onPostExecute(Drawable result) {
						toAdd.setCompoundDrawable(null, result, null, null);
					}
				}.execute();
				toAdd.setText(Html.fromHtml(testo).toString());
				toAdd.setTextColor(colorePulsanteTesto);
			}
		}else{
			toAdd.setText(Html.fromHtml(testo).toString());
			toAdd.setTextColor(colorePulsanteTesto);
		}
		// Fixes the button to the computed pixel size.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				lFin, hFin);
		toAdd.setLayoutParams(lp);
		// Horizontal paddings scale by conversioneL and vertical ones by conversioneH; for
		// example, pLeft 2 with a factor of 5.4 gives round(10.8) = 11px, while -1 gives the 5dp
		// margin.
		toAdd.setPadding(
				(pLeft==-1)?margin:Math.round(pLeft*conversioneL),
				(pTop==-1)?margin:Math.round(pTop*conversioneH),
				(pRight==-1)?margin:Math.round(pRight*conversioneL),
				(pBottom==-1)?margin:Math.round(pBottom*conversioneH));
	}

	/**
	 * Synchronous version of the keyword table in ButtonIconGetter, without the download path;
	 * every resolved icon is tinted with coloreTesti.
	 */
	private Drawable getButtonIcon(String immagine, int coloreTesti){
		Drawable icona =null;
		if ("HOME".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.home);
		else if ("BACK".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(
					R.drawable.back_pieno);
		else if ("C2C".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.c2c);
		else if ("CUFFIE".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.cuffie);
		else if ("DOCUMENTI".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(
					R.drawable.documenti);
		else if ("EPOSTER".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.eposter);
		else if ("ESPOSITORI".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(
					R.drawable.espositori);
		else if ("INFORMAZIONI".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(
					R.drawable.informazioni);
		else if ("LIBRO".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.libro);
		else if ("LIVE".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.live);
		else if ("LUOGHI".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.luoghi);
		else if ("MICROFONO".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(
					R.drawable.microfono);
		else if ("OROLOGIO".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.orologio);
		else if ("PROGRAMMA".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.programma);
		else if ("STAND".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.stand);
		else if ("STELLA".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.stella);
		else if ("TELECAMERA".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(
					R.drawable.telecamera);
		else if ("CHAT".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.chat);
		else if ("HELP".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.help);
		else if ("FOTOCAMERA".equalsIgnoreCase(immagine)
				|| "FOTO_MANAGER".equals(immagine))
			icona = context.getResources().getDrawable(
					R.drawable.fotocamera);
		else if ("UTENTE".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.utente);
		else if ("ALLEGATO".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.allegato);
		else if ("CALENDARIO".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.calendar);
		else if ("CARRELLO".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.carrello);
		else if ("CONFERENZA".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(
					R.drawable.conference);
		else if ("EDITA".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.document);
		else if ("FORMAZIONE".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(
					R.drawable.formazione);
		else if ("INGRANAGGI".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.gear);
		else if ("GRAFFETTA".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.graffetta);
		else if ("IDEA".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.idea);
		else if ("IMPOSTAZIONI".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(
					R.drawable.impostazioni);
		else if ("INTERNET".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.internet);
		else if ("WEB".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.internet);
		else if ("LUCCHETTO".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.lucchetto);
		else if ("MEMBRO".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.member);
		else if ("MUSEO".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.musei);
		else if ("IMPOSTAZIONI".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(
					R.drawable.impostazioni);
		else if ("GENTE".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.people);
		else if ("PRESENTAZIONE".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(
					R.drawable.presentazione);
		else if ("PIN".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.pushpin);
		else if ("QRCODE".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.qrcode);
		else if ("STRUMENTI".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.strumenti);
		else if ("PELLICOLA".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.video);
		else if ("CIAK".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.video2);
		else if ("BANDIERA".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.bandiera);
		else if ("TELEVOTER".equalsIgnoreCase(immagine))
			icona = context.getResources().getDrawable(R.drawable.televoter);
		else {
			// An unknown keyword, including any "##" pair, is logged and returns null.
			Log.e(getClass().getName(), "Tipo icona non conosciuto: " + immagine);
			return null;		
		}
		// mutate keeps the tint from affecting other users of the same resource drawable.
		icona = icona.mutate();
		icona.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);
		return icona;
	}

	/**
	 * Maps a section code to its enum value. The codes up to PROGRAMMA_CARTACEO match
	 * case-insensitively, while the PC_ codes, DATI_PERSONALI and NEWS_EVENTO must match exactly.
	 */
	private Sezione.TipoSezione getTipoSezione(String codiceSezione) {
		Sezione.TipoSezione tipo = null;
		if ("HOME".equalsIgnoreCase(codiceSezione))
			tipo = Sezione.TipoSezione.HOME;
		else if ("DOCUMENTI".equalsIgnoreCase(codiceSezione))
			tipo = Sezione.TipoSezione.DOCUMENTI;
		else if ("INFORMAZIONI".equalsIgnoreCase(codiceSezione))
			tipo = Sezione.TipoSezione.INFORMAZIONI;
		else if ("INFORMAZIONE".equalsIgnoreCase(codiceSezione))
			tipo = Sezione.TipoSezione.INFORMAZIONE;
		else if ("LUOGHI".equalsIgnoreCase(codiceSezione))
			tipo = Sezione.TipoSezione.LUOGHI;
		else if ("PROGRAMMA".equalsIgnoreCase(codiceSezione))
			tipo = Sezione.TipoSezione.PROGRAMMA;
		else if ("ESPOSITORI".equalsIgnoreCase(codiceSezione))
			tipo = Sezione.TipoSezione.ESPOSITORI;
		else if ("EPOSTER".equalsIgnoreCase(codiceSezione))
			tipo = Sezione.TipoSezione.EPOSTER;
		else if ("LIVE".equalsIgnoreCase(codiceSezione))
			tipo = Sezione.TipoSezione.LIVE;
		else if ("FOTO_MANAGER".equalsIgnoreCase(codiceSezione))
			tipo = Sezione.TipoSezione.FOTO_MANAGER;
		else if ("CHAT".equalsIgnoreCase(codiceSezione))
			tipo = Sezione.TipoSezione.CHAT;
		else if ("TELEVOTER".equalsIgnoreCase(codiceSezione))
			tipo = Sezione.TipoSezione.TELEVOTER;
		else if ("WEB".equalsIgnoreCase(codiceSezione))
			tipo = Sezione.TipoSezione.WEB;
		else if ("PROGRAMMA_CARTACEO".equalsIgnoreCase(codiceSezione))
			tipo = Sezione.TipoSezione.PROGRAMMA_CARTACEO;
		else if ("PC_ORARIO".equals(codiceSezione))
			tipo = Sezione.TipoSezione.PROGRAMMA_CARTACEO_ORARIO;
		else if ("PC_SALE".equals(codiceSezione))
			tipo = Sezione.TipoSezione.PROGRAMMA_CARTACEO_SALE;
		else if ("PC_FACULTY".equals(codiceSezione))
			tipo = Sezione.TipoSezione.PROGRAMMA_CARTACEO_FACULTY;
		else if ("PC_SINOTTICO".equals(codiceSezione))
			tipo = Sezione.TipoSezione.PROGRAMMA_CARTACEO_SINOTTICO;
		else if ("PC_TAG".equals(codiceSezione))
			tipo = Sezione.TipoSezione.PROGRAMMA_CARTACEO_TAG;
		else if ("PC_AGENDA".equals(codiceSezione))
			tipo = Sezione.TipoSezione.PROGRAMMA_CARTACEO_AGENDA;
		else if("DATI_PERSONALI".equals(codiceSezione))
			tipo = Sezione.TipoSezione.DATI_PERSONALI;
		else if("NEWS_EVENTO".equals(codiceSezione))
			tipo = Sezione.TipoSezione.NEWS_EVENTO;
		else
			Log.e(MenuDinamicoParser.class.getName(),
					"Codice sezione non conosciuto: " + codiceSezione);
		// Null for any unmatched code, including NEWS_APP, after logging under the
		// MenuDinamicoParser class name.
		return tipo;
	}

	/**
	 * Layout mode set once in the constructor: "I", or a menuMeta value such as "S" or "D".
	 */
	String fMenuMetaTablet;
}
