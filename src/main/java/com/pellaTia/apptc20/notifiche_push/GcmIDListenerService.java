package com.pellaTia.apptc20.notifiche_push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.pellaTia.apptc20.commons.R;

import java.io.IOException;

/**
 * Servizio utilizzato per aggiornare l'id di registrazione al servizio GCM per l'invio delle notifiche
 * push.
 */
public class GcmIDListenerService extends InstanceIDListenerService {
    
    /**
     * Called when the instance ID token changes. It fetches a token for the sender in
     * R.string.project_number, stores it under ID_PUSH_KEY, then registers it with the server.
     */
    @Override
    public void onTokenRefresh() {  
  	  Log.i("PUSH", "on Token");
	  InstanceID instanceID = InstanceID.getInstance(getApplicationContext());

	  // This is the same preferences file where GestoreSottoscrizioni keeps ID_PUSH_KEY, so both
	  // share one stored token.
	  SharedPreferences prefs = getApplicationContext().getSharedPreferences(GestoreSottoscrizioni.class.getName(), Context.MODE_PRIVATE);
	  try {
		  String idPush = instanceID.getToken(getApplicationContext().getResources().getString(R.string.project_number), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
		  // Stored first, so the registration below sends the new token.
		  Editor editor = prefs.edit();
		  editor.putString(GestoreSottoscrizioni.ID_PUSH_KEY, idPush);
		  editor.commit();
		  GestoreSottoscrizioni gestore = new GestoreSottoscrizioni(getApplicationContext());
		  // The event and its e-mail are in the app's preferences.
		  SharedPreferences prefsApp = getApplicationContext().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		  String idEvento = prefsApp.getString("com.pellaTia.apptc20.ID_EVENTO" , "");
		  
				  // l'app multi-evento si registra con id evento "0"
				  if (idEvento.equals("appMULTI")) {
					  idEvento = "0";
				  }
				  // The mail key ends with the event id, e.g. event 0 reads
				  // com.pellaTia.apptc20.EMAIL0. A missing key gives an empty mail.
				  String mail = prefsApp.getString("com.pellaTia.apptc20.EMAIL" + idEvento , "");
		  gestore.registraIdPush(idEvento, mail);		  
	  } catch (IOException e) {
		  // On IOException the new token is neither stored nor registered.
		  e.printStackTrace();
	  }
	  
    }
}
