/*
 * Fetches current weather for a WOEID: getWeatherData checks the input, createURL builds a YQL
 * weather.forecast query URL, HttpConnectHelper downloads it as a DOM Document, and
 * YahooWeatherHelper turns that into a WeatherInfo. Missing input, an unknown request type, a null
 * document or any exception ends in null instead of a thrown error. One shared instance is made on
 * first use, while convertC2F and convertF2C are standalone integer conversions.
 */
package kr.co.braretro.technology.clock.widget.free;

import android.net.Uri;
import android.util.Log;

import org.w3c.dom.Document;

public class WeatherDataModel {
    private static final String TAG = "WeatherDataModel";

    private static final String URL_YAHOO_API_WEATHER = "query.yahooapis.com";

    private static final int REG_GET_WEATHER = 0x01;

    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls still
     * build only one instance.
     */
    private static WeatherDataModel m_Instance = null;

    private String APP_ID = "YOUR_YAHOO_APP_ID";

    /**
     * Made once with the singleton and reused for every request.
     */
    private HttpConnectHelper m_ConnectHelper = null;

    private WeatherDataModel() {
        m_ConnectHelper = new HttpConnectHelper();
    }

    public synchronized static WeatherDataModel getInstance() {
        if (m_Instance == null) {
            m_Instance = new WeatherDataModel();
        }
        return m_Instance;
    }

    public WeatherInfo getWeatherData(String strWOEID) {
        Log.d(TAG, "getWeatherData strWOEID=" + strWOEID);
        WeatherInfo weatherInfo = null;
        if (strWOEID == null) {
            Log.e(TAG, "Input is invalid");
        } else {
            weatherInfo = getYahooWeatherInfo(strWOEID);
        }
        return weatherInfo;
    }

    /**
     * Checks strWOEID again; each stage logs and leaves weatherInfo null when it fails.
     */
    private WeatherInfo getYahooWeatherInfo(String strWOEID) {
        WeatherInfo weatherInfo = null;
        Log.d(TAG, "getYahooWeatherInfo strWOEID=" + strWOEID);
        if (strWOEID == null) {
            Log.e(TAG, "Invalid location");
        } else {
            String strRegURL = createURL(REG_GET_WEATHER, strWOEID);
            if (strRegURL == null) {
                Log.e(TAG, "Reg URL error");
            } else {
                Log.d(TAG, "getYahooWeatherInfo strRegURL=" + strRegURL);
                try {
                    Document doc = m_ConnectHelper.getDocumentFromURL(strRegURL);
                    if (doc != null) {
                        weatherInfo = YahooWeatherHelper.parserYahooWeatherInfo(doc);
                    }
                } catch (Exception e) {
                    // Exceptions from downloading or parsing are logged and not rethrown, so
                    // callers only ever see null.
                    Log.e(TAG, "XML Pasing error:" + e);
                }
            }
        }
        return weatherInfo;
    }

    /**
     * Make URL String for the given request type and WOEID
     */
    private String createURL(int nRequestType, String strData) {
        Log.d(TAG, "createURL nRequestType=" + nRequestType + ", strData=" + strData);
        String url = null;
        if (strData == null) {
            Log.e(TAG, "Invalid input data");
        } else {
            switch (nRequestType) {
                case REG_GET_WEATHER:
                    // The WOEID goes straight into the in (...) list, so "12345" gives "... where
                    // woeid in (12345)"; Uri.Builder then percent-encodes the whole query.
                    String yql = String.format(
                            "select * from weather.forecast where woeid in (%s)", strData);
                    // The yql.url setting (scheme, host and port) points the request at another
                    // YQL server.
                    Uri server = Uri.parse(System.getProperty("yql.url", "http://" + URL_YAHOO_API_WEATHER));
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme(server.getScheme()).encodedAuthority(server.getEncodedAuthority()).
                            appendPath("v1").
                            appendPath("public").
                            appendPath("yql").
                            appendQueryParameter("q", yql).
                            appendQueryParameter("format", "xml").
                            appendQueryParameter("appid", APP_ID);
                    url = builder.toString();
                    break;
                default:
                    Log.e(TAG, "Not support this request:" + nRequestType);
                    break;
            }
        }
        return url;
    }

    public static String convertC2F(String strC) {
        String strF = null;
        if (strC == null) {
            strF = "";
        } else {
            int nC = Integer.parseInt(strC);
            // Integer division truncates toward zero: "21" gives 189 / 5 = 37 and then 69, where
            // the exact result is 69.8; a non-numeric string throws NumberFormatException.
            int nF = 32 + ((nC * 9) / 5);
            strF = Integer.toString(nF);
        }
        return strF;
    }

    public static String convertF2C(String strF) {
        String strC = null;
        if (strF == null) {
            strC = "";
        } else {
            int nF = Integer.parseInt(strF);
            // "50" gives 18 × 5 / 9 = 10, and "0" gives -160 / 9 = -17, truncated toward zero from
            // about -17.8; null input gives "" in both methods.
            int nC = ((nF - 32) * 5) / 9;
            strC = Integer.toString(nC);
        }
        return strC;
    }
}
