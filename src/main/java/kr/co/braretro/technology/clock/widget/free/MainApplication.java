/*
 * Keeps process-wide state for the clock widget: the location manager, clock options, timer,
 * settings and the last weather result. onCreate builds these and registers a receiver that turns
 * unlock, boot and package events into the widget update broadcast. mHandler ties them together:
 * numbered messages start location (1, 5), start a RequestThread weather request from a Location
 * (2, 3), and accept the WeatherInfo result (100), which either triggers the update broadcast or
 * falls back to the copy saved in SharedIO.
 */
package kr.co.braretro.technology.clock.widget.free;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import kr.co.braretro.technology.clock.widget.free.location.CoreLocationManager;
import kr.co.braretro.technology.clock.widget.free.receiver.ConnectionReceiver;
import kr.co.braretro.technology.clock.widget.free.service.ClockOptions;

public class MainApplication extends Application {
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	private static final String TAG = "MainApplication";

	/**
	 * mLocationManager is set to null whenever location is stopped and rebuilt lazily on the next
	 * start.
	 */
	public CoreLocationManager mLocationManager = null;
	public Location            mLocation        = null;
	private RequestThread      requestThread    = null;
	private Context            mContext         = null;
	private WeatherInfo        mWeatherInfo;
	private boolean            initial          = false;
	private boolean            mBound           = false;
	private ClockOptions       mClockOptions    = null;
	private ConnectionReceiver mConnectionReceiver = null;
	private RemoteViews        mRemoteViews     = null;
	private Timer              mTimer;
	private Settings           mSettings;

	/**
	 * Only logs the coordinates; no request is made.
	 */
	public void requestAddress(Location location) {
		Log.d(TAG, "requesetAddress() location:" + location.getLatitude() + ", " + location.getLongitude());
	}

	/**
	 * Sends the coordinates as "lat,lon" to a new RequestThread that is given mHandler, so 37.5
	 * and 127.0 become "37.5,127.0"; each call replaces the previous thread reference.
	 */
	public void requestData(Location location) {
		Log.d(TAG, "requestData: " + location.getLatitude() + ", " + location.getLongitude());
		String param = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
		Log.d(TAG, "param: " + param);
		requestThread = new RequestThread(mContext, mHandler, param);
		requestThread.start();
		initial = true;
	}
	
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	/**
	 * The receiver is registered last because registerReceiver also registers mTimer's receiver,
	 * so mTimer must already exist.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");

		mContext = getApplicationContext();
		mLocationManager = new CoreLocationManager(mContext);
		mLocationManager.setHandler(mHandler);

		mClockOptions = new ClockOptions(mContext);
		mClockOptions.load();

		mTimer = new Timer(mContext);
		mTimer.setHandler(mHandler);

		mSettings = new Settings(mContext);
		mSettings.load();

		registerReceiver();
	}

	public Timer getTimer() {
		return mTimer;
	}

	public Settings getSettings() {
		return mSettings;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.e(TAG, "onTerminate");
		unregisterReceiver();

		if (mLocationManager != null) {
			mLocationManager.stopLocation();
			mLocationManager = null;
			Log.d(TAG, "LocationManager disabled");
		}
	}

	/**
	 * Rebuilds and reloads the options if the field is null, so callers always get a loaded
	 * instance.
	 */
	public ClockOptions getClockOptions() {
		if (mClockOptions == null) {
			mClockOptions = new ClockOptions(mContext);
			mClockOptions.load();
		}
		return mClockOptions;
	}

	/**
	 * Recreates the manager after stopLocation has nulled it, handing it mHandler before starting.
	 */
	public void startLocation() {
		if (mLocationManager == null) {
			mLocationManager = new CoreLocationManager(mContext);
			mLocationManager.setHandler(mHandler);
		}
		mLocationManager.startLocation();
	}

	/**
	 * Nulling the field makes the next start build a fresh manager.
	 */
	public void stopLocation() {
		if (mLocationManager != null) {
			mLocationManager.stopLocation();
			mLocationManager = null;
		}
	}

