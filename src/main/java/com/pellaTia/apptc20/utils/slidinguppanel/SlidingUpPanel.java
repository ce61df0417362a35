package com.pellaTia.apptc20.utils.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Contenitore con due figli: il contenuto principale e, sopra di esso in basso, il pannello. Da
 * chiuso (COLLAPSED) del pannello si vede solo la striscia in alto, alta quanto il suo primo figlio
 * (56 dp se non c'e'); da aperto (EXPANDED o ANCHORED) tutto il pannello; HIDDEN lo toglie. Si
 * parte aperti. Un tocco sulla striscia apre o chiude, un trascinamento sposta il pannello.
 * canChangePosition(false) blocca sia il tocco sia setPanelState.
 */
public class SlidingUpPanel extends ViewGroup {

	public enum PanelState {
		EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING
	}

	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);

		void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
	}

	private final ArrayList<PanelSlideListener> listeners = new ArrayList<PanelSlideListener>();
	private PanelState stato = PanelState.EXPANDED;
	private float offset = 1f; // 0 chiuso, 1 aperto
	private boolean puoCambiare = true;
	private boolean primoLayout = true;
	private View scrollableView;
	private int altezzaStriscia;
	private final int touchSlop;
	// trascinamento in corso
	private float yIniziale;
	private float offsetIniziale;
	private boolean toccoSulPannello;
	private boolean trascinando;

	public SlidingUpPanel(Context context) {
		this(context, null);
	}

	public SlidingUpPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingUpPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		altezzaStriscia = (int) (56 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void addPanelSlideListener(PanelSlideListener listener) {
		listeners.add(listener);
	}

	public PanelState getPanelState() {
		return stato;
	}

	public void setScrollableView(View view) {
		scrollableView = view;
	}

	public void canChangePosition(boolean puoCambiare) {
		this.puoCambiare = puoCambiare;
	}

	/** Sposta il pannello; non fa nulla se bloccato, gia' in quello stato o durante un trascinamento. */
	public void setPanelState(PanelState nuovo) {
		if (!puoCambiare || nuovo == stato || nuovo == PanelState.DRAGGING || stato == PanelState.DRAGGING)
			return;
		vaiA(nuovo);
	}

	/** Cambia solo lo stato, avvisando i listener, senza spostare il pannello. */
	public void setPanelStateInternal(PanelState nuovo) {
		if (nuovo == stato)
			return;
		PanelState precedente = stato;
		stato = nuovo;
		for (PanelSlideListener l : new ArrayList<PanelSlideListener>(listeners))
			l.onPanelStateChanged(getChildAt(1), precedente, nuovo);
	}

	private void vaiA(PanelState nuovo) {
		offset = (nuovo == PanelState.EXPANDED || nuovo == PanelState.ANCHORED) ? 1f : 0f;
		setPanelStateInternal(nuovo);
		avvisaSlide();
		requestLayout();
	}

	private void avvisaSlide() {
		for (PanelSlideListener l : new ArrayList<PanelSlideListener>(listeners))
			l.onPanelSlide(getChildAt(1), offset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		View pannello = getChildAt(1);
		int lp = pannello.getLayoutParams().height;
		int hSpec = lp == LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
				: lp == LayoutParams.WRAP_CONTENT ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST)
				: MeasureSpec.makeMeasureSpec(Math.min(lp, h), MeasureSpec.EXACTLY);
		pannello.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hSpec);
		// la striscia resta quella dell'ultima misura valida (il primo figlio puo' essere GONE da aperto)
		if (pannello instanceof ViewGroup && ((ViewGroup) pannello).getChildCount() > 0) {
			View striscia = ((ViewGroup) pannello).getChildAt(0);
			if (striscia.getVisibility() != GONE && striscia.getMeasuredHeight() > 0)
				altezzaStriscia = striscia.getMeasuredHeight();
		}
		int hContenuto = stato == PanelState.HIDDEN ? h : Math.max(0, h - altezzaStriscia);
		getChildAt(0).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(hContenuto, MeasureSpec.EXACTLY));
	}

	private int topChiuso() {
		return getHeight() - altezzaStriscia;
	}

	private int topAperto() {
		return getHeight() - getChildAt(1).getMeasuredHeight();
	}

	private int topPannello() {
		if (stato == PanelState.HIDDEN)
			return getHeight();
		return (int) (topChiuso() - offset * (topChiuso() - topAperto()));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View contenuto = getChildAt(0);
		contenuto.layout(0, 0, contenuto.getMeasuredWidth(), contenuto.getMeasuredHeight());
		View pannello = getChildAt(1);
		int top = topPannello();
		pannello.layout(0, top, pannello.getMeasuredWidth(), top + pannello.getMeasuredHeight());
		if (primoLayout) {
			primoLayout = false;
			post(new Runnable() {
				@Override
				public void run() {
					avvisaSlide();
				}
			});
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!puoCambiare || stato == PanelState.HIDDEN)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			yIniziale = ev.getY();
			offsetIniziale = offset;
			toccoSulPannello = yIniziale >= topPannello();
			trascinando = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - yIniziale;
			if (!toccoSulPannello || Math.abs(dy) < touchSlop)
				return false;
			// verso il basso solo se la vista scorrevole e' gia' in cima
			boolean scorreAncora = scrollableView != null && scrollableView.canScrollVertically(-1);
			if ((dy > 0 && offset > 0 && !scorreAncora) || (dy < 0 && offset < 1)) {
				trascinando = true;
				setPanelStateInternal(PanelState.DRAGGING);
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!puoCambiare || stato == PanelState.HIDDEN)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			yIniziale = ev.getY();
			offsetIniziale = offset;
			trascinando = false;
			// si tiene il gesto solo se parte dalla striscia in alto del pannello
			toccoSulPannello = yIniziale >= topPannello() && yIniziale < topPannello() + altezzaStriscia;
			return toccoSulPannello;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - yIniziale;
			if (!trascinando && Math.abs(dy) >= touchSlop) {
				trascinando = true;
				setPanelStateInternal(PanelState.DRAGGING);
			}
			if (trascinando) {
				float corsa = Math.max(1, topChiuso() - topAperto());
				offset = Math.max(0f, Math.min(1f, offsetIniziale - dy / corsa));
				avvisaSlide();
				requestLayout();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (trascinando) {
				trascinando = false;
				vaiA(offset >= 0.5f ? PanelState.EXPANDED : PanelState.COLLAPSED);
			} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
				vaiA(stato == PanelState.COLLAPSED ? PanelState.EXPANDED : PanelState.COLLAPSED);
			}
			return true;
		default:
			return true;
		}
	}
}
