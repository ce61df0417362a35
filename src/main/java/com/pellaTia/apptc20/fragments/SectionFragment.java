package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

/**
 * A list screen of a section, with pull-to-refresh. Subclasses enable the refresh through
 * getRefreshingEnabled and do it in refreshContent.
 */
public class SectionFragment extends ListFragment {

	protected WauXMLDomParser domParser;

	/**
	 * The host activity, when it can show the fragments the rows open.
	 */
	protected OnRowSelectedListener mCallback;

	protected SwipeRefreshLayout mSwipeRefreshLayout;

	private String titoloActionBar;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnRowSelectedListener) {
			mCallback = (OnRowSelectedListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.sectionlist_layout, container, false);
		mSwipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swiperefresh);
		mSwipeRefreshLayout.setColorScheme(R.color.grigino,
				R.color.grigione, android.R.color.background_dark, R.color.grigione);
		mSwipeRefreshLayout.setEnabled(getRefreshingEnabled());
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshContent();
				Log.d("SECTION_FRAGMENT", "on refresh");
			}
		});
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back on screen, the section's title comes back too.
		if (titoloActionBar != null) {
			getActivity().getActionBar().setTitle(titoloActionBar);
		}
	}

	/**
	 * Callers set it right after handing the fragment over, before it is attached.
	 */
	public void setTitoloActionBar(String titolo) {
		titoloActionBar = titolo;
		if (getActivity() != null) {
			getActivity().getActionBar().setTitle(titolo);
		}
	}

	protected boolean getRefreshingEnabled() {
		return false;
	}

	protected void refreshContent() {
	}

	public WauXMLDomParser getDomParser() {
		return domParser;
	}

	public void setDomParser(WauXMLDomParser domParser) {
		this.domParser = domParser;
	}
}
