/*
 * Shows search results as one flat list of six sections (notes, sessions, relations, people, tags
 * and rooms), with a header row before each section that has entries. The constructor stores the
 * lists and each section's row count. getView compares a position with the running totals of those
 * counts to pick a section, then passes the row to a fill method that turns the position into an
 * index within its list. Note, session and relation rows also read their coloured tag strips from
 * the database. Relation and people rows load a photo through FileFinder, and relation rows let
 * the user toggle a favourite star.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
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
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.beans.ViewRelazioniTagBean;
import com.pellaTia.apptc20.beans.ViewSessioniTagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;

import java.io.File;
import java.util.ArrayList;

public class TrovatiAdapter extends BaseAdapter {


    private ArrayList<PersoneBean> persone;
    private ArrayList<SessioniBean> sessioni;
    private ArrayList<RelazioniBean> relazioni;
    private ArrayList<TagBean> tags;
    private ArrayList<SaleBean> sale;
    private ArrayList<SessioniBean> note;


    private Context context;

    /**
     * Row counts per section, header included: a list of n entries counts n + 1 and an empty list
     * counts 0. getView and the fill methods subtract these from a position, so they must match
     * the lists the adapter shows.
     */
    int sizeSessioni;
    int sizeNote;
    int sizeRelazioni;
    int sizePersone;
    int sizeTags;
    int sizeSale;

    private final GestoreRelazioniPreferite gestoreRelazioniPreferite;
    private final SharedPreferences prefs;
    private final String idEvento;
    /**
     * Colour for header backgrounds and for the star of a favourite relation, read once from
     * preferences in the constructor.
     */
    private final int coloreTesti;
    /**
     * Only switches the sessions and relations header titles to their favourites strings.
     */
    private final Boolean isPreferiti;

    /**
     * A null list is replaced by an empty one, so that section takes no rows and no header.
     */
    public TrovatiAdapter(Context context, Boolean isPreferiti, ArrayList<SessioniBean> note, ArrayList<SessioniBean> sessioni, ArrayList<RelazioniBean> relazioni, ArrayList<PersoneBean> persone, ArrayList<TagBean> tags, ArrayList<SaleBean> sale) {
        this.persone = persone == null ? new ArrayList<>() : persone;
        this.sessioni = sessioni == null ? new ArrayList<>() : sessioni;
        this.relazioni = relazioni == null ? new ArrayList<>() : relazioni;
        this.tags = tags == null ? new ArrayList<>() : tags;
        this.sale = sale == null ? new ArrayList<>() : sale;
        this.note = note == null ? new ArrayList<>() : note;
        this.context = context;

        // each non-empty section takes one extra row for its header
        sizeSessioni = this.sessioni.size() != 0 ? this.sessioni.size() + 1 : 0;
        sizeNote = this.note.size() != 0 ? this.note.size() + 1 : 0;
        sizeRelazioni = this.relazioni.size() != 0 ? this.relazioni.size() + 1 : 0;
        sizePersone = this.persone.size() != 0 ? this.persone.size() + 1 : 0;
        sizeTags = this.tags.size() != 0 ? this.tags.size() + 1 : 0;
        sizeSale = this.sale.size() != 0 ? this.sale.size() + 1 : 0;


        gestoreRelazioniPreferite = new GestoreRelazioniPreferite(context);

        prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // The colour stored for the current event wins; when it is absent the app-wide key is
        // used, and 0 when neither is set.
        coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", 0));

        this.isPreferiti = isPreferiti;
    }


    /**
     * Gives the same total as summing the size fields; for example 2 notes and 3 sessions give 3 +
     * 4 = 7 rows.
     */
    @Override
    public int getCount() {

        return (this.persone.size() != 0 ? this.persone.size() + 1 : 0) +
                (this.sessioni.size() != 0 ? this.sessioni.size() + 1 : 0) +
                (this.note.size() != 0 ? this.note.size() + 1 : 0) +
                (this.relazioni.size() != 0 ? this.relazioni.size() + 1 : 0) +
                (this.tags.size() != 0 ? this.tags.size() + 1 : 0) +
                (this.sale.size() != 0 ? this.sale.size() + 1 : 0);
    }

    /**
     * No item object or id is exposed; instead each filled row carries a tag string such as
     * "sessioni <id>" or "tag <id>" that names its kind and id.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    // Sections in order: note, sessioni, relazioni, persone, tags, sale
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is never reused: every call inflates a fresh row or builds a new header, so
        // tag strips and icons set by a fill method start from a clean layout and never pile up on
        // a recycled row.
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Checks run from the last section back to the first, each against the number of rows
        // before that section. When a section is empty, its start equals the next section's start,
        // and the test for the later section matches first. With 2 notes and 3 sessions (sizeNote
        // 3, sizeSessioni 4), position 3 only reaches the sessions-header test, and positions 4 to
        // 6 are sessions.
        if (position > sizeNote + sizeSessioni + sizeRelazioni + sizePersone + sizeTags) {
            convertView = li.inflate(android.R.layout.simple_list_item_1, parent, false);

            riempiSala(convertView, position);

        } else if (position == sizeNote + sizeSessioni + sizeRelazioni + sizePersone + sizeTags) {
            return riempiTitolo(context.getResources().getString(R.string.sale));


        } else if (position > sizeNote + sizeSessioni + sizeRelazioni + sizePersone) {
            convertView = li.inflate(R.layout.tag_item_list_item, parent, false);

            riempiTag(convertView, position);

        } else if (position == sizeNote + sizeSessioni + sizeRelazioni + sizePersone) {
            return riempiTitolo(context.getResources().getString(R.string.tags));

        } else if (position > sizeNote + sizeSessioni + sizeRelazioni) {
            convertView = li.inflate(R.layout.relatore_nuovo_list_item, parent, false);

            riempiPersona(convertView, position);

        } else if (position == sizeNote + sizeSessioni + sizeRelazioni) {
            return riempiTitolo(context.getResources().getString(R.string.persone));


        } else if (position > sizeNote + sizeSessioni) {
            convertView = li.inflate(R.layout.relazione_nuova_list_item, parent, false);

            riempiRelazione(convertView, position);

        } else if (position == sizeNote + sizeSessioni) {
            return riempiTitolo(isPreferiti ? context.getResources().getString(R.string.relazioni_preferite) : context.getResources().getString(R.string.relazioni));

        } else if (position > sizeNote) {
            convertView = li.inflate(R.layout.programma_nuovo_sessione_item_view, parent, false);

            riempiSessione(convertView, position);


        } else if (position == sizeNote) {
            // This test comes before the position 0 test. With no notes, sizeNote is 0, so
            // position 0 is caught here or by an earlier test and never gets a notes header.
            return riempiTitolo(isPreferiti ? context.getResources().getString(R.string.sessioni_preferite) : context.getResources().getString(R.string.sessioni));

        } else if (position == 0) {
            return riempiTitolo(context.getResources().getString(R.string.note));


        } else {

            // Only positions 1 to sizeNote - 1 reach this branch.
            convertView = li.inflate(R.layout.programma_nuovo_nota_item_view, parent, false);

            riempiNota(convertView, position);
        }

        return convertView;
    }

    /**
     * Header rows are bare TextViews built in code rather than inflated. They have the event
     * colour behind the text, a text colour that SessioneDettaglioAdapter.getTextColor derives
     * from that colour, and 40 px of left padding.
     */
    private TextView riempiTitolo(String titolo) {
        TextView view = new TextView(context);
        view.setText(titolo);
        view.setBackgroundColor(coloreTesti);

        view.setTextColor(SessioneDettaglioAdapter.getTextColor(coloreTesti));
        view.setPadding(40, 0, 0, 0);
        return view;
    }

    private void riempiNota(View convertView, int position) {
        // Notes come first, so only the header at position 0 is skipped: position 1 shows note 0.
        final SessioniBean sessione = (SessioniBean) note.get(position - 1);
        convertView.setTag("sessioni " + sessione.get_ID_SESSIONE());
        if (sessione != null) {
            TextView titolo_tv = (TextView) convertView.findViewById(R.id.titolo_sessione);
            titolo_tv.setMaxLines(1);
            titolo_tv.setEllipsize(TextUtils.TruncateAt.END);
            // The main line shows the note's text, cut to one line with an ellipsis, and the
            // second line shows the session title.
            titolo_tv.setText(ProgrammaNuovoSessioniAdapter.formatString(sessione.get_NOTE()));
            ((TextView) convertView.findViewById(R.id.info_sessione)).setText(ProgrammaNuovoSessioniAdapter.formatString(sessione.get_TITOLO()));
        }
        // Reads the tags linked to this session in the current event and adds one empty TextView
        // per tag to the row's tags container, as a coloured strip; nothing is added when the
        // query returns no tags.
        ViewSessioniTagBean tagFilter = new ViewSessioniTagBean();
        tagFilter.set_ID_EVENTO(idEvento);
        tagFilter.set_V_ID_SESSIONE(sessione.get_ID_SESSIONE());
        ArrayList<BeanInterface> tags = TCDBHelper.getInstance(context).getDatas(tagFilter);
        if (tags.size() > 0) {
            LinearLayout tagContainer = (LinearLayout) convertView.findViewById(R.id.tags);
            TextView tv;
            ViewSessioniTagBean tag;

            for (BeanInterface t : tags) {
                tv = new TextView(context);
                tag = (ViewSessioniTagBean) t;
                // A null or unreadable colour gives a transparent strip.
                tv.setBackgroundColor(SessioneDettaglioAdapter.coloreTag(tag.get_V_COLORE(), Color.TRANSPARENT));
                tv.setPadding(15, 0, 0, 0);
                // Each strip gets an equal layout weight of 1 in the container.
                tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                tagContainer.addView(tv);
            }
        }


    }

    private void riempiSessione(View convertView, int position) {
        // Subtracts the note rows and the sessions header: with sizeNote 3, position 4 maps to
        // session 0.
        final SessioniBean sessione = (SessioniBean) sessioni.get(position - 1 - sizeNote);
        convertView.setTag("sessioni " + sessione.get_ID_SESSIONE());


        if (sessione != null) {
            ((TextView) convertView.findViewById(R.id.titolo_sessione)).setText(ProgrammaNuovoSessioniAdapter.formatString(sessione.get_TITOLO()));

            int visibilita;

            ((TextView) convertView.findViewById(R.id.info_sessione)).setText(ProgrammaNuovoSessioniAdapter.formatString(sessione.get_V_NOME_SALA()));
            // The documents and abstract icons show only when their flag is exactly "1"; null or
            // any other value hides them.
            visibilita = sessione.get_V_F_DOCUMENTI() != null && sessione.get_V_F_DOCUMENTI().equals("1") ? View.VISIBLE : View.GONE;
            convertView.findViewById(R.id.icona_attionline).setVisibility(visibilita);
            visibilita = sessione.get_V_F_ABSTRACT() != null && sessione.get_V_F_ABSTRACT().equals("1") ? View.VISIBLE : View.GONE;
            convertView.findViewById(R.id.icona_abstract).setVisibility(visibilita);
        }

        ViewSessioniTagBean tagFilter = new ViewSessioniTagBean();
        tagFilter.set_ID_EVENTO(idEvento);
        tagFilter.set_V_ID_SESSIONE(sessione.get_ID_SESSIONE());
        ArrayList<BeanInterface> tags = TCDBHelper.getInstance(context).getDatas(tagFilter);
        if (tags.size() > 0) {
            LinearLayout tagContainer = (LinearLayout) convertView.findViewById(R.id.tags);
            TextView tv;
            ViewSessioniTagBean tag;

            for (BeanInterface t : tags) {
                tv = new TextView(context);
                tag = (ViewSessioniTagBean) t;
                tv.setBackgroundColor(SessioneDettaglioAdapter.coloreTag(tag.get_V_COLORE(), Color.TRANSPARENT));
                tv.setPadding(15, 0, 0, 0);
                tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                tagContainer.addView(tv);
            }
        }
    }

    private void riempiRelazione(View convertView, int position) {
        // Skips the note and session rows plus this section's header; with sizeNote 3 and
        // sizeSessioni 4, position 8 maps to relation 0.
        final RelazioniBean relazione = (RelazioniBean) relazioni.get(position - 1 - sizeSessioni - sizeNote);
        convertView.setTag("relazioni " + relazione.get_ID_RELAZIONE());

        String titolo = relazione.get_TITOLO();

        ((TextView) convertView.findViewById(R.id.titolo_relazione)).setText(ProgrammaNuovoSessioniAdapter.formatString(titolo));


        // Only the value "30" shows the online icon, and any non-null abstract URL shows the
        // abstract icon, even an empty one. No branch hides these icons, so otherwise they keep
        // the visibility of the freshly inflated layout.
        if ("30".equals(relazione.get_F_ATTOONLINE())) {
            convertView.findViewById(R.id.icona_attionline).setVisibility(View.VISIBLE);
        }

        if (relazione.get_URL_ABSTRACT() != null) {
            convertView.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);
        }

        final CheckBox cbStar = (CheckBox) convertView.findViewById(R.id.cb_star);
        cbStar.setBackgroundResource(android.R.drawable.star_off);
        // mutate gives this row's star its own state, so its colour filter does not reach the
        // stars of other rows drawn from the same resource.
        final Drawable star = cbStar.getBackground().mutate();
        if (cbStar != null) {
            if (gestoreRelazioniPreferite.isRelazionePreferita(relazione.get_ID_RELAZIONE())) {
                cbStar.setChecked(true);
                star.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);
            } else {
                cbStar.setChecked(false);
                star.setColorFilter(context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
            }
            // Keeps the checkbox from taking focus, so the list row itself can still receive item
            // clicks.
            cbStar.setFocusable(false);
            cbStar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click re-reads the stored favourite state rather than the checkbox
                    // state. It then flips that state in storage and brings the check mark and
                    // star colour in line: event colour for a favourite, dark grey otherwise.
                    if (gestoreRelazioniPreferite.isRelazionePreferita(relazione.get_ID_RELAZIONE())) {
                        gestoreRelazioniPreferite.impostaComeNonPreferita(relazione.get_ID_RELAZIONE());
                        cbStar.setChecked(false);
                        star.setColorFilter(context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        gestoreRelazioniPreferite.impostaComePreferita(relazione.get_ID_RELAZIONE());
                        cbStar.setChecked(true);
                        star.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            });
        }

        // A main speaker id, when present, is looked up among the event's people. If the query
        // finds nobody, the filter bean itself is used, so the description and photo URL come from
        // a bean with only the event and person id set.
        String idRelatore = relazione.get_V_MAIN_SPEAKER();
        if (idRelatore != null) {

            PersoneBean persDetail = new PersoneBean();
            persDetail.set_ID_EVENTO(idEvento);
            persDetail.set_ID_PERSONA(idRelatore);
            ArrayList<BeanInterface> listaPersona = TCDBHelper.getInstance(context).getDatas(persDetail);
            if (listaPersona != null && listaPersona.size() > 0) {
                persDetail = (PersoneBean) listaPersona.get(0);
            }
            String descRel = persDetail.getDescrizioneEstesa();
            ((TextView) convertView.findViewById(R.id.relatore)).setText(ProgrammaNuovoSessioniAdapter.formatString(descRel));


            String url = persDetail.get_URL_FOTO();
            String nome = "img_" + persDetail.get_ID_PERSONA();
            // Photos are stored under the app's files directory at <event
            // id>/PROGRAMMA/img_<person id>. riempiPersona builds the same path, so one person's
            // photo file serves both kinds of row.
            String path = context.getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + "PROGRAMMA" + File.separator + nome;


            final ImageView img = (ImageView) convertView.findViewById(R.id.img_relatore);

            // FileFinder receives the local path and the photo URL. Its result arrives in
            // onPostExecute, which shows the decoded image when a file came back and hides the
            // image view when the result is null.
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
            convertView.findViewById(R.id.img_relatore).setVisibility(View.GONE);
        }


        // The relation's tags come from a view filtered by event and relation id and are drawn as
        // strips, as in session rows.
        ViewRelazioniTagBean tagRel = new ViewRelazioniTagBean();
        tagRel.set_ID_EVENTO(idEvento);
        tagRel.set_ID_RELAZIONE(relazione.get_ID_RELAZIONE());
        ArrayList<BeanInterface> tags = TCDBHelper.getInstance(context).getDatas(tagRel);
        if (tags.size() > 0) {
            LinearLayout tagContainer = (LinearLayout) convertView.findViewById(R.id.tags);
            TextView tv;
            ViewRelazioniTagBean tag;

            for (BeanInterface t : tags) {
                tag = (ViewRelazioniTagBean) t;
                tv = new TextView(context);
                tv.setBackgroundColor(SessioneDettaglioAdapter.coloreTag(tag.get_V_COLORE(), Color.TRANSPARENT));
                tv.setPadding(15, 0, 0, 0);
                tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                tagContainer.addView(tv);
            }
        }
    }

    private void riempiPersona(View convertView, int position) {
        // Skips notes, sessions, relations and this header; with sizeNote 3, sizeSessioni 4 and
        // sizeRelazioni 0, position 7 is the people header and position 8 is person 0.
        PersoneBean persona = persone.get(position - 1 - sizeRelazioni - sizeSessioni - sizeNote);
        convertView.setTag("persone " + persona.get_ID_PERSONA());
        final String nome = ProgrammaNuovoSessioniAdapter.formatString(persona.getDescrizioneEstesa());
        ((TextView) convertView.findViewById(R.id.relatore_nome)).setText(nome);
        final String url = persona.get_URL_FOTO();
        final String filename = "img_" + persona.get_ID_PERSONA();
        final String path = context.getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + "PROGRAMMA" + File.separator + filename;


        final ImageView img = (ImageView) convertView.findViewById(R.id.relatore_img);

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

        // The rest of the row is filled by ListaPersoneFragment.scriviListaAttivitaPersona, given
        // the context, the event id, the row and the person.
        ListaPersoneFragment.scriviListaAttivitaPersona(context, idEvento, convertView, persona);
    }


    private void riempiSala(View convertView, int position) {
        // Rooms come last, so the count of every earlier section and this header are subtracted
        // from the position. The row uses the platform's simple_list_item_1 layout, whose root is
        // a TextView, which is why the view can be cast directly.
        SaleBean sala = sale.get(position - 1 - sizeTags - sizePersone - sizeRelazioni - sizeSessioni - sizeNote);
        ((TextView) convertView).setText(ProgrammaNuovoSessioniAdapter.formatString(sala.get_DESCRIZIONE()));
        convertView.setTag("sale " + sala.get_ID_SALA());
    }

    private void riempiTag(View convertView, int position) {
        // As with rooms, the root of the tag row layout is cast straight to TextView; the index
        // skips every row up to and including the tags header.
        TagBean tag = tags.get(position - 1 - sizePersone - sizeRelazioni - sizeSessioni - sizeNote);
        ((TextView) convertView).setText(ProgrammaNuovoSessioniAdapter.formatString(tag.get_DESCRIZIONE()));
        int colore;
        int coloreTestoChiaro = Color.WHITE;
        int coloreTestoScuro = Color.BLACK;
        // A tag with no or an unreadable colour gets a white background. Bright colours get black
        // text and others get white.
        colore = SessioneDettaglioAdapter.coloreTag(tag.get_COLORE(), Color.WHITE);
        convertView.setBackgroundColor(colore);
        ((TextView) convertView).setTextColor(SessioneDettaglioAdapter.isBright(colore) ? coloreTestoScuro : coloreTestoChiaro);
        convertView.setTag("tag " + tag.get_ID_TAG());
    }

}
