/*
 * Robolectric tests of the admin panel and the screens it opens, run against data written through
 * data() at the start of each test. Each test runs with admin access on and Firebase storage files
 * directed into a per-test temporary folder; both are undone afterwards. Two helpers drive the
 * long-press menus of list rows: teacherOption uses a popup list, and deleteRow uses a popup menu
 * plus a confirm dialog. Push messages are checked through FcmSendServer.received(), and listener
 * leaks are checked with listeners().
 */
package com.selmelor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FcmSendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The admin panel and the admin-only screens it opens: teachers, notifications, slider images. */
public class AdminScreensTest extends AppTest {

    /**
     * A new empty folder for each test, removed afterwards; the slider test reads it to see that
     * deleted files are gone.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void admin() {
        AnalyticsApplication.isAdminAccess = true;
        // Storage writes land under this folder, for example folder/Slider_Images for slider
        // uploads.
        System.setProperty("firebase.storage.dir", folder.getRoot().getPath());
    }

    @After
    public void notAdmin() {
        // Cleared so that the next test class does not start as admin or with this storage path.
        AnalyticsApplication.isAdminAccess = false;
        System.clearProperty("firebase.storage.dir");
    }

    /** Long-presses a teacher row and picks the popup menu's item at position. */
    static void teacherOption(RecyclerView rv, int row, int position) {
        // The long press opens a PopupWindow, found as the application's latest one. Its ListView
        // is clicked with the position as both position and id, then idle() lets the chosen action
        // run.
        rv.getChildAt(row).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        find(popup.getContentView(), ListView.class).performItemClick(null, position, position);
        idle();
    }

    static void deleteRow(RecyclerView rv, int row) {
        rv.getChildAt(row).performLongClick();
        // Unlike teacherOption, this row uses a PopupMenu; confirm() with no texts only presses
        // the dialog's positive button.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_delete, 0);
        confirm();
    }

