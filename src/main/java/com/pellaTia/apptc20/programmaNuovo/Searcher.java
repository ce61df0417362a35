/*
 * Runs a free-text search over the current event's sessions, relations, rooms, people and tags,
 * and shows a dialog when nothing is found. find reads the event id from preferences and loads
 * each category with the tag filters. It keeps an entry when its text contains the query after
 * both sides are upper-cased and every HTML entity is reduced to one character by
 * ignoreSpecialChar. The result is an array of five lists in a fixed order: sessions, relations,
 * rooms, people, tags.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.commons.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

public class Searcher {

    /**
     * A null testoCercato makes escapeHtml4 return null, and the toLowerCase call below then
     * throws NullPointerException.
     */
    static ArrayList<BeanInterface>[] find(Context context, TCDBHelper dbHelper, String testoCercato, String tag1, String tag2) {

        // Query and stored texts are compared in entity form. "Caffè" becomes "caff&egrave;", then
        // "CAFF&EGRAVE;", then "CAFFE", which matches a title stored as "Caff&egrave;".
        String ricerca = StringEscapeUtils.escapeHtml4(testoCercato);
        ArrayList<SessioniBean> sessioni = new ArrayList<>();
        ArrayList<RelazioniBean> relazioni = new ArrayList<>();
        ArrayList<SaleBean> sale = new ArrayList<>();
        ArrayList<PersoneBean> persone = new ArrayList<>();
        ArrayList<TagBean> tags = new ArrayList<>();

        String idEvento = "";

        ricerca = ricerca.toLowerCase();

        // With a null dbHelper, five empty lists are returned.
        if (dbHelper != null) {
            SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
            idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

            SessioniBean sessione = new SessioniBean();
            sessione.setTag1(tag1);
            sessione.setTag2(tag2);
            sessione.set_ID_EVENTO(idEvento);
            // tag1 and tag2 narrow sessions in the query; the title match is done in memory.
            ArrayList<BeanInterface> sessioneList = dbHelper.getDatasFromQuery(sessione, sessione.createSelectByTag());
            for (BeanInterface b : sessioneList) {
                SessioniBean beanSessione = (SessioniBean) b;
                if (ignoreSpecialChar(beanSessione.get_TITOLO().toUpperCase()).contains(ignoreSpecialChar(ricerca.toUpperCase()))) {
                    sessioni.add(beanSessione);
                }
            }

            RelazioniBean relazione = new RelazioniBean();
            relazione.set_ID_EVENTO(idEvento);
            // Relations are filtered by event only; the tag arguments are not applied to them.
            ArrayList<BeanInterface> relazioneList = dbHelper.getDatasFromQuery(relazione, relazione.createSelectByTag());
            for (BeanInterface p : relazioneList) {
                relazione = (RelazioniBean) p;
                if (ignoreSpecialChar(relazione.get_TITOLO().toUpperCase()).contains(ignoreSpecialChar(ricerca.toUpperCase()))) {
                    relazioni.add(relazione);
                }
            }

            // People are matched on their description, with the same entity reduction and
            // upper-casing as the other categories.
            ArrayList<PersoneBean> risPers = ListaPersoneFragment.getPersone(dbHelper, idEvento, tag1, tag2);
            for (PersoneBean personaBean : risPers) {
                if (ignoreSpecialChar(personaBean.getDescrizione()).toString().toUpperCase().contains(ignoreSpecialChar(ricerca.toUpperCase()))) {
                    persone.add(personaBean);
                }
            }

            SessioniBean sessione1 = new SessioniBean();
            sessione1.set_ID_EVENTO(idEvento);
            sessione1.setTag1(tag1);
            sessione1.setTag2(tag2);
            // The createSelectSale query gives session rows that carry room ids; each id is then
            // looked up in the room table.
            ArrayList<BeanInterface> salaIDList = dbHelper.getDatasFromQuery(sessione1, sessione1.createSelectSale());
            for (BeanInterface i:salaIDList) {
                SessioniBean id = (SessioniBean) i;
                SaleBean sala = new SaleBean();
                sala.set_ID_SALA(id.get_ID_SALA());
                sala.set_ID_EVENTO(idEvento);
                ArrayList<BeanInterface> salaL = dbHelper.getDatas(sala);
                if (salaL != null && salaL.size() > 0) {
                    sala = (SaleBean) salaL.get(0);
                }
                // A room id with no row in the room table leaves a bean whose description is null,
                // so it is skipped.
                if (sala.get_DESCRIZIONE() != null && ignoreSpecialChar(sala.get_DESCRIZIONE().toUpperCase()).contains(ignoreSpecialChar(ricerca.toUpperCase()))) {
                    sale.add(sala);
                }
            }

            // Tags are searched only when at least one tag filter is null or empty.
            if (tag1 == null || "".equals(tag1) || tag2 == null || "".equals(tag2)) {
                TagBean tagBean = new TagBean();
                // An empty tag1 is replaced by tag2: tag1 null and tag2 "X" gives
                // createSelectTag("X").
                tag1 = tag1 == null ? tag2 : ("".equals(tag1) ? tag2 : tag1);
                ArrayList<BeanInterface> listaTag = dbHelper.getDatasFromQuery(tagBean, tagBean.createSelectTag(tag1));
                for (BeanInterface bInt : listaTag) {
                    tagBean = (TagBean) bInt;
                    if (tagBean.get_DESCRIZIONE() != null && ignoreSpecialChar(tagBean.get_DESCRIZIONE().toUpperCase()).contains(ignoreSpecialChar(ricerca.toUpperCase()))) {
                        tags.add(tagBean);
                    }
                }
            }

        }

        // Callers must read the lists by position, in the order sessions, relations, rooms,
        // people, tags.
        return new ArrayList[]{sessioni, relazioni, sale, persone, tags};
    }

    // replaces each HTML entity with its first character
    public static String ignoreSpecialChar(String testo) {


        // "&egrave;" becomes "e" and "&#233;" becomes "#". A null argument makes matcher throw
        // NullPointerException.
        Pattern p = Pattern.compile("&[^&]*;");
        Matcher m = p.matcher(testo);
        String contenuto2 = testo;

        while (m.find()) {
            String s = m.group();
            // String.replace changes every copy of the same entity at once, so later matches of it
            // find nothing left to replace.
            contenuto2 = contenuto2.replace(s, s.substring(1, 2));

        }
        return contenuto2;
    }

    /**
     * Builds and shows an alert that has only an OK button, which cancels it; AlertDialog must be
     * shown on the UI thread.
     */
    public static void showDialogNoRisultati(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.norisultatiricerca));
        builder.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
        builder.show();
    }
}
