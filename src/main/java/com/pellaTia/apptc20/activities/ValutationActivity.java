/*
 * Rates a session on screen: onCreate adds a label and a five-star RatingBar for each criterion
 * and keeps the bars in voti. The send button calls invia, which turns bar i and idCriteri entry i
 * into one insertion URL each and hands them all to a single HttpInsertTask. The button stays
 * disabled from the tap until a reply arrives, and it is enabled again only when the outcome is a
 * failure.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpInsertTask;
import com.pellaTia.apptc20.commons.R;

import java.util.ArrayList;

/**
 * Rates a session: one RatingBar per criterion given in the extras (criteri, idCriteri, in the
 * same order), sent as one request per criterion.
 */
public class ValutationActivity extends Activity {

	/**
	 * Read by the same index as voti, so it must list the criteria in the same order and have at
	 * least as many entries as there are bars.
	 */
	private ArrayList<String> idCriteri;
	private final ArrayList<RatingBar> voti = new ArrayList<RatingBar>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.valutazione_sessione);
		Bundle extras = getIntent().getExtras();
		if (getActionBar() != null && extras.getString("titolo") != null) {
			getActionBar().setTitle(Html.fromHtml(extras.getString("titolo")));
		}
		ArrayList<String> criteri = extras.getStringArrayList("criteri");
		idCriteri = extras.getStringArrayList("idCriteri");
		LinearLayout contenitore = (LinearLayout) findViewById(R.id.valutazione_criteri);
		for (String criterio : criteri) {
			TextView tv = new TextView(this);
			tv.setText(Html.fromHtml(criterio));
			contenitore.addView(tv);
			RatingBar rb = new RatingBar(this);
			// Whole stars only, so the (int) cast in invia sends a value from 0 to 5, and a bar
			// left untouched sends 0.
			rb.setNumStars(5);
			rb.setStepSize(1);
			rb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			contenitore.addView(rb);
			voti.add(rb);
		}
		findViewById(R.id.valutazione_invia).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				invia(getIntent().getStringExtra("idSessione"));
			}
		});
	}

	private void invia(String idSessione) {
		SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// LoginActivity makes the same mapping and saves the e-mail under "0" when the app, rather
		// than an event, is current.
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		// When no e-mail is saved for this event, the rating goes out under "NO_LOGIN".
		String mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN");
		String[] urls = new String[voti.size()];
		for (int i = 0; i < urls.length; i++) {
			urls[i] = getString(R.string.indirizzo) + "valutazioni.do?fun=upd&!nativeeditor_status=inserted"
					+ "&_ID_SESSIONE=" + Uri.encode(idSessione) + "&_ID_EVENTO=" + Uri.encode(idEvento)
					+ "&_EMAIL=" + Uri.encode(mail) + "&_ID_CRITERIO=" + Uri.encode(idCriteri.get(i))
					+ "&_VOTO=" + (int) voti.get(i).getRating();
		}
		new HttpInsertTask(this) {
			@Override
			public void checkRisultato(String risultato) {
				// the last reply stands for all: a failed request stops the ones after it
				if (risultato != null && !"error".equals(risultato)) {
					Toast.makeText(ValutationActivity.this, R.string.valutazione_inviata, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(ValutationActivity.this, R.string.valutazione_errore, Toast.LENGTH_SHORT).show();
					findViewById(R.id.valutazione_invia).setEnabled(true);
				}
			}
		}.execute(urls);
	}
}
