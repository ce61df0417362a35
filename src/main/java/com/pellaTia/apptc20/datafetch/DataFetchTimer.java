/*
 * Polls the server on a Handler every three minutes for a list of per-section modification dates,
 * compares it with the copy kept from the previous pass, and downloads each section whose date
 * changed or that is new. Each run builds the request from the event id and email in shared
 * preferences, downloads the dates XML with HttpToFileTask and, in doWithFile, starts one
 * updateSection per changed item before saving the new list as the baseline. updateSection
 * downloads one section, applies side effects chosen by its code (clearing cached images,
 * rewriting the event list, loading the programme or news into the database), then calls
 * postUpdate, which may reschedule and notifies the SezioneCambiataListener. The poll and the
 * section downloads share the handler, the runnable and the flag rinviato to decide which of them
 * posts the next run. Polling starts with resume or setEmail and stops with pause.
 */
package com.pellaTia.apptc20.datafetch;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.GenericDbTableBean;
import com.pellaTia.apptc20.beans.NewsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSinistra;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.xmltojson.JSONArray;
import com.xmltojson.JSONObject;
import com.xmltojson.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

public class DataFetchTimer {
    /**
     * Set by postUpdate when the download of the last listed item has already posted the next run,
     * and cleared at the start of each configured run; the poll checks it so it does not post a
     * second run itself.
     */
    private boolean rinviato = false;
    private Handler timerHandler;
    private Runnable timerRunnable;
    private SharedPreferences prefs;
    private String idEvento;
    /**
     * Base address from a string resource; request paths such as "modifiche.do?..." are appended
     * directly, so it is expected to end with the path separator.
     */
    private final String SERVER_URL;
    /**
     * 3 * 60 * 1000 = 180000 ms, used for every reschedule: unconfigured runs, failed polls,
     * corrupt baselines and normal passes.
     */
    private static final long INTERVALLO_REFRESH = 3 * 60 * 1000;//Ogni tre minuti

    /**
     * Only sonoConfigurato reads this field; the request reads the email from preferences on every
     * run, so after setEmail the two values can differ.
     */
    String email;


    /**
     * Reads settings and builds the runnable but posts nothing; polling begins only when resume or
     * setEmail is called.
     */
    public DataFetchTimer(Context context) {
        SERVER_URL = context.getResources().getString(R.string.indirizzo);
        prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // The multi-event app is stored as "appMULTI" but keyed as "0": with that stored id the
        // email key becomes "com.pellaTia.apptc20.EMAIL0".
        if ("appMULTI".equals(idEvento)) {
            idEvento = "0";
        }
        email = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "");
        // A Handler built without a Looper binds to the calling thread's Looper, so this object
        // must be created on a thread that has one, and every run executes there.
        timerHandler = new Handler();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                Log.w("TIMER", "RUN");
                // One polling chain: a run still queued by another pass (or by resume during a
                // download) is dropped, as this run posts the next one.
                timerHandler.removeCallbacks(timerRunnable);
                // Without an email the run only reschedules itself, so the chain keeps ticking
                // until setEmail supplies one and restarts it at once.
                if (!sonoConfigurato()) {
                    Log.w("TIMER", "Non sono ancora configurato");
                    timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                } else {
                    rinviato = false;
                    String url;
                    String mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "");
                    Log.i("USERNAME", "modifiche email = " + mail);
                    // The preference can be empty even when the email field is set, in which case
                    // the server receives "NO_LOGIN".
                    if ("".equals(mail)) {
                        mail = "NO_LOGIN";
                    }
                    // The multi-event request sends the package name as _V_ID_ANDROID and no event
                    // id; a single event sends _ID_EVENTO and leaves _V_ID_ANDROID empty.
                    if ("0".equals(idEvento) || "appMULTI".equals(idEvento)) {
                        url = SERVER_URL + "modifiche.do?fun=getAll" +
                                "&_V_EMAIL=" + mail +
                                "&_V_ID_ANDROID=" + context.getPackageName();
                    } else {
                        url = SERVER_URL + "modifiche.do?fun=getAll" +
                                "&_ID_EVENTO=" + idEvento +
                                "&_V_EMAIL=" + mail +
                                "&_V_ID_ANDROID=";

                    }


