/*
 * Builds the personal-data dialog: create() gets the layout from DatiPersonali and binds each
 * button that the layout contains. The save button either logs in with the entered username and
 * password, or registers a new participant after the password and required-field checks. Logout
 * asks for confirmation, then clears the saved credentials and message files for the current event
 * and opens PreLoginActivity. The add-accesscode button sends an entered code through an HTTP task
 * and reacts to the XML reply. Every listener closes over the base dialog and the inflated view,
 * so create() must run before any button is used.
 */
package com.pellaTia.apptc20.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.social.GestoreMessaggi;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

@SuppressLint("InflateParams")
public class AlertDialogBuilder extends AlertDialog.Builder {
	
	DatiPersonali dp;
	
	private Context context;
	/**
	 * Set by create(); every listener cancels or dismisses this dialog.
	 */
	private AlertDialog base;
	private View view; 
	private Boolean riapriContainer;
	private boolean sonoInMulti;
	private DopoLoginInterface dopoLog;

	/**
	 * Event id read from preferences, with "appMULTI" mapped to "0"; it is the suffix of per-event
	 * preference keys and the name of the event's folder under getFilesDir().
	 */
	private String idEvento;
	
	private SharedPreferences prefs;
	
	private int verdino; // colore di sfondo
	private int verdone; // colore principale
	
	ArrayList<EditText> campiObbligatori = new ArrayList<EditText>();
	ArrayList<EditText> aggiungiAUrl = new ArrayList<EditText>();
	
	/**
	 * Reads the event id and theme colours from the private preferences. Example: a stored id of
	 * "12" reads "com.pellaTia.apptc20.SFONDO12", and then "com.pellaTia.apptc20.SFONDOappMULTI"
	 * if the first key is absent.
	 */
	public AlertDialogBuilder(Context context, boolean sonoInMulti, String codApp, Boolean riapriContainer, DopoLoginInterface dlInt) {
		super(context);
		this.context = context;
		this.sonoInMulti = sonoInMulti;
		this.riapriContainer = riapriContainer;
		this.dopoLog = dlInt;
		prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// With no stored id the default is the empty string, so keys end with no suffix at all.
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		// Colour lookup order: the per-event key, then the appMULTI key, then the platform light
		// background.
		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI" , context.getResources().getColor(android.R.color.background_light) ));
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI" , context.getResources().getColor(android.R.color.background_light) ));
		// The same arguments are passed on, so login and registration started from DatiPersonali
		// use the same mode and callback.
		dp = new DatiPersonali(context, sonoInMulti, codApp, riapriContainer, dlInt);
	}
	

	

