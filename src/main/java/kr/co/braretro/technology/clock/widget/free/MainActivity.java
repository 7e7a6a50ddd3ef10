/*
 * Shows the main screen, a splash layout that can be swapped in, and a native ad whose view is
 * built in code at screen width and only inserted into the layout once an ad has loaded. onCreate
 * sets the content view, gets Firebase Analytics, initializes Mobile Ads and finds both layouts
 * before showing them and building the ad. Every ad listener callback logs a Firebase event for
 * the ad unit, onStart lets RateThisApp decide whether to show a rating dialog, and onDestroy
 * releases the ad view.
 */
package kr.co.braretro.technology.clock.widget.free;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends Activity {
	private static final String LOG_TAG = "MainActivity";

	private RelativeLayout mainLayout;
	private RelativeLayout splashLayout;
	private NativeExpressAdView mAdView;

	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Swaps in the splash layout and, on API 11 and later, dims the system bars with the
	 * low-profile flag; showLayout undoes both. Both need onCreate to have set the layout fields
	 * first.
	 */
	public void hideLayout() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			decorView.setSystemUiVisibility(uiOptions);
		}

		mainLayout.setVisibility(View.INVISIBLE);
		splashLayout.setVisibility(View.VISIBLE);
	}

	public void showLayout() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
			decorView.setSystemUiVisibility(uiOptions);
		}

		splashLayout.setVisibility(View.INVISIBLE);
		mainLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        MobileAds.initialize(this, getString(R.string.admob_app_id));

		mainLayout = (RelativeLayout) this.findViewById(R.id.mainLayout);
		splashLayout = (RelativeLayout) this.findViewById(R.id.splashLayout);

		// Must come after the two findViewById calls, since showLayout touches both layout fields.
		showLayout();
		makeAdView();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(LOG_TAG, "onStart");
		RateThisApp.onStart(this);
		RateThisApp.showRateDialogIfNeeded(this);
	}


	/**
	 * Device IDs passed to addTestDevice in makeAdView, so those devices get test ads.
	 */
	public static final String MY_NEXUS5_DEVICE_ID = "5BDB1E829D344B071F5FBD4044E775BF";
	public static final String MY_NEXUS4_DEVICE_ID = "9BD5EFB9F12FD9A7D71D0CE492A8796D";
	public static final String MY_NEXUS4_2_DEVICE_ID = "9C67D9749AA8127FEA675C354775C797";
	public static final String MY_GALAXY2_DEVICE_ID = "4E6366B19433895AAEFD2FC1743F95D0";
	public static final String MY_NEXUS5X_DEVICE_ID = "B7C60B16716FE47727AD9899BD2570AA";

	@Override
	protected void onDestroy() {
		// Destroying the ad view before super.onDestroy releases its resources while the activity
		// still exists.
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Sizes the ad from the screen width in dp: for example 1080 px at density 3.0 gives 360 dp,
	 * minus 16 gives an ad 344 dp wide and 80 dp tall. The view is not added to any layout here;
	 * onAdLoaded attaches it.
	 */
	void makeAdView() {
		Log.d(LOG_TAG, "makeAdView");
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		float deviceWidthInDp = displayMetrics.widthPixels / displayMetrics.density;
		// The float width is truncated before the 16 is taken off, so 411.4 dp becomes 395.
		int adWidth = (int)deviceWidthInDp - 16;
		int adHeight = 80;

		mAdView = new NativeExpressAdView(this);
		mAdView.setAdUnitId(this.getResources().getString(R.string.native_ad_unit_id));
		mAdView.setAdSize(new AdSize(adWidth, adHeight));
		Log.d(LOG_TAG, "setAdSize width: " + adWidth + " height: " + adHeight);

		if (mAdView != null) {
			// One Bundle is shared by every callback; each callback puts the same three keys,
			// overwriting the earlier values, before logging its own event.
			final Bundle params = new Bundle();

			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					super.onAdClosed();

					params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "MainActivity");
					params.putString(FirebaseAnalytics.Param.ITEM_ID, MainActivity.this.getString(R.string.native_ad_unit_id));
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "native_ad_unit_id");
					mFirebaseAnalytics.logEvent("ad_closed", params);
				}

				@Override
				public void onAdLeftApplication() {
					super.onAdLeftApplication();

					params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "MainActivity");
					params.putString(FirebaseAnalytics.Param.ITEM_ID, MainActivity.this.getString(R.string.native_ad_unit_id));
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "native_ad_unit_id");
					mFirebaseAnalytics.logEvent("ad_left_application", params);
				}

				@Override
				public void onAdOpened() {
					super.onAdOpened();

					params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "MainActivity");
					params.putString(FirebaseAnalytics.Param.ITEM_ID, MainActivity.this.getString(R.string.native_ad_unit_id));
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "native_ad_unit_id");
					mFirebaseAnalytics.logEvent("ad_opened", params);
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);

					// Hiding with GONE means a view already attached by an earlier load takes no
					// space after a failed load.
					if (mAdView != null) {
						mAdView.setVisibility(View.GONE);
					}

					params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "MainActivity");
					params.putString(FirebaseAnalytics.Param.ITEM_ID, MainActivity.this.getString(R.string.native_ad_unit_id));
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "native_ad_unit_id");
					mFirebaseAnalytics.logEvent("ad_failed_to_load", params);
				}

				@Override
				public void onAdLoaded() {
					// Code to be executed when an ad finishes loading.
					super.onAdLoaded();
					// The ad view is attached to adLayout once the first ad has loaded, so nothing
					// is shown before that; a refreshed ad loads into the view already attached.
					LinearLayout.LayoutParams layoutParams =
							new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
					LinearLayout adLayout = (LinearLayout)findViewById(R.id.adLayout);
					// A view can have only one parent and addView throws if it already has one, so
					// a refreshed ad must not be added again.
					if (mAdView.getParent() == null) {
						adLayout.addView(mAdView, layoutParams);
					}

					params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "MainActivity");
					params.putString(FirebaseAnalytics.Param.ITEM_ID, MainActivity.this.getString(R.string.native_ad_unit_id));
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "native_ad_unit_id");
					mFirebaseAnalytics.logEvent("ad_loaded", params);
				}
			});

			// The emulator and the five device IDs above are registered as test devices; loadAd
			// starts an asynchronous request whose outcome arrives through the listener.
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
}
