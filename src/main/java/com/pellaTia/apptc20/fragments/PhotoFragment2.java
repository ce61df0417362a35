/*
 * Shows a single image downloaded from the "url" argument, where each tap hides or shows the
 * action bar and, in a BannerActivity, the drawer. onCreate reads the url, onCreateView hides the
 * sponsor banner when the host supports it, and onResume wires the tap handler and starts the
 * download on an AsyncTask. A progress dialog is opened only while the fragment is visible and is
 * dismissed by onPostExecute, onPause or onDestroy. getBitmapFromURL buffers the whole response in
 * memory before decoding it, and returns null when reading fails or the bytes are not an image.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Fragment che mostra solo una foto scaricata dall'url
 *
 *
 */
public class PhotoFragment2 extends BasicFragment {

	private ImageView iv;
    /**
     * Starts true because the bars are shown on entry; each tap flips it.
     */
    private boolean headershown = true;
	private String url;
    /**
     * Shared by caricaFoto, onPostExecute, onPause and onDestroy; every dismiss checks for null
     * and isShowing because the dialog is created only when the fragment is visible.
     */
    private ProgressDialog dialog;

    public String getUrl() {
		return url;
	}

	/**
	 * scarica l'immagine, la inserisce nella galleria e ne restituisce l'uri
	 */
	public Uri getSharePath() {
		// The download runs on the calling thread, and the image is inserted into the gallery each
		// time this is called. No image (failed download, not an image) gives no uri.
		Bitmap mBitmap = getBitmapFromURL(url);
		String path = MediaStore.Images.Media.insertImage(getActivity()
				.getContentResolver(), mBitmap, "Image Description", null);
		return path != null ? Uri.parse(path) : null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments must not be null here; a missing "url" key gives null, which onResume shows
		// as a placeholder.
		url = getArguments().getString("url");
		Log.d("PHOTOFRAGMENT2", "creato fragment ");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.photo_view, container, false);

		// A host that is not a BannerActivity throws ClassCastException here, which is caught and
		// logged so the photo still shows.
		try {

			((BannerActivity) getActivity()).setSponsorVisibility(View.GONE);
		} catch (ClassCastException ex) {
			Log.i("PHOTO FRAGMENT", "l'activity non ha banner");
		}

		iv = (ImageView) rootView.findViewById(R.id.SingleView);

		return rootView;
	}

	@Override
	public void onResume() {
		View view = this.getView();
		final ImageView imageView = (ImageView) view
				.findViewById(R.id.SingleView);
		// il tocco sulla foto mostra o nasconde drawer e action bar
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Each tap toggles between hiding and showing the drawer and action bar.
				// Only a BannerActivity has a drawer to hide, as in onCreateView.
				if (headershown) {
					if (getActivity() instanceof BannerActivity) ((BannerActivity) getActivity())
							.setDrawerVisibility(View.GONE);
					getActivity().getActionBar().hide();
				} else {
					if (getActivity() instanceof BannerActivity) ((BannerActivity) getActivity())
							.setDrawerVisibility(View.VISIBLE);
					getActivity().getActionBar().show();
				}
				headershown = !headershown;
			}

		});
		if (url != null) {

			caricaFoto(imageView);
		} else {
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			// With no url, an indeterminate progress drawable is shown centred in place of the
			// photo.
			imageView.setImageDrawable((getActivity().getResources()
					.getDrawable(android.R.drawable.progress_indeterminate_horizontal)));
		}
		super.onResume();
	}

	/**
	 * carica la foto con gli opportuni avvisi
	 *
	 * @param imv
	 */

	
		
	@SuppressWarnings("AccessStaticViaInstance")
	private void caricaFoto(final ImageView imv) {
		// When the fragment is not visible no dialog is made, and the null check in onPostExecute
		// covers that case.
		if (isVisible()){
			dialog = new ProgressDialog(getActivity());
			dialog.setIndeterminate(true);		
			dialog.show();				
		}
		new AsyncTask<Object, Object, Bitmap>() {

					@Override
					protected Bitmap doInBackground(
                            Object... params) {

						return getBitmapFromURL(url);

					}

					@Override
					protected void onPostExecute(Bitmap bmp) {
						super.onPostExecute(bmp);
						// A null bitmap leaves whatever the view already shows.
						if( bmp!=null)						
							imv.setImageBitmap(bmp);
						if(dialog!=null && dialog.isShowing()){
							dialog.dismiss();
						}
					}

				}.execute();

		
	}

	public static Bitmap getBitmapFromURL(String src) {
		Bitmap bitmap = null;
		BufferedInputStream bis = null;
		try {
			URL u = new URL(src);
			// The stream is wrapped in 8000-byte buffers and copied in 256-byte chunks until end
			// of stream.
			bis = new BufferedInputStream(u.openStream(), 8000);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos, 8000);
			copy(bis, bos);
			bos.flush();
			// decodeByteArray gives null for bytes that are not an image; a bad URL raises
			// MalformedURLException, an IOException, so it also gives null.
			bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0,
					baos.size());

		} catch (IOException e) {
			
		}
		return bitmap;
	}

	/**
	 * Copies until read returns -1; a read of zero bytes just loops again.
	 */
	private static void copy(InputStream bis, OutputStream baos)
			throws IOException {
		byte[] buf = new byte[256];
		int count;
		while (true) {
			count = bis.read(buf);
			if (count < 0) {

				return;
			}
			baos.write(buf, 0, count);
		}

	}

	
	@Override
	public void onDestroy() {

		Log.d("PHOTOFRAGMENT2", "ondestroy fragment ");
        if (dialog != null && dialog.isShowing())    dialog.dismiss();
   
		
			super.onDestroy();
	}
	
	
	@Override
	public void onPause() {
		Log.d("PHOTOFRAGMENT2", "onpause fragment ");
		// The bitmap is dropped on pause, and onResume downloads it again.
		iv.setImageBitmap(null);
		if( dialog != null && dialog.isShowing())			dialog.dismiss();
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {

		super.onHiddenChanged(hidden);

	}

}
