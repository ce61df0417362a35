/*
 * Builds a bottom-panel button from plain views: an outer RelativeLayout holding an inner
 * LinearLayout with either an ImageView or a TextView, plus an optional badge in the top-right
 * corner. Callers add getLayout() to their parent and clicks go to the inner layout. Setters for
 * the kind of content that was not built do nothing. setLayoutParams shrinks the text to fit half
 * the given size, so setText should come before it.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;

/**
 * Classe per descrivere il pulsante con Testo/immagine e notifica
 *
 */
public class ButtonWithDrawable {

	/**
	 * Exactly one of tv and iv is non-null, chosen by isImage in the constructor.
	 */
	private TextView tv;
	private ImageView iv;
	private RelativeLayout extLayout;
	/**
	 * Badge view, null when no notification text was given.
	 */
	TextView tvNotifica;
	private LinearLayout innerLayout;
	Context context;

	

	public ButtonWithDrawable(Context context, View.OnClickListener clickListener,
			boolean isImage, String notifica) {
		this.context = context;

		extLayout = new RelativeLayout(context);
		innerLayout = new LinearLayout(context);
		final float scale = context.getResources().getDisplayMetrics().density;

		// 5 dp in pixels, rounded: at density 2.0 this is 10 px, and the margins use half of it, 5
		// px.
		int padding = (int) (5 * scale + 0.5f);

		if (isImage) {
			iv = new ImageView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			iv.setLayoutParams(lp);
			innerLayout.addView(iv);
		} else {
			tv = new TextView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tv.setLayoutParams(lp);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					context.getResources().getDimension(R.dimen.testo_molto_grande));
			tv.setGravity(Gravity.CENTER);
			tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			tv.setCompoundDrawablePadding(padding);

			innerLayout.addView(tv);
		}

		innerLayout.setGravity(Gravity.CENTER);
		// The listener sits on the inner layout, so taps on the outer margin ring are not handled.
		innerLayout.setOnClickListener(clickListener);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins(padding / 2, padding / 2, padding / 2, padding / 2);

		extLayout.addView(innerLayout, lp);

		if (notifica == null) {
			tvNotifica = null;
		} else {
			tvNotifica = new TextView(context);
			tvNotifica.setText(notifica);
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
					70, 70);
			lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp1.addRule(RelativeLayout.ALIGN_TOP, innerLayout.getId());
			lp1.setMargins(padding / 2, padding / 2, padding / 2, padding / 2);
			tvNotifica.setGravity(Gravity.CENTER);
			tvNotifica.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
			tvNotifica.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					context.getResources().getDimension(R.dimen.testo_medio));

			extLayout.addView(tvNotifica, lp1);
		}
	}

	public void setLayoutParams(LinearLayout.LayoutParams lp) {
		extLayout.setLayoutParams(lp);
		if (tv != null) {
			int widthL = lp.width;
			int heightL = lp.height;
			// The text must fit half the button: 200x100 px gives bounds of 100x50. MATCH_PARENT
			// (-1) becomes 0 and WRAP_CONTENT (-2) becomes -1, and findTextSize ignores bounds
			// that are not positive.
			heightL = (int) (heightL * 0.5f);
			widthL = (int) (widthL * 0.5f);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, findTextSize(heightL, widthL));
		}

	}

	public void setPadding(int left, int top, int right, int bottom) {

		extLayout.setPadding(left, top, right, bottom);

	}
	
	/**
	 * Starts from the current text size and lowers it 1 px at a time until the text bounds fit
	 * every positive limit. It stops at the testo_molto_piccolo dimension, and empty text fits at
	 * once.
	 */
	private int findTextSize(int h, int w) {
        Paint p = new Paint();
        Rect bounds = new Rect();
        int decr_text_size = (int) tv.getTextSize();
        boolean found_desired_size = false;
        String text = tv.getText().toString();

        /* Riduco la dimensione del testo finché non rientra nei limiti
        indicati (se positivi), senza scendere sotto la dimensione minima. */
        while (!found_desired_size) {
            p.setTextSize(decr_text_size);                      
            p.getTextBounds(text, 0, text.length(), bounds);
            int text_check_h = bounds.height();
            int text_check_w = bounds.width();
            if (h < text_check_h && h > 0
                || w < text_check_w && w > 0) {
                if (decr_text_size <= context.getResources().getDimension(
						R.dimen.testo_molto_piccolo)) {
                    found_desired_size = true;
                } else {
                    decr_text_size--;
                }
            } else {
                // We found a size just small enough.  No need to keep looping.
                found_desired_size = true;
            }
        }
        return decr_text_size;
    }

	public void setBackgroundResource(Drawable d,int colorePulsante,int coloreBordi) {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
			innerLayout.setBackground(d);
		}else{
			innerLayout.setBackgroundDrawable(d);
		}
		
		if(tvNotifica!=null){
			// The badge gets the rounded_corners shape filled with the border colour. Its text
			// uses the button colour with the alpha forced to opaque.
			GradientDrawable shape = (GradientDrawable) context.getResources().getDrawable(R.drawable.rounded_corners);
			shape.setColor(coloreBordi);
			tvNotifica.setBackground(shape);
			int colore = Color.rgb(Color.red(colorePulsante),Color.green(colorePulsante),Color.blue(colorePulsante));
			tvNotifica.setTextColor(colore);
		}

	}

	public Drawable getBackground() {
		
		return innerLayout.getBackground();
	}

	public void setText(String text) {
		if (tv != null) {
			tv.setText(text);
		}
	}

	public void setTextColor(int coloreTesti) {

		if (tv != null) {
			tv.setTextColor(coloreTesti);
		}

	}

	public void setImageDrawable(Drawable dr) {
		if (iv != null) {
			iv.setImageDrawable(dr);
		}
	}

	public void setCompoundDrawable(Drawable dxImage, Drawable top,
			Drawable sxImage, Drawable bot) {
		if (tv != null) {
			// Below API 17, setCompoundDrawables needs bounds already set on the drawables. From
			// API 17 the first argument goes at the start side and intrinsic bounds are used.
			if (Build.VERSION.SDK_INT < 17) {
				tv.setCompoundDrawables(dxImage, top, sxImage, bot);
			} else {
				tv.setCompoundDrawablesRelativeWithIntrinsicBounds(dxImage, top,
						sxImage, bot);
			}

		}

	}

	/**
	 * The same tag is set on both layouts, so both the clicked inner layout and the returned outer
	 * layout carry it.
	 */
	public void setTag(Object sez) {
		extLayout.setTag(sez);
		innerLayout.setTag(sez);

	}

	public RelativeLayout getLayout() {
		return extLayout;
	}
	

}
