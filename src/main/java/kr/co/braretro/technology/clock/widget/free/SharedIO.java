/*
 * Wraps SharedPreferences with String, int and boolean overloads, and each call reopens the named
 * private preferences file. Reads return a fixed fallback instead of throwing when the key holds
 * another type, and writes commit synchronously.
 */
package kr.co.braretro.technology.clock.widget.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SharedIO {

    Context context;
    /**
     * Holds only the last file opened; every method sets it again before use, so it carries
     * nothing from one call to the next.
     */
    private SharedPreferences prefs;

    public SharedIO(Context context) {
        this.context = context;
    }

    public String read(String prefsName, String prefsKey, String defValue) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        String data = "";

        try {
            data = prefs.getString(prefsKey, defValue);
        } catch (ClassCastException e) {
            data = "";
        }

        return data;
    }

    public int read(String prefsName, String prefsKey, int defValue) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        int data = 0;

        try {
            data = prefs.getInt(prefsKey, defValue);
        } catch (ClassCastException e) {
            data = 0;
        }

        return data;
    }

    public boolean read(String prefsName, String prefsKey, boolean defValue) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        boolean data = false;

        try {
            data = prefs.getBoolean(prefsKey, defValue);
        } catch (ClassCastException e) {
            data = false;
        }

        return data;
    }

    public void write(String prefsName, String prefsKey, String prefsValue) {
        // Only String writes are logged, with both key and value.
        Log.d("SharedIO write", "key=" + prefsKey + ", value=" + prefsValue);
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(prefsKey, prefsValue);
        // commit writes to disk before returning, so the value is stored once this method ends.
        prefsEditor.commit();
    }

    public void write(String prefsName, String prefsKey, int prefsValue) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(prefsKey, prefsValue);
        prefsEditor.commit();
    }

    public void write(String prefsName, String prefsKey, boolean prefsValue) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(prefsKey, prefsValue);
        prefsEditor.commit();
    }
}
