/*
 * Opens an HTTP connection to the URL, reads the response body as an XML DOM and disconnects once
 * the connection is open, whether parsing succeeds or throws.
 */
package kr.co.braretro.technology.clock.widget.free;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Fetches a URL with a GET and parses the XML reply.
 */
public class HttpConnectHelper {
    public Document getDocumentFromURL(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The try-with-resources closes the stream before the finally disconnects; I/O and parse
        // errors reach the caller as the declared Exception.
        try (InputStream in = connection.getInputStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            connection.disconnect();
        }
    }
}
