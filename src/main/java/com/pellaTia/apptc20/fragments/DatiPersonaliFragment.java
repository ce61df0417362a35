/*
 * Shows the personal-data screen, built by a DatiPersonali helper that onCreate makes before
 * onCreateView needs its layout, and wires its save, logout and add buttons. Save either logs in
 * through LoginActivity.faiLogin when the login section is visible, or registers a new participant
 * through a DatiPersonali connection task. Logout wipes the event's stored user data, messages and
 * push registration, then opens the pre-login screen. Add sends an access code to the server and
 * reopens the data view when the reply is not an error. Most stored keys end with the event id
 * read from shared preferences, with "appMULTI" mapped to "0".
 */
package com.pellaTia.apptc20.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.dialogs.DatiPersonali;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.social.GestoreMessaggi;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

public class DatiPersonaliFragment extends BasicFragment {

	/**
	 * Helper shared by every listener: it builds the layout, checks the insert fields, builds the
	 * save URL and removes the user-specific sections.
	 */
	DatiPersonali dp;
	/**
	 * Callback handed on unchanged to the login call and to the save task.
	 */
	DopoLoginInterface dopoLog;
	Boolean sonoInMulti;
	Boolean riapriContainer;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both flags must be set before the helper is built, because they are passed to its
		// constructor; this fragment always runs in single-event mode.
		sonoInMulti = false;
		riapriContainer = true;
		dp = new DatiPersonali(getActivity(), sonoInMulti, null, riapriContainer, null);
	}

	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,  Bundle savedInstanceState) {
		View v = dp.createLayout(inflater, container);
		// The cancel button stays on screen but cannot be focused or clicked, and is restyled with
		// the bianco background and grigione text colours.
		Button undoButton = (Button) v.findViewById(R.id.dati_cancel);
		if(undoButton != null){
			undoButton.setFocusable(false);
			undoButton.setClickable(false);
			undoButton.setActivated(false);
			undoButton.setBackgroundColor(getResources().getColor(R.color.bianco));
			undoButton.setTextColor(getResources().getColor(R.color.grigione));
		}
		Button chiudi = (Button) v.findViewById(R.id.dati_chiudi);
		if(chiudi != null){
			// INVISIBLE rather than GONE, so the close button still takes its space in the layout.
			chiudi.setVisibility(View.INVISIBLE);
		}
		setClickListeners(v);
		return v;
	}
	
	/**
	 * Setta i click listener per i controlli dell'utente 
	 * (salva, logout e aggiungi)
	 */
	private void setClickListeners(View view){
		final SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String ev = prefs.getString("com.pellaTia.apptc20.ID_EVENTO",""); //PER ORA DÀ PER SCONTATA ESISTENZA EVENTO
		// "appMULTI" is turned into "0" so that URLs, file folders and preference keys all use the
		// same id; the final copy below is what the listeners capture.
		if("appMULTI".equals(ev))
			ev = "0";
		
		final String idEvento = ev;
		
		final EditText usr = (EditText)view.findViewById(R.id.dati_user);
		final EditText pass = (EditText)view.findViewById(R.id.dati_pass);
		final EditText nome = (EditText) view.findViewById(R.id.dati_ins_nome);
		final EditText cognome = (EditText) view.findViewById(R.id.dati_ins_cognome);
		final EditText mailIns = (EditText) view.findViewById(R.id.dati_ins_mail);
		final EditText passIns = (EditText) view.findViewById(R.id.dati_ins_password);
		final EditText passRip = (EditText) view.findViewById(R.id.dati_rip_password);
		final LinearLayout loginLayout = (LinearLayout) view.findViewById(R.id.login_view);
		
			Button saveButton = (Button)view.findViewById(R.id.dati_salva);
			if(saveButton != null)
			saveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A visible login section means the user logs in with the usr/pass fields;
					// otherwise a new participant is registered from the insert fields. In both
					// branches the user sections are removed as soon as the call returns.
					if(loginLayout.getVisibility() == View.VISIBLE){
						
						LoginActivity.faiLogin(getActivity(), idEvento, sonoInMulti, null, usr.getText().toString(),
								pass.getText().toString(), null, getActivity().getResources().getString(R.string.login_error), riapriContainer, dopoLog);
						
					}else{
						
						onSalvaPartecipanteClick(nome, cognome, mailIns, passIns, passRip);
						
					}
					dp.eliminaSezioniPerUtente();
				}
			});
		
			Button logout = (Button)view.findViewById(R.id.dati_logout);
			if(logout != null){
				
				// The logout click action is only attached when the propagaUtenti flag is false
				// and the event id is neither "0" nor "appMULTI"; otherwise the button does
				// nothing when tapped.
				boolean propaga = prefs.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false);
				if(!propaga){
					if(!(idEvento.equals("0") || idEvento.equals("appMULTI")))
					logout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							AlertDialog.Builder smallBuilder = new AlertDialog.Builder(getActivity());
								
								DialogInterface.OnClickListener listenerOK = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										//testo quello creato in strings
										SharedPreferences.Editor editor = prefs.edit();
										// Credential, email and state keys are removed only for
										// this event, but the CONTATTATI key carries no event
										// suffix, so it is cleared for all events. commit writes
										// synchronously, so the values are gone before the
										// pre-login screen starts.
										editor.remove(getActivity().getResources().getString(R.string.username_salvato)+idEvento);
										editor.remove(getActivity().getResources().getString(R.string.password_salvata)+idEvento);
										editor.remove("com.pellaTia.apptc20.EMAIL"+idEvento);
										editor.remove("com.pellaTia.apptc20.CONTATTATI");
										editor.remove("com.pellaTia.apptc20.STATO_DISP"+idEvento);
										editor.remove("com.pellaTia.apptc20.D_CONFRONTO"+idEvento);
										editor.commit();
										new GestoreSottoscrizioni(getActivity()).registraIdPush(idEvento, null);
										//Cancello i messaggi in memoria
										GestoreMessaggi.getNewInstance(getActivity()).pulisci();
										//Cancello sul telefono i messaggi
										File dir = new File(getActivity().getFilesDir().getAbsolutePath()+File.separator+idEvento);
										File[] files = dir.listFiles();
										if(files != null){
											for(File f : files){
												if(f.getName().startsWith("messaggi")){
													f.delete();
												}
											}
										}
										CentraleNotificheDatiCambiati.getInstance(getActivity()).setEmail("");
										dp.eliminaSezioniPerUtente();
										Intent intent = new Intent (getActivity(),PreLoginActivity.class);
										getActivity().startActivity(intent);
									}
								};
								smallBuilder.setMessage(R.string.logout)
								.setPositiveButton("OK", listenerOK)
								.setNegativeButton(getActivity().getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
				                           public void onClick(DialogInterface dialog, int which) {
				                           }
				               });
								smallBuilder.show();
						}
					});
				}
			}
			
		final Button aggiunta = (Button)view.findViewById(R.id.dati_aggiungi);
		if(aggiunta != null){
			// The email is read once, when the listeners are set up, with "NO_LOGIN" when none is
			// saved, so a login made afterwards is not seen until the view is rebuilt.
			final String mail = prefs.getString("com.pellaTia.apptc20.EMAIL"+idEvento, "NO_LOGIN");
			aggiunta.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder smallBuilder = new AlertDialog.Builder(getActivity());
					// The AlertDialog is created here only to borrow its LayoutInflater for the
					// access-code view; the builder then shows a separate dialog.
					AlertDialog dialogo = smallBuilder.create();
					final View smallView = dialogo.getLayoutInflater().inflate(R.layout.insert_accesscode_dialog, null);
					smallBuilder.setView(smallView);
					smallBuilder.setTitle(getActivity().getResources().getString(R.string.ins_accesscode))
					.setNeutralButton("Conferma", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							EditText accesscode = (EditText) smallView.findViewById(R.id.campo_accesscode);
							// The reply is saved as accesscode_aggiunto.xml in the event's folder,
							// and doWithFile reads the type attribute of its action element: any
							// value other than "error" counts as success and reopens the data view
							// through ContainerActivity.
							HttpToFileTask<ContainerActivity> task = new HttpToFileTask<ContainerActivity>(getActivity().getFilesDir().getAbsolutePath()+File.separator+idEvento,"accesscode_aggiunto.xml", getActivity(), false){
								@Override
								protected void doWithFile(File file) throws Exception {
									if(file != null){
										WauXMLDomParser w = new WauXMLDomParser(new FileInputStream(file));
										String result = w.getDirectChildAttribute("action", "type").getTextContent();
										if(!result.equals("error")){
											dp.eliminaSezioniPerUtente();
											((ContainerActivity) (context)).onDatiPressed(riapriContainer);
										}else{
											Toast.makeText(context, "Accesscode non disponibile", Toast.LENGTH_SHORT).show();
										}
									}
								}
							};
							// sonoInMulti is always false in this fragment, so the last argument
							// is the event id rather than the package name.
							task.execute(UtentiUrlGetter.getAggiungiAccesscodeUrl(getActivity(), sonoInMulti, mail, accesscode.getText().toString(), sonoInMulti? getActivity().getPackageName():idEvento));
						}
					});
					
					smallBuilder.show();
				}
			});
		}
		
	}
	
	public void onSalvaPartecipanteClick(EditText nome, EditText cognome, EditText mail, EditText password, EditText ripPasword) {
		// The save goes ahead only when the password check returns a non-null string and all
		// mandatory fields are filled; the email field doubles as the username.
		String passwordString = dp.checkPassword(password, ripPasword);
		if(passwordString != null && dp.checkObbligatori()){
			String username =  mail.getText().toString();
			String url = dp.createUrlSavePerson(nome, cognome, passwordString, username);
			(new DatiPersonali.DatiPersonaliConnectionTask(getActivity(), username, passwordString, sonoInMulti, riapriContainer, dopoLog){
				@Override
				protected void finalize() {}
			}).execute(url);
		}
	}
}
