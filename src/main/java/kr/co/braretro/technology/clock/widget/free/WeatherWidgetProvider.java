/*
 * Drives a home-screen and lock-screen widget that shows the time, the date, the current weather
 * and, after a tap, a one-day forecast. Widget broadcasts reach onReceive, which lets the base
 * class dispatch the standard widget actions to onUpdate, onEnabled, onDeleted and onDisabled, and
 * handles the app's own refresh and click actions itself. Every redraw goes through isLargeLayout,
 * then buildLayout, then updateWidget. updateWidget calls updateWeather to copy MainApplication's
 * WeatherInfo into static fields and then writes them into RemoteViews. The state lives in static
 * fields because the platform creates a new provider instance for each broadcast. onUpdate also
 * schedules a one-minute repeating alarm that starts UpdateService, and onDisabled cancels it.
 */
package kr.co.braretro.technology.clock.widget.free;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

import kr.co.braretro.technology.clock.widget.free.service.ClockOptions;
import kr.co.braretro.technology.clock.widget.free.service.UpdateService;

public class WeatherWidgetProvider extends AppWidgetProvider
{
    private static final String TAG = "WeatherWidgetProvider";
    /**
     * Reloaded from MainApplication on every updateWeather and updateWidget call, so it never
     * carries data between broadcasts.
     */
    private WeatherInfo mWeatherInfo = null;
    static final String ACTION_CLICK = "kr.co.braretro.technology.clock.widget.CLICK";
    // Premium
    private Settings mSettings;

    /**
     * Static so that any provider instance, including the static updateAppWidget, can reach the
     * application object once onEnabled, onReceive, onDisabled or updateWidget has set it.
     */
    private static MainApplication mApplication;
    private static Context mContext = null;

    /**
     * Current and forecast condition codes: 0 to 47 index iconArray, and 3200 selects
     * ic_condition3200, which is also what an unparsable code falls back to.
     */
    private static int condition = 3200;
    private static int f_condition = 3200;

    private PendingIntent    service    = null;
    private AlarmManager    alarmMgr = null;
    /**
     * Written as a side effect of isLargeLayout; the redraw loops call isLargeLayout, ignore its
     * return value and then read this field, so the call must come first.
     */
    public boolean mIsLargeLayout = true;
    public int SDK_INT = 0;
    PendingIntent pendingIntent = null;
    /**
     * Toggled by each ACTION_CLICK; when true, updateWidget shows the forecast instead of the
     * current condition. Being static, it keeps its value across broadcasts in the same process.
     */
    private static boolean mForecastVisible = false;

    /**
     * Display strings and icons cached by updateWeather and read by updateWidget. They keep their
     * last values when a refresh finds no weather data.
     */
    private static String mCountry = "";
    private static String mCity = "";
    private static String mCondition = "";
    private static String mTempUnit = "";
    private static String mTemperature = "";
    private static String mUpdateDate = "";

    private static String mFDay = "";
    private static String mFDate = "";
    private static String mFLow = "";
    private static String mFHigh = "";
    private static String mFText = "";
    private static String mFCode = "";

    private static Bitmap mWeatherIcon = null;
    private static Bitmap mFWeatherIcon = null;

    private static SharedIO mSharedIO = null;
    
    /**
     * Checked in array order, so the first installed package in this list becomes the tap target
     * for the clock views.
     */
    private static final String[] CLOCK_PACKAGES = new String[] {
        "ch.bitspin.timely", // Timely Clock
        "com.google.android.deskclock", // Google Clock Widget
        "com.android.deskclock", // Stock Google/CyanogenMod Clock Widget
        "com.htc.android.worldclock", // HTC Bd Clock Widget
        "com.motorola.blur.alarmclock", // Motorola Blur Clock Widget
        "com.sonyericsson.alarm", // Sony Ericsson Xperia Clock Widget
        "com.sec.android.app.clockpackage" // Samsung Clock Widget
    };
    
