package com.pellaTia.apptc20.touchimage;

/**
 * Vettore a due dimensioni (float) usato per posizioni e spostamenti delle dita.
 */
public class Vettore2D {

	private float x;
	private float y;

	public Vettore2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/** Somma sul posto: questo vettore diventa this + v. */
	public void aggiungi(Vettore2D v) {
		x += v.x;
		y += v.y;
	}

	/** Nuovo vettore a - b. */
	public static Vettore2D sottrai(Vettore2D a, Vettore2D b) {
		return new Vettore2D(a.x - b.x, a.y - b.y);
	}

	public float getLength() {
		return (float) Math.sqrt(x * x + y * y);
	}
}
