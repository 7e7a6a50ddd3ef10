/*
 * Configuration screen shown when a weather clock widget is placed. It reads the widget id from
 * the launching intent, loads the current clock options into toggle buttons and, on Done, writes
 * the choices, redraws the widget and returns RESULT_OK with the id. Startup runs in a fixed
 * order: onCreate builds the views behind a splash, then creates the billing helper. The helper's
 * setup callback registers a purchase receiver and queries inventory. The inventory callback
 * reveals the main layout, stores premium status in Settings and builds an ad when the user is not
 * premium; billing failures also build the ad. The chosen options live in the fields timeformat,
 * temperatureUnit, textColor and updateTime, which setupUI, the click listener, the colour dialog
 * listener and save all share.
 */
package kr.co.braretro.technology.clock.widget.free;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import kr.co.braretro.technology.clock.widget.free.service.ClockOptions;
import kr.co.braretro.technology.clock.widget.free.util.IabBroadcastReceiver;
import kr.co.braretro.technology.clock.widget.free.util.IabHelper;
import kr.co.braretro.technology.clock.widget.free.util.IabResult;
import kr.co.braretro.technology.clock.widget.free.util.Inventory;
import kr.co.braretro.technology.clock.widget.free.util.Purchase;
import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Implements the billing broadcast listener, so purchases reported by the system trigger a fresh
 * inventory query through receivedBroadcast.
 */
public class WeatherWidgetConfigure extends ActionBarActivity implements IabBroadcastReceiver.IabBroadcastListener{
    /**
     * Preference file holding, with the key below, a single widget id for the whole app rather
     * than one per widget.
     */
    private static final String PREFS_NAME = "kr.co.braretro.technology.clock.widget.WeatherWidget";
    /**
     * The key is used exactly as written, with no widget id appended, so each saved id overwrites
     * the previous one.
     */
    private static final String PREF_APP_WIDGET_ID_KEY = "APP_WIDGET_ID_";
    private static final String PREF_TIME_FORMAT_KEY = "TIME_FORMAT_";
    private static final String PREF_TEMP_UNIT_KEY = "TEMP_UNIT_";
    private static final String PREF_TEXT_COLOR_KEY = "TEXT_COLOR_";
    private static final String PREF_UPDATE_TIME_KEY = "UPDATE_TIME_";
    private static final String PREF_FORECAST_VIEW_KEY = "FORECAST_VIEW_";

    private static final String TAG = "WeatherWidgetConfigure";
    /**
     * Ids passed to AdRequest.Builder.addTestDevice in makeAdView, so ad requests from those
     * devices are served as test ads.
     */
    public static final String MY_NEXUS4_DEVICE_ID = "9BD5EFB9F12FD9A7D71D0CE492A8796D";
    public static final String MY_NEXUS5_DEVICE_ID = "5BDB1E829D344B071F5FBD4044E775BF";
    public static final String MY_NEXUS5X_DEVICE_ID = "B7C60B16716FE47727AD9899BD2570AA";
    public static final String MY_NEXUS4_2_DEVICE_ID = "9C67D9749AA8127FEA675C354775C797";
    public static final String MY_GALAXY2_DEVICE_ID = "4E6366B19433895AAEFD2FC1743F95D0";
    private static final int WAIT_TIME = 5000;
    private static final int DIALOG1_KEY = 0;
	private static final int DIALOG2_KEY = 1;
	 
    // Does the user have the premium upgrade?
	private boolean mIsPremium = false;
    /**
     * Static, so it is replaced on every onCreate and is shared by all instances of this activity.
     */
    static SharedIO mSharedIO = null;
    private Settings mSettings;    
    private LinearLayout mainLayout;
	private RelativeLayout splashLayout;
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID; save and
     * saveAndExecute return it to the host.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Current selections. They are defaulted here and overwritten from ClockOptions in setupUI.
     * updateTime is an index from 0 to 3 that matches the 10 minute, 20 minute, 40 minute and
     * hourly buttons.
     */
    int temperatureUnit = ClockOptions.TEMPERATURE_UNIT_FAHRENHEIT, timeformat = ClockOptions.TIME_FORMAT_12_HOUR,
            textColor = Color.WHITE, updateTime = 0, forecastView = 0;   
    MainApplication mApplication = null;
    Context mContext = null;
    private ProgressDialog progressDialog = null;
	private NativeExpressAdView mAdView = null;

