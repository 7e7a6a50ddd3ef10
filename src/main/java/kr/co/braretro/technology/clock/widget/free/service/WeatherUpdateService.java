package kr.co.braretro.technology.clock.widget.free.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import kr.co.braretro.technology.clock.widget.free.MainApplication;

/**
 * Started by the Timer's alarm at the chosen interval: asks the application for a location, whose
 * fix leads to a weather request, then stops.
 */
public class WeatherUpdateService extends Service {
	private static final String TAG = "WeatherUpdateService";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		((MainApplication) getApplication()).startLocation();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
