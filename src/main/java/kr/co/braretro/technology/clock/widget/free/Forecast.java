/*
 * Holds one day's forecast as plain strings plus an optional icon bitmap; the fields are public,
 * and callers also fill them directly after using the empty constructor.
 */
package kr.co.braretro.technology.clock.widget.free;

import android.graphics.Bitmap;
import android.util.Log;

// 날씨 예보 정보 
public class Forecast {
	final static String TAG = "Forecast";
	public String      mDay;		// 요일 
	public String      mDate;
	public String      mLow;		// 예보의 낮은 온도 
	public String      mHigh;		// 예보의 높은 온도 
	public String      mText;		// 날씨 정보를 포함한 텍스트 
	public String      mCode;
	public Bitmap      mBmIcon;
	
	/**
	 * Starts with empty strings, except mLow which starts as "-", and with no icon.
	 */
	public Forecast() {
		this.mDay  = "";
		this.mDate = "";
		this.mLow  = "-";
		this.mHigh = "";
		this.mText = "";
		this.mCode = "";
		this.mBmIcon = null;
	}
	
	/**
	 * Logs all six values; the icon stays null until setIcon is called.
	 */
	public Forecast(String day, String date, String low, String high, String text, String code) {
		Log.d(TAG, "Forecast day=" + day + ", date=" + date + ", low=" + low + ", high=" + high + ", text=" + text + ", code=" + code);
		this.mDay = day;
		this.mDate = date;
		this.mLow = low;
		this.mHigh = high;
		this.mText = text;
		this.mCode = code;
	}
	
	public void setIcon(Bitmap bmp) {
		this.mBmIcon = bmp;
	}
	
	public Bitmap getIcon() {
		return this.mBmIcon;
	}
}
