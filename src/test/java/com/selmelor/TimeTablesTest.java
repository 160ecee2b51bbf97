/*
 * Drives the date sheet, time table and home work screens of class 05L through Robolectric as a
 * teacher. Each test seeds the database from a JSON-like fixture with data(), starts a list screen
 * and follows the intents it launches into the add or edit forms. After posting through a form, it
 * reads the database node back to check the count and fields, then returns to the list to check
 * the rows. Shared helpers cover sending notifications (captured by FcmSendServer), deleting one
 * row and then clearing all, and a row that must still act on its own entry after an entry above
 * it is removed. Home work lives in a second database, reached through
 * AnalyticsApplication.HOMEWORK_DATABASE and keyed by a yyyy-MM-dd day.
 */
package com.selmelor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.messaging.FcmSendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import io.paperdb.Paper;

import static com.selmelor.ResultsTest.STUDENTS;
import static com.selmelor.ResultsTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Date sheets, time tables and homework of a class, as a teacher of the class keeps them. */
public class TimeTablesTest extends AppTest {

    /**
     * Runs before every test so each screen opens as a teacher: the Paper key current_user is set
     * to teacher and the static teacher-access flag is raised.
     */
    @Before
    public void teacher() {
        Paper.book().write("current_user", "teacher");
        AnalyticsApplication.isTeacherAccess = true;
    }

    @Test
    public void dateSheetListsAddsAndEditsEntries() throws Exception {
        // The seeded entry is keyed 1700000000000 under class 05L. The edit below must keep that
        // key, which is why the count is still 2 after editing.
        data("{'default': {'KPS_School_APP': {'Session_Data': {'Date_Sheet': {'05L': {'1700000000000': "
                + "{'date': '4 March', 'time': '9:00 AM', 'subject': 'Hindi'}}}}}}}");
        DateSheetActivity list = start(DateSheetActivity.class, "class", "05L");
        RecyclerView rv = list.findViewById(R.id.myRecycleView);
        layout(rv);
        assertEquals("Hindi", rowText(rv, 0, R.id.txtSubject));

        // The add button launches a form; nextStarted takes the intent the list started, and open
        // builds the form from it.
        click(list, R.id.fab);
        AddDatesheetActivity add = open(nextStarted(list), AddDatesheetActivity.class);
        // Posting with empty fields is refused and the error lands on the time field, so nothing
        // is written yet.
        clickText(add, "Post");
        assertEquals("Field can't be Blank", ((TextView) add.findViewById(R.id.editTime)).getError());
        // DatePickerDialog months are zero-based, so (2025, 2, 5) is 5 March 2025, shown as '5
        // March'.
        click(add, R.id.editDate);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2025, 2, 5);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 18:09 on the 24-hour picker is shown in 12-hour form as 6:09 PM.
        pickTime(add, R.id.editTime, 18, 9);
        // Picking a second subject joins it to the first, so positions 3 then 4 give 'Maths /
        // Science' in the subject field.
        pickSubject(add, 3);
        pickSubject(add, 4);
        assertEquals("5 March", text(add, R.id.editDate));
        assertEquals("6:09 PM", text(add, R.id.editTime));
        assertEquals("Maths / Science", text(add, R.id.editSubject));
        post(add);
        // The new entry sits beside the seeded one under 05L, giving 2 children.
        DataSnapshot sheet = read(db("KPS_School_APP/Session_Data/Date_Sheet/05L"));
        assertEquals(2, sheet.getChildrenCount());
        // After returning, the list shows the new entry as its second row.
        comeBack(list);
        layout(rv);
        assertEquals(2, rv.getChildCount());
        assertEquals("Maths / Science", rowText(rv, 1, R.id.txtSubject));