    /**
     * Same first-installed-wins order as CLOCK_PACKAGES, used for the location, temperature and
     * condition views.
     */
    private static final String[] WEATHER_PACKAGES = new String[] {
        "com.yahoo.mobile.client.android.weather",
        "com.weather.Weather",
        "com.accuweather.android",
        "com.aws.android",
        "com.devexpert.weather",
        "com.google.android.apps.genie.geniewidget", 
        "com.android.apps.genie.geniewidget", 
        "com.sec.android.widgetapp.ap.hero.kweather" 
    };

    private static final int UPDATE_ADDRESS = 1;
    private static final int UPDATE_LATLNG = 2;

    /**
     * The position in this array is the numeric condition code, so code 26 maps to ic_condition26;
     * there are 48 entries, for codes 0 to 47.
     */
    private Integer[] iconArray = {
            R.drawable.ic_condition00,
            R.drawable.ic_condition01,
            R.drawable.ic_condition02,
            R.drawable.ic_condition03,
            R.drawable.ic_condition04,
            R.drawable.ic_condition05,
            R.drawable.ic_condition06,
            R.drawable.ic_condition07,
            R.drawable.ic_condition08,
            R.drawable.ic_condition09,
            R.drawable.ic_condition10,
            R.drawable.ic_condition11,
            R.drawable.ic_condition12,
            R.drawable.ic_condition13,
            R.drawable.ic_condition14,
            R.drawable.ic_condition15,
            R.drawable.ic_condition16,
            R.drawable.ic_condition17,
            R.drawable.ic_condition18,
            R.drawable.ic_condition19,
            R.drawable.ic_condition20,
            R.drawable.ic_condition21,
            R.drawable.ic_condition22,
            R.drawable.ic_condition23,
            R.drawable.ic_condition24,
            R.drawable.ic_condition25,
            R.drawable.ic_condition26,
            R.drawable.ic_condition27,
            R.drawable.ic_condition28,
            R.drawable.ic_condition29,
            R.drawable.ic_condition30,
            R.drawable.ic_condition31,
            R.drawable.ic_condition32,
            R.drawable.ic_condition33,
            R.drawable.ic_condition34,
            R.drawable.ic_condition35,
            R.drawable.ic_condition36,
            R.drawable.ic_condition37,
            R.drawable.ic_condition38,
            R.drawable.ic_condition39,
            R.drawable.ic_condition40,
            R.drawable.ic_condition41,
            R.drawable.ic_condition42,
            R.drawable.ic_condition43,
            R.drawable.ic_condition44,
            R.drawable.ic_condition45,
            R.drawable.ic_condition46,
            R.drawable.ic_condition47
    };
    
