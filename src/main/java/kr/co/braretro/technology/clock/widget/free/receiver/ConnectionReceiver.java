/*
 * Watches connectivity broadcasts and, when the receiver's state is none and a Wi-Fi or mobile
 * network object exists, reloads the clock options and starts the update timer if it is not
 * already running. A small state field records which network was seen connected. Only a disconnect
 * of that same network returns the state to none, so that a later broadcast can trigger the reload
 * again.
 */
package kr.co.braretro.technology.clock.widget.free.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import kr.co.braretro.technology.clock.widget.free.MainApplication;
import kr.co.braretro.technology.clock.widget.free.Timer;
import kr.co.braretro.technology.clock.widget.free.service.ClockOptions;

public class ConnectionReceiver extends BroadcastReceiver {
	private static final String TAG = "ConnectionReceiver";

	public MainApplication mApplication;
	private static final int STATE_NONE = 0;
	private static final int STATE_WIFI_CONNECTED = 1;
	private static final int STATE_MOBILE_CONNECTED = 2;
	/**
	 * Changes only inside onReceive and stays STATE_NONE while neither network reports CONNECTED.
	 */
	private int state = STATE_NONE;

	public void onConnected() {
		Log.d(TAG, "onConnected");

		Timer timer = mApplication.getTimer();
		ClockOptions clockOptions = mApplication.getClockOptions();
		if(timer != null && clockOptions != null) {
			// The isUpdate check keeps an already running timer from being reset on every
			// connectivity broadcast.
			if(timer.isUpdate() == false) {
				clockOptions.load();
				timer.setUpdateTimer(clockOptions.getUpdateTime());
			}
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive context=" + context + ", intent=" + intent);
		mApplication = (MainApplication) context.getApplicationContext();

		// Wi-Fi 나 3G/4G 등에 연결되었는지 체크하기 위한 구문.
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager mgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mgr != null) {
				NetworkInfo niWifi = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo niMobile = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				// getNetworkInfo returns null for a network type the device lacks; that network
				// then counts as not connected.
				if (niWifi != null || niMobile != null) {
					if (state == STATE_NONE) { // 현재 상태가 none일 경우 접속된 망을 확인하고 트리거를 실행시킨다.
						if (niWifi != null && niWifi.getState() == NetworkInfo.State.CONNECTED) {
							state = STATE_WIFI_CONNECTED;
							Log.d("CBR", "Wi-Fi STATE_WIFI_CONNECTED!");
						} else if (niMobile != null && niMobile.getState() == NetworkInfo.State.CONNECTED) {
							state = STATE_MOBILE_CONNECTED;
							Log.d("CBR", "3G/4G STATE_MOBILE_CONNECTED!");
						}
						// Called whenever the state was none, even if neither network reports
						// CONNECTED; in that case the state stays none and the next broadcast
						// calls it again.
						onConnected();
					} else if (state == STATE_WIFI_CONNECTED) { // 현재 와이파이에 연결되었을 경우
						// DISCONNECTING also counts as down; a change on the mobile network while
						// the state is Wi-Fi leaves the state unchanged.
						if (niWifi.getState() == NetworkInfo.State.DISCONNECTED
								|| niWifi.getState() == NetworkInfo.State.DISCONNECTING) {

							state = STATE_NONE;

							Log.d("CBR", "Wi-Fi Disconnected!");
						}
					} else if (state == STATE_MOBILE_CONNECTED) { // 현재 3G/4G에 연결되었을 경우
						if (niMobile.getState() == NetworkInfo.State.DISCONNECTED
								|| niMobile.getState() == NetworkInfo.State.DISCONNECTING) {

							state = STATE_NONE;

							Log.d("CBR", "3G/4G Disconnected!");
						}
					}
				}
			}
		}
	}
}
