/*
 * Builds the personal-data view for the current event. When no email is stored under the event's
 * preference key, it inflates a login and registration form; otherwise it inflates a profile view
 * filled from a local user XML and from a downloaded group list. The constructor reads the event
 * id and colours from shared preferences. createLayout must run before checkObbligatori and
 * createUrlSavePerson, because it fills campiObbligatori and starts loading the extra registration
 * fields that fill aggiungiAUrl. DatiPersonaliConnectionTask reads the server's registration
 * reply, stores the email and hands over to the login flow.
 */
package com.pellaTia.apptc20.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.LogoSetter;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.programmaNuovo.RelazioneDettaglioFragment;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.w3c.dom.Node;

public class DatiPersonali {

	public Context context;
	public boolean sonoInMulti ;
	/**
	 * Fields that checkObbligatori requires to be non-empty, in the order they were added. It
	 * holds the four fixed registration fields first, then any server-defined fields flagged as
	 * mandatory.
	 */
	ArrayList<EditText> campiObbligatori =new ArrayList<EditText>();
	/**
	 * Server-defined extra registration fields; each one's tag holds the field id that
	 * createUrlSavePerson writes into the URL.
	 */
	ArrayList<EditText> aggiungiAUrl =new ArrayList<EditText>();
	public Boolean riapriContainer;
	public DopoLoginInterface dopoLog;
	public String codApp;
	public int verdone;
	public int verdino;
	public SharedPreferences prefs;
	public String idEvento;
	public View view;
	