    /**
     * Copies the application's current WeatherInfo into the static display fields, formatting
     * temperatures in the unit chosen in ClockOptions and decoding the icons for the current and
     * forecast conditions.
     */
    void updateWeather() {
        Log.d(TAG, "updateWeather()");
        // mApplication must already be set by initWidget, onReceive, updateWidget or
        // updateAppWidget, because this method does not set it.
        mContext = mApplication.getApplicationContext();
        mWeatherInfo = mApplication.loadWeatherInfo();
        mSharedIO = new SharedIO(mContext);

        // With no weather loaded, the method returns before changing anything, so the widget keeps
        // showing the previous city, temperature and icons.
        if (mWeatherInfo == null) {
            Log.e(TAG, "mWeatherInfo is null!!!");
            return;
        }
        
        // A code that is not a number, for example an empty string, drops into the 3200 fallback
        // icon rather than aborting the refresh.
        try{    
            condition = Integer.parseInt(mWeatherInfo.getCode());
        } catch(NumberFormatException e) {
            Log.e(TAG, e.getMessage());
            condition = 3200;
        }
        
        mCity = mWeatherInfo.getCity();
        mCountry = mWeatherInfo.getCountry();
        mCondition = mWeatherInfo.getText();
        mTempUnit = mWeatherInfo.getTempUnit();
        mTemperature = mWeatherInfo.getTemperature(WeatherInfo.TEMPERATURE_FMT_CELSIUS);

        Log.d(TAG, "updateWeather mCity: " + mCity + ",mCountry: " + mCountry + ",mCondition: " + mCondition + ",mTempUnit: "
        + mTempUnit + ",mTemperature: " + mTemperature + "");

        Forecast forecast = mWeatherInfo.getForecast();
        // When there is no forecast, the day, date, text and code fields keep their earlier
        // values, but mFLow and mFHigh are still rebuilt from getFTemperatureEx below.
        if (forecast != null) {
            try{    
                f_condition = Integer.parseInt(forecast.mCode);
            } catch(NumberFormatException e) {
                Log.e(TAG, e.getMessage());
                f_condition = 3200;
            }
            mFDay = forecast.mDay;
            mFDate = forecast.mDate;
            mFLow = forecast.mLow;
            mFHigh = forecast.mHigh;
            mFText = forecast.mText;
            mFCode = forecast.mCode;    
        }   
        
        // Example: if getTemperature returns "72" and the forecast values are "60" and "75", the
        // result is "72°F", "L60°" and "H75°". In Celsius only the unit letter after the degree
        // sign changes, to "C".
        if (mApplication.getClockOptions().getTemperatureUnit() == ClockOptions.TEMPERATURE_UNIT_FAHRENHEIT) { 
            mTemperature = mWeatherInfo.getTemperature(WeatherInfo.TEMPERATURE_FMT_FAHRENHEIT);   
            mTemperature = mTemperature + (char)0x00B0 + "F";
            mFLow = mWeatherInfo.getFTemperatureEx(WeatherInfo.TEMPERATURE_FMT_FAHRENHEIT, 0);
            mFHigh = mWeatherInfo.getFTemperatureEx(WeatherInfo.TEMPERATURE_FMT_FAHRENHEIT, 1); 
            mFLow = "L" + mFLow + (char)0x00B0;
            mFHigh = "H" + mFHigh + (char)0x00B0; 
        } else {
            mTemperature = mWeatherInfo.getTemperature(WeatherInfo.TEMPERATURE_FMT_CELSIUS);  
            mTemperature = mTemperature + (char)0x00B0 + "C";
            mFLow = mWeatherInfo.getFTemperatureEx(WeatherInfo.TEMPERATURE_FMT_CELSIUS, 0);
            mFHigh = mWeatherInfo.getFTemperatureEx(WeatherInfo.TEMPERATURE_FMT_CELSIUS, 1);
            mFLow = "L" + mFLow + (char)0x00B0;
            mFHigh = "H" + mFHigh + (char)0x00B0;           
        }

        mUpdateDate = mWeatherInfo.getLastBuildDate();

        // Picks the bitmap by condition code, for example 11 gives ic_condition11. The value 3200
        // is tested first because it is far past the end of iconArray.
        if (condition == 3200) {
            mWeatherIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_condition3200);
        } else {
            mWeatherIcon = BitmapFactory.decodeResource(mContext.getResources(), iconArray[condition]);                 
        }

