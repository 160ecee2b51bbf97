/*
 * Holds FeeScreens, the base shared with FeePaymentTest, and the tests for fee management, class
 * fees, the student list, fee settings and a student's fee record. FeeScreens provides the session
 * key, a student fixture S1 with two bus stops, an admin sign-in, date strings relative to today,
 * spinner and search helpers, and put, which merges JSON into the store. Each test seeds data,
 * starts a screen, drives it and checks stored values, static settings in AnalyticsApplication, or
 * a listener count that must return to its starting value once the screens close.
 */
package com.selmelor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.selmelor.Common.Common;
import com.selmelor.Model.ParentUser;
import com.warkiz.widget.IndicatorSeekBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import io.paperdb.Paper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

abstract class FeeScreens extends AppTest {

    /**
     * Current session key, computed once when the class loads.
     */
    static final String SESSION = FeeDetailsActivity.getCurrentSession();
    /**
     * S1 uses stop B1 with fare 300; B2 with fare 400 is the stop a test switches to.
     */
    static final String STUDENT = "'Students_Info': {'S1': {'name': 'Asha Verma', 'classNo': '05', 'classSection': 'R',"
            + " 'combineClass': '05R', 'classRollNo': '3', 'schoolRollNo': '501', 'studentId': 'S1', 'phone': '9000000001', 'busStopId': 'B1'}},"
            + " 'Bus_Schedule': {'Bus_Stops': {'B1': {'stopId': 'B1', 'stopName': 'Market', 'busFare': '300'},"
            + " 'B2': {'stopId': 'B2', 'stopName': 'Temple', 'busFare': '400'}}}";

    @After
    public void resetFlags() {
        // Common.currentParent is static, so each test ends by replacing whatever parent it set
        // with an empty one.
        Common.currentParent = new ParentUser();
    }

    /** Signs in an admin as the school sign-in would. */
    static void admin() {
        signIn("admin@school.test");
        AnalyticsApplication.isAdminAccess = true;
        Paper.book().write("current_user", "admin");
    }

    static String ymd(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        // Locale.ENGLISH keeps the digits ASCII so the text matches stored paidDate values; a
        // negative days, such as −1, gives an earlier date.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(c.getTime());
    }

    static void select(Spinner spinner, int position) {
        // The selection callback runs after setSelection returns, so the short idle lets it filter
        // before the list is read.
        spinner.setSelection(position);
        idleFor(100);
    }

    /** The admin's search field, from the options menu as the action bar makes it. */
    static SearchView search(Activity a) {
        // Each call builds a new menu, so the returned SearchView is a new one rather than the one
        // in the activity's own bar.
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        return (SearchView) menu.findItem(R.id.action_search).getActionView();
    }

    /** Writes beside the data already there. */
    static void put(String path, String json) throws Exception {
        // updateChildren replaces only the named children, so the rest of the node stays; idle
        // then lets listeners see the change.
        db(path).updateChildren(toMap(new JSONObject(json)));
        idle();
    }
}

public class FeesTest extends FeeScreens {

