/*
 * Keeps a Time object current from system time-tick, time-change and time-zone broadcasts, sends
 * an update broadcast each time, and runs a Handler loop that sends the same broadcast at every
 * full second. registerReceiver starts both and must run before the time getters hold current
 * values; unregisterReceiver removes the receivers. setUpdateTimer and releaseUpdateTimer schedule
 * and cancel a repeating alarm that starts WeatherUpdateService. getHour, getMinute, getSecond and
 * getTime read mTime, while getNoon and getDate read the current clock directly.
 */
package kr.co.braretro.technology.clock.widget.free;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import kr.co.braretro.technology.clock.widget.free.service.ClockOptions;
import kr.co.braretro.technology.clock.widget.free.service.WeatherUpdateService;

public class Timer {
    static final String TAG = "Timer";

    /**
     * One second; the update loop aligns each tick to a multiple of this.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);
    static final int MSG_UPDATE_TIME = 0;
    /**
     * Becomes true once setUpdateTimer has scheduled the weather alarm.
     */
    public boolean mUpdate = false;

    /**
     * Built once for all instances: filter matches time-zone changes, and timeInfoFilter matches
     * the per-minute tick and manual time changes.
     */
    private static final IntentFilter filter;
    private static final IntentFilter timeInfoFilter;
    static {
        filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
        timeInfoFilter = new IntentFilter();
        timeInfoFilter.addAction(Intent.ACTION_TIME_TICK);
        timeInfoFilter.addAction(Intent.ACTION_TIME_CHANGED);
    }

