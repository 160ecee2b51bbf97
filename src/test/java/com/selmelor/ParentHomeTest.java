/*
 * Robolectric tests for the parent's home and for one child's home. The parent home lists children
 * found under Session_Data/Parent_Students for the signed-in user. It colours each row by that
 * child's last attendance, opens a child on click and unlinks a child on long press. Rows are also
 * checked to follow their student after the list is reordered. The child home must open eleven
 * screens, each with the right student and class. The shared STUDENTS fragment supplies the
 * student records to every test.
 */
package com.selmelor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.selmelor.Adapters.StudentAdapter;
import com.selmelor.Common.Common;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.paperdb.Paper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The parent's home and one child's home. */
public class ParentHomeTest extends AppTest {

    /**
     * s1 has a bus stop and a 'parents' map whose PUID placeholder is replaced with the signed-in
     * uid, while s2 has neither, so only s1 shows a real link to unlink.
     */
    static final String STUDENTS = "'Students_Info': {"
            + "'s1': {'name': 'Meena', 'combineClass': '05L', 'schoolRollNo': '101', 'studentId': 's1', 'busStopId': 'stop9', 'parents': {'PUID': true}},"
            + "'s2': {'name': 'Kiran', 'combineClass': '02R', 'schoolRollNo': '102', 'studentId': 's2'}}";

    /**
     * Reads the visible child view at index i, not an adapter position, so callers lay out the
     * list first.
     */
    static String rowName(RecyclerView rv, int i) {
        return ((TextView) rv.getChildAt(i).findViewById(R.id.textViewName)).getText().toString();
    }

    @Test
    public void parentHomeListsTheChildrenOpensOneAndUnlinksOne() throws Exception {
        String uid = signIn("ravi@home.example");
        data(("{'default': {'KPS_School_APP': {'Parents_Info': {'" + uid + "': {'name': 'Ravi', 'mobileNo': '9876543210'}},"
                + "'Session_Data': {'Parent_Students': {'" + uid + "': {'s1': {'schoolRollNo': '101'}, 's2': {'schoolRollNo': '102'}}}},"
                + STUDENTS + "}}, 'selmelor-attendance': {'KPS_School_APP': {'Session_Data': {'Attendance': {"
                + "'s1': {'lastAttendanceOn': '" + TimeTablesTest.day(0) + "', 'lastAttendance': 'P'},"
                + "'s2': {'lastAttendanceOn': '" + TimeTablesTest.day(0) + "', 'lastAttendance': 'A'}}}}}}").replace("PUID", uid));
        DrawerParentActivity home = start(DrawerParentActivity.class);
        assertEquals("parent", Paper.book().read("current_user"));
        assertEquals("parent", Paper.book().read("current_user_type"));
        assertEquals("9876543210", Common.currentParent.getMobileNo());
        assertEquals("Ravi", home.getSupportActionBar().getSubtitle());
        // The device's FCM token is expected to be saved under the parent's uid.
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                value("KPS_School_APP/FCM_Tokens/" + uid + "/token"));
        RecyclerView rv = list(home, R.id.recyclerStudents);
        assertEquals(2, rv.getChildCount());
        assertEquals("Meena", rowName(rv, 0));
        assertEquals("Kiran", rowName(rv, 1));
        int[] dots = {R.drawable.green_dot, R.drawable.red_dot};
        for (int i = 0; i < 2; i++) {
            assertEquals("Last Attendance On: \n" + TimeTablesTest.day(0),
                    ((TextView) rv.getChildAt(i).findViewById(R.id.txtDate)).getText().toString());
            assertEquals(dots[i], shadowOf(((ImageView) rv.getChildAt(i).findViewById(R.id.gifImageView)).getDrawable()).getCreatedFromResId());
        }

        rv.getChildAt(0).performClick();
        Intent open = nextStarted(home);
        assertEquals(".ParentStudentActivity", open.getComponent().getShortClassName());
        assertEquals("s1", open.getStringExtra("studentId"));
        // The extras must use these exact key names, including "schoolRollno", because the child
        // screen reads them by name.
        assertEquals("101", open.getStringExtra("schoolRollno"));

