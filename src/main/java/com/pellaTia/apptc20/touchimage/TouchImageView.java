/*
 * Draws a bitmap that can be panned with one finger and zoomed with two, with an optional marker
 * pin and a text balloon over a chosen bitmap point. onTouch passes each MotionEvent to
 * TouchHelper, updates the shared position and scale fields, and invalidates. onDraw rebuilds the
 * matrix from those fields on every pass. It also stores the pin's screen point and the balloon
 * rectangle, which the next onTouch uses for hit testing, so taps are matched against where things
 * were last drawn.
 */
package com.pellaTia.apptc20.touchimage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pellaTia.apptc20.commons.R;

@SuppressLint("ClickableViewAccessibility")
public class TouchImageView extends View implements View.OnTouchListener {
    
    /**
     * Callback for taps near the pin or inside the balloon; both methods receive the pin's screen
     * coordinates, not the touch point.
     */
    public interface OnMarkerClick {
	public void onMarkerClick(float x, float y);
	
	public void onBalloonClick(float x, float y);
    }
    
    /**
     * Tap tolerance: it is multiplied by density for the pin test but used as raw pixels for the
     * balloon margin.
     */
    private static float DELTA_MARCATORE=20;

    private String mDescrizioneMarcatore=null;
    private boolean balloonOpen=false;
    
    private Matrix mTrasformazione;
    private Paint mPaint;
    private Paint mPaintInfo;
    
    private Vettore2D mPosizione;
    private float mScale;
    private TouchHelper mTouchHelper;
    private Bitmap mBitmap;

    private float[] mMarcatore; // Punto del documento dove e' segnato il marcatore
    /**
     * Screen-space result of mapping mMarcatore through the current matrix; it stays (0,0) until a
     * draw with a marker has run.
     */
    private float[] mMarcatoreDest; // Punto del documento dove e' segnato il marcatore trasformato
    private Bitmap mBitmapMarcatore;

    private final float mDensity;

    private OnMarkerClick mOnMarkerClick;
    private Rect mTempRect;
    private Rect mRectInfo;
  
    private Bitmap mBitmapbaloon;
    private Bitmap mBitmapInfo;
    private int coloreTesto;

