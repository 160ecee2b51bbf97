/*
 * Starts one activity of the app in Robolectric and prints what it shows: the visible view tree,
 * any showing dialog, the latest toast and the next started intent. Before the start it opens a
 * loopback socket whose host and port it publishes as system properties, and it starts
 * FcmSendServer. The screen class and its string extras come from system properties. The main
 * looper is then idled in short sleeps so background work can post its results before anything is
 * printed.
 */
package com.selmelor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.FcmSendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part for one screen of the app in Robolectric and prints what the screen shows.
 * mvn -q test -Dtest=Start [-Dscreen=LoginActivity] [-Dextras=key=value,key=value] [-Dfirebase.data=data.json]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and the socket stays open until the end of the
        // run so the port stays reachable.
        ServerSocket onlineCheck = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("online.check.host", "127.0.0.1");
        System.setProperty("online.check.port", String.valueOf(onlineCheck.getLocalPort()));
        FcmSendServer.start();
        // Without -Dscreen the login screen is started.
        Class<?> screen = Class.forName("com.selmelor." + System.getProperty("screen", "LoginActivity"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Pairs are split at commas and then at the first '=', so a value may contain '=' but not
        // ','; a pair without '=' is skipped, and every value is passed as a string.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        Activity activity = (Activity) Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
        // Twenty rounds of idling with 50 ms sleeps give about a second for background threads to
        // post their results.
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("== started: " + next.getComponent() + " " + next.getExtras());
        }
        onlineCheck.close();
    }

    static void print(View view, String indent) {
        // Hidden or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids in the app's own resource package 0x7f get an entry name; framework and
        // generated ids print without one.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Views that are neither text nor named are not printed, and their children print at the
        // same indent.
        if (view instanceof TextView || !id.isEmpty()) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                    + (((TextView) view).getHint() != null ? " hint \"" + ((TextView) view).getHint() + "\"" : "") : "";
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
