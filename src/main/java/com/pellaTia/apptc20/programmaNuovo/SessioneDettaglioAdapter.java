/*
 * Backs the list for a session's detail screen. With a session id, it reads that session's
 * relations from TCDBHelper and puts a session header at row 0. Without one, it shows a list the
 * caller supplies, in agenda mode and sorted by time. getView inflates a fresh row on each call
 * and passes it to riempiIntestazione or riempiElemento, which run their own lookups for tags,
 * people, speakers and favourites. Both row kinds share favourite toggling through
 * gestisciStellina, which for a session can lead on to addSessionToCalendar; the accent colour
 * comes from preferences and text contrast from isBright.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.CalendarContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.ValutationActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.CriteriValutazione;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.RelazioniPersone;
import com.pellaTia.apptc20.beans.RelazioniTag;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.SessioniPersoneBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.beans.TipiPersoneBean;
import com.pellaTia.apptc20.beans.ViewSessioniTagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.apptc20.preferiti.GestoreSessioniPreferite;
import com.pellaTia.apptc20.preferiti.IGestorePreferiti;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class SessioneDettaglioAdapter extends BaseAdapter {
    /**
     * Database access used for every lookup in this adapter. The constructor fills it before the
     * session-mode query runs.
     */
    TCDBHelper helper;
    /**
     * Relations shown below the optional header. In session mode it holds the database query
     * result; otherwise it is the sorted list the caller passed in.
     */
    private ArrayList<BeanInterface> listaRel;
    private Context context;
    private DateFormat timeFormat;
    private DateFormat dateFormat;
    private SimpleDateFormat parseFormat;
    /**
     * True only when no session id was given. riempiElemento then adds the date to group headers.
     */
    private boolean inAgenda = false;

    /**
     * Accent colour for headers, buttons and checked favourites, read once from preferences in the
     * constructor.
     */
    private final int coloreTesti;
    private final SharedPreferences prefs;
    private final GestoreRelazioniPreferite gestoreRelazioniPreferite;
    private final GestoreSessioniPreferite gestoreSessioniPreferite;
    private final String idEvento;
    /**
     * Last position passed to getView. gestisciRelatore reads it to tag the speaker image of the
     * row being built.
     */
    private int currentPosition;
    Fragment caller;
    private String idSessione;

    public SessioneDettaglioAdapter(Context c, ArrayList<BeanInterface> listaRelazioni, Fragment caller) {
        this(c, null, listaRelazioni, caller);
    }

    public SessioneDettaglioAdapter(Context c, String idSessione, Fragment caller) {
        this(c, idSessione, null, caller);
    }

    /**
     * A null idSessione selects agenda mode, where listaRelazioni is displayed as given. A
     * non-null idSessione makes the adapter load the relations itself. Each public constructor
     * passes null for one of the two.
     */
    public SessioneDettaglioAdapter(Context c, String idSessione, ArrayList<BeanInterface> listaRelazioni, Fragment caller) {
        this.context = c;
        this.caller = caller;
        this.idSessione = idSessione;
        gestoreRelazioniPreferite = new GestoreRelazioniPreferite(context);
        gestoreSessioniPreferite = new GestoreSessioniPreferite(context);
        prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // Looks up the event-specific colour key first, then the multi-event key. If neither
        // exists it falls back to 0, a fully transparent colour int.
        coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", 0));
        timeFormat = android.text.format.DateFormat.getTimeFormat(context); // ottengo il formato dell'orario in base alla lingua del telefono
        dateFormat = android.text.format.DateFormat.getDateFormat(context); // ottengo il formato della data in base alla lingua del telefono
        // Fixed pattern that every stored date string is parsed with; timeFormat and dateFormat
        // then render the parsed Date in the phone's locale.
        parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        helper = TCDBHelper.getInstance(c);
        if (listaRelazioni != null) {
            // Orders relations by parsed D_ORA_RELAZIONE, then by TITOLO when the times are equal.
            // If either date fails to parse, the pair compares as equal (0) and the title is not
            // consulted.
            Collections.sort(listaRelazioni, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    RelazioniBean l = (RelazioniBean) lhs;
                    RelazioniBean r = (RelazioniBean) rhs;
                    int compareTo = 0;
                    try {
                        Date lDate = parseFormat.parse(l.get_D_ORA_RELAZIONE());
                        Date rDate = parseFormat.parse(r.get_D_ORA_RELAZIONE());
                        compareTo = lDate.compareTo(rDate);
                        if (compareTo == 0) {
                            compareTo = l.get_TITOLO().compareTo(r.get_TITOLO());
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    return compareTo;
                }
            });
        }

        // When idSessione is set, the list sorted above is replaced at once by the query result,
        // which this code leaves in query order.
        listaRel = listaRelazioni;

        if (idSessione != null) {
            RelazioniBean filtroRel = new RelazioniBean();
            filtroRel.set_ID_EVENTO(idEvento);
            filtroRel.set_ID_SESSIONE(idSessione);
            listaRel = helper.getDatas(filtroRel);
        } else {
            inAgenda = true;
            // Re-sorts by the string fields of the date. Collections.sort is stable, so relations
            // in the same minute keep the date-and-title order from the first sort.
            Collections.sort(listaRel, new RelazioniComparator());
        }
    }

    /**
     * Adds one row for the session header in session mode. For example, 5 relations in a session
     * give 6 rows, with row 0 the header. A null list reports a single row.
     */
    @Override
    public int getCount() {
        int i = 1;
        if (listaRel != null) {
            i = listaRel.size();
            i += idSessione != null ? 1 : 0;
        }

        return i;
    }

    /**
     * Indexes listaRel directly, without the header offset that getView applies.
     */
    @Override
    public Object getItem(int position) {
        return listaRel.get(position);
    }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * convertView is ignored, so each call inflates a new row. For this reason the icon and header
     * visibility set in the row fillers start from layout defaults. In session mode the relation
     * index is position minus one; for example, position 3 shows listaRel[2].
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        currentPosition = position;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        if (position == 0 && idSessione != null) {
            view = li.inflate(R.layout.sessione_intestazione, parent, false);
            riempiIntestazione(view);
        } else {
            view = li.inflate(R.layout.relazione_nuova_list_item, parent, false);
            riempiElemento(view, position - (idSessione != null ? 1 : 0));
        }
        return view;
    }

    /**
     * Builds the session header by querying the session, its tags, its people by type and the
     * evaluation criteria, then wiring the favourite, documents and note controls.
     */
    private void riempiIntestazione(View view) {
        SessioniBean sessione = new SessioniBean();
        sessione.set_ID_EVENTO(idEvento);
        sessione.set_ID_SESSIONE(idSessione);
        ArrayList<BeanInterface> listaSessioni = helper.getDatas(sessione);
        // When the query returns rows, the first one replaces the filter bean. From then on,
        // sessione carries the stored fields.
        if (listaSessioni != null && listaSessioni.size() > 0) {
            sessione = (SessioniBean) listaSessioni.get(0);
        }
        if (sessione != null) {
            // Ottengo la data della sessione
            try {
                // All three strings are parsed with parseFormat before locale formatting. A
                // failure in any of them skips both the date and the time text and reports through
                // ContainerActivity.handleException.
                String dSessione = dateFormat.format(parseFormat.parse(sessione.get_D_SESSIONE()));
                String dInizio = timeFormat.format(parseFormat.parse(sessione.get_D_ORA_INIZIO()));
                String dFine = timeFormat.format(parseFormat.parse(sessione.get_D_ORA_FINE()));
                // Popolo la view
                ((TextView) view.findViewById(R.id.relazione_data)).setText(ProgrammaNuovoSessioniAdapter.formatString(dSessione));
                String s = null;
                // Joins the times as start-end. For example, start 09:00 and end 10:30 give
                // "09:00-10:30".
                if (dInizio != null) {
                    s = dInizio + (dFine != null ? "-" + dFine : "");
                } else {
                    s = dFine;
                }
                ((TextView) view.findViewById(R.id.relazione_orario)).setText(ProgrammaNuovoSessioniAdapter.formatString(s));
            } catch (ParseException e) {
                ContainerActivity.handleException(e);
            }
            ((TextView) view.findViewById(R.id.sessione_titolo)).setText(ProgrammaNuovoSessioniAdapter.formatString(sessione.get_TITOLO()));
            ((TextView) view.findViewById(R.id.relazione_sala)).setText(ProgrammaNuovoSessioniAdapter.formatString(sessione.get_V_NOME_SALA()));

            // TAGS
            LinearLayout tagLayout = (LinearLayout) view.findViewById(R.id.tag_container);
            ViewSessioniTagBean associativaFilter = new ViewSessioniTagBean();
            associativaFilter.set_V_ID_SESSIONE(idSessione);
            associativaFilter.set_ID_EVENTO(idEvento);
            // Adds one centred strip per session tag. Its background is the tag colour, or white
            // when the colour is missing or unreadable, and its text colour is picked for contrast
            // by getTextColor.
            for (BeanInterface bean: helper.getDatas(associativaFilter)){
                ViewSessioniTagBean tag = (ViewSessioniTagBean)bean;
                if (tag != null) {
                    TextView tv = new TextView(context);
                    tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_piccolo));
                    tv.setText(ProgrammaNuovoSessioniAdapter.formatString(tag.get_V_DESCRIZIONE()));
                    tv.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                    tv.setGravity(Gravity.CENTER);
                    int bColor = Color.WHITE;
                    try {
                        if (tag.get_V_COLORE() != null)
                            bColor = Color.parseColor(tag.get_V_COLORE());
                    } catch (Exception e) {
                        // colore non valido: resta il bianco
                    }
                    int tColor = getTextColor(bColor);
                    tv.setBackgroundColor(bColor);
                    tv.setTextColor(tColor);
                    tagLayout.addView(tv);
                }
            }
            // PERSONE
            final SessioniPersoneBean filterTipiPersone = new SessioniPersoneBean();
            filterTipiPersone.set_ID_EVENTO(idEvento);
            filterTipiPersone.set_ID_SESSIONE(idSessione);
            // Fetches the person-type rows for this session through the bean's custom select. Each
            // row then produces one block: a bold type heading followed by the people of that
            // type.
            ArrayList<BeanInterface> listaTipiPersone = helper.getDatasFromQuery(filterTipiPersone, filterTipiPersone.createSelectTipiPersona());
            // Screen density, used below to scale paddings. For example, at density 2 a 10-unit
            // padding becomes 20 pixels.
            final float scale = context.getResources().getDisplayMetrics().density;
            for (BeanInterface bean : listaTipiPersone) {
                SessioniPersoneBean b2 = (SessioniPersoneBean) bean;
                TipiPersoneBean tipoBean = new TipiPersoneBean();
                tipoBean.set_ID_EVENTO(b2.get_ID_EVENTO());
                tipoBean.set_ID_SESSIONE(b2.get_ID_SESSIONE());
                tipoBean.set_ID_TIPO_PERSONA(b2.get_ID_TIPO_PERSONA());
                ArrayList<BeanInterface> tipo = helper.getDatas(tipoBean);
                if (tipo != null && tipo.size() > 0) {
                    tipoBean = (TipiPersoneBean) tipo.get(0);
                }
                final LinearLayout tipoLayout = new LinearLayout(context);
                tipoLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                tipoLayout.setOrientation(LinearLayout.VERTICAL);
                final TextView tv = new TextView(context);
                tv.setText(ProgrammaNuovoSessioniAdapter.formatString(tipoBean.get_DESCRIZIONE()));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_grande));
                tv.setTextColor(context.getResources().getColor(R.color.neretto));
                tv.setBackgroundColor(context.getResources().getColor(R.color.grigino));
                // getDimension already returns pixels, and the value is scaled by density again
                // here. At density 2, a 16px dimension therefore becomes 32px.
                tv.setPadding((int) (context.getResources().getDimension(R.dimen.double_item_padding) * scale), 0, 0, 0);
                tv.setTypeface(Typeface.DEFAULT_BOLD);

                // tipo persona
                tipoLayout.addView(tv);
                // Ottengo le persone associate a questo tipo
                b2.set_ID_EVENTO(idEvento);
                b2.set_ID_SESSIONE(idSessione);
                b2.set_ID_TIPO_PERSONA(tipoBean.get_ID_TIPO_PERSONA());
                b2.set_ID_PERSONA(null);
                for (BeanInterface bi : helper.getDatas(b2)) {
                    final String idPersona = ((SessioniPersoneBean) bi).get_ID_PERSONA();
                    PersoneBean persona = new PersoneBean();
                    persona.set_ID_EVENTO(idEvento);
                    persona.set_ID_PERSONA(idPersona);
                    ArrayList<BeanInterface> personaList = helper.getDatas(persona);
                    if (personaList != null && personaList.size() > 0) {
                        persona = (PersoneBean) personaList.get(0);
                    }
                    String testo = persona.getDescrizioneEstesa();

                    final TextView tvPers = new TextView(context);
                    tvPers.setPadding((int) (context.getResources().getDimension(R.dimen.double_item_padding) * scale), (int) (10 * scale), 0, (int) (10 * scale));
                    tvPers.setText(ProgrammaNuovoSessioniAdapter.formatString(testo));
                    tvPers.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_medio));
                    tvPers.setTextColor(context.getResources().getColor(R.color.neretto));
                    // The person id stored as the view tag is what the caller's apriPersona
                    // receives through the clicked view.
                    tvPers.setTag(idPersona);
                    // persona
                    tipoLayout.addView(tvPers);
                    // Casts caller to SessioneDettaglioFragment. Person clicks therefore require
                    // the adapter to have been created by that fragment.
                    tvPers.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((SessioneDettaglioFragment)caller).apriPersona(v);
                        }
                    });

                }
                LinearLayout persLayout = (LinearLayout) view.findViewById(R.id.persone_sessione);
                persLayout.addView(tipoLayout);
            }
            LinearLayout riga = (LinearLayout) view.findViewById(R.id.relazione_details);
            int bColor = coloreTesti;
            riga.setBackgroundColor(bColor);
            // Only direct children whose class is exactly TextView get the contrast colour.
            // Subclasses such as Button fail the equals check and keep their own colour.
            for (int i = 0; i < riga.getChildCount(); i++) {
                View v = riga.getChildAt(i);
                if (v.getClass().equals(TextView.class)) {
                    int tColor = getTextColor(bColor);
                    ((TextView) v).setTextColor(tColor);
                }
            }

            Button btn_val = (Button) view.findViewById(R.id.btn_val);
            // The evaluation button is shown only when at least one CriteriValutazione row exists.
            // Its background is tinted with the accent colour.
            final ArrayList<BeanInterface> listaCriteri = helper.getDatas(new CriteriValutazione());
            if (listaCriteri != null && listaCriteri.size() > 0) {
                btn_val.setVisibility(View.VISIBLE);
                btn_val.getBackground().setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);
                final SessioniBean finalSessione = sessione;
                btn_val.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ValutationActivity.class);
                        intent.putExtra("titolo", finalSessione.get_TITOLO());
                        // Builds two parallel lists in the same order, so index i of "criteri" is
                        // the text of the criterion whose id is at index i of "idCriteri".
                        ArrayList<String> criteri = new ArrayList<String>();
                        ArrayList<String> idCriteri = new ArrayList<String>();
                        for (BeanInterface l : listaCriteri) {
                            CriteriValutazione criterio = (CriteriValutazione) l;
                            criteri.add(criterio.get_TESTO());
                            idCriteri.add(criterio.get_ID_CRITERIO());
                        }
                        intent.putExtra("criteri", criteri);
                        intent.putExtra("idCriteri", idCriteri);
                        intent.putExtra("idSessione", finalSessione.get_ID_SESSIONE());
                        context.startActivity(intent);
                    }
                });
            } else {
                btn_val.setVisibility(View.GONE);
            }

            // DOCUMENTI: a session flagged with documents opens their categories
            if ("1".equals(sessione.get_V_F_DOCUMENTI())) {
                Button btnDoc = new Button(context);
                btnDoc.setText(R.string.documenti_sessione);
                final SessioniBean sessioneDoc = sessione;
                btnDoc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, DocumentiActivity.class);
                        intent.putExtra("titolo", sessioneDoc.get_TITOLO());
                        intent.putExtra("idSessione", sessioneDoc.get_ID_SESSIONE());
                        context.startActivity(intent);
                    }
                });
                riga.addView(btnDoc);
            }

            // PREFERITI
            CheckBox btnPref = (CheckBox) view.findViewById(R.id.btn_pref);
            // The session id is the favourite key. Passing the session lets a new favourite offer
            // to add it to the calendar.
            gestisciStellina(idSessione, btnPref, "SESSIONE", sessione);

            // NOTE
            final TCDBHelper helper = TCDBHelper.getInstance(context);
            final TextView tvNote = (TextView) view.findViewById(R.id.note_tv);
            // The note line is hidden when the note is null or empty.
            if (sessione.get_NOTE() != null && !sessione.get_NOTE().equals("")) {
                tvNote.setVisibility(View.VISIBLE);
            } else {
                tvNote.setVisibility(View.GONE);
            }
            tvNote.setText(sessione.get_NOTE() == null ? "" : sessione.get_NOTE());
            tvNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap swaps between one line and unlimited lines. A tap while the note shows
                    // more than one line collapses it to one.
                    if (tvNote.getMaxLines() == 1) {
                        tvNote.setMaxLines(Integer.MAX_VALUE);
                    } else {
                        tvNote.setMaxLines(1);
                    }

                }
            });

            Button btnNote = (Button) view.findViewById(R.id.btn_note);
            // Opens a dialog prefilled with the current note. The save button takes the accent
            // colour with contrasting text.
            btnNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View vDialog = li.inflate(R.layout.note_dialog_layout, null);
                    final Button btn = (Button) vDialog.findViewById(R.id.salva_nota_btn);
                    btn.setTextColor(getTextColor(coloreTesti));
                    btn.setBackgroundColor(coloreTesti);
                    final EditText et = (EditText) vDialog.findViewById(R.id.nota_et);
                    et.setText(tvNote.getText());
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setView(vDialog);
                    final AlertDialog dialog = alertDialog.create();
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes the dialog and hides the keyboard before updating the row, so
                            // the header shows the new text at once.
                            dialog.cancel();
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(tvNote.getWindowToken(), 0);
                            String testo = et.getText().toString();
                            tvNote.setText(testo);
                            if (testo != null && !testo.equals("")) {
                                tvNote.setVisibility(View.VISIBLE);
                            } else {
                                tvNote.setVisibility(View.GONE);
                            }
                            // An empty note is stored as the marker "_#NULL#_" rather than as an
                            // empty string. riempiElemento treats this same marker as an absent
                            // URL.
                            if (testo == null || testo.equals("")) {
                                testo = "_#NULL#_";
                            }
                            // A fresh bean with only the event, session and note set is passed to
                            // updateBeanInDB. The returned row count is only logged.
                            SessioniBean sessione = new SessioniBean();
                            sessione.set_ID_EVENTO(idEvento);
                            sessione.set_ID_SESSIONE(idSessione);
                            sessione.set_NOTE(testo);
                            int n = helper.updateBeanInDB(sessione, false);
                            Log.d("AGGIORNATO NOTE", "aggiorante " + n + " righe");
                        }
                    });
                    dialog.show();
                }
            });
        } else {

            ((Activity) context).getFragmentManager().popBackStack();
        }
    }

    /**
     * Takes the calendar day from D_SESSIONE and the hour and minute from D_ORA_INIZIO and
     * D_ORA_FINE. It opens the calendar insert screen with these prefilled. For example, a start
     * of 14:30 becomes 14:30 on the session day. If any date fails to parse, the stack trace is
     * printed and no intent is sent.
     */
    public void addSessionToCalendar(SessioniBean sessione) {
        try {
            // Optional offset such as "+02:00" turns into zone "GMT+02:00". The wall-clock fields
            // read in the default zone are then reinterpreted in that zone.
            String fuso = prefs.getString("_N_GMT_OFFSET", null);
            Calendar base = Calendar.getInstance();
            Date dSessione = parseFormat.parse(sessione.get_D_SESSIONE());
            base.setTime(dSessione);
            int anno = base.get(Calendar.YEAR);
            int mese = base.get(Calendar.MONTH);
            int giorno = base.get(Calendar.DAY_OF_MONTH);
            Date dInizio = parseFormat.parse(sessione.get_D_ORA_INIZIO());
            base.setTime(dInizio);
            int ora = base.get(Calendar.HOUR_OF_DAY);
            int minuti = base.get(Calendar.MINUTE);
            Calendar beginTime = Calendar.getInstance();
            if (fuso != null) {
                beginTime.setTimeZone(TimeZone.getTimeZone("GMT" + fuso));
            }
            // Calendar.set with five fields leaves seconds and milliseconds at the values
            // getInstance took from the current time.
            beginTime.set(anno, mese, giorno, ora, minuti);
            Date dFine = parseFormat.parse(sessione.get_D_ORA_FINE());
            base.setTime(dFine);
            ora = base.get(Calendar.HOUR_OF_DAY);
            minuti = base.get(Calendar.MINUTE);
            Calendar endTime = Calendar.getInstance();
            if (fuso != null) {
                endTime.setTimeZone(TimeZone.getTimeZone("GMT" + fuso));
            }
            // The end uses the session day too, with the hour and minute of D_ORA_FINE.
            endTime.set(anno, mese, giorno, ora, minuti);
            String strTitle = ProgrammaNuovoSessioniAdapter.formatString(sessione.get_TITOLO());

            // ACTION_INSERT on the events URI opens the calendar app's new-event editor; nothing
            // is written until the user saves there.
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                    .putExtra(CalendarContract.Events.TITLE, strTitle);
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
            context.startActivity(intent);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares "dd/MM/yyyy HH:mm:ss" strings field by field: year, month, day, hour, minute.
     * Seconds are ignored, and equal minutes give 0. Each value must contain a space-separated
     * date and time.
     */
    private class RelazioniComparator implements java.util.Comparator<BeanInterface> {
        @Override
        public int compare(BeanInterface r1, BeanInterface r2) {
            int i = 0;
            RelazioniBean relazione1 = (RelazioniBean) r1;
            RelazioniBean relazione2 = (RelazioniBean) r2;

            String[] time1 = relazione1.get_D_ORA_RELAZIONE().split(" ");
            String[] time2 = relazione2.get_D_ORA_RELAZIONE().split(" ");
            String[] giorno1 = time1[0].split("/");
            String[] giorno2 = time2[0].split("/");
            // Fields are compared as strings, so the order matches numeric order only when widths
            // are equal. For example, "09" sorts before "10", but "9" sorts after "10".
            if (giorno1[2].equals(giorno2[2])) // ANNO
            {
                if (giorno1[1].equals(giorno2[1])) // MESE
                {
                    if (giorno1[0].equals(giorno2[0])) // GIORNO
                    {
                        String[] orario1 = time1[1].split(":");
                        String[] orario2 = time2[1].split(":");
                        if (orario1[0].equals(orario2[0])) // ORE
                        {
                            if (orario1[1].equals(orario2[1])) // MINUTI
                            {
                            } else {
                                i = orario1[1].compareTo(orario2[1]);
                            }
                        } else {
                            i = orario1[0].compareTo(orario2[0]);
                        }
                    } else {
                        i = giorno1[0].compareTo(giorno2[0]);
                    }
                } else {
                    i = giorno1[1].compareTo(giorno2[1]);
                }
            } else {
                i = giorno1[2].compareTo(giorno2[2]);
            }
            return i;
        }
    }

    /**
     * Picks black text on bright backgrounds and white text on dark ones, using isBright.
     */
    public static int getTextColor(int bColor) {
        return isBright(bColor) ? Color.BLACK : Color.WHITE;
    }

    /**
     * Sets up a favourite checkbox for a relation or a session. "RELAZIONE" selects the relation
     * manager with a 70px star; any other tipo selects the session manager with a 90px bookmark.
     * The initial state and every click read the manager, not the checkbox, so the display follows
     * the stored favourite state.
     */
    private void gestisciStellina(final String idPreferito, final View view, final String tipo, final SessioniBean sessione) {
        final IGestorePreferiti gestore;
        if (tipo != null && tipo.equals("RELAZIONE")) {
            gestore = gestoreRelazioniPreferite;
        } else {
            gestore = gestoreSessioniPreferite;
        }
        CheckBox cbStar = (CheckBox) view;
        final boolean isRelazione = tipo != null && tipo.equals("RELAZIONE");
        final int grigio = context.getResources().getColor(R.color.grayStar);
        // Each drawable is copied and mutated so its colour filter affects only this copy. Without
        // this, the grey and accent tints would reach other users of the same resource.
        final Drawable grayStar = context.getResources().getDrawable(isRelazione ? R.drawable.star : R.drawable.bookmark).getConstantState().newDrawable().mutate();
        grayStar.setColorFilter(grigio, PorterDuff.Mode.SRC_ATOP);
        final Drawable colorStar = context.getResources().getDrawable(isRelazione ? R.drawable.star : R.drawable.bookmark).getConstantState().newDrawable().mutate();
        colorStar.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);
        if (tipo != null && tipo.equals("RELAZIONE")) {
            // setCompoundDrawables draws with the bounds as they are set, so explicit bounds are
            // required for the icon to appear at this size.
            colorStar.setBounds(0, 0, 70, 70);
            grayStar.setBounds(0, 0, 70, 70);
        } else {
            colorStar.setBounds(0, 0, 90, 90);
            grayStar.setBounds(0, 0, 90, 90);

        }
        if (cbStar != null) {
            if (gestore.isRelazionePreferita(idPreferito)) {
                cbStar.setChecked(true);
                cbStar.setCompoundDrawables(null, colorStar, null, null);
                cbStar.setTextColor(coloreTesti);
            } else {
                cbStar.setChecked(false);
                cbStar.setCompoundDrawables(null, grayStar, null, null);
                cbStar.setTextColor(grigio);
            }
            // Stops the checkbox from taking focus, so the list row itself can still receive
            // clicks.
            cbStar.setFocusable(false);
            final IGestorePreferiti preferiti = gestore;
            cbStar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (preferiti.isRelazionePreferita(idPreferito)) { // cliccando adesso viene rimosso dai preferiti
                        preferiti.impostaComeNonPreferita(idPreferito);
                        cbStar.setChecked(false);
                        cbStar.setCompoundDrawables(null, grayStar, null, null);
                        cbStar.setTextColor(grigio);
                    } else { //cliccando adesso viene aggiunto ai preferiti
                        preferiti.impostaComePreferita(idPreferito);
                        cbStar.setChecked(true);
                        cbStar.setCompoundDrawables(null, colorStar, null, null);
                        cbStar.setTextColor(coloreTesti);
                        // Only a newly added session asks about the calendar. Relation favourites
                        // pass a null sessione and never reach this branch.
                        if (tipo != null && tipo.equals("SESSIONE")) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            alertDialog.setTitle(R.string.pref_aggiunta);
                            alertDialog.setMessage(R.string.aggiungere_cal)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            addSessionToCalendar(sessione);
                                        }
                                    })
                                    .setNegativeButton(R.string.annulla, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog dialog = alertDialog.create();
                            dialog.show();
                        }
                    }
                }
            });

        }


    }

    /**
     * Shows the main speaker's name and photo. The name gets "..." when the relation has more than
     * one linked person. A relation without V_MAIN_SPEAKER has its photo view removed (GONE); a
     * speaker whose photo file comes back null keeps the space (INVISIBLE).
     */
    private void gestisciRelatore(RelazioniBean relazione, final View view) {
        String idRelatore = relazione.get_V_MAIN_SPEAKER();
        if (idRelatore != null) {
            PersoneBean mainSpeaker = new PersoneBean();
            mainSpeaker.set_ID_PERSONA(idRelatore);
            mainSpeaker.set_ID_EVENTO(idEvento);
            ArrayList<BeanInterface> l = helper.getDatas(mainSpeaker);
            if (l != null && l.size() > 0) {
                mainSpeaker = (PersoneBean) l.get(0);
            }
            if (mainSpeaker != null) {
                RelazioniPersone relatori = new RelazioniPersone();
                relatori.set_ID_RELAZIONE(relazione.get_ID_RELAZIONE());
                relatori.set_ID_EVENTO(idEvento);
                ArrayList<BeanInterface> listaRelatori = helper.getDatas(relatori);
                String descrizione = mainSpeaker.getDescrizioneEstesa();
                if (listaRelatori.size() > 1) descrizione += "...";
                ((TextView) (view.findViewById(R.id.relatore))).setText(ProgrammaNuovoSessioniAdapter.formatString(descrizione));
                String url = mainSpeaker.get_URL_FOTO();
                String nome = "img_" + mainSpeaker.get_ID_PERSONA();
                // Local photo path in the form filesDir/idEvento/PROGRAMMA/img_<idPersona>. It is
                // handed to FileFinder together with the photo URL.
                String path = context.getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + "PROGRAMMA" + File.separator + nome;
                final ImageView img = (ImageView) view.findViewById(R.id.img_relatore);
                // The row position is captured as the image tag when the lookup starts.
                // onPostExecute compares against it before setting the bitmap.
                final Integer posizioneRiga = Integer.valueOf(currentPosition);
                img.setTag(posizioneRiga);
                new FileFinder(context) {
                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            // The bitmap is applied only if the view still carries the position this
                            // row was built for. Otherwise the view is left unchanged.
                            if (posizioneRiga.equals(img.getTag())) {
                                Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
                                img.setVisibility(View.VISIBLE);
                                img.setImageBitmap(myBitmap);
                            }

                        } else {
                            img.setVisibility(View.INVISIBLE);
                        }
                    }
                }.execute(path, url);
            }
        } else {
            view.findViewById(R.id.img_relatore).setVisibility(View.GONE);
        }
    }

    /**
     * Fills one relation row: title, link icons, favourite star, speaker, tag strips and the time
     * group header. positionRel is already offset for the session header.
     */
    private void riempiElemento(View view, int positionRel) {
        if (listaRel != null) {
            final RelazioniBean relazione = (RelazioniBean) listaRel.get(positionRel);
            if (relazione != null) {
                // The relation id on the row view lets click handlers elsewhere identify the
                // relation.
                view.setTag(relazione.get_ID_RELAZIONE());
                String titolo = relazione.get_TITOLO();
                ((TextView) (view.findViewById(R.id.titolo_relazione))).setText(ProgrammaNuovoSessioniAdapter.formatString(titolo));
                // Visualizzo le icone al posto degli URL
                if (relazione.get_URL_ATTIONLINE() != null && !"".equals(relazione.get_URL_ATTIONLINE()) && !"_#NULL#_".equals(relazione.get_URL_ATTIONLINE())) {
                    view.findViewById(R.id.icona_attionline).setVisibility(View.VISIBLE);
                }
                if (relazione.get_URL_ABSTRACT() != null && !"".equals(relazione.get_URL_ABSTRACT()) && !"_#NULL#_".equals(relazione.get_URL_ABSTRACT())) {
                    view.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);
                }
                gestisciStellina(relazione.get_ID_RELAZIONE(), view.findViewById(R.id.cb_star), "RELAZIONE", null);
                gestisciRelatore(relazione, view);

                // Riempio la lista dei tags
                RelazioniTag tagFilter = new RelazioniTag();
                tagFilter.set_ID_EVENTO(idEvento);
                tagFilter.set_ID_RELAZIONE(relazione.get_ID_RELAZIONE());
                ArrayList<BeanInterface> listaTags = helper.getDatas(tagFilter);
                if (listaTags != null && listaTags.size() > 0) {
                    LinearLayout tagContainer = (LinearLayout) view.findViewById(R.id.tags);
                    // Clears the container, then adds one strip per linked tag, each with weight
                    // 1. Tags whose TagBean lookup returns nothing still add a strip, built from
                    // the filter bean.
                    tagContainer.removeAllViews();
                    tagContainer.setVisibility(View.VISIBLE);
                    for (BeanInterface ass : listaTags) {
                        TagBean tag = new TagBean();
                        tag.set_ID_EVENTO(idEvento);
                        tag.set_ID_TAG(((RelazioniTag) ass).get_ID_TAG());
                        ArrayList<BeanInterface> f = helper.getDatas(tag);
                        if (f != null && f.size() > 0) {
                            tag = (TagBean) f.get(0);
                        }
                        TextView tv = new TextView(context);
                        // A null or unreadable COLORE gives a transparent strip.
                        tv.setBackgroundColor(coloreTag(tag.get_COLORE(), Color.TRANSPARENT));
                        tv.setPadding(15, 0, 0, 0);
                        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                        tagContainer.addView(tv);
                    }
                } else {
                    view.findViewById(R.id.tags).setVisibility(View.GONE);
                }

                // Gestisco il titolo del gruppo relativo all'orario
                View v = view.findViewById(R.id.relazione_header);
                // The header shows only when this row's raw D_ORA_RELAZIONE string differs from
                // the previous row's. Consecutive relations at the same time therefore share one
                // header.
                if (positionRel != 0) {
                    final RelazioniBean elementoVecchio = (RelazioniBean) listaRel.get(positionRel - 1);
                    if (!relazione.get_D_ORA_RELAZIONE().equals(elementoVecchio.get_D_ORA_RELAZIONE())) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                            try {
                                String dRel = timeFormat.format(parseFormat.parse(relazione.get_D_ORA_RELAZIONE()));
                                ((TextView) v).setText(dRel);
                                // In agenda mode the date is added only when the day changes. For
                                // example, moving from a day's 18:00 to the next day's 09:00 shows
                                // that date, a line break, then 09:00.
                                if (inAgenda) {
                                    String dataNuovaRel = dateFormat.format(parseFormat.parseObject(relazione.get_D_ORA_RELAZIONE()));

                                    String dataVecchiaRel = dateFormat.format(parseFormat.parseObject(elementoVecchio.get_D_ORA_RELAZIONE()));
                                    if (!dataNuovaRel.equals(dataVecchiaRel)) {
                                        ((TextView) v).setText(dataNuovaRel + " \n " + dRel);
                                    }
                                }
                            } catch (ParseException e) {
                                ContainerActivity.handleException(e);
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // The first row always shows its header. In agenda mode it always includes the
                    // date as well.
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                        try {
                            String dRel = timeFormat.format(parseFormat.parse(relazione.get_D_ORA_RELAZIONE()));
                            ((TextView) v).setText(dRel);
                            if (inAgenda) {
                                String dataNuovaRel = dateFormat.format(parseFormat.parseObject(relazione.get_D_ORA_RELAZIONE()));
                                ((TextView) v).setText(dataNuovaRel + " \n " + dRel);
                            }
                        } catch (ParseException e) {
                            ContainerActivity.handleException(e);
                        }
                    }
                }
            }

        }
    }

    /**
     * A tag colour as Color.parseColor reads it; null, empty or unreadable text gives predefinito.
     */
    public static int coloreTag(String colore, int predefinito) {
        try {
            return colore != null ? Color.parseColor(colore) : predefinito;
        } catch (Exception e) {
            return predefinito;
        }
    }

    /**
     * Perceived brightness is computed as sqrt(0.299·R² + 0.587·G² + 0.114·B²), and a result of
     * 130 or more counts as bright. For example, pure red gives 139 (bright, black text), pure
     * blue gives 86 and grey 128 gives 128 (both dark, white text).
     */
    public static Boolean isBright(int c) {
        int luma = (int) Math.sqrt(Color.red(c) * Color.red(c) * .299 + Color.green(c) * Color.green(c) * .587 + Color.blue(c) * Color.blue(c) * .114);

        return luma >= 130;
    }


}