    @SuppressLint("ClickableViewAccessibility")
    public TouchImageView(Context context, AttributeSet setAttributi) {
	super(context, setAttributi);
	mTrasformazione = new Matrix();
	mPaint = new Paint();
	mPaintInfo = new Paint();
	mDensity = getContext().getResources().getDisplayMetrics().density;
	mPaint.setTextSize(20 * mDensity);
	mBitmap = null;
	mTouchHelper = new TouchHelper(2, mDensity);
	mMarcatoreDest = new float[2];
	mBitmapMarcatore = BitmapFactory.decodeResource(getResources(), R.drawable.plan_marker);
	mOnMarkerClick = null;
	mTempRect = new Rect();
	mRectInfo = new Rect();
	mBitmapbaloon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bal2x);
	mBitmapInfo = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_info);
	
	// The text colour comes from a per-event preference key, with "appMULTI" mapped to "0". If
	// that key is absent, the multi-event key is tried, then the platform dark background colour.
	SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	String idEvento=prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
	if("appMULTI".equals(idEvento)){
		idEvento="0";
	}
	coloreTesto= prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", context.getResources().getColor(android.R.color.background_dark)));

	// Must run before any draw or touch, since both dereference mPosizione.
	reset();
	setOnTouchListener(this);
    }

    public void reset() {
	mScale = 1;
	// A position of (0,0) counts as unset, so the next draw recentres it on the bitmap.
	mPosizione = new Vettore2D(0, 0);
	invalidate();
    }

    public void setBitmap(Bitmap value) {
	mBitmap = value;
	// Scale goes back to 1 but the pan position is kept.
	mScale = 1;
	invalidate();
    }

    public Bitmap getBitmap() {
	return mBitmap;
    }

    public void setMarcatore(float x, float y) {
	mMarcatore=new float[2];
	mMarcatore[0] = x;
	mMarcatore[1] = y;
	invalidate();
    }
    
    /**
     * Does not invalidate; it only decides whether the next touch tests the balloon rectangle.
     */
    public void setBalloonOpen(Boolean open){
	    balloonOpen=open;
    }
    public void setDescrizioneMarcatore(String descrizioneMarcatore) {
	mDescrizioneMarcatore = descrizioneMarcatore;
	invalidate();
    }

    public void setOnMarkerClick(OnMarkerClick value) {
	mOnMarkerClick = value;
    }

    @Override
    public void onDraw(Canvas canvas) {
	if (mBitmap != null) {
	    // A position of exactly (0,0) is replaced with the bitmap centre, which makes the first
	    // two translations cancel at scale 1.
	    if (mPosizione.getX() == 0 && mPosizione.getY() == 0)
		mPosizione.set(mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
	    // The bitmap is centred on the origin, scaled, then moved by mPosizione. Example: a
	    // 200x100 bitmap in a 400x300 view with no marker gets (-100,-50), scale 1, then
	    // +(100,50), back to the origin. The last step adds (100,100), placing it at 100..300 by
	    // 100..200, centred.
	    mTrasformazione.reset();
	    mTrasformazione.postTranslate(-mBitmap.getWidth() / 2, -mBitmap.getHeight() / 2);
	    mTrasformazione.postScale(mScale, mScale);
	    mTrasformazione.postTranslate(mPosizione.getX(), mPosizione.getY());
	    if (mMarcatore!=null) {
		// At scale 1 with the position still at the bitmap centre, this brings the marker's bitmap
		// point to the view centre.
		mTrasformazione.postTranslate(-mMarcatore[0] + getWidth() / 2, -mMarcatore[1] + getHeight() / 2);
	    } else {
		mTrasformazione.postTranslate(getWidth() / 2 - mBitmap.getWidth() / 2, getHeight() / 2 - mBitmap.getHeight() / 2);
	    }
	    canvas.drawBitmap(mBitmap, mTrasformazione, mPaint);
	    if (mMarcatore!=null) {
		// Must run before the matrix is reset for the pin, because it needs the bitmap transform.
		mTrasformazione.mapPoints(mMarcatoreDest, mMarcatore);
		mTrasformazione.reset();
		// Anchors the pin image by its bottom centre on the mapped point.
		mTrasformazione.postTranslate(-mBitmapMarcatore.getWidth() / 2, -mBitmapMarcatore.getHeight());
		mTrasformazione.postTranslate(mMarcatoreDest[0], mMarcatoreDest[1]);
		canvas.drawBitmap(mBitmapMarcatore, mTrasformazione, mPaint);
		if (mDescrizioneMarcatore != null) {
		    // The balloon box starts as the text bounds, moved right of the pin by a quarter of
		    // the pin width and up by 2.3 text heights. It is then grown by 30dp per side
		    // horizontally and 19dp vertically, and shifted left by half its width less 20dp.
		    mPaint.getTextBounds(mDescrizioneMarcatore, 0, mDescrizioneMarcatore.length(), mTempRect);
		    mTempRect.offset((int) (mMarcatoreDest[0] + mBitmapMarcatore.getWidth() / 4),
			    (int) (mMarcatoreDest[1] - mTempRect.height() * 2 - mTempRect.height() * 0.3));
		    mTempRect.inset((int) (-30 * mDensity), (int) (-19 * mDensity));
		    mTempRect.offset(-mTempRect.width() / 2 + (int) (20 * mDensity), 0);
		    canvas.drawBitmap(mBitmapbaloon, null, mTempRect, mPaint);
		    canvas.drawText(mDescrizioneMarcatore, mTempRect.left + (int) (5 * mDensity),
			    mTempRect.bottom - mTempRect.height() / 3 - (int) (11 * mDensity), mPaint);
		    // The info icon fills a 40dp square in the balloon's top-right corner, tinted with
		    // coloreTesto via SRC_IN so only its opaque pixels take the colour.
		    mRectInfo.set((int) (mTempRect.right - 40 * mDensity), mTempRect.top, mTempRect.right,
			    (int) (mTempRect.top + 40 * mDensity));
		    ColorFilter cf = new PorterDuffColorFilter(coloreTesto, PorterDuff.Mode.SRC_IN);
		    mPaintInfo.setColorFilter(cf);
		    canvas.drawBitmap(mBitmapInfo, null, mRectInfo, mPaintInfo);
		}
	    }
	}
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
	mTouchHelper.processaEvento(event);
	if (mTouchHelper.getDitaPremute() == 1) {
	    // One finger pans: its movement delta is added straight to the position, in screen pixels
	    // whatever the scale.
	    mPosizione.aggiungi(mTouchHelper.deltaMovimento(0));
	    if (mOnMarkerClick != null) {
	    	Vettore2D posizioneDito = mTouchHelper.getPosizione(0);
    		Vettore2D posizioneMarcatore = new Vettore2D(mMarcatoreDest[0], mMarcatoreDest[1]);

    		if(balloonOpen){
    		    // The balloon test uses the rectangle from the last onDraw, widened by
    		    // DELTA_MARCATORE pixels on every side.
    		    boolean ycheck=mTempRect.top-DELTA_MARCATORE<posizioneDito.getY();
    		    ycheck= ycheck && posizioneDito.getY()<mTempRect.bottom+DELTA_MARCATORE;
    		    boolean xcheck=mTempRect.left-DELTA_MARCATORE<posizioneDito.getX();
    		    xcheck = xcheck && posizioneDito.getX()<mTempRect.right+DELTA_MARCATORE;
    		    if(ycheck && xcheck){
    			mOnMarkerClick.onBalloonClick(posizioneMarcatore.getX(), posizioneMarcatore.getY());
    			balloonOpen=true;
    		    	}
    		}
    		// Pin test: the finger must be within 20dp of the pin's mapped point. At density 2 a
    		// finger 39 px away counts; one 40 px away does not.
    		if (Vettore2D.sottrai(posizioneDito, posizioneMarcatore).getLength() < DELTA_MARCATORE * mDensity) {
		    mOnMarkerClick.onMarkerClick(posizioneMarcatore.getX(), posizioneMarcatore.getY());
		    balloonOpen=true;
		}
	    }
	    invalidate();
	} else if (mTouchHelper.getDitaPremute() == 2) {
	    // Two fingers zoom by the ratio of current to previous spacing; 100 px growing to 110 px
	    // multiplies the scale by 1.1. Steps of 64 px or more, or a previous spacing of zero, are
	    // ignored.
	    float corrente = Vettore2D.sottrai(mTouchHelper.getPosizione(1), mTouchHelper.getPosizione(0)).getLength();
	    float precedente = Vettore2D.sottrai(mTouchHelper.getPosizionePrecedente(1),
		    mTouchHelper.getPosizionePrecedente(0)).getLength();
	    if (precedente != 0 && Math.abs(corrente - precedente) < 64)
		mScale *= corrente / precedente;
	    invalidate();
	}
	// Always consumes the event so the view keeps getting the rest of the gesture.
	return true;
    }
}
