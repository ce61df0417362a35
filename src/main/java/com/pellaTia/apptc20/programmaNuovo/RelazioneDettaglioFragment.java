/*
 * Shows the detail screen of one talk from an event programme and the actions it offers. onCreate
 * reads the event id, e-mail and main colour from shared preferences, and later steps use them for
 * queries and keys. redrawView loads the talk and its session from TCDBHelper and fills a header
 * with date, time range, room, tags, speakers and the main speaker's photo. It also sets up links
 * for online proceedings, abstract and questions. The proceedings and abstract links go through
 * contenutiClick, which checks permission over HTTP before opening mostraAtto or mostraAbstract,
 * or asks for login or an access code. A Handler re-checks every five minutes whether questions
 * may be sent; redrawView and onResume start it and onPause stops it.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.ViewRelazioniPersoneBean;
import com.pellaTia.apptc20.beans.ViewRelazioniTagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.AlertDialogBuilder;
import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;

/**
 * Implements DopoLoginInterface so the login dialog can call riuscito or fallito afterwards, and
 * SezioneCambiataListener so data-change notifications redraw the screen while it is resumed.
 */
public class RelazioneDettaglioFragment extends BasicFragment implements DopoLoginInterface,SezioneCambiataListener {
	/**
	 * The host activity, cast in onAttach; new fragments for a session or a person are opened
	 * through its onFragmentItemSelected.
	 */
	protected OnRowSelectedListener mCallback;
	/** DateFormat per l'ora */
	private DateFormat timeFormat;
	/** DateFormat per la data */
	private DateFormat dateFormat;


	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, subtracted from the session start and added to its end to
	 * widen the window in which questions are accepted.
	 */
	static final long HALF_HOUR_IN_MILLIS = 30 * 60 * 1000;
	/**
	 * Dati ID_RELAZIONE
	 */
	private String idRelazione;

	/** id evento */
	private String idEvento;

	/** Mail utente */
	private String mail;

	/**
	 * Talk loaded lazily by getRelazione; onSezioneCambiata sets it back to null so the next call
	 * queries the database again.
	 */
	private RelazioniBean relazione;

	/**
	 * Question dialog stored by apriDomanda; its cancel button dismisses it.
	 */
	private AlertDialog dialog;

	/** Progress Dialog */
	private ProgressDialog pDial;

	/**
	 * Created only when the talk allows discussion, so both stay null otherwise, which onResume
	 * and onPause check before using them.
	 */
	private Handler sessioneAttivaHandler;
	private Runnable sessioneAttivaRunnable;

