/*
 * Stores the device's GCM token in a private SharedPreferences file named after this class and
 * asks InstanceID for a token only when none is stored. The same file and key are written by
 * GcmIDListenerService, so a refreshed token replaces the cached one. registraIdPush gets the
 * token through getIdPush and sends it to the server's androidtoken.do endpoint with
 * HttpInsertTask. In the multi-event case it also reads the EVENTI file and sends one more request
 * per event id found there. Without a Context, getIdPush returns an empty string and
 * registraIdPush does nothing after its first log line.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpInsertTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Classe per la gestione delle iscrizioni utente alle notifiche push.
 */
public class GestoreSottoscrizioni {

	/**
	 * Null only after the no-argument constructor, and every method checks it before use.
	 */
	private Context mContext;

	/**
	 * Preference key shared with GcmIDListenerService, which writes a refreshed token under it.
	 */
	public static final String ID_PUSH_KEY = "ID_PUSH_KEY";

    private static final String DEFAULT_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Sender id used only when getIdPush has to fetch a token. setSenderId changes it for later
     * fetches, but a cached token is returned unchanged.
     */
    private String mSenderId;
	
	public GestoreSottoscrizioni() {
		super();
		mContext=null;
        mSenderId=DEFAULT_SENDER_ID;
	}

	public GestoreSottoscrizioni(Context context) {
		super();
		mContext=context;
        mSenderId=context.getResources().getString(R.string.project_number);
	}

    public void setSenderId(String value){
        mSenderId=value;
    }

	public String getIdPush() {
		String resultIdPush="";
		if (mContext!=null){
			SharedPreferences prefs = mContext.getSharedPreferences(
					GestoreSottoscrizioni.class.getName(), Context.MODE_PRIVATE);
			
			// An empty value means no token is cached yet, which triggers a fetch.
			resultIdPush = prefs.getString(ID_PUSH_KEY, "");
			if (resultIdPush.isEmpty()) {
			  	  try {
					InstanceID instanceID = InstanceID.getInstance(mContext);
					resultIdPush = instanceID.getToken(mSenderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

					Editor editor = prefs.edit();
					editor.putString(ID_PUSH_KEY, resultIdPush);
					// commit writes synchronously, so the token is saved before the method
					// returns.
					editor.commit();

			  	  } catch (IOException e) {
					// The result stays "" and nothing is stored, so the next call tries the fetch
					// again.
					Log.e(GestoreSottoscrizioni.class.getName(), e.getMessage(), e);

			  	  }
			    }

			
			Log.i(GestoreSottoscrizioni.class.getName(), "Il mio id push e' " + resultIdPush);
	    }
		return resultIdPush;
	}
	
	/**
	 * Sends the token and mail to the server for idEvento. For event "0" or "appMULTI" it also
	 * sends one request per event listed in EVENTI. Every request runs asynchronously and its
	 * reply is only logged.
	 */
	public void registraIdPush(String idEvento, String mail) {
		Log.i("USERNAME", "registra id_push email = " + mail);
		if (mContext!=null) {
            // A null mail becomes "", so the URL never contains the word null.
            if (mail==null) {
                mail="";
            }
            final String mailF=mail;
			// The token may be "" if the fetch failed, and the requests are still sent with an
			// empty _TOKEN.
			final String idPush = getIdPush();
			// idEvento must be non-null. Both "appMULTI" and "0" are sent as event 0.
			if (idEvento.equals("appMULTI") || idEvento.equals("0")) {
                idEvento="0";
                // registra l'id push anche per ogni evento presente nel file EVENTI
                new FileFinder(mContext) {
                    @Override
                    protected void onPostExecute(File file) {
                        super.onPostExecute(file);
                        if (file!=null) {
                            try {
                                SharedPreferences prefs = GestoreSottoscrizioni.this.mContext.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);

                                // Defaults to false. Each per-event request then sends
                                // _EMAIL=NO_LOGIN instead of the user's mail.
                                boolean propaga=prefs.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false);
                                // Collects the _ID_EVENTO values of the item elements. For
                                // example, items 12 and 15 give two requests, with _ID_EVENTO=12
                                // and _ID_EVENTO=15.
                                ArrayList<String> idEventi = new WauXMLDomParser(new FileInputStream(file)).getAllChildsWithNameTagValue("item", "_ID_EVENTO");
                                for (String id:idEventi) {
                                    new HttpInsertTask(GestoreSottoscrizioni.this.mContext) {

                                        @Override
                                        public void checkRisultato(String risultato) {
                                            Log.i(GestoreSottoscrizioni.class.getName(), "Inserimtenyo idPush =" + risultato);
                                        }
                                    }.execute(new String[]{GestoreSottoscrizioni.this.mContext.getResources().getString(R.string.indirizzo) +
                                            "androidtoken.do?fun=upd" +
                                            "&_ID_EVENTO=" + id +
                                            "&_TOKEN=" + idPush
                                            + "&_EMAIL=" + ((propaga)?mailF:"NO_LOGIN") +
                                            "&_ID_ANDROID=" +
                                            GestoreSottoscrizioni.this.mContext.getApplicationContext().getPackageName() +
                                            "&_V_SIGLA="+Locale.getDefault().getISO3Language().toUpperCase() +
                                            "&!nativeeditor_status=inserted&IdDevice=" + Settings.Secure.getString(GestoreSottoscrizioni.this.mContext.getContentResolver(), Settings.Secure.ANDROID_ID)});

                                }
                            } catch (FileNotFoundException e) {
                                // Read and parse errors are only printed, and the main
                                // registration below is sent anyway.
                                e.printStackTrace();
                            } catch (ParserConfigurationException e) {
                                e.printStackTrace();
                            } catch (SAXException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }


                        }
                    }
                }.execute(new String[]{"EVENTI"});

			}

			// Always sent for the given or normalized event with the real mail. _V_SIGLA is the
			// default locale's ISO3 language in upper case, so Italian gives ITA. IdDevice is the
			// device's Settings.Secure ANDROID_ID.
			new HttpInsertTask(mContext) {

                @Override
                public void checkRisultato(String risultato) {
                    Log.i(GestoreSottoscrizioni.class.getName(), "Inserimtento idPush =" + risultato);
                }
            }.execute(new String[]{mContext.getResources().getString(R.string.indirizzo) +
                    "androidtoken.do?fun=upd"+
                            "&_ID_EVENTO=" + idEvento+
                            "&_TOKEN=" + idPush
                            + "&_EMAIL=" + mail +
                            "&_ID_ANDROID=" +
                            mContext.getApplicationContext().getPackageName() +
                            "&_V_SIGLA="+Locale.getDefault().getISO3Language().toUpperCase() +
                            "&!nativeeditor_status=inserted" + "&IdDevice=" + Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID)});
			
		}
	}


}
