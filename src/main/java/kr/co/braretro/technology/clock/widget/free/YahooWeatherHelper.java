/*
 * Turns a parsed weather reply into a WeatherInfo. The first location and condition elements are
 * required. Units, atmosphere, build date and forecast are optional and fall back to empty strings
 * or an empty Forecast. Every lookup takes only the first element with that tag, so only the first
 * forecast day is read.
 */
package kr.co.braretro.technology.clock.widget.free;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a YQL weather.forecast reply (query/results/channel, yweather elements). Its temperatures
 * are Fahrenheit.
 */
public class YahooWeatherHelper {

    /**
     * Returns null when the reply holds no weather, as for an unknown WOEID.
     */
    public static WeatherInfo parserYahooWeatherInfo(Document doc) {
        Element location = first(doc, "yweather:location");
        Element condition = first(doc, "yweather:condition");
        if (location == null || condition == null) {
            return null;
        }
        Element units = first(doc, "yweather:units");
        Element atmosphere = first(doc, "yweather:atmosphere");
        Element lastBuildDate = first(doc, "lastBuildDate");

        // The condition's temp attribute fills two constructor arguments, the third and the
        // seventh; a missing atmosphere or units element gives "" for humidity, visibility and
        // unit.
        WeatherInfo info = new WeatherInfo(location.getAttribute("city"), location.getAttribute("country"),
                condition.getAttribute("temp"), attribute(atmosphere, "humidity"), condition.getAttribute("text"),
                condition.getAttribute("code"), condition.getAttribute("temp"), condition.getAttribute("date"),
                attribute(units, "temperature"), attribute(atmosphere, "visibility"),
                lastBuildDate == null ? "" : lastBuildDate.getTextContent());

        Element forecast = first(doc, "yweather:forecast");
        info.setForecast(forecast == null ? new Forecast() : new Forecast(forecast.getAttribute("day"),
                forecast.getAttribute("date"), forecast.getAttribute("low"), forecast.getAttribute("high"),
                forecast.getAttribute("text"), forecast.getAttribute("code")));
        return info;
    }

    /**
     * getElementsByTagName matches the qualified tag name as written, so these lookups find
     * elements only when they carry the exact yweather prefix.
     */
    private static Element first(Document doc, String tag) {
        NodeList list = doc.getElementsByTagName(tag);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    /**
     * Lets optional elements that are absent yield "" instead of failing on null.
     */
    private static String attribute(Element element, String name) {
        return element == null ? "" : element.getAttribute(name);
    }
}
