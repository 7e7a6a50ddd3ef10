/*
 * Handles the boot-completed broadcast by reloading the stored clock options and restarting the
 * update timer with the stored interval, taking both objects from the application. onReceive sets
 * mApplication before it calls onBootComplete, which reads it.
 */
package kr.co.braretro.technology.clock.widget.free.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kr.co.braretro.technology.clock.widget.free.MainApplication;
import kr.co.braretro.technology.clock.widget.free.Timer;
import kr.co.braretro.technology.clock.widget.free.service.ClockOptions;

public class BootReceiver extends BroadcastReceiver {
	private static final String TAG = "BootReceiver";

	public MainApplication mApplication;

	/**
	 * Skipped when either object is null; load runs first so that getUpdateTime returns the stored
	 * interval rather than the default.
	 */
	public void onBootComplete() {
		Log.d(TAG, "onBootComplete");

		Timer timer = mApplication.getTimer();
		ClockOptions clockOptions = mApplication.getClockOptions();
		if(timer != null && clockOptions != null) {
			clockOptions.load();

			timer.setUpdateTimer(clockOptions.getUpdateTime());
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
		mApplication = (MainApplication) context.getApplicationContext();

		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			onBootComplete();
		}
	}
}
