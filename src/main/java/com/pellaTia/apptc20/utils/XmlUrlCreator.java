/*
 * Builds, for one event folder, the server URL and the local file name for each named data
 * section, and resolves that file under a per-event directory. The constructor does all the work
 * once: it reads the event id, the login emails and the paper-programme change time from shared
 * preferences, and adds the device id, package name and language code. It then fixes every string
 * in fields. getRemoteUrl and getLocalUrl only look a section name up in those fields, and
 * getFileForSezione joins the local name to the folder. Because the values are snapshotted, a
 * login or event change is seen only by a newly built instance.
 */
package com.pellaTia.apptc20.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Every Lingua parameter comes from toUpperCase() with no Locale argument, so it uses the device's
 * default locale, which is the case this Lint suppression covers.
 */
@SuppressLint("DefaultLocale")
public class XmlUrlCreator implements UrlCreator {
	
	/**
	 * Kept after construction because getRemoteUrl's fallback branch reads the base address
	 * resource again through it.
	 */
	private Context context;
	/**
	 * idCartella selects the event and also names the folder; the two emails are already
	 * URI-encoded when stored, so they are concatenated into URLs as they are.
	 */
	private String idCartella, emailPrincipale, emailSecondaria, idDevice, dModificaProgramma;
	private String remoteUrlEspositori, remoteUrlHome, remoteUrlInformazioni, remoteUrlLuoghi, remoteUrlMenu;
	private String remoteUrlProgramma, remoteUrlProgrammaCartaceo, remoteUrlProgrammaCartaceoUpdate, remoteUrlProgrammaCartaceoZip, remoteUrlEventi, remoteUrlMULTIMenu, remoteUrlMULTIApp, remoteUrlMULTIEventoLista;
	private String remoteUrlSurvey, remoteUrlEposter, remoteUrlCampiLoginEvento, remoteUrlCampiLoginApp, remoteUrlAds, remoteUrlEventoAds, remoteUrlFotoManagerRollsEExp;
	private String remoteUrlContatti, remoteUrlNuoviMessaggi, remoteUrlStatoUtente, remoteUrlCambioStato, remoteUrlInvioMessaggio, remoteUrlLettoMessaggio;
	private String remoteUrlIstruzioniSurvey, remoteUrlTelevoter, remoteUrlLiberatoriaEvento, remoteUrlLiberatoriaApp;
	private String remoteUrlNewsEvento, remoteUrlNewsApp;
	private String localUrlEspositori, localUrlHome, localUrlInformazioni, localUrlLuoghi, localUrlMenu;
	private String localUrlProgramma, localUrlProgrammaCartaceo, localUrlProgrammaCartaceoUpdate, localUrlProgrammaCartaceoZip, localUrlEposter, localUrlSurvey, localUrlCampiLoginEvento, localUrlCampiLoginApp;
	private String localUrlEventi, localUrlMULTIMenu, localUrlMULTIApp, localUrlMULTIInfo, localUrlMULTILuoghi, localUrlMULTIEventoLista;
	private String localUrlAds, localUrlEventoAds;
	private String localUrlContatti, localUrlStatoUtente, localUrlNuoviMessaggi;
	private String localUrlIstruzioniSurvey, localUrlNewsApp, localUrlNewsEvento;
	/**
	 * Per-event directory that getFileForSezione resolves local names against, e.g. idCartella
	 * "42" gives <filesDir>/42.
	 */
	private File path;
	/**
	 * Only set when idCartella is neither "appMULTI" nor "0"; otherwise it stays null, and
	 * getRemoteUrl("INFORMAZIONI_LIST") returns null.
	 */
	private String remoteUrlInformazioniList;
	/**
	 * Only set when idCartella is not "appMULTI"; otherwise it stays null, and
	 * getFileForSezione("INFORMAZIONI_LIST") hits the null-child path of the File constructor.
	 */
	private String localUrlInformazioniList;

	/**
	 * Uses the event id stored in preferences, or "appMULTI" when none is stored.
	 */
	@SuppressLint("DefaultLocale")
	public XmlUrlCreator(Context c) {
		this(c, null, null);
	}
	
	/**
	 * Also leaves the event id null, so the event is again taken from preferences.
	 */
	public XmlUrlCreator(Context c, String pass) {
		this(c, pass, null); // chiamo altro costruttore con entrambi i parametri
	}
	
