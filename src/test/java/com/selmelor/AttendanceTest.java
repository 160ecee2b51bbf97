/*
 * Robolectric tests for the attendance-taking screen and the per-student attendance viewer, run
 * against seeded database trees whose results are read back. Each test seeds data from a JSON-like
 * string, starts an activity with intent extras, runs the looper with idle or idleFor, and checks
 * views, stored values, captured pushes and the SMS list that StudentsTest.catchSms fills. The
 * teacher test runs save, then notify, then a long press to reset, and its assertions depend on
 * that order. Listener counts taken before start and after close check that each screen detaches
 * what it attached.
 */
package com.selmelor;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.EventDay;
import com.applandeo.materialcalendarview.utils.CalendarProperties;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.messaging.FcmSendServer;
import com.selmelor.Adapters.AttendanceListAdapter;
import com.selmelor.Adapters.ViewAttendanceAdapter;
import com.selmelor.Model.Attendance;
import com.selmelor.Model.ViewAttendance;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.selmelor.StudentsTest.SMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AttendanceTest extends AppTest {

    /**
     * Computed once when the class loads, as a four-digit year, two-digit month and two-digit day
     * in English digits, so that the keys seeded here match the date keys the screen writes and
     * the tests read back.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());

    /**
     * Runs after every test because isAdminAccess is static on the application class, so a true
     * value set by one test would otherwise carry into the next.
     */
    @After
    public void resetFlags() {
        AnalyticsApplication.isAdminAccess = false;
    }

    /**
     * Points into the separate attendance database at Session_Data/Attendance/<studentId>; the
     * tests read Attendance_Details/<date>, lastAttendance and lastAttendanceOn under it.
     */
    static DatabaseReference attendance(String studentId) {
        return AnalyticsApplication.ATTENDANCE_DATABASE.getReference("KPS_School_APP/Session_Data/Attendance/" + studentId);
    }

    /**
     * Lays out the recycler first so its rows exist as children, then collects each row's check
     * box in child order; only attached rows are counted.
     */
    static List<CheckBox> rows(AttendanceActivity a) {
        RecyclerView rv = a.findViewById(R.id.myRecycleView);
        layout(rv);
        List<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) boxes.add(rv.getChildAt(i).findViewById(R.id.cb));
        return boxes;
    }

    /**
     * Seeds three students in 05L and one in 06L, with Rina (KPS2) already marked P for today,
     * limited SMS alerts, and FCM tokens for parents p1 and p2.
     */
    @Test
    public void teacherSavesThenNotifiesTheClass() throws Exception {
        StudentsTest.catchSms();
        String uid = account("teacher@school.test", "secret1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("teacher@school.test", "secret1");
        data("{'default': {'KPS_School_APP': {'App_Settings': {'SMS_ALERT_STATUS': 'limited', 'SMS_API_KEY': 'k'},"
                + " 'FCM_Tokens': {'p1': {'token': 'tok1'}, 'p2': {'token': 'tok2'}}, 'Students_Info': {"
                + "'KPS1': {'name': 'Asha', 'phone': '9876543210', 'combineClass': '05L', 'schoolRollNo': '103', 'classRollNo': '3', 'parents': {'p1': true}},"
                + "'KPS2': {'name': 'Rina', 'phone': '9811111111', 'combineClass': '05L', 'schoolRollNo': '101', 'parents': {'p2': true}},"
                + "'KPS3': {'name': 'Ritu', 'phone': '9822222222', 'combineClass': '05L', 'schoolRollNo': '102'},"
                + "'KPS4': {'name': 'Ravi', 'combineClass': '06L', 'schoolRollNo': '100'}}}},"
                + " 'selmelor-attendance': {'KPS_School_APP': {'Session_Data': {'Attendance': {'KPS2': {'Attendance_Details': {'" + TODAY + "': 'P'}}}}}}}");
        AttendanceActivity a = start(AttendanceActivity.class, "class", "05L");
        idleFor(200);
        List<CheckBox> boxes = rows(a);
        // Ravi is in 06L, so only the three 05L students get rows.
        assertEquals(3, boxes.size());
        // Rina, roll 101, is first, which fits ordering by schoolRollNo (101, 102, 103), and hers
        // is the only ticked box because her P for today is preloaded.
        assertEquals("Rina", ((TextView) ((RecyclerView) a.findViewById(R.id.myRecycleView)).getChildAt(0).findViewById(R.id.student)).getText().toString());
        assertEquals(List.of(true, false, false), List.of(boxes.get(0).isChecked(), boxes.get(1).isChecked(), boxes.get(2).isChecked()));
        // Select ticks every row, including the last one, and deselect then clears them all.
        click(a, R.id.select);
        assertTrue(rows(a).get(2).isChecked());
        click(a, R.id.deselect);
        boxes = rows(a);
        assertFalse(boxes.get(0).isChecked());
        // Ticks Rina again, leaving one present and two absent.
        boxes.get(0).performClick();
        Button next = a.findViewById(R.id.next);
        assertEquals("SAVE", next.getText().toString());

        click(a, R.id.next);
        // Asha and Ritu are unticked, so the summary reads 2 absents, 1 present and 3 students in
        // total.
        assertTrue(alertMessage().startsWith("Absents: 2\nPresents: 1\nTotal Students: 3"));
        confirm();
        // Lets the save run to the end before the stored values are read.
        idleFor(3100);
        assertEquals("P", value(attendance("KPS2").child("Attendance_Details").child(TODAY)));
        assertEquals("A", value(attendance("KPS1").child("Attendance_Details").child(TODAY)));
        // Besides the dated entry, each student also gets the summary fields lastAttendance and
        // lastAttendanceOn.
        assertEquals("A", value(attendance("KPS3").child("lastAttendance")));
        assertEquals(TODAY, value(attendance("KPS3").child("lastAttendanceOn")));
        DatabaseReference report = db("KPS_School_APP/Session_Data/School_Report/Attendance_Report/05L");
        assertEquals("NOTIFY", value(report.child("last_attendance_status")));
        assertEquals(uid, value(report.child("last_attendance_by")));
        // The report's timestamp must equal the static current_time that the activity holds after
        // saving.
        assertEquals(AttendanceActivity.current_time, value(report.child("last_attendance_on")));
        // After a save the button turns to NOTIFY and the rows are locked against edits.
        assertEquals("NOTIFY", next.getText().toString());
        assertFalse(rows(a).get(1).isEnabled());

        click(a, R.id.next);
        confirm();
        idleFor(4100);
        assertEquals("NOTIFIED", value(report.child("last_attendance_status")));
        List<String> pushes = FcmSendServer.received();
        // Two pushes go out, one each for p1 (Asha) and p2 (Rina); Ritu has no parents entry, so
        // she gets no push.
        assertEquals(2, pushes.size());
        String all = pushes.toString();
        assertTrue(all, all.contains("tok1") && all.contains("Your ward Asha is absent today from school"));
        assertTrue(all, all.contains("tok2") && all.contains("Your ward Rina is present in school today"));
        // With SMS_ALERT_STATUS set to limited, only one SMS is sent: to Ritu, who is absent and
        // has no registered parent. Asha is also absent, but her parent receives a push instead.
        assertEquals(1, SMS.size());
        assertTrue(StudentsTest.SMS_ON_MAIN.isEmpty());
        // The phone number gets a 91 prefix, and the message is form-encoded, with + for spaces
        // and %2C for the comma.
        assertTrue(SMS.get(0), SMS.get(0).contains("&numbers=919822222222&message=Dear+Parent%2C+Your+child+Ritu+is+absent+on+"));
        assertEquals("Today Attendance Report", ((TextView) alert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        alert().dismiss();
        // After notifying, the button reopens the summary with the same counts.
        click(a, R.id.next);
        assertTrue(alertMessage().startsWith("Absents: 2\nPresents: 1"));

        // A long press resets the class: the status becomes RE_SAVE, the user who reset is stored,
        // the button reads RE SAVE and the rows are unlocked.
        next.performLongClick();
        idle();
        assertEquals("RE_SAVE", value(report.child("last_attendance_status")));
        assertEquals(uid, value(report.child("last_reset_by")));
        assertEquals("RE SAVE", next.getText().toString());
        assertTrue(rows(a).get(1).isEnabled());
    }

    /**
     * Class 05L has a report dated today and 06L has one from long ago. Only a report dated today
     * moves the button past SAVE, and in all mode Asha's own number gets the SMS even though
     * parent p1 is registered.
     */
    @Test
    public void onlyTodaysReportLocksTheClassAndAllSmsAlsoReachesRegisteredParents() throws Exception {
        StudentsTest.catchSms();
        data("{'default': {'KPS_School_APP': {'App_Settings': {'SMS_ALERT_STATUS': 'all'}, 'Students_Info': {"
                + "'KPS1': {'name': 'Asha', 'phone': '9876543210', 'combineClass': '05L', 'schoolRollNo': '103', 'parents': {'p1': true}},"
                + "'KPS5': {'name': 'Om', 'phone': '9999999999', 'combineClass': '05L', 'schoolRollNo': '104'}},"
                + " 'Session_Data': {'School_Report': {'Attendance_Report': {"
                + "'05L': {'last_attendance_date': '" + TODAY + "', 'last_attendance_status': 'NOTIFY'},"
                + "'06L': {'last_attendance_date': '2000-01-01', 'last_attendance_status': 'NOTIFIED'}}}}}}}");
        AttendanceActivity old = start(AttendanceActivity.class, "class", "06L");
        assertEquals("SAVE", ((Button) old.findViewById(R.id.next)).getText().toString());
        AttendanceActivity a = start(AttendanceActivity.class, "class", "05L");
        idleFor(200);
        assertEquals("NOTIFY", ((Button) a.findViewById(R.id.next)).getText().toString());
        // While the class is locked, select is disabled as well.
        assertFalse(a.findViewById(R.id.select).isEnabled());
        click(a, R.id.next);
        confirm();
        idleFor(4100);
        assertEquals(1, SMS.size());
        assertTrue(SMS.get(0), SMS.get(0).contains("&numbers=919876543210&"));
    }

    @Test
    public void viewAttendanceListsTheMonthPicksAnotherAndTheWholeSession() throws Exception {
        // The month strings are the yyyy-MM prefixes of ISO dates, used to build day keys inside
        // this month and the one before.
        LocalDate now = LocalDate.now();
        String month = now.toString().substring(0, 7);
        String before = now.minusMonths(1).toString().substring(0, 7);
        data("{'selmelor-attendance': {'KPS_School_APP': {'Session_Data': {'Attendance': {'KPS1': {'Attendance_Details': {"
                + "'" + month + "-01': 'P', '" + month + "-02': 'A', '" + month + "-03': 'P', '" + before + "-15': 'P'}}}}}}}");
        ViewAttendanceActivity v = start(ViewAttendanceActivity.class, "studentId", "KPS1");
        ListView lv = v.findViewById(R.id.lv);
        // At first only this month's three days are listed, not the day from last month.
        assertEquals(3, lv.getAdapter().getCount());
        idleFor(800);
        // 2 presents out of 3 gives 66, not 67, so the percentage is cut off rather than rounded.
        assertEquals("Percentage: 66%\n\nAbsents: 1\nPresents: 2\nTotal: 3", alertMessage());
        String title = now.getMonth().getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH) + " " + now.getYear();
        assertEquals("Attendance: " + title, text(v, R.id.txtCurrentMonth));
        // The event days marked on the calendar are read from CalendarView's private
        // calendarProperties field through reflection; one event is expected per day listed.
        Field marks = CalendarView.class.getDeclaredField("calendarProperties");
        marks.setAccessible(true);
        List<EventDay> days = ((CalendarProperties) marks.get(v.findViewById(R.id.calendarView))).getEventDays();
        assertEquals(3, days.size());
        // The second event falls on day 2, so the events follow date order.
        assertEquals(2, days.get(1).getCalendar().get(Calendar.DAY_OF_MONTH));

        shadowOf(v).clickMenuItem(R.id.action_date_picker);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, hence the minus one; the first day of the previous
        // month is chosen.
        picker.updateDate(now.minusMonths(1).getYear(), now.minusMonths(1).getMonthValue() - 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, lv.getAdapter().getCount());
        idleFor(800);
        // The one P from last month gives 1 of 1, which is 100%.
        assertEquals("Percentage: 100%\n\nAbsents: 0\nPresents: 1\nTotal: 1", alertMessage());

        shadowOf(v).clickMenuItem(R.id.action_show_all);
        idleFor(800);
        // Show-all lists all four days: 3 presents out of 4 is 75%, Absents 1.
        assertEquals(4, lv.getAdapter().getCount());
        assertEquals("Attendance: Full Session", text(v, R.id.txtCurrentMonth));
        assertEquals("Percentage: 75%\n\nAbsents: 1\nPresents: 3\nTotal: 4", alertMessage());
    }

    @Test
    public void classChangesLeaveNoOldReportListenerAndALongPressWithoutAClassDoesNothing() throws Exception {
        data("{'default': {'KPS_School_APP': {'Students_Info': {"
                + "'KPS1': {'name': 'Asha', 'combineClass': '05L', 'schoolRollNo': '103'},"
                + "'KPS4': {'name': 'Ravi', 'combineClass': '06L', 'schoolRollNo': '100'}},"
                + " 'Session_Data': {'School_Report': {'Attendance_Report': {"
                + "'05L': {'last_attendance_date': '" + TODAY + "', 'last_attendance_status': 'NOTIFY'}}}}}}}");
        // Admin access opens the screen without a class extra, so the class is picked through the
        // spinners.
        AnalyticsApplication.isAdminAccess = true;
        int base = listeners();
        AttendanceActivity a = start(AttendanceActivity.class);
        Button next = a.findViewById(R.id.next);
        // A long press with no class chosen leaves the button reading No Class.
        next.performLongClick();
        idle();
        assertEquals("No Class", next.getText().toString());
        StudentsTest.pick(a.findViewById(R.id.spinnerSelectSection), 1);
        // Switches the class back and forth four times; every load shows exactly one row, so rows
        // from the class picked before are not kept.
        for (int pick : new int[]{7, 8, 7, 8}) {
            StudentsTest.pick(a.findViewById(R.id.spinnerSelectClass), pick);
            idleFor(200);
            assertEquals(1, rows(a).size());
        }
        assertEquals("SAVE", next.getText().toString());
        // Changing 05L's report status after the switches must leave the button at SAVE, so the
        // screen does not follow that report.
        db("KPS_School_APP/Session_Data/School_Report/Attendance_Report/05L/last_attendance_status").setValue("RE_SAVE");
        idle();
        assertEquals("SAVE", next.getText().toString());
        close(a);
        // Closing the screen must bring the listener count back to what it was before the screen
        // started.
        assertEquals(base, listeners());
    }

    /**
     * Today's NOTIFY report locks both rows; a long press unlocks them, and a tick made afterwards
     * must count in the summary (1 absent, 1 present) and be saved as P.
     */
    @Test
    public void aTickMadeAfterTheReportUnlocksTheRowsIsSaved() throws Exception {
        signIn("teacher@school.test");
        data("{'default': {'KPS_School_APP': {'Students_Info': {"
                + "'KPS1': {'name': 'Asha', 'combineClass': '05L', 'schoolRollNo': '103'},"
                + "'KPS2': {'name': 'Rina', 'combineClass': '05L', 'schoolRollNo': '101'}},"
                + " 'Session_Data': {'School_Report': {'Attendance_Report': {"
                + "'05L': {'last_attendance_date': '" + TODAY + "', 'last_attendance_status': 'NOTIFY'}}}}}}}");
        AttendanceActivity a = start(AttendanceActivity.class, "class", "05L");
        idleFor(200);
        assertFalse(rows(a).get(0).isEnabled());
        a.findViewById(R.id.next).performLongClick();
        idle();
        CheckBox rina = rows(a).get(0);
        assertTrue(rina.isEnabled());
        rina.performClick();
        click(a, R.id.next);
        assertTrue(alertMessage(), alertMessage().startsWith("Absents: 1\nPresents: 1\nTotal Students: 2"));
        confirm();
        idleFor(3100);
        assertEquals("P", value(attendance("KPS2").child("Attendance_Details").child(TODAY)));
    }

    @Test
    public void viewAttendanceFollowsOnlyTheMonthShownAndCountsEachUpdateOnce() throws Exception {
        LocalDate now = LocalDate.now();
        String month = now.toString().substring(0, 7);
        data("{'selmelor-attendance': {'KPS_School_APP': {'Session_Data': {'Attendance': {'KPS1': {'Attendance_Details': {"
                + "'" + month + "-01': 'P', '" + month + "-02': 'A', '" + now.minusMonths(1).toString().substring(0, 7) + "-15': 'P'}}}}}}}");
        int base = listeners();
        ViewAttendanceActivity v = start(ViewAttendanceActivity.class, "studentId", "KPS1");
        idleFor(800);
        // A day added after the screen has loaded must show up once in the totals: 2 presents of 3
        // gives 66%. If it were counted twice, the totals would come out above 3.
        attendance("KPS1").child("Attendance_Details").child(month + "-03").setValue("P");
        idleFor(800);
        assertEquals("Percentage: 66%\n\nAbsents: 1\nPresents: 2\nTotal: 3", alertMessage());
        ListView lv = v.findViewById(R.id.lv);
        // Two months back has no entries, so the list is empty and the no-data text is shown.
        pickMonth(v, now.minusMonths(2));
        layout(lv);
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(View.VISIBLE, v.findViewById(R.id.txtNoData).getVisibility());
        pickMonth(v, now.minusMonths(1));
        // A write to the current month while last month is on screen must leave last month's view
        // at 1 day and 100%.
        attendance("KPS1").child("Attendance_Details").child(month + "-04").setValue("A");
        idleFor(800);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Percentage: 100%\n\nAbsents: 0\nPresents: 1\nTotal: 1", alertMessage());
        close(v);
        assertEquals(base, listeners());
    }

    /**
     * Both adapters start over empty lists that grow by one item per pass, up to 30, with a notify
     * after each pass. Scrolling to position 29 must make it the last visible item, so all 30 rows
     * can be reached.
     */
    @Test
    public void listAdaptersTakeAnEmptyListAndOneThatGrows() {
        ArrayList<ViewAttendance> days = new ArrayList<>();
        ArrayList<Attendance> marks = new ArrayList<>();
        Context c = RuntimeEnvironment.getApplication();
        for (BaseAdapter adapter : List.of(new ViewAttendanceAdapter(c, days), new AttendanceListAdapter(c, marks))) {
            ListView lv = new ListView(c);
            lv.setAdapter(adapter);
            for (int i = 1; i <= 30; i++) {
                ViewAttendance day = new ViewAttendance();
                day.setDate("2026-01-" + i);
                day.setAttendance("P");
                days.add(day);
                Attendance mark = new Attendance();
                mark.setSchoolRollNo("R" + i);
                marks.add(mark);
                adapter.notifyDataSetChanged();
                layout(lv);
            }
            lv.setSelection(29);
            layout(lv);
            assertEquals(30, lv.getLastVisiblePosition() + 1);
            // Both lists are filled on every pass whichever adapter is under test, so they are
            // cleared to let the second adapter also start from empty.
            days.clear();
            marks.clear();
        }
    }

    /**
     * Opens the date picker from the menu, sets the first day of the given month (zero-based
     * month) and confirms it.
     */
    private static void pickMonth(ViewAttendanceActivity v, LocalDate day) {
        shadowOf(v).clickMenuItem(R.id.action_date_picker);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
