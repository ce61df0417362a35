/*
 * Shows one item's detail screen: a title and an HTML description taken from the arguments, plus
 * an image gallery filled from the network. A request to the base address plus the "url" argument
 * returns XML whose "Src" values are downloaded one by one into a horizontal strip, each behind
 * its own spinner. Tapping an image opens PhotoPager2 on the whole list at that image's position
 * through the activity's row-selection callback. While resumed, the fragment listens for
 * data-change notices and leaves the screen when the info section changes.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.xml.sax.SAXException;

/**
 * Requires the host activity to implement OnRowSelectedListener, checked when attached.
 */
public class MULTISchedaFragment extends BasicFragment implements SezioneCambiataListener {


    /**
     * Set in onAttach and used when an image is tapped.
     */
    private OnRowSelectedListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails at once with a message naming the activity.
            mCallback = (OnRowSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scheda_dettaglio_layout, container,false);
        final Bundle args = getArguments();
        // The URL is the base address resource plus the "url" argument, with HTML entities
        // decoded. For example "list?a=1&amp;b=2" becomes "list?a=1&b=2".
        String DATA_URL = Html.fromHtml(getResources().getString(R.string.indirizzo) + args.getString("url")).toString();
        TextView titolo = (TextView) view.findViewById(R.id.scheda_titolo);

        // An empty title hides the title view instead of leaving a blank line.
        Spanned titoloText = Html.fromHtml(WauXMLDomParser.escapePredefinedEntities(args.getString("Titolo", "")));
        if (titoloText.length() == 0) {
            titolo.setVisibility(TextView.GONE);
        } else {
            titolo.setText(titoloText);
        }

        WebView descrizione = (WebView) view.findViewById(R.id.scheda_descrizione);

        String descrizioneText = WauXMLDomParser.escapePredefinedEntities(args.getString("Contenuto", ""));
        // An empty description hides the web view; otherwise the text is wrapped in html and body
        // tags and loaded as UTF-8.
        if (descrizioneText.equals("")) {
            descrizione.setVisibility(WebView.GONE);
        } else {
            descrizione.loadData("<html><body>" + descrizioneText + "</body></html>", "text/html", "UTF-8");
        }

        final LinearLayout topLinearLayout = (LinearLayout) view.findViewById(R.id.gallerylayout);
        new HttpConnectionTask<String>(getActivity()) {

            @Override
            protected String processResponse(HttpResponse resp) {
                try {
                    InputStream is = resp.getEntity().getContent();
                    WauXMLDomParser domParser = new WauXMLDomParser(is);
                    // One "Src" value per "item", in document order; the index becomes the image's
                    // position in the pager.
                    ArrayList<String> elenco = domParser.getAllChildsWithNameTagValue("item", "Src");


                    for (int i = 0; i < elenco.size(); i++) {
                        // Final copies are captured by the click listener, so each image keeps its
                        // own position and path.
                        final int position = i;
                        final String path = Html.fromHtml(elenco.get(i)).toString();
                        final Activity activity = MULTISchedaFragment.this.getActivity();
                        // Null once the fragment is detached; that image is then skipped.
                        if(activity != null){
                            // One spinner per image holds its place; it is replaced by the image
                            // on success and removed on an IO failure.
                            final ProgressBar attesa = new ProgressBar(activity);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    topLinearLayout.addView(attesa);
                                    // The gallery is made visible when the first image starts
                                    // loading.
                                    if (view.findViewById(R.id.photogallery).getVisibility() != View.VISIBLE) {
                                        (view.findViewById(R.id.photogallery)).setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            final ImageView foto = new ImageView(MULTISchedaFragment.this.getActivity());
                            try {
                                // Each image URL is the base address plus the HTML-decoded path.
                                URL url = new URL(Html.fromHtml(MULTISchedaFragment.this.getResources().getString(R.string.indirizzo) + path).toString());
                                InputStream isFoto = url.openConnection().getInputStream();
                                Bitmap bmp = BitmapFactory.decodeStream(isFoto);
                                isFoto.close();
                                foto.setImageBitmap(bmp);
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                foto.setLayoutParams(layoutParams);
                                // With adjustViewBounds on, the view sizes to the bitmap's aspect
                                // ratio within the wrap-content bounds.
                                foto.setAdjustViewBounds(true);
                                foto.setScaleType(ImageView.ScaleType.FIT_XY);
                                foto.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        PhotoPager2 newFrag = new PhotoPager2();
                                        // The pager gets the full parser and this image's position
                                        // so it can page through every image.
                                        newFrag.setParser(domParser);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("url", path);
                                        bundle.putInt("position", position);
                                        newFrag.setArguments(bundle);
                                        mCallback.onFragmentItemSelected(newFrag, MULTISchedaFragment.this.getId(), null);

                                    }
                                });

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        topLinearLayout.removeView(attesa);
                                        topLinearLayout.addView(foto);
                                    }
                                });
                            } catch (MalformedURLException e) {
                                ContainerActivity.handleException(e);
                            } catch (IOException e) {
                                ContainerActivity.handleException(e);
                                // The image will not come, so its spinner goes.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        topLinearLayout.removeView(attesa);
                                    }
                                });
                            }
                        }
                    }

                } catch (IllegalStateException e) {
                    ContainerActivity.handleException(e);
                } catch (IOException e) {
                    ContainerActivity.handleException(e);
                } catch (ParserConfigurationException e) {
                    ContainerActivity.handleException(e);
                } catch (SAXException e) {
                    ContainerActivity.handleException(e);
                }
                // The result carries no data; images are added as a side effect.
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // On error an empty gallery is hidden; otherwise the base class handles the
                // result.
                if(notifyError){
                    if (topLinearLayout.getChildCount() == 0) {
                        topLinearLayout.setVisibility(LinearLayout.GONE);
                    }
                }else{
                    super.onPostExecute(result);
                }
            }

        }.execute(DATA_URL);
        // When the menu sits at the bottom, the gallery gets bottom padding equal to the menu
        // height so the menu does not cover it.
        if (getActivity().getClass().equals(ContainerActivity.class) && ((ContainerActivity) getActivity()).isMenuFromBottom()) {
            HorizontalScrollView gallery = (HorizontalScrollView) view.findViewById(R.id.photogallery);
            gallery.setPadding(10, 10, 10, getActivity().getResources().getDimensionPixelSize(R.dimen.altezza_totale_menu));
        }
        return view;
    }

    @Override
    public void onSezioneCambiata(Sezione.TipoSezione tipo) {
        if(tipo ==Sezione.TipoSezione.INFORMAZIONI){
            try {
                // A change in the info section pops this screen, since its content may no longer
                // match the data.
                getActivity().onBackPressed();
            } catch (Exception e) {
                ContainerActivity.handleException(e);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listening stops while paused and resumes in onResume.
        CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
    }

}