    @Test
    public void adminControlListsTheAdminScreensAndEachOpens() {
        SettingActivity settings = start(SettingActivity.class);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnAdminControl).getVisibility());
        click(settings, R.id.btnAdminControl);
        // The intent that settings started is used to build the panel, as the system would.
        AdminPanelActivity panel = Robolectric.buildActivity(AdminPanelActivity.class, nextStarted(settings)).setup().get();
        ListView screens = panel.findViewById(R.id.listAdminScreens);
        List<String> opened = new ArrayList<>();
        // Each entry is clicked, and the screen class at SCREENS[i] is built from the intent it
        // started. Recording label, class and isFinishing checks the order of entries, where each
        // one leads, and that no screen closes itself at start while admin access is on.
        for (int i = 0; i < screens.getCount(); i++) {
            screens.performItemClick(null, i, i);
            Intent intent = nextStarted(panel);
            Activity screen = Robolectric.buildActivity(AdminPanelActivity.SCREENS[i].asSubclass(Activity.class), intent).setup().get();
            idle();
            opened.add(screens.getItemAtPosition(i) + ":" + screen.getClass().getSimpleName() + ":" + screen.isFinishing());
        }
        assertEquals(Arrays.asList("Fee Management:FeeManagementActivity:false", "Teachers:TeacherListActivity:false",
                "Slider Images:SliderImagesActivity:false", "Notifications:NotificationsActivity:false",
                "Send Notification:SendNotificationActivity:false"), opened);
    }

    @Test
    public void teacherListSwitchesAccessEditsCallsAndDeletesBehindTheMasterPassword() throws Exception {
        // t1 has no access and a phone; t2 has access and no phone. t1's earlier signUpDate makes
        // it row 0 and t2 row 1.
        data("{'default': {'KPS_School_APP': {'Admin_Panel': {'Admin_Login': {'Master_Password': 'm4ster'}},"
                + "'FCM_Tokens': {'t1': {'token': 'tok-1'}}, 'Teachers_Info': {"
                + "'t1': {'uid': 't1', 'name': 'Asha Rao', 'allottedClass': '05L', 'phone': '9876543210', 'signUpDate': '1700000000000', 'accessStatus': false},"
                + "'t2': {'uid': 't2', 'name': 'Bina Das', 'allottedClass': '02R', 'signUpDate': '1700000100000', 'accessStatus': true}}}}}");
        TeacherListActivity teachers = start(TeacherListActivity.class);
        RecyclerView rv = list(teachers, R.id.recyclerTeachers);
        assertEquals("Asha Rao", rowText(rv, 0, R.id.txtName));
        assertEquals("Class Access: 02R", rowText(rv, 1, R.id.txtClass));

        ((Switch) rv.getChildAt(0).findViewById(R.id.switchAccess)).setChecked(true);
        // Two idle passes give time for both the accessStatus write and the push message sent to
        // t1's token (tok-1).
        idle();
        idle();
        assertEquals(Boolean.TRUE, value("KPS_School_APP/Teachers_Info/t1/accessStatus"));
        assertEquals(1, FcmSendServer.received().size());
        assertTrue(FcmSendServer.received().get(0).contains("\"to\":\"tok-1\""));
        assertTrue(FcmSendServer.received().get(0).contains("teacherPermission"));

        // Fetched again because the data change rebuilt the adapter and the old row views may be
        // stale.
        rv = list(teachers, R.id.recyclerTeachers);
        rv.getChildAt(0).findViewById(R.id.imgCall).performClick();
        // The stored ten digits are dialed with a +91 prefix.
        assertEquals("tel:+919876543210", nextStarted(teachers).getDataString());
        rv.getChildAt(0).findViewById(R.id.imgSMS).performClick();
        assertEquals("+919876543210", nextStarted(teachers).getData().getSchemeSpecificPart());
        rv.getChildAt(0).findViewById(R.id.imgWhatsapp).performClick();
        // Expected as the "jid" extra: 91, the number, then the address suffix.
        assertEquals("919876543210@s.whatsapp.net", nextStarted(teachers).getStringExtra("jid"));
        rv.getChildAt(1).findViewById(R.id.imgCall).performClick();
        // t2 has no phone, so the call starts nothing and only shows this toast.
        assertEquals("Phone No. not exist", toast());

        // Menu item 1 opens a dialog whose first edit field takes the new name.
        teacherOption(rv, 0, 1);
        confirm("Asha R. Rao");
        assertEquals("Asha R. Rao", value("KPS_School_APP/Teachers_Info/t1/name"));

        rv = list(teachers, R.id.recyclerTeachers);
        // Item 4 deletes only after the master password. A wrong one shows a toast and keeps t2;
        // the right one removes it, and the list drops to one row.
        teacherOption(rv, 1, 4);
        confirm("guess");
        assertEquals("Incorrect Password", toast());
        assertTrue(read(db("KPS_School_APP/Teachers_Info/t2")).exists());
        teacherOption(rv, 1, 4);
        confirm("m4ster");
        assertFalse(read(db("KPS_School_APP/Teachers_Info/t2")).exists());
        assertEquals(1, list(teachers, R.id.recyclerTeachers).getChildCount());
    }

    @Test
    public void acceptingATeacherNotifiesOnceAndTheListAndSliderScreensGiveBackTheirListeners() throws Exception {
        data("{'default': {'KPS_School_APP': {'Admin_Panel': {'Admin_Login': {'Master_Password': 'm4ster'}},"
                + "'FCM_Tokens': {'t1': {'token': 'tok-1'}}, 'Teachers_Info': {"
                + "'t1': {'uid': 't1', 'name': 'Asha Rao', 'signUpDate': '1700000000000', 'accessStatus': false}}}}}");
        // Counted before the screen opens, so the count at the end shows whether both screens
        // removed what they added.
        int before = listeners();
        TeacherListActivity teachers = start(TeacherListActivity.class);
        ((Switch) list(teachers, R.id.recyclerTeachers).getChildAt(0).findViewById(R.id.switchAccess)).setChecked(true);
        idleFor(1000);
        // Changing the token after acceptance must not send a second message; one message in total
        // is expected.
        db("KPS_School_APP/FCM_Tokens/t1/token").setValue("tok-2");
        idleFor(1000);
        assertEquals(1, FcmSendServer.received().size());
        close(teachers);
        close(start(SliderImagesActivity.class));
        // Destroying both screens must bring the live listener count back to where it was.
        assertEquals(before, listeners());
    }

    @Test
    public void teacherListKeepsItsPlaceWhenASwitchRebuildsIt() throws Exception {
        StringBuilder teachers = new StringBuilder();
        // Thirty teachers, t10 to t39, all with access. signUpDate ends in i, so the list order
        // follows i.
        for (int i = 10; i < 40; i++) {
            teachers.append(",'t").append(i).append("': {'uid': 't").append(i).append("', 'name': 'T").append(i)
                    .append("', 'signUpDate': '17000000000").append(i).append("', 'accessStatus': true}");
        }
        data("{'default': {'KPS_School_APP': {'Teachers_Info': {" + teachers.substring(1) + "}}}}");
        TeacherListActivity screen = start(TeacherListActivity.class);
        RecyclerView rv = list(screen, R.id.recyclerTeachers);
        // After scrolling to 25 and laying out again, the first visible row is past 0, so a reset
        // to the top would show.
        rv.scrollToPosition(25);
        rv = list(screen, R.id.recyclerTeachers);
        int first = ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();
        ((Switch) rv.getChildAt(0).findViewById(R.id.switchAccess)).setChecked(false);
        // Turning the switch off rewrites the data and rebuilds the adapter; the list must come
        // back to the same first visible row.
        idle();
        rv = list(screen, R.id.recyclerTeachers);
        assertTrue(first > 0);
        assertEquals(first, ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void notificationsListsWhatSendNotificationAdds() throws Exception {
        data("{'default': {'Notifications': {'-a1': {'title': 'Holiday', 'desc': 'Closed Monday', 'date': '01-05-2026'}}}}");
        NotificationsActivity notifications = start(NotificationsActivity.class);
        RecyclerView rv = list(notifications, R.id.myRecycleView);
        // One notification is stored, so exactly one row is expected.
        assertEquals(1, rv.getChildCount());
        assertEquals("Closed Monday", rowText(rv, 0, R.id.desc));

        SendNotificationActivity send = start(SendNotificationActivity.class);
        type(send, R.id.editTitle, "Sports day");
        type(send, R.id.editMessage, "Friday 9 am");
        click(send, R.id.btnSend);
        idle();
        assertTrue(send.isFinishing());
        // Sending closes the screen and addresses the push message to the topic "all".
        assertTrue(FcmSendServer.received().get(0).contains("/topics/all"));
        rv = list(notifications, R.id.myRecycleView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) titles.add(rowText(rv, i, R.id.title));
        // containsAll is used because the order of the two rows is not checked.
        assertTrue(titles.containsAll(Arrays.asList("Holiday", "Sports day")));
    }

    @Test
    public void sliderImagesAddsUpToTheLimitAndDeletesFileAndEntry() throws Exception {
        data("{'default': {'KPS_School_APP': {'DashBoard': {'Banner_Slider': {'Slider_Content': {'k1': {'key': 'k1', 'image': 'https://img.example/1.jpg'}}}}}}}");
        SliderImagesActivity slider = start(SliderImagesActivity.class);
        assertEquals(1, list(slider, R.id.myRecycleView).getChildCount());
        click(slider, R.id.fab);
        Intent add = nextStarted(slider);
        // The add button opens the image screen with the useIn extra naming the slider storage.
        assertEquals("Slider_Images", add.getStringExtra("useIn"));

        File photo = folder.newFile("photo.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        StudentAddImageActivity upload = Robolectric.buildActivity(StudentAddImageActivity.class, add).setup().get();
        // A three-byte file is returned as the picked image, as if the picker had answered the
        // upload screen's request.
        shadowOf(upload).receiveResult(nextStarted(upload), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        assertTrue(upload.isFinishing());
        RecyclerView rv = list(slider, R.id.myRecycleView);
        // The uploaded entry joins the existing one, giving two rows.
        assertEquals(2, rv.getChildCount());

        deleteRow(rv, 0);
        assertEquals("Image Deleted", toast());
        // After a delete the Slider_Images folder holds no file.
        assertEquals(0, new File(folder.getRoot(), "Slider_Images").list().length);
        rv = list(slider, R.id.myRecycleView);
        assertEquals(1, rv.getChildCount());
        deleteRow(rv, 0);
        // Deleting the last row shows the no-data text, and the whole Slider_Content branch is
        // gone.
        assertEquals(View.VISIBLE, slider.findViewById(R.id.txtNoData).getVisibility());
        assertFalse(read(db("KPS_School_APP/DashBoard/Banner_Slider/Slider_Content")).exists());

        // Ten entries are written directly, which must be enough for the add button to refuse; it
        // starts no screen and shows the limit toast.
        for (int i = 1; i <= 10; i++) {
            db("KPS_School_APP/DashBoard/Banner_Slider/Slider_Content/k" + i + "/key").setValue("k" + i);
        }
        idle();
        click(slider, R.id.fab);
        assertNull(nextStarted(slider));
        assertEquals("You can not add more images..", toast());
    }
}
