/*
 * Hosts an event's screens by swapping fragments among a left column (fragment_container0), a main
 * container (fragment_container) and a detail container (fragment_container2), choosing the target
 * from the fragment's class and from the container the selection came from. initUI picks a layout
 * from the per-event fMenuBottoni preference and builds either a left drawer menu or a bottom
 * sliding panel. It then starts a chain: downloadAds fetches the ads file, may open AdsActivity,
 * and calls downloadFeatureEvento, whose HOME file feeds impostaDatiEvento (colours and flags
 * saved to preferences) and impostaImmaginiBanner (header, background and sponsor bitmaps). While
 * resumed, a Handler timer cycles the sponsor bitmaps every 10 seconds, and onResume and onPause
 * register and unregister the push receiver and the data-change listener in pairs. Push bundles
 * and launch-intent extras open info, survey, message or news screens directly.
 */
package com.pellaTia.apptc20.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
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
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.bottomPanel.BottomPanelEvento;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.AlertDialogBuilder;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSinistra;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.fragments.EspositoriIntermedioFragment;
import com.pellaTia.apptc20.fragments.EspositoriListaFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.LuoghiIntermedioFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.ProgrammaFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.fragments.SurveyDomandeContainerFragment;
import com.pellaTia.apptc20.fragments.TabbedFragmentInterface;
import com.pellaTia.apptc20.fragments.TelevoterDomandeFragment;
import com.pellaTia.apptc20.fragments.TelevoterRisposteFragment;
import com.pellaTia.apptc20.fragments.TelevoterSessioneFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.notifiche_push.PrimaryBroadcastReceiver;
import com.pellaTia.apptc20.programmaNuovo.ListaTagFragment;
import com.pellaTia.apptc20.programmaNuovo.LoadingFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.programmaNuovo.SinotticoNuovoFragment;
import com.pellaTia.apptc20.programmaNuovo.TrovatiListFragment;
import com.pellaTia.apptc20.social.ContattiFragment;
import com.pellaTia.apptc20.social.MessaggiFragment;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressLint("UseValueOf")
public class ContainerActivity extends Activity implements OnRowSelectedListener, HomeFragment.OnDatiPressedListener, 
SezioneCambiataListener, BannerActivity {

	/**
	 * Created only by configuraMenuSinistra when the layout has a drawer_layout, and null
	 * otherwise; isMenuFromBottom relies on that null.
	 */
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * The left drawer view, assigned only in the drawer layout; impostaDatiEvento colours it and
	 * chiudiMenu closes it.
	 */
	private RelativeLayout mDrawerList;
	/**
	 * The app-wide preferences file; most keys get idEvento appended, so each event keeps its own
	 * values under the same file.
	 */
	private SharedPreferences prefs;
	/**
	 * Registered in onResume for the package's GOT_PUSH action at priority 2 and unregistered in
	 * onPause, so it acts only while this activity is in the foreground.
	 */
	final PrimaryBroadcastReceiver mBroadcastReceiver = new PrimaryBroadcastReceiver() {

		@Override
		public void lanciaFragment(Bundle bundle) {
			// idInfo, idSurvey and mailMittente are checked in that order and only the first
			// present one is handled, but idNews is tested separately, so a bundle carrying both
			// idInfo and idNews opens both screens.
			if (bundle.containsKey("idInfo")) {
				String[] idsExtra = bundle.getStringArray("ids");
				// Passes the application context, whereas apriNotifica passes the activity;
				// mostraInfo reads index 1 of the array, so "ids" must hold at least two entries.
				mostraInfo(idsExtra,getApplicationContext());
			} else if (bundle.containsKey("idSurvey")) {
				avviaDirettamenteSurvey(bundle);				
			} else if (bundle.containsKey("mailMittente")) {
				avviaDirettamenteMessaggi(bundle);				
			}
			if (bundle.containsKey("idNews")) {
				avviaDirettamenteNews(bundle);				
			}
		}

		@Override
		public boolean controllaNonEssereInChat() {
			// Starts false so that any NullPointerException below leaves the answer "in chat";
			// true only when neither the main nor the detail container shows a MessaggiFragment.
			boolean toReturn = false;
			try {
				// instanceof, since a container may hold no fragment (or not exist, on phones)
				if (!(getFragmentManager().findFragmentById(R.id.fragment_container) instanceof MessaggiFragment) &&
					(!(getFragmentManager().findFragmentById(R.id.fragment_container2) instanceof MessaggiFragment))) {
						toReturn = true;
				}
			} catch (NullPointerException e) {
				toReturn = false;
			}
			return toReturn;
		}
	};
	/**
	 * Parser of the HOME feature file, set when downloadFeatureEvento finishes and returned by
	 * getParser; null before that.
	 */
	private WauXMLDomParser parser;
	/**
	 * Header image; its current height also sets the sponsor view's height on each timer tick.
	 */
	private ImageView banner;
	private ImageView sponsor;
	/**
	 * Filled by the FileFinder callbacks in impostaImmaginiBanner as each sponsor download ends,
	 * so the order follows completion; the timer reads it on the main thread.
	 */
	private ArrayList<Bitmap> sponsorList = new ArrayList<Bitmap>();
	/**
	 * Index of the next sponsor bitmap to show; reset to 0 in onResume and when the list is
	 * reloaded, and kept in range by the modulo in the timer.
	 */
	private int start = 0;
	boolean cliccato=false;
    private Handler timerSponsorHandler;
    private Runnable timerSponsorRunnable;
	/**
	 * Read from preferences in initUI; empty when never stored, and "0" when the stored value is
	 * "appMULTI".
	 */
	private String idEvento;
	/**
	 * initUI creates menuDinamicoSinistra in the drawer layout and bottomPanel in the bottom-menu
	 * layout; the other one stays null, and callers test for null before use.
	 */
	private MenuDinamicoSinistra menuDinamicoSinistra;
	private BottomPanelEvento bottomPanel;
	/**
	 * The sliding panel that hosts the bottom menu; null in the drawer layout, which is how
	 * several methods here tell the two layouts apart.
	 */
	private SlidingUpPanel mLayout;
	private ImageView iconaSezione;
	/**
	 * verdino is the background colour and verdone the main colour, both set only by
	 * impostaDatiEvento; until the HOME file is read they stay 0.
	 */
	private int verdino;
	private int verdone;
	/**
	 * Set by apriNotifica for info and survey notifications; until then a launch intent carrying
	 * "ids" keeps menu picks from committing any transaction.
	 */
	private boolean apertaNotifica=false;
	/**
	 * True when the launch intent carries any of the four notification extras; it keeps
	 * onActivityResult from auto-clicking the first menu entry after the ads.
	 */
	private boolean notifica=false;
	/**
	 * Taken from _SERIALNUMBER in the HOME file, empty when the node is missing, and also saved
	 * globally under "serialNumber".
	 */
	private String serialNumber = "";

	/**
	 * Downloads the SURVEY file through OnlineFinder, looks for the survey whose _ID_SURVEY equals
	 * the bundle's idSurvey, and opens a SurveyDomandeContainerFragment with that survey's
	 * questions; nothing is committed when the download fails or no survey matches.
	 */
	@SuppressLint("UseValueOf")
	private void avviaDirettamenteSurvey(Bundle bundle) {
		new OnlineFinder(ContainerActivity.this) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// A null file means the download failed; then no screen opens and no error is
				// shown.
				if (result!=null) {
					try {
						final FragmentTransaction ft = getFragmentManager().beginTransaction();
						SurveyDomandeContainerFragment new_frag = new SurveyDomandeContainerFragment();							
						WauXMLDomParser parserSurvey = new WauXMLDomParser(new FileInputStream(result));
						for (int i=0; i<parserSurvey.getItemsLength(); i++) {							
							Node n = parserSurvey.getItems().item(i);
							// The bundle value is fetched as an Object, so the match is a plain
							// equals between the node text and that value; the first matching
							// survey wins because of the break.
							if (parserSurvey.getChildWithName(n, "_ID_SURVEY").getTextContent().equals(bundle.get("idSurvey"))) {
								Node domandeNode =  parserSurvey.getChildWithName(n,"Domande");
								NodeList domandeList = domandeNode.getChildNodes();
								// The questions are wrapped in a new parser that sorts them by
								// _N_ORDINE, so the fragment sees them in that order.
								String[] sorting = new String[1];
								sorting[0] = "_N_ORDINE";
								WauXMLDomParser domandeParser = new WauXMLDomParser(domandeList,sorting,null,(String)null);
								new_frag.setDomParser(domandeParser);																
								// The whole incoming bundle becomes the fragment's arguments, so
								// the fragment receives idSurvey as well.
								new_frag.setArguments(bundle);
								break;
							}						
						}
						// getDomParser stays null when no survey matched, which is the signal to
						// commit nothing.
						if (new_frag.getDomParser()!=null) {
							ft.replace(R.id.fragment_container, new_frag);
							if (getFragmentManager().findFragmentById(R.id.fragment_container2)!=null) {
								ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container2));
							}
							if (getFragmentManager().findFragmentById(R.id.fragment_container0)!=null) {
								ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
							}
							// The lookups still see the state before this transaction, so the
							// back-stack entry is added only when the main container or the left
							// column already held something; the first screen opened into an empty
							// activity therefore cannot be popped back to a blank screen.
							if (!(getFragmentManager().findFragmentById(R.id.fragment_container)==null &&
										getFragmentManager().findFragmentById(R.id.fragment_container0)==null)) {
								ft.addToBackStack(new_frag.getClass().getName());
							}
							ft.commit();
						}
					} catch (FileNotFoundException e) {
						// Each parse or IO failure is only printed through handleException, and
						// the survey screen is not opened.
						handleException(e);
					} catch (ParserConfigurationException e) {
						handleException(e);
					} catch (SAXException e) {
						handleException(e);
					} catch (IOException e) {
						handleException(e);
					}
				}
			}
		}.execute("SURVEY");
	}
	/**
	 * Opens a ContattiFragment synchronously with the bundle, which carries mailMittente, as its
	 * arguments; it clears the detail container and left column and uses the same back-stack rule
	 * as the survey path.
	 */
	@SuppressLint("UseValueOf")
	private void avviaDirettamenteMessaggi(Bundle bundle) {
		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		ContattiFragment new_frag = new ContattiFragment();
		new_frag.setArguments(bundle);
		ft.replace(R.id.fragment_container, new_frag);
		if (getFragmentManager().findFragmentById(R.id.fragment_container2)!=null) {
			ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container2));
		}
		if (getFragmentManager().findFragmentById(R.id.fragment_container0)!=null) {
			ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
		}
		if (!(getFragmentManager().findFragmentById(R.id.fragment_container)==null &&
					getFragmentManager().findFragmentById(R.id.fragment_container0)==null)) {
			ft.addToBackStack(new_frag.getClass().getName());
		}
		ft.commit();
	}
	
	/**
	 * With an idEvento in the bundle, opens a NewsFragment here; without one, the activity hands
	 * idNews back through its result intent with result code 5 and finishes.
	 */
	@SuppressLint("UseValueOf")
	private void avviaDirettamenteNews(Bundle bundle) {
		if (bundle.getString("idEvento")!=null) {
			final FragmentTransaction ft = getFragmentManager().beginTransaction();
			final NewsFragment new_frag = new NewsFragment();
			new_frag.setArguments(bundle);
			ft.replace(R.id.fragment_container, new_frag);
			if (getFragmentManager().findFragmentById(R.id.fragment_container2)!=null) {
				ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container2));
			}
			if (getFragmentManager().findFragmentById(R.id.fragment_container0)!=null) {
				ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
			}
			if (!(getFragmentManager().findFragmentById(R.id.fragment_container)==null &&
						getFragmentManager().findFragmentById(R.id.fragment_container0)==null)) {
				ft.addToBackStack(new_frag.getClass().getName());
			}
			ft.commit();
				// Polls every 100 ms until the news fragment is resumed, then collapses the bottom
				// panel; it stops once the fragment is not added.
				final Handler handler = new Handler(Looper.getMainLooper());
				Runnable runnable = new Runnable() {				
					@Override
					public void run() {
						if (new_frag.isResumed()) {
						//Il frammento è attivo
							if (getSlidingUpPanel()!=null) {
								SlidingUpPanel mLayout = ContainerActivity.this.getSlidingUpPanel();
								mLayout.canChangePosition(true);
								// A panel caught in DRAGGING is first set internally to HIDDEN and
								// then asked for COLLAPSED, the same sequence chiudiMenu and
								// collassaMenu use.
								if (mLayout.getPanelState()==SlidingUpPanel.PanelState.DRAGGING) {
									mLayout.setPanelStateInternal(SlidingUpPanel.PanelState.HIDDEN);
								}
								mLayout.setPanelState(SlidingUpPanel.PanelState.COLLAPSED);
								Log.i("PANEL", "collapsed");


							}
						} else if (new_frag.isAdded()) {						
							handler.postDelayed(this, 100);
						}					
					}
				};
				// A zero delay still posts the check, so the first test runs on a later main-loop
				// pass, after the commit above has been scheduled.
				handler.postDelayed(runnable, 0);					
		} else {
			Intent i = getIntent();
			i.putExtra("idNews", bundle.getString("idNews"));
			// setResult passes getIntent(), the same intent that just received the idNews extra.
			setResult(5, getIntent());
			finish();
		}
	}

	private SlidingUpPanel getSlidingUpPanel() {
		return mLayout;
	}
	
	public String getIdEvento() {
		return idEvento;
	}

	/**
	 * The display size is converted to dp before super.onCreate so the orientation can be forced
	 * before any layout is set. For example, a 1600 by 2560 px portrait panel at density 2.0 gives
	 * 800 by 1280 dp, which matches the test exactly and forces landscape; the same panel read in
	 * landscape gives 1280 by 800 dp and is left alone.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.w("CICLO","onCreate layout");
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float scaleFactor = metrics.density;
		float heightDp = metrics.heightPixels / scaleFactor;
		float widthDp = metrics.widthPixels / scaleFactor;
		float smallestWidth = Math.min(widthDp, heightDp);
		super.onCreate(savedInstanceState);
		boolean dagirare=false;
		if (heightDp==1280 && widthDp==800) {
		//Lo schermo è molto corto e bisogna ruotarlo. La forzatura di orientamento va fatta
		//prima della loro creazione.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			// With dagirare true, initUI sets the layout but skips building views, menus, the ads
			// chain and the menu fragment; those are left for the initUI(false) that
			// onConfigurationChanged runs after the rotation.
			dagirare=true;	
			Log.w("CICLO","forzatura layout");
		}
		initUI(dagirare);
		// The protected-apps prompt is shown only for an activity not opened with eventoInMulti
		// set.
		boolean isMulti = getIntent().getBooleanExtra("eventoInMulti", false);
		if (!isMulti) {
			ifHuaweiAlert();
		}
	}

	/**
	 * Runs on create and on every configuration change. It loads idEvento and the
	 * notification-centre email, picks the layout, and, when dagirare is false, wires the
	 * menu-selection callback, builds the drawer or bottom panel, opens any launch notification
	 * and starts the ads chain. It then commits the menu fragment and, only on the first run,
	 * creates the sponsor timer.
	 */
	private void initUI(boolean dagirare) {
		boolean isMulti = getIntent().getBooleanExtra("eventoInMulti", false);
		prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// An idEvento of "appMULTI" becomes "0" for every key and download built from it below.
		if("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}					
		// The email is read under the event's key, defaulting to NO_LOGIN, and handed to the
		// shared notification centre before onResume adds this activity as a listener.
		CentraleNotificheDatiCambiati.getInstance(this).setEmail(prefs.getString("com.pellaTia.apptc20.EMAIL"+idEvento, "NO_LOGIN"));
		boolean fMenuBottoni = prefs.getBoolean("com.pellaTia.apptc20.fMenuBottoni"+idEvento, false);
		Log.w("CONTAINER","metto layout, da girare"+dagirare);
		if (fMenuBottoni) { 
			setContentView(R.layout.activity_container_bottomnav);
		} else {
			setContentView(R.layout.activity_container);
		}
		// Any one of the four extras counts as a notification launch; apriNotifica then tells
		// which one it is.
		notifica = getIntent().hasExtra("idInfo") || getIntent().hasExtra("idSurvey")
				|| getIntent().hasExtra("mailMittente") || getIntent().hasExtra("idNews");
		if (!dagirare) {
		//Quando lo schermo è orizzontale, a seguito di una rotazione allora l'activity viene creata
		//quindi questi lanci verrebbero fatti due volte quando lo schermo è già orizzontale		
			banner = (ImageView) findViewById(R.id.header);		
			sponsor = (ImageView) findViewById(R.id.sponsor);
			// One callback serves both menus: the drawer and the bottom panel both report the
			// chosen fragment through it.
			MenuDinamicoSceltaSelezionata onSceltaSelezionata = new MenuDinamicoSceltaSelezionata() {
	
				@Override
				public void onSceltoFrammento(final Fragment fragment, String tipoVisualizzazione) {
					cliccato=true;
					String[] idsExtra = ContainerActivity.this.getIntent().getStringArrayExtra("ids");
					// While the intent carries "ids" and no notification has been opened yet, a
					// menu pick commits nothing, and the menu is left as it is.
					if ((idsExtra==null)||(apertaNotifica)) {												
						final FragmentTransaction ft = ContainerActivity.this.getFragmentManager().beginTransaction();
						// On a two-pane layout (fragment_container0 exists), Home, WebPage,
						// TelevoterSessione and MenuProgramma fragments go into the left column,
						// clearing the main container. Any other class, or any class on a
						// single-pane layout, replaces the main container and clears the other
						// two.
						if (!(fragment.getClass().equals(HomeFragment.class)||
								fragment.getClass().equals(WebPageFragment.class)||
								(fragment.getClass().equals(TelevoterSessioneFragment.class)
										||(fragment.getClass().equals(MenuProgrammaFragment.class))))
										||(findViewById(R.id.fragment_container0)==null)) {
							ft.replace(R.id.fragment_container, fragment);
							if (getFragmentManager().findFragmentById(R.id.fragment_container2)!=null){
								ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container2));
							}
							if (getFragmentManager().findFragmentById(R.id.fragment_container0)!=null){
								ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
							}
							// Same rule as in the direct-launch paths: the first pick into an
							// empty activity gets no back-stack entry.
							if (getFragmentManager().findFragmentById(R.id.fragment_container)!=null ||
									getFragmentManager().findFragmentById(R.id.fragment_container0)!=null) {
								ft.addToBackStack(fragment.getClass().getName());
							}
						} else {
							ft.replace(R.id.fragment_container0, fragment);
							if (getFragmentManager().findFragmentById(R.id.fragment_container)!=null){
								ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container));
								// In this branch the back-stack entry is added only when a
								// main-container fragment is removed, so a left-column swap over
								// an empty main container cannot be undone with Back.
								ft.addToBackStack(fragment.getClass().getName());
							}
						}
						ft.commit();
					}
					// Reposts itself every 100 ms until the chosen fragment is resumed, then
					// closes the menu. It stops once the fragment is not added (replaced by a
					// later pick, or never committed).
					final Handler handler = new Handler();
					Runnable runnable = new Runnable() {
	
						@Override
						public void run() {
							if (fragment.isResumed()) {
							//Il frammento è attivo
								chiudiMenu(fMenuBottoni);
							} else if (fragment.isAdded()) {
								handler.postDelayed(this, 100);
							}
						}
					};
					handler.postDelayed(runnable, 0);
				}
	
			};
			// The menu is told about notifica and isMulti before it is attached to the left_drawer
			// container below.
			if (!fMenuBottoni) {
				menuDinamicoSinistra = new MenuDinamicoSinistra();
				menuDinamicoSinistra.setInfo(this,notifica,isMulti);
	
				mDrawerList = (RelativeLayout) findViewById(R.id.left_drawer);
							
				menuDinamicoSinistra.setOnSceltaSelezionata(onSceltaSelezionata);
				}  else {
				bottomPanel = new BottomPanelEvento();
				
				bottomPanel.setOnSceltaSelezionata(onSceltaSelezionata);
	
				iconaSezione = (ImageView) findViewById(R.id.icona_sezione);
				 
			 	mLayout = (SlidingUpPanel) findViewById(R.id.sliding_layout);	
			 	// Position changes stay disabled until chiudiMenu, collassaMenu or the news poll
			 	// call canChangePosition(true).
			 	mLayout.canChangePosition(false);
				final View bar = findViewById(R.id.bottom_bar);
				mLayout.addPanelSlideListener(new SlidingUpPanel.PanelSlideListener() {
					private boolean avevaTabs=false;
					private String titoloOld=null;
					@Override
					public void onPanelSlide(View panel, float slideOffset) {
					//Nascondo la barra qando si apre la schermata del menu (cioè quando si setta il listener)
						if (slideOffset>1f-(float)bar.getHeight()/mLayout.getHeight()) {
							findViewById(R.id.bottom_bar).setVisibility(View.GONE);						
						}
						else {
							findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
						}
					}
	
					@SuppressLint("ResourceAsColor")
					@Override
					public void onPanelStateChanged(View view, SlidingUpPanel.PanelState previous, SlidingUpPanel.PanelState newState) {
				//Quando la schermata del menu viene aperta, viene rimpiazzato il nome del fragment con quello dell'app
					//(solo se è stato aperto per selezionare il menu)
						if (newState.equals(SlidingUpPanel.PanelState.EXPANDED)) {
							findViewById(R.id.bottom_bar).setVisibility(View.GONE);
						//Aggiungo le opzioni al menu
							if(((ScrollView) view.findViewById(R.id.button_container)).getChildCount()==0) {
							//Il menu si costruisce solo se necessario
								bottomPanel.ricaricaVista();
							}
							// Picks the visible fragment in priority order: left column, then main
							// container, then detail container.
							Fragment f = getFragmentManager().findFragmentById(R.id.fragment_container0);
							if (f==null) {
								f= getFragmentManager().findFragmentById(R.id.fragment_container);
								if (f==null) {
									f= getFragmentManager().findFragmentById(R.id.fragment_container2);								
								}
							} 
							if (f!=null && f.isResumed() && f instanceof TabbedFragmentInterface) {
								((TabbedFragmentInterface)f).hideTabs();
							}
							if (f!=null) {
								// Removing the fragment's options menu clears its action-bar items
								// while the menu covers the screen; the COLLAPSED and HIDDEN
								// branch below gives them back.
								f.setHasOptionsMenu(false);
							}
							View v = getActionBar().getCustomView();  
							if (v!=null) {
							//Nascondo il titolo del fragment (se presente) e metto quello dell'intera applicazione
								v.setVisibility(View.INVISIBLE);
							}							
							// The current title is saved in titoloOld and replaced with app_name,
							// while the fragment's custom title view is hidden.
							titoloOld = getActionBar().getTitle().toString();							
							getActionBar().setTitle(getResources().getString(R.string.app_name));

						}
						// On collapse a PhotoPager2 in the left column is told to hide its banner,
						// and tabs are shown again only for a resumed TabbedFragmentInterface in
						// the left column or main container.
						if (newState.equals(SlidingUpPanel.PanelState.COLLAPSED)||newState.equals(SlidingUpPanel.PanelState.HIDDEN)) {
							Fragment f = getFragmentManager().findFragmentById(R.id.fragment_container0);
							if(f instanceof PhotoPager2) {
								((PhotoPager2)f).hideBanner();
							}
							if (f==null) {
								f= getFragmentManager().findFragmentById(R.id.fragment_container);
							} 
							if (f!=null && f.isResumed() && f instanceof TabbedFragmentInterface) {
								((TabbedFragmentInterface)f).showTabs();
							}
							if (f==null) {
								f= getFragmentManager().findFragmentById(R.id.fragment_container);
								if (f==null) {
									f= getFragmentManager().findFragmentById(R.id.fragment_container2);								
								}
							}
							if (f!=null) {
								f.setHasOptionsMenu(true);
							}
							View v = getActionBar().getCustomView();  
							if (v!=null) {
								v.setVisibility(View.VISIBLE);
							}
						}
					}
				});
				
				// In the bottom-menu layout the launch-intent notification is opened right away;
				// the drawer layout only passes notifica to the menu through setInfo.
				if (notifica) {
					apriNotifica(this);
				}
			}
			// Starts the ads, feature and banner chain; since onConfigurationChanged calls
			// initUI(false), the chain runs again on each configuration change.
			downloadAds(idEvento);
		}
		// configuraMenuSinistra runs even when dagirare is true, so the drawer toggle exists
		// before onPostCreate syncs it.
		if (!fMenuBottoni) {
			configuraMenuSinistra();
			if (!dagirare)
				//Quando lo schermo è orizzontale, a seguito di una rotazione allora l'activity viene creata
				//quindi questi lanci verrebbero fatti due volte quando lo schermo è già orizzontale						
				getFragmentManager().beginTransaction().replace(R.id.left_drawer, menuDinamicoSinistra).commit();	
		} else {
			if (!dagirare)
				//Quando lo schermo è orizzontale, a seguito di una rotazione allora l'activity viene creata
				//quindi questi lanci verrebbero fatti due volte quando lo schermo è già orizzontale
				getFragmentManager().beginTransaction().replace(R.id.container_frag, bottomPanel).commit();	
		}
		if (timerSponsorRunnable!=null) {
			// A configuration change keeps the running timer, which reads the new views.
			return;
		}
		// The runnable is created but not posted here; onResume posts it with a 10 second delay
		// and onPause removes it.
		timerSponsorHandler = new Handler();
		timerSponsorRunnable = new Runnable() {			 	     
             @Override
             public void run() {
            	 //Codice da far girare ciclicamente  	            	        
     	            int num = sponsorList.size();
     	            if (num!=0) {
	     	            Bitmap bmp = sponsorList.get(start);
	     	            sponsor.setImageBitmap(bmp);	     	           
	     	    		// The sponsor view is resized to the banner's current height on each tick,
	     	    		// so the two stay the same height.
	     	    		RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) sponsor.getLayoutParams();	     	    		
	     	    		par.height = banner.getHeight();
	     	    		sponsor.setLayoutParams(par);
	     	            start = (start + 1) % num;
     	            }
     	            // Keeps the rotation going every 10 seconds until onPause removes the
     	            // callback.
     	            timerSponsorHandler.postDelayed(this, 10000); 
             }
		};	   
		
	}

	/**
	 * Info and survey notifications need the "ids" extra, while mail and news do not. Both set
	 * apertaNotifica, which re-enables the menu picks that "ids" blocks.
	 */
	public void apriNotifica(Activity ac) {
		String[] idsExtra = getIntent().getStringArrayExtra("ids");
		if ((idsExtra!=null) && (getIntent().hasExtra("idInfo"))) {
			Log.w("NOTIFICA", "è una notifica info");
			mostraInfo(idsExtra,ac);
			apertaNotifica=true;				
		} else if ((idsExtra!=null) && (getIntent().hasExtra("idSurvey"))) {						
			Bundle choosenSurvey = new Bundle();
			choosenSurvey.putString("idSurvey", getIntent().getStringExtra("idSurvey"));
			//URGENZA LANCIO FRAMMENTO QUESTIONARIO
			avviaDirettamenteSurvey(choosenSurvey);
			apertaNotifica=true;
		} else if (getIntent().hasExtra("mailMittente")) {
			Bundle msgBundle = new Bundle();
			msgBundle.putString("mailMittente", getIntent().getStringExtra("mailMittente"));
			avviaDirettamenteMessaggi(msgBundle);
		} else if (getIntent().hasExtra("idNews")) {
			Bundle msgBundle = new Bundle();
			msgBundle.putString("idNews", getIntent().getStringExtra("idNews"));
			// idEvento comes from the launch intent; when it is missing, avviaDirettamenteNews
			// finishes this activity with result code 5 instead of opening the news.
			msgBundle.putString("idEvento", getIntent().getStringExtra("idEvento"));
			avviaDirettamenteNews(msgBundle);
		} 	

	}
	
	/**
	 * Reports the banner's visibility, which setSponsorVisibility always sets to the same value as
	 * the sponsor's.
	 */
	@Override
	public int getSponsorVisibility() {
		return banner.getVisibility();
	}

	@Override
	public void setSponsorVisibility(int visibility) {
		sponsor.setVisibility(visibility);
		banner.setVisibility(visibility);
	}

	/**
	 * Does nothing in layouts without a left_drawer view.
	 */
	@Override
	public void setDrawerVisibility(int visibility) {
		RelativeLayout drawer = (RelativeLayout) findViewById(R.id.left_drawer);
		if (drawer!=null) {
			drawer.setVisibility(visibility);
		}
	}

	/**
	 * True unless the bundle names an idEvento that is non-null and differs from this activity's;
	 * a bundle without the key counts as belonging. Example: with idEvento "12", a bundle carrying
	 * "15" gives false and one carrying "12" gives true.
	 */
	private boolean isNotificaDiEvento(Bundle bundle) {
		boolean result=true;
		if (bundle.containsKey("idEvento")) {
			String idEvento = bundle.getString("idEvento");
			if (idEvento!=null && this.idEvento!=null && !idEvento.equals(this.idEvento)) {
				result=false;
			}
		}
		return result;
	}
	
	/**
	 * Fetches the INFORMAZIONI file with FileFinder, uses getIdsList to collect the path of ids
	 * leading to the entry named by idsExtra[1], and opens a MULTIListaFragment that receives that
	 * path through setIdsToClick; then it closes the menu.
	 */
	private void mostraInfo(String[] idsExtra,final Context context) {
		Log.w("NOTIFICA","scarico le info");
		new FileFinder(context) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				try {				
					// A null file makes the FileInputStream constructor throw, so the catch below
					// prints the error and no screen opens.
					WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
					ArrayList<String> ids = new ArrayList<String>();
					WauXMLDomParser childs = getIdsList(ids,parser,idsExtra[1]);
					for (int i = 0; i < ids.size(); i++) {				
						MULTIListaFragment fragment = new MULTIListaFragment();
						fragment.setDomParser(parser);
						fragment.setInfoEvento(true);
						fragment.setIdsToClick(ids);
						final FragmentTransaction ft = getFragmentManager().beginTransaction();
						Log.w("NOTIFICA","carico i fragment");
						if (fragment != null) {
							ft.replace(R.id.fragment_container, fragment);
						}
						if (getFragmentManager().findFragmentById(R.id.fragment_container0)!=null) {
							ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
						}	
						ft.addToBackStack(fragment.getClass().getName());
						ft.commit();
						Log.w("NOTIFICA","fatto il commit");
					}
					chiudiMenu(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute("INFORMAZIONI");
	}
	
	/**
	 * Depth-first search. Example: item A holds item B, which holds the target C. The innermost
	 * call finds C and inserts it at the front, then each caller inserts its own id at the front,
	 * giving ids = [A, B, C], and the parser of the level holding C is returned. When no item
	 * matches, null comes back and ids is unchanged.
	 */
	private WauXMLDomParser getIdsList(ArrayList<String> ids,WauXMLDomParser parser,
			String idInfo) throws ParserConfigurationException, SAXException, IOException {
		/**
		 * Ritorna il parser del ramo dell'albero della classificazione che contiene l'informazione
		 * da mostrare (null se non trovata) e inserisce in testa a ids gli id del percorso fino ad essa.
		 */
		WauXMLDomParser found = null;
		for (int i=0; i < parser.getItemsLength(); i++) {
				Node item = parser.getItem(parser.getItemIdByIndex(i));
				String idItem = parser.getChildWithName(item, "Id").getTextContent();
				if (idInfo.equals(idItem)) {
					ids.add(0,idItem);
					found=parser;
					break;
				} else {
					// Each level's "item" children are wrapped in a fresh parser, so the recursion
					// depth equals the depth of the classification tree.
					WauXMLDomParser childFound = getIdsList(ids, 
							new WauXMLDomParser(parser.getAllChildsWithName(item, "item"),null,null,
									(String) null),
							idInfo);
					if (childFound!=null) {
						ids.add(0,idItem);
						found=childFound;
						break;
					}
				}
		}
		return found;
	}

	/**
	 * Paired with onPause: the push receiver, the sponsor timer and the data-change listener are
	 * all started here and stopped there.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.w("CICLO","onResume layout");
		IntentFilter filter = new IntentFilter(getApplication().getPackageName()+ ".GOT_PUSH");
		// Priority 2 places this receiver ahead of lower-priority receivers of the same ordered
		// broadcast.
		filter.setPriority(2);
		registerReceiver(mBroadcastReceiver, filter);
		start=0;
		if (sponsorList.size()!=0) {
		}
		if (timerSponsorHandler!=null) {
			timerSponsorHandler.postDelayed(timerSponsorRunnable, 10000);
		}
		// The action bar title TextView is looked up through the platform's resource id name
		// "action_bar_title" and tinted with verdone.
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView abTitle = (TextView)findViewById(titleId);
		abTitle.setTextColor(verdone);									
		CentraleNotificheDatiCambiati.getInstance(this).addListener(this);
		CentraleNotificheDatiCambiati.getInstance(this).resume();
	}
	
	@Override
	public void onAttachedToWindow() {
		Log.w("CICLO","onAttached");
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
	}
	/**
	 * Removing the pending callback stops the sponsor rotation, so no tick fires while the
	 * activity is in the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBroadcastReceiver);
		CentraleNotificheDatiCambiati.getInstance(this).pause();
		if (timerSponsorHandler!=null) {
			timerSponsorHandler.removeCallbacks(timerSponsorRunnable);
		}
		CentraleNotificheDatiCambiati.getInstance(this).removeListener(this);
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the whole UI with dagirare false: the layout and the menu fragments (the
		// sponsor timer keeps running). It also calls downloadAds again, so every configuration
		// change reruns the ads, features and banner chain.
		initUI(false);
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle != null) {
		/*
		* The action bar home/up action should open or close the drawer. ActionBarDrawerToggle will
		* take care of this.
		*/
			if (mDrawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		}
		// Handle your other action bar items...

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Places the selected fragment according to its class and to oldId, the container id the
	 * selection came from, or null when there is none. The three list classes switch the action
	 * bar to tab navigation and every other class switches it back to standard.
	 */
	@Override
	public void onFragmentItemSelected(Fragment fragment, Integer oldId, String tipoVisualizzazione) {	
		if (!(fragment.getClass().equals(ProgrammaFragment.class)||
						fragment.getClass().equals(EspositoriListaFragment.class)||
						fragment.getClass().equals(ContattiFragment.class))) {
			getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		} else {
			getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
		Fragment oldFrag=getFragmentManager().findFragmentById(R.id.fragment_container);
		// On a two-pane layout these classes always go into the left column, whichever container
		// raised the selection.
		if (!(findViewById(R.id.fragment_container0)==null)&&
				(fragment.getClass().equals(HomeFragment.class)||
				fragment.getClass().equals(PhotoPager2.class)||
				fragment.getClass().equals(PlayerFragment.class)||
				fragment.getClass().equals(SinotticoNuovoFragment.class)||
				fragment.getClass().equals(TelevoterSessioneFragment.class)||
				fragment.getClass().equals(TelevoterDomandeFragment.class)||
				fragment.getClass().equals(TelevoterRisposteFragment.class)||							
				fragment.getClass().equals(MenuProgrammaFragment.class)||
				fragment.getClass().equals(ListaTagFragment.class))){
		//Se l'utente clicca su un fragment in caso di due riquadri (10",7") nella colonna di sinistra caricare 
		//il fragment in fragment_container0
			if (fragment.getClass().equals(SinotticoNuovoFragment.class)){
			//Creo una nuova transazione
				final FragmentTransaction ft = getFragmentManager().beginTransaction();
				if (getFragmentManager().findFragmentById(R.id.fragment_container)!= null) {
					//Rimuovo il frammento attualmente presente nel frammento sinistro
					ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container)).replace(R.id.fragment_container0, fragment);
				}
				else {
					ft.replace(R.id.fragment_container0, fragment);
				}
				// When the main container held a LoadingFragment, no back-stack entry is added, so
				// Back does not return to the loading screen.
				if (!(oldFrag instanceof LoadingFragment)) {
					ft.addToBackStack(fragment.getClass().getName());
				}
				ft.commit();
			}
			else {
				if (findViewById(R.id.fragment_container)!=null) {
					// The main-container fragment becomes the new fragment's target, with request
					// code 1.
					fragment.setTargetFragment(getFragmentManager().findFragmentById(R.id.fragment_container), 1);
				}
			//Creo una nuova transazione
				final FragmentTransaction ft = getFragmentManager().beginTransaction();
			//Aggiungo il frammento alla transazione
				ft.replace(R.id.fragment_container0, fragment);
			//Aggiungo la transazione allo stack dei frammenti 
				ft.addToBackStack(fragment.getClass().getName());
			//Eseguo la transazione
				ft.commit();
			}
		}
		else {
			// Applies to selections made from fragment_container, or while the agenda (a
			// TrovatiListFragment in favourites mode) shows there. The left column is cleared
			// first.
			if (new Integer(R.id.fragment_container).equals(oldId)||
					(oldFrag!=null) && TrovatiListFragment.class.equals(oldFrag.getClass()) && oldFrag.getArguments().getBoolean("isPreferiti")) {
				//Creo una nuova transazione
				final FragmentTransaction ft = getFragmentManager().beginTransaction();
				if (findViewById(R.id.fragment_container0)!=null) {			
					//Rimuovo il frammento attualmente presente nel frammento sinistro
					ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
				}
				
				// A LoadingFragment is replaced without a back-stack entry.
				if (oldFrag instanceof LoadingFragment) {
					ft.replace(R.id.fragment_container, fragment);
					ft.commit();
				} else {
					//Il frammento non aveva almeno un sole frammento di dettaglio (es: Espositori_Intermedio senza Espositori_Lista)
					if (findViewById(R.id.fragment_container0)!=null){
						// On a two-pane layout the intermediate classes (EspositoriIntermedio,
						// LuoghiIntermedio) take the main container and every other class goes to
						// the detail container.
						if (!EspositoriIntermedioFragment.class.equals(fragment.getClass())&&
								!LuoghiIntermedioFragment.class.equals(fragment.getClass())) {
							ft.replace(R.id.fragment_container2, fragment);
							ft.addToBackStack(fragment.getClass().getName());
							ft.commit();
						} else {
							ft.replace(R.id.fragment_container, fragment);
							ft.addToBackStack(fragment.getClass().getName());							
							ft.commit();
						}
					}
					// Se ho solo il fragment container (quelli di dettaglio sono o nel fragment di sinistra ->
					//caso precedente o fuori al fragment_container2 -> prossimo caso
					else {
						ft.replace(R.id.fragment_container, fragment);
						ft.addToBackStack(fragment.getClass().getName());						
						ft.commit();
					}
					
				}				
			}
			else {
				// A fragment cannot be moved to a different container, so a MULTIListaFragment in
				// the detail container is rebuilt as a new instance from its saved state,
				// arguments and DOM parser and placed in the main container, while the new
				// fragment takes the detail slot. A single back-stack entry undoes both
				// replacements.
				if (new Integer(R.id.fragment_container2).equals(oldId)){
				oldFrag=getFragmentManager().findFragmentById(R.id.fragment_container2);
					if ((oldFrag!=null)&&(oldFrag.getClass().equals(MULTIListaFragment.class))) {
						Fragment.SavedState savedState = getFragmentManager().saveFragmentInstanceState(oldFrag);
						Fragment oldCopy;
						try {
							oldCopy = oldFrag.getClass().newInstance();
							oldCopy.setInitialSavedState(savedState);
							Bundle bundle = oldFrag.getArguments();
							oldCopy.setArguments(bundle);							
							// The parser is copied only when the direct superclass is
							// BasicFragment or SectionFragment; a deeper subclass gets none.
							if (oldFrag.getClass().getSuperclass()==BasicFragment.class) {
								((BasicFragment) oldCopy).setDomParser(((BasicFragment) oldFrag).getDomParser());
							} else {
								if (oldFrag.getClass().getSuperclass()==SectionFragment.class) {
									((SectionFragment) oldCopy).setDomParser(((SectionFragment) oldFrag).getDomParser());
								}
							}
							FragmentManager fm = getFragmentManager();
						//Creo una nuova transazione
							final FragmentTransaction ft = fm.beginTransaction();
						//Aggiungo il frammento alla transazione
							ft.replace(R.id.fragment_container2, fragment);
							ft.replace(R.id.fragment_container, oldCopy);
						//Aggiungo la transazione allo stack dei frammenti 
							ft.addToBackStack(fragment.getClass().getName());
						//Esegui la transazione
							ft.commit();
						} catch (Exception e) {
							ContainerActivity.handleException(e);
						}						
					} else {
					//Creo una nuova transazione
						final FragmentTransaction ft = getFragmentManager().beginTransaction();
					//Aggiungo il frammento alla transazione
						ft.replace(R.id.fragment_container2, fragment);
					//Aggiungo la transazione allo stack dei frammenti 
						ft.addToBackStack(fragment.getClass().getName());
					//Esegui la transazione
						ft.commit();
					}
				}
				else {
					if (new Integer(R.id.fragment_container0).equals(oldId)){
						// When the left column shows MenuProgrammaFragment and the new fragment is
						// not SinotticoNuovoFragment, the new fragment takes the main container
						// and the left column is cleared; otherwise the left column is replaced.
						if ((MenuProgrammaFragment.class.equals(getFragmentManager().findFragmentById(R.id.fragment_container0).getClass()))&&
								(!(SinotticoNuovoFragment.class.equals(fragment.getClass())))) {
							//Creo una nuova transazione
							final FragmentTransaction ft = getFragmentManager().beginTransaction();
							//Aggiungo il frammento alla transazione
							ft.replace(R.id.fragment_container, fragment);
							ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container0)); 					
				            ft.addToBackStack(fragment.getClass().getName());
				            ft.commit();
						} else {
							//Creo una nuova transazione
							final FragmentTransaction ft = getFragmentManager().beginTransaction();
							//Aggiungo il frammento alla transazione
							ft.replace(R.id.fragment_container0, fragment);
							//Aggiungo la transazione allo stack dei frammenti 
							ft.addToBackStack(fragment.getClass().getName());
							//Esegui la transazione
							ft.commit();
						}
					}
					else {
						// With no source container, the main container is replaced and the left
						// column cleared if it holds anything; a non-null oldId that matches none
						// of the three containers commits nothing.
						if (oldId==null) {
							if (getFragmentManager().findFragmentById(R.id.fragment_container0)!=null) {
							//Creo una nuova transazione
								final FragmentTransaction ft = getFragmentManager().beginTransaction();
							//Aggiungo il frammento alla transazione
								ft.replace(R.id.fragment_container, fragment);
								ft.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
							//Aggiungo la transazione allo stack dei frammenti 
								ft.addToBackStack(fragment.getClass().getName());
							//Esegui la transazione
								ft.commit();
							} else {
							//Creo una nuova transazione
								FragmentTransaction ft = getFragmentManager().beginTransaction();
							//Aggiungo il frammento alla transazione
								ft.replace(R.id.fragment_container, fragment);
							//Aggiungo la transazione allo stack dei frammenti
								ft.addToBackStack(fragment.getClass().getName());
							//Esegui la transazione
								ft.commit();
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onDatiPressed(Boolean riapriContainer) {
		// The soft input mode is set before show, so the keyboard opens together with the dialog.
		AlertDialog dialog = new AlertDialogBuilder(this,false,null, true,null).create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
	}
	/**
	 * Only prints the stack trace; every caller simply carries on after it.
	 */
	public static void handleException(Exception e) {
		e.printStackTrace();
	}
	/**
	 * Reads the event settings from the HOME file, applies the colours to the action bar, drawer,
	 * banner and bottom panel, and saves everything to preferences in one commit. Colours fall
	 * back to the values stored for appMULTI and then to white and black; a malformed colour
	 * string makes Color.parseColor throw, which downloadFeatureEvento catches.
	 */
	public void impostaDatiEvento(WauXMLDomParser wxdp) throws ParserConfigurationException, SAXException, IOException {
		String impostazioneMenu;
		if (wxdp.getDirectChild("_F_META_TABLET")== null) {
			impostazioneMenu="";
		} else {
			impostazioneMenu = wxdp.getDirectChild("_F_META_TABLET").getTextContent();
		}
		Node sfondoNode = wxdp.getDirectChild("_COLORE_SFONDO");
		int sfondo = prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", Color.parseColor("#FFFFFF"));
		if (sfondoNode!=null) {
			sfondo = Color.parseColor(sfondoNode.getTextContent());
		}
		verdino=sfondo;
		Node principaleNode = wxdp.getDirectChild("_COLORE_PRINCIPALE");
		int principale = prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", Color.parseColor("#000000"));
		if (principaleNode != null) {
			principale = Color.parseColor(principaleNode.getTextContent());			
		}
		verdone=principale;
		serialNumber=wxdp.getDirectChild("_SERIALNUMBER")==null?"":wxdp.getDirectChild("_SERIALNUMBER").getTextContent();
		Node hashtagNode = wxdp.getDirectChild("_HASHTAG");
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView abTitle = (TextView)findViewById(titleId);
		abTitle.setTextColor(verdone);
		String hashtag = "";
		if (hashtagNode!=null) {
			hashtag = hashtagNode.getTextContent();
		}
		Node sSaleNode = wxdp.getDirectChild("_F_NASCONDI_SS");
		String f_nascondi_ss="";
		if(sSaleNode!=null) {
			f_nascondi_ss = sSaleNode.getTextContent();
		}
		boolean fSitSale;
		// Only the exact text "1" sets the flag; a missing node, an empty node or any other text
		// leaves it false.
		if("1".equals(f_nascondi_ss)) {
			fSitSale=true;
		}
		else {
			fSitSale=false;
		}
		Node fRegDisNode = wxdp.getDirectChild("_F_REG_DISC");
		String f_reg_dis="";
		if(fRegDisNode!=null) {
			f_reg_dis = fRegDisNode.getTextContent();
		}
		boolean fRegDis = "1".equals(f_reg_dis);
		Node offsetFuso = wxdp.getDirectChild("_N_GMT_OFFSET");
		String offsetFusoString=null;
		if (offsetFuso!=null) {
			offsetFusoString=offsetFuso.getTextContent();
			// A sign is forced onto the offset. Example: "2" becomes "+2", while "-3" and "+1"
			// stay as they are.
			if(!(offsetFusoString.startsWith("+")||offsetFusoString.startsWith("-"))) {
				offsetFusoString="+"+offsetFusoString;
			}
		}
		// Most keys get idEvento appended, but serialNumber and _N_GMT_OFFSET are global, so the
		// event loaded last decides their values.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("com.pellaTia.apptc20.F_META_TABLET"+idEvento, impostazioneMenu);
		editor.putString("serialNumber",serialNumber);
		editor.putString("com.pellaTia.apptc20.titoloEvento"+idEvento, wxdp.getDirectChild("_TITOLO_EVENTO")==null?"":wxdp.getDirectChild("_TITOLO_EVENTO").getTextContent());
		editor.putInt("com.pellaTia.apptc20.SFONDO"+idEvento, verdino);
		editor.putInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, verdone);
		editor.putBoolean("com.pellaTia.apptc20.F_SITSALE"+idEvento, fSitSale);
		editor.putBoolean("com.pellaTia.apptc20.F_REG_DIS"+idEvento, fRegDis);
		String textContent="";
		if (wxdp.getDirectChild("DocumentoProgrammaPath") != null) {
			textContent = wxdp.getDirectChild("DocumentoProgrammaPath").getTextContent();
		}
		// An empty program path leaves any previously stored value for this event in place.
		if (!"".equals(textContent)) {						
			editor.putString("com.pellaTia.apptc20.PROGRAMMA"+idEvento, textContent);
		}
		
		editor.putString("com.pellaTia.apptc20.HASHTAG"+idEvento, hashtag);
		editor.putString("_N_GMT_OFFSET",offsetFusoString);
		editor.commit();						
		ColorDrawable color = new ColorDrawable(verdino);
		getActionBar().setBackgroundDrawable(color);

		if (mDrawerList!=null) {
			mDrawerList.setBackgroundColor(verdino);
		}
		banner.setBackgroundColor(verdino);

		// Bottom-menu layout only: the home icon is tinted with verdone, and the semicircle and
		// bar with verdino.
		if (mLayout!= null) {
			iconaSezione = (ImageView) findViewById(R.id.icona_sezione);
			Drawable d1 = getResources().getDrawable(R.drawable.home).getConstantState().newDrawable();
			// color your drawable appropriately, then set it to the view.
			d1.setColorFilter(verdone, PorterDuff.Mode.SRC_IN); 
			iconaSezione.setImageDrawable(d1);
			final ImageView semicerchio = (ImageView) findViewById(R.id.semicircle_iv);
			ImageView barra = (ImageView) findViewById(R.id.bar_iv);
    		Drawable bgShape = semicerchio.getBackground();
    		bgShape.setColorFilter(verdino, PorterDuff.Mode.SRC_ATOP);
    		barra.setBackgroundColor(verdino);
		}
	}

	/**
	 * Overload without a sliding panel, so background images are skipped and only header and
	 * sponsors are loaded.
	 */
	public static void impostaImmaginiBanner(WauXMLDomParser wxdp,Context context, String idEvento,
			ImageView banner, ArrayList<Bitmap> sponsorList) throws ParserConfigurationException, SAXException, IOException {
		impostaImmaginiBanner(wxdp, context, idEvento, banner, sponsorList, null);
	}
	
	/**
	 * Scans RisorseEvento for items whose id contains the device-name string: the first HEADER
	 * item feeds the banner and every SFONDO item feeds the bottom-panel background when a panel
	 * is given. When no header matches, the standard banner file is used. Then every
	 * RisorseSponsor item for this device is downloaded and appended to sponsorList as each
	 * download ends.
	 */
	public static void impostaImmaginiBanner(WauXMLDomParser wxdp, final  Context context, String idEvento,
			ImageView banner, final ArrayList<Bitmap> sponsorList, SlidingUpPanel mLayout) throws ParserConfigurationException, SAXException, IOException {
		NodeList risorseEvento = wxdp.getDirectChildChildNodes("RisorseEvento");
		WauXMLDomParser parserRisorseEvento = new WauXMLDomParser(risorseEvento, null, null,(String) null);
		int i;
		boolean trovatoHeader=false;
		for (i=0;i<parserRisorseEvento.getItemsLength(); i++) {
			String id = parserRisorseEvento.getItemIdByIndex(i);
			Log.i("SFONDO", id);
			// trovatoHeader limits the banner to the first matching HEADER item; later ones are
			// skipped.
			if (!trovatoHeader && id.contains(context.getResources().getString(R.string.deviceName)) && id.contains("HEADER")) {

				Log.i("SFONDO", "trovato header");

				trovatoHeader=true;
				Node srcNode=parserRisorseEvento.getChildWithName(parserRisorseEvento.getItem(id), "Src");
				String url = "";
				if (srcNode!=null) {
					// Html.fromHtml turns HTML entities in the Src text back into characters, so
					// for example "&amp;" in a URL becomes "&".
					url = Html.fromHtml(srcNode.getTextContent()).toString();
				}
				new FileFinder(context) {
					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						if (result!=null) {
							Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
							banner.setImageBitmap(myBitmap);
						}
					}
				}.execute(url);
			}
			if (mLayout!=null && id.contains(context.getResources().getString(R.string.deviceName)) && id.contains("SFONDO")) {

				Log.i("SFONDO", "sono nell'if");
				Log.i("SFONDO", id);

				Node srcNode=parserRisorseEvento.getChildWithName(parserRisorseEvento.getItem(id), "Src");
				String url = "";
				if (srcNode!=null) {
					url = Html.fromHtml(srcNode.getTextContent()).toString();
				}
				Log.i("SFONDO", url);

				new FileFinder(context) {
					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						if (result!=null) {
							Log.i("SFONDO", "metto il bitmap");
							Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
							// The background keeps the image's aspect ratio at the view's width.
							// Example: a view 1080 px wide and a 720 by 480 image give a ratio of
							// 0.667 and a height of 720 px. Below JELLY_BEAN nothing is set.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							{
								Log.i("SFONDO", "set background");
								ImageView wallpaperStyle = (ImageView) ((Activity) context).findViewById(R.id.bottomPanelBackgroundImage);
								float wSchermo = (float) wallpaperStyle.getWidth();
								float wImg = (float) myBitmap.getWidth();
								float hImg = (float) myBitmap.getHeight();
								float propImg = hImg/wImg;
								float hSchermo = wSchermo*propImg;
								wallpaperStyle.getLayoutParams().height = Math.round(hSchermo);
								wallpaperStyle.setImageBitmap(myBitmap);
							}
						}
					}
				}.execute(url);
			}
		}
		// The fallback header is decoded synchronously, whereas a matching header arrives later
		// through its download callback.
		if (!trovatoHeader) {
			//Metto l'header standard.
			Bitmap myBitmap = BitmapFactory.decodeFile(AppActivity.bannerLocation);
			banner.setImageBitmap(myBitmap);
		}
		
		NodeList risorseSponsor = wxdp.getDirectChildChildNodes("RisorseSponsor");
		WauXMLDomParser parserRisorseSponsor = new WauXMLDomParser(risorseSponsor, null, null,(String) null);
		for (i=0;i<parserRisorseSponsor.getItemsLength(); i++) {
			String id = parserRisorseSponsor.getItemIdByIndex(i);
			if (id.contains(context.getResources().getString(R.string.deviceName))) {
				Node srcNode=parserRisorseSponsor.getChildWithName(parserRisorseSponsor.getItem(id), "Src");
				String url = "";
				if (srcNode!=null) {
					url = Html.fromHtml(srcNode.getTextContent()).toString();
				}

				new FileFinder(context) {
					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						if (result!=null) {
							Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
							sponsorList.add(myBitmap);
						}
					}
				}.execute(url);
			}
		}
	}

	/**
	 * Fetches the HOME file; on success it stores the parser, may show the START help when HAHELP
	 * is set and VISTOHELPAPP is not, applies the event settings, and reloads banner and sponsor
	 * images. A null file or any failure leaves the current settings unchanged.
	 */
	private void downloadFeatureEvento(final String idEvento) throws Exception {
		new FileFinder(this) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (result != null) {
					try {
						WauXMLDomParser wxdp = new WauXMLDomParser(new FileInputStream(result));
						parser=wxdp;
						if(prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)&&(!prefs.getBoolean("com.pellaTia.apptc20.VISTOHELPAPP", false))) {
							GestoreHelp.creaDialogHelp(idEvento,context,"START",	"1");
						}
						impostaDatiEvento(wxdp);
						// The sponsors are read anew, from the first (a HOME change or a rotation).
						sponsorList.clear();
						start=0;
						impostaImmaginiBanner(wxdp, ContainerActivity.this, idEvento, banner, sponsorList, mLayout);
					} catch (Exception e) {
						handleException(e);
					}
				}
			}
		}.execute("HOME");
	}

	/**
	 * A HOME change reloads the event data and rebuilds the main fragment's view; a MENU_EVENTO
	 * change rebuilds the bottom-panel menu when that panel exists.
	 */
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		if (tipo == Sezione.TipoSezione.HOME) {
			try {
				downloadFeatureEvento(idEvento);
				// The list is cleared at once, while the download started above is still pending;
				// its callback clears it again before refilling.
				sponsorList.clear();
				final FragmentManager fm = getFragmentManager();
				if (fm!=null) {
					final Fragment currentFrag = getFragmentManager().findFragmentById(R.id.fragment_container);
					if (currentFrag!=null) {
						// Detaches the current fragment, then attaches it again, so its view is
						// rebuilt with the new event data (a replace with itself changes nothing).
						// A LoadingFragment is kept off the back stack.
						FragmentTransaction ft = fm.beginTransaction().detach(currentFrag);
						if (!LoadingFragment.class.isAssignableFrom(currentFrag.getClass())) {
							ft.addToBackStack(currentFrag.getClass().getName());
						}
						ft.commit();
						// executePendingTransactions runs the detach now, so the separate attach
						// transaction finds the fragment detached and recreates its view.
						fm.executePendingTransactions();
						fm.beginTransaction().attach(currentFrag).commit();
					}
				}
			} catch (Exception e) {
				handleException(e);
			}
		}
		if (tipo == Sezione.TipoSezione.MENU_EVENTO) {
			Log.i("AGGIORNATO", "MENU");
			if (bottomPanel!=null) {
				bottomPanel.ricaricaVista();
			}
		}
	}

	
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Drawer layout only; does nothing when the bottom menu is in use.
	 */
	public void selezionaPrimoNonProgrammaDrawer() {
		if (menuDinamicoSinistra!=null) {
			menuDinamicoSinistra.simulaClickSulPrimoElemento(false);
			Log.d("CLICK CONTAINER", "click primo elemento riga 823");
		}
	}

	/**
	 * Closes the drawer when the layout has one; with fMenuBottoni set it also collapses the
	 * sliding panel, forcing HIDDEN first if the panel is being dragged.
	 */
	public void chiudiMenu(boolean fMenuBottoni) {
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawerLayout!=null) {
			drawerLayout.closeDrawer(mDrawerList);
		}
		if (fMenuBottoni) {
			if (mLayout!=null) {
				//Ora sposto il pannello se non voluto dall'utente
				mLayout.canChangePosition(true);
				if (mLayout.getPanelState()==SlidingUpPanel.PanelState.DRAGGING) {
					mLayout.setPanelStateInternal(SlidingUpPanel.PanelState.HIDDEN);
				}
				mLayout.setPanelState(SlidingUpPanel.PanelState.COLLAPSED);
				Log.i("PANEL", "collapsed");
			}
		}
	}

	/**
	 * Same collapse sequence as chiudiMenu, without touching the drawer or logging.
	 */
	public void collassaMenu() {
		if (mLayout!=null) {
			//Ora sposto il pannello se non voluto dall'utente
			mLayout.canChangePosition(true);
			if (mLayout.getPanelState()==SlidingUpPanel.PanelState.DRAGGING) {
				mLayout.setPanelStateInternal(SlidingUpPanel.PanelState.HIDDEN);
			}
			mLayout.setPanelState(SlidingUpPanel.PanelState.COLLAPSED);
		}
	}

	public ImageView getIconaSezione() {
		return iconaSezione;
	}

	/**
	 * The toggle is created only when the layout has a drawer_layout; onPostCreate,
	 * onConfigurationChanged and onOptionsItemSelected use it only when it is non-null.
	 */
	public void configuraMenuSinistra() {
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		if (drawerLayout!=null) {
			mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, //navigation menu toggle
					android.R.drawable.ic_menu_sort_by_size /* nav drawer image to replace 'Up' caret */, 
					R.string.drawer_open, R.string.drawer_close);
			drawerLayout.setDrawerListener(mDrawerToggle);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}
	}
	public void sbloccaMenuSinistra() {
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawerLayout!=null) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
	}
	/**
	 * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and blocks the swipe gesture until
	 * sbloccaMenuSinistra unlocks it.
	 */
	public void bloccaMenuSinistra() {
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawerLayout!=null) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	/**
	 * Redraws the drawer rows after their data changed; the adapter is cast to ArrayAdapter of
	 * Sezione.
	 */
	public void refreshMenuView() {
		if (menuDinamicoSinistra!=null) {
			ArrayAdapter<Sezione> ad = (ArrayAdapter<Sezione>) menuDinamicoSinistra.getListAdapter();
			if (ad!=null) {
				ad.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Fetches the ADVERTISING_EVENTO file, records every _ID_ITEM in the event's ELENCO_ADS set,
	 * and, after the date filter, starts AdsActivity with request code 0 when any item remains.
	 * Both branches continue with downloadFeatureEvento; a failed download shows a dialog whose
	 * button finishes the activity.
	 */
	@SuppressLint("ResourceAsColor")
	private void downloadAds(String idEvento) {
		new OnlineFinder(this) {
			@SuppressWarnings("deprecation")
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (result!=null) {
					try {
						WauXMLDomParser adsParser = new WauXMLDomParser(new FileInputStream(result));
						for (int i=0; i<adsParser.getItemsLength(); i++) {
							Node n = adsParser.getItem(adsParser.getItemIdByIndex(i));
							Node idItemNode = adsParser.getChildWithName(n, "_ID_ITEM");
							if (idItemNode!=null) {
								String idItem = idItemNode.getTextContent();
								SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit();
								// The set returned by getStringSet must not be modified, so a new
								// HashSet copy is extended and written back.
								Set<String> set=prefs.getStringSet("com.pellaTia.apptc20.ELENCO_ADS"+idEvento, null);
								HashSet<String> s;
								if (set==null) {
									s=new HashSet<String>();						
								} else {
									s=new HashSet<String>(set);						
								}
								s.add(idItem);
								editor.putStringSet("com.pellaTia.apptc20.ELENCO_ADS"+idEvento,s);
								editor.commit();
							}
						}
						// The ELENCO_ADS set is written before this filter, so items outside their
						// _D_INIZIO to _D_FINE range are recorded too.
						adsParser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", null);
						if (adsParser.getItemsLength()>0){
							Intent inte = new Intent(ContainerActivity.this,AdsActivity.class);
							inte.putExtra("item", "");
							inte.putExtra("tipo", "ADVERTISING_EVENTO");
							startActivityForResult(inte, 0);
							downloadFeatureEvento(idEvento);
						} else {
							if (menuDinamicoSinistra!=null) {
								// setAspettaUtente(false) is called only when no ad will be shown.
								menuDinamicoSinistra.setAspettaUtente(false);
							}
							downloadFeatureEvento(idEvento);
						}
					} catch (Exception e) {
						// Se c'è bisogno viene scaricato il file prossimamente
						result.delete();
						handleException(e);
					}
				} else {
					AlertDialog popup = new AlertDialog.Builder(ContainerActivity.this)
		            .setNeutralButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {					
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    ContainerActivity.this.finish();
		                }
		            }).setMessage(getString(R.string.errore_download)).create();
					popup.show();
				}
			}
		}.execute("ADVERTISING_EVENTO");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1: an activity that returns a televoter session (extras sessione, id).
		if (requestCode==1) {
			if (resultCode==RESULT_OK) {
				//Lanciare il televoter
				Bundle b = new Bundle();
				//bundle di risultato
				int id =0;
				if (data!=null) {
					b.putString("sessione",data.getStringExtra("sessione"));
					id = data.getIntExtra("id", 0);
				}
				TelevoterDomandeFragment f = new TelevoterDomandeFragment();
				f.setArguments(b);
				// id becomes oldId, so it selects the container rule in onFragmentItemSelected;
				// without result data it stays 0.
				onFragmentItemSelected(f, id, null);
			}
		} else {
			// Request code 0, used for AdsActivity, lands in this branch. RESULT_OK opens the
			// first menu entry (not when the activity was opened for a notification, whose screen
			// stays) and RESULT_CANCELED closes the activity.
			if (resultCode==RESULT_OK) {
				// The first-entry click happens only in the drawer layout, with the menu fragment
				// attached, and when the activity was not opened for a notification.
				if (menuDinamicoSinistra!=null && menuDinamicoSinistra.isAdded() && !notifica) {
					menuDinamicoSinistra.simulaClickSulPrimoElemento(true);
					menuDinamicoSinistra.setAppenaVistiAdd(true);
					Log.d("CLICK CONTAINER", "click primo elemento riga 935");
				}
			} else {
				if (resultCode==RESULT_CANCELED) {
					finish();				
				}
			}
		}
	}

	public WauXMLDomParser getParser() {
		return parser;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * True only in the bottom-menu layout: no drawer toggle and a sliding panel present.
	 */
	public boolean isMenuFromBottom() {
		return mDrawerToggle == null && mLayout!=null;
	}

	/**
	 * spiega all'utente che si può aggiungere l'app agli elementi nella zona "Protected Apps"
	 */
	private void ifHuaweiAlert()
	{
		// skipProtectedAppsMessage is saved when the user picks the "no more" button or when no
		// activity can handle the settings intent; the positive and cancel buttons leave it unset,
		// so the prompt shows again on the next create.
		final SharedPreferences settings = getSharedPreferences( "ProtectedApps", MODE_PRIVATE );
		final String saveIfSkip = "skipProtectedAppsMessage";
		boolean skipMessage = settings.getBoolean( saveIfSkip, false );
		if ( !skipMessage ) {
			final SharedPreferences.Editor editor = settings.edit();
			Intent intent = new Intent();
			intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
			if (isCallable(intent)) {
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
				alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Huawei Protected Apps")
						.setMessage( R.string.huawei_message )
						.setPositiveButton(R.string.huawei_protected, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								huaweiProtectedApps();
							}
						});
				alertDialogBuilder.setNegativeButton( R.string.huawei_nomore, new DialogInterface.OnClickListener() {

					@Override
					public void onClick( DialogInterface dialog, int which ) {
						editor.putBoolean( saveIfSkip, true );
						editor.apply();
					}
				});
				alertDialogBuilder.setNeutralButton( android.R.string.cancel, null );
				alertDialogBuilder.show();
			} else {
				editor.putBoolean( saveIfSkip, true );
				editor.apply();
			}
		}
	}
	
	/**
	 * verifica che esista almeno un'activity in grado di gestire l'intent
	 */
	private boolean isCallable(Intent intent) {
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// MATCH_DEFAULT_ONLY restricts the query to activities that accept the default category,
		// which startActivity needs for an implicit launch.
		return list.size() > 0;
	}

	/**
	 * si occupa di lanciare l'intent della schermata delle protected apps di huawei
	 */
	private void huaweiProtectedApps() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
		startActivity(intent);
	}

	/**
	 * questa funzione ritorna il serial number dell'utente
	 * @return il serial number dell'utente, stringa vuota se non disponibile
	 */
	private String getUserSerial() {
		Object userManager = getSystemService("user");
		if (userManager == null) return "";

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
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		}
		return "";
	}

}
