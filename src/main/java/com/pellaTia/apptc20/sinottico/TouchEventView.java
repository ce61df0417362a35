package com.pellaTia.apptc20.sinottico;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.pellaTia.apptc20.programmaNuovo.ProgrammaNuovoSessioniAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Griglia del sinottico: una colonna per sala (nomi nella riga in alto, fissa) e le ore del giorno
 * nella colonna a sinistra (fissa); ogni sessione e' un riquadro nella colonna della sua sala, tra
 * l'ora di inizio e quella di fine. Il trascinamento scorre la griglia, un tocco su un riquadro
 * chiama OnSessioneClick con l'id della sessione. Gli orari arrivano nel formato ora del
 * dispositivo e sono riletti con lo stesso formato.
 */
public class TouchEventView extends View {

	public interface OnSessioneClick {
		void onSessioneClick(String idSessione);
	}

	private static final int ID = 0, TITOLO = 1, INIZIO = 2, FINE = 3, SALA = 4, COLORI_TAG = 6;

	private ArrayList<String> sale = new ArrayList<String>();
	private ArrayList<String[]> sessioni = new ArrayList<String[]>();
	private int minutoInizio = 0; // minuti dalla mezzanotte, arrotondati all'ora
	private int minutoFine = 60;
	private boolean datiSetted = false;
	private int coloreSfondo = Color.WHITE;
	private int coloreTesti = Color.BLACK;
	private OnSessioneClick onSessioneClick;

	private float spostX = 0, spostY = 0;
	private final float intestazione, colonnaOre, larghezzaSala, pxMinuto, margine;
	private final DateFormat timeFormat;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestureDetector;

	public TouchEventView(Context context) {
		this(context, null);
	}

