/*
 * Robolectric tests for the teacher home (DrawerTeacherActivity) and the admin home
 * (DrawerMainActivity), using data seeded in both the default database and the 'selmelor-master'
 * tree read through MASTER_DATABASE. They cover role setup, badges, the banner slider, the screens
 * each button and drawer item opens, notification routing, and that listeners are given back on
 * stop. They also cover the stops that end the home: no teacher access, an expired licence, too
 * many students, a master block and a forced update. Helpers read private fields by reflection to
 * count slides, read badge text and clear a cached static. resetAccess clears the static access
 * flags after each test.
 */
package com.selmelor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderAdapter;
import com.daimajia.slider.library.SliderLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.selmelor.Common.Common;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.paperdb.Paper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The teacher's and the admin's homes: their job, the licence, block and update checks. */
public class DashboardTest extends AppTest {

    /**
     * MASTER opens four nested objects down to this school's node. VALID adds Account_Details and
     * closes all five objects, so it forms a complete entry for data("{" + VALID + "}"). Its plan
     * date is far in the future and its student limit is 100.
     */
    static final String MASTER = "'selmelor-master': {'School_Alert': {'Schools': {'KPS_School_APP': {";
    static final String VALID = MASTER + "'Account_Details': {'Plan_Validity': '31-12-2099', 'Students_Limit': 100}}}}}";

    /**
     * The access flags are static and are set by the homes, so they would otherwise carry into
     * later tests.
     */
    @After
    public void resetAccess() {
        AnalyticsApplication.isAdminAccess = false;
        AnalyticsApplication.isTeacherAccess = false;
    }

    /** The app's statics as a new process has them; Paper keeps what the last run wrote. */
    static void newProcess() throws Exception {
        // Clears the static allottedClass so the next start acts like a new launch, while Paper
        // storage keeps what earlier runs wrote.
        Field allotted = DrawerTeacherActivity.class.getDeclaredField("allottedClass");
        allotted.setAccessible(true);
        allotted.set(null, null);
    }

    /**
     * A teacher record with allotted class 07R. With access false, the home sends the teacher to
     * the status screen.
     */
    static String teacher(String uid, boolean access) {
        return "'Teachers_Info': {'" + uid + "': {'name': 'Asha Rao', 'email': 'asha@school.example', 'allottedClass': '07R',"
                + " 'accessStatus': " + access + ", 'uid': '" + uid + "'}}";
    }

    /** Clicks every clickable view under root; lists the screens started as "Screen:class extra". */
    static List<String> clickAll(Activity activity, View root) {
        // Each click records "ShortClassName:classExtra" with the leading dot removed, so a
        // missing extra shows as "null". Clicks that start nothing are skipped, and the order is
        // that of clickable(root).
        List<String> started = new ArrayList<>();
        for (View v : clickable(root)) {
            v.performClick();
            Intent i = nextStarted(activity);
            if (i != null && i.getComponent() != null) {
                started.add(i.getComponent().getShortClassName().substring(1) + ":" + i.getStringExtra("class"));
            }
        }
        return started;
    }

    static String badge(Activity activity, int id) throws Exception {
        // A hidden badge returns null. Otherwise its text is read from MyTextDrawable's private
        // field.
        ImageView image = activity.findViewById(id);
        if (image.getVisibility() != View.VISIBLE) return null;
        Field text = MyTextDrawable.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(image.getDrawable());
    }

    static int slides(SliderLayout slider) throws Exception {
        // The slider exposes no slide count, so its private adapter is read.
        Field adapter = SliderLayout.class.getDeclaredField("mSliderAdapter");
        adapter.setAccessible(true);
        return ((SliderAdapter) adapter.get(slider)).getCount();
    }

