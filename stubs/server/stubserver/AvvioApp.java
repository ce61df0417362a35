package stubserver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.PreLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host (not a test: its name is outside surefire's patterns): starts the
 * stand-in server with the sample data and the launcher activity under Robolectric, lets its
 * background tasks finish, follows the activities it starts, prints what the screen shows and
 * writes a PNG of it to target/avvio.png.
 * mvn -B -q test -Dtest=AvvioApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvvioApp {

	@Test
	@SuppressWarnings("unchecked")
	public void avvia() throws Exception {
		ServerStandIn server = ServerStandIn.avvia();
		try {
			Activity activity = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
			Attese.finisci(30000);
			Intent prossima;
			for (int i = 0; i < 5 && (prossima = shadowOf(activity).getNextStartedActivity()) != null && prossima.getComponent() != null; i++) {
				Class<? extends Activity> classe = (Class<? extends Activity>) Class.forName(prossima.getComponent().getClassName());
				activity = Robolectric.buildActivity(classe, prossima).setup().get();
				Attese.finisci(30000);
			}
			System.out.println("Screen: " + activity.getClass().getSimpleName());
			System.out.println("Title: " + (activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle()));
			View decor = activity.getWindow().getDecorView();
			for (String riga : testi(decor)) {
				System.out.println("  " + riga);
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog: " + String.join(" | ", testi(dialog.getWindow().getDecorView())));
			}
			File png = new File("target/avvio.png");
			disegna(decor, png);
			System.out.println("Picture: " + png.getAbsolutePath());
		} finally {
			server.ferma();
		}
	}

	/** The visible texts of a view tree, list rows taken from their adapters. */
	private static List<String> testi(View v) {
		List<String> l = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) {
			return l;
		}
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			Adapter a = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; i < a.getCount(); i++) {
				List<String> riga = testi(a.getView(i, null, (ViewGroup) v));
				if (!riga.isEmpty()) {
					l.add("- " + String.join(" / ", riga));
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				l.addAll(testi(((ViewGroup) v).getChildAt(i)));
			}
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			l.add(((TextView) v).getText().toString().replace('\n', ' '));
		}
		return l;
	}

	private static void disegna(View decor, File png) throws Exception {
		int w = decor.getResources().getDisplayMetrics().widthPixels;
		int h = decor.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
