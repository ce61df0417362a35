package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web page inside the app. With zoom the page can be pinched to zoom.
 */
public class WebPageFragment extends Fragment {

	private String url;
	private boolean zoom;

	public WebPageFragment() {
	}

	public WebPageFragment(String url) {
		this(url, false);
	}

	public WebPageFragment(String url, boolean zoom) {
		this.url = url;
		this.zoom = zoom;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// the framework recreates the fragment through the empty constructor
		if (savedInstanceState != null) {
			url = savedInstanceState.getString("url");
			zoom = savedInstanceState.getBoolean("zoom");
		}
		WebView web = new WebView(getActivity());
		// links open in the same view, not in a browser
		web.setWebViewClient(new WebViewClient());
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setBuiltInZoomControls(zoom);
		web.loadUrl(url);
		return web;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", url);
		outState.putBoolean("zoom", zoom);
	}
}