	/** Questo metodo consente di settare i {@link View.OnClickListener} per tutti i bottoni.
	 *  I bottoni assenti dal layout vengono saltati.
	 */
	private void setClickListeners(){
		Button undoButton = (Button)view.findViewById(R.id.dati_cancel);
		if(undoButton != null){
			undoButton.setOnClickListener(new View.OnClickListener() { // undo button
				// chiudo il dialogo
				@Override
				public void onClick(View v) {
					base.cancel();
				}
			});
		}
		
		// Any of these may be null when the inflated layout lacks that field; the save listener
		// only reads the fields that belong to the visible section.
		final EditText usr = (EditText)view.findViewById(R.id.dati_user);
		final EditText pass = (EditText)view.findViewById(R.id.dati_pass);
		final EditText nome = (EditText)view.findViewById(R.id.dati_ins_nome);
		final EditText cognome = (EditText)view.findViewById(R.id.dati_ins_cognome);
		final EditText mailIns = (EditText)view.findViewById(R.id.dati_ins_mail);
		final EditText passIns = (EditText)view.findViewById(R.id.dati_ins_password);
		final EditText passRip = (EditText)view.findViewById(R.id.dati_rip_password);
		final LinearLayout loginLayout = (LinearLayout)view.findViewById(R.id.login_view);
		
		
		Button saveButton = (Button)view.findViewById(R.id.dati_salva);
		if(saveButton != null){
			saveButton.setOnClickListener( new View.OnClickListener() { // save button
				@Override
				public void onClick(View v) {
					// A visible login section selects login; otherwise the form is treated as a
					// new-participant registration.
					if(loginLayout.getVisibility() == View.VISIBLE){
						if (idEvento.equals("appMULTI")) {
							idEvento = "0";
						}
						// The login error text comes from resources, and the dialog closes at once
						// without waiting for the login result.
						LoginActivity.faiLogin(context, idEvento, sonoInMulti, null, usr.getText().toString(), pass.getText().toString(), null, context.getResources().getString(R.string.login_error), riapriContainer, dopoLog);
						base.cancel();
					} else {
						onSalvaPartecipanteClick(nome, cognome, mailIns, passIns, passRip);
					}
					// Runs on both branches, and right after the login or registration request is
					// started.
					dp.eliminaSezioniPerUtente();
				}
			});
		}
		
		Button chiudi = (Button)view.findViewById(R.id.dati_chiudi);
		if(chiudi != null){
			chiudi.setOnClickListener(new View.OnClickListener() { // close button
				@Override
				public void onClick(View v) {
					base.cancel();
				}
			});
		}
		
		Button logout = (Button)view.findViewById(R.id.dati_logout);
		// The logout listener is attached whenever DatiPersonali shows the button (it hides it in
		// a single event when users are propagated), so the app level (id "0") can log out too.
		if(logout!=null && logout.getVisibility()==View.VISIBLE){
				// Both buttons of the confirmation dialog cancel the main dialog as well, so the
				// personal-data dialog closes either way.
				logout.setOnClickListener(new View.OnClickListener() { // logout button
					@Override
					public void onClick(View v) {
						AlertDialog.Builder smallBuilder = new AlertDialog.Builder(AlertDialogBuilder.this.context);
						DialogInterface.OnClickListener listenerOK = new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Credential, email, availability and comparison keys are removed
								// only for this event id, but CONTATTATI has no suffix and is
								// cleared for all events.
								SharedPreferences.Editor editor = prefs.edit();
								editor.remove(context.getResources().getString(R.string.username_salvato)+idEvento);
								editor.remove(context.getResources().getString(R.string.password_salvata)+idEvento);
								editor.remove("com.pellaTia.apptc20.EMAIL"+idEvento);
								editor.remove("com.pellaTia.apptc20.CONTATTATI");
								editor.remove("com.pellaTia.apptc20.STATO_DISP"+idEvento);
								editor.remove("com.pellaTia.apptc20.D_CONFRONTO"+idEvento);
								// commit() writes synchronously, so the keys are gone before
								// PreLoginActivity starts.
								editor.commit();
								GestoreSottoscrizioni gSott = new GestoreSottoscrizioni(context);
								// A null id is registered for this event's push subscription.
								gSott.registraIdPush(idEvento, null);
								GestoreMessaggi.getNewInstance(context).pulisci();
								File dir = new File(context.getFilesDir().getAbsolutePath()+File.separator+idEvento);
								// listFiles() returns null when the event folder does not exist,
								// hence the check below.
								File[] files = dir.listFiles();
								if(files != null){
									for(File f:files){
										// Only files whose names begin with "messaggi" are
										// deleted; other cached files in the folder are kept.
										if(f.getName().startsWith("messaggi")){
											f.delete();
										}
									}
								}
								CentraleNotificheDatiCambiati.getInstance(context).setEmail("");
								dp.eliminaSezioniPerUtente();
								Intent intent = new Intent(context, PreLoginActivity.class);
								context.startActivity(intent);
								base.cancel();
							}
						};
						smallBuilder.setMessage(R.string.logout).setPositiveButton("OK", listenerOK).setNegativeButton(context.getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								base.cancel();
							}
						});
						smallBuilder.create();
						smallBuilder.show();
					}
				});
		}
		
		Button aggiunta = (Button) view.findViewById(R.id.dati_aggiungi);
		if(aggiunta!=null){
			// Read once while the listeners are bound, so a login that happens later is not seen;
			// "NO_LOGIN" is sent when no email is stored.
			final String mail = prefs.getString("com.pellaTia.apptc20.EMAIL"+idEvento,"NO_LOGIN");
			aggiunta.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder smallBuilder = new AlertDialog.Builder(AlertDialogBuilder.this.context);
					// Inflated through the base dialog's inflater, which is why base must already
					// exist.
					final View smallView = AlertDialogBuilder.this.base.getLayoutInflater().inflate(R.layout.insert_accesscode_dialog, null);
					smallBuilder.setView(smallView);
					smallBuilder.setTitle(AlertDialogBuilder.this.context.getResources().getString(R.string.ins_accesscode)).setNeutralButton("Conferma", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							EditText accesscode = (EditText) smallView.findViewById(R.id.campo_accesscode);
							// The reply is written to accesscode_aggiunto.xml inside the event
							// folder, so successive requests overwrite it.
							HttpToFileTask task = new HttpToFileTask(context.getFilesDir().getAbsolutePath()+File.separator+idEvento, "accesscode_aggiunto.xml", context, false) {
								@Override
								protected void doWithFile(File file) throws Exception {
									if(file!=null){
										FileInputStream fis = new FileInputStream(file);
										WauXMLDomParser parser = new WauXMLDomParser(fis);
										// The stream is closed right after parsing, so the parser
										// must have read it fully in its constructor.
										fis.close();
										// Any action type other than "error" counts as success.
										// The dialog is reopened by the host activity (app home or
										// event container).
										if(!parser.getDirectChildAttribute("action", "type").getTextContent().equals("error")){
											// On success the context is cast to
											// HomeFragment.OnDatiPressedListener, so any host
											// activity must implement that interface, or a
											// ClassCastException follows.
											base.cancel();
											dp.eliminaSezioniPerUtente();
											((HomeFragment.OnDatiPressedListener)context).onDatiPressed(riapriContainer);
										}
										else{
											Toast.makeText(context, "Accesscode non disponibile", Toast.LENGTH_SHORT).show();
										}
									}
								}
							};
							// The last argument is the package name in multi mode and the event id
							// otherwise.
							task.execute(new String[]{UtentiUrlGetter.getAggiungiAccesscodeUrl(context, sonoInMulti, mail, accesscode.getText().toString(), sonoInMulti?context.getPackageName():idEvento)});
						}
					});
					smallBuilder.create();
					smallBuilder.show();
				}
			});
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public AlertDialog create() {
		// The base dialog is created first because the inflater and every listener depend on it.
		base = super.create();
		LayoutInflater inflater = base.getLayoutInflater();
		// fai inserire o modificare i dati
		view = dp.createLayout(inflater, null);
		// Must follow the inflation, because the listeners look up their buttons in view.
		setClickListeners();
		// The view is attached only after binding, so the dialog shows with its listeners already
		// set.
		base.setView(view);
		return base;
	}

	/**
	 * A non-null string from checkPassword means the password was accepted; the request goes out
	 * only if checkObbligatori also passes.
	 */
	public void onSalvaPartecipanteClick(final EditText nome, final EditText cognome, final EditText mail, final EditText password, final EditText ripPasword)
	{
		/* controlla la ripetizione della password */
		String passwordString = dp.checkPassword(password, ripPasword);
		if(passwordString!=null)
		{
			/* controlla i campi obbligatori */
			
			if(dp.checkObbligatori()){
				// The email field doubles as the username for the new account.
				String username = mail.getText().toString();
				String url = dp.createUrlSavePerson(nome, cognome, passwordString, username);
				// Username and password are passed on so the task can log in with the new account.
				DatiPersonali.DatiPersonaliConnectionTask logTask = new DatiPersonali.DatiPersonaliConnectionTask(context, username, passwordString, sonoInMulti, riapriContainer, dopoLog)
				{
					@Override
					protected void finalize() 
					{
						base.dismiss();
					}
				};
				// Runs asynchronously, so this method returns before the save finishes.
				logTask.execute(new String[] {url});
			}
		}
	}
}
