/*
 * Builds a form-encoded string from name-value pairs, then either appends it to the url for GET or
 * writes it as the body for POST, and reads the whole reply as UTF-8 text. Every failure path
 * returns null, and the finally block disconnects on every exit.
 */
package mivevo.instapicaso.Utils;

import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Sends a request with form fields and returns the reply's body.
 */
public class HttpServiceHandler {
    public static final int GET = 1;
    public static final int POST = 2;

    /**
     * POST sends the pairs form-encoded in the body, GET in the query. Returns null when the
     * request fails or the server answers with an error.
     */
    public String makeServiceCall(String url, int method, List<BasicNameValuePair> params) {
        StringBuilder form = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            if (params != null) {
                for (BasicNameValuePair pair : params) {
                    // Pairs are joined with '&', and each name and value is percent-encoded as
                    // UTF-8, so the pair (q, "a b") becomes "q=a+b".
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
            }
            if (method == GET && form.length() > 0) {
                // A url that already has a query gets the form after '&' instead of a second '?'.
                // With a method value other than GET or POST, the pairs are not sent at all.
                url += (url.contains("?") ? "&" : "?") + form;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (method == POST) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            // This call sends the request. Only 200 counts as success, so any other status,
            // including other 2xx codes, returns null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            // Decoding once, after all bytes are read, keeps a multi-byte character intact when it
            // is split across two 4096-byte reads.
            return body.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
