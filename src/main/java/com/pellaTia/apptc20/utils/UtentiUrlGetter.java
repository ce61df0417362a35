package com.pellaTia.apptc20.utils;

import android.content.Context;

import com.pellaTia.apptc20.commons.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Urls of the requests about users: registration, groups, access codes and the permission to
 * read the acts. The last parameter is the package name in multi-event mode, otherwise the event
 * id.
 */
public class UtentiUrlGetter {

	/**
	 * extra is not sent. aggiunta is appended as it is ("&c_<id>=<value>" for each extra field).
	 */
	public static String getRegistraUtenteUrl(Context context, boolean sonoInMulti, String nome, String cognome,
			String username, String password, String extra, String pkgOrIdEvento, String aggiunta) {
		return context.getResources().getString(R.string.indirizzo) + "partecipanti.do?fun=upd&!nativeeditor_status=inserted"
				+ "&_NOME=" + codifica(nome)
				+ "&_COGNOME=" + codifica(cognome)
				+ "&_EMAIL=" + codifica(username)
				+ "&_PASSWORD=" + codifica(password)
				+ "&" + parametroApp(sonoInMulti, pkgOrIdEvento) + aggiunta;
	}

	public static String getGruppiPerPartecipanteUrl(Context context, boolean sonoInMulti, String mail, String pkgOrIdEvento) {
		return context.getResources().getString(R.string.indirizzo) + "gruppi.do?fun=getAll&sprq=FROMAPP"
				+ "&_EMAIL=" + codifica(mail)
				+ "&" + parametroApp(sonoInMulti, pkgOrIdEvento);
	}

	public static String getAggiungiAccesscodeUrl(Context context, boolean sonoInMulti, String mail, String accesscode, String pkgOrIdEvento) {
		return context.getResources().getString(R.string.indirizzo) + "accesscode.do?fun=upd&!nativeeditor_status=inserted"
				+ "&_EMAIL=" + codifica(mail)
				+ "&_ACCESSCODE=" + codifica(accesscode)
				+ "&" + parametroApp(sonoInMulti, pkgOrIdEvento);
	}

	/**
	 * The reply holds one item per permission; none means no access.
	 */
	public static String getPermessoAtti(Context context, String idEvento, String mail) {
		return context.getResources().getString(R.string.indirizzo) + "permessiatti.do?fun=getAll"
				+ "&_ID_EVENTO=" + codifica(idEvento)
				+ "&_EMAIL=" + codifica(mail);
	}

	private static String parametroApp(boolean sonoInMulti, String pkgOrIdEvento) {
		return (sonoInMulti ? "_V_ID_ANDROID=" : "_ID_EVENTO=") + codifica(pkgOrIdEvento);
	}

	private static String codifica(String valore) {
		try {
			return URLEncoder.encode(valore, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available.
			throw new IllegalStateException(e);
		}
	}
}
