/*
 * Sends HTTP GET and POST requests and returns the whole response body as a UTF-8 string. Both
 * post forms and get go through send: the form post URL-encodes a map, and the other post sends
 * its text as XML. The timeout set beforehand applies to both connecting and reading on each
 * request.
 */
package com.dorrevik.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {
    /**
     * Milliseconds. HttpURLConnection treats the default of 0 as no timeout at all, so set this
     * before the first call.
     */
    private int timeout;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String get(String url) throws MalformedURLException, IOException {
        return send(url, "GET", null, null);
    }

    public String post(String url, Map<String, String> params) throws MalformedURLException, IOException {
        StringBuffer body = new StringBuffer();
        // Pairs follow the map's iteration order, and entries with a null value are left out
        // entirely. Keys and values are form-encoded, so "a b" is sent as "a+b".
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() == null) {
                continue;
            }
            // An '&' goes only between pairs, so {a=1, b=null, c=2} gives "a=1&c=2".
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        // An empty or all-null map still sends an empty body, because the body string is never
        // null here.
        return send(url, "POST", "application/x-www-form-urlencoded; charset=UTF-8", body.toString());
    }

    public String post(String url, String body) throws MalformedURLException, IOException {
        // The text is sent exactly as given, under an XML content type.
        return send(url, "POST", "text/xml; charset=UTF-8", body);
    }

    private String send(String url, String method, String contentType, String body)
            throws MalformedURLException, IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(method);
            // GET passes a null body, so no output stream is opened and no Content-Type is set.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            // HttpURLConnection throws an IOException here for error status codes, so failed
            // requests reach the caller as exceptions, not as text.
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, read);
                }
                // The answer is decoded as UTF-8 whatever charset the server declares.
                return answer.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // This runs even when writing or reading fails, so the connection is always released.
            conn.disconnect();
        }
    }
}