	// The helper object
	private IabHelper mHelper;

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs after the first query in setup and again on every receivedBroadcast. showLayout
		// comes first, so the splash is replaced whether the query succeeds or fails.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			showLayout();

			// Have we been disposed of in the meantime? If so, show ads and quit.
			if (mHelper == null) {
				Log.d(TAG, "onQueryInventoryFinished mHelper is null");
				makeAdView();
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				Log.d(TAG, "onQueryInventoryFinished result.isFailure()");
				makeAdView();
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// Do we have the premium upgrade?
			Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
			// Premium only when a SKU_PREMIUM purchase exists and passes verifyDeveloperPayload. A
			// missing purchase yields false, and the setPremium call below then overwrites any
			// stored premium flag.
			mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
			Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

			mSettings.setPremium(mIsPremium);

			Log.d(TAG, "Initial inventory query finished; enabling main UI.");

			// Debug mode overrides the queried result, and the second setPremium below stores that
			// override.
			if(mIsDebug) {
				mIsPremium = false;
			}

			Log.d(TAG,"onQueryInventoryFinished() mIsPremium: " + mIsPremium);

			Log.d(TAG, "Initial inventory query finished; enabling main UI.");

			mSettings.setPremium(mIsPremium);

			if(!mIsPremium) {
				makeAdView();
			}

			// Custom broadcast asking the widget side to redraw. It is sent only after a
			// successful query and after premium status has been stored.
			Intent i = new Intent("kr.co.braretro.technology.clock.widget.update");
			sendBroadcast(i);

		}
	};

	// SKU for the premium upgrade
	private static final String SKU_PREMIUM = "premium";

	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = 10001;

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Changes state only for a successful, verified purchase; failures return early and leave
		// mIsPremium and the stored flag as they were.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
                return;
            }

			if (!verifyDeveloperPayload(purchase)) {
                return;
            }

			Log.d(TAG, "Purchase successful.");

			// Only the premium SKU changes state; any other SKU is logged as successful and
			// otherwise ignored.
			if (purchase.getSku().equals(SKU_PREMIUM)) {
				// bought the premium upgrade!
				Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
				mIsPremium = true;
				
				mSettings.setPremium(mIsPremium);
			}
		}
	};	
	
	private boolean mIsDebug = false;
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Builds the billing helper with the public key from resources and starts asynchronous setup.
	 * All premium detection happens in the setup callback and the inventory listener it triggers,
	 * so mHelper is assigned before startSetup is called.
	 */
	public void createIabHelper(String base64EncodedPublicKey) {
    	
    	// Create the helper, passing it our context and the public key to verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		// Start setup.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // Both early-return paths call makeAdView, which also calls showLayout, so these
                // paths do not leave the screen on the splash.
                if (!result.isSuccess()) {
                    // Billing setup failed, show ads instead.
					makeAdView();

                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
					makeAdView();
					return;
				}

				// Dynamically register for broadcast messages about updated purchases.
                // The receiver must be registered after IabHelper is set up,
                // but before the first inventory query.
                mBroadcastReceiver = new IabBroadcastReceiver(WeatherWidgetConfigure.this);
                // The receiver is created only here, after a successful setup, so onDestroy
                // unregisters it only when setup got this far.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(mBroadcastReceiver, broadcastFilter);

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Log.d(TAG, "Setup successful. Querying inventory.");
                // If another query is already running, the exception is swallowed and the running
                // query reports to the same listener.
                try {
	                mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
				}
			}
		});	    	
    }
    
    private IabBroadcastReceiver mBroadcastReceiver;

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null when billing setup failed or has not finished, in which case nothing was
        // registered.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        if (mAdView != null) {
            mAdView.destroy();
        }

        Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
            try {
                // An IllegalArgumentException from disposal is caught and printed so the rest of
                // destruction continues.
                mHelper.disposeWhenFinished();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Clearing the field lets callbacks still pending see the disposal through their
            // mHelper null checks and return early.
            mHelper = null;

        }
    }

    /**
     * Reuses mGotInventoryListener, so a changed inventory reruns premium detection, may add an ad
     * and resends the widget update broadcast.
     */
    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
        }
    }
    
	/** Verifies the developer payload of a purchase. Every purchase is currently accepted. */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		return true;
	}
	
	/**
	 * Shows the splash. On API levels above 10, where setSystemUiVisibility exists, it dims the
	 * system bars with low-profile mode; it then hides the action bar and swaps the visibility of
	 * the two layouts. setupUI calls it as its last step.
	 */
	public void hideLayout() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;

			decorView.setSystemUiVisibility(uiOptions);
		}
		getSupportActionBar().hide();
		mainLayout.setVisibility(View.INVISIBLE);
		splashLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reverses each step of hideLayout. Calling it twice has no further effect, which matters
	 * because the inventory callback and makeAdView both call it.
	 */
	public void showLayout() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;			 			
			decorView.setSystemUiVisibility(uiOptions);
		}
		getSupportActionBar().show();
		splashLayout.setVisibility(View.INVISIBLE);
		mainLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// The ad SDK is initialised with the app id before makeAdView can create any ad view.
		MobileAds.initialize(this, getString(R.string.admob_app_id));

		mContext = this;
        mApplication = (MainApplication)getApplication();
		mSharedIO = new SharedIO(mContext);
		mSettings = new Settings(mContext);

        // Reported if the user leaves before pressing Done, so the host discards the new widget;
        // save replaces it with RESULT_OK and the widget id.
        setResult(RESULT_CANCELED);
        // setContentView must come before setupUI, whose findViewById calls need the inflated
        // layout; mApplication is already set for its ClockOptions read.
        setContentView(R.layout.weather_widget_configure);
                
        setupUI();
                        
        // Starts from the stored premium flag; the inventory query later overwrites both this
        // field and the stored value.
        mIsPremium = mSettings.isPremium();
        
    	String base64EncodedPublicKey = getString(R.string.base64EncodedPublicKey);

		createIabHelper(base64EncodedPublicKey);
	} 
	
	/**
	 * Binds every option button to the one shared click listener and reads the widget id. It then
	 * paints each group so that the enable colour marks the current ClockOptions value.
	 */
	public void setupUI() {
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		splashLayout = (RelativeLayout) findViewById(R.id.splashLayout);
		
		btn_hour_12 = (RelativeLayout) findViewById(R.id.btn_hour_12);
        btn_hour_12.setOnClickListener(mOnClickListener);
        btn_hour_24 = (RelativeLayout) findViewById(R.id.btn_hour_24);
        btn_hour_24.setOnClickListener(mOnClickListener);
        btn_temp_f = (RelativeLayout) findViewById(R.id.btn_temp_f);
        btn_temp_f.setOnClickListener(mOnClickListener);
        btn_temp_c = (RelativeLayout) findViewById(R.id.btn_temp_c);
        btn_temp_c.setOnClickListener(mOnClickListener);
        btn_default_color = (RelativeLayout) findViewById(R.id.btn_default_color);
        btn_default_color.setOnClickListener(mOnClickListener);
        btn_select_color = (RelativeLayout) findViewById(R.id.btn_select_color);
        btn_select_color.setOnClickListener(mOnClickListener);
        btn_10min = (RelativeLayout) findViewById(R.id.btn_10min);
        btn_10min.setOnClickListener(mOnClickListener);
        btn_20min = (RelativeLayout) findViewById(R.id.btn_20min);
        btn_20min.setOnClickListener(mOnClickListener);
        btn_40min = (RelativeLayout) findViewById(R.id.btn_40min);
        btn_40min.setOnClickListener(mOnClickListener);
        btn_hour = (RelativeLayout) findViewById(R.id.btn_hour);
        btn_hour.setOnClickListener(mOnClickListener);
        btn_done = (RelativeLayout) findViewById(R.id.btn_done);
        btn_done.setOnClickListener(mOnClickListener);
                               
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With no extras or no id the activity finishes; finish() only requests closing, so the
        // rest of setupUI and onCreate still run.
        if(extras != null) {
        	mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        
        ClockOptions clockOptions = mApplication.getClockOptions();        
        timeformat = clockOptions.getTimeFormat();
        temperatureUnit = clockOptions.getTemperatureUnit();
        textColor = clockOptions.getTextColor();
        updateTime = clockOptions.getUpdateTime();
        // Any time format other than 12-hour highlights the 24-hour button; likewise, any unit
        // other than Fahrenheit highlights Celsius.
        if(timeformat == ClockOptions.TIME_FORMAT_12_HOUR) {
			btn_hour_12.setBackgroundColor(getResources().getColor(R.color.enable));
			btn_hour_24.setBackgroundColor(getResources().getColor(R.color.disable));
		} else {
			btn_hour_12.setBackgroundColor(getResources().getColor(R.color.disable));
			btn_hour_24.setBackgroundColor(getResources().getColor(R.color.enable));
		}
		if(temperatureUnit == ClockOptions.TEMPERATURE_UNIT_FAHRENHEIT) {
			btn_temp_f.setBackgroundColor(getResources().getColor(R.color.enable));
			btn_temp_c.setBackgroundColor(getResources().getColor(R.color.disable));
		} else {
			btn_temp_f.setBackgroundColor(getResources().getColor(R.color.disable));
			btn_temp_c.setBackgroundColor(getResources().getColor(R.color.enable));
		}
		// The select button always shows the current colour as a swatch; only the default button's
		// highlight depends on whether that colour is white.
		if(textColor == Color.WHITE) {
			btn_default_color.setBackgroundColor(getResources().getColor(R.color.enable));
			btn_select_color.setBackgroundColor(textColor);
		} else {			
			btn_default_color.setBackgroundColor(getResources().getColor(R.color.disable));
			btn_select_color.setBackgroundColor(textColor);
		}
		// updateTime picks the one highlighted interval button; for example, 2 highlights only the
		// 40-minute button. Values outside 0 to 3 leave all four with their layout colours.
		switch (updateTime) {
		case 0:
			btn_10min.setBackgroundColor(getResources().getColor(R.color.enable));
			btn_20min.setBackgroundColor(getResources().getColor(R.color.disable));
			btn_40min.setBackgroundColor(getResources().getColor(R.color.disable));
			btn_hour.setBackgroundColor(getResources().getColor(R.color.disable));
			
			break;
		case 1:
			btn_10min.setBackgroundColor(getResources().getColor(R.color.disable));
			btn_20min.setBackgroundColor(getResources().getColor(R.color.enable));
			btn_40min.setBackgroundColor(getResources().getColor(R.color.disable));
			btn_hour.setBackgroundColor(getResources().getColor(R.color.disable));
			
			break;
			
		case 2:
			btn_10min.setBackgroundColor(getResources().getColor(R.color.disable));
			btn_20min.setBackgroundColor(getResources().getColor(R.color.disable));
			btn_40min.setBackgroundColor(getResources().getColor(R.color.enable));
			btn_hour.setBackgroundColor(getResources().getColor(R.color.disable));			
			break;
			
		case 3:
			btn_10min.setBackgroundColor(getResources().getColor(R.color.disable));
			btn_20min.setBackgroundColor(getResources().getColor(R.color.disable));
			btn_40min.setBackgroundColor(getResources().getColor(R.color.disable));
			btn_hour.setBackgroundColor(getResources().getColor(R.color.enable));			
			break;
			
		default:					
			break;
		}
		
		// The screen stays on the splash until a billing callback or makeAdView calls showLayout.
		hideLayout();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}	

	/**
	 * Option buttons assigned in setupUI; the click listener tells them apart by view id.
	 */
	RelativeLayout btn_hour_12, btn_hour_24, 
	btn_temp_f, btn_temp_c, 
	btn_default_color, btn_select_color, 
	btn_10min, btn_20min, btn_40min, btn_hour, 
	btn_done;
	
	@Override
	public void onResume() {
		super.onResume();
	     
	}
    
    /**
     * Reveals the main layout, then creates a native ad view and requests an ad. The view is added
     * to adLayout only when an ad loads, so nothing is inserted if loading fails. Each call builds
     * a new view and replaces mAdView.
     */
    public void makeAdView() {
		Log.d(TAG, "makeAdView");
		showLayout();
    	
    	DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        float widthDp = dm.widthPixels / density;
        int width_margin = 40;
        // Width is the screen width in dp minus 16 (40 minus 24), and height is 88 percent of
        // that. For example, a 360 dp wide screen gives 344 by (int) 302.72, which is 302.
        int width = (int)widthDp - (width_margin - 24);
        int height = (int)(width * 0.88);

        mAdView = new NativeExpressAdView(this);
       	mAdView.setAdUnitId(getResources().getString(R.string.native_large_ad_unit_id));
       	mAdView.setAdSize(new AdSize(width, height));

		Log.d(TAG, "setAdSize width: " + width + " height: " + height);

		if(mAdView != null) {
			mAdView.setAdListener(new AdListener() {
				// One Bundle is shared by every callback of this listener. Each event overwrites
				// the same three keys before logging, so all events carry the same category, id
				// and name.
				Bundle params = new Bundle();
				@Override
				public void onAdClosed() {
					super.onAdClosed();
					params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "WeatherWidgetConfigure");
					params.putString(FirebaseAnalytics.Param.ITEM_ID, getString(R.string.native_large_ad_unit_id));
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "native_large_ad_unit_id");
					mFirebaseAnalytics.logEvent("ad_closed", params);
				}

				@Override
				public void onAdLeftApplication() {
					super.onAdLeftApplication();
					params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "WeatherWidgetConfigure");
					params.putString(FirebaseAnalytics.Param.ITEM_ID, getString(R.string.native_large_ad_unit_id));
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "native_large_ad_unit_id");
					mFirebaseAnalytics.logEvent("ad_left_application", params);
				}

				@Override
				public void onAdOpened() {
					super.onAdOpened();
					params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "WeatherWidgetConfigure");
					params.putString(FirebaseAnalytics.Param.ITEM_ID, getString(R.string.native_large_ad_unit_id));
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "native_large_ad_unit_id");
					mFirebaseAnalytics.logEvent("ad_opened", params);
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					// Code to be executed when an ad request fails.
					super.onAdFailedToLoad(errorCode);
					params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "WeatherWidgetConfigure");
					params.putString(FirebaseAnalytics.Param.ITEM_ID, getString(R.string.native_large_ad_unit_id));
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "native_large_ad_unit_id");
					mFirebaseAnalytics.logEvent("ad_failed_to_load", params);
				}

				@Override
				public void onAdLoaded() {
					// Code to be executed when an ad finishes loading.
					super.onAdLoaded();

					LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);
					// A refreshed ad loads into the view already attached.
					if (mAdView.getParent() == null) {
						layout.addView(mAdView, listParams);
					}

					params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "WeatherWidgetConfigure");
					params.putString(FirebaseAnalytics.Param.ITEM_ID, getString(R.string.native_large_ad_unit_id));
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "native_large_ad_unit_id");
					mFirebaseAnalytics.logEvent("ad_loaded", params);
				}

			});

			// Emulators and the listed device ids receive test ads rather than live ones.
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.addTestDevice(MY_NEXUS4_DEVICE_ID)
					.addTestDevice(MY_NEXUS5_DEVICE_ID)
					.addTestDevice(MY_NEXUS4_2_DEVICE_ID)
					.addTestDevice(MY_GALAXY2_DEVICE_ID)
					.addTestDevice(MY_NEXUS5X_DEVICE_ID)
					.build();

			mAdView.loadAd(adRequest);
		}
    }	
	
	/**
	 * Logs at error level, then shows a dialog whose OK button or Back key closes the activity.
	 */
	void complain(String message) {
    	Log.e(TAG, "**** Weather Clock Widget Error: " + message);
    	alert("Error: " + message);
    }
    
    void alert(String message) {
        Log.d(TAG, "Showing alert dialog: " + message);
    	
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
    	bld.setMessage(message);    	     	
    	
    	// Listener for ok button
    	bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface arg0, int arg1) {
    			finish();
    		}    		
    	});
    	
    	// Listener for key event
    	bld.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
					dialog.dismiss();					
				}
				
				return true;
			}
		});
    	bld.create().show();
    }

	@Override
	protected void onStart() {
		super.onStart();

		Log.d(TAG, "onStart");
		RateThisApp.onStart(this);
		// call this method to check if it's time to show an alert
		RateThisApp.showRateDialogIfNeeded(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.d(TAG, "onStop");
	}

	/**
	 * Opens the system location source settings screen through its action string.
	 */
	private void enableLocationSettings() {
		Intent settingsIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        startActivity(settingsIntent);
    }
    
    /**
     * Writes the choices to the shared ClockOptions, stores the widget id, redraws that widget at
     * once and sets RESULT_OK with the id. It does not finish the activity; the Done handler calls
     * execute for that.
     */
    public void save(Context context, int timeformat, int temperatureUnit, int textColor, int updateTime) {
    	Log.d(TAG, "save timeformat: " + timeformat + ", temperatureUnit: " + temperatureUnit + ", textColor: " + textColor + ", updateTime: " + updateTime);
    	
    	
    	ClockOptions clockOptions = mApplication.getClockOptions();
    	clockOptions.setTimeFormat(timeformat);
    	clockOptions.setTemperatureUnit(temperatureUnit);
    	clockOptions.setTextColor(textColor);
    	clockOptions.setUpdateTime(updateTime);
    	clockOptions.save();
    	// Only one id is kept, so configuring a second widget replaces the first in preferences.
    	saveAppWidgetId(context, mAppWidgetId);
    	
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	WeatherWidgetProvider.updateAppWidget(context, appWidgetManager, mAppWidgetId, timeformat, temperatureUnit, textColor, updateTime);
    	
    	Intent resultValue = new Intent();
    	resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    	setResult(RESULT_OK, resultValue);        	        	
    }

	public void execute() {
		Log.d(TAG, "execute");

		// Starts location updates through the application, then closes the screen; the host
		// receives whatever result save set earlier.
		mApplication.startLocation();

		finish();
	}

    /**
     * Does what save followed by execute does, except that it neither logs nor calls
     * saveAppWidgetId.
     */
    public void saveAndExecute(Context context, int timeformat, int temperatureUnit, int textColor, int updateTime) {
    	ClockOptions clockOptions = mApplication.getClockOptions();
    	clockOptions.setTimeFormat(timeformat);
    	clockOptions.setTemperatureUnit(temperatureUnit);
    	clockOptions.setTextColor(textColor);
    	clockOptions.setUpdateTime(updateTime);
    	clockOptions.save();
    	
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	WeatherWidgetProvider.updateAppWidget(context, appWidgetManager, mAppWidgetId, timeformat, temperatureUnit, textColor, updateTime);
    	
    	Intent resultValue = new Intent();
    	resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    	setResult(RESULT_OK, resultValue);        	        	
    	
    	mApplication.startLocation();
    	
    	finish();
    }
    
    /**
     * commit writes synchronously on the calling thread and returns whether it succeeded; that
     * result is not checked here.
     */
    static void saveAppWidgetId(Context context, int appWidgetId) {
    	SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(PREF_APP_WIDGET_ID_KEY, appWidgetId);
        prefs.commit();
    }
    
    /**
     * Returns 0 when no id has been saved, which is also the case after removeAppwidgetId.
     */
    static int loadAppWidgetId(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PREF_APP_WIDGET_ID_KEY, 0);
    }
    
    /**
     * Removes the single shared key whatever appWidgetId is passed.
     */
    static void removeAppwidgetId(Context context, int appWidgetId) {
    	SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_APP_WIDGET_ID_KEY);
        prefs.commit();
    }	
    
    /**
     * Each option case repaints its group so exactly one button shows the enable colour, then
     * updates the matching field. Nothing is written to storage until Done.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			final Context context = WeatherWidgetConfigure.this;
    			    		    		
    		switch (v.getId()) {    		
    		case R.id.btn_hour_12:
    			btn_hour_12.setBackgroundColor(getResources().getColor(R.color.enable));
				btn_hour_24.setBackgroundColor(getResources().getColor(R.color.disable));
				timeformat = ClockOptions.TIME_FORMAT_12_HOUR;
        		break;
        		
        	case R.id.btn_hour_24:
        		btn_hour_12.setBackgroundColor(getResources().getColor(R.color.disable));
				btn_hour_24.setBackgroundColor(getResources().getColor(R.color.enable));
        		timeformat = ClockOptions.TIME_FORMAT_24_HOUR;
        		break;        		    		

        	case R.id.btn_temp_f:
        		btn_temp_f.setBackgroundColor(getResources().getColor(R.color.enable));
				btn_temp_c.setBackgroundColor(getResources().getColor(R.color.disable));
        		temperatureUnit = ClockOptions.TEMPERATURE_UNIT_FAHRENHEIT;
        		break;
        		
        	case R.id.btn_temp_c:
        		btn_temp_f.setBackgroundColor(getResources().getColor(R.color.disable));
        		btn_temp_c.setBackgroundColor(getResources().getColor(R.color.enable));
        		temperatureUnit = ClockOptions.TEMPERATURE_UNIT_CELSIUS;
        		break;            		

        	case R.id.btn_default_color:
        		textColor = Color.WHITE;    
        		btn_default_color.setBackgroundColor(getResources().getColor(R.color.enable));
        		btn_select_color.setBackgroundColor(textColor);        		
        		
        		break;
        		
        	// The default highlight is cleared as soon as the dialog opens, before any colour is
        	// picked. The dialog starts from the current textColor and reports back through
        	// listener.
        	case R.id.btn_select_color:
        		btn_default_color.setBackgroundColor(getResources().getColor(R.color.disable));
        		
        		AmbilWarnaDialog ambilWarnaDialog = new AmbilWarnaDialog(WeatherWidgetConfigure.this, textColor, listener);
        		ambilWarnaDialog.show();
        		        		  
        		break;        		            		
        		
        	case R.id.btn_10min:
				btn_10min.setBackgroundColor(getResources().getColor(R.color.enable));
				btn_20min.setBackgroundColor(getResources().getColor(R.color.disable));
				btn_40min.setBackgroundColor(getResources().getColor(R.color.disable));
				btn_hour.setBackgroundColor(getResources().getColor(R.color.disable));
				
        		updateTime = 0;
        		break;
        		
        	case R.id.btn_20min:
        		btn_10min.setBackgroundColor(getResources().getColor(R.color.disable));
				btn_20min.setBackgroundColor(getResources().getColor(R.color.enable));
				btn_40min.setBackgroundColor(getResources().getColor(R.color.disable));
				btn_hour.setBackgroundColor(getResources().getColor(R.color.disable));
				
        		updateTime = 1;
        		break;
        		
        	case R.id.btn_40min:
        		btn_10min.setBackgroundColor(getResources().getColor(R.color.disable));
				btn_20min.setBackgroundColor(getResources().getColor(R.color.disable));
				btn_40min.setBackgroundColor(getResources().getColor(R.color.enable));
				btn_hour.setBackgroundColor(getResources().getColor(R.color.disable));
				
        		updateTime = 2;
        		break;
        		
        	case R.id.btn_hour:
        		btn_10min.setBackgroundColor(getResources().getColor(R.color.disable));
				btn_20min.setBackgroundColor(getResources().getColor(R.color.disable));
				btn_40min.setBackgroundColor(getResources().getColor(R.color.disable));
				btn_hour.setBackgroundColor(getResources().getColor(R.color.enable));
				
        		updateTime = 3;
        		break;
        		
        	// save must run before execute, because execute calls finish and the host receives the
        	// RESULT_OK that save set. The button is then disabled so a second tap before the
        	// activity closes cannot save again.
        	case R.id.btn_done:        		
        		save(context, timeformat, temperatureUnit, textColor, updateTime);
        		
    	    	execute();
    	    	btn_done.setEnabled(false);
        		break;
        		    		
    		}
		}
	};
	
	/**
	 * onOk stores the picked colour int in textColor and repaints the swatch; onCancel leaves
	 * textColor unchanged, so the value saved on Done is the last one accepted.
	 */
	AmbilWarnaDialog.OnAmbilWarnaListener listener = new AmbilWarnaDialog.OnAmbilWarnaListener() {
		private static final String TAG = "OnAmbilWarnaListener";

		@Override
        public void onOk(AmbilWarnaDialog dialog, int color) {
            // color is the color selected by the user.
			Log.d(TAG, "colorChanged color=" + color);
			
			textColor = color;						                                					
        	btn_select_color.setBackgroundColor(color);
        }
                 
        @Override
        public void onCancel(AmbilWarnaDialog dialog) {
            // cancel was selected by the user
        }
   	};
}
