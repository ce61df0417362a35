/*
 * Loads the sessions that match a filter from the local database, sorts them, and draws each one
 * as a list row. A row shows the title, the room, two flag icons, coloured tag strips and a
 * start-time header. The constructor runs the query once and keeps the sorted result in
 * listToShow, which getCount, getItemId and getView read. Each getView call also queries the
 * session's tags, so binding a row makes a database read. The SectionIndexer methods return no
 * sections and zero, so no fast-scroll sections are offered.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.ViewSessioniTagBean;
import com.pellaTia.apptc20.commons.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ProgrammaNuovoSessioniAdapter extends BaseAdapter implements SectionIndexer {


    private final String ID_SEPARATOR = "#";
    private final String NULL_TAG = "null";

    Context context;
    TCDBHelper helper;
    /**
     * Device-locale time format, used only for the text of the header.
     */
    private DateFormat timeFormat;
    /**
     * Fixed pattern (day/month/year, 24-hour hours:minutes:seconds) that every D_ORA_INIZIO string
     * must match; the comparator and the header both parse with it.
     */
    private SimpleDateFormat parseFormat;


    ArrayList<BeanInterface> listToShow;

    public ProgrammaNuovoSessioniAdapter(Context context, SessioniBean filtro) {
        super();
        this.context = context;
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        helper = TCDBHelper.getInstance(context);

        // The query runs with the filter's own tag selection; the comparator below casts every
        // element to SessioniBean.
        ArrayList<BeanInterface> l = helper.getDatasFromQuery(filtro, filtro.createSelectByTag());

        // order by start time, then by title
        Collections.sort(l, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                SessioniBean l = (SessioniBean)lhs;
                SessioniBean r = (SessioniBean)rhs;
                int compareTo = 0;
                // If either start time fails to parse, the exception is printed and compareTo
                // stays 0, so the two sessions count as equal.
                try {
                    Date lDate = parseFormat.parse(l.get_D_ORA_INIZIO());
                    Date rDate = parseFormat.parse(r.get_D_ORA_INIZIO());
                    compareTo = lDate.compareTo(rDate);
                    if (compareTo == 0){
                        // Titles compare with String.compareTo, which is case-sensitive: "Beta" (B
                        // = 66) sorts before "alpha" (a = 97).
                        compareTo = l.get_TITOLO().compareTo(r.get_TITOLO());
                    }
                }
                catch (ParseException pe){
                    pe.printStackTrace();
                }
                return compareTo;
            }

        });

        listToShow = l;

    }

    @Override
    public int getCount() {
        // Before the constructor has set the list, or if it is null, the adapter reports zero
        // rows.
        return listToShow != null ? listToShow.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; a row's session is reached through getItemId or the
        // session id set as the view tag.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the first id value parsed as a long; a non-numeric value throws
        // NumberFormatException.
        return Long.parseLong(listToShow.get(position).getIdValues()[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so every view below is reset for the new session and not only
        // set.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.programma_nuovo_sessione_item_view, parent, false);
        }
        SessioniBean elemento = (SessioniBean) listToShow.get(position);
        // The session id is stored on the row view so click handlers can read it from the view.
        convertView.setTag(elemento.get_ID_SESSIONE());
        if (elemento != null) {

            TextView titoloView = (TextView) convertView.findViewById(R.id.titolo_sessione);
            // formatString turns entities into text and fromHtml then renders that text as HTML,
            // so a stored "&lt;b&gt;x&lt;/b&gt;" shows as bold "x".
            String titolo = formatString(elemento.get_TITOLO());
            titoloView.setText(Html.fromHtml(titolo));

            TextView salaView = (TextView) convertView.findViewById(R.id.info_sessione);
            String sala = formatString(elemento.get_V_NOME_SALA());
            // The room name is HTML-decoded twice and shown as plain text: "&amp;lt;" becomes
            // "&lt;" and then "<".
            salaView.setText(Html.fromHtml(sala).toString());

            ImageView attionline = (ImageView) convertView.findViewById(R.id.icona_attionline);
            // An icon shows only when its flag equals the string "1"; null or any other value
            // hides it, which also clears the state left by a recycled row.
            int visibil = View.GONE;
            if (elemento.get_V_F_ATTIONLINE() != null && elemento.get_V_F_ATTIONLINE().equals("1")) {
                visibil = View.VISIBLE;
            }
            attionline.setVisibility(visibil);


            ImageView iconaAbstract = (ImageView) convertView.findViewById(R.id.icona_abstract);
            visibil = View.GONE;
            if (elemento.get_V_F_ABSTRACT() != null && elemento.get_V_F_ABSTRACT().equals("1")) {
                visibil = View.VISIBLE;
            }
            iconaAbstract.setVisibility(visibil);


        }
        ViewSessioniTagBean filtroTag = new ViewSessioniTagBean();
        filtroTag.set_ID_EVENTO(elemento.get_ID_EVENTO());
        filtroTag.set_V_ID_SESSIONE(elemento.get_ID_SESSIONE());
        ArrayList<BeanInterface> tags = helper.getDatas(filtroTag);
        if (tags.size() > 0) {
            LinearLayout tagContainer = (LinearLayout) convertView.findViewById(R.id.tags);
            // Strips from the previous session are removed before new ones are added, because the
            // row may be recycled.
            tagContainer.removeAllViews();
            for (BeanInterface tag : tags) {
                // Each tag becomes a TextView with no text, acting as a coloured strip; all strips
                // get layout weight 1.
                TextView tv = new TextView(context);
                int colore = Color.TRANSPARENT;
                try {
                    // A null colour leaves the strip transparent; a value Color.parseColor
                    // rejects, such as "#zz", is reported and turns the strip white.
                    if (((ViewSessioniTagBean) tag).get_V_COLORE() != null)
                        colore = Color.parseColor(((ViewSessioniTagBean) tag).get_V_COLORE());
                } catch (Exception e) {
                    ContainerActivity.handleException(e);
                    colore = Color.WHITE;
                }
                tv.setBackgroundColor(colore);
                // The padding is 15 pixels on the left side.
                tv.setPadding(15, 0, 0, 0);
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                tagContainer.addView(tv);
            }
        } else {
            LinearLayout tagContainer = (LinearLayout) convertView.findViewById(R.id.tags);
            tagContainer.removeAllViews();
        }

        // show the time header only when the start time changes from the previous item
        View v = convertView.findViewById(R.id.programma_header);
        if (position != 0) {
            SessioniBean elementoVecchio = (SessioniBean) listToShow.get(position - 1);
            // Comparison is on the raw strings, so "…09:30:00" and "…09:30:15" produce a second
            // header even when both format to the same displayed time.
            if (elemento != null && !elemento.get_D_ORA_INIZIO().equals(elementoVecchio.get_D_ORA_INIZIO())) {
                if (v != null) {

                    v.setVisibility(View.VISIBLE);
                    String dInizio = null;
                    try {
                        // The stored start time is parsed and then shown in the device's time
                        // format.
                        dInizio = timeFormat.format(parseFormat.parse(elemento.get_D_ORA_INIZIO()));
                        ((TextView) v).setText(Html.fromHtml(dInizio));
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
            if (v != null) {

                // The first row always shows a header, since there is no earlier row to compare
                // with.
                v.setVisibility(View.VISIBLE);
                String dInizio = null;
                try {
                    dInizio = timeFormat.format(parseFormat.parse(elemento.get_D_ORA_INIZIO()));
                    ((TextView) v).setText(Html.fromHtml(dInizio));
                } catch (ParseException e) {
                    ContainerActivity.handleException(e);
                }

            }
        }


        return convertView;
    }

    /**
     * Returns the text with HTML decoded to plain characters, or "" for null.
     */
    public static String formatString(String titolo) {
        if (titolo != null) {
            return Html.fromHtml(titolo).toString();
        } else {
            return "";
        }
    }

    @Override
    public Object[] getSections() {
        // Returns no sections, so both position lookups below always answer 0.
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }
}
