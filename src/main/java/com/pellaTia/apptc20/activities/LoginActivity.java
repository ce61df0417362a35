package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;

/**
 * The login screen of the current event (or of the app), and the login itself used by the
 * personal-data dialogs.
 */
public class LoginActivity extends Activity {

	private String idEvento;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_schermata);
		idEvento = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", "");
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		findViewById(R.id.login_entra).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProgressDialog attesa = ProgressDialog.show(LoginActivity.this, null, null, true);
				faiLogin(LoginActivity.this, idEvento, "0".equals(idEvento), attesa,
						((EditText) findViewById(R.id.login_user)).getText().toString(),
						((EditText) findViewById(R.id.login_pass)).getText().toString(),
						LoginActivity.this, getString(R.string.login_error), true, null);
			}
		});
	}

	/**
	 * Logs user in on the server (login.do). On success the reply is kept as
	 * files/<idEvento>/dati_utente.xml, the credentials and the e-mail are saved for idEvento, the
	 * push token is registered with the e-mail, dopoLog.riuscito() runs and, with riapriContainer,
	 * the event (or the app home) opens again; daChiudere, if given, closes. On failure
	 * errorMessage is shown and dopoLog.fallito() runs. attesa, if given, is dismissed at the end.
	 */
	public static void faiLogin(final Context context, final String idEvento, final Boolean sonoInMulti,
			final ProgressDialog attesa, final String user, final String pass, final Activity daChiudere,
			final String errorMessage, final Boolean riapriContainer, final DopoLoginInterface dopoLog) {
		final boolean multi = Boolean.TRUE.equals(sonoInMulti);
		String url = context.getResources().getString(R.string.indirizzo) + "login.do?fun=getOne"
				+ "&_USERNAME=" + Uri.encode(user) + "&_PASSWORD=" + Uri.encode(pass) + "&"
				+ (multi ? "_V_ID_ANDROID=" + Uri.encode(context.getPackageName()) : "_ID_EVENTO=" + Uri.encode(idEvento));
		new HttpToFileTask(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, "dati_utente.xml", context, false) {
			@Override
			protected void doWithFile(File file) throws Exception {
				String email = null;
				if (file != null) {
					try {
						// a known user comes back as one item, a refusal as <action type="error"/>
						WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(file));
						Node item = parser.getDirectChild("item");
						if (item != null) {
							Node mail = parser.getChildWithName(item, "_EMAIL");
							email = (mail != null && !"".equals(mail.getTextContent())) ? mail.getTextContent() : user;
						}
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
					if (email == null) {
						file.delete();
					}
				}
				if (attesa != null && attesa.isShowing()) {
					attesa.dismiss();
				}
				if (email == null) {
					Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
					if (dopoLog != null) {
						dopoLog.fallito();
					}
					return;
				}
				SharedPreferences.Editor editor = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit();
				editor.putString(context.getResources().getString(R.string.username_salvato) + idEvento, user);
				editor.putString(context.getResources().getString(R.string.password_salvata) + idEvento, pass);
				editor.putString("com.pellaTia.apptc20.EMAIL" + idEvento, email);
				editor.commit();
				CentraleNotificheDatiCambiati.getInstance(context).setEmail(email);
				new GestoreSottoscrizioni(context).registraIdPush(idEvento, email);
				if (dopoLog != null) {
					dopoLog.riuscito();
				}
				if (Boolean.TRUE.equals(riapriContainer) && context instanceof Activity) {
					// the menus are read again with the user's e-mail
					Intent intent = new Intent();
					if (multi) {
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					} else {
						intent.putExtra("eventoInMulti", ((Activity) context).getIntent().getBooleanExtra("eventoInMulti", false));
					}
					PreLoginActivity.apri((Activity) context, multi ? "appMULTI" : idEvento, intent, -1);
				}
				if (daChiudere != null) {
					daChiudere.finish();
				}
			}
		}.execute(new String[] { url });
	}
}
