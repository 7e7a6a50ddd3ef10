/*
 * Keeps a run counter and a premium flag in the "Clock" preferences. The fields only cache values,
 * so load, increase, setPremium, isMaxExecuteCountReached and isPremium reread storage first and
 * act on the stored values.
 */
package kr.co.braretro.technology.clock.widget.free;

import android.content.Context;
import android.util.Log;

public class Settings {
    private static final String TAG = "Settings";
    /**
     * Public and not final, so callers can change the limit at runtime.
     */
    public static int MAX_EXECUTE_COUNT = 8;

    private Context mContext;
    private SharedIO mSharedIO;
    private int mExecute;
    private boolean mPremium = false;

    public Settings(Context context) {
        mContext = context;
        mSharedIO = new SharedIO(context);
    }

    public void save() {
        mSharedIO.write("Clock", "execute", mExecute);
        mSharedIO.write("Clock", "premium", mPremium);
    }

    public void load() {
        mExecute = mSharedIO.read("Clock", "execute", 0);
        mPremium = mSharedIO.read("Clock", "premium", false);
    }

    public void clear() {
        mExecute = 0;
        save();
    }

    /**
     * Reading before incrementing picks up counts saved by other Settings instances; a stored 3
     * becomes 4 and is saved back.
     */
    public void increase() {
        load();
        mExecute++;

        Log.d(TAG, "increase mExecute: " + mExecute);

        save();
    }

    public int getExecute() {
        return mExecute;
    }

    public void setExecute(int execute) {
        this.mExecute = execute;
    }

    public boolean isMaxExecuteCountReached() {
        Log.d(TAG, "isMaxExecuteCountReached mExecute: " + mExecute + ", MAX_EXECUTE_COUNT: " + MAX_EXECUTE_COUNT);
        // Rereads the stored count before comparing; a stored 8 against a limit of 8 gives true.
        mExecute = mSharedIO.read("Clock", "execute", 0);
        return (mExecute >= MAX_EXECUTE_COUNT) ? true : false;
    }

    public boolean isPremium() {
        mPremium = mSharedIO.read("Clock", "premium", false);
        return mPremium;
    }

    public void setPremium(boolean premium) {
        load();
        mPremium = premium;
        save();
    }
}