        // Edit on row 0 opens the form filled from that entry, starting with its date '4 March'.
        popup(row(rv, 0), "Edit");
        AddDatesheetActivity edit = open(nextStarted(list), AddDatesheetActivity.class);
        assertEquals("4 March", text(edit, R.id.editDate));
        type(edit, R.id.editSubject, "English");
        post(edit);
        sheet = read(db("KPS_School_APP/Session_Data/Date_Sheet/05L"));
        assertEquals(2, sheet.getChildrenCount());
        // Only the subject changes; the time stored under the same key stays '9:00 AM'.
        assertEquals("English", sheet.child("1700000000000/subject").getValue());
        assertEquals("9:00 AM", sheet.child("1700000000000/time").getValue());
    }

    @Test
    public void dateSheetNotifiesParentsDeletesAndClears() throws Exception {
        // Each '}}}}' in STUDENTS is replaced with the Session_Data branch, which places the date
        // sheet beside the students under the same root. The two entries give deleteAndClear one
        // row to delete and one to clear.
        data("{" + STUDENTS.replace("}}}}", "}}, 'Session_Data': {'Date_Sheet': {'05L': {"
                + "'1700000000000': {'date': '4 March', 'time': '9:00 AM', 'subject': 'Hindi'},"
                + "'1700000000001': {'date': '6 March', 'time': '9:00 AM', 'subject': 'Maths'}}}}}}") + "}");
        DateSheetActivity list = start(DateSheetActivity.class, "class", "05L");
        RecyclerView rv = list.findViewById(R.id.myRecycleView);
        layout(rv);
        // The menu is opened on row 1 (6 March), yet the body below names 4 March, the date of the
        // entry keyed first.
        JSONObject sent = notifyFrom(row(rv, 1));
        // The possessive name in the title comes from the STUDENTS fixture, and the title ends
        // with the class.
        assertEquals("Asha's Datesheet for class 05L", sent.getJSONObject("notification").getString("title"));
        assertEquals("Exams will start from 4 March", sent.getJSONObject("notification").getString("body"));
        assertEquals("date_sheet", sent.getJSONObject("data").getString("action"));

        deleteAndClear(list, rv, db("KPS_School_APP/Session_Data/Date_Sheet/05L"));
    }

    @Test
    public void timeTableAddsEditsNotifiesAndDeletesPeriods() throws Exception {
        data("{" + STUDENTS.replace("}}}}", "}}, 'Session_Data': {'Time_Table': {'05L': {'1700000000000':"
                + " {'from': '8:00 AM', 'to': '8:40 AM', 'subject': 'Hindi', 'teacher': 'Mr. Rao'}}}}}}") + "}");
        TimeTableActivity list = start(TimeTableActivity.class, "class", "05L");
        RecyclerView rv = list.findViewById(R.id.myRecycleView);
        layout(rv);
        assertEquals("Mr. Rao", rowText(rv, 0, R.id.txtTeacher));

        click(list, R.id.fab);
        AddTimeTableActivity add = open(nextStarted(list), AddTimeTableActivity.class);
        // This covers the midnight and noon cases: 0:05 is shown as 12:05 AM, and 12:30 as 12:30
        // PM.
        pickTime(add, R.id.editFromTime, 0, 5);
        pickTime(add, R.id.editToTime, 12, 30);
        pickSubject(add, 5);
        clickText(add, "Post");
        // Both times and the subject are already set, so the blank teacher is the field that gets
        // flagged.
        assertEquals("Field can't be Blank", ((TextView) add.findViewById(R.id.editTeacher)).getError());
        type(add, R.id.editTeacher, "Ms. Sen");
        post(add);
        DataSnapshot table = read(db("KPS_School_APP/Session_Data/Time_Table/05L"));
        assertEquals(2, table.getChildrenCount());
        comeBack(list);
        layout(rv);
        assertEquals(2, rv.getChildCount());
        assertEquals("12:05 AM", rowText(rv, 1, R.id.txtFromTime));
        assertEquals("12:30 PM", rowText(rv, 1, R.id.txtToTime));
        assertEquals("Social Science", rowText(rv, 1, R.id.txtSubject));

        popup(row(rv, 0), "Edit");
        AddTimeTableActivity edit = open(nextStarted(list), AddTimeTableActivity.class);
        type(edit, R.id.editTeacher, "Mrs. Rao");
        post(edit);
        table = read(db("KPS_School_APP/Session_Data/Time_Table/05L"));
        assertEquals(2, table.getChildrenCount());
        // Only the teacher changes; the 'to' time under the same key keeps 8:40 AM.
        assertEquals("Mrs. Rao", table.child("1700000000000/teacher").getValue());
        assertEquals("8:40 AM", table.child("1700000000000/to").getValue());

        // The notification is sent after the edit, so its body carries the new teacher name.
        JSONObject sent = notifyFrom(row(rv, 0));
        assertEquals("Asha's Time table changed for class 05L", sent.getJSONObject("notification").getString("title"));
        assertEquals("8:00 AM to 8:40 AM period will be of subject Hindi and teacher name Mrs. Rao",
                sent.getJSONObject("notification").getString("body"));

        deleteAndClear(list, rv, db("KPS_School_APP/Session_Data/Time_Table/05L"));
    }

    @Test
    public void homeWorkOfADayIsListedPostedAndEdited() throws Exception {
        // day() gives yyyy-MM-dd keys, so today's and yesterday's home work sit under separate
        // date children of 05L.
        String today = day(0), yesterday = day(-1);
        // Home work goes under the top-level 'selmelor-homework' branch, the second database, next
        // to the students of the default one.
        data("{" + STUDENTS + ", 'selmelor-homework': {'KPS_School_APP': {'Session_Data': {'Home_Work': {'05L': {"
                + "'" + today + "': {'1700000000000': {'subject': 'Maths', 'homeWork': 'Ex 1'}},"
                + "'" + yesterday + "': {'1700000000001': {'subject': 'English', 'homeWork': 'Essay'}}}}}}}}");
        HomeWorkActivity list = start(HomeWorkActivity.class, "class", "05L");
        RecyclerView rv = list.findViewById(R.id.myRecycleView);
        layout(rv);
        assertEquals("Ex 1", rowText(rv, 0, R.id.txtHomeWork));
        // On today there is no later day, so the next button is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.btnNext).getVisibility());

        click(list, R.id.btnBefore);
        layout(rv);
        assertEquals("Essay", rowText(rv, 0, R.id.txtHomeWork));
        // The label reorders the key. For example, the key 2024-03-01 gives the substrings 01, 03
        // and 2024, shown as 'Date: 01-03-2024'.
        assertEquals("Date: " + yesterday.substring(8) + "-" + yesterday.substring(5, 7) + "-" + yesterday.substring(0, 4),
                text(list, R.id.textHomeWorkDate));
        assertEquals(View.VISIBLE, list.findViewById(R.id.btnNext).getVisibility());
        // Next from yesterday returns to today and hides the button again.
        click(list, R.id.btnNext);
        assertEquals(View.GONE, list.findViewById(R.id.btnNext).getVisibility());

        click(list, R.id.fab);
        Intent post = nextStarted(list);
        // The add form receives the list's current day in the 'date' extra, which is today after
        // moving back.
        assertEquals(today, post.getStringExtra("date"));
        AddHomeWorkActivity add = open(post, AddHomeWorkActivity.class);
        clickText(add, "Post");
        // With the subject blank, the error is shown on the subject field.
        assertEquals("Field can't be Blank", ((TextView) add.findViewById(R.id.editSubject)).getError());
        pickSubject(add, 4);
        type(add, R.id.editHomeWork, "Read chapter 2");
        post(add);
        // Home work is read from the second database under today's key.
        DatabaseReference todays = AnalyticsApplication.HOMEWORK_DATABASE.getReference("KPS_School_APP/Session_Data/Home_Work/05L/" + today);
        DataSnapshot work = read(todays);
        assertEquals(2, work.getChildrenCount());
        assertEquals("Home Work posted successfully", toast());

        comeBack(list);
        layout(rv);
        assertEquals(2, rv.getChildCount());
        assertEquals("Read chapter 2", rowText(rv, 1, R.id.txtHomeWork));
        popup(row(rv, 0), "Edit");
        AddHomeWorkActivity edit = open(nextStarted(list), AddHomeWorkActivity.class);
        assertEquals("Maths", text(edit, R.id.editSubject));
        type(edit, R.id.editHomeWork, "Ex 1 and 2");
        post(edit);
        work = read(todays);
        assertEquals(2, work.getChildrenCount());
        assertEquals("Ex 1 and 2", work.child("1700000000000/homeWork").getValue());

        // Picking 1 March 2024 (month 2, zero-based) shows a day with no entries, so the no-data
        // text appears.
        click(list, R.id.textHomeWorkDate);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 2, 1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Date: 01-03-2024", text(list, R.id.textHomeWorkDate));
        assertEquals(View.VISIBLE, list.findViewById(R.id.txtNoData).getVisibility());
        click(list, R.id.btnBefore);
        // Before from 1 March 2024 gives 29 February, because 2024 is a leap year.
        assertEquals("Date: 29-02-2024", text(list, R.id.textHomeWorkDate));
    }

    @Test
    public void homeWorkNotifiesParentsDeletesAndClearsToday() throws Exception {
        String today = day(0);
        // Two entries, k1 and k2, give deleteAndClear one to delete and one to clear.
        data("{" + STUDENTS + ", 'selmelor-homework': {'KPS_School_APP': {'Session_Data': {'Home_Work': {'05L': {"
                + "'" + today + "': {'k1': {'subject': 'Maths', 'homeWork': 'Ex 1'}, 'k2': {'subject': 'Hindi', 'homeWork': 'Poem'}}}}}}}}");
        HomeWorkActivity list = start(HomeWorkActivity.class, "class", "05L");
        RecyclerView rv = list.findViewById(R.id.myRecycleView);
        layout(rv);
        // The data action differs per screen: Home_Work here, date_sheet for the date sheet.
        JSONObject sent = notifyFrom(row(rv, 0));
        assertEquals("Asha's Home Work for class 05L", sent.getJSONObject("notification").getString("title"));
        assertEquals("Home_Work", sent.getJSONObject("data").getString("action"));

        deleteAndClear(list, rv, AnalyticsApplication.HOMEWORK_DATABASE.getReference("KPS_School_APP/Session_Data/Home_Work/05L/" + today));
    }

    /**
     * Three entries keyed k1 to k3, so keepsItsEntry can remove k1, act on k2 and leave k3.
     */
    static final String THREE = "{'k1': {'subject': 'Hindi', 'homeWork': 'a'}, 'k2': {'subject': 'Maths', 'homeWork': 'b'},"
            + " 'k3': {'subject': 'English', 'homeWork': 'c'}}";

    /**
     * Builds one fixture that uses THREE as the date sheet and time table of 05L and as today's
     * home work in the second database.
     */
    static String threeEach(String today) {
        return "{" + STUDENTS.replace("}}}}", "}}, 'Session_Data': {'Date_Sheet': {'05L': " + THREE + "}, 'Time_Table': {'05L': "
                + THREE + "}}}}") + ", 'selmelor-homework': {'KPS_School_APP': {'Session_Data': {'Home_Work': {'05L': {'"
                + today + "': " + THREE + "}}}}}}";
    }

    @Test
    public void aRowEditsAndDeletesItsOwnEntryAfterARowAboveGoes() throws Exception {
        String today = day(0);
        data(threeEach(today));
        keepsItsEntry(start(DateSheetActivity.class, "class", "05L"), db("KPS_School_APP/Session_Data/Date_Sheet/05L"));
        keepsItsEntry(start(TimeTableActivity.class, "class", "05L"), db("KPS_School_APP/Session_Data/Time_Table/05L"));
        keepsItsEntry(start(HomeWorkActivity.class, "class", "05L"),
                AnalyticsApplication.HOMEWORK_DATABASE.getReference("KPS_School_APP/Session_Data/Home_Work/05L/" + today));
    }

    /** Another user removes the first entry; the second row, not bound again, still edits and deletes its own. */
    static void keepsItsEntry(Activity list, DatabaseReference ref) throws Exception {
        RecyclerView rv = list.findViewById(R.id.myRecycleView);
        layout(rv);
        // The second row is taken before k1 goes, so this view is still the one bound to k2.
        View second = row(rv, 1);
        // Removing k1 directly in the database acts as another user's delete; idle lets the list
        // react to it.
        ref.child("k1").removeValue();
        idle();
        popup(second, "Edit");
        // The edit intent must carry k2, the row's own key, rather than whatever key now sits at
        // position 1.
        assertEquals("k2", nextStarted(list).getStringExtra("key"));
        popup(second, "Delete");
        confirm();
        DataSnapshot left = read(ref);
        // Deleting k2 leaves only k3.
        assertEquals(1, left.getChildrenCount());
        assertTrue(left.hasChild("k3"));
        // The last row's menu is open when another user clears the list: Edit then opens nothing.
        row(rv, 0).performLongClick();
        ref.removeValue();
        idle();
        BusTest.popup("Edit");
        assertNull(nextStarted(list));
    }

    @Test
    public void screensSendOnceAndLeaveNoListener() throws Exception {
        data(threeEach(day(0)));
        AnalyticsApplication.isAdminAccess = true;
        for (Class<? extends Activity> screen : Arrays.asList(DateSheetActivity.class, TimeTableActivity.class, HomeWorkActivity.class)) {
            // The parent token is reset to tok-p1 before each screen, because notifyFrom checks it
            // as the recipient.
            db("KPS_School_APP/FCM_Tokens/p1/token").setValue("tok-p1");
            idle();
            // Messages are cleared and listeners counted afresh for each screen, so the counts
            // below belong to this screen alone.
            FcmSendServer.clear();
            int before = listeners();
            Activity list = start(screen, "class", "05L");
            RecyclerView rv = list.findViewById(R.id.myRecycleView);
            layout(rv);
            notifyFrom(row(rv, 0));
            // The token changes after the send. The loop idles up to 10 times while fewer than 2
            // messages have arrived, and the assertion requires that the change sent nothing more.
            db("KPS_School_APP/FCM_Tokens/p1/token").setValue("tok-p2");
            for (int i = 0; i < 10 && FcmSendServer.received().size() < 2; i++) idle();
            assertEquals(screen.getSimpleName(), 1, FcmSendServer.received().size());
            // Class positions 7, 8 and 7, then a section change, make the screen reload. After
            // close, listeners() must equal the count taken before the screen started.
            for (int position : new int[]{7, 8, 7}) {
                ((Spinner) list.findViewById(R.id.spinnerSelectClass)).setSelection(position);
                idle();
            }
            ((Spinner) list.findViewById(R.id.spinnerSelectSection)).setSelection(1);
            idle();
            close(list);
            assertEquals(screen.getSimpleName(), before, listeners());
        }
    }

    /** Deletes row 0 through its menu, then clears the rest through the options menu. */
    static void deleteAndClear(Activity list, RecyclerView rv, DatabaseReference ref) throws Exception {
        // The key read first is the one row 0 shows. The fixture needs exactly two children, since
        // one must remain after the delete.
        String first = read(ref).getChildren().iterator().next().getKey();
        popup(row(rv, 0), "Delete");
        confirm();
        DataSnapshot left = read(ref);
        assertEquals(1, left.getChildrenCount());
        assertFalse(left.hasChild(first));

        // The options menu item clears the whole node after confirmation, so the ref no longer
        // exists.
        shadowOf(list).clickMenuItem(R.id.action_clear_all);
        confirm();
        assertEquals("Deleted All", toast());
        assertFalse(read(ref).exists());
    }

    /**
     * Sends from a row's menu, confirms the alert, then idles up to 20 times until FcmSendServer
     * holds a message. Exactly one must arrive, addressed to tok-p1 and carrying class 05L, and it
     * is returned parsed for the caller's own checks.
     */
    static JSONObject notifyFrom(View row) throws Exception {
        popup(row, "Send Notification");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 20 && FcmSendServer.received().isEmpty(); i++) idle();
        assertEquals(1, FcmSendServer.received().size());
        JSONObject sent = new JSONObject(FcmSendServer.received().get(0));
        assertEquals("tok-p1", sent.getString("to"));
        assertEquals("05L", sent.getJSONObject("data").getString("class"));
        return sent;
    }

    /**
     * Checks that the intent targets the expected screen before building it, so a wrong launch
     * fails here rather than later as a cast or view error.
     */
    static <T extends Activity> T open(Intent intent, Class<T> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Posting asks for confirmation, and the form must be finishing once that is confirmed.
     */
    static void post(Activity form) {
        clickText(form, "Post");
        confirm();
        assertTrue(form.isFinishing());
    }

    /**
     * After the field is clicked, the picker is the latest dialog; idle lets the chosen time reach
     * the field.
     */
    static void pickTime(Activity a, int field, int hour, int minute) {
        click(a, field);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Idling after the selection lets the spinner's listener write the subject into the form.
     */
    static void pickSubject(Activity a, int position) {
        ((Spinner) a.findViewById(R.id.spinnerSubject)).setSelection(position);
        idle();
    }

    /**
     * Gives today shifted by shift days as yyyy-MM-dd; for example, -1 on 2024-03-01 gives
     * 2024-02-29. Locale.ENGLISH keeps the digits Latin whatever the default locale.
     */
    static String day(int shift) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, shift);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(c.getTime());
    }
}