	/**
	 * All constructors end here; every field is derived below from the inputs, and nothing is
	 * recomputed later.
	 */
	public XmlUrlCreator(Context c, String pass, String idEvento) {
		context = c;	

		// The Android device id goes into the IdDevice parameter of the info, places, survey, ads,
		// news and televoter URLs.
		idDevice = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
		if (idEvento != null) // se mi viene esplicitamente passato l'id dell'evento, lo considero, altrimenti prendo quello in preferences
			idCartella = idEvento;
		else
			idCartella = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
		// "appMULTI" reads the same preference key as event "0" (EMAIL0, written at login), so both
		// share the app-level login email. With no stored login, the literal "NO_LOGIN" is sent in
		// every URL that carries emailPrincipale. Both go into the URLs encoded, so a '+' or '&'
		// of an address reaches the server as itself.
		emailPrincipale = Uri.encode(context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.EMAIL"+("appMULTI".equals(idCartella) ? "0" : idCartella), "NO_LOGIN"));
		// Always the app-level login (key suffix "0"); it is sent as EmailApp next to EmailEvento,
		// and under "appMULTI" both carry the same value.
		emailSecondaria = Uri.encode(context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.EMAIL0", "NO_LOGIN"));
		// Uses the same "appMULTI" to "0" key mapping as the email. It is read only to build the
		// paper-programme update URL, which asks for changes newer than this stored time; a fixed
		// default timestamp stands in until one is saved.
		dModificaProgramma = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.dProgramma." + ("appMULTI".equals(idCartella) ? "0" : idCartella), "01/01/2000 00:00:00");
		
		

		// Each remote URL is the indirizzo resource plus a path and query. Lingua is the ISO 639-2
		// code of the default locale in capitals, e.g. an Italian device sends Lingua=ITA and an
		// English one Lingua=ENG.
		remoteUrlEspositori = context.getResources().getString(R.string.indirizzo) + "model.do?model=ESPOSITORI&fun=getAll&sprq=FROMAPP&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase() + "&_ID_EVENTO=" + idCartella;
		remoteUrlHome = context.getResources().getString(R.string.indirizzo) + "eventi.do?sprq=FROMAPP&fun=getOne&_ID_EVENTO=" + idCartella;
		// The app-level id and event "0" both use the app endpoints, which are keyed by package
		// name instead of _ID_EVENTO.
		if (idCartella.equals("appMULTI") || idCartella.equals("0"))
		{
			remoteUrlInformazioni = context.getResources().getString(R.string.indirizzo) + "categorie_info_app.do?fun=getAll&sprq=FROMAPP&_V_EMAIL=" + emailPrincipale + "&_V_ID_ANDROID=" + context.getPackageName() + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase() + "&IdDevice=" + idDevice;
			remoteUrlLuoghi = context.getResources().getString(R.string.indirizzo) + "luoghi_app.do?fun=getAll&sprq=FROMAPP&_V_EMAIL=" + emailPrincipale + "&_V_ID_ANDROID=" + context.getPackageName() + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase() + "&IdDevice=" + idDevice;
		}
		else
		{
			remoteUrlInformazioni = context.getResources().getString(R.string.indirizzo) + "model.do?model=INFO_TREE&fun=getAll&sprq=FROMAPP&_ID_EVENTO=" + idCartella + "&_V_EMAIL=" + emailPrincipale + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase() + "&IdDevice=" + idDevice;
			// Same query as the tree above plus a _TIPO filter listing the content kinds wanted.
			remoteUrlInformazioniList = context.getResources().getString(R.string.indirizzo) + "model.do?model=INFO_TREE&fun=getAll&sprq=FROMAPP&_ID_EVENTO=" + idCartella + "&_V_EMAIL=" + emailPrincipale + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase() + "&IdDevice=" + idDevice + "&_TIPO=SCHEDA,PDF,VIDEO,FOTO,WEB";
			remoteUrlLuoghi = context.getResources().getString(R.string.indirizzo) + "luoghi.do?fun=getAll&sprq=FROMAPP&_ID_EVENTO=" + idCartella + "&_V_EMAIL=" + emailPrincipale + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase() + "&IdDevice=" + idDevice;
		}
		// Carries both logins so the server can match the event email and the app email
		// separately.
		remoteUrlMenu = context.getResources().getString(R.string.indirizzo) + "sezionieventi.do?fun=getAll&sprq=FROMAPPANDEMAIL&_ID_EVENTO=" + idCartella + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase() + "&EmailEvento=" + emailPrincipale + "&EmailApp=" + emailSecondaria+ "&_V_ID_ANDROID=" + context.getPackageName();
		remoteUrlProgramma = context.getResources().getString(R.string.indirizzo) + "programma.do?fun=getOne&_ID_EVENTO=" + idCartella + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase();
		remoteUrlProgrammaCartaceo = context.getResources().getString(R.string.indirizzo) + "model.do?model=PROGRAMMA&fun=getOne&_ID_EVENTO=" + idCartella + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase();
		try {
			// The stored time is wrapped in a fixed filter marker and then URL-encoded as UTF-8,
			// because it contains spaces, slashes and symbols that would otherwise break the
			// query.
			remoteUrlProgrammaCartaceoUpdate = context.getResources().getString(R.string.indirizzo) + "model.do?model=MODIFICHEPDB&fun=getAll&_ID_EVENTO=" + idCartella + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase() + "&_D_MODIFICA=" + URLEncoder.encode("#_COMP_#{*#>#" + dModificaProgramma + "}", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is an encoding every Java runtime must support, so this catch is not reached
			// in practice; if it were, the update URL would stay null.
			e.printStackTrace();
		}
		// A static file path, not a query, e.g. idCartella "42" gives
		// <indirizzo>progcart/db/42.xml.zip.
		remoteUrlProgrammaCartaceoZip = context.getResources().getString(R.string.indirizzo) + "progcart/db/" + idCartella + ".xml.zip";
		// The event list and the app menu and data URLs depend only on the package name, so they
		// are the same for every event id.
		remoteUrlEventi = context.getResources().getString(R.string.indirizzo) + "eventi.do?sprq=FROMAPP&fun=getAll&_V_ID_ANDROID=" + context.getPackageName();
		remoteUrlMULTIMenu = context.getResources().getString(R.string.indirizzo) + "menuapp.do?fun=getAll&sprq=FROMAPP&_V_ID_ANDROID=" + context.getPackageName() + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase();
		remoteUrlMULTIApp = context.getResources().getString(R.string.indirizzo) + "apps.do?fun=getOne&_ID_ANDROID=" + context.getPackageName();
		remoteUrlMULTIEventoLista = context.getResources().getString(R.string.indirizzo) + "eventi.do?fun=getAll&sprq=FROMAPP&_ID_EVENTO=" + idCartella;
		remoteUrlSurvey = context.getResources().getString(R.string.indirizzo) + "survey.do?fun=getAll&sprq=FROMAPP&_ID_EVENTO=" + idCartella + "&_V_EMAIL=" + emailPrincipale + "&IdDevice=" + idDevice;
		remoteUrlEposter = context.getResources().getString(R.string.indirizzo) + "eposter.do?fun=getOne&_ID_EVENTO=" + idCartella;
		remoteUrlCampiLoginEvento = context.getResources().getString(R.string.indirizzo) + "campiloginevento.do?fun=getAll&_ID_EVENTO=" + idCartella + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase();
		remoteUrlCampiLoginApp = context.getResources().getString(R.string.indirizzo) + "model.do?model=CAMPI_LOGIN_APP&fun=getAll&_V_ID_ANDROID=" + context.getPackageName() + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase();
		remoteUrlAds = context.getResources().getString(R.string.indirizzo) + "advertisingapp.do?fun=getAll&sprq=FROMAPP&_V_EMAIL=" + emailPrincipale + "&_V_ID_ANDROID=" + context.getPackageName() + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase()+ "&IdDevice=" + idDevice;
		remoteUrlEventoAds = context.getResources().getString(R.string.indirizzo) + "advertisingevento.do?fun=getAll&sprq=FROMAPP&_V_EMAIL=" + emailPrincipale + "&_V_ID_ANDROID=" + context.getPackageName() + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase()+ "&IdDevice=" + idDevice + "&_ID_EVENTO=" + idCartella;
		remoteUrlFotoManagerRollsEExp = context.getResources().getString(R.string.indirizzo) + "rollsfotomanager.do?fun=getAll&_ID_EVENTO=" + idCartella + "&EmailEvento=" + emailPrincipale + "&EmailApp=" + emailSecondaria + "&_V_ID_ANDROID=" + context.getPackageName();
		remoteUrlContatti = context.getResources().getString(R.string.indirizzo) + "partecipantichat.do?fun=getAll&sprq=FROMAPP&_ID_EVENTO=" + idCartella + "&_EMAIL_MITTENTE=" + emailPrincipale;
		// The string ends with an empty DataConfronto value, so any text a caller appends to the
		// returned URL becomes that comparison value.
		remoteUrlNuoviMessaggi = context.getResources().getString(R.string.indirizzo) + "messaggichat.do?fun=getAll&sprq=FROMAPP&_ID_EVENTO=" + idCartella + "&_V_EMAIL_PROPRIETARIO=" + emailPrincipale + "&DataConfronto=";
		remoteUrlStatoUtente = context.getResources().getString(R.string.indirizzo) + "partecipantichat.do?fun=getOne&_ID_EVENTO=" + idCartella + "&_EMAIL=" + emailPrincipale;
		// This URL and the two after it are update calls (fun=upd with an editor status) rather
		// than fetches, and getLocalUrl has no file names for them.
		remoteUrlCambioStato = context.getResources().getString(R.string.indirizzo) + "partecipantichat.do?fun=upd&!nativeeditor_status=updated&_ID_EVENTO=" + idCartella + "&_EMAIL=" + emailPrincipale;
		remoteUrlInvioMessaggio = context.getResources().getString(R.string.indirizzo) + "messaggichat.do?fun=upd&!nativeeditor_status=inserted&_ID_EVENTO=" + idCartella + "&_EMAIL_MITTENTE=" + emailPrincipale;
		// Sends a fixed unread count of 0 for the sender in this event.
		remoteUrlLettoMessaggio = context.getResources().getString(R.string.indirizzo) + "partecipantichat.do?fun=upd&!nativeeditor_status=updated&sprq=FROMAPP&_ID_EVENTO=" + idCartella + "&_EMAIL_MITTENTE=" + emailPrincipale + "&_N_NON_LETTI=0";
		remoteUrlIstruzioniSurvey = context.getResources().getString(R.string.indirizzo) + "model.do?model=SURVEY_ISTRUZIONI&fun=getAll&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase() + "&_ID_EVENTO=" + idCartella;
		// The session code is not part of this field; getRemoteUrl appends it from the text after
		// '#' in the section name.
		remoteUrlTelevoter = context.getResources().getString(R.string.indirizzo) + "model.do?model=DOMANDE_VOTO&fun=getAll&sprq=FROMAPP&IdDevice=" + idDevice + "&MailPartecipante=" + emailPrincipale + "&IdEvento=" + idCartella;
		remoteUrlLiberatoriaEvento = context.getResources().getString(R.string.indirizzo) + "model.do?model=LIBERATORIE_EVENTI&sprq=FROMAPP&fun=getOne&_ID_EVENTO=" + idCartella;
		remoteUrlLiberatoriaApp = context.getResources().getString(R.string.indirizzo) + "model.do?model=LIBERATORIE_APP&sprq=FROMAPP&fun=getOne&_V_ID_ANDROID=" + context.getPackageName();
		remoteUrlNewsEvento = context.getResources().getString(R.string.indirizzo) + "model.do?model=NEWS_EVENTO&sprq=FROMAPP&fun=getAll&_ID_EVENTO=" + idCartella + "&_V_EMAIL=" + emailPrincipale + "&IdDevice=" + idDevice + "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase();
		remoteUrlNewsApp = context.getResources().getString(R.string.indirizzo) + "model.do?model=NEWS_APP&sprq=FROMAPP&fun=getAll&_V_ID_ANDROID=" + context.getPackageName() + "&_V_EMAIL=" + emailPrincipale + "&IdDevice=" + idDevice+ "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase();

		// Local names are bare file names, resolved against path only in getFileForSezione; names
		// without the id, such as ads.xml, are still per event because path holds idCartella.
		localUrlEspositori = "espositori_cat_" + idCartella + ".xml";
		localUrlHome = "evento_" + idCartella + ".xml";
		// Only "appMULTI" switches to the app file names here, so event "0" stores, for example,
		// info_tree_0.xml.
		if (idCartella.equals("appMULTI"))
		{
			localUrlInformazioni = "info_app.xml";
			localUrlLuoghi = "luoghi_app.xml";
		}
		else
		{
			localUrlInformazioni = "info_tree_" + idCartella + ".xml";
			localUrlInformazioniList = "info_list_" + idCartella + ".xml";
			localUrlLuoghi = "luoghi_" + idCartella + ".xml";
		}
		localUrlMenu = "menu_" + idCartella + ".xml";
		localUrlProgramma = "programma_" + idCartella + ".xml";
		localUrlProgrammaCartaceo = "programma_cartaceo_" + idCartella + ".xml";
		// No separator before the id, e.g. idCartella "42" gives programma_cartaceo_update42.xml;
		// the same holds for evento_lista below.
		localUrlProgrammaCartaceoUpdate = "programma_cartaceo_update" + idCartella + ".xml";
		localUrlProgrammaCartaceoZip = "programma_cartaceo_" + idCartella + ".xml.zip";
		localUrlEposter = "eposter_" + idCartella + ".xml";
		localUrlSurvey = "surveys_scaricate_" + idCartella + ".xml";
		localUrlCampiLoginEvento = "campi_login_" + idCartella + ".xml";
		localUrlCampiLoginApp = "campi_login_app_" + idCartella + ".xml";
		// These app-level names match the ones chosen above under "appMULTI", so both section
		// aliases share one file.
		localUrlEventi = "elenco_eventi.xml";
		localUrlMULTIMenu = "menu_app.xml";
		localUrlMULTIApp = "dati_app.xml";
		localUrlMULTIInfo = "info_app.xml";
		localUrlMULTILuoghi = "luoghi_app.xml";
		localUrlMULTIEventoLista = "evento_lista" + idCartella + ".xml";
		localUrlAds = "ads.xml";
		localUrlEventoAds = "ads_evento.xml";
		localUrlContatti = "contatti.xml";
		localUrlStatoUtente = "stato_utente.xml";
		localUrlNuoviMessaggi = "messaggi.xml";
		localUrlIstruzioniSurvey = "istruzioni_survey_" + idCartella + ".xml";
		localUrlNewsApp = "news_app.xml";
		localUrlNewsEvento = "news_" + idCartella + ".xml";
		
		// Built from a string path, so it is not created on disk here.
		path = new File(context.getFilesDir().getAbsolutePath() + File.separator + idCartella);
	}
	
	/**
	 * A name of the form "SECTION#value" is split so the value can be appended to the URL. Any
	 * name not listed below is treated as a path relative to the base address, e.g. "foo.do?x=1"
	 * becomes <indirizzo>foo.do?x=1.
	 */
	@Override
	public String getRemoteUrl(String sezione)
	{
		String url = "";
		String parametri = ""; // inizializzo a stringa vuota, per il caso che non serva 
		// indexOf > 0 skips a '#' at position 0. The null check only guards this test: a null
		// sezione still reaches sezione.equals below and throws NullPointerException, so callers
		// must pass a name.
		if (sezione != null && sezione.indexOf("#") > 0) // se ho una sezione "speciale" contenente il parametro aggiuntivo (ES. TELEVOTER) tengo il nome della sezione e il parametro, che poi verrà appeso alla fine dell'url
		{
			// split drops trailing empty strings, so "TELEVOTER#" yields one element and par[1]
			// throws; the text after '#' must be non-empty. Only the first value is kept, so in
			// "A#B#C" the "C" is lost.
			String[] par = sezione.split("#");
			sezione = par[0];
			parametri = par[1];
		}
		// Matched by exact, case-sensitive names. Several aliases share one URL, and MULTIInfo and
		// MULTILuoghi return whichever info or places URL the constructor chose for this id. Only
		// TELEVOTER uses parametri, e.g. "TELEVOTER#S12" gives the televoter URL plus
		// &_V_COD_SESSIONE=S12.
		if (sezione.equals("ESPOSITORI"))
			url = remoteUrlEspositori;
		else if (sezione.equals("HOME"))
			url = remoteUrlHome;
		else if (sezione.equals("INFORMAZIONI"))
			url = remoteUrlInformazioni; 
		else if (sezione.equals("INFORMAZIONI_LIST"))
			url = remoteUrlInformazioniList; 
		else if (sezione.equals("LUOGHI"))
			url = remoteUrlLuoghi;
		else if (sezione.equals("MENU_EVENTO"))
			url = remoteUrlMenu;
		else if (sezione.equals("PROGRAMMA"))
			url = remoteUrlProgramma;
		else if (sezione.equals("EPOSTER"))
			url = remoteUrlEposter;
		else if (sezione.equals("CAMPI_LOGIN_EVENTO"))
			url = remoteUrlCampiLoginEvento;
		else if (sezione.equals("CAMPI_LOGIN_APP"))
			url = remoteUrlCampiLoginApp;
		else if (sezione.equals("EVENTI") || sezione.equals("LISTA_EVENTI"))
			url = remoteUrlEventi;
		else if (sezione.equals("MULTIMenu") || sezione.equals("MENU_APP"))
			url = remoteUrlMULTIMenu;
		else if (sezione.equals("MULTIApp") || sezione.equals("DATI_APP"))
			url = remoteUrlMULTIApp;
		else if (sezione.equals("MULTIInfo") || sezione.equals("INFORMAZIONI_APP"))
			url = remoteUrlInformazioni; // la sezione info è uguale per evento singolo / multi
		else if (sezione.equals("MULTILuoghi") || sezione.equals("LUOGHI_APP"))
			url = remoteUrlLuoghi; // la sezione luoghi è uguale per evento singolo / multi
		else if (sezione.equals("ITEM_EVENTO"))
			url = remoteUrlMULTIEventoLista;
		else if (sezione.equals("SURVEY"))
			url = remoteUrlSurvey;
		else if (sezione.equals("ADVERTISING_APP"))
			url = remoteUrlAds;
		else if (sezione.equals("ADVERTISING_EVENTO"))
			url = remoteUrlEventoAds;
		else if (sezione.equals("FOTO_MANAGER"))
			url = remoteUrlFotoManagerRollsEExp;
		else if (sezione.equals("CONTATTI"))
			url = remoteUrlContatti;
		else if (sezione.equals("STATO_UTENTE"))
			url = remoteUrlStatoUtente;
		else if (sezione.equals("CAMBIO_STATO"))
			url = remoteUrlCambioStato;
		else if (sezione.equals("RICEVI_MESSAGGI"))
			url = remoteUrlNuoviMessaggi;
		else if (sezione.equals("INVIA_MESSAGGIO"))
			url = remoteUrlInvioMessaggio;
		else if (sezione.equals("LETTO_MESSAGGIO"))
			url = remoteUrlLettoMessaggio;
		else if (sezione.equals("ISTRUZIONI_SURVEY"))
			url = remoteUrlIstruzioniSurvey;
		else if (sezione.equals("TELEVOTER"))
			url = remoteUrlTelevoter + "&_V_COD_SESSIONE=" + parametri;
		else if (sezione.equals("PROGRAMMA_CARTACEO"))
			url = remoteUrlProgrammaCartaceo;
		else if (sezione.equals("PROGRAMMA_CARTACEO_ZIP"))
			url = remoteUrlProgrammaCartaceoZip;		
		else if (sezione.equals("PROGRAMMA_CARTACEO_UPDATE"))
			url = remoteUrlProgrammaCartaceoUpdate;
		else if (sezione.equals("LIBERATORIA_EVENTO"))
			url = remoteUrlLiberatoriaEvento;
		else if (sezione.equals("LIBERATORIA_APP"))
			url = remoteUrlLiberatoriaApp;
		else if (sezione.equals("NEWS_EVENTO"))
			url = remoteUrlNewsEvento;
		else if (sezione.equals("NEWS_APP"))
			url = remoteUrlNewsApp;
		else
			url = context.getResources().getString(R.string.indirizzo) + sezione;
		// May be null for INFORMAZIONI_LIST on the app-level id, because that field is never
		// assigned then.
		return url;
	}

	/**
	 * Mirrors getRemoteUrl's names, but any '#' value is dropped, so "TELEVOTER#S12" falls through
	 * to the plain name "TELEVOTER".
	 */
	public String getLocalUrl(String sezione) {
		String url = "";
		// Same split as getRemoteUrl, with the same preconditions: sezione must not be null and
		// must not end in a bare '#'.
		if (sezione != null && sezione.indexOf("#") > 0) // se ho una sezione "speciale" contenente il parametro aggiuntivo (ES. TELEVOTER) tengo solo il nome della sezione
		{
			String[] par = sezione.split("#");
			sezione = par[0];
			String parametri = par[1];
		}
		// Sections with no local entry here, such as FOTO_MANAGER, INVIA_MESSAGGIO, TELEVOTER or
		// the LIBERATORIA ones, reach the else and use their own name as the file name.
		if (sezione.equals("ESPOSITORI"))
			url = localUrlEspositori;
		else if (sezione.equals("HOME"))
			url = localUrlHome;
		else if (sezione.equals("ITEM_EVENTO"))
			url = localUrlMULTIEventoLista;
		else if (sezione.equals("INFORMAZIONI"))
			url = localUrlInformazioni;
		else if (sezione.equals("INFORMAZIONI_LIST"))
			url = localUrlInformazioniList;
		else if (sezione.equals("LUOGHI"))
			url = localUrlLuoghi;
		else if (sezione.equals("MENU_EVENTO"))
			url = localUrlMenu;
		else if (sezione.equals("PROGRAMMA"))
			url = localUrlProgramma;
		else if (sezione.equals("EPOSTER"))
			url = localUrlEposter;
		else if (sezione.equals("CAMPI_LOGIN_EVENTO"))
			url = localUrlCampiLoginEvento;
		else if (sezione.equals("CAMPI_LOGIN_APP"))
			url = localUrlCampiLoginApp;
		else if (sezione.equals("EVENTI") || sezione.equals("LISTA_EVENTI"))
			url = localUrlEventi;
		else if (sezione.equals("MULTIMenu") || sezione.equals("MENU_APP"))
			url = localUrlMULTIMenu;
		else if (sezione.equals("MULTIApp") || sezione.equals("DATI_APP"))
			url = localUrlMULTIApp;
		else if (sezione.equals("MULTIInfo") || sezione.equals("INFORMAZIONI_APP"))
			url = localUrlMULTIInfo;
		else if (sezione.equals("MULTILuoghi") || sezione.equals("LUOGHI_APP"))
			url = localUrlMULTILuoghi;
		else if (sezione.equals("SURVEY"))
			url = localUrlSurvey;
		else if (sezione.equals("ADVERTISING_APP"))
			url = localUrlAds;
		else if (sezione.equals("ADVERTISING_EVENTO"))
			url = localUrlEventoAds;
		else if (sezione.equals("CONTATTI"))
			url = localUrlContatti;
		else if (sezione.equals("STATO_UTENTE"))
			url = localUrlStatoUtente;
		else if (sezione.equals("RICEVI_MESSAGGI"))
			url = localUrlNuoviMessaggi;
		else if (sezione.equals("ISTRUZIONI_SURVEY"))
			url = localUrlIstruzioniSurvey;
		else if (sezione.equals("PROGRAMMA_CARTACEO"))
			url = localUrlProgrammaCartaceo;
		else if (sezione.equals("PROGRAMMA_CARTACEO_ZIP"))
			url = localUrlProgrammaCartaceoZip;
		else if (sezione.equals("PROGRAMMA_CARTACEO_UPDATE"))
			url = localUrlProgrammaCartaceoUpdate;
		else if (sezione.equals("NEWS_EVENTO"))
			url = localUrlNewsEvento;
		else if (sezione.equals("NEWS_APP"))
			url = localUrlNewsApp;
		else
			url = sezione;
		// Null for INFORMAZIONI_LIST under "appMULTI", because localUrlInformazioniList is not set
		// for that id.
		return url;
	}

	/**
	 * Returns null for a null section. A null local name makes new File(File, String) throw
	 * NullPointerException, which is passed to ContainerActivity.handleException, and null is
	 * returned then too, so callers must check the result.
	 */
	@Override
	public File getFileForSezione(String sezione) {
		File f = null;
		try {
			if (sezione != null) {
				// Joins the per-event folder with the local name, e.g. "PROGRAMMA" under id "42"
				// gives <filesDir>/42/programma_42.xml.
				f = new File(path, getLocalUrl(sezione));
			}
		} catch (NullPointerException npe) {
			// Catches the NullPointerException from a null child name, e.g. INFORMAZIONI_LIST
			// under the app-level id, so f stays null instead of the error reaching the caller.
			ContainerActivity.handleException(npe);
		}
		return f;
	}
	
}