	public DatiPersonali(Context context, boolean sonoInMulti, String codApp, Boolean riapriContainer, DopoLoginInterface dlInt) {
		super();
		this.context = context;
		this.sonoInMulti=sonoInMulti;
		this.riapriContainer=riapriContainer;
		this.dopoLog=dlInt;
		prefs = context.getSharedPreferences(
				"com.pellaTia.apptc20",
				Context.MODE_PRIVATE);
		// An empty default means no event is selected, so keys become plain "...EMAIL" and files
		// sit directly under the files directory.
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO",
				"");
		// Maps the multi-event id to "0", so an ID_EVENTO of "appMULTI" reads keys such as
		// "...EMAIL0" and files under filesDir/0.
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		// Each colour is looked up per event, then under the appMULTI key, then falls back to the
		// system light background. The selected tab swaps the two colours, so verdino is the
		// background and verdone the text.
		this.verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, 
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", 
				context.getResources().getColor(
								android.R.color.background_light)));
		this.verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, 
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", 
				context.getResources().getColor(
								android.R.color.background_light)));
		this.codApp=codApp;
		
	}

	public View  createLayout(LayoutInflater inflater, ViewGroup container) {

		// The "NO_LOGIN" default marks a user with no stored email for this event, which selects
		// the login/registration layout.
		String mail = prefs
			.getString("com.pellaTia.apptc20.EMAIL" + idEvento,
					"NO_LOGIN");
		// SE L'UTENTE E' NON LOGGATO
		if (mail.equals("NO_LOGIN")) {
			// Inflating with the container but attachToRoot false applies the container's layout
			// params while leaving it to the caller to add the view.
			view = inflater.inflate(R.layout.dati_dialog2,container, false);
			view.requestFocus();
			view.setBackgroundColor(context.getResources().getColor(
					android.R.color.background_light));
			((LinearLayout)view.findViewById(R.id.dati_tools))
					.setBackgroundColor(verdino);
			((LinearLayout)view.findViewById(R.id.dati_select_view))
			.setBackgroundColor(verdino);

			final LinearLayout loginLayout = (LinearLayout)view.findViewById(R.id.login_view);
			final LinearLayout registerLayout = (LinearLayout)view.findViewById(R.id.register_view);
			// The extra fields arrive asynchronously, so they appear in registerLayout,
			// aggiungiAUrl and campiObbligatori only after the lookup finishes.
			aggiungiCampiRegistrazione(registerLayout);
			
			final EditText userField = (EditText)view.findViewById(R.id.dati_user);
			final EditText passField = (EditText)view.findViewById(R.id.dati_pass);
			final EditText nome = (EditText)view.findViewById(R.id.dati_ins_nome);
			final EditText cognome = (EditText)view.findViewById(R.id.dati_ins_cognome);
			final EditText mailIns = (EditText)view.findViewById(R.id.dati_ins_mail);
			final EditText passIns = (EditText)view.findViewById(R.id.dati_ins_password);
			final EditText ripPassField = (EditText)view.findViewById(R.id.dati_rip_password);
			// Only these four fixed fields are mandatory here; the repeated password is compared
			// separately by checkPassword.
			campiObbligatori.add(nome);
			campiObbligatori.add(cognome);
			campiObbligatori.add(mailIns);
			campiObbligatori.add(passIns);
			// INVISIBLE keeps the hidden tab's space in the layout, unlike GONE, so switching tabs
			// does not resize the dialog.
			loginLayout.setVisibility(View.VISIBLE);
			registerLayout.setVisibility(View.INVISIBLE);
			
			final Button undoButton = (Button)view.findViewById(R.id.dati_cancel);
			undoButton.setBackgroundColor(verdino);
			undoButton.setTextColor(verdone);
			final Button saveButton = (Button)view.findViewById(R.id.dati_salva);
			saveButton.setBackgroundColor(verdino);
			saveButton.setTextColor(verdone);

			final Button loginbutton = (Button)view.findViewById(R.id.dati_login);
			// The selected tab uses swapped colours (verdone background, verdino text); both
			// listeners below keep that swap in step with the visible layout.
			loginbutton.setBackgroundColor(verdone);
			loginbutton.setTextColor(verdino);
			final Button registerButton = (Button)view.findViewById(R.id.dati_registra);
			registerButton.setBackgroundColor(verdino);
			registerButton.setTextColor(verdone);
			
			if (loginbutton!=null && registerButton!=null) {
				loginbutton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						loginLayout.setVisibility(View.VISIBLE);
						registerLayout.setVisibility(View.INVISIBLE);
						loginbutton.setBackgroundColor(verdone);
						loginbutton.setTextColor(verdino);
						registerButton.setBackgroundColor(verdino);
						registerButton.setTextColor(verdone);
					}
				});
	
				registerButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						loginLayout.setVisibility(View.INVISIBLE);
						registerLayout.setVisibility(View.VISIBLE);
						loginbutton.setBackgroundColor(verdino);
						loginbutton.setTextColor(verdone);
						registerButton.setBackgroundColor(verdone);
						registerButton.setTextColor(verdino);
					}
				});
			}
			// This is an exact class match, so subclasses of RelazioneDettaglioFragment do not
			// open on the registration tab. performClick runs the listener, which also swaps the
			// tab colours.
			if (registerButton!=null && dopoLog!=null && dopoLog.getClass().equals(RelazioneDettaglioFragment.class)) {
				if (registerButton!=null) {
					registerButton.performClick();
				}
			}
			
			
			
		} else {

			// With a null root, the layout's own root layout_ attributes are ignored.
			view = inflater
					.inflate(R.layout.dati_dialog1, null);

			view.setBackgroundColor(context.getResources().getColor(
					android.R.color.background_light));
			((LinearLayout)view.findViewById(R.id.dati_tools))
					.setBackgroundColor(verdino);
			
			((LinearLayout)view.findViewById(R.id.dati_tools2))
			.setBackgroundColor(verdino);
			
			final TextView cognome = ((TextView)view.findViewById(R.id.dati_cognome));
			final TextView nome = ((TextView)view.findViewById(R.id.dati_nome));
			final TextView email = ((TextView)view.findViewById(R.id.dati_email));
			
			final LinearLayout lista_si = (LinearLayout)view.findViewById(R.id.dati_lista_si);
			final LinearLayout lista_no = (LinearLayout)view.findViewById(R.id.dati_lista_no);
			// The profile is read from filesDir/<idEvento>/dati_utente.xml. Any exception, such as
			// a missing file, goes to ContainerActivity.handleException, and the text views keep
			// their layout text.
			File dati = new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, "dati_utente.xml");
			
			if (dati!=null) {
				try {
					WauXMLDomParser datiParser = new WauXMLDomParser(new FileInputStream(dati));
					// Surname, name and email all come from the first item, and are parsed as HTML
					// so entities in the stored text render.
					cognome.setText(Html.fromHtml(datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)), "_COGNOME").getTextContent()));
					nome.setText(Html.fromHtml(datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)), "_NOME").getTextContent()));
					email.setText(Html.fromHtml(datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)), "_EMAIL").getTextContent()));
					
					
								
				} catch (Exception e1) {
					ContainerActivity.handleException(e1);
				}		
			}
			// Downloads the group list into filesDir/<idEvento>/gruppi_utente.xml; doWithFile then
			// builds both group lists from that file.
			HttpToFileTask gruppi = new HttpToFileTask(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, "gruppi_utente.xml", context, false) {
				
				@Override
				protected void  doWithFile(File file) throws Exception {
					riempiListeGruppi(file, lista_si, lista_no);
					
				}
			};
			// In multi-event mode the package name stands in for the event id in the request.
			gruppi.execute(UtentiUrlGetter.getGruppiPerPartecipanteUrl(context, sonoInMulti, mail, sonoInMulti? context.getPackageName():idEvento));
			
			Button chiudi = ((Button)view.findViewById(R.id.dati_chiudi));
			chiudi.setTextColor(verdone);
			chiudi.setBackgroundColor(verdino);
			Button logout = ((Button)view.findViewById(R.id.dati_logout));
			// Logout is hidden when users are propagated across events and this view belongs to a
			// specific event rather than the multi-event id "0".
			if (prefs.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false) && !idEvento.equals("0") && !idEvento.equals("appMULTI")) {
				logout.setVisibility(View.GONE);
			} else {
			logout.setTextColor(verdone);
			logout.setBackgroundColor(verdino);
			}
			Button aggiunta = ((Button)view.findViewById(R.id.dati_aggiungi));
			aggiunta.setTextColor(verdone);
			aggiunta.setBackgroundColor(verdino);

		}

		return view;
	}

	/**
	 * Asks FileFinder for the "CAMPI_LOGIN_EVENTO" file and, when a file comes back, parses it.
	 * Each item with a non-empty _LABEL becomes a centred EditText hinted with that label and
	 * tagged with _ID_CAMPO. Such fields are added to aggiungiAUrl, and also to campiObbligatori
	 * when mandatory. A null result adds nothing, and parse errors are only printed.
	 */
	private void aggiungiCampiRegistrazione(final LinearLayout registerLayout) {
		String tipoUrl = "CAMPI_LOGIN_EVENTO";
		Log.i("TIPO_URL", tipoUrl);
		FileFinder ff = new FileFinder(context) {
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					if (result != null) {
						try {
							WauXMLDomParser parser = new WauXMLDomParser(
									new FileInputStream(result));
							for (int i = 0; i < parser.getItemsLength(); i++) {
								Node item = parser.getItem(parser.getItemIdByIndex(i));
								Node labelNode = parser.getChildWithName(item, "_LABEL");
								String label = "";
								if (labelNode !=null) {
									label = labelNode.getTextContent();
								}
								Node idNode = parser.getChildWithName(item, "_ID_CAMPO");
								String id = "";
								if (idNode !=null) {
									id = idNode.getTextContent();
								}
								Node obbligatorioNode = parser.getChildWithName(item, "_F_OBBLIGATORIO");
								Boolean obbligatorio = false;
								if (obbligatorioNode !=null) {
									// Only the exact text "1" makes a field mandatory; a missing
									// node or any other value leaves it optional.
									obbligatorio = "1".equals(obbligatorioNode.getTextContent());
								}
								if (!label.equals("")) {
									EditText tv = new EditText(context);
									tv.setHint(label);
									LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
											new ViewGroup.LayoutParams(
												LinearLayout.LayoutParams.MATCH_PARENT, 
												LinearLayout.LayoutParams.WRAP_CONTENT));
									params.setMargins(0, 10, 0, 10); 
									tv.setLayoutParams(params);
									// A missing _ID_CAMPO leaves an empty tag, which
									// createUrlSavePerson turns into "&c_=".
									tv.setTag(id);
									tv.setGravity(Gravity.CENTER_HORIZONTAL);
									registerLayout.addView(tv);
									aggiungiAUrl.add(tv);
									if (obbligatorio) {
										campiObbligatori.add(tv);
									}
									
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}


			};
		ff.execute(tipoUrl);
		
	}

	/**
	 * Splits the group items by _V_F_ISCRITTO: "1" goes to lista_si and any other value to
	 * lista_no. Items without that node appear in neither list. Each element holds the description
	 * at index 0 and the subject id at index 1, with "" for a missing node. Any exception goes to
	 * ContainerActivity.handleException, so rows added before the failure stay.
	 */
	public void riempiListeGruppi(File file, LinearLayout lista_si, LinearLayout lista_no) {
		try {
			ArrayList<String[]> iscritto = new ArrayList<String[]>();
			ArrayList<String[]> nonIscritto = new ArrayList<String[]>();
			WauXMLDomParser gruppiParser = new WauXMLDomParser(new FileInputStream(file));
			if (gruppiParser != null) {
				for (int i = 0; i < gruppiParser.getItemsLength(); i++) {
					String[] elemento = new String[2];
					Node elementoNode = gruppiParser.getChildWithName(gruppiParser.getItems().item(i), "_DESCRIZIONE");
					if (elementoNode !=null) {
						elemento[0] = elementoNode.getTextContent();
					} else {
						elemento[0] = "";
					}
					elementoNode = gruppiParser.getChildWithName(gruppiParser.getItems().item(i), "_ID_SOGGETTO");
					if (elementoNode !=null) {
						elemento[1] = elementoNode.getTextContent();
					} else {
						elemento[1] = "";
					}
					elementoNode = gruppiParser.getChildWithName(gruppiParser.getItems().item(i), "_V_F_ISCRITTO");
					if (elementoNode !=null) {
						if ("1".equals(elementoNode.getTextContent())){
							iscritto.add(elemento);
						} else {
							nonIscritto.add(elemento);
						}
					} 
				}
				// Each row shows the group's logo, looked up by its subject id, followed by its
				// HTML description.
				for (int i = 0; i < iscritto.size(); i++) {
					LinearLayout row = new LinearLayout(context);
					row.setOrientation(LinearLayout.HORIZONTAL);

					ImageView iv = new ImageView(context);
					iv.setBackgroundColor(1);
					iv.setVisibility(View.VISIBLE);
					iv.setAdjustViewBounds(true);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT, 
										LinearLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = 10;
					params.topMargin = 10;
					params.gravity = Gravity.LEFT | Gravity.TOP;
					iv.setLayoutParams(params);
					new LogoSetter(context, idEvento, codApp).set(iscritto.get(i)[1], iv);
					row.addView(iv);

					TextView tv = new TextView(context);
					tv.setText(Html.fromHtml(iscritto.get(i)[0]));
					tv.setPadding(20, 0, 0, 0);
					// getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX
					// to avoid scaling it for density a second time.
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							context.getResources()
									.getDimension(R.dimen.testo_medio));
					row.addView(tv);
					lista_si.addView(row);
				}
				for (int i = 0; i < nonIscritto.size(); i++) {
					LinearLayout row = new LinearLayout(context);
					row.setOrientation(LinearLayout.HORIZONTAL);

					ImageView iv = new ImageView(context);
					iv.setBackgroundColor(1);
					iv.setVisibility(View.VISIBLE);
					iv.setAdjustViewBounds(true);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.WRAP_CONTENT, 
											LinearLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = 10;
					params.topMargin = 10;
					params.gravity = Gravity.LEFT | Gravity.TOP;
					iv.setLayoutParams(params);

					new LogoSetter(context, idEvento, codApp).set(nonIscritto.get(i)[1], iv);
					row.addView(iv);
					TextView tv = new TextView(context);
					tv.setText(Html.fromHtml(nonIscritto.get(i)[0]));
					tv.setPadding(20, 0, 0, 0);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							context.getResources()
									.getDimension(R.dimen.testo_medio));
					row.addView(tv);
					lista_no.addView(row);

				}
			}
			
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	
		
	}

	/**
	 * Subclasses supply the request through HttpConnectionTask and the finalize hook. The reply's
	 * "type" attribute on "action" is the result, and any parse exception yields "error". Every
	 * other value, including an empty one, is treated as success.
	 */
	public abstract static class DatiPersonaliConnectionTask extends
			HttpConnectionTask<String> {

		String username;
		String password;
		Boolean sonoInMulti;
		private DopoLoginInterface dopoLog;
		private Boolean riapriContainer;

		public DatiPersonaliConnectionTask(Context cont, String username,
				String password, Boolean sonoInMulti, Boolean riapriContainer,
				final DopoLoginInterface dopoLog) {
			super(cont);
			this.username = username;
			this.password = password;
			this.sonoInMulti = sonoInMulti;
			this.dopoLog = dopoLog;
			this.riapriContainer = riapriContainer;

		}

		@Override
		protected String processResponse(HttpResponse res) {
			String ris = "";
			try {
				WauXMLDomParser iqDoc = new WauXMLDomParser(res.getEntity()
						.getContent());
				ris = iqDoc.getDirectChildAttribute("action", "type").getTextContent();
			} catch (Exception e) {
				e.printStackTrace();
				ris = "error";
			}
			return ris;
		}

		@Override
		protected void onPostExecute(String result) {

			/* Controlliamo il risultato della richiesta al server */
			if (!result.equals("error")) {
				// Success stores the username as the event's email and notifies
				// CentraleNotificheDatiCambiati. It then runs the subclass hook and passes the
				// credentials and callbacks to LoginActivity.faiLogin.
				SharedPreferences prefs = context.getSharedPreferences(
						"com.pellaTia.apptc20",
						Context.MODE_PRIVATE);
				String idEvento = prefs.getString(
						"com.pellaTia.apptc20.ID_EVENTO",
						"");
				// Same "appMULTI" to "0" mapping as the constructor, so the key written here is
				// the one createLayout later reads.
				if ("appMULTI".equals(idEvento)) {
					idEvento = "0";
				}
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(
						"com.pellaTia.apptc20.EMAIL"
								+ idEvento,
						username);
				// commit writes synchronously, so the email is stored before the login call below
				// starts.
				editor.commit();
				CentraleNotificheDatiCambiati.getInstance(context).setEmail(
						username);
				finalize();
				LoginActivity.faiLogin(
						context, idEvento, sonoInMulti, null, username,
						password, null,
						"Errore nell'inserimento delle credenziali", riapriContainer, dopoLog);

			} else {
				Toast.makeText(context,
						"Errore nel programma, impossibile inserire l'utente",
						Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}

		@Override
		protected abstract void finalize();

	}

	/**
	 * Deletes the cached INFORMAZIONI and LUOGHI files for this event, with names from
	 * XmlUrlCreator.getLocalUrl. A file that does not exist makes delete return false, which is
	 * ignored.
	 */
	public void eliminaSezioniPerUtente() {
		
		XmlUrlCreator urlCreator = new XmlUrlCreator(context);
		File info = new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento,
				urlCreator.getLocalUrl("INFORMAZIONI"));
		info.delete();
		File luoghi = new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento,
				urlCreator.getLocalUrl("LUOGHI"));
		luoghi.delete();

	}
	
	/**
	 * Backslash, '-' and '.' in each extra field become '/'. For example, "01-02.2003" becomes
	 * "01/02/2003". When the hint contains "DATA" in any case, spaces also become " / ", so "01 02
	 * 2003" becomes "01 / 02 / 2003". Empty fields are left out, and the others are appended as
	 * "&c_<id>=<text>", the text URL-encoded.
	 */
	public String createUrlSavePerson(EditText nome, EditText cognome, String passwordString, String username) {
		String aggiunta = "";
		for (EditText campoAgg : aggiungiAUrl) {
			String testo = campoAgg.getText().toString().replace("\\", "/").replace("-", "/").replace(".", "/");
			if (campoAgg.getHint().toString().toUpperCase().contains("DATA")) {
				testo = testo.replace(" ", " / ");
			}
			String id = (String) campoAgg.getTag();
			if (!testo.equals("")) {
				// For id "5" and text "01/02/2003", Uri.encode also escapes the slashes, giving
				// "&c_5=01%2F02%2F2003".
				aggiunta += "&c_"+id+"="+Uri.encode(testo);
			}
		}
		String nomeString = nome.getText().toString();
		String cognomeString = cognome.getText().toString();
		// As in the group request, multi-event mode sends the package name in place of the event
		// id.
		return UtentiUrlGetter.getRegistraUtenteUrl(context, sonoInMulti, nomeString, cognomeString, 
				username, passwordString, "", sonoInMulti? context.getPackageName():idEvento, aggiunta);
	}

	/**
	 * Returns true for an empty list. Otherwise it stops at the first field with no text, shows
	 * the campo_obbl string followed by that field's hint, and returns false. Whitespace counts as
	 * filled, and the fixed fields are checked before the extras.
	 */
	public Boolean checkObbligatori() {
		Boolean scorsiTutti = true;
		if (campiObbligatori.size()>0) {
			for (EditText campo : campiObbligatori) {
				if (campo.getText().length() == 0) {
					Toast.makeText(context,
							context.getResources().getString(R.string.campo_obbl) + " " +campo.getHint(), Toast.LENGTH_LONG).show();
					scorsiTutti = false;
					break;
				}
			}
		}
		return scorsiTutti;
	}

	/**
	 * Returns the password text when the repeat matches exactly, including two empty fields, which
	 * give "". On a mismatch it shows a toast and returns null, so callers must test for null
	 * before building the URL.
	 */
	public String checkPassword(EditText password, EditText ripPasword) {
		ripPasword.clearFocus();
		String passwordString = password.getText().toString();
				if (!ripPasword.getText().toString().equals(passwordString)) {
					Toast.makeText(context, "Dati non corretti",
							Toast.LENGTH_LONG).show();
					passwordString = null;
				}
		return passwordString;
	}
}
