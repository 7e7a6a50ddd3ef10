// Stand-in for the in-app billing helper's receiver: tells its listener of a PURCHASES_UPDATED
// broadcast.
package kr.co.braretro.technology.clock.widget.free.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored here, while the billing sample's receiver notifies its
        // listener on any broadcast.
        if (ACTION.equals(intent.getAction()) && mListener != null) {
            mListener.receivedBroadcast();
        }
    }
}
