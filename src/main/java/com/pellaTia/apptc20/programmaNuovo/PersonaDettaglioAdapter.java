/*
 * Builds the rows of a list showing one person's details for the current event. The layout is a
 * header row with name, photo and colour band, then the person's sessions grouped by role type,
 * each group preceded by a bold label, then a "relatore" label followed by the person's relations.
 * The constructor reads the event id from shared preferences, loads relations and sessions through
 * TCDBHelper, and precomputes the position map (mappaSesSize, listaSesSize) that getCount and
 * getView depend on. getView picks the row kind by position and fills it through
 * riempiIntestazione, riempiSessione or riempiRelazione, which query the database again for person
 * and tag data and start FileFinder tasks to show photos.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.ViewRelazioniPersoneBean;
import com.pellaTia.apptc20.beans.ViewRelazioniTagBean;
import com.pellaTia.apptc20.beans.ViewSessioniPersoneBean;
import com.pellaTia.apptc20.beans.ViewSessioniTagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Adapter per la lista che rappresenta tutti i dettagli di un relatore di una sessione. 
 * da una sessione si arriva al relatore. Il relatore  può avere una serie di sessioni  di diversi tipi 
 * se ha più di una sessione di un certo tipo(es poster) ci deve essere prima il nome del tipo (es POSTERS ) e sotto la lista delle sessioni di quel tipo 
 */
