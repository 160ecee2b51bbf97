/*
 * Builds an application/x-www-form-urlencoded body from name/value pairs, sends it as one POST and
 * returns the whole response text. Each call opens its own connection and releases it before
 * returning or throwing.
 */
package com.selmelor.PaymentInstamojo;

import org.apache.http.NameValuePair;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

/**
 * Form POST over HttpURLConnection.
 */
public class CustomHttpClient {

    /**
     * Posts the pairs form-encoded (a null value is sent empty) and returns the response body.
     * An HTTP error status throws IOException.
     */
    public static String executeHttpPost(String url, List<NameValuePair> params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : params) {
            // Adds the separator only between pairs, so [a=1, b="x y"] becomes "a=1&b=x+y". An
            // empty list sends an empty body.
            if (form.length() > 0)
                form.append('&');
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue() != null ? pair.getValue() : "", "UTF-8"));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter makes next() return the entire stream as one token; an empty
                // response gives "".
                scanner.useDelimiter("\\A");
                return scanner.hasNext() ? scanner.next() : "";
            }
        } finally {
            // This also runs when writing or reading throws, so the connection is released before
            // the exception reaches the caller.
            connection.disconnect();
        }
    }
}
