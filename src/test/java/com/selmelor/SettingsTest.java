/*
 * Robolectric tests for sending a notification, the settings and about screens, Wi-Fi-only
 * connectivity and listener cleanup. Each test seeds JSON through the shared AppTest helpers,
 * starts an activity, drives its views and checks toasts, started intents, stored records and the
 * requests FcmSendServer received. The top-level JSON key picks the database instance, and
 * 'default' holds the paths that db and value later read. The @After method resets
 * AnalyticsApplication statics, which outlive any single activity, so one test's admin flag or
 * watermark text cannot reach the next.
 */
package com.selmelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.messaging.FcmSendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import io.paperdb.Paper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    @After
    public void resetStatics() {
        // Without this reset, the admin flag set by the logout and admin-control tests would leave
        // btnAdminControl visible and break the GONE check in a later test.
        AnalyticsApplication.isAdminAccess = false;
        AnalyticsApplication.HEART_MARK_STATUS = AnalyticsApplication.HEART_MARK_TEXT = "";
        AnalyticsApplication.WATER_MARK_STATUS = AnalyticsApplication.WATER_MARK_TEXT = "";
    }

    // Job 9: send a notification

    @Test
    public void sendsTheNotificationToTheSchoolsTopicAndLists() throws Exception {
        // The FCM 'to' field checked at the end is "/topics/" plus this defaultFCMTopic value.
        data("{'default': {'KPS_School_APP': {'App_Settings': {'defaultFCMTopic': 'kps_all'}}}}");
        // Title and message arrive as extras and prefill the fields; action has no field of its
        // own and only reappears in the data block of the FCM request.
        SendNotificationActivity s = start(SendNotificationActivity.class, "action", "event", "msgTitle", "Sports Day", "msgDesc", "Friday 9 am");
        assertEquals("Sports Day", text(s, R.id.editTitle));
        assertEquals("Friday 9 am", text(s, R.id.editMessage));
        click(s, R.id.btnSend);
        assertEquals("Notification Sent", toast());
        assertTrue(s.isFinishing());
        DataSnapshot sent = read(db("Notifications"));
        assertEquals(1, sent.getChildrenCount());
        Notification n = sent.getChildren().iterator().next().getValue(Notification.class);
        assertEquals("Sports Day", n.getTitle());
        assertEquals("Friday 9 am", n.getDesc());
        assertNotNull(n.getDate());
        // The FCM request is sent off the main thread, so the loop idles up to 50 times until the
        // server has one; if none arrives, get(0) below fails the test instead of waiting forever.
        for (int i = 0; i < 50 && FcmSendServer.received().isEmpty(); i++) {
            idle();
        }
        JSONObject fcm = new JSONObject(FcmSendServer.received().get(0));
        assertEquals("/topics/kps_all", fcm.getString("to"));
        assertEquals("Sports Day", fcm.getJSONObject("notification").getString("title"));
        assertEquals("Friday 9 am", fcm.getJSONObject("notification").getString("body"));
        assertEquals("event", fcm.getJSONObject("data").getString("action"));
    }

    @Test
    public void emptyTitleIsRefused() {
        SendNotificationActivity s = start(SendNotificationActivity.class);
        type(s, R.id.editMessage, "Friday 9 am");
        click(s, R.id.btnSend);
        assertEquals("Title can't be Blank", SignInTest.error(s, R.id.editTitle));
        assertFalse(s.isFinishing());
        assertNull(value("Notifications"));
        // Idling before the check gives any background send time to reach the server, so the empty
        // list really means nothing was sent.
        idle();
        assertTrue(FcmSendServer.received().isEmpty());
    }

    // Job 10: settings

    @Test
    public void logoutSignsOutAndClearsTheRole() {
        // Sets up all three traces of a signed-in admin (the Auth user, the role stored in Paper
        // under current_user and the static flag) so that logsOut has each of them to clear.
        signIn("office@school.example");
        Paper.book().write("current_user", "admin");
        AnalyticsApplication.isAdminAccess = true;
        SettingActivity s = start(SettingActivity.class);
        logsOut(s);
    }

    @Test
    public void settingsOpenAdminLoginPolicyAndAdminControlForAdminsOnly() {
        SettingActivity s = start(SettingActivity.class);
        assertEquals(View.GONE, s.findViewById(R.id.btnAdminControl).getVisibility());
        clickText(s, "Admin Login");
        assertEquals(".AdminLoginActivity", started(s));
        clickText(s, "Privacy Policy");
        // The policy opens as an ACTION_VIEW intent for an outside viewer, not as a screen of the
        // app.
        Intent policy = nextStarted(s);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://sites.example/view/app-privacy-policy", policy.getDataString());
        clickText(s, "Send Token");
        // Send Token only logs under the TOKEN tag, so the last entry for that tag is what the
        // test checks.
        List<ShadowLog.LogItem> token = ShadowLog.getLogsForTag("TOKEN");
        assertTrue(token.get(token.size() - 1).msg.startsWith("Refreshed token: "));

        // The flag is set before a second start because the first instance has already chosen the
        // button's visibility.
        AnalyticsApplication.isAdminAccess = true;
        s = start(SettingActivity.class);
        assertEquals(View.VISIBLE, s.findViewById(R.id.btnAdminControl).getVisibility());
        click(s, R.id.btnAdminControl);
        assertEquals(".AdminPanelActivity", started(s));
    }

    // Job 11: about

    @Test
    public void aboutShowsTheMasterContactsVersionAndMarks() throws Exception {
        // Contacts come from School_Alert/Contact_Details of the master instance, and the marks
        // come from the school's own Water_Mark node under Schools.
        data("{'selmelor-master': {'School_Alert': {'Contact_Details': {'email': 'help@maker.example', 'phone': '9000000002',"
                + " 'website': 'www.maker.example'}, 'Schools': {'KPS_School_APP': {'Water_Mark': {'Heart_Mark_Status': 'on',"
                + " 'Heart_Mark_Text': 'Made by Maker', 'Water_Mark_Status': 'on', 'Water_Mark_Text': 'Licensed to KPS'}}}}}}");
        AboutActivity a = start(AboutActivity.class);
        assertNull(alert());
        assertEquals("help@maker.example", text(a, R.id.textEmail));
        assertEquals("9000000002", text(a, R.id.textPhone));
        assertEquals("www.maker.example", text(a, R.id.textWebsite));
        assertEquals("Version 1.3.25.4", text(a, R.id.version_name));
        // A tap shows the heart text and a long press shows the watermark text, each because its
        // status is 'on'.
        click(a, R.id.showWatermark);
        assertEquals("Made by Maker", toast());
        a.findViewById(R.id.showWatermark).performLongClick();
        assertEquals("Licensed to KPS", toast());
        click(a, R.id.textWebsite);
        // The link opens a fixed address that differs from the website label above, so the seeded
        // value only fills the label.
        assertEquals("http://www.app-maker.example", nextStarted(a).getDataString());
    }

    @Test
    public void marksFallBackToTheSharedMasterDetailsAndStayOffUnlessOn() throws Exception {
        // No school-specific Water_Mark node exists here, so the marks come from the shared
        // Admin_Master_Details node, with the heart switched off.
        data("{'selmelor-master': {'School_Alert': {'Admin_Master_Details': {'Water_Mark': {'Heart_Mark_Status': 'off',"
                + " 'Heart_Mark_Text': 'Made by Maker', 'Water_Mark_Status': 'on', 'Water_Mark_Text': 'Shared mark'}}}}}");
        AboutActivity a = start(AboutActivity.class);
        click(a, R.id.showWatermark);
        // With Heart_Mark_Status 'off' the tap shows no toast, even though the heart text is
        // present.
        assertNull(toast());
        a.findViewById(R.id.showWatermark).performLongClick();
        assertEquals("Shared mark", toast());
    }

    @Test
    public void wifiOnADeviceWithoutAMobileRadioIsOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is connected and the mobile entry is null, so any screen that needs a mobile entry
        // to count as online would show the toast asserted absent below.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        start(AboutActivity.class);
        assertNull(alert());
        assertNull(toast());
        for (Class<? extends Activity> screen : Arrays.asList(DateSheetActivity.class, TimeTableActivity.class, HomeWorkActivity.class, ResultActivity.class)) {
            start(screen, "class", "05L");
        }
        start(EventListActivity.class);
        start(BusRoutesActivity.class);
        start(ViewResultActivity.class, "class", "05L", "studentId", "s1", "resultKey", "1700000000000");
        // showedToast searches every toast of the test, not only the latest, so none of the eight
        // screens started above may have shown it.
        assertFalse(ShadowToast.showedToast("No Internet Connection"));
    }

    @Test
    public void aboutSettingsAndAdminLoginGiveBackTheirListeners() throws Exception {
        // The listener count must return to this value once every screen is closed, which shows
        // that each screen removes what it registered.
        int before = listeners();
        close(start(AboutActivity.class));
        close(start(SettingActivity.class));
        close(start(AdminLoginActivity.class));
        // A second about pass with only Heart_Mark_Status set, so the screen loads a partial mark
        // node and must still release its listeners.
        data("{'selmelor-master': {'School_Alert': {'Schools': {'KPS_School_APP': {'Water_Mark': {'Heart_Mark_Status': 'on'}}}}}}");
        close(start(AboutActivity.class));
        assertEquals(before, listeners());
    }
}