public class PersonaDettaglioAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<BeanInterface> listaRel;
	/**
	 * Sessions keyed by ID_TIPO_PERSONA, each list holding that type's sessions in query order;
	 * stays null when the person has no sessions.
	 */
	private HashMap<String, ArrayList<ViewSessioniPersoneBean>> listaSes;
	/**
	 * Number of rows in the session section, group labels included; 0 when there are no sessions.
	 */
	private int listaSesSize = 0;
	private final SharedPreferences prefs;
	private String idPersona;
	private String idEvento;
	private final GestoreRelazioniPreferite gestoreRelazioniPreferite;
	/**
	 * Event colour used for the header background and for the favourite star tint.
	 */
	private final int coloreTesti;
	/**
	 * Maps the list position of each group label to {type id, type description}; a LinkedHashMap
	 * keeps the positions in the order they were assigned.
	 */
	private LinkedHashMap<Integer, String[]> mappaSesSize;

	private DateFormat timeFormat;
	private DateFormat dateFormat;
	private SimpleDateFormat parseFormat;

	public PersonaDettaglioAdapter(Context c, String idPersona) {
		super();
		this.context = c;
		this.prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		this.idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

		ViewRelazioniPersoneBean relPers = new ViewRelazioniPersoneBean();
		relPers.set_ID_EVENTO(idEvento);
		relPers.set_ID_PERSONA(idPersona);

		// Relations of this person for the current event, shown after the session section.
		this.listaRel = TCDBHelper.getInstance(context).getDatas(relPers);

		ViewSessioniPersoneBean sesPers = new ViewSessioniPersoneBean();

		sesPers.set_ID_EVENTO(idEvento);
		sesPers.set_ID_PERSONA(idPersona);
		ArrayList<BeanInterface> sessioni = TCDBHelper.getInstance(context).getDatas(sesPers);

		// Groups the session rows by role type; a list is created on the first session of a type,
		// so no stored list is empty.
		for (BeanInterface b : sessioni) {
			ViewSessioniPersoneBean persona = (ViewSessioniPersoneBean) b;
			if (listaSes == null) {
				listaSes = new HashMap<String, ArrayList<ViewSessioniPersoneBean>>();
			}
			ArrayList<ViewSessioniPersoneBean> l = listaSes.get(persona.get_ID_TIPO_PERSONA());
			if (l == null) {
				l = new ArrayList<ViewSessioniPersoneBean>();
			}
			l.add(persona);
			listaSes.put(persona.get_ID_TIPO_PERSONA(), l);
		}

		// conto come gli elementi delle sessioni
		int count = 1;
		if (listaSes != null) {
			// inizializzo la mappa dove andro' a mappare la posizione dei tipi
			mappaSesSize = new LinkedHashMap<Integer, String[]>();

			// HashMap key order is not defined, so groups appear in no sorted order. The positions
			// are assigned in that same order and stored in mappaSesSize. Example: type A with 2
			// sessions and type B with 3 gives A at 1 (rows 2–3) and B at 4 (rows 5–7), and count
			// ends at 8.
			Iterator<String> iterator = listaSes.keySet().iterator();
			String tipo;
			while (iterator.hasNext()) {
				String id = iterator.next();
				tipo = "";
				if (listaSes.get(id).size() > 0) {
					tipo = (listaSes.get(id).get(0).get_V_DESCRIZIONE_TIPO()); 
				}
				String[] el = { id, tipo };
				mappaSesSize.put(count, el);
				// Advances past this group's label and its sessions to the next label's position.
				count = count + listaSes.get(id).size() + 1;
			}
			// Subtracts the initial header offset, so the example above gives listaSesSize = 7.
			listaSesSize = count - 1;
		}

		this.idPersona = idPersona;
		gestoreRelazioniPreferite = new GestoreRelazioniPreferite(context);

		// Uses the event-specific colour if saved, otherwise the multi-event one, otherwise
		// transparent.
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", Color.TRANSPARENT));

		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	}

	@Override
	public int getCount() {
		// When listaRel is null only the header row is counted, even if sessions were loaded.
		int i = 1;
		if (listaRel != null) {
			// intestazione, sessioni, titolo "relatore" (solo se ci sono relazioni) e relazioni
			i = listaSesSize + 1 + ((listaRel.size() > 0) ? 1 : 0) + listaRel.size();
		}
		return i;
	}

	/**
	 * Rows are built by position alone, so no item object or id is exposed.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/*
	 * Viene permessi segni diversi per le SESSIONI( inizialmente nomi dei tipi di sessione e numero uguale a listaSesSize, vedi mappa -da 1 a listaSesSize) 
	 * e RELAZIONI( da listaSesSize a listaSesSize + listaRelSize
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is never reused. Every call inflates or creates a fresh view, so any
		// visibility not set below keeps the layout's default.
		View view;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (position == 0) {
			view = li.inflate(R.layout.relatore_intestazione, parent, false);
			riempiIntestazione(view);

		} else if ( (listaSesSize > 0) && (mappaSesSize.get(Integer.valueOf(position)) != null) ) {
			view = new TextView(context);
			((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_medio));

			((TextView) view).setTypeface(Typeface.DEFAULT_BOLD);
			((TextView) view).setText(Html.fromHtml(mappaSesSize.get(Integer.valueOf(position))[1]).toString());
			((TextView) view).setTextColor(context.getResources().getColor(R.color.neretto));

		} else if ((position < (listaSesSize + 1))) {
			view = li.inflate(R.layout.programma_nuovo_sessione_item_view, parent, false);

			riempiElemento(view, position, "sessione");
		} else if (position == (listaSesSize + 1)) {
			view = new TextView(context);
			((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_medio));

			((TextView) view).setTypeface(Typeface.DEFAULT_BOLD);
			((TextView) view).setText(Html.fromHtml( context.getResources().getString(R.string.relatore)).toString());
			((TextView) view).setTextColor(context.getResources().getColor(R.color.neretto));
		} else if (position > (listaSesSize + 1)) {
			view = li.inflate(R.layout.relazione_nuova_list_item, parent, false);

			// Subtracting the header and the "relatore" label turns the list position into a
			// listaRel index. In the example, position 9 becomes index 9 − 2 − 7 = 0.
			riempiElemento(view, position - 2 - listaSesSize, "relazione");

		} else {
			view = null;
		}
		return view;
	}

	/**
	 * Fills the header with the person's description and photo, and paints the details band in the
	 * event colour.
	 */
	private void riempiIntestazione(View view) {
		PersoneBean persona = new PersoneBean();
		persona.set_ID_EVENTO(idEvento);
		persona.set_ID_PERSONA(idPersona);
		ArrayList<BeanInterface> listaPersona = TCDBHelper.getInstance(context).getDatas(persona);
		// If no person row is found, the query bean, holding only the two ids, is used as is.
		if (listaPersona != null && listaPersona.size() > 0) {
			persona = (PersoneBean) listaPersona.get(0);
		}

		TextView titolo = (TextView) view.findViewById(R.id.sessione_titolo);
		titolo.setText(Html.fromHtml(ProgrammaNuovoSessioniAdapter.formatString(persona.getDescrizione())).toString());

		String url = persona.get_URL_FOTO();
		String filename = "img_" + persona.get_ID_PERSONA();
		String path = context.getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + "PROGRAMMA"
				+ File.separator + filename;

		final ImageView img = (ImageView) view.findViewById(R.id.rel_foto);
		if (img != null) {

			// The lookup is given the local path and the photo URL. The callback shows the decoded
			// image, or hides the ImageView when no file comes back.
			new FileFinder(context) {
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					if (result != null) {
						Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
						img.setVisibility(View.VISIBLE);
						img.setImageBitmap(myBitmap);
					} else {
						img.setVisibility(View.GONE);
					}

				}
			}.execute(path, url);
		}
		

		LinearLayout riga = (LinearLayout) view.findViewById(R.id.relazione_details);

		int bColor = coloreTesti;
		riga.setBackgroundColor(bColor);
		int tColor;
		for (int i = 0; i < riga.getChildCount(); i++) {
			View v = riga.getChildAt(i);
			// Compares the exact class, so only plain TextView children are recoloured and
			// subclasses are skipped.
			if (v.getClass().equals(TextView.class)) {
				// Chooses black text on a bright band and white on a dark one. A transparent band
				// has RGB 0, which counts as dark and gives white text.
				if (isBright(bColor)) {
					tColor = Color.BLACK;
				} else {
					tColor = Color.WHITE;
				}
				((TextView) v).setTextColor(tColor);
			}
		}

	}

	private void riempiElemento(View view, int positionRel, String tipoItem) {

		if ("relazione".equals(tipoItem)) {
			// Reperiamo i dati specifici dell'elemento
			riempiRelazione(view, positionRel);
		}
		if ("sessione".equals(tipoItem)) {
			riempiSessione(view, positionRel);
		}
	}

	/**
	 * Receives the list position, not an index inside a group.
	 */
	private void riempiSessione(View view, int positionRel) {
		// partiamo da prima per vedere da dove sono partiti i tipo di sessioni
		int posTipo = positionRel;
		Set<Integer> posizioniInizio = mappaSesSize.keySet();
		String idTipo;
		// Walks back to the nearest group label. The loop ends because position 1 is always a
		// label when sessions exist. Example: position 6 steps down to label 4.
		while (!posizioniInizio.contains(posTipo))
			posTipo--;
		idTipo = mappaSesSize.get(posTipo)[0];
		ArrayList<ViewSessioniPersoneBean> listaSessioni = listaSes.get(idTipo);
		// la posizione nel tipo è quella di partenza meno quella d'inzio del
		// tipo (compreso il tipo');
		int posizioneNelTipo = positionRel - posTipo - 1;
		ViewSessioniPersoneBean sessione = listaSessioni.get(posizioneNelTipo);
		view.setTag("sessioni " + sessione.get_ID_SESSIONE());
		if (sessione != null) {
			TextView titolo = (TextView) view.findViewById(R.id.titolo_sessione);
			titolo.setText(Html.fromHtml(ProgrammaNuovoSessioniAdapter.formatString(sessione.get_V_TITOLO())).toString());

			TextView infoSessione = (TextView) view.findViewById(R.id.info_sessione);
			infoSessione.setText(Html.fromHtml(ProgrammaNuovoSessioniAdapter.formatString(sessione.get_V_NOME_SALA())).toString());

			int visibiliataDoc = View.GONE;
			// Each icon is shown only when its flag is exactly "1" and hidden otherwise.
			if (sessione.get_V_F_DOCUMENTI() != null && sessione.get_V_F_DOCUMENTI().equals("1")) {
				visibiliataDoc = View.VISIBLE;
			}
			view.findViewById(R.id.icona_attionline).setVisibility(visibiliataDoc);

			visibiliataDoc = View.GONE;
			if (sessione.get_V_F_ABSTRACT() != null && sessione.get_V_F_ABSTRACT().equals("1")) {
				visibiliataDoc = View.VISIBLE;
			}
			view.findViewById(R.id.icona_abstract).setVisibility(visibiliataDoc);

		}
		ViewSessioniTagBean tagSes = new ViewSessioniTagBean();
		tagSes.set_ID_EVENTO(idEvento);
		tagSes.set_V_ID_SESSIONE(sessione.get_ID_SESSIONE());
		// Adds one text-less TextView per tag, whose background carries the tag colour.
		ArrayList<BeanInterface> tags = TCDBHelper.getInstance(context).getDatas(tagSes);
		if (tags.size() > 0) {
			LinearLayout tagContainer = (LinearLayout) view.findViewById(R.id.tags);
			TextView tv;
			for (BeanInterface t : tags) {
				tv = new TextView(context);
				String colString = ((ViewSessioniTagBean) t).get_V_COLORE();
				int col = Color.TRANSPARENT;
				// A null or unreadable colour leaves the tag background transparent.
				if (colString != null) {
					col = SessioneDettaglioAdapter.coloreTag(colString, col);
				}
				tv.setBackgroundColor(col);
				tv.setPadding(15, 0, 0, 0);
				// Each tag view gets weight 1, so tags share the container equally.
				tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				tagContainer.addView(tv);

			}
		}
	}

	/**
	 * positionRel is already an index into listaRel, converted by getView.
	 */
	private void riempiRelazione(View view, int positionRel) {

		final ViewRelazioniPersoneBean relazione = (ViewRelazioniPersoneBean) listaRel.get(positionRel);
		view.setTag("relazioni " + relazione.get_ID_RELAZIONE());
		TextView titolo = (TextView) view.findViewById(R.id.titolo_relazione);
		String titoloString = relazione.get_V_TITOLO();
		titolo.setText(Html.fromHtml(ProgrammaNuovoSessioniAdapter.formatString(titoloString)).toString());

		// The online-documents icon is shown only for the flag value "30", and the abstract icon
		// only when an abstract URL exists. Otherwise both keep the layout default, which is safe
		// because views are never reused.
		if ("30".equals(relazione.get_V_F_ATTIONLINE())) {
			view.findViewById(R.id.icona_attionline).setVisibility(View.VISIBLE);
		}
		if (relazione.get_V_URL_ABSTRACT() != null) {
			view.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);
		}

		final CheckBox cbStar = (CheckBox) view.findViewById(R.id.cb_star);

		// A new drawable is built from each star's constant state before being tinted grey or in
		// the event colour.
		final Drawable grayStar = context.getResources().getDrawable(android.R.drawable.star_off).getConstantState().newDrawable();
		grayStar.setColorFilter(context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
		// lo star con il colore delle impostazioni
		final Drawable colorStar = context.getResources().getDrawable(android.R.drawable.star_on).getConstantState().newDrawable();
		colorStar.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);

		// The initial checked state and star image follow the stored favourite state for this
		// relation.
		if (cbStar != null) {
			if (gestoreRelazioniPreferite.isRelazionePreferita(relazione.get_ID_RELAZIONE())) {
				cbStar.setChecked(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					cbStar.setBackground(colorStar);
				} else {
					cbStar.setBackgroundDrawable(colorStar);
				}
			} else {
				cbStar.setChecked(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					cbStar.setBackground(grayStar);
				} else {
					cbStar.setBackgroundDrawable(grayStar);
				}
			}

			// Keeping the checkbox unfocusable lets the ListView row still receive its own clicks.
			cbStar.setFocusable(false);
			cbStar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the stored favourite state rather than the checkbox, then flips it.
					// The stored state, checked flag and star image change together.
					if (gestoreRelazioniPreferite.isRelazionePreferita(relazione.get_ID_RELAZIONE())) {
						gestoreRelazioniPreferite.impostaComeNonPreferita(relazione.get_ID_RELAZIONE());
						cbStar.setChecked(false);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							cbStar.setBackground(grayStar);
						} else {
							cbStar.setBackgroundDrawable(grayStar);
						}
					} else {
						gestoreRelazioniPreferite.impostaComePreferita(relazione.get_ID_RELAZIONE());
						cbStar.setChecked(true);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							cbStar.setBackground(colorStar);
						} else {
							cbStar.setBackgroundDrawable(colorStar);
						}
					}
				}
			});
		}

		// With no main speaker the photo is hidden, and the speaker TextView keeps its layout
		// text.
		String idRelatore = relazione.get_V_MAIN_SPEAKER();
		if (idRelatore != null) {
			PersoneBean mainSpeaker = new PersoneBean();
			mainSpeaker.set_ID_EVENTO(idEvento);
			mainSpeaker.set_ID_PERSONA(idRelatore);
			ArrayList<BeanInterface> lPersona = TCDBHelper.getInstance(context).getDatas(mainSpeaker);
			// Falls back to the query bean, holding only the ids, when the speaker is not found.
			if (lPersona != null && lPersona.size() > 0) {
				mainSpeaker = (PersoneBean) lPersona.get(0);
			}
			String descRel = mainSpeaker.getDescrizioneEstesa();
			TextView relatore = (TextView) view.findViewById(R.id.relatore);
			relatore.setText(Html.fromHtml(ProgrammaNuovoSessioniAdapter.formatString(descRel)).toString());

			String url = mainSpeaker.get_URL_FOTO();
			String nome = "img_" + mainSpeaker.get_ID_PERSONA();
			String path = context.getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + "PROGRAMMA" + File.separator
					+ nome;

			final ImageView img = (ImageView) view.findViewById(R.id.img_relatore);

			// Same photo lookup as the header, targeting the speaker image of this row.
			new FileFinder(context) {
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					if (result != null) {
						Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
						img.setVisibility(View.VISIBLE);
						img.setImageBitmap(myBitmap);
					} else {
						img.setVisibility(View.GONE);
					}
				}
			}.execute(path, url);

		} else {
			view.findViewById(R.id.img_relatore).setVisibility(View.GONE);
		}
		// Relation tags are rendered like session tags: one coloured, text-less, equally weighted
		// view each.
		ViewRelazioniTagBean tagRel = new ViewRelazioniTagBean();
		tagRel.set_ID_EVENTO(idEvento);
		tagRel.set_ID_RELAZIONE(relazione.get_ID_RELAZIONE());
		ArrayList<BeanInterface> tags = TCDBHelper.getInstance(context).getDatas(tagRel);
		if (tags.size() > 0) {
			LinearLayout tagContainer = (LinearLayout) view.findViewById(R.id.tags);
			TextView tv;
			for (BeanInterface t : tags) {
				ViewRelazioniTagBean tag = (ViewRelazioniTagBean) t;
				tv = new TextView(context);
				int col = Color.TRANSPARENT;
				// A null or unreadable colour leaves the tag background transparent.
				if (tag.get_V_COLORE() != null) {
					col = SessioneDettaglioAdapter.coloreTag(tag.get_V_COLORE(), col);
				}
				tv.setBackgroundColor(col);
				tv.setPadding(15, 0, 0, 0);
				tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				tagContainer.addView(tv);
			}
		}

	}

	/**
	 * Estimates perceived brightness from weighted RGB and ignores alpha. Pure red gives sqrt(255²
	 * × 0.299) ≈ 139, which counts as bright. Pure blue gives sqrt(255² × 0.114) ≈ 86, which
	 * counts as dark.
	 */
	public static Boolean isBright(int color) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		int brightness = (int) Math.sqrt(red * red * .299 + green * green * .587 + blue * blue * .114);
		return brightness >= 130;
	}

}
