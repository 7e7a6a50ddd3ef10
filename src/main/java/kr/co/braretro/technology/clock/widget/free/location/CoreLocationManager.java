package kr.co.braretro.technology.clock.widget.free.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import kr.co.braretro.technology.clock.widget.free.R;

public class CoreLocationManager 
{
	private static final String TAG = "CoreLocationManager";
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private static final int TEN_SECONDS = 10000 * 1;
	private static final float TEN_METERS = 10;
	
	/**
	 * These are static, so all instances share them. Each constructor call replaces the manager,
	 * and the last fix survives across instances.
	 */
	private static LocationManager mLocationManager = null;
	private static Location mLocation = null; 
	
	private Handler mHandler = null;
	private Context mContext = null;
	
	/** Determines whether one Location reading is better than the current Location fix
	* @param location  The new Location that you want to evaluate
	* @param currentBestLocation  The current Location fix, to which you want to compare the new one
	*/
	protected Location getBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
        // A new location is always better than no location
	        return location;
	    }
	
	    // Check whether the new location fix is newer or older
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    // For example, a fix three minutes newer is taken whatever its accuracy, and one three
	    // minutes older is always rejected.
	    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	    boolean isNewer = timeDelta > 0;
	
	    // If it's been more than two minutes since the current location, use the new location
	    // because the user has likely moved
	    if (isSignificantlyNewer) {
	        return location;
	    // If the new location is more than two minutes older, it must be worse
	    } else if (isSignificantlyOlder) {
	        return currentBestLocation;
	    }
	
	    // Check whether the new location fix is more or less accurate
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isLessAccurate = accuracyDelta > 0;
	    boolean isMoreAccurate = accuracyDelta < 0;
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	
	    // Check if the old and new location are from the same provider
	    boolean isFromSameProvider = isSameProvider(location.getProvider(),
	    currentBestLocation.getProvider());
	
	    // Determine location quality using a combination of timeliness and accuracy
	    if (isMoreAccurate) {
	        return location;
	    } else if (isNewer && !isLessAccurate) {
	        return location;
	    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	        return location;
	    }
	    return currentBestLocation;
	}
	
	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    // Two null providers count as the same.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
	private Location requestUpdatesFromProvider(final String provider, final int errorResId) {
		Location location = null;
		if( mLocationManager.isProviderEnabled(provider) ) {
			// Updates arrive whenever the position moves 1000 m, with no minimum time between
			// them. Returns null when the provider is disabled or has no last fix.
			mLocationManager.requestLocationUpdates(provider, 0, 1000, listener);
		    location = mLocationManager.getLastKnownLocation(provider);
		}
		return location;
	}

	public CoreLocationManager(Context context) 
	{
		mContext = context;
		
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}
	
    public void setHandler(Handler handler)
    {
        mHandler = handler;
    }
    
    public void startLocation() {
    	Log.d(TAG, "startLocation()");
		
		// setHandler must be called first, since a cached fix is posted to the handler
		// immediately.
		Location location_network = requestUpdatesFromProvider(LocationManager.NETWORK_PROVIDER, R.string.not_support_network);
        if( location_network != null ){
            updateLocation(location_network);
        }
    }
    
    public void stopLocation() {
    	Log.d(TAG, "stopLocation()");
    	
    	if(mLocationManager != null) mLocationManager.removeUpdates(listener);
    }
    
    public void updateLocation(Location location) 
    {
		// A null location still posts a message, carrying the previous fix, which may be null.
		if( location != null ) {
			Log.d(TAG, "updateLocation location Latitude=" + location.getLatitude() + ", Longitude=" + location.getLongitude());
			mLocation = location;
		}
		
		Message msg = new Message();
		// Receivers identify location updates by what == 2.
		msg.what = 2;
		msg.obj = mLocation;
	    
		mHandler.sendMessage(msg);
    }

	private final LocationListener listener = new LocationListener() {
	    public void onLocationChanged(Location location) {
	            updateLocation(location);
	    }
	    public void onProviderDisabled(String provider) {
	    }
	    public void onProviderEnabled(String provider) {
	    }
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	    }
	};
}
