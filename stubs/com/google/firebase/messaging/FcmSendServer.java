// Stand-in for the FCM legacy HTTP send endpoint: a local server that records and logs each message it is sent.
package com.google.firebase.messaging;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class FcmSendServer {
    private static final List<String> bodies = new ArrayList<>();
    private static String url;
    private static int sent;

    /** Starts the server once per JVM on a free port of 127.0.0.1, sets the system property fcm.url and returns it. */
    public static synchronized String start() {
        if (url != null) return url;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", x -> {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try (InputStream in = x.getRequestBody()) {
                    byte[] b = new byte[8192];
                    for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                }
                String body = buf.toString("UTF-8"), answer;
                int status = 200, id;
                if (!"POST".equals(x.getRequestMethod())) {
                    status = 405;
                    answer = "Method not allowed";
                } else {
                    synchronized (FcmSendServer.class) {
                        bodies.add(body);
                        id = ++sent;
                    }
                    try {
                        JSONObject o = new JSONObject(body);
                        String to = o.getString("to");
                        JSONObject n = o.optJSONObject("notification"), d = o.optJSONObject("data");
                        JSONObject shown = n != null ? n : d != null ? d : new JSONObject();
                        System.out.println("FCM " + to + ": " + shown.optString("title") + " / " + shown.optString("body") + " " + (d == null ? "{}" : d));
                        answer = "{\"multicast_id\":1,\"success\":1,\"failure\":0,\"canonical_ids\":0,\"results\":[{\"message_id\":\"" + id + "\"}]}";
                        x.getResponseHeaders().set("Content-Type", "application/json");
                    } catch (Exception e) {
                        status = 400;
                        answer = "JSON_PARSING_ERROR: " + e.getMessage();
                    }
                }
                byte[] out = answer.getBytes("UTF-8");
                x.sendResponseHeaders(status, out.length);
                try (OutputStream os = x.getResponseBody()) {
                    os.write(out);
                }
            });
            // Started from a daemon thread so that its dispatcher thread is a daemon too and never keeps the JVM alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            System.setProperty("fcm.url", url);
            return url;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the FCM stand-in", e);
        }
    }

    /** The bodies received so far, oldest first. */
    public static synchronized List<String> received() {
        return new ArrayList<>(bodies);
    }

    public static synchronized void clear() {
        bodies.clear();
    }
}