    /**
     * Optional receiver of what=4 after each tick or time change; when null, no handler is
     * notified.
     */
    public Handler mHandler;
    public Time mTime;
    public java.util.Timer updateTimer;
    public Context mContext;
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    public Timer(Context context) {
        Log.d(TAG, "Timer");
        mContext = context;
        mTime = new Time();
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Ignores its Intent argument, so registerReceiver can call it directly with whatever sticky
     * intent comes back, even null.
     */
    public BroadcastReceiver timeInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            Log.d(TAG, "timeChanged();");
            mTime.setToNow();
            if ( mHandler != null ) {
                mHandler.sendEmptyMessage(4);
            }
            Intent broadCast = new Intent("kr.co.braretro.technology.clock.widget.update");
            mContext.sendBroadcast(broadCast);
        }
    };

    final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The zone id comes from the broadcast's time-zone extra; clear resets the fields for
            // that zone, and setToNow then fills them.
            mTime.clear(intent.getStringExtra("time-zone"));
            mTime.setToNow();
            Intent broadCast = new Intent("kr.co.braretro.technology.clock.widget.update");
            mContext.sendBroadcast(broadCast);
        }
    };
    /**
     * Guards against registering twice; registerReceiver and unregisterReceiver check it and flip
     * it together.
     */
    boolean mRegisteredTimeZoneReceiver = false;

    /**
     * Removes any queued tick before sending a new one, so repeated calls don't leave two loops
     * running.
     */
    private void updateTimer() {
        Log.d(TAG, "updateTimer");

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "updateTimer");
        }
        mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
        if (shouldTimerBeRunning()) {
            mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
        }
    }

    private boolean shouldTimerBeRunning() {
        Log.d(TAG, "shouldTimerBeRunning");
        // Always true, so once started the loop keeps rescheduling itself.
        return true;
    }

    public void registerReceiver() {
        Log.d(TAG, "registerReceiver");
        if (!mRegisteredTimeZoneReceiver) {
            mRegisteredTimeZoneReceiver = true;
            mContext.registerReceiver(mTimeZoneReceiver, filter);
            // registerReceiver with a null receiver only returns the current sticky intent;
            // calling onReceive now fills mTime and broadcasts at once instead of waiting up to a
            // minute for the first tick.
            timeInfoReceiver.onReceive(mContext, mContext.registerReceiver(null, timeInfoFilter));
            mContext.registerReceiver(timeInfoReceiver, timeInfoFilter);
            updateTimer();
        }
    }

    public void unregisterReceiver() {
        Log.d(TAG, "unregisterReceiver");
        if (mRegisteredTimeZoneReceiver) {
            mRegisteredTimeZoneReceiver = false;
            mContext.unregisterReceiver(mTimeZoneReceiver);
            mContext.unregisterReceiver(timeInfoReceiver);
        }
    }

    /**
     * Bound to the Looper of the thread that constructs Timer, so that thread needs a Looper, and
     * every loop message runs there.
     */
    final Handler mUpdateTimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage msg: " + msg.what);

            switch (msg.what) {
                case MSG_UPDATE_TIME: {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "updating time");
                    }

                    Intent intent = new Intent("kr.co.braretro.technology.clock.widget.update");
                    mContext.sendBroadcast(intent);

                    // Reschedule aligned to the next full second
                    if (shouldTimerBeRunning()) {
                        long timeMs = System.currentTimeMillis();
                        // At 12,345 ms, for example, the delay is 1000 - 345 = 655 ms, which lands
                        // on 13,000.
                        long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                        mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                    }
                    break;
                }
            }
        }
    };

    public int getHour() {
        return mTime.hour;
    }

    public int getMinute() {
        return mTime.minute;
    }

    public int getSecond() {
        return mTime.second;
    }

    /**
     * TIME_FORMAT_12_HOUR: 13 becomes 01, 0 becomes 12, and 12 stays 12. Any other value gives
     * 24-hour. Both forms zero-pad, for example "09:05".
     */
    public String getTime(int nTimeFormat) {
        Log.d(TAG, "getTime timeFormat: " + nTimeFormat + ", hour: " + mTime.hour + ", minute: " + mTime.minute);

        String time = "";
        int hour = mTime.hour;
        if (nTimeFormat == ClockOptions.TIME_FORMAT_12_HOUR) {
            if (mTime.hour > 12) {
                hour = hour - 12;
            }
            if (mTime.hour == 0) {
                hour = 12;
            }

            time = String.format("%02d:%02d", hour, mTime.minute);
        } else {
            time = String.format("%02d:%02d", mTime.hour, mTime.minute);
        }

        Log.d(TAG, "getTime time: " + time);
        return time;
    }

    public String getNoon(int nTimeFormat) {
        Log.d(TAG, "getNoon timeFormat: " + nTimeFormat);

        String noon = "";
        // AM/PM comes from the current clock, not from mTime. Any format other than
        // TIME_FORMAT_12_HOUR returns "".
        int curNoon = Calendar.getInstance().get(Calendar.AM_PM);
        if (nTimeFormat == ClockOptions.TIME_FORMAT_12_HOUR) {
            if (curNoon == Calendar.AM) {
                noon = "AM";
            } else {
                noon = "PM";
            }
        }

        Log.d(TAG, "getTime noon: " + noon);
        return noon;
    }

    public String getDate() {
        // The pattern gives the abbreviated weekday, the full month name and a two-digit day, all
        // taken from the current clock rather than mTime.
        String date = DateFormat.format("EEE, MMMM dd", System.currentTimeMillis()).toString();
        Log.d(TAG, "getDate date: " + date);
        return date;
    }

    public void setToNow() {
        mTime.setToNow();
    }

    /**
     * Maps the option 0 to 3 onto 10, 20, 40 or 60 minutes; any other value keeps 10.
     */
    public void setUpdateTimer(int updateTime) {
        Log.d(TAG, "setUpdateTimer updateTime: " + updateTime);

        // Update cycle in minutes
        int updateCycle = 10;
        switch (updateTime) {
            case 0:
                updateCycle = 10;
                break;
            case 1:
                updateCycle = 20;
                break;
            case 2:
                updateCycle = 40;
                break;
            case 3:
                updateCycle = 60;
                break;
            default:
                break;
        }
        // Option 2 gives 40 × 60000 = 2,400,000 ms; int arithmetic is enough because the largest
        // value is 3,600,000.
        long interval = updateCycle * 60000;
        Log.d(TAG, "setUpdateTimer updateCycle: " + interval);

        // Schedules only when no alarm is held, so a later call with another option does nothing
        // until releaseUpdateTimer clears alarmMgr.
        if (alarmMgr == null) {
            alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(mContext, WeatherUpdateService.class);
            if (alarmIntent == null) {
                alarmIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The first trigger is the current time, so the service starts right away and then
            // repeats at the interval; RTC_WAKEUP wakes the device for each run.
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval,  alarmIntent);
            mUpdate = true;
        }
    }

    public boolean isUpdate() {
        return mUpdate;
    }

    public void releaseUpdateTimer() {
        Log.d(TAG, "releaseUpdateTimer");
        if (alarmMgr != null) {
            Intent intent = new Intent(mContext, WeatherUpdateService.class);
            // A PendingIntent for the same service with request code 0 matches the scheduled one,
            // so cancel removes that alarm.
            alarmIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmMgr.cancel(alarmIntent);
            alarmMgr = null;
        }
    }
}