        if (f_condition == 3200) {
            mFWeatherIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_condition3200);
        } else {
            mFWeatherIcon = BitmapFactory.decodeResource(mContext.getResources(), iconArray[f_condition]);
        }
    }
    
    /**
     * Sets up the shared static state the first time a widget instance is placed: context,
     * SharedIO, application, the application's receiver registration, a default icon and loaded
     * Settings.
     */
    public void initWidget(Context context) {
        Log.d(TAG, "initWidget()");
        mContext = context;
        mSharedIO = new SharedIO(context);
        mApplication = (MainApplication) context.getApplicationContext();
        mApplication.registerReceiver();
        // Gives the current-condition icon the 3200 image until updateWeather decodes the real
        // one.
        mWeatherIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_condition3200);
        // Premium
        mSettings = mApplication.getSettings();
        mSettings.load();

        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP applies the component state change without restarting the app's process.
        pm.setComponentEnabledSetting(new ComponentName("kr.co.braretro.technology.clock.widget.free", "kr.co.braretro.technology.clock.widget.free.WeatherWidgetProvider"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public void disableWidget(Context context) {
        Log.d(TAG, "disableWidget()");

        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName("kr.co.braretro.technology.clock.widget.free", "kr.co.braretro.technology.clock.widget.free.WeatherWidgetProvider"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
    
    /**
     * For each removed widget, deletes its id from WeatherWidgetConfigure's storage and from an
     * AppWidgetHost with host id 0, then counts the remaining instances for the log.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.e(TAG, "onDeleted() appWidgetIds=" + appWidgetIds);

        AppWidgetHost host = new AppWidgetHost(context, 0);
        for (int appWidgetId : appWidgetIds) {
              WeatherWidgetConfigure.removeAppwidgetId(context, appWidgetId);
            host.deleteAppWidgetId(appWidgetId);
            Log.e(TAG, "onDeleted(), deleteAppWidgetId id is : " + appWidgetId);
        }

        // Asks for this provider's ids after the loop, so the count reflects the widgets still on
        // screen.
        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, WeatherWidgetProvider.class));

        if (ids == null || ids.length == 0) {
            Log.d(TAG, "Widget deleted, none remaining");
        } else {
            Log.d(TAG, "Widget deleted, " + ids.length + " remaining.");
        }
    }

    /**
     * The platform calls this when the first instance of the widget is added, so initialisation
     * happens once per enable cycle.
     */
    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled");
        initWidget(context);
    }

    /**
     * Runs when the last instance is removed. It stops the per-minute UpdateService alarm,
     * releases the Timer's update timer and unregisters the application's receiver.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(TAG, "onDisabled()");

        // Both fields are instance state, and onUpdate set them on another instance, so they are
        // rebuilt here to match the UpdateService alarm.
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The request code 0, the UpdateService intent and the flag match onUpdate, so
        // AlarmManager treats this PendingIntent as the same one and cancel stops the existing
        // repeating alarm.
        service = PendingIntent.getService(context, 0, new Intent(context, UpdateService.class), PendingIntent.FLAG_CANCEL_CURRENT);
        if (alarmMgr != null && service != null) {
            alarmMgr.cancel(service);
        }
        
        // Set again here because this instance may be the first one created in a new process.
        mApplication = (MainApplication)context.getApplicationContext();
        if (mApplication != null) {
            Timer timer = mApplication.getTimer();
            if (timer != null) {
                timer.releaseUpdateTimer();
            }            
            mApplication.unregisterReceiver();
        }
        disableWidget(context);
    }

    /**
     * Entry point for every broadcast. It refreshes the shared application and Settings state,
     * then handles the app's own refresh, weather and click actions after the base class has
     * dispatched the standard ones.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Must run first: it routes the standard widget actions to onUpdate, onEnabled, onDeleted,
        // onDisabled and onAppWidgetOptionsChanged.
        super.onReceive(context, intent);
        String action = intent.getAction();
        mContext = context;

        // Re-fetched on every broadcast because this instance is new and the static field may not
        // be set in a fresh process.
        mApplication = (MainApplication)context.getApplicationContext();
        ClockOptions mClockOptions = mApplication.getClockOptions();
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);

        // Premium
        mSettings = mApplication.getSettings();
        mSettings.load();

        // Returning here prevents a second redraw after the one onUpdate has already done.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            // Already dispatched to onUpdate() by super.onReceive()
            return ;
        } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
            Log.d(TAG, "android.appwidget.action.APPWIDGET_DISABLED");
        } else if (action.equals("kr.co.braretro.technology.clock.widget.update")) {
            Log.d(TAG, "kr.co.braretro.technology.clock.widget.update");        

            int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, getClass()));
            final int N = appWidgetIds.length;
            for(int i=0; i < N; i++) {
                // Must come before buildLayout, which reads mIsLargeLayout rather than this call's
                // return value.
                isLargeLayout(context, mgr, appWidgetIds[i]);
                RemoteViews updateViews = buildLayout(context, mgr, appWidgetIds[i], mIsLargeLayout);
                mgr.updateAppWidget(appWidgetIds[i], updateViews);
            }
        } else if (action.equals("kr.co.braretro.technology.clock.widget.updateWeather")) {
            // Only refreshes the cached static weather fields; nothing is redrawn until the next
            // update or click.
            updateWeather();
        } else if (action.equals(ACTION_CLICK)) {
                Log.d(TAG, "onReceive action: ACTION_CLICK");
                
                // Counted before the toggle on every tap, so each tap advances the Settings
                // counter once.
                mSettings.increase();
                if (!mForecastVisible) {
                    mForecastVisible = true;
                } else {
                    mForecastVisible = false;
                }
                Log.d(TAG, "onReceive action: ACTION_CLICK mForecastVisible: " + mForecastVisible);

            int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, getClass()));
            final int N = appWidgetIds.length;
            for(int i=0; i < N; i++) {
                isLargeLayout(context, mgr, appWidgetIds[i]);
                // Stores the new forecast state in ClockOptions before each widget is rebuilt; the
                // value is the same on every pass.
                mClockOptions.setForecastVisible(mForecastVisible);
                RemoteViews updateViews = buildLayout(context, mgr, appWidgetIds[i], mIsLargeLayout);
                mgr.updateAppWidget(appWidgetIds[i], updateViews);
            }
                
            // Premium
            if (!mSettings.isPremium() && mSettings.isMaxExecuteCountReached()) {
                mSettings.clear();
            }            
            // Each tap also asks the application to start location work.
            mApplication.startLocation();            
        }           //if (action..)
    }               //OnReceive()

    /**
     * Picks the large or small layout resource and fills it through updateWidget.
     */
    public RemoteViews buildLayout(Context context, AppWidgetManager mgr, int appWidgetId, boolean largeLayout) {
        RemoteViews updateViews = null;
        // The id passed on to updateWidget comes from WeatherWidgetConfigure rather than from the
        // appWidgetId parameter; updateWidget uses it only in its log line.
        int appwidgetId = WeatherWidgetConfigure.loadAppWidgetId(context);

        if (largeLayout) {
            updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget); 
        } else {
            updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget_small);            
        }

        updateWidget(context, mgr, appwidgetId, largeLayout, updateViews);
        
        return updateViews;
    }
    
    /**
     * Fills one RemoteViews with the clock, date, weather or forecast, and the tap targets. It
     * reloads options, the timer and the weather each time, so the result reflects the stored
     * state at the moment of the call.
     */
    public void updateWidget(Context context, AppWidgetManager mgr, int appWidgetId, boolean largeLayout, RemoteViews updateViews) {
        Log.d(TAG, "updateWidget appWidgetId=" + appWidgetId + ", largeLayout=" + largeLayout );
        mApplication = (MainApplication) context.getApplicationContext();
        mContext = mApplication.getApplicationContext();
        mWeatherInfo = mApplication.loadWeatherInfo();
        // Premium
        mSettings = mApplication.getSettings();
        mSettings.load();
        
        ClockOptions mClockOptions = mApplication.getClockOptions();
        mClockOptions.load();
        
        Timer mTimer = mApplication.getTimer();
        // Captures the current time once, so the time, the AM/PM mark and the date all come from
        // the same moment.
        mTimer.setToNow();

        // Refreshes the static weather fields before they are read below.
        updateWeather();

        if (updateViews == null) {
            Log.e(TAG, "updateViews == null");
            return;
        }
        
        int hoursUnit = mClockOptions.getTimeFormat();
        int temperatureUnit = mClockOptions.getTemperatureUnit();
        int textColor = mClockOptions.getTextColor();

        // Clock
        if (hoursUnit == ClockOptions.TIME_FORMAT_12_HOUR) {
            updateViews.setTextViewText(R.id.time_view, mTimer.getTime(ClockOptions.TIME_FORMAT_12_HOUR));
            updateViews.setTextColor(R.id.time_view, textColor);
            updateViews.setTextViewText(R.id.am_pm, mTimer.getNoon(ClockOptions.TIME_FORMAT_12_HOUR));
            updateViews.setTextColor(R.id.am_pm, textColor);
        } else {
            updateViews.setTextViewText(R.id.time_view, mTimer.getTime(ClockOptions.TIME_FORMAT_24_HOUR));
            updateViews.setTextColor(R.id.time_view, textColor);
            updateViews.setTextViewText(R.id.am_pm, mTimer.getNoon(ClockOptions.TIME_FORMAT_24_HOUR));
            updateViews.setTextColor(R.id.am_pm, textColor);
        }
        updateViews.setTextViewText(R.id.date_view, mTimer.getDate());
        updateViews.setTextColor(R.id.date_view, textColor);
        
        // Without weather data, the clock and date are still drawn, but no weather text, icons or
        // tap targets are set.
        if (mWeatherInfo == null) {
            Log.e(TAG, "mWeatherInfo == null");
            return;
        }
        
        // Weather Location Information
        updateViews.setTextViewText(R.id.location_view, mCity + ", " + mCountry);
        updateViews.setTextColor(R.id.location_view, textColor);

        // Rebuilds the temperature strings from the unit just loaded into ClockOptions, using the
        // same format as updateWeather: for example "21" becomes "21°C" and a low of "14" becomes
        // "L14°".
        if (temperatureUnit == ClockOptions.TEMPERATURE_UNIT_FAHRENHEIT) {
            mTemperature = mWeatherInfo.getTemperature(WeatherInfo.TEMPERATURE_FMT_FAHRENHEIT);
            mTemperature = mTemperature + (char)0x00B0 + "F";
            mFLow = mWeatherInfo.getFTemperatureEx(WeatherInfo.TEMPERATURE_FMT_FAHRENHEIT, 0);
            mFHigh = mWeatherInfo.getFTemperatureEx(WeatherInfo.TEMPERATURE_FMT_FAHRENHEIT, 1); 
            mFLow = "L" + mFLow + (char)0x00B0;
            mFHigh = "H" + mFHigh + (char)0x00B0; 
        } else {
            mTemperature = mWeatherInfo.getTemperature(WeatherInfo.TEMPERATURE_FMT_CELSIUS);  
            mTemperature = mTemperature + (char)0x00B0 + "C";
            mFLow = mWeatherInfo.getFTemperatureEx(WeatherInfo.TEMPERATURE_FMT_CELSIUS, 0);
            mFHigh = mWeatherInfo.getFTemperatureEx(WeatherInfo.TEMPERATURE_FMT_CELSIUS, 1); 
            mFLow = "L" + mFLow + (char)0x00B0;
            mFHigh = "H" + mFHigh + (char)0x00B0;           
        }

        // Temperature TextView
        updateViews.setTextViewText(R.id.temp_view, mTemperature);
        updateViews.setTextColor(R.id.temp_view, textColor);

        // Current-condition mode: hi and low text is blanked and the forecast views are set
        // INVISIBLE, which hides them but keeps their space in the layout.
        if (!mForecastVisible) {
            Log.d(TAG, "################ updateWidget mForecastVisible: " + mForecastVisible + " ###############");
            updateViews.setTextViewText(R.id.temp_hi_view, "");
            updateViews.setTextViewText(R.id.temp_low_view, "");
            updateViews.setViewVisibility(R.id.forecast_view, View.INVISIBLE);
            updateViews.setViewVisibility(R.id.ftemp_frame, View.INVISIBLE);
            // Condition
            updateViews.setTextViewText(R.id.condition_view, mCondition);
            if (mWeatherIcon != null) {
                // The icon is set only if one was decoded; otherwise the image view keeps whatever
                // the layout or an earlier update gave it.
                updateViews.setBitmap(R.id.weather_view, "setImageBitmap", mWeatherIcon);
            }
        } else if (mForecastVisible) {
            Log.d(TAG, "################ updateWidget mForecastVisible: " + mForecastVisible + " ###############");            
            // Forecast TextView
            updateViews.setTextViewText(R.id.temp_hi_view, mFHigh);
            updateViews.setTextViewText(R.id.temp_low_view, mFLow); 
            updateViews.setViewVisibility(R.id.forecast_view, View.VISIBLE);
            updateViews.setViewVisibility(R.id.ftemp_frame, View.VISIBLE);
            updateViews.setTextViewText(R.id.condition_view, mFText);
            if (mFWeatherIcon != null) {
                updateViews.setBitmap(R.id.weather_view, "setImageBitmap", mFWeatherIcon);
            }       
        }

        updateViews.setTextColor(R.id.condition_view, textColor);
        updateViews.setTextViewText(R.id.update_view, mUpdateDate);
        
        Intent intentClick;
        // The weather icon's tap sends an ACTION_CLICK broadcast, which onReceive handles by
        // toggling mForecastVisible and redrawing. Request code 0 with FLAG_UPDATE_CURRENT reuses
        // one PendingIntent for all instances.
        if (new SharedIO(context).read("Clock", "premium", false)) {
            // Paid app
            intentClick = new Intent(ACTION_CLICK);
            intentClick.setAction(ACTION_CLICK);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // Free app
            intentClick = new Intent(ACTION_CLICK);
            intentClick.setAction(ACTION_CLICK);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        updateViews.setOnClickPendingIntent(R.id.weather_view, pendingIntent);

        // Clock views launch the first installed clock app from CLOCK_PACKAGES; if none is found,
        // they get no tap target.
        Intent intentClockLoc = getDefaultClockIntent(context);
        if (intentClockLoc != null) {
            pendingIntent = PendingIntent.getActivity(context, 0, intentClockLoc, 0);
            updateViews.setOnClickPendingIntent(R.id.am_pm, pendingIntent);
            updateViews.setOnClickPendingIntent(R.id.time_view, pendingIntent);
            updateViews.setOnClickPendingIntent(R.id.date_view, pendingIntent);
        }

        // Location, temperature and condition views launch the first installed weather app, in the
        // same way.
        Intent intentWeatherLoc = getDefaultWeatherIntent(context);
        if (intentWeatherLoc != null) {
            pendingIntent = PendingIntent.getActivity(context, 0, intentWeatherLoc, 0);
            updateViews.setOnClickPendingIntent(R.id.location_view, pendingIntent);
            updateViews.setOnClickPendingIntent(R.id.temp_view, pendingIntent);
            updateViews.setOnClickPendingIntent(R.id.condition_view, pendingIntent);
        }

    }

    /**
     * Schedules the per-minute UpdateService alarm and redraws every widget id the platform passes
     * in.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate");

        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Calendar TIME = Calendar.getInstance();

        // Rounds down to the start of the current hour: a call at 14:37:22.500 gives 14:00:00.000.
        // That time is already past, so AlarmManager fires the first alarm right away and then
        // repeats.
        TIME.set(Calendar.MINUTE, 0);
        TIME.set(Calendar.SECOND, 0);
        TIME.set(Calendar.MILLISECOND, 0);

        Intent serviceIntent = new Intent(context, UpdateService.class);
        // A fresh provider instance has no PendingIntent yet. FLAG_CANCEL_CURRENT replaces any
        // earlier one with the same request code and intent, so the alarm uses only one.
        if (service == null) {
            service = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        
        // An interval of 1000 * 60 = 60,000 ms starts UpdateService every minute. RTC alarms do
        // not wake a sleeping device.
        alarmMgr.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), 1000 * 60, service);

        final int N = appWidgetIds.length;
        for(int i=0; i < N; i++) {
            isLargeLayout(context, mgr, appWidgetIds[i]);
            RemoteViews updateViews = buildLayout(context, mgr, appWidgetIds[i], mIsLargeLayout);
            mgr.updateAppWidget(appWidgetIds[i], updateViews);
        }

        super.onUpdate(context, mgr, appWidgetIds);
    }

    /**
     * Stores time format, temperature unit, text colour and update time in ClockOptions,
     * reprograms the Timer, then broadcasts the update action so that onReceive redraws every
     * instance.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, int _hoursUnit, int _temperatureUnit, int _textColor, int _updateTime) {
        Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId + " hoursUnit=" + _hoursUnit + " temperatureUnit="
                + _temperatureUnit + " textColor=" + _textColor + " updateTime=" + _updateTime);

        mApplication = (MainApplication)context.getApplicationContext();
        mContext = context;
        mSharedIO = new SharedIO(mContext);

        Timer mTimer = mApplication.getTimer();

        // With no ClockOptions, nothing is stored and no redraw broadcast is sent.
        if (mApplication.getClockOptions() != null) {
            ClockOptions mClockOptions = mApplication.getClockOptions();
            mClockOptions.setTimeFormat(_hoursUnit);
            mClockOptions.setTemperatureUnit(_temperatureUnit);
            mClockOptions.setTextColor(_textColor);
            mClockOptions.setUpdateTime(_updateTime);

            if (mTimer != null) {
                mTimer.setUpdateTimer(_updateTime);            
            }
            
            Intent intent = new Intent("kr.co.braretro.technology.clock.widget.update");
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Called when a widget is resized or its host options change. It recomputes the layout size
     * for that one id and redraws only that widget.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int appWidgetId, Bundle newOptions)
    {
        Log.d(TAG, "onAppWidgetOptionsChanged appWidgetId=" + appWidgetId );
        final int minWidthDp  = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        final int maxWidthDp  = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        final int minHeightDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        final int maxHeightDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        
        Log.d(TAG, "onAppWidgetOptionsChanged() minWidth=" + minWidthDp + ", minHeight=" + minHeightDp );
        // The min and max sizes above are only logged; the layout choice depends on the host
        // category alone.
        mIsLargeLayout = isLargeLayout(context, mgr, appWidgetId);
        Log.d(TAG, "onAppWidgetOptionsChanged() appWidgetId=" + appWidgetId + ", mIsLargeLayout=" + mIsLargeLayout );
        RemoteViews updateViews = buildLayout(context, mgr, appWidgetId, mIsLargeLayout);
        mgr.updateAppWidget(appWidgetId, updateViews);
    }

    /**
     * Chooses the large layout for the home screen and the small one for the lock screen, and
     * stores the answer in mIsLargeLayout as well as returning it.
     */
    public boolean isLargeLayout(Context context, AppWidgetManager mgr, int appWidgetId) {
        SDK_INT = Build.VERSION.SDK_INT;
        // Before API 17 there is no host-category option to read, so these versions always get the
        // large layout.
        if (SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mIsLargeLayout = true;
            return mIsLargeLayout;
        }

        Options options = new Options();
        options.appWidgetId = appWidgetId;
        options.target = Options.TARGET_HOME_SCREEN;
        options.minHeightDp = Integer.MAX_VALUE;

        // If the host gives no options, the defaults above stand: a home-screen target and
        // therefore the large layout.
        Bundle mWidgetOptions  = mgr.getAppWidgetOptions(appWidgetId);
        if (mWidgetOptions != null) {
            options.minHeightDp = mWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);   
            // Lock screen widgets get the small layout
            options.target = AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD == mWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY)
                    ? Options.TARGET_LOCK_SCREEN : Options.TARGET_HOME_SCREEN;
        }

        if (options.target == Options.TARGET_LOCK_SCREEN) {
            mIsLargeLayout = false;
        } else {
            mIsLargeLayout = true;
        }

        return mIsLargeLayout;
    }

    public void setOptions()
    {

    }

    
   /**
    * Returns the launch intent of the first installed package in CLOCK_PACKAGES, or null when none
    * is installed. getLaunchIntentForPackage may itself return null for a package without a
    * launcher activity, which the caller's null check also covers.
    */
   public static Intent getDefaultClockIntent(Context context) {
        PackageManager pm = context.getPackageManager();

        for (String clock_package : CLOCK_PACKAGES) {
            try {
                // Check the package is installed
                pm.getPackageInfo(clock_package, 0);
    
                // Return the Intent for launching the package
                return pm.getLaunchIntentForPackage(clock_package);
    
            } catch (PackageManager.NameNotFoundException e) {
                // Try the next one
            }
        }
    
        // None of the known clock packages is installed
        return null;
    }

    /**
     * Works the same way as getDefaultClockIntent, but over WEATHER_PACKAGES.
     */
    public static Intent getDefaultWeatherIntent(Context context) {
        PackageManager pm = context.getPackageManager();

        for (String weather_package : WEATHER_PACKAGES) {
            try {
                // Check the package is installed
                pm.getPackageInfo(weather_package, 0);
    
                // Return the Intent for launching the package
                return pm.getLaunchIntentForPackage(weather_package);
    
            } catch (PackageManager.NameNotFoundException e) {
                // Try the next one
            }
        }
    
        // None of the known weather packages is installed
        return null;
    }
}
