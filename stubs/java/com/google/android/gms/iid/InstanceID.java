// Stand-in for Google Play services Instance ID (not served by any registry), written from the
// app's callers: the token is a random UUID made once per install and kept in SharedPreferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private static final String PREFS = "com.google.android.gms.iid";
	private static final String TOKEN = "token";

	private final Context context;

	private InstanceID(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		synchronized (InstanceID.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String token = prefs.getString(TOKEN, null);
			if (token == null) {
				token = UUID.randomUUID().toString();
				prefs.edit().putString(TOKEN, token).commit();
			}
			return token;
		}
	}
}