	/** Formato per il parsing delle date */
	private SimpleDateFormat parseFormat;
	private SharedPreferences prefs;
	/**
	 * Main colour of the event, used for link texts, the active question button and the header
	 * details background.
	 */
	private int coloreTesti;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A failed cast is rethrown with a readable message, so the fragment cannot attach to an
		// activity that cannot open its child screens.
		try {
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// The id from the arguments is taken only if none is set yet.
		if (idRelazione == null) {
			idRelazione = (String) args.get("idRelazione");
		}
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Activity.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// When the stored event id is "appMULTI", the suffix "0" is used for every key and query,
		// so the e-mail is then read from "com.pellaTia.apptc20.EMAIL0".
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		// "NO_LOGIN" marks a user without login; the question button and contenutiClick test for
		// this exact string.
		mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN");
		// Looks up the colour for this event first, then the "appMULTI" colour, then 0.
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt(
				"com.pellaTia.apptc20.PRINCIPALEappMULTI", 0));
		timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
		dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
		// Dates in the database are strings in this pattern; they are parsed with it and shown in
		// the device's locale date and time formats.
		parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.relazione_nuova_dettaglio, container, false);
		// The header is inflated without a parent; redrawView adds it to intestazione_container
		// once it is filled.
		LinearLayout intestazione = (LinearLayout) inflater.inflate(R.layout.relazione_intestazione, null, false);
		redrawView(view, intestazione);
		return view;
	}
	
	/**
	 * Fills the header from the database and the arguments; if the talk is not found, it pops the
	 * back stack instead.
	 */
	private void redrawView(View view, LinearLayout intestazione){
		LinearLayout intestazioneContainer = (LinearLayout) view.findViewById(R.id.intestazione_container);
		TextView tvSessione = (TextView) intestazione.findViewById(R.id.titolo_sessione_prec);
		RelazioniBean relazione = getRelazione();
		SessioniBean sessione = new SessioniBean();
		sessione.set_ID_EVENTO(idEvento);
		// If the session query returns no rows, the bean built here with only the two ids is kept
		// and its empty fields are shown.
		sessione.set_ID_SESSIONE(relazione != null ? relazione.get_ID_SESSIONE() : null);
		ArrayList<BeanInterface> listaSessione = TCDBHelper.getInstance(
				getActivity()).getDatas(sessione);
		if (listaSessione != null && listaSessione.size() > 0) {
			sessione = (SessioniBean) listaSessione.get(0);
		}
		if (sessione != null && relazione != null) {
			// A title passed in the arguments wins over the stored one; Html.fromHtml turns it
			// into plain text without markup or entities.
			String titolo = getArguments().getString("titolo_sessione");
			if (titolo == null || "".equals(titolo)) {
				titolo = sessione.get_TITOLO();
			}
			titolo = Html.fromHtml(titolo).toString();
			tvSessione.setText(titolo);
			final SessioniBean bean = sessione;
			// Tapping the session title opens the session detail through the host activity.
			tvSessione.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SessioneDettaglioFragment newFrag = new SessioneDettaglioFragment();
					Bundle args = new Bundle();
					args.putString("sessione", bean.get_ID_SESSIONE());
					newFrag.setArguments(args);
					mCallback.onFragmentItemSelected(newFrag, getId(), null);
				}
			});
			((TextView) intestazione.findViewById(R.id.sessione_titolo))
			.setText(ProgrammaNuovoSessioniAdapter.formatString(relazione.get_TITOLO()));
			String data;
			try {
				// A date that cannot be parsed is passed to handleException and the date field is
				// left as it was.
				data = dateFormat.format(parseFormat.parse(relazione.get_D_ORA_RELAZIONE()));
				((TextView) intestazione.findViewById(R.id.relazione_data))
				.setText(ProgrammaNuovoSessioniAdapter.formatString(data));
			} catch (ParseException e1) {
				ContainerActivity.handleException(e1);
			}
			// Overwrites the date shown above with the "data" argument; a ParseException anywhere
			// in this block also skips the time range.
			try {
				String dRel = dateFormat.format(parseFormat
						.parse(getArguments().getString("data")));
				String dInizio = timeFormat.format(parseFormat
						.parse(relazione.get_D_ORA_RELAZIONE()));
				String dFine = timeFormat.format(parseFormat
						.parse(relazione.get_D_ORA_FINE_REL()));
				((TextView) intestazione.findViewById(R.id.relazione_data))
				.setText(ProgrammaNuovoSessioniAdapter.formatString(dRel));
				// In a 24-hour locale, a start of 14:30 and an end of 15:00 give the text
				// "14:30-15:00".
				if (dInizio != null) {
					dInizio += dFine != null ? ("-" + dFine) : "";
				} else {
					dInizio = dFine;
				}
				((TextView) intestazione.findViewById(R.id.relazione_orario))
				.setText(ProgrammaNuovoSessioniAdapter.formatString(dInizio));
			} catch (ParseException e1) {
				ContainerActivity.handleException(e1);
			}
			((TextView) intestazione.findViewById(R.id.relazione_sala))
			.setText(ProgrammaNuovoSessioniAdapter.formatString(getArguments().getString("sala", " ")));

			ViewRelazioniTagBean rel = new ViewRelazioniTagBean();
			rel.set_ID_EVENTO(idEvento);
			rel.set_ID_RELAZIONE(idRelazione);
			ArrayList<BeanInterface> listTag = TCDBHelper.getInstance(getActivity())
					.getDatas(rel);
			LinearLayout tagLayout = (LinearLayout) intestazione
					.findViewById(R.id.tag_container);
			// The container is cleared first so that a redraw does not append the tags a second
			// time.
			tagLayout.removeAllViews();
			for (BeanInterface b : listTag) {
				ViewRelazioniTagBean tagDetail = (ViewRelazioniTagBean) b;
				TextView tv = new TextView(getActivity());
				tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources()
						.getDimension(R.dimen.testo_piccolo));
				tv.setText(ProgrammaNuovoSessioniAdapter.formatString(tagDetail.get_V_DESCRIZIONE()));
				int bColor;
				// Tags without a readable colour use white. Text is black on bright backgrounds and
				// white on dark ones.
				if (tagDetail.get_V_COLORE() != null) {
					// coloreTag is given white as its fallback, so a colour value it cannot read
					// also ends up white.
					bColor = SessioneDettaglioAdapter.coloreTag(tagDetail.get_V_COLORE(), Color.WHITE);
				} else {
					bColor = Color.WHITE;
				}
				int tColor = SessioneDettaglioAdapter.isBright(bColor) ? Color.BLACK : Color.WHITE;
				tv.setBackgroundColor(bColor);
				tv.setTextColor(tColor);
				tagLayout.addView(tv);
			}
			ViewRelazioniPersoneBean relPers = new ViewRelazioniPersoneBean();
			relPers.set_ID_RELAZIONE(idRelazione);
			relPers.set_ID_EVENTO(idEvento);
			ArrayList<BeanInterface> listaPersone = TCDBHelper.getInstance(getActivity())
					.getDatas(relPers);
			LinearLayout persLayout = (LinearLayout) intestazione
					.findViewById(R.id.persone_sessione);
			final ImageView img = (ImageView) intestazione.findViewById(R.id.rel_foto);
			// Cleared so that a redraw does not repeat the speakers.
			persLayout.removeAllViews();
			for (BeanInterface p : listaPersone) {
				ViewRelazioniPersoneBean persDetail = (ViewRelazioniPersoneBean) p;
				// Only the main speaker, matched by person id, gets a photo lookup, and only if a
				// photo URL is set.
				if (persDetail.get_ID_PERSONA().equals(relazione.get_V_MAIN_SPEAKER())) {
					String s = persDetail.get_V_URL_FOTO() == null ? "" : persDetail.get_V_URL_FOTO();
					if (!"".equals(s)) {
						String nome = "img_" + persDetail.get_ID_PERSONA();
						// Local photo path is <files dir>/<event id>/PROGRAMMA/img_<person id>;
						// FileFinder is given this path and the URL, and a null result hides the
						// image.
						String path = getActivity().getFilesDir().getAbsolutePath() + File.separator
								+ idEvento + File.separator + "PROGRAMMA" + File.separator + nome;

						new FileFinder(getActivity()) {
							@Override
							protected void onPostExecute(File result) {
								super.onPostExecute(result);
								if (result != null) {
									Bitmap myBitmap = BitmapFactory.decodeFile(result
											.getAbsolutePath());
									img.setVisibility(View.VISIBLE);
									img.setImageBitmap(myBitmap);
								} else {
									img.setVisibility(View.GONE);
								}
							}
						}.execute(new String[] { path, s });
					}
				}
				String testo = persDetail.getDescrizioneEstesa();
				TextView tvPers = new TextView(getActivity());
				tvPers.setText(ProgrammaNuovoSessioniAdapter.formatString(testo));
				// The tag carries the person id that apriPersona reads back on click.
				tvPers.setTag(persDetail.get_ID_PERSONA());
				tvPers.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources()
						.getDimension(R.dimen.testo_piccolo));
				tvPers.setTextColor(getResources().getColor(R.color.neretto));
				// Speakers whose F_MAIN_SPEAKER is "1" are shown in bold.
				if ("1".equals(persDetail.get_F_MAIN_SPEAKER())) {
					tvPers.setTypeface(null, Typeface.BOLD);
				} else {
					tvPers.setTypeface(null, Typeface.NORMAL);
				}
				tvPers.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						apriPersona(v);
					}
				});
				persLayout.addView(tvPers);
			}
			LinearLayout riga = (LinearLayout) intestazione.findViewById(R.id.relazione_details);
			// The details row takes the event colour, and its text is black or white by the
			// brightness of that colour.
			int bColor = coloreTesti;
			riga.setBackgroundColor(bColor);
			for (int i = 0; i < riga.getChildCount(); i++) {
				View v = riga.getChildAt(i);
				// getClass().equals matches plain TextView only, so children of TextView
				// subclasses keep their own text colour.
				if (v.getClass().equals(TextView.class)) {
					int tColor = SessioneDettaglioAdapter.isBright(bColor) ? Color.BLACK : Color.WHITE;
					((TextView) v).setTextColor(tColor);
				}
			}
			// Adding a view that already has a parent throws; the exception goes to
			// handleException, so a redraw with an attached header does not crash.
			try {
				intestazioneContainer.addView(intestazione);
			} catch (Exception e1) {
				ContainerActivity.handleException(e1);
			}
			// The proceedings link is shown only for a non-empty URL; its click goes through the
			// permission check in contenutiClick.
			if (relazione.get_URL_ATTIONLINE() != null
					&& !"".equals(relazione.get_URL_ATTIONLINE())) {
				view.findViewById(R.id.atto).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.atto)).setTextColor(coloreTesti);
				view.findViewById(R.id.atto)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.w("RELAZIONE", "click su attoonline");
						contenutiClick("AttoOnline");
					}
				});
			} else {
				view.findViewById(R.id.atto).setVisibility(View.GONE);
			}
			if (relazione.get_URL_ABSTRACT() != null
					&& !"".equals(relazione.get_URL_ABSTRACT())) {
				view.findViewById(R.id.abstr).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.abstr)).setTextColor(coloreTesti);
				String vedi = getString(R.string.visualizza_abstract);
				// The link text is the resource string followed by the "testoAbstract" argument,
				// or by "abstract" when it is missing.
				String abstr = getArguments().getString("testoAbstract", "abstract");
				((TextView) view.findViewById(R.id.abstr)).setText(vedi + " " + abstr);
				view.findViewById(R.id.abstr)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.w("RELAZIONE", "click su abstract");
						contenutiClick("Abstract");
					}
				});
			} else {
				view.findViewById(R.id.abstr).setVisibility(View.GONE);
			}
			// Questions are offered only when the talk's discussion flag is "1".
			if (relazione.get_F_DISCUSSIONE() != null
					&& "1".equals(relazione.get_F_DISCUSSIONE())) {
				final TextView domanda = (TextView) view.findViewById(R.id.domanda);
				domanda.setVisibility(View.VISIBLE);
				Date ora = null;
				try {
					// For a session from 14:00 to 15:00, questions are enabled from 13:30 to
					// 15:30.
					ora = parseFormat.parse(sessione.get_D_ORA_FINE());
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				// A missing or unparseable time leaves its bound null, which the runnable checks.
				final Date oraFine = ora != null ? new Date(ora.getTime() + HALF_HOUR_IN_MILLIS) : null;
				// Cleared so that a failed start parse does not reuse the end time.
				ora = null;
				try {
					ora = parseFormat.parse(sessione.get_D_ORA_INIZIO());
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				final Date oraInizio = ora != null ? new Date(
						ora.getTime() - HALF_HOUR_IN_MILLIS) : null;

				sessioneAttivaHandler = new Handler();
				// Has three states: after the window it greys the button, removes the listener and
				// stops; inside it activates the button; before it, or with no bounds, it greys
				// the button. The last two re-check every 300,000 ms.
				sessioneAttivaRunnable = new Runnable() {
					@Override
					public void run() {
						Date currentDate = Calendar.getInstance().getTime();
						if (oraFine != null && oraFine.before(currentDate)) {
							domanda.setTextColor(getActivity().getResources().getColor(R.color.grigione));
							domanda.setOnClickListener(null);
							// Removes any pending post and schedules none, so checks stop until
							// onResume posts the runnable again.
							sessioneAttivaHandler.removeCallbacks(sessioneAttivaRunnable);
						} else if (oraInizio != null && oraInizio.before(currentDate)) {
							domanda.setTextColor(coloreTesti);
							domanda.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									// With no login and the event's registration flag set, the
									// user is offered registration first. This fragment is passed
									// to the login dialog so that riuscito can open the question
									// afterwards.
									if ("NO_LOGIN".equals(mail) && 
											prefs.getBoolean("com.pellaTia.apptc20.F_REG_DIS" + idEvento,false)){
										Builder b = new AlertDialog.Builder(getActivity());
										b.setTitle(R.string.log_poni_domanda);
										b.setPositiveButton(getActivity().getResources().getString(R.string.registrati), new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (dialog != null)
													dialog.cancel();
												Boolean riapriContainer = false;
												AlertDialog dialog1 = new AlertDialogBuilder(getActivity(), false, null, riapriContainer,RelazioneDettaglioFragment.this).create();
												dialog1.getWindow().setSoftInputMode(
														WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
												dialog1.show();
											}
										});
										b.setNegativeButton(getActivity().getResources().getString(R.string.annulla),new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (dialog != null)
													dialog.cancel();
											}
										});
										b.create().show();
									} else {
										apriDomanda();
									}
								}
							});
							// 5 minuti
							sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 5 * 60 * 1000);
						} else {
							domanda.setTextColor(getActivity().getResources().getColor(R.color.grigione));
							// 5 minuti
							sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 5 * 60 * 1000);

						}

					}
				};

				// The first check is posted with a 1 ms delay, so it runs on a later turn of the
				// main loop rather than inside redrawView.
				sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 1);

				((TextView) view.findViewById(R.id.domanda)).setTextColor(coloreTesti);

			} else {
				// Without discussion the question button is hidden and no handler is created.
				view.findViewById(R.id.domanda).setVisibility(View.GONE);
			}
		} else {
			// Reached when no talk row is found; the screen removes itself from the back stack.
			getActivity().getFragmentManager().popBackStack();
		}
	}

	/**
	 * Opens the person detail for the id stored in the clicked view's tag, passing on the "tag1"
	 * argument.
	 */
	private void apriPersona(View v) {
		String idPersona = (String) v.getTag();
		DettaglioPersonaFragment newFrag = new DettaglioPersonaFragment();
		Bundle args = new Bundle();
		args.putString("tag1", getArguments().getString("tag1"));
		args.putString("idPersona", idPersona);
		newFrag.setArguments(args);
		mCallback.onFragmentItemSelected(newFrag, getId(), null);
	}

	/**
	 * Resumes the question checks five minutes after resuming, and registers for data-change
	 * notifications until onPause.
	 */
	public void onResume() {
		super.onResume();
		if (sessioneAttivaHandler != null && sessioneAttivaRunnable != null) {
			sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 5 * 60 * 1000);
		}
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);

	};

	/**
	 * removeCallbacks cancels every pending post of the runnable; also unregisters the listener
	 * and closes a visible progress dialog.
	 */
	public void onPause() {
		super.onPause();
		if (sessioneAttivaHandler != null && sessioneAttivaRunnable != null) {
			sessioneAttivaHandler.removeCallbacks(sessioneAttivaRunnable);
		}
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
		if (pDial != null && pDial.isShowing()) {
			pDial.dismiss();

		}
	};

	/**
	 * The query bean is a local that hides the field only inside the block; the field is set only
	 * when a row is found, so a missing talk returns null and is queried again on every call.
	 */
	private RelazioniBean getRelazione() {
		if (relazione == null) {
			Bundle args = getArguments();
			if (idRelazione == null) {
				idRelazione = args.getString("idRelazione");
			}
			RelazioniBean relazione = new RelazioniBean();
			relazione.set_ID_EVENTO(idEvento);
			relazione.set_ID_RELAZIONE(idRelazione);
			ArrayList<BeanInterface> list = TCDBHelper.getInstance(getActivity()).getDatas(
					relazione);
			if (list != null && list.size() > 0) {
				this.relazione = (RelazioniBean) list.get(0);
			}
		}
		return relazione;
	}

	/**
	 * Asks for a question in a text box and sends it to the server with the event id, the talk id
	 * and the user's e-mail.
	 */
	private void apriDomanda() {
		final String idRelazione = getArguments().getString("idRelazione");
		EditText tv = new EditText(getActivity());
		tv.setMinHeight(200);
		tv.setGravity(Gravity.START);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.hadomanda).setView(tv)
		.setPositiveButton(getActivity().getResources().getString(R.string.send_button), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String id  = idRelazione;
				// Only the part before "#" is sent as _ID_RELAZIONE_OLD, so "123#4" becomes "123".
				if (id.contains("#")) {
					id = id.split("#")[0];
				}
				// Every value is escaped with Uri.encode, so spaces and symbols in the question
				// text do not break the query string.
				String url = getActivity().getResources().getString(R.string.indirizzo)
						+ "domandediscussione.do?fun=upd&!nativeeditor_status=inserted&sprq=CARTACEO"
						+ "&_ID_EVENTO=" + Uri.encode(idEvento)
						+ "&_ID_RELAZIONE_OLD=" + Uri.encode(id)
						+ "&_EMAIL=" + Uri.encode(mail)
						+ "&_TESTO=" + Uri.encode(tv.getText().toString());
				new HttpConnectionTask<String>(getActivity()) {
					@Override
					protected String processResponse(
							HttpResponse response) {
						String textContent;
						try {
							// The server reply is the text of its "message" element; any parsing
							// error is mapped to "0".
							textContent = new WauXMLDomParser(
									response.getEntity().getContent())
							.getDirectChild("message")
							.getTextContent();
						} catch (Exception e) {
							e.printStackTrace();
							textContent = "0";
						}
						return textContent;
					}

					protected void onPostExecute(String result) {
						// "0" or null shows a failure toast; any other text is the server's
						// message and is shown as it is.
						if (result == null || result.equals("0")) {
							Toast.makeText(context, "Invio Fallito", Toast.LENGTH_SHORT)
							.show();
						} else {
							Toast.makeText(context, result, Toast.LENGTH_SHORT)
							.show();
						}
						super.onPostExecute(result);
					};
				}.execute(new String[] { url });
				// The dialog is closed right after the request starts, without waiting for the
				// answer.
				if (dialog != null)
					dialog.cancel();
			}
		});
		builder.setNeutralButton(getActivity().getResources().getString(R.string.annulla),  new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				dialog.dismiss();
			}
		});
		dialog = builder.create();
		builder.show();
	}

	/**
	 * Checks permission for the proceedings or the abstract, then either opens the content or asks
	 * for login or an access code.
	 */
	private void contenutiClick(final String tipoContenuto) {
		// A new progress dialog is created only if none is showing, so repeated taps do not stack
		// dialogs. mostraAtto, a refused access and onPause dismiss it.
		if (pDial == null || !pDial.isShowing()) {
			pDial = new ProgressDialog(getActivity());
			pDial.setIndeterminate(true);
			pDial.show();
		}
		new HttpConnectionTask<Integer>(getActivity()) {
			@Override
			protected Integer processResponse(org.apache.http.HttpResponse response) {
				Integer integer;
				try {
					WauXMLDomParser parser = new WauXMLDomParser(response.getEntity().getContent());
					// Permission is read as the number of items in the reply; a reply that cannot
					// be read counts as 0.
					integer = parser.getItemsLength();
				} catch (Exception e) {
					ContainerActivity.handleException(e);
					integer = 0;
				}
				return integer;
			};
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// Zero items means access is refused: users without login are told to log in, and
				// logged-in users are asked for an access code.
				if (result != null && result == 0) {
					pDial.dismiss();
					if (mail.equals("NO_LOGIN")) {
						mostraDialogNoLogin();
					} else {
						mostraDialogInsertAccesscode(tipoContenuto);
					}
				} else {
					// Logs an analytics event with the event id as category, ATTO or ABSTRACT as
					// action, and the "idRelazioneOld" argument as label.
					String cat = idEvento;
					String action ;
					if("AttoOnline".equals(tipoContenuto)){
						action = "ATTO";
					} else {
						action = "ABSTRACT";
					}
					String idRelazione = getArguments().getString("idRelazioneOld");
					try {
						// Analytics errors are caught, so the content still opens when tracking
						// fails.
						GoogleAnalyticsApp analytics = (GoogleAnalyticsApp) getActivity().getApplication();
						Tracker t = analytics.getTracker(
								GoogleAnalyticsApp.TrackerName.APP_TRACKER);
						t.send(new HitBuilders.EventBuilder()
						.setCategory(cat)
						.setAction(action)
						.setLabel(idRelazione)
						.setValue(1)
						.build());
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
					Log.w("RELAZIONE","posso accedere");
					if("AttoOnline".equals(tipoContenuto)){
						mostraAtto();
					} else if ("Abstract".equals(tipoContenuto)){
						mostraAbstract();
					}
					
				}
			}
		}.execute(new String[] {UtentiUrlGetter.getPermessoAtti(getActivity(), idEvento, mail)});
	}

	/**
	 * Tells a user without login that login is needed to open the content; OK only closes the
	 * dialog.
	 */
	private void mostraDialogNoLogin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_nologin_accesso_atti)
		.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Sends the entered access code and, if the server accepts it, runs the permission check again
	 * for the same content.
	 */
	private void mostraDialogInsertAccesscode(final String tipoContenuto) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.insert_accesscode);
		final EditText input = new EditText(getActivity());
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		builder.setView(input);
		builder.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String accesscode = input.getText().toString();
				new HttpToFileTask(getActivity().getFilesDir().getAbsolutePath() + File.separator + idEvento, "accesscode_aggiunto.xml", getActivity(), false) {

					@Override
					protected void doWithFile(File file) throws Exception {
						if (file != null) {
							// Any "type" attribute of the "action" element other than "error"
							// counts as success and starts contenutiClick again, which rechecks
							// access.
							if (!new WauXMLDomParser(new FileInputStream(file)).getDirectChildAttribute("action", "type").getTextContent().equals("error")){
								contenutiClick(tipoContenuto);
							} else {
								Toast.makeText(context, "Accesscode non disponibile", Toast.LENGTH_SHORT).show();
							}
						}
					}
					
				}.execute(new String[] {UtentiUrlGetter.getAggiungiAccesscodeUrl(getActivity(), false, mail, accesscode, idEvento)});
				
				// The input dialog closes at once; the result arrives later as a toast or as the
				// opened content.
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Downloads the abstract PDF and opens it in an external viewer.
	 */
	private void mostraAbstract() {
		final String abstractPath = getRelazione().get_URL_ABSTRACT();
		Log.w("RELAZIONE","Indirizzo abstract: " + abstractPath);
		// The file goes to <external cache dir>/<event id>/abstract_<talk id>.pdf.
		new HttpToFileTask(getActivity().getExternalCacheDir().getAbsolutePath() + File.separator + idEvento, "abstract_" + idRelazione + ".pdf", getActivity(), false) {

			@Override
			protected void doWithFile(File file) throws Exception {
				if (file != null) {
					Uri path = Uri.fromFile(file);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(path, "application/pdf");
					// A device with no PDF viewer raises ActivityNotFoundException, which is shown
					// as a toast.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getActivity(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getActivity(), "Error in downloading PDF", Toast.LENGTH_SHORT).show();
				}

			}
			@Override
			protected void processException(Exception e) {
				// Download errors give the same toast as a missing file.
				super.processException(e);
				Toast.makeText(getActivity(), "Error in downloading PDF", Toast.LENGTH_SHORT).show();
			}
		}.execute(new String[] {Html.fromHtml(abstractPath).toString()});


	}

	/**
	 * Opens AttoCartaceoActivity with the proceedings URLs, the title and the main speaker's
	 * details, then closes the progress dialog.
	 */
	private void mostraAtto() {
		Intent intent = new Intent(getActivity(), AttoCartaceoActivity.class);
		String idRelatore = relazione.get_V_MAIN_SPEAKER();
		PersoneBean relatore = new PersoneBean();
		relatore.set_ID_EVENTO(idEvento);
		relatore.set_ID_PERSONA(idRelatore);
		ArrayList<BeanInterface> lista = TCDBHelper.getInstance(getActivity())
				.getDatas(relatore);
		// Without a matching row the bean built with only the two ids is kept, so relatore is
		// never null and the extras are always added.
		if (lista != null && lista.size() > 0) {
			relatore = (PersoneBean) lista.get(0);				
		}

		if (relatore != null){
			String relatoreString =	relatore.getDescrizione();
			String nome = "img_" + relatore.get_ID_PERSONA();
			// The photo path given to the proceedings screen is <files dir>/<event id>/img_<person
			// id>.
			String pathFoto = this.getActivity().getFilesDir()
					.getAbsolutePath()
					+ File.separator + idEvento + File.separator + nome;
			intent.putExtra("relatore", relatoreString);
			intent.putExtra("pathFotoRel", pathFoto);
			intent.putExtra("urlFotoRel", relatore.get_URL_FOTO());
		}
		String titolo = relazione.get_TITOLO();
		String urlBase = relazione.get_URL_ATTIONLINE();
		String urlTakes = relazione.getURLTakesAttoOnline();
		String urlMp3 = relazione.getURLMp3AttoOnline();
		intent.putExtra("urlBase", urlBase);
		intent.putExtra("urlTakes", urlTakes);
		intent.putExtra("device", getActivity().getResources().getString(R.string.deviceName));
		intent.putExtra("mp3", urlMp3);
		intent.putExtra("titolo", titolo);
		startActivity(intent);
		if (pDial != null && pDial.isShowing()){
			pDial.dismiss();
		}
	}
	
	@Override
	public void fallito() {
		
	}

	@Override
	public void riuscito() {
		// The login has just stored the e-mail that the question is sent with.
		mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN");
		apriDomanda();
		
	}

	@Override
	public void onSezioneCambiata(TipoSezione tipo) {
		if (tipo == TipoSezione.PROGRAMMA_CARTACEO) {
			// Views are touched, so the work is posted to the UI thread.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					View v = getView();
					// Clearing the cached talk makes redrawView load it again from the updated
					// database.
					relazione = null;
					if (v != null) {
						LinearLayout l = (LinearLayout) v.findViewById(R.id.tag_layout);
						redrawView(v, l);	
					} else {
						// Without a view there is nothing to redraw, so the screen is removed from
						// the back stack.
						getActivity().getFragmentManager().popBackStack();
					}
				}
			});
		}

	}
}
