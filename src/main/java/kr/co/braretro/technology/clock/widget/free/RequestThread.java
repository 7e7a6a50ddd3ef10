/*
 * Looks up a place name on its own thread with a YQL geo.places query, takes the WOEID from the
 * XML reply, fetches that location's weather through WeatherDataModel, and stores the WOEID and
 * the weather fields in the "Clock" preferences through SharedIO. run drives the chain parseXml →
 * httpGetRequest, then onPostExecute passes the resulting WeatherInfo, or null, to the caller's
 * Handler. mWeatherInfo is the state shared between parseXml and onPostExecute, so it must be set
 * before the message is built.
 */
package kr.co.braretro.technology.clock.widget.free;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RequestThread extends Thread {
    private static final String TAG = "RequestThread";

    private String url = "https://query.yahooapis.com/v1/public/yql?q=";
    private String query;

    private String APP_ID = "YOUR_YAHOO_APP_ID";
    private String GEOPLANET_API_URL = "query.yahooapis.com";

    /**
     * Receives the what=100 message from onPostExecute; a Handler runs its messages on its own
     * Looper's thread, not on this worker thread.
     */
    private Handler handler;
    private String param;
    private Context context;
    /**
     * Stays null unless a WOEID is found and weather comes back; it is the payload of the message
     * sent to the handler.
     */
    WeatherInfo mWeatherInfo = null;

    public RequestThread(Context c, Handler h, String param) {
        Log.d(TAG, "RequestThread");
        context = c;
        handler = h;
        this.param = param;
    }

    /**
     * Builds the YQL request URL and returns the whole response body as a string; network and URI
     * errors propagate to run as exceptions.
     */
    private String httpGetRequest(String param) throws Exception {
        Log.d(TAG, "httpGetRequest param=" + param);

        // param is bound to the YQL variable @text, so quotes in it can't change the query.
        // Uri.Builder percent-encodes each parameter below.
        query = "select * from geo.places where text=@text";
        Log.d(TAG, query);

        // The yql.url setting (scheme, host and port) points the request at another YQL server.
        Uri server = Uri.parse(System.getProperty("yql.url", "https://" + GEOPLANET_API_URL));
        Uri.Builder builder = new Uri.Builder();
        // Only the scheme and authority come from the server URI; the path and query are always
        // rebuilt, and the place text is wrapped in parentheses, so "Seoul" goes out as
        // text=(Seoul).
        builder.scheme(server.getScheme()).encodedAuthority(server.getEncodedAuthority())
                .appendPath("v1")
                .appendPath("public")
                .appendPath("yql")
                .appendQueryParameter("q", query)
                .appendQueryParameter("text", "(" + param + ")")
                .appendQueryParameter("diagnostics", "true")
                .appendQueryParameter("env", "store://datatables.org/alltableswithkeys");

        // The url and query fields are overwritten on every call, so after a request they hold the
        // last URL and query built.
        url = builder.toString();
        Log.d(TAG, url);

        // A new client is made for each request, and nothing is kept between calls.
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet();

        httpGet.setURI(new URI(url));

        HttpResponse response = httpClient.execute(httpGet);
        HttpEntity resEntity = response.getEntity();
        return EntityUtils.toString(resEntity);
    }

    /**
     * Returns the raw geo.places body, or null when a WOEID was found but no weather came back;
     * with no place elements, the body is returned and no weather is fetched or stored.
     */
    String parseXml(String param) throws Exception {
        Log.d(TAG, "param=" + param);

        String woeid = null;
        String data = httpGetRequest(param);

        Log.d(TAG, data);

        //Parse XML
        XMLParser parser = new XMLParser();

        Document doc = parser.getDomElement(data);

        NodeList nl = doc.getElementsByTagName(parser.KEY_PLACE);

        // Each place element's WOEID is written to preferences in turn, so with several matches
        // both the stored value and the one used for weather come from the last element.
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);

            woeid = parser.getValue(e, parser.KEY_WOEID);

            SharedIO sio = new SharedIO(context);
            sio.write("Clock", parser.KEY_WOEID, woeid);

            Log.d(TAG, "woeid=" + woeid);
        }

        // Weather fields and isSet=true are written only when both a WOEID and a WeatherInfo
        // exist.
        if (woeid != null) {
            mWeatherInfo = WeatherDataModel.getInstance().getWeatherData(woeid);
            if ( mWeatherInfo == null ) {
                Log.e("getWeatherData", "Can not get weather info");
                data = null;
            }  else {
                SharedIO sio = new SharedIO(context);
                sio.write("Clock", "isSet", true);
                sio.write("Clock", "Code", mWeatherInfo.getCode());
                sio.write("Clock", "City", mWeatherInfo.getCity());
                sio.write("Clock", "Country", mWeatherInfo.getCountry());
                sio.write("Clock", "Condition", mWeatherInfo.getText());
                sio.write("Clock", "Humidity", mWeatherInfo.getHumidity());
                sio.write("Clock", "TempUnit", mWeatherInfo.getTempUnit());
                sio.write("Clock", "Temperature_C", mWeatherInfo.getTemperature(WeatherInfo.TEMPERATURE_FMT_CELSIUS));
                sio.write("Clock", "Temperature_F", mWeatherInfo.getTemperature(WeatherInfo.TEMPERATURE_FMT_FAHRENHEIT));
                sio.write("Clock", "Date", mWeatherInfo.getDate());
                sio.write("Clock", "Visibility", mWeatherInfo.getVisibility());
                sio.write("Clock", "lastBuildDate", mWeatherInfo.getLastBuildDate());

                // The forecast fields are read directly; a null forecast would throw here, and run
                // would then send the message with mWeatherInfo already set.
                Forecast forecast = mWeatherInfo.getForecast();
                sio.write("Clock", "FDay", forecast.mDay);
                sio.write("Clock", "FDate", forecast.mDate);
                sio.write("Clock", "FLow", forecast.mLow);
                sio.write("Clock", "FHigh", forecast.mHigh);
                sio.write("Clock", "FText", forecast.mText);
                sio.write("Clock", "FCode", forecast.mCode);
            }
        }

        return data;
    }

    @Override
    public void run() {
        // Any exception from the request or parsing is printed, and the handler still gets the
        // message, with whatever weather was read (null if none).
        Log.d(TAG, "run param=" + param);

        try {
            String result = parseXml(param);
            onPostExecute(result);
        } catch (Exception e) {
            e.printStackTrace();
            onPostExecute(null);
        }
    }

    /**
     * Runs on the worker thread; result is only logged, and the message carries mWeatherInfo
     * rather than the string.
     */
    public void onPostExecute(String result) {
        Log.d(TAG, "onPostExecute result=" + result);

        Message msg = new Message();
        // Receivers tell this reply apart by what == 100.
        msg.what = 100;
        msg.obj = mWeatherInfo;
        handler.sendMessage(msg);
    }
}