        // Confirming the unlink must remove both the parent's link to s1 and s1's 'parents' node,
        // after which the list re-lays out to one row.
        rv.getChildAt(0).performLongClick();
        confirm();
        assertNull(value("KPS_School_APP/Session_Data/Parent_Students/" + uid + "/s1"));
        assertFalse(read(db("KPS_School_APP/Students_Info/s1/parents")).exists());
        layout(rv);
        idle();
        assertEquals(1, rv.getChildCount());
        assertEquals("Kiran", rowName(rv, 0));
    }

    @Test
    public void reboundRowsFollowTheirStudentAndKeepOneListenerEach() throws Exception {
        String uid = signIn("ravi@home.example");
        data("{'default': {'KPS_School_APP': {'Session_Data': {'Parent_Students': {'" + uid + "': {'s1': {'schoolRollNo': '101'},"
                + " 's2': {'schoolRollNo': '102'}}}}, " + STUDENTS + "}}}");
        DrawerParentActivity home = start(DrawerParentActivity.class);
        RecyclerView rv = list(home, R.id.recyclerStudents);
        int bound = listeners();
        // Reverses the adapter's private list through reflection so that each existing row is
        // rebound to the other student.
        Field students = StudentAdapter.class.getDeclaredField("studentList");
        students.setAccessible(true);
        Collections.reverse((List<?>) students.get(rv.getAdapter()));
        rv.getAdapter().notifyDataSetChanged();
        layout(rv);
        idle();
        // An unchanged listener count shows that rebinding drops the old listener for each row
        // instead of adding a second one.
        assertEquals(bound, listeners());
        // After the reversal s1 sits in row 1, so its renamed value must appear there and row 0
        // must keep showing Kiran.
        db("KPS_School_APP/Students_Info/s1/name").setValue("Meena S");
        idle();
        assertEquals("Kiran", rowName(rv, 0));
        assertEquals("Meena S", rowName(rv, 1));
    }

    @Test
    public void childHomeOpensTheParentsScreensForThatChild() throws Exception {
        signIn("ravi@home.example");
        // DrawerParentActivity is not started here, so the user type it would store in Paper is
        // written directly.
        Paper.book().write("current_user", "parent");
        Paper.book().write("current_user_type", "parent");
        // One result for class 05L is seeded under the key 1700000000000 so that the Result screen
        // has a row to open.
        data("{'default': {'KPS_School_APP': {" + STUDENTS + "}}, 'selmelor-result': {'KPS_School_APP': {'Session_Data': {'Result':"
                + " {'05L': {'1700000000000': {'resultTitle': 'Term 1'}}}}}}}");
        ParentStudentActivity child = start(ParentStudentActivity.class, "studentId", "s1", "schoolRollno", "101");
        assertEquals("Meena", text(child, R.id.txtName));
        List<String> started = new ArrayList<>();
        List<Intent> intents = new ArrayList<>();
        // Each clickable view under the root must start exactly one screen. The screen is recorded
        // as "name:studentId:class", where 05L comes from s1's combineClass, and the list order is
        // the tile order.
        for (View tile : clickable(child.findViewById(R.id.txtName).getRootView())) {
            tile.performClick();
            Intent i = nextStarted(child);
            intents.add(i);
            started.add(i.getComponent().getShortClassName().substring(1) + ":" + i.getStringExtra("studentId") + ":" + i.getStringExtra("class"));
        }
        assertEquals(Arrays.asList("ViewAttendanceActivity:s1:05L", "FeeDetailsActivity:s1:05L", "ResultActivity:s1:05L",
                "PrivateMessageActivity:s1:05L", "ViewBusScheduleActivity:s1:05L", "HomeWorkActivity:s1:05L",
                "TimeTableActivity:s1:05L", "DateSheetActivity:s1:05L", "NotificationsActivity:s1:05L",
                "EventListActivity:s1:05L", "GalleryActivity:s1:05L"), started);
        // Index 4 is the bus schedule, which also needs s1's stop, and index 2 is Result, which is
        // told it is used by a parent.
        assertEquals("stop9", intents.get(4).getStringExtra("busStopId"));
        assertEquals("parent", intents.get(2).getStringExtra("useIn"));
        // Each recorded intent must be enough for its screen to start without finishing at once.
        for (Intent i : intents) {
            assertFalse(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
                    .setup().get().isFinishing());
        }

        // The Result screen is rebuilt from its tile's intent; its first row must open the result
        // with the seeded key for s1.
        ResultActivity results = Robolectric.buildActivity(ResultActivity.class, intents.get(2)).setup().get();
        idle();
        RecyclerView rv = results.findViewById(R.id.myRecycleView);
        layout(rv);
        rv.getChildAt(0).performClick();
        Intent view = nextStarted(results);
        assertEquals(".ViewResultActivity", view.getComponent().getShortClassName());
        assertEquals("1700000000000", view.getStringExtra("resultKey"));
        assertEquals("s1", view.getStringExtra("studentId"));
    }
}
