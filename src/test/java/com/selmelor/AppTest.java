package com.selmelor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.messaging.FcmSendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Iterator;
import java.util.Map;

import io.paperdb.Paper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: fresh stand-ins and data for each test, and small helpers to drive a screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static ServerSocket onlineCheck;

    /** Every request to a host other than this machine goes to a closed local port, so it fails here and is listed. */
    static final List<URI> outside = new ArrayList<>();
    static ProxySelector system;

    /** The controllers of the screens that start() started, to drive their lifecycle. */
    static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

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
        screens.clear();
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

    /** Makes an account with password secret1 and signs it in; returns its uid. */
    static String signIn(String email) {
        String uid = account(email, "secret1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1");
        idle();
        return uid;
    }

    /** The live listeners (not single reads) on every database now, to see that a screen gives back what it took. */
    static int listeners() {
        try {
            Field instances = FirebaseDatabase.class.getDeclaredField("INSTANCES");
            Field regs = FirebaseDatabase.class.getDeclaredField("regs");
            instances.setAccessible(true);
            regs.setAccessible(true);
            int n = 0;
            for (Object db : ((Map<?, ?>) instances.get(null)).values()) {
                for (Object r : (List<?>) regs.get(db)) {
                    Field once = r.getClass().getDeclaredField("once");
                    Field dead = r.getClass().getDeclaredField("dead");
                    once.setAccessible(true);
                    dead.setAccessible(true);
                    if (!once.getBoolean(r) && !dead.getBoolean(r)) n++;
                }
            }
            return n;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** The data at ref now; then lets the main looper run. */
    static DataSnapshot read(Query ref) {
        DataSnapshot s = ref.get().getResult();
        idle();
        return s;
    }

    /** The value at ref now (a Map for a branch, null if none). */
    static Object value(Query ref) {
        return read(ref).getValue();
    }

    /** The value at a path of the default database. */
    static Object value(String path) {
        return value(db(path));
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

    /** Lets millis of looper time pass in steps of at most half a second, with real time for other threads between. */
    static void idleFor(int millis) {
        for (int t = 0; t < millis; t += 500) {
            idle();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.min(500, millis - t)));
        }
        idle();
    }

    static <T extends Activity> T start(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** The screen goes behind another and comes back, as on a device: pause, stop, restart (which starts it), resume. */
    static void comeBack(Activity screen) {
        comeBack(screens.get(screen));
    }

    static void comeBack(ActivityController<?> screen) {
        screen.pause().stop().restart().resume();
        idle();
    }

    /** The screen is left for good: pause, stop, destroy. */
    static void close(Activity screen) {
        screens.get(screen).pause().stop().destroy();
        idle();
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The short class name of the next started screen (".LoginActivity"), or null if none. */
    static String started(Activity activity) {
        Intent i = nextStarted(activity);
        return i == null ? null : i.getComponent().getShortClassName();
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

    /** The view and every view under it, parents first. */
    static List<View> all(View v) {
        List<View> views = new ArrayList<>();
        views.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            views.addAll(all(((ViewGroup) v).getChildAt(i)));
        }
        return views;
    }

    /** The views under root of a type, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View v : all(root)) if (type.isInstance(v)) found.add(type.cast(v));
        return found;
    }

    /** The views under root that have a click listener, in layout order. */
    static List<View> clickable(View root) {
        List<View> found = new ArrayList<>();
        for (View v : all(root)) if (v.hasOnClickListeners()) found.add(v);
        return found;
    }

    /** The first view under root of a type, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        List<T> found = views(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first view under root showing exactly this text, or null. */
    static View find(View root, String text) {
        for (TextView v : views(root, TextView.class)) if (v.getText().toString().equals(text)) return v;
        return null;
    }

    /** Clicks the view of the screen showing exactly this text (the layouts' onClick buttons have no id). */
    static void clickText(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no view " + text);
        v.performClick();
        idleFor(300);
    }

    /** Measures and lays out v on a 1080x1920 screen, so that a list binds its rows. */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /** The screen's list, laid out and idled. */
    static RecyclerView list(Activity activity, int id) {
        RecyclerView rv = activity.findViewById(id);
        layout(rv);
        idle();
        return rv;
    }

    /** The row of a laid-out list at an adapter position. */
    static View row(RecyclerView rv, int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of view id in the row at an adapter position. */
    static String rowText(RecyclerView rv, int position, int id) {
        return ((TextView) row(rv, position).findViewById(id)).getText().toString();
    }

    /** The text of the latest toast. */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog ? (AlertDialog) d : null;
    }

    /** Presses a button of the latest dialog (DialogInterface.BUTTON_POSITIVE etc.). */
    static void press(int button) {
        alert().getButton(button).performClick();
        idle();
    }

    /** Types the texts into the latest dialog's edit fields, in order, and presses its positive button. */
    static void confirm(String... texts) {
        List<EditText> edits = views(alert().getWindow().getDecorView(), EditText.class);
        for (int i = 0; i < texts.length; i++) edits.get(i).setText(texts[i]);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static String alertMessage() {
        AlertDialog d = alert();
        TextView m = d == null ? null : d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    /** Logout asks first: No keeps the user; Yes signs out, clears the role and opens a fresh login; the screen closes. */
    static void logsOut(Activity screen) {
        clickText(screen, "Logout");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        clickText(screen, "Logout");
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(Paper.book().read("current_user"));
        assertFalse(AnalyticsApplication.isAdminAccess || AnalyticsApplication.isTeacherAccess);
        Intent login = nextStarted(screen);
        assertEquals(".LoginActivity", login.getComponent().getShortClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
    }
}
