/*
 * Reports whether a mobile or Wi-Fi network is currently connected, using the system
 * ConnectivityManager that is looked up once when the object is built.
 */
package kr.co.braretro.technology.clock.widget.free;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionManager {
	
	private static final String TAG = "ConnectionManager"; 
	
	private ConnectivityManager manager;
	
	public ConnectionManager(Context context) { 
		manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * Returns true if either network type is connected; both types are queried again on every
	 * call, so a change in connectivity shows up on the next call.
	 */
	boolean isConnected() {
		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi   = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		// devices without a mobile or wifi radio return null for that type
		if ((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected())) {
			Log.d(TAG, "Network connect success");
			return true;
		}
		
		Log.d(TAG, "Network connect fail");
		return false;
	}

}
