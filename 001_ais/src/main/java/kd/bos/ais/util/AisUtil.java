/*
 * Sends small HTTP requests with HttpURLConnection and returns the whole response body decoded as
 * UTF-8. The three public methods differ only in method, headers, content type and body, and each
 * delegates to request, which writes the body when there is one, reads the response and then
 * disconnects in the finally block.
 */
package kd.bos.ais.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

public class AisUtil {

    public static String postByFormUrlEncoded(String url, Map<String, String> headers, Map<String, String> params) throws IOException {
        StringJoiner body = new StringJoiner("&");
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Keys and values are encoded separately, so key q with value a b&c becomes q=a+b%26c
            // and cannot break the & separators.
            body.add(URLEncoder.encode(e.getKey(), "UTF-8") + "=" + URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return request("POST", url, headers, "application/x-www-form-urlencoded; charset=UTF-8", body.toString());
    }

    public static String postJson(String url, String json) throws IOException {
        return request("POST", url, null, "application/json; charset=UTF-8", json);
    }

    public static String get(String url) throws IOException {
        return request("GET", url, null, null, null);
    }

    private static String request(String method, String url, Map<String, String> headers, String contentType, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30000);
            if (headers != null) {
                headers.forEach(conn::setRequestProperty);
            }
            // The content type is set only together with a body, so get sends no Content-Type
            // header and opens no output stream.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // For status codes of 400 and above getInputStream throws an IOException, so callers
            // get an exception instead of the error body.
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}