	public TouchEventView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TouchEventView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float d = getResources().getDisplayMetrics().density;
		intestazione = 40 * d;
		colonnaOre = 56 * d;
		larghezzaSala = 130 * d;
		pxMinuto = 2 * d;
		margine = 3 * d;
		textPaint.setTextSize(12 * d);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				getParent().requestDisallowInterceptTouchEvent(true);
				scorri(distanceX, distanceY);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				String id = idSessioneIn(e.getX(), e.getY());
				if (id != null && onSessioneClick != null)
					onSessioneClick.onSessioneClick(id);
				return true;
			}
		});
	}

	public void setColori(int sfondo, int testi) {
		coloreSfondo = sfondo;
		coloreTesti = testi;
		invalidate();
	}

	public void setOnSessioneClick(OnSessioneClick listener) {
		onSessioneClick = listener;
	}

	public boolean isDatiSetted() {
		return datiSetted;
	}

	/** Liste nulle valgono vuote; orari non leggibili lasciano una griglia di un'ora dalle 0. */
	public void setDati(ArrayList<String> nomiSale, String oraMin, String oraMax, ArrayList<String[]> sessioniGiorno) {
		sale = nomiSale != null ? nomiSale : new ArrayList<String>();
		sessioni = sessioniGiorno != null ? sessioniGiorno : new ArrayList<String[]>();
		int inizio = minuti(oraMin);
		int fine = minuti(oraMax);
		minutoInizio = inizio < 0 ? 0 : inizio / 60 * 60;
		minutoFine = Math.max(minutoInizio + 60, fine < 0 ? 0 : (fine + 59) / 60 * 60);
		datiSetted = true;
		spostX = 0;
		spostY = 0;
		invalidate();
	}

	/** Minuti dalla mezzanotte dell'orario nel formato del dispositivo, -1 se non leggibile. */
	private int minuti(String ora) {
		if (ora == null || ora.length() == 0)
			return -1;
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(timeFormat.parse(ora));
			return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		} catch (ParseException e) {
			return -1;
		}
	}

	/** Riquadro della sessione in coordinate della griglia (senza scorrimento), null se non collocabile. */
	private RectF riquadro(String[] s) {
		int colonna = sale.indexOf(s[SALA]);
		int inizio = minuti(s[INIZIO]);
		int fine = minuti(s[FINE]);
		if (colonna < 0 || inizio < 0)
			return null;
		fine = Math.max(fine, inizio + 15);
		float x = colonnaOre + colonna * larghezzaSala;
		return new RectF(x + margine, yMinuto(inizio) + margine, x + larghezzaSala - margine, yMinuto(fine) - margine);
	}

	private float yMinuto(int minuto) {
		return intestazione + (minuto - minutoInizio) * pxMinuto;
	}

	/** Id della sessione sotto il punto (x, y) della vista, null se li' non c'e' una sessione. */
	public String idSessioneIn(float x, float y) {
		if (x < colonnaOre || y < intestazione)
			return null;
		for (int i = sessioni.size() - 1; i >= 0; i--) {
			RectF r = riquadro(sessioni.get(i));
			if (r != null && r.contains(x + spostX, y + spostY))
				return sessioni.get(i)[ID];
		}
		return null;
	}

	private void scorri(float dx, float dy) {
		float maxX = Math.max(0, colonnaOre + sale.size() * larghezzaSala - getWidth());
		float maxY = Math.max(0, yMinuto(minutoFine) - getHeight());
		spostX = Math.max(0, Math.min(maxX, spostX + dx));
		spostY = Math.max(0, Math.min(maxY, spostY + dy));
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(coloreSfondo);
		int w = getWidth(), h = getHeight();
		float fineGriglia = colonnaOre + sale.size() * larghezzaSala;
		// righe delle ore e sessioni, scorrono in entrambe le direzioni
		canvas.save();
		canvas.clipRect(colonnaOre, intestazione, w, h);
		canvas.translate(-spostX, -spostY);
		paint.setColor(coloreTesti);
		paint.setAlpha(60);
		for (int m = minutoInizio; m <= minutoFine; m += 60)
			canvas.drawLine(colonnaOre, yMinuto(m), fineGriglia, yMinuto(m), paint);
		for (int i = 0; i <= sale.size(); i++)
			canvas.drawLine(colonnaOre + i * larghezzaSala, intestazione, colonnaOre + i * larghezzaSala, yMinuto(minutoFine), paint);
		for (String[] s : sessioni)
			disegnaSessione(canvas, s);
		canvas.restore();
		// intestazione con i nomi delle sale, scorre solo in orizzontale
		canvas.save();
		canvas.clipRect(colonnaOre, 0, w, intestazione);
		canvas.translate(-spostX, 0);
		for (int i = 0; i < sale.size(); i++)
			disegnaTesto(canvas, sale.get(i), colonnaOre + i * larghezzaSala, 0, larghezzaSala, intestazione, coloreTesti);
		canvas.restore();
		// colonna delle ore, scorre solo in verticale
		canvas.save();
		canvas.clipRect(0, intestazione, colonnaOre, h);
		canvas.translate(0, -spostY);
		Calendar c = Calendar.getInstance();
		for (int m = minutoInizio; m < minutoFine; m += 60) {
			c.set(Calendar.HOUR_OF_DAY, m / 60);
			c.set(Calendar.MINUTE, 0);
			disegnaTesto(canvas, timeFormat.format(c.getTime()), 0, yMinuto(m), colonnaOre, intestazione / 2, coloreTesti);
		}
		canvas.restore();
		paint.setColor(coloreTesti);
		canvas.drawLine(0, intestazione, w, intestazione, paint);
		canvas.drawLine(colonnaOre, 0, colonnaOre, h, paint);
	}

	private void disegnaSessione(Canvas canvas, String[] s) {
		RectF r = riquadro(s);
		if (r == null)
			return;
		paint.setColor(coloreTesti);
		canvas.drawRect(r, paint);
		// una striscia a sinistra per ogni colore dei tag
		float striscia = margine * 1.5f;
		float x = r.left;
		if (s[COLORI_TAG] != null && s[COLORI_TAG].length() > 0) {
			for (String colore : s[COLORI_TAG].split(",")) {
				try {
					paint.setColor(Color.parseColor(colore.trim()));
				} catch (IllegalArgumentException e) {
					continue;
				}
				canvas.drawRect(x, r.top, x + striscia, r.bottom, paint);
				x += striscia;
			}
		}
		disegnaTesto(canvas, ProgrammaNuovoSessioniAdapter.formatString(s[TITOLO]), x, r.top, r.right - x, r.height(), coloreSfondo);
	}

	/** Testo a capo nel rettangolo dato, tagliato ai suoi bordi. */
	private void disegnaTesto(Canvas canvas, String testo, float x, float y, float larghezza, float altezza, int colore) {
		if (testo == null || larghezza <= 2 * margine)
			return;
		textPaint.setColor(colore);
		StaticLayout layout = StaticLayout.Builder.obtain(testo, 0, testo.length(), textPaint, (int) (larghezza - 2 * margine))
				.setAlignment(Layout.Alignment.ALIGN_CENTER).build();
		canvas.save();
		canvas.clipRect(x, y, x + larghezza, y + altezza);
		canvas.translate(x + margine, y + Math.max(margine, (altezza - layout.getHeight()) / 2));
		layout.draw(canvas);
		canvas.restore();
	}
}