    static String title(DialogInterface d) {
        return ((TextView) ((androidx.appcompat.app.AlertDialog) d).findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void teacherHomeShowsTheTeacherAndOpensEachScreen() throws Exception {
        String uid = signIn("asha@school.example");
        newProcess();
        // Three notices and three threads, two of them for 07R. The later badges show "3",
        // counting every notice, and "2", counting only the threads of the teacher's class.
        data("{'default': {'KPS_School_APP': {" + teacher(uid, true) + ", 'DashBoard': {"
                + "'Info_Message': {'Info_Layout_Status': true, 'Info_Text': 'Fees due Friday'},"
                + "'Banner_Slider': {'Slider_Switch': true, 'Slider_Content': {'b1': {'key': 'b1', 'image': 'file:///none.jpg', 'id': 'B-1'},"
                + " 'b2': {'key': 'b2', 'image': 'file:///none.jpg', 'id': 'B-2'}}}},"
                + "'Session_Data': {'Notice_Board': {'n1': 'a', 'n2': 'b', 'n3': 'c'}, 'Private_Messages': {"
                + "'m1': {'combineClass': '07R'}, 'm2': {'combineClass': '07R'}, 'm3': {'combineClass': '06R'}}}}}, " + VALID + "}");
        DrawerTeacherActivity home = start(DrawerTeacherActivity.class);

        // With a valid licence no dialog opens, and isLicenceValid is written as true to the
        // master database.
        assertNull(alert());
        assertEquals(Boolean.TRUE, value(AnalyticsApplication.MASTER_DATABASE
                .getReference("School_Alert/Schools/KPS_School_APP/Account_Details/isLicenceValid")));
        assertEquals("teacher", Paper.book().read("current_user"));
        assertEquals("school", Paper.book().read("current_user_type"));
        assertTrue(AnalyticsApplication.isTeacherAccess);
        // Starting the home subscribes to the "teachers" topic and stores this device's token
        // under the teacher's uid.
        assertTrue(FirebaseMessaging.subscribedTopics().contains("teachers"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                value("KPS_School_APP/FCM_Tokens/" + uid + "/token"));
        assertEquals("Asha Rao", Common.currentTeacher.getName());
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("asha@school.example", ((TextView) header.findViewById(R.id.navUserEmail)).getText().toString());
        assertEquals("Asha", text(home, R.id.txtTeacherName));
        assertEquals("Fees due Friday", text(home, R.id.infoText));
        SliderLayout slider = home.findViewById(R.id.slider);
        assertEquals("B-1", slider.getCurrentSlider().getBundle().getString("BannerId"));
        assertEquals(2, slides(slider));
        // Removing a banner from the database updates the open slider from 2 slides to 1.
        db("KPS_School_APP/DashBoard/Banner_Slider/Slider_Content/b2").removeValue();
        idle();
        assertEquals(1, slides(slider));
        assertEquals("3", badge(home, R.id.imgNoticeCount));
        assertEquals("2", badge(home, R.id.imgMessageCount));

        // Fifteen buttons in all. Teacher status, fees and gallery are opened without a class
        // extra, and the others get 07R.
        assertEquals(java.util.Arrays.asList("TeacherStatusActivity:null", "AttendanceActivity:07R",
                "RegisterStudentActivity:07R", "ShowStudentsActivity:07R", "NoticeBoardActivity:07R", "ChatListActivity:07R",
                "HomeWorkActivity:07R", "TimeTableActivity:07R", "DateSheetActivity:07R", "ResultActivity:07R",
                "EventListActivity:07R", "BusRoutesActivity:07R", "FeeManagementActivity:null", "GalleryActivity:null",
                "SchoolProfileActivity:07R"), clickAll(home, (View) home.findViewById(R.id.infoMessageLayout).getParent()));

        NavigationView nav = home.findViewById(R.id.nav_view);
        List<String> drawer = new ArrayList<>();
        for (int id : new int[]{R.id.nav_update, R.id.nav_share, R.id.nav_about, R.id.nav_feedback, R.id.nav_settings}) {
            nav.getMenu().performIdentifierAction(id, 0);
            Intent i = nextStarted(home);
            // Screens opened directly are recorded by class name. Share is a chooser, so the
            // action of its wrapped intent is recorded; any other intent is recorded by its data
            // URI.
            drawer.add(i.getComponent() != null ? i.getComponent().getShortClassName()
                    : i.getAction().equals(Intent.ACTION_CHOOSER) ? i.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction() : i.getDataString());
        }
        assertEquals(java.util.Arrays.asList("market://details?id=com.selmelor", Intent.ACTION_SEND, ".AboutActivity",
                Intent.ACTION_SENDTO, ".SettingActivity"), drawer);

        // After the static class is cleared again and the home restarted, the message badge is
        // still 2.
        newProcess();
        assertEquals("2", badge(start(DrawerTeacherActivity.class), R.id.imgMessageCount));
    }

    @Test
    public void homesGiveBackWhatTheyTakeWhenStoppedAndTakeItAgainWhenBack() throws Exception {
        String uid = signIn("asha@school.example");
        data("{'default': {'KPS_School_APP': {" + teacher(uid, true) + ", 'Session_Data': {'Notice_Board': {'n1': 'a'}}}}, " + VALID + "}");
        DrawerTeacherActivity home = start(DrawerTeacherActivity.class);
        // Stopping and returning twice must leave the listener count unchanged for both homes.
        int open = listeners();
        comeBack(home);
        comeBack(home);
        assertEquals(open, listeners());
        // A notice added after the returns still updates the badge, so the listeners were attached
        // again.
        db("KPS_School_APP/Session_Data/Notice_Board/n2").setValue("b");
        idle();
        assertEquals("2", badge(home, R.id.imgNoticeCount));
        DrawerMainActivity admin = start(DrawerMainActivity.class);
        open = listeners();
        comeBack(admin);
        assertEquals(open, listeners());
    }

    @Test
    public void notificationActionsOpenTheirScreens() throws Exception {
        String uid = signIn("asha@school.example");
        data("{'default': {'KPS_School_APP': {" + teacher(uid, true) + "}}, " + VALID + "}");
        // Each notification "action" extra makes the home open one screen. "message" also passes
        // studentId on.
        String[][] links = {{"notice", ".NoticeBoardActivity"}, {"event", ".EventListActivity"},
                {"bus_schedule", ".BusRoutesActivity"}, {"message", ".PrivateMessageActivity"}};
        for (String[] link : links) {
            Intent i = nextStarted(start(DrawerTeacherActivity.class, "action", link[0], "studentId", "S7"));
            assertEquals(link[1], i.getComponent().getShortClassName());
        }
        assertEquals("S7", nextStarted(start(DrawerTeacherActivity.class, "action", "message", "studentId", "S7")).getStringExtra("studentId"));
    }

    @Test
    public void teacherWithoutAccessOrRecordIsSentToTheStatusScreen() throws Exception {
        String uid = signIn("asha@school.example");
        data("{'default': {'KPS_School_APP': {" + teacher(uid, false) + "}}, " + VALID + "}");
        DrawerTeacherActivity home = start(DrawerTeacherActivity.class);
        // A teacher without access is sent to TeacherStatusActivity and the home finishes. The
        // same happens once the teacher record is removed.
        assertEquals(".TeacherStatusActivity", nextStarted(home).getComponent().getShortClassName());
        assertTrue(home.isFinishing());

        db("KPS_School_APP/Teachers_Info").removeValue();
        home = start(DrawerTeacherActivity.class);
        assertEquals(".TeacherStatusActivity", nextStarted(home).getComponent().getShortClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void expiredPlanOrTooManyStudentsGiveADialogThatCannotBeDismissed() throws Exception {
        String uid = signIn("asha@school.example");
        data("{'default': {'KPS_School_APP': {" + teacher(uid, true) + "}}, "
                + MASTER + "'Account_Details': {'Plan_Validity': '01-01-2020', 'Students_Limit': 100}}}}}}");
        DrawerTeacherActivity home = start(DrawerTeacherActivity.class);
        // A plan that ended in 2020 is written as invalid and gives a "Licence Expired" dialog
        // that cannot be cancelled. Confirming it closes the home.
        assertEquals(Boolean.FALSE, value(AnalyticsApplication.MASTER_DATABASE
                .getReference("School_Alert/Schools/KPS_School_APP/Account_Details/isLicenceValid")));
        assertEquals("Licence Expired", title(alert()));
        assertFalse(shadowOf(alert()).isCancelable());
        confirm();
        assertTrue(home.isFinishing());

        // The plan is made valid again so that the next dialog comes from the student limit.
        AnalyticsApplication.MASTER_DATABASE.getReference("School_Alert/Schools/KPS_School_APP/Account_Details/Plan_Validity").setValue("31-12-2099");
        data("{'default': {'KPS_School_APP': {'Students_Info': {'s1': {'name': 'A'}, 's2': {'name': 'B'}}}}, "
                + MASTER + "'Account_Details': {'Students_Limit': 1}}}}}}");
        DrawerMainActivity admin = start(DrawerMainActivity.class);
        // Two students against a limit of 1 give "Limit Exceed". Confirming opens AccountActivity
        // and closes the home.
        assertEquals("Limit Exceed", title(alert()));
        assertTrue(alertMessage().contains("from 1 students"));
        assertFalse(shadowOf(alert()).isCancelable());
        confirm();
        assertEquals(".AccountActivity", nextStarted(admin).getComponent().getShortClassName());
        assertTrue(admin.isFinishing());
    }

    @Test
    public void masterBlockAndForcedUpdateStopTheApp() throws Exception {
        String uid = signIn("asha@school.example");
        data("{'default': {'KPS_School_APP': {" + teacher(uid, true) + "}}, " + VALID + "}");
        DrawerTeacherActivity home = start(DrawerTeacherActivity.class);
        // The master Control node takes effect on a home that is already open, titling the dialog
        // from Block_Title.
        data("{" + MASTER + "'Control': {'Master_Block': true, 'FEE_MASTER_BLOCK': true, 'Block_Title': 'Closed'}}}}}}");
        assertEquals("Closed", title(alert()));
        assertTrue(AnalyticsApplication.FEE_MASTER_BLOCK);
        // FEE_MASTER_BLOCK is static, so it is cleared at once to keep it from reaching later
        // tests.
        AnalyticsApplication.FEE_MASTER_BLOCK = false;
        confirm();
        assertTrue(home.isFinishing());

        home = start(DrawerTeacherActivity.class);
        // An update notice in the default database gives a dialog that can be dismissed and shows
        // the update bar with its text.
        data("{'default': {'KPS_School_APP': {'ForceUpdater': {'ForceUpdate': '9.0', 'ForceUpdateStatus': 'on', 'UpdateLayoutText': 'New look'}}}}");
        assertEquals("New version available", title(alert()));
        assertEquals(View.VISIBLE, home.findViewById(R.id.updateAppLayout).getVisibility());
        assertEquals("New look", text(home, R.id.updateText));
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // ForceRequired in the master tree gives a dialog that cannot be cancelled. Confirming
        // opens the store page and closes the home.
        data("{" + MASTER + "'ForceUpdater': {'ForceUpdate': '9.0', 'ForceRequired': 'true', 'ForceUpdateStatus': 'on'}}}}}}");
        assertEquals("Update Needed", title(alert()));
        assertFalse(shadowOf(alert()).isCancelable());
        confirm();
        assertEquals("market://details?id=com.selmelor", nextStarted(home).getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void adminHomeRunsTheDashboardAndReachesTheAdminScreens() throws Exception {
        signIn("admin@school.example");
        data("{" + VALID + "}");
        DrawerMainActivity home = start(DrawerMainActivity.class);
        // With only a valid licence seeded, the admin home opens no dialog, starts nothing and
        // stays open.
        assertNull(alert());
        assertFalse(home.isFinishing());
        assertNull(nextStarted(home));
        assertTrue(AnalyticsApplication.isAdminAccess);
        assertEquals("admin", Paper.book().read("current_user"));
        assertEquals("school", Paper.book().read("current_user_type"));
        assertEquals("Dashboard Admin", ((androidx.appcompat.widget.Toolbar) home.findViewById(R.id.toolbar)).getSubtitle());
        List<String> screens = new ArrayList<>();
        // The admin's options menu items have ids 1 to 5, each opening one admin screen.
        for (int i = 1; i <= 5; i++) {
            shadowOf(home).clickMenuItem(i);
            screens.add(nextStarted(home).getComponent().getShortClassName());
        }
        assertEquals(java.util.Arrays.asList(".FeeManagementActivity", ".TeacherListActivity", ".SliderImagesActivity",
                ".NotificationsActivity", ".SendNotificationActivity"), screens);
    }
}
