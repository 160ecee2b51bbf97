/*
 * Drives the result screens under Robolectric against seeded database trees, and checks what they
 * write back, what they show and what they print. STUDENTS seeds three students in the default
 * tree, two of them in class 05L, and a parent token for s1. RESULT seeds two 05L result entries
 * in the 'selmelor-result' tree, and only the first of them has marks. Each test seeds its data
 * first, then starts a screen and taps through it, and then reads the result tree back through
 * RESULT_DATABASE or reads the PDF left in the app folder. admin, popup and addSubject are shared
 * steps used by several tests.
 */
package com.selmelor;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.google.firebase.database.DataSnapshot;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.selmelor.Pdf.FileUtils;

import com.google.firebase.messaging.FcmSendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import io.paperdb.Paper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResultsTest extends AppTest {

    /**
     * Only s1 has a parents entry, and p1 is the only token, so a notification can reach exactly
     * one device. s3 sits in 06L, so no 05L result may hold it.
     */
    static final String STUDENTS = "'default': {'KPS_School_APP': {'Students_Info': {"
            + "'s1': {'name': 'Asha', 'combineClass': '05L', 'classRollNo': '1', 'schoolRollNo': '101', 'studentId': 's1', 'parents': {'p1': true}},"
            + "'s2': {'name': 'Ravi', 'combineClass': '05L', 'classRollNo': '2', 'schoolRollNo': '102', 'studentId': 's2'},"
            + "'s3': {'name': 'Mira', 'combineClass': '06L', 'classRollNo': '1', 'schoolRollNo': '201', 'studentId': 's3'}},"
            + "'FCM_Tokens': {'p1': {'token': 'tok-p1'}}}}";

    @Test
    public void createResultWritesTheSubjectsForEveryStudentOfTheClass() throws Exception {
        data("{" + STUDENTS + "}");
        CreateResultActivity create = start(CreateResultActivity.class, "class", "05L");
        clickText(create, "Save");
        // Save with an empty title only sets an error on the title field and writes nothing.
        assertEquals("Field can't be Blank", ((TextView) create.findViewById(R.id.editTitle)).getError());
        type(create, R.id.editTitle, "Term 1");
        clickText(create, "Save");
        // A title alone is not enough: with no subject added, Save shows a toast and opens no
        // dialog.
        assertEquals("Add at least one subject", toast());
        assertNull(alert());

        // Spinner index 3 reads back as Maths with 50 max marks, and index 2 as English with 100.
        addSubject(create, 3, "50");
        addSubject(create, 2, "100");
        type(create, R.id.editDesc, "Half yearly");
        clickText(create, "Save");
        // Save opens a confirm dialog here, and it is accepted before anything is read back.
        confirm();

        // The new result's key is not known in advance, so the test takes the only child under
        // 05L.
        DataSnapshot results = read(AnalyticsApplication.RESULT_DATABASE.getReference("KPS_School_APP/Session_Data/Result/05L"));
        assertEquals(1, results.getChildrenCount());
        DataSnapshot result = results.getChildren().iterator().next();
        assertEquals("Term 1", result.child("resultTitle").getValue());
        assertEquals("Half yearly", result.child("resultDesc").getValue());
        assertEquals(AnalyticsApplication.TODAY_DATE, result.child("resultDate").getValue());
        // Only s1 and s2 get details, because s3 is in 06L. Each student's subjects are stored as
        // a list in the order they were added, with 0 being Maths, and each starts at 0 obtained
        // marks.
        assertEquals(2, result.child("resultDetails").getChildrenCount());
        DataSnapshot asha = result.child("resultDetails/s1");
        assertEquals("Maths", asha.child("0/subjectName").getValue());
        assertEquals(50L, asha.child("0/maxMarks").getValue());
        assertEquals(0L, asha.child("0/obtMarks").getValue());
        assertEquals("English", asha.child("1/subjectName").getValue());
        // After a confirmed save the screen finishes itself.
        assertTrue(create.isFinishing());
    }

    /**
     * Obtained marks of -1 and -2 are sentinels: the view shows them as A and N/A, and the PDF
     * shows Absent and N/A. The second entry has no resultDetails and no date, so some rows carry
     * a title only.
     */
    static final String RESULT = "'selmelor-result': {'KPS_School_APP': {'Session_Data': {'Result': {'05L': {"
            + "'1700000000000': {'resultTitle': 'Term 1', 'resultDesc': 'Half yearly', 'resultDate': '14-11-2023', 'resultDetails': {"
            + "'s1': {'0': {'subjectName': 'Maths', 'obtMarks': 45, 'maxMarks': 50}, '1': {'subjectName': 'English', 'obtMarks': -1, 'maxMarks': 50},"
            + " '2': {'subjectName': 'Hindi', 'obtMarks': -2, 'maxMarks': 50}},"
            + "'s2': {'0': {'subjectName': 'Maths', 'obtMarks': 30, 'maxMarks': 50}, '1': {'subjectName': 'English', 'obtMarks': 40, 'maxMarks': 50},"
            + " '2': {'subjectName': 'Hindi', 'obtMarks': 50, 'maxMarks': 50}}}},"
            + "'1700100000000': {'resultTitle': 'Unit Test', 'resultDesc': ''}}}}}}";

    @Test
    public void addResultSavesTheTypedMarksOfOneStudent() throws Exception {
        data("{" + RESULT + "}");
        // The extras name the result entry by class and resultKey, and the student by studentId;
        // the name and title are only shown.
        AddResultActivity add = start(AddResultActivity.class, "resultTitle", "Term 1", "class", "05L",
                "studentName", "Asha", "resultKey", "1700000000000", "studentId", "s1");
        assertEquals("Term 1", text(add, R.id.txtTitle));
        assertEquals("Asha", text(add, R.id.txtName));
        ListView list = add.findViewById(R.id.listView);
        layout(list);
        // There is one row per stored subject of s1, and the English row shows the raw -1 before
        // editing.
        assertEquals(3, list.getChildCount());
        assertEquals("-1", ((TextView) list.getChildAt(1).findViewById(R.id.editObtMarks)).getText().toString());
        ((TextView) list.getChildAt(0).findViewById(R.id.editObtMarks)).setText("48");
        ((TextView) list.getChildAt(1).findViewById(R.id.editObtMarks)).setText("39");
        ((TextView) list.getChildAt(2).findViewById(R.id.editObtMarks)).setText("");
        // Saving writes 48 and 39 over 45 and -1, while the Hindi field left blank keeps its
        // stored -2 rather than being cleared.
        clickText(add, "Save");

        DataSnapshot marks = read(AnalyticsApplication.RESULT_DATABASE.getReference(
                "KPS_School_APP/Session_Data/Result/05L/1700000000000/resultDetails/s1"));
        assertEquals(48L, marks.child("0/obtMarks").getValue());
        assertEquals(39L, marks.child("1/obtMarks").getValue());
        assertEquals(-2L, marks.child("2/obtMarks").getValue());
        assertEquals("Hindi", marks.child("2/subjectName").getValue());
        assertEquals("Result Saved successfully", toast());
        assertTrue(add.isFinishing());
    }

    @Test
    public void viewResultShowsMarksTotalsChartsAndPrintsThePdf() throws Exception {
        data("{" + STUDENTS + ", " + RESULT + "}");
        AnalyticsApplication.isAdminAccess = true;
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ViewResultActivity.class).putExtra("class", "05L")
                .putExtra("schoolRollno", "101").putExtra("studentId", "s1").putExtra("resultKey", "1700000000000");
        // Built through a controller instead of start() so that screen can be brought back after
        // Edit and can show the activity recreated by refresh.
        ActivityController<ViewResultActivity> screen = Robolectric.buildActivity(ViewResultActivity.class, open).setup();
        idle();
        ViewResultActivity view = screen.get();
        RecyclerView rows = view.findViewById(R.id.myRecycleView);
        layout(rows);
        assertEquals("Asha", text(view, R.id.txtName));
        assertEquals("Term 1", text(view, R.id.textResultTitle));
        // 45 is shown as it is stored, -1 becomes A and -2 becomes N/A.
        assertEquals("45", ((TextView) rows.getChildAt(0).findViewById(R.id.txtObtMarks)).getText().toString());
        assertEquals("A", ((TextView) rows.getChildAt(1).findViewById(R.id.txtObtMarks)).getText().toString());
        assertEquals("N/A", ((TextView) rows.getChildAt(2).findViewById(R.id.txtObtMarks)).getText().toString());
        // Totals add every subject's max, 3 × 50 = 150, but only real marks: 45 of 150 gives
        // 30.00%, and -1 and -2 count as nothing.
        assertEquals("45", text(view, R.id.txtTotalObtMarks));
        assertEquals("150", text(view, R.id.txtTotalMaxMarks));
        assertEquals("30.00%", text(view, R.id.txtPercentMarks));
        PieChart pie = view.findViewById(R.id.piechart);
        // For this result the pie chart holds a single value.
        assertEquals(1, pie.getData().getDataSets().get(0).getValues().size());
        BarChart bar = view.findViewById(R.id.barchart);
        // The bar chart's x axis labels index 0 with the first subject name.
        assertEquals("Maths", bar.getXAxis().getValueFormatter().getFormattedValue(0, null));

        clickText(view, "Print");
        // The PDF is named from the schoolRollno, the student's name and the result title, joined
        // by underscores.
        String pdf = pdfText(FileUtils.getAppPath(view) + "101_Asha_Term 1_Result.pdf");
        assertTrue(pdf, pdf.contains("Asha") && pdf.contains("Absent") && pdf.contains("N/A") && pdf.contains("30.00%"));
        // The printed date is resultDate reformatted into the month-name form with a Result Date
        // prefix.
        assertTrue(pdf, pdf.contains("Result Date: Nov 14, 2023"));

        clickText(view, "Edit");
        // Edit hands the title, the name and the studentId on to AddResultActivity.
        Intent edit = nextStarted(view);
        assertEquals(AddResultActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Term 1", edit.getStringExtra("resultTitle"));
        assertEquals("Asha", edit.getStringExtra("studentName"));
        assertEquals("s1", edit.getStringExtra("studentId"));
        // On return from Edit the list still has three rows, not six, and the total is unchanged.
        comeBack(screen);
        layout(rows);
        assertEquals(3, rows.getChildCount());
        assertEquals("A", ((TextView) rows.getChildAt(1).findViewById(R.id.txtObtMarks)).getText().toString());
        assertEquals("45", text(view, R.id.txtTotalObtMarks));

        // Refresh recreates the activity, so the test must pick up the new instance from screen
        // and lay out its list again.
        shadowOf(view).clickMenuItem(R.id.action_refresh);
        idle();
        assertNotSame(view, screen.get());
        view = screen.get();
        layout(view.findViewById(R.id.myRecycleView));
        assertEquals("45", text(view, R.id.txtTotalObtMarks));
        assertEquals("150", text(view, R.id.txtTotalMaxMarks));

        // A change written to the database reaches the open screen: 48 of 150 is 32.00%, the max
        // stays 150, and the pie still holds one value.
        AnalyticsApplication.RESULT_DATABASE.getReference("KPS_School_APP/Session_Data/Result/05L/1700000000000/resultDetails/s1/0/obtMarks").setValue(48);
        idle();
        layout(view.findViewById(R.id.myRecycleView));
        assertEquals("48", text(view, R.id.txtTotalObtMarks));
        assertEquals("150", text(view, R.id.txtTotalMaxMarks));
        assertEquals("32.00%", text(view, R.id.txtPercentMarks));
        assertEquals(1, ((PieChart) view.findViewById(R.id.piechart)).getData().getDataSets().get(0).getValues().size());
        clickText(view, "Print");
        pdf = pdfText(FileUtils.getAppPath(view) + "101_Asha_Term 1_Result.pdf");
        // Maths appears once, so a print after refresh and a live update does not repeat rows.
        assertTrue(pdf, pdf.contains("32.00%") && pdf.indexOf("Maths") == pdf.lastIndexOf("Maths"));
    }

    /**
     * Joins the text of every page of a PDF, with one newline after each page, and closes the
     * reader.
     */
    static String pdfText(String path) throws Exception {
        PdfReader reader = new PdfReader(path);
        StringBuilder text = new StringBuilder();
        // iText numbers pages from 1, so the loop runs up to and including the page count.
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            text.append(PdfTextExtractor.getTextFromPage(reader, i)).append('\n');
        }
        reader.close();
        return text.toString();
    }

    @Test
    public void resultListOpensTheStudentsCreateFormAndAStudentsResult() throws Exception {
        data("{" + STUDENTS + ", " + RESULT + "}");
        // The teacher role is written to Paper and the teacher flag is set, and the finally block
        // clears the flag again.
        Paper.book().write("current_user", "teacher");
        AnalyticsApplication.isTeacherAccess = true;
        try {
            ResultActivity list = start(ResultActivity.class, "useIn", "school", "class", "05L");
            RecyclerView rv = list.findViewById(R.id.myRecycleView);
            layout(rv);
            // Row 0 is the older key and row 1 the newer one, yet the newer row is drawn above.
            View older = row(rv, 0), newer = row(rv, 1);
            assertEquals("Unit Test", ((TextView) newer.findViewById(R.id.txtTitle)).getText().toString());
            assertTrue(newer.getTop() < older.getTop());
            // The date label is resultDate reformatted with a Created On prefix.
            assertEquals("Created On: Nov 14, 2023", ((TextView) older.findViewById(R.id.txtDate)).getText().toString());

            // The add button opens the create form for the class the list was started with.
            click(list, R.id.fab);
            Intent create = nextStarted(list);
            assertEquals(CreateResultActivity.class.getName(), create.getComponent().getClassName());
            assertEquals("05L", create.getStringExtra("class"));

            // In school use a result row first leads to the student list, which holds 05L's two
            // students, and tapping a student opens that result for that student.
            older.performClick();
            Intent students = nextStarted(list);
            assertEquals(ShowStudentsActivity.class.getName(), students.getComponent().getClassName());
            ShowStudentsActivity show = Robolectric.buildActivity(ShowStudentsActivity.class, students).setup().get();
            idle();
            RecyclerView studentRows = show.findViewById(R.id.students_recycler_view);
            layout(studentRows);
            assertEquals(2, studentRows.getAdapter().getItemCount());
            row(studentRows, 0).performClick();
            Intent view = nextStarted(show);
            assertEquals(ViewResultActivity.class.getName(), view.getComponent().getClassName());
            assertEquals("1700000000000", view.getStringExtra("resultKey"));
            assertEquals("s1", view.getStringExtra("studentId"));
        } finally {
            AnalyticsApplication.isTeacherAccess = false;
        }

        // In parent use with a studentId, a row opens that student's result directly, without the
        // student list.
        ResultActivity parent = start(ResultActivity.class, "useIn", "parent", "class", "05L", "studentId", "s2", "schoolRollno", "102");
        RecyclerView rv = parent.findViewById(R.id.myRecycleView);
        layout(rv);
        row(rv, 0).performClick();
        Intent view = nextStarted(parent);
        assertEquals(ViewResultActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("s2", view.getStringExtra("studentId"));
        assertEquals("1700000000000", view.getStringExtra("resultKey"));
    }

    @Test
    public void adminPicksTheClassEditsDeletesAndClearsResults() throws Exception {
        data("{" + STUDENTS + ", " + RESULT + "}");
        // admin() leaves the list on 05L with both entries bound.
        ResultActivity list = admin();
        RecyclerView rv = list.findViewById(R.id.myRecycleView);
        assertEquals("Class: 05L", text(list, R.id.selectedClass));
        assertEquals(2, rv.getAdapter().getItemCount());
        click(list, R.id.fab);
        assertEquals("05L", nextStarted(list).getStringExtra("class"));

        // A title of a single space counts as empty, so the edit is refused with a toast.
        popup(row(rv, 0), "Edit");
        confirm(" ");
        assertEquals("Title is Empty.. Unable to update", toast());
        popup(row(rv, 0), "Edit");
        // Editing changes only the title and the description; both resultDetails children are
        // kept.
        confirm("Term One", "Final");
        DataSnapshot results = read(AnalyticsApplication.RESULT_DATABASE.getReference("KPS_School_APP/Session_Data/Result/05L"));
        assertEquals("Term One", results.child("1700000000000/resultTitle").getValue());
        assertEquals("Final", results.child("1700000000000/resultDesc").getValue());
        assertEquals(2L, results.child("1700000000000/resultDetails").getChildrenCount());

        // Deleting row 1, the Unit Test entry, leaves only the entry with marks.
        popup(row(rv, 1), "Delete");
        confirm();
        results = read(AnalyticsApplication.RESULT_DATABASE.getReference("KPS_School_APP/Session_Data/Result/05L"));
        assertEquals(1, results.getChildrenCount());
        assertTrue(results.hasChild("1700000000000"));

        // Clear all removes the whole 05L node, not just its children's fields.
        shadowOf(list).clickMenuItem(R.id.action_clear_all);
        confirm();
        assertEquals("Deleted All", toast());
        assertFalse(read(AnalyticsApplication.RESULT_DATABASE.getReference("KPS_School_APP/Session_Data/Result/05L")).exists());
    }

    @Test
    public void adminNotifiesTheParentsAndPrintsTheClassResultAndReport() throws Exception {
        data("{" + STUDENTS + ", " + RESULT + "}");
        ResultActivity list = admin();
        RecyclerView rv = list.findViewById(R.id.myRecycleView);
        View term = row(rv, 0);

        // Only s1 has a parent with a token, so exactly one message is expected.
        popup(term, "Send Notification");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test idles up to 20 times until a message is received, then requires exactly one.
        for (int i = 0; i < 20 && FcmSendServer.received().isEmpty(); i++) idle();
        assertEquals(1, FcmSendServer.received().size());
        JSONObject sent = new JSONObject(FcmSendServer.received().get(0));
        assertEquals("tok-p1", sent.getString("to"));
        // The title joins the student's name and the result title; the data part carries the
        // action and the studentId.
        assertEquals("Asha's Result declared for Term 1", sent.getJSONObject("notification").getString("title"));
        assertEquals("result", sent.getJSONObject("data").getString("action"));
        assertEquals("s1", sent.getJSONObject("data").getString("studentId"));

        popup(term, "Print");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(6000);
        String dir = FileUtils.getAppPath(list);
        PdfReader joined = new PdfReader(dir + "Joined_Class_05L_Term 1_Result.pdf");
        // The joined file has one page per student with details. Page 2 is s2, with 30 + 40 + 50 =
        // 120 of 150, which is 80.00%.
        assertEquals(2, joined.getNumberOfPages());
        assertTrue(PdfTextExtractor.getTextFromPage(joined, 1).contains("Asha"));
        assertTrue(PdfTextExtractor.getTextFromPage(joined, 2).contains("80.00%"));
        joined.close();
        // After joining, no per-student file named by studentId and title is left in the app
        // folder.
        assertFalse(new File(dir + "s1_Term 1_Result.pdf").exists());

        popup(term, "Result Report");
        idleFor(6000);
        // The class report lists both students; 30.00% is s1's 45 of 150.
        String report = pdfText(dir + "Report_Class_05L_Term 1_Result.pdf");
        assertTrue(report, report.contains("Asha") && report.contains("Ravi") && report.contains("30.00%")
                && report.contains("75.00%") && report.contains("55.00%"));
    }

    @Test
    public void classPrintWaitsForItsStudentsAndOrdersThemByRollNumber() throws Exception {
        // The replacements add s4 with school roll 99 and s5 with no schoolRollNo to 05L, ahead of
        // s3, and give each of them one Maths mark.
        data("{" + STUDENTS.replace("'s3':", "'s4': {'name': 'Kiran', 'combineClass': '05L', 'classRollNo': '3', 'schoolRollNo': '99', 'studentId': 's4'},"
                + "'s5': {'name': 'Neel', 'combineClass': '05L', 'classRollNo': '4', 'studentId': 's5'}, 's3':")
                + ", " + RESULT.replace("'s2': {'0'", "'s4': {'0': {'subjectName': 'Maths', 'obtMarks': 20, 'maxMarks': 50}},"
                + " 's5': {'0': {'subjectName': 'Maths', 'obtMarks': 10, 'maxMarks': 50}}, 's2': {'0'") + "}");
        ResultActivity list = admin();
        RecyclerView rv = list.findViewById(R.id.myRecycleView);
        // The row without resultDetails is printed and reported first, and the report still ends
        // with the success toast.
        popup(row(rv, 1), "Print");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(6000);
        popup(row(rv, 1), "Result Report");
        idleFor(6000);
        assertEquals("Result Report Created Successfully", toast());

        popup(row(rv, 0), "Print");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(6000);
        PdfReader joined = new PdfReader(FileUtils.getAppPath(list) + "Joined_Class_05L_Term 1_Result.pdf");
        // The pages follow schoolRollNo, with the student who has none first, then 99, 101 and
        // 102. Going by classRollNo would give s1, s2, s4, s5 instead.
        String[] names = {"Neel", "Kiran", "Asha", "Ravi"};
        assertEquals(4, joined.getNumberOfPages());
        for (int i = 0; i < 4; i++) assertTrue(names[i], PdfTextExtractor.getTextFromPage(joined, i + 1).contains(names[i]));
        joined.close();
    }

    @Test
    public void aResultRowOpensAndDeletesItsOwnEntryAfterAnOlderOneGoes() throws Exception {
        // A third entry is inserted, so three rows are bound before one of them is removed.
        data("{" + STUDENTS + ", " + RESULT.replace("'1700100000000':", "'1700200000000': {'resultTitle': 'Final'}, '1700100000000':") + "}");
        ResultActivity list = admin();
        RecyclerView rv = list.findViewById(R.id.myRecycleView);
        View unitTest = row(rv, 1);
        // The oldest entry is removed after the rows are bound, so the list shifts under the held
        // row view.
        AnalyticsApplication.RESULT_DATABASE.getReference("KPS_School_APP/Session_Data/Result/05L/1700000000000").removeValue();
        idle();
        unitTest.performClick();
        // The held row still opens its own key, 1700100000000, and Delete on it removes that same
        // entry.
        assertEquals("1700100000000", nextStarted(list).getStringExtra("resultKey"));
        popup(unitTest, "Delete");
        confirm();
        DataSnapshot results = read(AnalyticsApplication.RESULT_DATABASE.getReference("KPS_School_APP/Session_Data/Result/05L"));
        assertEquals(1, results.getChildrenCount());
        assertTrue(results.hasChild("1700200000000"));
        row(rv, 0).performLongClick();
        // The whole class is removed while the row 0 menu is open, and Edit is then picked on the
        // emptied list; the test asks only that this does not throw.
        AnalyticsApplication.RESULT_DATABASE.getReference("KPS_School_APP/Session_Data/Result/05L").removeValue();
        idle();
        BusTest.popup("Edit");
    }

    @Test
    public void resultScreensNotifyOnceAndLeaveNoListener() throws Exception {
        data("{" + STUDENTS + ", " + RESULT + "}");
        // Counts the database listeners before any screen opens, to compare after both screens
        // close.
        int before = listeners();
        ResultActivity list = admin();
        // Moving the class spinner to 8 and back to 7 swaps the list's listener twice before
        // notifying.
        for (int position : new int[]{8, 7}) {
            ((Spinner) list.findViewById(R.id.spinnerSelectClass)).setSelection(position);
            idle();
        }
        RecyclerView rv = list.findViewById(R.id.myRecycleView);
        layout(rv);
        popup(row(rv, 0), "Send Notification");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 20 && FcmSendServer.received().isEmpty(); i++) idle();
        // A token change after the send must not cause a second message, so the count stays at
        // one.
        db("KPS_School_APP/FCM_Tokens/p1/token").setValue("tok-p2");
        for (int i = 0; i < 10 && FcmSendServer.received().size() < 2; i++) idle();
        assertEquals(1, FcmSendServer.received().size());
        close(list);
        // Closing the list must give back every listener it added, including those of the spinner
        // changes.
        assertEquals(before, listeners());

        // The result view opened and closed alone must also leave the count unchanged.
        close(start(ViewResultActivity.class, "class", "05L", "schoolRollno", "101", "studentId", "s1", "resultKey", "1700000000000"));
        assertEquals(before, listeners());
    }

    /** The result list as the admin sees it, class 05 section Lotus picked. */
    static ResultActivity admin() {
        // The role goes to Paper and the flag to AnalyticsApplication before the list starts, so
        // the list opens in admin mode.
        Paper.book().write("current_user", "admin");
        AnalyticsApplication.isAdminAccess = true;
        ResultActivity list = start(ResultActivity.class, "useIn", "school");
        ((Spinner) list.findViewById(R.id.spinnerSelectClass)).setSelection(7);
        ((Spinner) list.findViewById(R.id.spinnerSelectSection)).setSelection(1);
        // The spinner selections trigger a load, so idle lets it finish before the rows are laid
        // out.
        idle();
        layout(list.findViewById(R.id.myRecycleView));
        return list;
    }

    /** Long-clicks a row and picks the item of the popup menu that opens. */
    static void popup(View row, String item) throws Exception {
        row.performLongClick();
        idle();
        // Popup menus get their own window, so the root views registered with WindowManagerGlobal
        // are read by reflection, and the last one added is the menu that just opened.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<?> roots = (List<?>) views.get(global);
        ListView menu = find((View) roots.get(roots.size() - 1), ListView.class);
        // Matches the item by its title text; the first match is clicked.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (item.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                // The click goes by position, so no item view is needed.
                menu.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        // Fails the test if the open menu has no item with that title.
        throw new AssertionError("no menu item " + item);
    }

    /**
     * Picks the subject by spinner index, types its max marks and adds it to the form.
     */
    static void addSubject(Activity a, int subject, String maxMarks) {
        ((Spinner) a.findViewById(R.id.spinnerSubject)).setSelection(subject);
        type(a, R.id.editMaxMarks, maxMarks);
        clickText(a, "Add Subject");
    }
}