                    Log.w("TIMER", "Scarico: " + url);
                    // The dates list is saved under files/<idEvento>/xml_dates<idEvento>.xml, for
                    // example files/0/xml_dates0.xml for the multi-event app.
                    new HttpToFileTask(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, "xml_dates" + idEvento + ".xml", context, false) {
                        @Override
                        protected void doWithFile(File file) throws Exception {
                            if (file == null) { // the poll failed: the next one is still posted
                                timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                                return;
                            }
                            WauXMLDomParser newParser = new WauXMLDomParser((new FileInputStream(file)));
                            // The baseline name must match the file updateSection deletes when a
                            // section download fails, or a failure would not force a full refresh.
                            File updateStored = new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, "udpate_dates" + idEvento + ".xml");
                            if (updateStored.exists()) {
                                try {
                                    WauXMLDomParser oldParser = new WauXMLDomParser((new FileInputStream(updateStored)));
                                    // Dates are compared as text, so any difference in
                                    // _D_MODIFICA, not only a later one, triggers a download of
                                    // that section.
                                    for (int i = 0; i < newParser.getItemsLength(); i++) {
                                        String id = newParser.getItemIdByIndex(i);
                                        String newDate = newParser.getChildWithName(newParser.getItem(id), "_D_MODIFICA").getTextContent();
                                        Node oldItem = oldParser.getItem(id);
                                        if (oldItem != null) {
                                            String oldDate = oldParser.getChildWithName(oldItem, "_D_MODIFICA").getTextContent();
                                            if (!oldDate.equals(newDate)) { // se la data della sezione corrente è cambiata...
                                                // The object is not kept: the updateSection
                                                // constructor itself starts the download, and the
                                                // empty anonymous body exists only because the class
                                                // is abstract.
                                                new updateSection(context, false, newParser, idEvento, i) {};// provvedo ad aggiornarla, tanto poi swappo..
                                            }
                                        } else {
                                            new updateSection(context, false, newParser, idEvento, i) {}; // se la sezione corrente non è presente nel vecchio file
                                        }
                                        // The last item decides the next run only if postUpdate
                                        // has not already rescheduled. postUpdate runs when a
                                        // section download finishes, so it can set rinviato before
                                        // or after this check. A file with no items posts it below.
                                        if (i == newParser.getItemsLength() - 1) {
                                            if (!rinviato) { // se sono arrivato alla fine e non ho rinviato, rinvio io.
                                                timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                                            }
                                        }
                                    }
                                    // With no items the loop never reaches its last-index check,
                                    // so the next run is posted here instead.
                                    if (newParser.getItemsLength() == 0) {
                                        timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                                    }
                                } catch (SAXParseException e) {
                                    // An unreadable baseline is discarded and this pass downloads
                                    // nothing; the poll simply runs again after the interval.
                                    updateStored.delete();
                                    timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                                }
                            } else {
                                // No baseline, as on the first pass or after a failed section
                                // download: every listed section is fetched again.
                                for (int i = 0; i < newParser.getItemsLength(); i++) {
                                    new updateSection(context, false, newParser, idEvento, i) {};
                                }
                                // Posted even though the last section's postUpdate also posts;
                                // when the first of the two fires, its removeCallbacks drops the
                                // other.
                                timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                            }
                            // The stored copy is overwritten on every pass, including after the
                            // catch above. A section whose download fails deletes it again.
                            copy(file, updateStored);
                        }
                    }.execute(url);
                }
            }
        };
    }

    /**
     * Only queued runs are cancelled; a download already in progress still finishes, and its
     * callback can post the next run.
     */
    public void pause() {
        timerHandler.removeCallbacks(timerRunnable);
    }

    //per quando si torna dalla pausa
    public void resume() {
        // This runs immediately instead of waiting a full interval; a run still queued is dropped
        // when this one starts.
        timerHandler.postDelayed(timerRunnable, 0);
    }

    /**
     * Changes only the field, not the stored preference; an empty or null email leaves polling
     * stopped until a later call supplies one.
     */
    public void setEmail(String email) {
        pause();
        this.email = email;
        if (sonoConfigurato()) {
            resume();
        }
    }

    public String getEmail() {
        return this.email;
    }

    /**
     * Configured means the email field is non-null and non-empty.
     */
    private boolean sonoConfigurato() {
        return email != null && !email.isEmpty();
    }

    /**
     * An inner class, so every instance reads and writes the outer prefs, handler, runnable and
     * rinviato; it declares no abstract method and does all its work from the constructor.
     */
    abstract public class updateSection {
        /**
         * Section code of the item; the constructor may rewrite it to a programme variant and
         * postUpdate may rewrite it again before notifying.
         */
        private String sezione;
        private WauXMLDomParser parser;
        /**
         * Folder of the dates baseline, the event id as given (for example "0"), unlike dirPath,
         * which maps "0" to "appMULTI".
         */
        private String idCartella;

        /**
         * Reads item i of newParser for its _SEZIONE and _ID_EVENTO, picks the programme variant
         * if needed, then downloads the section asynchronously and handles it by code.
         */
        public updateSection(final Context context, boolean notifyError, final WauXMLDomParser newParser, final String idEvento, final int i) {
            idCartella = idEvento;
            this.sezione = newParser.getChildWithName(newParser.getItem(newParser.getItemIdByIndex(i)), "_SEZIONE").getTextContent();
            Log.w("TIMER", "Aggiorno sezione: " + this.sezione);
            this.parser = newParser;
            String id = parser.getItemIdByIndex(i);
            final String idEventoModificato = parser.getChildWithName(parser.getItem(id), "_ID_EVENTO").getTextContent();
            // Event "0" is the multi-event app, whose section files (and their names) are those of
            // "appMULTI". The dates file lives under the "0" folder instead.
            final XmlUrlCreator url = new XmlUrlCreator(context, null, "0".equals(idEventoModificato) ? "appMULTI" : idEventoModificato);
            // Section files go to files/appMULTI when the event id is "0", otherwise to
            // files/<idEvento>, for example files/12 for event "12".
            final String dirPath = context.getFilesDir().getAbsolutePath() + File.separator + (idEvento.equals("0") ? "appMULTI" : idEvento);

            // A reset empties the programme tables, deletes the cached file and clears the stored
            // date, then continues as PROGRAMMA_CARTACEO in the block below.
            if ("RESET_PROGRAMMA_CARTACEO".equals(this.sezione)) {
                TCDBHelper db = TCDBHelper.getInstance(context);
                db.resetProgramma();
                File programma = url.getFileForSezione("PROGRAMMA_CARTACEO");
                programma.delete();
                prefs.edit().putString("com.pellaTia.apptc20.dProgramma." + idEvento, null).commit();
                this.sezione = "PROGRAMMA_CARTACEO";
            }

            if ("PROGRAMMA_CARTACEO".equals(this.sezione)) {
                Log.w("TIMER", "Scarico il programma nuovo");
                // An event with no programme in the database gets the full zip, otherwise the
                // incremental update; the two codes select different local and remote files.
                if (!TCDBHelper.getInstance(context).isProgrammFilled(idEvento)) {
                    this.sezione = "PROGRAMMA_CARTACEO_ZIP";
                    // The zip path stores the item's modification date, parsed as "dd-MM-yyyy
                    // HH:mm:ss" and saved as "dd/MM/yyyy HH:mm:ss", so dashes become slashes.
                    String newDateString = newParser.getChildWithName(newParser.getItem(id), "_D_MODIFICA").getTextContent();
                    SimpleDateFormat parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    SimpleDateFormat parseFormat2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    Date newDate = null;
                    try {
                        newDate = parseFormat2.parse(newDateString);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String nuovaD = parseFormat.format(newDate);
                    prefs.edit().putString("com.pellaTia.apptc20.dProgramma." + idEvento, nuovaD).commit();
                } else {
                    this.sezione = "PROGRAMMA_CARTACEO_UPDATE";
                }
            }
            // The local name and remote address come from sezione after the rewrites above; the
            // callback runs later and reads the field value at that time.
            new HttpToFileTask(dirPath, url.getLocalUrl(this.sezione), context, notifyError) {
                @Override
                protected void doWithFile(File file) throws Exception {
                    // postUpdate is not called on failure, so rinviato is not set by this item
                    // and, for the last item, only the poll's own check can post the next run.
                    if (file == null) {
                        // A failed download: without the baseline the next pass fetches every
                        // section again, this one included.
                        new File(context.getFilesDir().getAbsolutePath() + File.separator + idCartella, "udpate_dates" + idCartella + ".xml").delete();
                        return;
                    }
                    // Copies the listed fields from the first item of the downloaded event file
                    // into this event's node of the appMULTI LISTA_EVENTI file, then clears the
                    // event logos so they are fetched again.
                    if ("ITEM_EVENTO".equals(sezione)) {
                        try {
                            Log.w("TIMER", "Aggiorno ITEM_EVENTO: " + sezione);

                            WauXMLDomParser eventoParser = new WauXMLDomParser((new FileInputStream(file)));

                            Node eventoNode = eventoParser.getItems().item(0);

                            File listaEventi = new File(context.getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + url.getLocalUrl("LISTA_EVENTI"));
                            if (listaEventi.exists()) {
                                WauXMLDomParser listaParser = new WauXMLDomParser(new FileInputStream(listaEventi));
                                // The node is looked up by the _ID_EVENTO of the dates item, not
                                // by the id of the folder being polled.
                                Node eventoListaNode = listaParser.getItem(idEventoModificato);

                                //setto le info con quelle nuove:
                                listaParser.getChildWithName(eventoListaNode, "_V_SEDE_EVENTO").setTextContent(eventoParser.getChildWithName(eventoNode, "_V_SEDE_EVENTO").getTextContent());
                                listaParser.getChildWithName(eventoListaNode, "_D_INIZIO").setTextContent(eventoParser.getChildWithName(eventoNode, "_D_INIZIO").getTextContent());
                                listaParser.getChildWithName(eventoListaNode, "_D_FINE").setTextContent(eventoParser.getChildWithName(eventoNode, "_D_FINE").getTextContent());
                                listaParser.getChildWithName(eventoListaNode, "_TITOLO_EVENTO").setTextContent(eventoParser.getChildWithName(eventoNode, "_TITOLO_EVENTO").getTextContent());
                                listaParser.getChildWithName(eventoListaNode, "LogoURL").setTextContent(eventoParser.getChildWithName(eventoNode, "LogoURL").getTextContent());
                                listaParser.getChildWithName(eventoListaNode, "_V_F_FOTO").setTextContent(eventoParser.getChildWithName(eventoNode, "_V_F_FOTO").getTextContent());
                                listaParser.getChildWithName(eventoListaNode, "_V_F_PROGRAMMA").setTextContent(eventoParser.getChildWithName(eventoNode, "_V_F_PROGRAMMA").getTextContent());
                                listaParser.getChildWithName(eventoListaNode, "_V_F_WEBCAST").setTextContent(eventoParser.getChildWithName(eventoNode, "_V_F_WEBCAST").getTextContent());
                                listaParser.getChildWithName(eventoListaNode, "_V_F_ATTOONLINE").setTextContent(eventoParser.getChildWithName(eventoNode, "_V_F_ATTOONLINE").getTextContent());
                                listaParser.getChildWithName(eventoListaNode, "_V_F_VIDEO").setTextContent(eventoParser.getChildWithName(eventoNode, "_V_F_VIDEO").getTextContent());
                                listaParser.getChildWithName(eventoListaNode, "_V_F_ABSTRACT").setTextContent(eventoParser.getChildWithName(eventoNode, "_V_F_ABSTRACT").getTextContent());

                                // A default Transformer copies the DOM unchanged, so this rewrites
                                // LISTA_EVENTI in place with the updated values.
                                Transformer transformer = TransformerFactory.newInstance().newTransformer();

                                DOMSource source = new DOMSource(listaParser.getDom());
                                StreamResult result = new StreamResult(listaEventi);
                                transformer.transform(source, result);
                                Log.w("TIMER", "Fatta trasformazione :" + listaParser.getChildWithName(eventoListaNode, "_V_F_FOTO").getTextContent());
                            }
                            // Only entries directly inside the folder are removed; File.delete
                            // fails on a folder that still has entries, so the files go first.
                            File immaginiDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + "loghiEventi");
                            if (immaginiDir.isDirectory()) {
                                File[] files = immaginiDir.listFiles();
                                for (File file1 : files) {
                                    file1.delete();
                                }
                            }
                            immaginiDir.delete();
                        } catch (Exception e) {
                            // Any failure here is reported but does not stop the handling below or
                            // the call to postUpdate.
                            ContainerActivity.handleException(e);
                        }
                    }
                    // A new home section invalidates the event images and the cached EVENTI file,
                    // so both are rebuilt from the next download.
                    if ("HOME".equals(sezione)) {
                        File immaginiDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + idCartella + File.separator + "immaginiEvento");
                        if (immaginiDir.isDirectory()) {
                            File[] files = immaginiDir.listFiles();
                            for (File file1 : files) {
                                file1.delete();
                            }
                        }
                        immaginiDir.delete();
                        File eventi = new XmlUrlCreator(context).getFileForSezione("EVENTI");
                        eventi.delete();
                    }
                    if ("MENU_EVENTO".equals(sezione)) {
                        try {
                            // Rebuilds the left drawer from the file just downloaded; a
                            // NullPointerException is taken to mean no drawer exists yet.
                            MenuDinamicoSinistra.getNewInstance(false, null, file);
                        } catch (NullPointerException e) {
                            Log.i("TIMER", "non c'è il drawer");
                        }
                    }
                    if ("MENU_APP".equals(sezione) ||
                        "INFORMAZIONI".equals(sezione)) {
                        File immaginiDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + "immaginiMenu");
                        if (immaginiDir.isDirectory()) {
                            File[] files = immaginiDir.listFiles();
                            for (File file1 : files) {
                                file1.delete();
                            }
                        }
                        immaginiDir.delete();
                        File menuApp = new XmlUrlCreator(context).getFileForSezione("MENU_APP");
                        // File.equals compares paths, so the cached MENU_APP file is kept when it
                        // is the file this download just wrote.
                        if (!menuApp.equals(file)) { // not the menu just fetched for the app
                            menuApp.delete();
                        }
                    }
                    if ("DATI_APP".equals(sezione)) {
                        // Banner and poster paths come from static fields of AppActivity and are
                        // skipped when not set.
                        if (AppActivity.bannerLocation != null) {
                            File banner = new File(AppActivity.bannerLocation);
                            banner.delete();
                        }
                        if (AppActivity.locandinaLocation != null) {
                            File locandina = new File(AppActivity.locandinaLocation);
                            locandina.delete();
                        }
                        File datiApp = new XmlUrlCreator(context).getFileForSezione("DATI_APP");
                        if (!datiApp.equals(file)) {
                            datiApp.delete();
                        }
                    }
                    if ("LISTA_EVENTI".equals(sezione)) {
                        // Push registration runs on a new thread; it reads id and email from
                        // preferences again, and its local idEvento shadows the field.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                GestoreSottoscrizioni gestore = new GestoreSottoscrizioni(context);

                                SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                                String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
                                if(idEvento.equals("appMULTI")){idEvento = "0";}
                                String mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "");
                                Log.i("USERNAME", "registra id_push per modifica email = " + mail + " con idEvento = " + idEvento +" altramail = "+email);
                                gestore.registraIdPush(idEvento, mail);
                            }
                        }).start();
                    }

                    if ("PROGRAMMA_CARTACEO_ZIP".equals(sezione)) {
                        TCDBHelper helper = TCDBHelper.getInstance(context);
                        // The zip is loaded only when the programme is absent and no load is
                        // already filling the database, so concurrent passes do not load it twice.
                        if (!helper.isProgrammFilled(idEvento) && !helper.isDbFilling()) {
                            FileInputStream fis = new FileInputStream(file);
                            byte[] b = TCDBHelper.unzipProgramma(fis, dirPath);
                            // The unzipped bytes are decoded with the platform default charset.
                            String programma = new String(b);
                            try {
                                helper.stringToDB(programma, DataFetchTimer.this);
                            } catch (Exception e) {
                                ContainerActivity.handleException(e);
                            }
                        }
                        // Cached programme images under the baseline folder are cleared so they
                        // follow the new programme.
                        File immaginiDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + idCartella + File.separator + "PROGRAMMA");
                        if (immaginiDir.isDirectory()) {
                            File[] files = immaginiDir.listFiles();
                            for (File file1 : files) {
                                file1.delete();
                            }
                        }
                        immaginiDir.delete();
                    }

                    // The whole update file is read into one string and applied to the existing
                    // programme in the database.
                    if ("PROGRAMMA_CARTACEO_UPDATE".equals(sezione)) {
                        TCDBHelper helper = TCDBHelper.getInstance(context);
                        FileInputStream fis = new FileInputStream(file);
                        String programma = helper.inputStreamToString(fis);
                        helper.updateDBProgrammaFromString(programma, DataFetchTimer.this);
                    }


                    // Converts the news XML to JSON, loads the stored news of this event, merges
                    // each downloaded item, and deletes whatever stored rows remain in the list
                    // afterwards.
                    if (sezione != null && sezione.startsWith("NEWS_")) {
                        TCDBHelper helper = TCDBHelper.getInstance(context);
                        SQLiteDatabase db = helper.getWritableDatabase();
                        FileInputStream fis = new FileInputStream(file);
                        String xml = helper.inputStreamToString(fis);
                        JSONObject o = null;
                        try {
                            o = XML.toJSONObject(xml);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        NewsBean filtro = new NewsBean();
                        String evento;
                        // Here idEvento is the constructor parameter, not the field; the
                        // multi-event app stores its news with the "_#NULL#_" event marker.
                        if("0".equals(idEvento) || "appMULTI".equals(idEvento)){
                            evento = "_#NULL#_";
                        }else{
                            evento = idEvento;
                        }
                        filtro.set_ID_EVENTO(evento);
                        ArrayList<BeanInterface> lista = helper.getDatas(filtro);

                        // One item converts to a single JSONObject and several to a JSONArray, so
                        // both shapes are handled.
                        Object ob = o.getJSONObject("data").get("item");
                        if (ob instanceof JSONArray) {
                            JSONArray items = (JSONArray) ob;
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = (JSONObject) items.get(i);
                                // mettiItemInTabella returns the list that is carried to the next
                                // item, so the rows left at the end are the ones deleted below.
                                lista = NewsFragment.mettiItemInTabella(db, item, context, lista);
                            }
                        } else {
                            JSONObject item = (JSONObject) ob;
                            lista = NewsFragment.mettiItemInTabella(db, item, context, lista);
                        }
                        if (lista.size() > 0) {
                            for (int i = 0; i < lista.size(); i++) {
                                db.delete(lista.get(i).getTableName(), lista.get(i).getSelectFromIdWhere(true), lista.get(i).getSelectFromIdConditions(true));
                            }
                        }
                    }
                    Log.w("TIMER", "chiamo postUpdate " + sezione);
                    // i is the index of this item in the dates list, which postUpdate uses to tell
                    // whether it was the last one.
                    postUpdate(i);
                }
            }.execute(new String[]{url.getRemoteUrl(this.sezione)});
        }

        /**
         * The last-index test uses the full list, so when the last listed item needed no download,
         * no postUpdate matches and the poll's own check posts the next run.
         */
        protected void postUpdate(int i) {
            Log.w("TIMER", "sono in postUpdate" + sezione);
            if (i == parser.getItemsLength() - 1) {
                rinviato = true;
                timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                Log.w("TIMER", "Rinviato dopo aver scorso tutto");
            }
            Log.w("TIMER", "dopo rinvio se c'era" + sezione);
            try {

                Log.w("TIMER", "provo a segnalare aggiornamento " + sezione);
                // Both programme variants, ZIP and UPDATE, are reported as PROGRAMMA_CARTACEO.
                if (sezione.contains("PROGRAMMA_CARTACEO")) {
                    sezione = "PROGRAMMA_CARTACEO";
                }
                segnalaSezioneAggiornata(Sezione.getTipoSezionePerCodice(sezione));
                // A news section is also reported under its menu code, for example "NEWS_X" then
                // "MENU_X"; an unknown code throws and is only logged.
                if (sezione.contains("NEWS")) {
                    sezione = sezione.replace("NEWS", "MENU");
                    segnalaSezioneAggiornata(Sezione.getTipoSezionePerCodice(sezione));
                }
            } catch (Exception ex) {
                Log.e(DataFetchTimer.class.getName(), ex.getMessage(), ex);
            }
        }
    }

    /**
     * Downloads a file into the current event folder and does nothing with it, so the file is only
     * stored; the folder uses idEvento as it is when the fetcher is created.
     */
    public class JustDataFetcher extends DataFetcher {
        public JustDataFetcher(String fileName, Context context, String DATA_URL) {
            super(context.getFilesDir().getAbsolutePath() + File.separator + idEvento,
                    fileName,
                    context,
                    false, DATA_URL);
        }

        @Override
        protected void doWithFile(File file) throws Exception {
        }

    }

    /**
     * Overwrites dst with the bytes of src, 1024 at a time, until read returns -1 at end of
     * stream.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * A single listener: setting a new one replaces the old, and null turns notification off.
     */
    private SezioneCambiataListener sezioneCambiataListener = null;

    public void setSezioneCambiataListener(SezioneCambiataListener listener) {
        this.sezioneCambiataListener = listener;
    }

    /**
     * The listener is called on the thread that runs postUpdate, right after the section is
     * handled.
     */
    public void segnalaSezioneAggiornata(Sezione.TipoSezione nomeSezione) {
        Log.w("TIMER", "segnalo sezione aggiornata: " + nomeSezione.name());
        if (sezioneCambiataListener != null) {
            sezioneCambiataListener.onSezioneCambiata(nomeSezione);
        }
    }

    /**
     * Sections starting with "NEWS" map to NewsBean; any other code gives null.
     */
    private GenericDbTableBean getBeanFromSezione(String sezione) {
        if (sezione.startsWith("NEWS")) {
            return new NewsBean();
        }
        return null;
    }

    /**
     * Later runs use the new id for folders, file names and preference keys; unlike the
     * constructor, a missing id defaults to "0", and the email field is not reloaded.
     */
    public void renewIdEvento() {
        this.idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "0");
        if ("appMULTI".equals(idEvento)) {
            idEvento = "0";
        }
        Log.w("TIMER", "Rinnovo ID : url = " + SERVER_URL + "modifiche.do?fun=getAll" +
                "&_ID_EVENTO=" + idEvento +
                "&_V_EMAIL=" + email +
                "&_V_ID_ANDROID=");
    }
}
