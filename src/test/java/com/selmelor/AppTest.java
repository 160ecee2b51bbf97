package com.selmelor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FcmSendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Iterator;
import java.util.Map;

import io.paperdb.Paper;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: fresh stand-ins and data for each test, and small helpers to drive a screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static ServerSocket onlineCheck;

    /** Every request to a host other than this machine goes to a closed local port, so it fails here and is listed. */
    static final List<URI> outside = new ArrayList<>();
    static ProxySelector system;

    /**
     * Local stand-in servers; no internet; no Google Play services (Razorpay's advertising-id task would wait for
     * its binding forever and hold up every AsyncTask); spinners that select as on a device (the screens call
     * setSelection inside their own listeners, which Robolectric's default spinner turns into endless recursion).
     */
    @Before
    public void localServers() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        if (system == null) {
            system = ProxySelector.getDefault();
            ServerSocket closed = new ServerSocket(0);
            final Proxy dead = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed.getLocalPort()));
            closed.close();
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    String host = uri.getHost();
                    if (!uri.getScheme().startsWith("http") || "127.0.0.1".equals(host) || "localhost".equals(host)) {
                        return Collections.singletonList(Proxy.NO_PROXY);
                    }
                    outside.add(uri);
                    return Collections.singletonList(dead);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                }
            });
        }
        outside.clear();
        if (onlineCheck == null) {
            onlineCheck = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        }
        System.setProperty("online.check.host", "127.0.0.1");
        System.setProperty("online.check.port", String.valueOf(onlineCheck.getLocalPort()));
        FcmSendServer.start();
        FcmSendServer.clear();
    }

    /** The application of the next test starts on empty stand-ins, with no listener left from this one. */
    @After
    public void resetStandIns() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        AnalyticsApplication.isAdminAccess = false;
        AnalyticsApplication.isTeacherAccess = false;
        AnalyticsApplication.FEE_MASTER_BLOCK = false;
        FirebaseDatabase.resetAll();
        FirebaseAuth.resetAll();
        Paper.book().destroy();
    }

    /** Writes data shaped like a data file: {"default": {...}, "selmelor-master": {...}, ...}, through the database API. */
    static void data(String json) throws Exception {
        JSONObject all = new JSONObject(json);
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String name = it.next();
            FirebaseDatabase database = name.equals("default") ? FirebaseDatabase.getInstance()
                    : FirebaseDatabase.getInstance("https://" + name + ".firebaseio.com");
            database.getReference().updateChildren(toMap(all.getJSONObject(name)));
        }
        idle();
    }

    static Map<String, Object> toMap(JSONObject o) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = o.get(key);
            map.put(key, v instanceof JSONObject ? toMap((JSONObject) v) : v);
        }
        return map;
    }

    /** Makes a sign-in account and leaves nobody signed in; returns its uid. */
    static String account(String email, String password) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, password);
        String uid = auth.getCurrentUser().getUid();
        auth.signOut();
        return uid;
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** Lets the main looper and the stand-ins' posts run, with a little real time for HTTP calls. */
    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        v.performClick();
        idle();
    }

    static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog ? (AlertDialog) d : null;
    }

    static String alertMessage() {
        AlertDialog d = alert();
        TextView m = d == null ? null : d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }
}