    @Test
    public void managementWritesClassesSumsTodaysCollectionsAndOpensEachScreen() throws Exception {
        admin();
        // 05R has students but no ClassWise_Fee entry yet, while 01L already has one.
        data("{'default': {'KPS_School_APP': {'Students_Info': {'S1': {'combineClass': '05R'}, 'S2': {'combineClass': '05R'},"
                + " 'S3': {'combineClass': '01L'}}, 'Fee_Management': {'ClassWise_Fee': {'01L': {'className': '01L', 'monthlyTuitionFee': '700'}},"
                + " 'Fee_Transactions': {'" + SESSION + "': {"
                + "'t1': {'paidDate': '" + ymd(0) + "', 'totalPaidAmount': '1000', 'paymentStatus': 'success'},"
                + "'t2': {'paidDate': '" + ymd(0) + "', 'totalPaidAmount': '500', 'paymentStatus': 'admin_failed'},"
                + "'t3': {'paidDate': '" + ymd(-1) + "', 'totalPaidAmount': '300', 'paymentStatus': 'success'},"
                + "'t4': {'paidDate': '2000-01-01', 'totalPaidAmount': '50', 'paymentStatus': 'success'}}}}}}}");
        FeeManagementActivity m = start(FeeManagementActivity.class);
        idleFor(4000);
        assertNull(alert());
        // Today counts only successful entries: t1's 1000, not t2's admin_failed 500.
        assertEquals("\u20b9 1000", text(m, R.id.totalTodayCollect));
        assertEquals("\u20b9 300", text(m, R.id.totalYesterdayCollect));
        boolean sameMonth = ymd(-1).startsWith(ymd(0).substring(0, 7));
        // The month total adds yesterday's 300 only when yesterday is in the same month; t4 from
        // 2000 never counts.
        assertEquals("\u20b9 " + (sameMonth ? 1300 : 1000), text(m, R.id.totalMonthCollect));
        // A class found among students but absent from ClassWise_Fee gets an entry named after it,
        // while 01L keeps its 700.
        assertEquals("05R", value("KPS_School_APP/Fee_Management/ClassWise_Fee/05R/className"));
        assertEquals("700", value("KPS_School_APP/Fee_Management/ClassWise_Fee/01L/monthlyTuitionFee"));

        // Each button label is paired with the activity it should open, compared by short class
        // name.
        String[][] buttons = {{"Class Wise Fee", "FeeClassesActivity"}, {"Students Fee Record", "FeeStudentsActivity"},
                {"Transactions History", "FeeHistoryActivity"}, {"Bus Fare", "BusRoutesActivity"}, {"Fee Settings", "FeeSettingsActivity"}};
        for (String[] b : buttons) {
            clickText(m, b[0]);
            assertEquals("." + b[1], started(m));
        }
    }

    @Test
    public void managementShowsNothingCollectedAndTheFeeBlock() {
        // FEE_MASTER_BLOCK is static; with it set, totals read N/A, the block alert shows, and
        // confirming it finishes the screen.
        AnalyticsApplication.FEE_MASTER_BLOCK = true;
        FeeManagementActivity m = start(FeeManagementActivity.class);
        assertEquals("N/A", text(m, R.id.totalTodayCollect));
        assertEquals("Fee service is blocked by developer.. contact developer for more details", alertMessage());
        confirm();
        assertTrue(m.isFinishing());
    }

    @Test
    public void classFeesAreListedFilteredAndSavedBehindThePassword() throws Exception {
        admin();
        data("{'default': {'KPS_School_APP': {'Fee_Management': {'Fee_Settings': {'TRANSACTION_PASSWORD': '1234'}, 'ClassWise_Fee': {"
                + "'05R': {'className': '05R', 'admissionFee': '2000', 'monthlyTuitionFee': '1000'}, '01L': {'className': '01L'}}}}}}");
        FeeClassesActivity c = start(FeeClassesActivity.class);
        RecyclerView rv = list(c, R.id.myRecycleView);
        assertEquals(2, rv.getAdapter().getItemCount());
        // The 01L entry has no monthly fee and shows N/A.
        assertEquals("Monthly Fee: N/A", rowText(rv, 0, R.id.txtTuitionFee));
        // Class position 7 with section position 2 selects 05R, leaving one row.
        select(c.spinnerSelectClass, 7);
        select(c.spinnerSelectSection, 2);
        assertEquals("Class: 05R", text(c, R.id.selectedClass));
        rv = list(c, R.id.myRecycleView);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Monthly Fee: \u20b9 1000", rowText(rv, 0, R.id.txtTuitionFee));
        row(rv, 0).performClick();
        Intent open = nextStarted(c);
        // A row click sends that class's fees to the record screen.
        assertEquals("2000", open.getStringExtra("admissionFee"));

        ClassFeeRecordActivity r = start(ClassFeeRecordActivity.class, "className", "05R", "admissionFee", "2000", "oneMonthTuitionFee", "1000");
        assertEquals("1000", text(r, R.id.editOneMonthFee));
        type(r, R.id.editOneMonthFee, "1100");
        clickText(r, "Save");
        // A wrong password writes nothing.
        confirm("0000");
        assertEquals("Incorrect Password.. please enter correct Password", toast());
        type(r, R.id.editAdmissionFee, "");
        clickText(r, "Save");
        confirm("1234");
        // Even with the right password a blank admission field stops the save, so the stored 2000
        // is untouched.
        assertEquals("Field can't be blank", ((EditText) r.findViewById(R.id.editAdmissionFee)).getError().toString());
        assertEquals("2000", value("KPS_School_APP/Fee_Management/ClassWise_Fee/05R/admissionFee"));
        type(r, R.id.editAdmissionFee, "2500");
        clickText(r, "Save");
        confirm("1234");
        // Both fields are written together, then the screen finishes.
        assertEquals("2500", value("KPS_School_APP/Fee_Management/ClassWise_Fee/05R/admissionFee"));
        assertEquals("1100", value("KPS_School_APP/Fee_Management/ClassWise_Fee/05R/monthlyTuitionFee"));
        assertTrue(r.isFinishing());
    }

