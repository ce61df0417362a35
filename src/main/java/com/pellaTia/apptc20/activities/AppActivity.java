/*
 * Hosts the main multi-app screen. On create it picks one of two layouts from a saved flag. It
 * loads the local "MULTIApp" settings file to color the action bar and fetch the header, poster,
 * sponsor and background images. It also fetches "ADVERTISING_APP" online, whose result decides
 * whether an ads activity runs first or the menu is built at once. The menu is either a list
 * fragment filled from "MULTIMenu" or a bottom sliding panel, and onFragmentItemSelected places
 * chosen fragments into fragment_container0, fragment_container or fragment_container2. Push
 * broadcasts are received only between onResume and onPause, and a handler rotates sponsor bitmaps
 * every ten seconds while the activity is resumed.
 */
package com.pellaTia.apptc20.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.adapter.MenuAdapter;
import com.pellaTia.apptc20.bottomPanel.BottomPanel;
import com.pellaTia.apptc20.bottomPanel.BottomPanelApp;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.AlertDialogBuilder;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.InformazioniCategorieFragment;
import com.pellaTia.apptc20.fragments.InformazioniDettaglioFragment;
import com.pellaTia.apptc20.fragments.LuoghiMappaFragment;
import com.pellaTia.apptc20.fragments.LuoghiSpecificaFragment;
import com.pellaTia.apptc20.fragments.MenuListaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlanFragment;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.fragments.TabbedFragmentInterface;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.notifiche_push.PrimaryBroadcastReceiver;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class AppActivity extends Activity implements OnRowSelectedListener, BannerActivity, SezioneCambiataListener, HomeFragment.OnDatiPressedListener {
    /**
     * Both paths are set in riempiImmagini as the files directory plus "appMULTI" plus the decoded
     * Src value, and are static so they can be read without an instance of this activity.
     */
    public static String bannerLocation, locandinaLocation;
    private ImageView banner;
    private SlidingUpPanel mLayout;
    private GestoreClickListaMultiEvento gestore;
    private BottomPanel bottomPanel;
    private String codApp;
    private ImageView iconaSezione;
    /**
     * Parsed from _COLORE_PRINCIPALE and _COLORE_SECONDARIO; when a node is absent the field keeps
     * its default 0, which as a color int is fully transparent.
     */
    private int coloreTesti, coloreSfondo;
    private ImageView sponsor;
    /**
     * Created in onCreate; the runnable is posted in onResume and removed in onPause, so rotation
     * runs only while the activity is in the foreground.
     */
    private Handler timerSponsorHandler;
    private Runnable timerSponsorRunnable;

    /**
     * Registered in onResume and unregistered in onPause, so pushes arriving while paused are not
     * handled here.
     */
    final PrimaryBroadcastReceiver mBroadcastReceiver = new PrimaryBroadcastReceiver() {
        @Override
        public void lanciaFragment(Bundle bundle) {
            // A bundle without idEvento belongs to this screen and is shown in place; one with
            // idEvento is forwarded to PreLoginActivity.
            if (bundle.getString("idEvento", null) == null) {
                mostraNotificadaPrimary(bundle);
            } else {
                mandaNotificaAEvento(bundle);
            }
        }

        @Override
        public boolean controllaNonEssereInChat() {
            return true;
        }
    };
    /**
     * Filled as each SPONSOR image lookup completes; start is the index of the next bitmap to show
     * and wraps around the list size.
     */
    private ArrayList<Bitmap> sponsorList = new ArrayList<Bitmap>();
    private int start = 0;

    /**
     * Read once in onCreate; it picks the layout and gates the SFONDO background branch in
     * riempiImmagini. riempiLista reads the same preference again on its own.
     */
    boolean fMenuBottoni = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Dividing pixels by density gives density-independent sizes; e.g. 1600x2560 pixels at
        // density 2.0 gives 800 by 1280, which matches the check below and locks landscape.
        DisplayMetrics displaymetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float yInches = displaymetrics.heightPixels / displaymetrics.density;
        float xInches = displaymetrics.widthPixels / displaymetrics.density;
        float pollici = Math.min(xInches, yInches);

        // The check is an exact float equality in either orientation, so any other size leaves
        // orientation to the system.
        if ((yInches == 1280 && xInches == 800) || (xInches == 1280 && yInches == 800)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // true selects the bottom-navigation layout with the sliding panel; false selects the
        // plain layout with the list menu.
        fMenuBottoni = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getBoolean("com.pellaTia.apptc20.fMenuAppBottoni", false);
        if (fMenuBottoni) {
            setContentView(R.layout.activity_container_bottomnav);
        } else {
            setContentView(R.layout.app_activity);
        }
        // The saved login email is passed on, with "NO_LOGIN" when none was stored.
        CentraleNotificheDatiCambiati.getInstance(this).setEmail(getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE).getString("com.pellaTia.apptc20.EMAIL0", "NO_LOGIN"));
        // Both calls start asynchronous lookups; the menu itself is built later, from downloadAds
        // or from onActivityResult after the ads activity.
        scaricaImpostazioni();
        downloadAds();

        timerSponsorHandler = new Handler();
        timerSponsorRunnable = new Runnable() {
            @Override
            public void run() {

                // With three bitmaps, start cycles 0, 1, 2, 0; the sponsor view is resized to the
                // banner's current height on each tick.
                int num = sponsorList.size();
                if(num!=0){
                    sponsor.setImageBitmap(sponsorList.get(start));
                    RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams)sponsor.getLayoutParams();
                    par.height = banner.getHeight();
                    sponsor.setLayoutParams(par);


                    start = ((start+1)%num);
                }

                // Reposts itself so the rotation continues every ten seconds until onPause removes
                // the callback.
                timerSponsorHandler.postDelayed(this, 10 * 1000);
            }
        };

        // Shows the protected-apps prompt at most until the user opts out or the target activity
        // is found not to resolve.
        ifHuaweiAlert();
    }


    /**
     * Reads idNews and idEvento from the activity's launch intent, not from a push bundle. When
     * deviceName lacks "PHONE", the news goes full screen in fragment_container0.
     */
    public void mostraNotificaNews() {
        NewsFragment fragment = new NewsFragment();

        Bundle b = new Bundle();
        b.putString("idNews", getIntent().getStringExtra("idNews"));
        b.putString("idEvento", getIntent().getStringExtra("idEvento"));
        fragment.setArguments(b);


        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (!getResources().getString(R.string.deviceName).contains("PHONE")) {
            ft.replace(R.id.fragment_container0, fragment);

        } else {
            ft.replace(R.id.fragment_container, fragment);
        }

        // The back-stack entry lets back return to the screen that was showing before the news.
        ft.addToBackStack(fragment.getClass().getName()).commit();


    }

    /**
     * Builds the info detail from launch-intent extras; the "url" extra is passed on as
     * "nomeFile".
     */
    public void mostraNotifica() {
        InformazioniDettaglioFragment fragment = new InformazioniDettaglioFragment();

        Bundle b = new Bundle();
        b.putString("_V_CORPO", getIntent().getStringExtra("_V_CORPO"));
        b.putString("idInfo", getIntent().getStringExtra("idInfo"));
        b.putCharSequence("titolo_actionbar", getIntent().getStringExtra("titolo_actionbar"));
        b.putString("nomeFile", getIntent().getStringExtra("url"));
        fragment.setArguments(b);


        InformazioniCategorieFragment catInfoFrag = new InformazioniCategorieFragment();

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // On tablets the categories list goes into fragment_container and the detail into
        // fragment_container2; on phones only the detail is shown.
        if (!getResources().getString(R.string.deviceName).contains("PHONE")) {
            ft.replace(R.id.fragment_container, catInfoFrag);
            ft.replace(R.id.fragment_container2, fragment);

        } else {
            ft.replace(R.id.fragment_container, fragment);
        }

        // The entry is named after the categories fragment, so one back press pops both
        // replacements together.
        ft.addToBackStack(catInfoFrag.getClass().getName()).commit();

        Handler handler = new Handler(Looper.getMainLooper());

        // Polls until the fragment is resumed, then collapses the sliding panel; it stops once
        // the fragment is not added
        final Runnable r = new Runnable() {
            public void run() {
                if (fragment.isResumed()) {
                    if (getSlidingUpPanel() != null) {
                        SlidingUpPanel mLayout = getSlidingUpPanel();
                        mLayout.canChangePosition(true);
                        if (mLayout.getPanelState() == SlidingUpPanel.PanelState.DRAGGING) {
                            mLayout.setPanelStateInternal(SlidingUpPanel.PanelState.HIDDEN);
                        }
                        mLayout.setPanelState(SlidingUpPanel.PanelState.COLLAPSED);
                        Log.i("PANEL", "collapsed");
                    }
                } else if (fragment.isAdded()) {
                    handler.postDelayed(this, 100);
                }
            }
        };

        // The first check runs after the current message; since commit is asynchronous, the
        // fragment may not be resumed yet, so the runnable polls every 100 ms until it is.
        handler.postDelayed(r, 0);
    }


    /**
     * Handles a push bundle shown in this activity. idInfo is checked before idNews; a bundle with
     * neither key shows nothing.
     */
    private void mostraNotificadaPrimary(Bundle bundle) {
        Fragment fragment = null;
        if (bundle.containsKey("idInfo")) {
            fragment = new InformazioniDettaglioFragment();
            fragment.setArguments(bundle);


            InformazioniCategorieFragment catInfoFrag = new InformazioniCategorieFragment();

            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            if (!getResources().getString(R.string.deviceName).contains("PHONE")) {
                ft.replace(R.id.fragment_container, catInfoFrag);
                ft.replace(R.id.fragment_container2, fragment);

            } else {
                ft.replace(R.id.fragment_container, fragment);
            }

            // A back-stack entry is added only when a fragment already occupies fragment_container
            // or fragment_container0; otherwise the replacement is committed without one.
            if (getFragmentManager().findFragmentById(R.id.fragment_container) != null || getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
                ft.addToBackStack(fragment.getClass().getName());
            }
            ft.commit();
        } else if (bundle.containsKey("idNews")) {
            fragment = new NewsFragment();
            fragment.setArguments(bundle);


            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            if (!getResources().getString(R.string.deviceName).contains("PHONE")) {
                ft.replace(R.id.fragment_container0, fragment);

            } else {
                ft.replace(R.id.fragment_container, fragment);
            }

            ft.addToBackStack(fragment.getClass().getName()).commit();
        }

        // fragment stays null when the bundle had neither idInfo nor idNews, so no panel polling
        // is started.
        if (fragment == null) {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());

        final Fragment fragment1 = fragment;

        // Same polling as in mostraNotifica: collapse the sliding panel once the fragment is
        // resumed, and stop if it is no longer added.
        final Runnable r = new Runnable() {
            public void run() {
                if (fragment1.isResumed()) {
                    if (getSlidingUpPanel() != null) {
                        SlidingUpPanel mLayout = getSlidingUpPanel();
                        mLayout.canChangePosition(true);
                        if (mLayout.getPanelState() == SlidingUpPanel.PanelState.DRAGGING) {
                            mLayout.setPanelStateInternal(SlidingUpPanel.PanelState.HIDDEN);
                        }
                        mLayout.setPanelState(SlidingUpPanel.PanelState.COLLAPSED);
                        Log.i("PANEL", "collapsed");
                    }
                } else if (fragment1.isAdded()) {
                    handler.postDelayed(this, 100);
                }
            }
        };

        handler.postDelayed(r, 0);
    }

    /**
     * Hands an event-scoped push to PreLoginActivity. Keys are checked in priority order idInfo,
     * mailMittente, idNews, and "nomeFile" is renamed to "imgUrl" in the intent.
     */
    private void mandaNotificaAEvento(Bundle bundle) {
        Intent intent = new Intent(this, PreLoginActivity.class);

        intent.putExtra("idEvento", bundle.getString("idEvento"));
        if (bundle.containsKey("idInfo")) {
            String[] ids = {"0", "0"};
            intent.putExtra("ids", bundle.getStringArray("ids"));
            intent.putExtra("titolo_actionbar", bundle.getString("titolo_actionbar"));
            intent.putExtra("_V_CORPO", bundle.getString("_V_CORPO"));



            intent.putExtra("idInfo", bundle.getString("idInfo"));
            intent.putExtra("imgUrl", bundle.getString("nomeFile"));

        } else if (bundle.containsKey("mailMittente")) {
            intent.putExtra("mailMittente", bundle.getString("mailMittente"));
        } else if (bundle.containsKey("idNews")) {
            intent.putExtra("idNews", bundle.getString("idNews"));
            intent.putExtra("idEvento", bundle.getString("idEvento"));
        }
        startActivity(intent);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Each step here undoes a matching registration in onResume, so the two methods must stay
        // paired.
        unregisterReceiver(mBroadcastReceiver);
        CentraleNotificheDatiCambiati.getInstance(this).pause();
        CentraleNotificheDatiCambiati.getInstance(this).removeListener(this);
        timerSponsorHandler.removeCallbacks(timerSponsorRunnable);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action is the package name plus ".GOT_PUSH"; the priority orders this receiver among
        // others for the same ordered broadcast.
        IntentFilter intentFilter = new IntentFilter(getApplication().getPackageName() + ".GOT_PUSH");
        intentFilter.setPriority(2);
        registerReceiver(mBroadcastReceiver, intentFilter);
        CentraleNotificheDatiCambiati.getInstance(this).resume();
        CentraleNotificheDatiCambiati.getInstance(this).addListener(this);
        SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Marks the current event context as "appMULTI" on every resume.
        editor.putString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
        editor.commit();

        // Resets the rotation so the first sponsor shows at once and the next change comes ten
        // seconds later.
        start = 0;
        if(sponsorList.size()!=0) {
            sponsor.setImageBitmap(sponsorList.get(start));
        }

        timerSponsorHandler.postDelayed(timerSponsorRunnable, 10 * 1000);
    }

    /**
     * Looks up the "MULTIApp" file. On success it applies colors and settings, then loads images;
     * a null result is skipped silently, and any parse or setup exception goes to
     * ContainerActivity.handleException. onSezioneCambiata calls it again.
     */
    private void scaricaImpostazioni() {
        new FileFinder(AppActivity.this) {
            @Override
            protected void onPostExecute(File result) {
                super.onPostExecute(result);
                if (result != null) {
                    try {
                        WauXMLDomParser wxdp = new WauXMLDomParser(new FileInputStream(result));
                        applicaImpostazioni(wxdp);
                        riempiImmagini(wxdp);
                    } catch (Exception e) {
                        ContainerActivity.handleException(e);
                    }
                }
            }
        }.execute("MULTIApp");

    }

    private void applicaImpostazioni(WauXMLDomParser wxdp) {

        SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // vistoHelp starts from the stored flag and becomes true once the help dialog is shown.
        Boolean vistoHelp = prefs.getBoolean("com.pellaTia.apptc20.VISTOHELPAPP", false);


        // Once HAHELP is stored, the XML is no longer consulted for help and the dialog shows only
        // until VISTOHELPAPP is true. Otherwise _F_HELP decides and its value is saved.
        if (prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)) {
            if (prefs.getBoolean("com.pellaTia.apptc20.VISTOHELPAPP", false) == false) {
                vistoHelp = mostraHelpApp("0");
            }
        } else {
            Node helpNode = wxdp.getDirectChild("_F_HELP");
            if (helpNode != null) {
                String help = helpNode.getTextContent();
                editor.putBoolean("com.pellaTia.apptc20.HAHELP", "1".equalsIgnoreCase(help));
                if ("1".equals(help)) {
                    vistoHelp = mostraHelpApp("0");
                }
            }
        }

        // s is empty when _F_META_TABLET is missing, and that empty value is still stored.
        String s = wxdp.getDirectChild("_F_META_TABLET") == null ? "" : wxdp.getDirectChild("_F_META_TABLET").getTextContent();

        Node extraRtcNode = wxdp.getDirectChild("_COLORE_PRINCIPALE");
        if(extraRtcNode!=null) {
            // Color.parseColor throws IllegalArgumentException for an unreadable value, which ends
            // this method and is caught by scaricaImpostazioni.
            coloreTesti = Color.parseColor(extraRtcNode.getTextContent());
        }
        extraRtcNode = wxdp.getDirectChild("_COLORE_SECONDARIO");
        if(extraRtcNode!=null) {
            coloreSfondo = Color.parseColor(extraRtcNode.getTextContent());
        }

        ImageView iconaSezione = (ImageView) findViewById(R.id.icona_sezione);
        if(iconaSezione!=null){
            // A fresh drawable from the constant state receives the tint; SRC_IN keeps the icon's
            // shape and replaces its color with coloreTesti.
            Drawable d1 = getResources().getDrawable(R.drawable.home).getConstantState().newDrawable();
            d1.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_IN);
            iconaSezione.setImageDrawable(d1);
        }


        ImageView barra = (ImageView) findViewById(R.id.bar_iv);
        if(barra!=null){
            barra.setBackgroundColor(coloreSfondo);
        }

        ImageView semicerchio = (ImageView) findViewById(R.id.semicircle_iv);
        if(semicerchio!=null){
            Drawable bgShape = semicerchio.getBackground();
            bgShape.setColorFilter(coloreSfondo, PorterDuff.Mode.SRC_ATOP);
        }

        // _COD_APP is read without a null check. If the node is missing, the exception ends this
        // method before the commit, and riempiImmagini is skipped too.
        codApp = wxdp.getDirectChild("_COD_APP").getTextContent();
        editor.putString("com.pellaTia.apptc20.F_META_TABLETappMULTI", s);
        Node propaga = wxdp.getDirectChild("_F_PROPAGA_UTENTI");
        // propagaUtenti is true only when the node exists and its text is exactly "1".
        editor.putBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", propaga != null && "1".equals(propaga.getTextContent()));
        editor.putString("com.pellaTia.apptc20.COD_APP", codApp);

        editor.putInt("com.pellaTia.apptc20.SFONDOappMULTI", coloreSfondo);
        editor.putInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", coloreTesti);

        // All edits above are committed together here, after the colors are read.
        editor.putBoolean("com.pellaTia.apptc20.VISTOHELPAPP", vistoHelp);
        editor.commit();

        String titolo = getResources().getString(R.string.app_name);
        ColorDrawable color = new ColorDrawable(coloreSfondo);
        getActionBar().setBackgroundDrawable(color);

        // Looks up the framework's action-bar title view by resource name so its text can take
        // coloreTesti.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView abTitle = (TextView) findViewById(titleId);
        abTitle.setTextColor(coloreTesti);
        getActionBar().setTitle(titolo);
    }

    /**
     * Always returns true, so the caller records the help as seen.
     */
    private boolean mostraHelpApp(String idEvento) {
        GestoreHelp.creaDialogHelp(idEvento, this, "START_APP", "1");
        return true;
    }

    /**
     * Walks the items under Resources and matches each id by substring. LOCANDINA fills the
     * poster, device-name HEADER without SPONSOR fills the banner, and device-name SPONSOR adds to
     * the rotation list. SFONDO sets the panel background when fMenuBottoni is true. One id can
     * match more than one branch.
     */
    private void riempiImmagini(WauXMLDomParser parser) throws ParserConfigurationException, SAXException, IOException {


        banner = (ImageView) findViewById(R.id.header);
        banner.setBackgroundColor(coloreSfondo);
        FrameLayout fCont2 = (FrameLayout) findViewById(R.id.fragment_container2);
        // A second parser over the children of the Resources node gives indexed access to its
        // items.
        WauXMLDomParser parserRisorse = new WauXMLDomParser(parser.getDirectChildChildNodes("Resources"), null, null, (String) null);
        for (int i = 0; i < parserRisorse.getItemsLength(); i++) {
            String id1 = parserRisorse.getItemIdByIndex(i);
            // The poster is loaded only when the layout has fragment_container2.
            if (id1.contains("LOCANDINA") && fCont2 != null) {
                // Html.fromHtml decodes entities in the Src text. For example, "a&amp;b.png"
                // becomes "a&b.png".
                String url = Html.fromHtml(parserRisorse.getChildWithName(parserRisorse.getItem(id1), "Src").getTextContent()).toString();
                locandinaLocation = getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + url;
                FileFinder ff = new FileFinder(this) {
                    @SuppressLint("NewApi")
                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);
                        if (result != null) {


                            Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
                            ((ImageView) findViewById(R.id.fragment_container2_img)).setImageBitmap(myBitmap);

                        }
                    }
                };
                ff.execute(url);
            }
            // The header matches either device name, but an id that also contains SPONSOR goes
            // only to the sponsor branch.
            if ((id1.contains(getResources().getString(R.string.deviceName)) || id1.contains(getResources().getString(R.string.deviceName2))) && !id1.contains("SPONSOR") && id1.contains("HEADER")) {
                String url = Html.fromHtml(parserRisorse.getChildWithName(parserRisorse.getItem(id1), "Src").getTextContent()).toString();

                bannerLocation = getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + url;
                FileFinder ff = new FileFinder(this) {
                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
                            banner.setImageBitmap(myBitmap);

                        }
                    }
                };
                ff.execute(url);
            }

            // Sponsors match only deviceName, not deviceName2; bitmaps are appended as each lookup
            // completes.
            if ((id1.contains(getResources().getString(R.string.deviceName))) && id1.contains("SPONSOR")) {
                final String url = Html.fromHtml(parserRisorse.getChildWithName(parserRisorse.getItem(id1), "Src").getTextContent()).toString();

                FileFinder ff = new FileFinder(this) {
                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
                            sponsorList.add(myBitmap);
                        }
                    }
                };
                ff.execute(url);
            }
            if (fMenuBottoni && id1.contains(getResources().getString(R.string.deviceName)) && id1.contains("SFONDO")) {
                Log.i("SFONDO", "sono nell'if");
                Log.i("SFONDO",id1);
                Node srcNode = parserRisorse.getChildWithName(parserRisorse.getItem(id1), "Src");
                // url stays empty when the item has no Src node, and the lookup is still started
                // with it.
                String url= "";
                if (srcNode != null) {
                    url = Html.fromHtml(srcNode.getTextContent()).toString();
                }
                Log.i("SFONDO", url);

                FileFinder ff = new FileFinder(this) {
                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            Log.i("SFONDO", "metto il bitmap");

                            Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());

                            // The panel background is set only on API 16 and above; older versions
                            // ignore the decoded bitmap.
                            if (Build.VERSION.SDK_INT >= 16) {
                                Log.i("SFONDO", "set background");
                                ImageView imageView = (ImageView) ((Activity) context).findViewById(R.id.bottomPanelBackgroundImage);
                                // The height keeps the image's aspect ratio at the view's width;
                                // e.g. width 1080 with a 540x270 bitmap gives ratio 0.5 and height
                                // 540.
                                float wSchermo = imageView.getWidth();
                                float wImg = myBitmap.getWidth();
                                float hImg = myBitmap.getHeight();
                                float propImg = hImg / wImg;
                                float hSchermo = wSchermo * propImg;

                                imageView.getLayoutParams().height = Math.round(hSchermo);


                                imageView.setImageBitmap(myBitmap);
                            }

                        }
                    }
                };
                ff.execute(url);

            }

        }
        // sponsor is assigned only here, after settings load; the rotation runnable and onResume
        // use it when sponsorList is not empty.
        sponsor = (ImageView) findViewById(R.id.sponsor);


    }

    /**
     * Builds the menu once ads are dealt with: the bottom sliding panel when the flag is set,
     * otherwise a list fragment filled from the "MULTIMenu" file.
     */
    private void riempiLista() {

        boolean fMenuBottoni = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getBoolean("com.pellaTia.apptc20.fMenuAppBottoni", false);

        if (fMenuBottoni) {
            creaPannelloDalBasso();


        } else {
            final ListFragment menuList = new MenuListaFragment();
            FileFinder ff = new FileFinder(this) {
                @SuppressLint("UseSparseArrays")
                @Override
                protected void onPostExecute(File result) {
                    super.onPostExecute(result);
                    try {
                        WauXMLDomParser menuParser = new WauXMLDomParser(new FileInputStream(result));
                        // Maps the list row's title view to the XML field "Titolo" for the
                        // adapter.
                        HashMap<Integer, String> map = new HashMap<Integer, String>();
                        map.put(R.id.menu_multi_list_item_title, "Titolo");
                        MenuAdapter menuAdapter = new MenuAdapter(
                                AppActivity.this,
                                R.layout.menu_multi_list_item,
                                map,
                                menuParser, false);
                        menuList.setListAdapter(menuAdapter);
                        // Passing null oldId and null display type places the list in
                        // fragment_container without a back-stack entry.
                        onFragmentItemSelected(menuList, null, null);
                        // Pending notifications from the launch intent are shown after the menu:
                        // "ids" opens the info detail and "idNews" opens the news; both can run.
                        String[] idsExtra = getIntent().getStringArrayExtra("ids");

                        if (idsExtra != null) {
                            mostraNotifica();
                        }
                        if (getIntent().getStringExtra("idNews") != null) {
                            //si prende giusto la news

                            mostraNotificaNews();
                        }

                    } catch (Exception e) {
                        ContainerActivity.handleException(e);
                    }
                }
            };
            ff.execute("MULTIMenu");
        }


    }

    /**
     * Sets up the bottom sliding panel. The panel starts with canChangePosition(false), and the
     * slide listener hides the bottom bar near the top and shows or hides fragment tabs as the
     * panel opens and closes.
     */
    private void creaPannelloDalBasso() {
        bottomPanel = new BottomPanelApp();
        iconaSezione = (ImageView) findViewById(R.id.icona_sezione);
        mLayout = (SlidingUpPanel) findViewById(R.id.sliding_layout);
        mLayout.canChangePosition(false);
        final View bar = findViewById(R.id.bottom_bar);

        mLayout.addPanelSlideListener(new SlidingUpPanel.PanelSlideListener() {
            private boolean avevaTabs = false;

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Hides the bar once the slide passes the bar's share of the layout; e.g. a 100 px
                // bar in a 1000 px layout hides it above an offset of 0.9.
                if (slideOffset > 1 - ((float) bar.getHeight() / (float) mLayout.getHeight())) {
                    findViewById(R.id.bottom_bar).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanel.PanelState previousState, SlidingUpPanel.PanelState newState) {
                if (newState.equals(SlidingUpPanel.PanelState.EXPANDED)) {
                    findViewById(R.id.bottom_bar).setVisibility(View.GONE);
                    ScrollView scrollView = (ScrollView) view.findViewById(R.id.button_container);
                    // The button list is reloaded only when its scroll view has no children.
                    if (scrollView.getChildCount() == 0) {
                        bottomPanel.ricaricaVista();
                    }

                    // The front fragment is taken from fragment_container0 first and from
                    // fragment_container otherwise; tabs are hidden only if it is resumed.
                    Fragment f = getFragmentManager().findFragmentById(R.id.fragment_container0);
                    if (f == null) {
                        f = getFragmentManager().findFragmentById(R.id.fragment_container);
                    }
                    if (f != null && f.isResumed()) {
                        if (f instanceof TabbedFragmentInterface) {
                            ((TabbedFragmentInterface) f).hideTabs();
                        }
                    }
                }
                if (newState.equals(SlidingUpPanel.PanelState.COLLAPSED) || newState.equals(SlidingUpPanel.PanelState.HIDDEN)) {
                    // A PhotoPager2 in fragment_container0 hides its banner on collapse before
                    // tabs are shown again.
                    Fragment f = getFragmentManager().findFragmentById(R.id.fragment_container0);
                    if (f instanceof PhotoPager2) {
                        ((PhotoPager2) f).hideBanner();
                    }
                    if (f == null) {
                        f = getFragmentManager().findFragmentById(R.id.fragment_container);
                    }
                    if (f != null && f.isResumed()) {
                        if (f instanceof TabbedFragmentInterface) {
                            ((TabbedFragmentInterface) f).showTabs();
                        }
                    }
                }

            }
        });


        // Puts the panel's fragment into container_frag before pending notifications open on top.
        getFragmentManager().beginTransaction().replace(R.id.container_frag, bottomPanel).commit();


        String[] idsExtra = getIntent().getStringArrayExtra("ids");
        if (idsExtra != null) {
            mostraNotifica();
        }
        if (getIntent().getStringExtra("idNews") != null) {
            mostraNotificaNews();
        }

    }

    /**
     * Clears the wait flag before replaying the pending click; gestore must already exist through
     * creaGestoreClick. Parsing errors are only printed.
     */
    public void activityResultDopoClick() {
        gestore.setAspettaUtente(false);
        try {
            gestore.faiClick();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null in list-menu mode, since only creaPannelloDalBasso assigns mLayout; the polling
     * runnables check for that.
     */
    public SlidingUpPanel getSlidingUpPanel() {
        return mLayout;
    }

    /**
     * Routes fragments chosen from the dynamic menu as if they came from fragment_container.
     */
    private void creaGestoreClick(Fragment f) {
        MenuDinamicoSceltaSelezionata sceltoFrag = new MenuDinamicoSceltaSelezionata() {
            @Override
            public void onSceltoFrammento(Fragment fragment, String tipoVisualizzazione) {
                onFragmentItemSelected(fragment, R.id.fragment_container, tipoVisualizzazione);
            }
        };
        gestore = new GestoreClickListaMultiEvento(sceltoFrag, this, f);
    }


    @Override
    @SuppressLint("UseValueOf")
    public void onFragmentItemSelected(Fragment fragment, Integer oldId, String tipoVisualizzazione) {
        if (oldId != null) {
            Fragment oldFrag = getFragmentManager().findFragmentById(oldId);
        }
        if ("schermo intero".equals(tipoVisualizzazione) || fragment.getClass().equals(HomeFragment.class) || fragment.getClass().equals(PhotoPager2.class) || fragment.getClass().equals(PlayerFragment.class)) {
            if (findViewById(R.id.fragment_container0) != null) {
                getFragmentManager().beginTransaction().replace(R.id.fragment_container0, fragment).addToBackStack(fragment.getClass().getName()).commit();
            } else {
                getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(fragment.getClass().getName()).commit();
            }
        } else {

            // Comparing through Integer.equals keeps a null oldId from matching.
            if (new Integer(R.id.fragment_container).equals(oldId)) {
                if (findViewById(R.id.fragment_container2) != null) {
                    // A back-stack entry is added only when fragment_container2 was empty; later
                    // details replace it without one.
                    if (getFragmentManager().findFragmentById(R.id.fragment_container2) == null) {
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container2, fragment).addToBackStack(fragment.getClass().getName()).commit();
                    } else {
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container2, fragment).commit();
                    }
                } else {
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(fragment.getClass().getName()).commit();
                }
            } else if (new Integer(R.id.fragment_container2).equals(oldId)) {
                Fragment oldFrag = getFragmentManager().findFragmentById(oldId);
                // Map and plan views keep stacking in fragment_container2 instead of shifting the
                // old detail.
                if (oldFrag.getClass().equals(LuoghiMappaFragment.class) || oldFrag.getClass().equals(PlanFragment.class) || oldFrag.getClass().equals(LuoghiSpecificaFragment.class)) {
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container2, fragment).addToBackStack(fragment.getClass().getName()).commit();
                } else {
                    // Moves a copy of the detail fragment into the list container and shows the new one as detail
                    Fragment.SavedState savedState = getFragmentManager().saveFragmentInstanceState(oldFrag);
                    try {
                        // Requires a public no-argument constructor; failure is passed to
                        // ContainerActivity.handleException and nothing is committed.
                        Fragment oldCopy = (Fragment) oldFrag.getClass().newInstance();
                        oldCopy.setInitialSavedState(savedState);
                        Bundle bundle = oldFrag.getArguments();
                        oldCopy.setArguments(bundle);
                        // The parser is copied only for classes whose direct superclass is
                        // BasicFragment or SectionFragment; deeper subclasses get none.
                        if (oldFrag.getClass().getSuperclass() == BasicFragment.class) {
                            ((BasicFragment) oldCopy).setDomParser(((BasicFragment) oldFrag).getDomParser());
                        } else if (oldFrag.getClass().getSuperclass() == SectionFragment.class) {
                            ((SectionFragment) oldCopy).setDomParser(((SectionFragment) oldFrag).getDomParser());
                        }

                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.fragment_container2, fragment);
                        ft.replace(R.id.fragment_container, oldCopy);
                        ft.addToBackStack(fragment.getClass().getName());
                        ft.commit();
                    } catch (Exception e) {
                        ContainerActivity.handleException(e);
                    }
                }
            } else if (oldId == null) {
                // With no origin, detail types fill fragment_container0, "lista" clears any
                // full-screen fragment and fills fragment_container, and anything else fills
                // fragment_container without history.
                if ("dettaglio".equals(tipoVisualizzazione) || "schermo intero".equals(tipoVisualizzazione)) {
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container0, fragment).commit();
                } else if ("lista".equals(tipoVisualizzazione)) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment oldFull = getFragmentManager().findFragmentById(R.id.fragment_container0);
                    if (oldFull != null) {
                        ft.remove(oldFull);
                    }
                    ft.replace(R.id.fragment_container, fragment).commit();
                } else {
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
                }
            }
        }
    }

    /**
     * Applies to both sponsor and banner, but getSponsorVisibility reports only the banner's
     * state.
     */
    @Override
    public void setSponsorVisibility(int visibility) {
        sponsor.setVisibility(visibility);
        banner.setVisibility(visibility);
    }

    @Override
    public void setDrawerVisibility(int param) {

    }

    @Override
    public int getSponsorVisibility() {
        return banner.getVisibility();
    }

    @Override
    public void onSezioneCambiata(Sezione.TipoSezione tipo) {
        if (Sezione.TipoSezione.DATI_APP == tipo) {
            scaricaImpostazioni();
        }
    }


    @Override
    public void onDatiPressed(Boolean apriActivity) {
        // codApp comes from applicaImpostazioni and is null until settings have loaded.
        AlertDialogBuilder adb = new AlertDialogBuilder(this, true, codApp, apriActivity, null);
        AlertDialog alert = adb.create();
        // The soft keyboard is forced visible when the dialog opens.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 15 shows a news item when the result carries idNews. Any other request,
        // such as the ads activity started with 0, builds the menu on RESULT_OK and closes this
        // activity on RESULT_CANCELED.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 15) {
            if (data != null && data.getStringExtra("idNews") != null) {
                mostraNotificaNews();
            }
        } else {
            if (resultCode == RESULT_OK) {
                riempiLista();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    /**
     * Fetches "ADVERTISING_APP" online and keeps only items between _D_INIZIO and _D_FINE.
     * Remaining ads start AdsActivity for result; no ads build the menu directly.
     */
    private void downloadAds() {
        OnlineFinder of = new OnlineFinder(this) {
            @Override
            protected void onPostExecute(File result) {
                super.onPostExecute(result);
                if (result != null) {
                    try {
                        WauXMLDomParser adsParser = new WauXMLDomParser(new FileInputStream(result));
                        adsParser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", "-1");

                        if (adsParser.getItemsLength() > 0) {
                            Intent adsIntent = new Intent(AppActivity.this, AdsActivity.class);
                            adsIntent.putExtra("item", "-1");
                            adsIntent.putExtra("tipo", "ADVERTISING_APP");
                            startActivityForResult(adsIntent, 0);
                        } else {
                            riempiLista();
                        }
                    } catch (Exception e) {
                        // A file that fails to parse is deleted before the exception is handled,
                        // and the menu is not built.
                        result.delete();
                        ContainerActivity.handleException(e);
                    }
                } else {
                    // Without a downloaded file the activity cannot continue: the dialog's only
                    // button closes it.
                    AlertDialog popup = new AlertDialog.Builder(AppActivity.this).setNeutralButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setMessage(getString(R.string.errore_download)).create();
                    popup.show();
                }
            }
        };
        of.execute("ADVERTISING_APP");
    }

    /*
    *  method to generate alert for huawei
    *
    * */

    private void ifHuaweiAlert() {

        final SharedPreferences settings = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
        final String saveIfSkip = "skipProtectedAppsMessage";
        boolean skipMessage = settings.getBoolean(saveIfSkip, false);
        if (!skipMessage) {
            final SharedPreferences.Editor editor = settings.edit();

            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            boolean isHuawei = isCallable(intent);
            if (isHuawei) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Huawei Protected Apps")
                        .setMessage(R.string.huawei_message)
                        .setPositiveButton(R.string.huawei_protected, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                huaweiProtectedApps();
                            }
                        })
                        .setNegativeButton(R.string.huawei_nomore, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                editor.putBoolean(saveIfSkip, true);
                                editor.apply();
                            }
                        })
                        .setNeutralButton(android.R.string.cancel, null)
                        .show();
            } else {
                editor.putBoolean(saveIfSkip, true);
                editor.apply();
            }
        }
    }


    /**
     * Resolves only activities that accept the default category; an empty result means the intent
     * cannot be started.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Opens the same component that isCallable checked.
     */
    private void huaweiProtectedApps() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        startActivity(intent);
    }

    /**
     * Uses reflection to call Process.myUserHandle and UserManager.getSerialNumberForUser,
     * returning the serial as text. It returns an empty string when the service is missing, the
     * serial is null or reflection fails.
     */
    private String getUserSerial() {
        //noinspection ResourceType
        Object userManager = getSystemService(Context.USER_SERVICE);
        if (null == userManager) return "";

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        return "";
    }

}
