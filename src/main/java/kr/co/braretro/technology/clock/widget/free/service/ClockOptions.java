/*
 * Holds the widget's display settings in memory and stores five of them through SharedIO under a
 * single preferences name. Callers change values with the setters and then call save to store
 * them. load overwrites the in-memory values with the stored ones, and falls back to defaults for
 * keys that were never written. Date format, date pattern and resolution type are never saved or
 * loaded, so each new instance starts with their defaults.
 */
package kr.co.braretro.technology.clock.widget.free.service;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import kr.co.braretro.technology.clock.widget.free.SharedIO;

public class ClockOptions {
	private static final String TAG = "ClockOptions";

	/**
	 * save and load use these keys exactly as written, with nothing appended, so only one set of
	 * values is stored under this name.
	 */
	private static final String PREFS_NAME = "kr.co.braretro.technology.clock.widget.WeatherWidget";
	private static final String PREF_TIME_FORMAT_KEY = "TIME_FORMAT_";
	private static final String PREF_TEMP_UNIT_KEY = "TEMP_UNIT_";
	private static final String PREF_TEXT_COLOR_KEY = "TEXT_COLOR_";
	private static final String PREF_UPDATE_TIME_KEY = "UPDATE_TIME_";
	private static final String PREF_FORECAST_VIEW_KEY = "FORECAST_VIEW_";
	private static final String PREF_APP_WIDGET_ID_KEY = "APP_WIDGET_ID_";
	
	public static final float FONTSIZE_SMALL = 0.66f;
	public static final float FONTSIZE_NORMAL = 1.0f;
	public static final float FONTSIZE_BIG = 1.3f;
	public static final int TIME_FORMAT_12_HOUR = 0;
	public static final int TIME_FORMAT_24_HOUR = 1;
	public static final int DATE_FORMAT_0 = 0;
	public static final int DATE_FORMAT_1 = 1;
	public static final int TEMPERATURE_UNIT_FAHRENHEIT = 0;
	public static final int TEMPERATURE_UNIT_CELSIUS = 1;
	public static final int RESOLUTION_WVGA = 0;
	public static final int RESOLUTION_WXGA = 1;

	public int mTimeFormat;
	public int mDateFormat;
	public int mTemperatureUnit;
	public int mResolutionType = RESOLUTION_WVGA;
	public int mTextColor = Color.WHITE;
	/**
	 * The receivers pass this value to Timer.setUpdateTimer after load; it is 0 when nothing has
	 * been stored.
	 */
	public int mUpdateTime = 0;
	public boolean mForecastVisible = false;
	public String mDateFormatString = "EEEEEEEE, MMM dd";

	public SharedIO sio;
	public Context mContext;

	/**
	 * These defaults match the fallbacks in load, so an instance used before load behaves like one
	 * loaded from empty storage.
	 */
	public ClockOptions(Context context) {
		mContext = context;
		mTimeFormat = TIME_FORMAT_12_HOUR;
		mDateFormat = DATE_FORMAT_0;
		mTemperatureUnit = TEMPERATURE_UNIT_FAHRENHEIT;
		mResolutionType = RESOLUTION_WVGA;
		mTextColor = Color.WHITE;
		mUpdateTime = 0;

		sio = new SharedIO(mContext);
	}

	/**
	 * Takes the caller's values for the four stored int settings, while date format and resolution
	 * still get defaults and forecast visibility stays false; nothing is stored until save is
	 * called.
	 */
	public ClockOptions(Context context, int timeFormat, int tempUnit, int textColor, int updateTime) {
		mContext = context;
		mTimeFormat = timeFormat;
		mDateFormat = DATE_FORMAT_0;
		mTemperatureUnit = tempUnit;
		mResolutionType = RESOLUTION_WVGA;
		mTextColor = textColor;
		mUpdateTime = updateTime;

		sio = new SharedIO(mContext);
	}

	public void setResolution(final int type) {
		mResolutionType = type;
	}
	
	public int getResolution() {
		return mResolutionType;
	}

	public void setTimeFormat(final int timeFormat) {
		mTimeFormat = timeFormat;
	}
	
	public int getTimeFormat() {
		return mTimeFormat;
	}
	
	public int getDateFormat() {
		return mDateFormat;
	}
	
	public String getDateFormatString() {
		return mDateFormatString;
	}

	public void setTemperatureUnit(final int tempUnit) {
		mTemperatureUnit = tempUnit;
	}
	
	public int getTemperatureUnit() {
		return mTemperatureUnit;
	}
	
	public void setTextColor(final int textColor) {
		mTextColor = textColor;
	}
	
	public int getTextColor() {
		return mTextColor;
	}
	
	public void setUpdateTime(final int updateTime) {
		mUpdateTime = updateTime;
	}
	
	public int getUpdateTime() {
		return mUpdateTime;
	}

	public void setForecastVisible(final boolean visible) {
		mForecastVisible = visible;
	}
	
	public boolean getForecastVisible() {
		return mForecastVisible;
	}

	/**
	 * Writes one key per setting; mDateFormat, mResolutionType and mDateFormatString are not
	 * written.
	 */
	public void save() {
		Log.d(TAG, "save");

		sio.write(PREFS_NAME, PREF_TIME_FORMAT_KEY, mTimeFormat);
		sio.write(PREFS_NAME, PREF_TEMP_UNIT_KEY, mTemperatureUnit);
		sio.write(PREFS_NAME, PREF_TEXT_COLOR_KEY, mTextColor);
		sio.write(PREFS_NAME, PREF_UPDATE_TIME_KEY, mUpdateTime);
		sio.write(PREFS_NAME, PREF_FORECAST_VIEW_KEY, mForecastVisible);
	}

	/**
	 * Each read passes its own default, so a key that was never saved gives, for example,
	 * mTextColor = Color.WHITE and mUpdateTime = 0; fields outside these five keep their current
	 * values.
	 */
	public void load() {
		Log.d(TAG, "load");

		mTimeFormat = sio.read(PREFS_NAME, PREF_TIME_FORMAT_KEY, TIME_FORMAT_12_HOUR);
		mTemperatureUnit = sio.read(PREFS_NAME, PREF_TEMP_UNIT_KEY, TEMPERATURE_UNIT_FAHRENHEIT);
		mTextColor = sio.read(PREFS_NAME, PREF_TEXT_COLOR_KEY, Color.WHITE);
		mUpdateTime = sio.read(PREFS_NAME, PREF_UPDATE_TIME_KEY, 0);
		mForecastVisible = sio.read(PREFS_NAME, PREF_FORECAST_VIEW_KEY, false);
	}
}
