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
     * R.string.project_number, registers it with the server, then stores it under ID_PUSH_KEY.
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
		  GestoreSottoscrizioni gestore = new GestoreSottoscrizioni(getApplicationContext());
		  String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO" , "");
		  
				  // l'app multi-evento si registra con id evento "0"
				  if (idEvento.equals("appMULTI")) {
					  idEvento = "0";
				  }
				  // The mail key ends with the event id, e.g. event 0 reads
				  // com.pellaTia.apptc20.EMAIL0. A missing key gives an empty mail.
				  String mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento , "");
		  gestore.registraIdPush(idEvento, mail);		  
		  
		  Editor editor = prefs.edit();
		  editor.putString(GestoreSottoscrizioni.ID_PUSH_KEY, idPush);
		  editor.commit();
	  } catch (IOException e) {
		  // On IOException the new token is neither stored nor saved under ID_PUSH_KEY.
		  e.printStackTrace();
	  }
	  
    }
}