	/**
	 * Every listed action leads to the same widget update broadcast; the method also registers the
	 * timer's receiver and returns this one.
	 */
	public BroadcastReceiver registerReceiver() {
		Log.d(TAG, "registerReceiver");
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);			// 잠금 해제
		filter.addAction(Intent.ACTION_BOOT_COMPLETED);			// 부팅 완료
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);		// 패키지가 변경된 경우
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);		// 패키지가 교체된 경우
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);		// 패키지가 삭제된 경우
		registerReceiver(mReceiver, filter);
		mTimer.registerReceiver();
		return mReceiver;
	}

	/**
	 * mReceiver is nulled after unregistering, so a second call skips it; the timer's receiver is
	 * unregistered either way.
	 */
	public void unregisterReceiver() {
		Log.d(TAG, "unregisterReceiver");
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		mTimer.unregisterReceiver();
	}

	/**
	 * Ignores which action arrived and sends the same custom update broadcast through the
	 * application context.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		final static String TAG = "BroadcastReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive();");
			Intent broadCast = new Intent("kr.co.braretro.technology.clock.widget.update");
			mContext.sendBroadcast(broadCast);
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the creating thread, which for the
	 * application is the main thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handlerMessage what=" + msg.what);
			switch (msg.what) {
			case 1:
				// startLocation
				if (mLocationManager == null) {
					mLocationManager = new CoreLocationManager(mContext);
					mLocationManager.setHandler(mHandler);
				}
				mLocationManager.startLocation();
				break;
			// Message 2 stores the Location from msg.obj, and message 3 reuses the last stored
			// one; either way the request is made and location updates are stopped, and nothing
			// happens while no location is known.
			case 2:
				// requestData
				mLocation = (Location) msg.obj;
				if (mLocation != null) {
					requestData(mLocation);
					stopLocation();
				}
				break;
			case 3:
				if (mLocation != null) {
					requestData(mLocation);
					stopLocation();
				}
				break;
			case 4:
				Log.d(TAG, "onTimeChanged");
				break;
			case 5:
				Log.d(TAG, "onUpdateTimeTask");
				if (mLocationManager == null) {
					mLocationManager = new CoreLocationManager(mContext);
					mLocationManager.setHandler(mHandler);
				}
				mLocationManager.startLocation();
				break;
			// A null result falls back to the saved copy, which is itself null if nothing was
			// saved, and sends no update; the location manager is rebuilt here but not started.
			case 100:
				// WeatherInfo data loaded
				mWeatherInfo = (WeatherInfo) msg.obj;
				if (mWeatherInfo == null) {
					Log.e(TAG, "mWeatherInfo is null");
					mWeatherInfo = loadWeatherInfo();
					if (mLocationManager == null) {
						mLocationManager = new CoreLocationManager(mContext);
						mLocationManager.setHandler(mHandler);
					}
				} else {
					Intent broadCast = new Intent("kr.co.braretro.technology.clock.widget.update");
					mContext.sendBroadcast(broadCast);
				}
				break;
			default:
				break;
			}
		}
	};

	public void setRemoteViews(RemoteViews updateViews) {
		mRemoteViews = updateViews;
	}

	public WeatherInfo getWeatherinfo() {
		return mWeatherInfo;
	}

	// 날씨정보 로드 
	public WeatherInfo loadWeatherInfo() {
		Log.d(TAG, "loadWeatherInfo");
		// Returns null unless the "Clock" store's "isSet" flag is true; a missing condition reads
		// as "No data", and the single saved forecast is rebuilt field by field.
		WeatherInfo loadInfo = new WeatherInfo();
		SharedIO sio = new SharedIO(mContext);
		if (sio.read("Clock", "isSet", false)) {
			loadInfo.setCode(sio.read("Clock", "Code", ""));
			loadInfo.setCity(sio.read("Clock", "City", ""));
			loadInfo.setCountry(sio.read("Clock", "Country", ""));
			loadInfo.setText(sio.read("Clock", "Condition", "No data"));     // 기본적으로 No Data로 처리
			loadInfo.setHumidity(sio.read("Clock", "Humidity", ""));
			loadInfo.setTempUnit(sio.read("Clock", "TempUnit", ""));
			// Temperature is read from the Temperature_C key whatever TempUnit holds.
			loadInfo.setTemperature(sio.read("Clock", "Temperature_C", ""));
			loadInfo.setDate(sio.read("Clock", "Date", ""));
			loadInfo.setVisibility(sio.read("Clock", "Visibility", ""));
			loadInfo.setLastBuildDate(sio.read("Clock", "lastBuildDate", ""));
			Forecast item = new Forecast();
			item.mDay  = sio.read("Clock", "FDay",  "");
			item.mDate = sio.read("Clock", "FDate", "");
			item.mLow  = sio.read("Clock", "FLow",  "");
			item.mHigh = sio.read("Clock", "FHigh", "");
			item.mText = sio.read("Clock", "FText", "");
			item.mCode = sio.read("Clock", "FCode", "");
			loadInfo.setForecast(item);
			return loadInfo;
		} else {
			return null;
		}
	}
	
}
