package customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Libreria di copertine: una griglia con tante colonne da 110 dp quante ne stanno, salvo che il
 * layout indichi android:numColumns.
 */
public class BookCaseView extends GridView {

	public BookCaseView(Context context) {
		this(context, null);
	}

	public BookCaseView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.gridViewStyle);
	}

	public BookCaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "numColumns") == null) {
			float densita = getResources().getDisplayMetrics().density;
			setColumnWidth((int) (110 * densita));
			setNumColumns(AUTO_FIT);
			setStretchMode(STRETCH_COLUMN_WIDTH);
			setVerticalSpacing((int) (8 * densita));
			setHorizontalSpacing((int) (8 * densita));
		}
	}
}
