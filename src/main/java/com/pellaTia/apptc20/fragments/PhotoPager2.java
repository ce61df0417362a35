/*
 * Pages through the photos of the list parser given to setParser. Each element item adds one full
 * address: either the server address followed by its Src, or the server address, the "url"
 * argument and the item id. The pager adapter creates one PhotoFragment2 per page in the child
 * fragment manager. It collects adds and removes in one transaction, which finishUpdate commits
 * and runs. The pager starts at the "position" argument.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sfoglia le foto di una lista (item con Src, oppure solo l'id da accodare all'argomento "url"),
 * una PhotoFragment2 per pagina, partendo dall'argomento "position".
 */
public class PhotoPager2 extends Fragment {

	/**
	 * This must be set before onCreateView; when it is null, the pager has no pages.
	 */
	private WauXMLDomParser parser;

	public void setParser(WauXMLDomParser parser) {
		this.parser = parser;
	}

	public void hideBanner() {
		if (getActivity() instanceof BannerActivity) {
			((BannerActivity) getActivity()).setSponsorVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewPager pager = (ViewPager) inflater.inflate(R.layout.photo_pager_layout, container, false);
		final ArrayList<String> urls = getUrlFoto();
		pager.setAdapter(new PagerAdapter() {
			// The child manager keeps the page fragments within this fragment's own lifecycle.
			private final FragmentManager fm = getChildFragmentManager();
			// One transaction is shared by all instantiate and destroy calls until finishUpdate
			// commits it and resets it to null.
			private FragmentTransaction ft;

			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public Object instantiateItem(ViewGroup contenitore, int position) {
				// The transaction is opened lazily by whichever call comes first in an update.
				if (ft == null) ft = fm.beginTransaction();
				PhotoFragment2 pagina = new PhotoFragment2();
				Bundle b = new Bundle();
				b.putString("url", urls.get(position));
				pagina.setArguments(b);
				// Pages are added into the ViewPager itself, using the container's id.
				ft.add(contenitore.getId(), pagina);
				return pagina;
			}

			@Override
			public void destroyItem(ViewGroup contenitore, int position, Object object) {
				if (ft == null) ft = fm.beginTransaction();
				ft.remove((Fragment) object);
			}

			@Override
			public void finishUpdate(ViewGroup contenitore) {
				if (ft != null) {
					// commitAllowingStateLoss lets the commit happen even after the state is
					// saved. executePendingTransactions runs it at once, so each page fragment has
					// its view when isViewFromObject is asked.
					ft.commitAllowingStateLoss();
					ft = null;
					fm.executePendingTransactions();
				}
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// A page matches its view through the fragment's getView().
				return ((Fragment) object).getView() == view;
			}
		});
		// Without "position", the first photo is shown.
		pager.setCurrentItem(getArguments().getInt("position", 0));
		return pager;
	}

	/** Indirizzi completi delle foto, nell'ordine della lista. */
	private ArrayList<String> getUrlFoto() {
		ArrayList<String> urls = new ArrayList<String>();
		if (parser == null) return urls;
		String indirizzo = getResources().getString(R.string.indirizzo);
		String base = getArguments().getString("url", "");
		NodeList items = parser.getItems();
		for (int i = 0; i < items.getLength(); i++) {
			Node item = items.item(i);
			// Only element nodes become pages, so whitespace text nodes don't add empty pages or
			// shift positions.
			if (item.getNodeType() != Node.ELEMENT_NODE) continue;
			Node src = parser.getChildWithName(item, "Src");
			if (src != null) {
				// Decoding turns entities such as "&amp;" into "&" after the server address is
				// prefixed.
				urls.add(Html.fromHtml(indirizzo + src.getTextContent()).toString());
			} else {
				// The item id is appended after decoding, so it goes into the address unchanged.
				urls.add(Html.fromHtml(indirizzo + base).toString() + parser.getItemId(item));
			}
		}
		return urls;
	}
}
