package com.pellaTia.apptc20.touchimage;

import android.view.MotionEvent;

/**
 * Segue fino a maxDita dita: per ognuna la posizione attuale e quella dell'evento precedente, in
 * pixel della vista. Quando cambia il numero di dita premute le posizioni precedenti sono
 * azzerate sulle attuali, cosi' il primo spostamento dopo non fa salti.
 */
public class TouchHelper {

	private final Vettore2D[] posizioni;
	private final Vettore2D[] precedenti;
	private int ditaPremute = 0;

	/** Le posizioni restano in pixel: densita' non le cambia. */
	public TouchHelper(int maxDita, float densita) {
		posizioni = new Vettore2D[maxDita];
		precedenti = new Vettore2D[maxDita];
		for (int i = 0; i < maxDita; i++) {
			posizioni[i] = new Vettore2D(0, 0);
			precedenti[i] = new Vettore2D(0, 0);
		}
	}

	public void processaEvento(MotionEvent evento) {
		int azione = evento.getActionMasked();
		for (int i = 0; i < posizioni.length; i++)
			precedenti[i].set(posizioni[i].getX(), posizioni[i].getY());
		int dita = 0;
		for (int i = 0; i < evento.getPointerCount() && dita < posizioni.length; i++) {
			// il dito che si alza non conta piu'
			if (azione == MotionEvent.ACTION_POINTER_UP && i == evento.getActionIndex())
				continue;
			posizioni[dita++].set(evento.getX(i), evento.getY(i));
		}
		if (azione == MotionEvent.ACTION_UP || azione == MotionEvent.ACTION_CANCEL)
			dita = 0;
		if (dita != ditaPremute || azione == MotionEvent.ACTION_DOWN) {
			for (int i = 0; i < posizioni.length; i++)
				precedenti[i].set(posizioni[i].getX(), posizioni[i].getY());
		}
		ditaPremute = dita;
	}

	public int getDitaPremute() {
		return ditaPremute;
	}

	public Vettore2D getPosizione(int dito) {
		return posizioni[dito];
	}

	public Vettore2D getPosizionePrecedente(int dito) {
		return precedenti[dito];
	}

	/** Spostamento del dito dall'evento precedente. */
	public Vettore2D deltaMovimento(int dito) {
		return Vettore2D.sottrai(posizioni[dito], precedenti[dito]);
	}
}
