package kr.co.braretro.technology.clock.widget.free.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Started every minute by the widget's alarm: broadcasts the widget update action, which redraws
 * every widget, then stops.
 */
public class UpdateService extends Service {
	private static final String TAG = "UpdateService";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		sendBroadcast(new Intent("kr.co.braretro.technology.clock.widget.update"));
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