    @Test
    public void studentsAreMarkedFilteredSearchedAndOpenTheirFees() throws Exception {
        admin();
        data("{'default': {'KPS_School_APP': {'Students_Info': {"
                + "'S1': {'name': 'Asha', 'combineClass': '05R', 'schoolRollNo': '2', 'studentId': 'S1', 'serviceValidity': '31-03-2099'},"
                + "'S2': {'name': 'Bela', 'combineClass': '05R', 'schoolRollNo': '1', 'studentId': 'S2', 'serviceValidity': '30-04-2000'},"
                + "'S3': {'name': 'Chitra', 'combineClass': '01L', 'schoolRollNo': '3', 'studentId': 'S3'}}}}}");
        FeeStudentsActivity s = start(FeeStudentsActivity.class);
        RecyclerView rv = list(s, R.id.students_recycler_view);
        assertEquals(3, rv.getAdapter().getItemCount());
        // Validity in the future, in the past and absent give the paid, unpaid and not-applicable
        // marks of rows 0, 1 and 2.
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.imgFeeTrue).getVisibility());
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.imgFeeFalse).getVisibility());
        assertEquals(View.VISIBLE, row(rv, 2).findViewById(R.id.imgFeeNA).getVisibility());

        select(s.spinnerSelectClass, 7);
        select(s.spinnerSelectSection, 2);
        rv = list(s, R.id.students_recycler_view);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Within 05R, Bela with roll number 1 is listed before Asha with roll number 2.
        assertEquals("Bela", rowText(rv, 0, R.id.txtName));

        // The search for Chi finds Chitra though she is in 01L, and her row opens
        // FeeDetailsActivity with S3.
        search(s).setQuery("Chi", false);
        idle();
        rv = list(s, R.id.students_recycler_view);
        assertEquals(1, rv.getAdapter().getItemCount());
        row(rv, 0).performClick();
        Intent open = nextStarted(s);
        assertEquals("com.selmelor.FeeDetailsActivity", open.getComponent().getClassName());
        assertEquals("S3", open.getStringExtra("studentId"));

        // With useIn set to result the class selection is hidden and a row opens
        // ViewResultActivity, passing resultKey on.
        FeeStudentsActivity r = start(FeeStudentsActivity.class, "useIn", "result", "resultKey", "R1");
        assertEquals(View.GONE, ((LinearLayout) r.findViewById(R.id.layoutClassSelection)).getVisibility());
        row(list(r, R.id.students_recycler_view), 1).performClick();
        open = nextStarted(r);
        assertEquals("com.selmelor.ViewResultActivity", open.getComponent().getClassName());
        assertEquals("R1", open.getStringExtra("resultKey"));
    }

    @Test
    public void settingsAreWrittenAndReadBack() throws Exception {
        admin();
        data("{'default': {'KPS_School_APP': {'Fee_Management': {'Fee_Settings': {'TRANSACTION_PASSWORD': '1234', 'GRACE_PERIOD': '5'}}}}}");
        FeeSettingsActivity f = start(FeeSettingsActivity.class);
        // GRACE_PERIOD 5 is read from Fee_Settings into the label.
        assertEquals("Current Grace Time:  5 Days", text(f, R.id.txtCurrentTime));
        f.switchOnlinePayments.performClick();
        f.switchBlockUnpaid.performClick();
        f.switchBusFeeStatus.performClick();
        f.switchFeeInfoMessage.performClick();
        idle();
        // Each switch click sets its matching static field in AnalyticsApplication, and all four
        // read true afterwards.
        assertTrue(AnalyticsApplication.ONLINE_PAYMENTS_STATUS && AnalyticsApplication.BLOCK_UNPAID_STATUS
                && AnalyticsApplication.BUS_FEE_STATUS && AnalyticsApplication.FEE_INFO_MESSAGE_STATUS);

        IndicatorSeekBar seek = f.findViewById(R.id.timeSeekbar);
        // setProgress alone saves nothing; the stop-tracking callback is called by hand, after
        // which 12 days is stored and shown.
        seek.setProgress(12);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle();
        assertEquals("12", AnalyticsApplication.GRACE_PERIOD);
        assertEquals("Current Time:  12 Days", text(f, R.id.txtCurrentTime));

        // The info message card opens a text dialog whose confirmed text becomes
        // FEE_INFO_MESSAGE_TEXT.
        f.findViewById(R.id.cardInfoMessage).performClick();
        confirm("Fees due by the 10th");
        assertEquals("Fees due by the 10th", AnalyticsApplication.FEE_INFO_MESSAGE_TEXT);

        f.findViewById(R.id.cardChangeFeePassword).performClick();
        // The dialog takes the old password then the new one; 9999 is refused, and 4321 is stored
        // only after 1234 matches.
        confirm("9999", "4321");
        assertEquals("Wrong OLD Password.. Try Again", toast());
        f.findViewById(R.id.cardChangeFeePassword).performClick();
        confirm("1234", "4321");
        assertEquals("4321", AnalyticsApplication.TRANSACTION_PASSWORD);
    }

    @Test
    public void studentFeeRecordIsSavedBehindThePassword() throws Exception {
        admin();
        // S1 has a 10% discount, 500 carried from the previous session and stop B1 at fare 300.
        data("{'default': {'KPS_School_APP': {" + STUDENT + ", 'Fee_Management': {'Fee_Settings': {'TRANSACTION_PASSWORD': '1234'},"
                + " 'Students_Fee_Record': {'S1': {'Discount_Details': {'discountDescription': 'Sibling', 'discountPercent': '10'},"
                + " 'Fee_Record_Details': {'" + FeeDetailsActivity.getPreviousSession() + "': {'UnPaid_Fee': '500'}}}}}}}}");
        StudentFeeRecordActivity r = start(StudentFeeRecordActivity.class, "studentId", "S1");
        assertEquals("10%", text(r, R.id.txtConcessionStatus));
        assertEquals("500", text(r, R.id.txtPastDueFee));
        assertEquals("Market", text(r, R.id.txtBusStop));
        assertEquals("300", text(r, R.id.txtBusFare));

        // The typed values carry a percent sign and a currency symbol, but only 15 and 700 are
        // stored below.
        type(r, R.id.txtConcessionStatus, "15 %");
        type(r, R.id.txtPastDueFee, "\u20b9 700");
        AutoCompleteTextView stop = r.findViewById(R.id.txtBusStop);
        stop.requestFocus();
        // Text typed without choosing from the dropdown is refused as a bus stop.
        stop.setText("Tem");
        clickText(r, "Save");
        assertEquals("Invalid bus Stop.. please select only from list", stop.getError().toString());
        stop.showDropDown();
        idle();
        // Choosing the first suggestion for Tem picks Temple, B2, and fills its fare of 400.
        stop.setListSelection(0);
        stop.performCompletion();
        assertEquals("400", text(r, R.id.txtBusFare));
        clickText(r, "Save");
        confirm("0000");
        assertEquals("Incorrect Password.. please enter correct Password", toast());
        // With Fee_Settings removed there is no password to compare, so even an empty entry gets
        // the cannot-authenticate toast.
        db("KPS_School_APP/Fee_Management/Fee_Settings").removeValue();
        idle();
        clickText(r, "Save");
        confirm("");
        assertTrue(toast().startsWith("Unable to authenticate Password.."));
        db("KPS_School_APP/Fee_Management/Fee_Settings/TRANSACTION_PASSWORD").setValue("1234");
        idle();
        clickText(r, "Save");
        confirm("1234");
        // After the right password the discount, the previous session's UnPaid_Fee and the
        // student's busStopId are written, and the screen finishes.
        assertEquals("15", value("KPS_School_APP/Fee_Management/Students_Fee_Record/S1/Discount_Details/discountPercent"));
        assertEquals("700", value("KPS_School_APP/Fee_Management/Students_Fee_Record/S1/Fee_Record_Details/"
                + FeeDetailsActivity.getPreviousSession() + "/UnPaid_Fee"));
        assertEquals("B2", value("KPS_School_APP/Students_Info/S1/busStopId"));
        assertTrue(r.isFinishing());
    }

    @Test
    public void feeListsKeepOneListenerAndGiveItBack() throws Exception {
        admin();
        data("{'default': {'KPS_School_APP': {'Students_Info': {"
                + "'S1': {'name': 'Asha', 'combineClass': '05R', 'schoolRollNo': '2', 'studentId': 'S1'},"
                + "'S2': {'name': 'Bela', 'combineClass': '05R', 'schoolRollNo': '1', 'studentId': 'S2'},"
                + "'S3': {'name': 'Chitra', 'combineClass': '01L', 'schoolRollNo': '3', 'studentId': 'S3'}},"
                + " 'Fee_Management': {'ClassWise_Fee': {'05R': {'className': '05R'}, '01L': {'className': '01L'}},"
                + " 'Fee_Transactions': {'" + SESSION + "': {'t1': {'transactionId': 't1', 'paidTime': '1765950000000', 'paidDate': '" + ymd(0)
                + "', 'studentName': 'Asha', 'totalPaidAmount': '100', 'paymentStatus': 'success'},"
                + " 't2': {'transactionId': 't2', 'paidTime': '1765950000001', 'paidDate': '" + ymd(0) + "', 'studentName': 'Bela', 'totalPaidAmount': '50'}}}}}}}");
        // first is the count before any screen opens; each screen below must give back what it
        // added.
        int first = listeners();
        FeeManagementActivity m = start(FeeManagementActivity.class);
        idleFor(3500);
        // Only t1 counts toward today's 100, since t2 has no paymentStatus.
        assertEquals("\u20b9 100", text(m, R.id.totalTodayCollect));

        int before = listeners();
        FeeClassesActivity c = start(FeeClassesActivity.class);
        int open = listeners();
        select(c.spinnerSelectClass, 7);
        select(c.spinnerSelectSection, 2);
        select(c.spinnerSelectSection, 1);
        // Changing class and section refilters the list without adding listeners.
        assertEquals(open, listeners());
        close(c);
        assertEquals(before, listeners());

        before = listeners();
        FeeStudentsActivity s = start(FeeStudentsActivity.class);
        open = listeners();
        select(s.spinnerSelectClass, 7);
        select(s.spinnerSelectSection, 2);
        search(s).setQuery("Chi", false);
        idle();
        // A search and coming back to the screen keep the count too.
        comeBack(s);
        assertEquals(open, listeners());
        close(s);
        assertEquals(before, listeners());

        before = listeners();
        FeeHistoryActivity h = start(FeeHistoryActivity.class);
        list(h, R.id.feeHistoryRecyclerView);
        open = listeners();
        select(h.spinnerSelectDate, 0);
        search(h).setQuery("As", false);
        idle();
        assertEquals(1, list(h, R.id.feeHistoryRecyclerView).getAdapter().getItemCount());
        assertEquals(open, listeners());
        close(h);
        assertEquals(before, listeners());

        // the student's record changes and each messaging dialog opens twice
        StudentFeeRecordActivity r = start(StudentFeeRecordActivity.class, "studentId", "S1");
        // The name change reaches the open record screen, and the messaging item is chosen twice
        // on each of the two screens.
        db("KPS_School_APP/Students_Info/S1/name").setValue("Asha Rao");
        ClassFeeRecordActivity k = start(ClassFeeRecordActivity.class, "className", "05R");
        for (Activity a : new Activity[]{r, r, k, k}) {
            Menu menu = new MenuBuilder(a);
            a.onCreateOptionsMenu(menu);
            a.onOptionsItemSelected(menu.findItem(R.id.action_messaging));
        }
        close(r);
        close(k);
        close(m);
        // Closing the remaining screens must bring the count back to first.
        assertEquals(first, listeners());
    }

    @Test
    public void studentsStayInTheChosenClassWhenARecordChanges() throws Exception {
        admin();
        data("{'default': {'KPS_School_APP': {'Students_Info': {"
                + "'S1': {'name': 'Asha', 'combineClass': '05R', 'schoolRollNo': '2', 'studentId': 'S1'},"
                + "'S2': {'name': 'Bela', 'combineClass': '05R', 'schoolRollNo': '1', 'studentId': 'S2'},"
                + "'S3': {'name': 'Chitra', 'combineClass': '01L', 'schoolRollNo': '3', 'studentId': 'S3'}}}}}");
        FeeStudentsActivity s = start(FeeStudentsActivity.class);
        select(s.spinnerSelectClass, 7);
        select(s.spinnerSelectSection, 2);
        // A change to a student outside 05R reloads the data, yet the list keeps the 05R filter
        // with two rows, also after coming back.
        db("KPS_School_APP/Students_Info/S3/name").setValue("Chitra Rao");
        idle();
        assertEquals(2, list(s, R.id.students_recycler_view).getAdapter().getItemCount());
        comeBack(s);
        assertEquals(2, list(s, R.id.students_recycler_view).getAdapter().getItemCount());

        // A class extra of 01L opens the list already filtered to that class.
        FeeStudentsActivity c = start(FeeStudentsActivity.class, "class", "01L");
        assertEquals(1, list(c, R.id.students_recycler_view).getAdapter().getItemCount());
    }

    @Test
    public void passwordFieldsHideTheirTextAndADeleteFinishes() throws Exception {
        admin();
        data("{'default': {'KPS_School_APP': {" + STUDENT + ", 'Fee_Management': {'Fee_Settings': {'TRANSACTION_PASSWORD': '1234'}}}}}");
        FeeSettingsActivity f = start(FeeSettingsActivity.class);
        f.findViewById(R.id.cardChangeFeePassword).performClick();
        // Every EditText of the change-password dialog uses text-password input, so typed
        // passwords are masked.
        for (EditText e : views(alert().getWindow().getDecorView(), EditText.class)) {
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, e.getInputType());
        }

        ClassFeeRecordActivity c = start(ClassFeeRecordActivity.class, "className", "05R");
        Menu menu = new MenuBuilder(c);
        c.onCreateOptionsMenu(menu);
        // Deleting from the class fee screen is confirmed, yet the student S1 stays stored.
        c.onOptionsItemSelected(menu.findItem(R.id.action_delete));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Asha Verma", value("KPS_School_APP/Students_Info/S1/name"));

        StudentFeeRecordActivity r = start(StudentFeeRecordActivity.class, "studentId", "S1");
        menu = new MenuBuilder(r);
        r.onCreateOptionsMenu(menu);
        // Deleting from the student fee record removes the whole Students_Info entry, shows a
        // toast and finishes the screen.
        r.onOptionsItemSelected(menu.findItem(R.id.action_delete));
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(value("KPS_School_APP/Students_Info/S1"));
        assertEquals("Student Deleted Successfully", toast());
        assertTrue(r.isFinishing());
    }
}
