/*
 * WeatherInfo holds one weather reading as strings and keeps the current temperature in both
 * Fahrenheit and Celsius. The full constructor takes Fahrenheit and derives Celsius, while
 * setTemperature takes Celsius and derives Fahrenheit, so both paths leave the two fields
 * consistent. Getters choose a scale by format constant. Forecast low and high are read as
 * Fahrenheit and converted only when Celsius is asked for. setForecast must be called before
 * getFTemperatureEx, which reads the forecast's fields.
 */
package kr.co.braretro.technology.clock.widget.free;

import android.text.TextUtils;
import android.util.Log;

public class WeatherInfo 
{
    private final static String TAG = "WeatherInfo";
    
    /**
     * Placeholder that convertF2C treats as no value, so the default constructor ends up with an
     * empty Celsius string rather than a parse failure.
     */
    private static final String DEFAULT_DATA = "No data";
    
    /**
     * Any format value other than TEMPERATURE_FMT_CELSIUS selects Fahrenheit in the getters.
     */
    public static final int TEMPERATURE_FMT_CELSIUS = 1;
    public static final int TEMPERATURE_FMT_FAHRENHEIT = 2;
    
    private String m_TemperatureF;    // Fahrenheit
    private String m_TemperatureC;    // Celsius
    private String m_City;
    private String m_Country;
    private String m_Humidity;
    private String m_Text;
    private String m_Visi;
    private String m_Code;
    private String m_Temp;
    private String m_Date;
    private String m_TemperatureUnit;
    /**
     * Public and also reachable through its accessors, so callers may change it either way.
     */
    public String m_lastBuildDate;
    public Forecast m_Forecast;
    
    public WeatherInfo()
    {
        this(DEFAULT_DATA, DEFAULT_DATA, DEFAULT_DATA, DEFAULT_DATA, DEFAULT_DATA, 
        		DEFAULT_DATA, DEFAULT_DATA, DEFAULT_DATA, DEFAULT_DATA, DEFAULT_DATA, DEFAULT_DATA);
    }
    
    public WeatherInfo(String strCity, String strCountry, String strTem, String strHum, 
    					String strText, String strCode, String strTemp, String strDate, 
    					String strTempUnit, String strVisi,
    					String strLastBuild) 
    {
        Log.d(TAG, "WeatherInfo LastBuildDate: " + strLastBuild + " strTem: " + strTem + ", strTemp: " + strTemp);
    	m_City = strCity;
        m_Country = strCountry;
        
        m_TemperatureF = strTem;
        // Derived rather than passed in, for example "50" gives (50-32)*5/9 = 10, stored as "10".
        m_TemperatureC = convertF2C(m_TemperatureF);
        
        m_Humidity = strHum;
        m_Text = strText;
        m_Code = strCode;
        m_Temp = strTemp;
        m_Date = strDate;
        m_TemperatureUnit = strTempUnit;
        m_Visi = strVisi;
        
        m_lastBuildDate = strLastBuild;
    }
    
    public void setTemperature(String nValue) {
    	Log.d(TAG, "setTemperature nValue: " + nValue);
        m_TemperatureC = nValue;
        // The input is Celsius, for example "20" gives 9*20/5+32 = 68, stored as "68".
        m_TemperatureF = convertC2F(nValue);
    }

    // return Current temperature
    public String getTemperature(int nTempFmt) {
    	Log.d(TAG, "getTemperature m_TemperatureF: " + m_TemperatureF + ", m_TemperatureC:" + m_TemperatureC);
        // Returns the stored string as is, which may be "" when conversion had no usable input.
        return (nTempFmt == TEMPERATURE_FMT_CELSIUS?m_TemperatureC:m_TemperatureF);
    }
    
    public String getTemperatureEx(int nTempFmt) {
    	Log.d(TAG, "getTemperatureEx m_Temperature: " + m_TemperatureF);
        return (nTempFmt == TEMPERATURE_FMT_CELSIUS?m_TemperatureC:m_TemperatureF);
    }
    
    // option 0: low, 1: high
    public String getFTemperatureEx(int nTempFmt, int option) {    	
    	// Reads m_Forecast directly, so setForecast must have been called first; its mLow and
    	// mHigh are taken as Fahrenheit.
    	Log.d(TAG, "getFTemperatureEx m_Forecast Low: " + m_Forecast.mLow + " High: " + m_Forecast.mHigh);
    	String result = "";
    	if( option == 0 ) { // low
    		if( nTempFmt == TEMPERATURE_FMT_CELSIUS ){
    			result = convertF2C(m_Forecast.mLow);
    		} else {
    			result = m_Forecast.mLow;
    		}
    	} else if( option == 1 ) { // high
    		if( nTempFmt == TEMPERATURE_FMT_CELSIUS ){
    			result = convertF2C(m_Forecast.mHigh);
    		} else {
    			result = m_Forecast.mHigh;
    		}
    	}
    	
        // An option other than 0 or 1 leaves the result as "".
        return result;
    }
    
    public void setTempUnit(String nValue) {
        m_TemperatureUnit = nValue;
    }
    public String getTempUnit() {
        return m_TemperatureUnit;
    }

    public void setCode(String nValue) {
        m_Code = nValue;
    }
    public String getCode() {
        return m_Code;
    }
    
    public String getCity() {
        return m_City;
    }
    public void setCity(String city) {
        m_City = city;
    }
    
    public String getDate() {
        return m_Date;
    }
    public void setDate(String strValue) {
        m_Date = strValue;
    }
    
    public String getCountry() {
        return m_Country;
    }
    public void setCountry(String country) {
        m_Country = country;
    }

    public String getHumidity() {
        return m_Humidity;
    }
    public void setHumidity(String humidity) {
        m_Humidity = humidity;
    }

    public String getText() {
        return m_Text;
    }
    public void setText(String strText) {
        m_Text = strText;
    }

    public String getVisibility() {
        return m_Visi;
    }
    public void setVisibility(String strText) {
        m_Visi = strText;
    }

    public static String convertC2F(String strC) {
    	Log.d(TAG, "convertC2F strC: " + strC);
        
    	String s = "";
        // Unlike convertF2C this does not skip DEFAULT_DATA, and any non-numeric text makes
        // Float.parseFloat throw NumberFormatException.
        if( strC != null && !strC.equals("")) {
	        float nC = Float.parseFloat(strC);
	        float nF = 9 * nC / 5 + 32;
	        // Rounds to the nearest whole degree, for example 21 C gives 69.8, which becomes 70.
	        int f = Math.round(nF);
	        s = Integer.toString(f);
        }

        return s;
    }
    
    public static String convertF2C(String strF) {
    	Log.d(TAG, "convertF2C strF: " + strF);
        
        String s = "";
        // Null, empty or the placeholder yields "", so the default constructor's "No data" does
        // not reach the parser.
        if (strF != null && !strF.equals(DEFAULT_DATA) && !TextUtils.isEmpty(strF)) {
	        // For example "33" gives 0.56, which rounds to 1, and "-40" stays -40 because both
	        // scales meet there.
	        float nC = (Float.parseFloat(strF)-32)*5/9;
	        int c = Math.round(nC);
	        s = Integer.toString(c);
        }

        return s;
    }
        
    public void setForecast(Forecast forecast) {
    	m_Forecast = forecast;
    }
    public Forecast getForecast() {
    	return m_Forecast;
    }
    
    public void setLastBuildDate(String lastBuildDate) {
        m_lastBuildDate = lastBuildDate;
    }
    public String getLastBuildDate() {
        return m_lastBuildDate;
    }
}
