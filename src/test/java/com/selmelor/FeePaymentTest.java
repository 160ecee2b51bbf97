/*
 * Exercises the fee details, payment, transaction and history screens against seeded fee data,
 * checking both the figures they show and the records they write. feeData builds one student, S1,
 * whose fee comes to 16900: twelve months of 900 tuition (1000 less 10%) and 300 bus fare, plus
 * 2000 admission and 500 carried from the previous session. Most tests sign in as admin, seed that
 * data, start a screen with intent extras, drive it with clicks, spinner picks and password
 * confirms, then read totals back from RECORD and the Fee_Transactions node. transaction() builds
 * the stored entries that the history and details screens read.
 */
package com.selmelor;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.selmelor.Common.Common;
import com.selmelor.Model.ParentUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeePaymentTest extends FeeScreens {

    /**
     * Fee record node of S1 for the current session, where Fee_Paid and UnPaid_Fee are written.
     */
    static final String RECORD = "KPS_School_APP/Fee_Management/Students_Fee_Record/S1/Fee_Record_Details/" + SESSION;
    /**
     * The session start date is dd-MM-yyyy, so the text from index 6 is its four-digit year; month
     * ends from April to December fall in that year.
     */
    static final String START_YEAR = FeeDetailsActivity.getSessionStartDate().substring(6);

    /** Class fee 1000 less 10%, bus fare 300, admission 2000, 500 owed from last session, 4000 paid. */
    static void feeData(String feePaid) throws Exception {
        // feePaid is spliced into the current session's record, and callers pass 'x': 0 to leave
        // Fee_Paid absent; the previous session holds only UnPaid_Fee, which becomes the carried
        // 500.
        data("{'default': {'KPS_School_APP': {" + STUDENT + ", 'Fee_Management': {"
                + "'Fee_Settings': {'TRANSACTION_PASSWORD': '1234', 'BUS_FEE_STATUS': true},"
                + "'ClassWise_Fee': {'05R': {'className': '05R', 'admissionFee': '2000', 'monthlyTuitionFee': '1000'}},"
                + "'Students_Fee_Record': {'S1': {'Discount_Details': {'discountDescription': 'Sibling', 'discountPercent': '10'},"
                + " 'Fee_Record_Details': {'" + SESSION + "': {" + feePaid + "}, '" + FeeDetailsActivity.getPreviousSession() + "': {'UnPaid_Fee': '500'}}}}},"
                + "'App_Settings': {'MINIMUM_PAY_AMOUNT': '100', 'SCHOOL_FEE_API_KEY_ID_LIVE': 'rzp_test_key'}}}}");
    }

    /**
     * Extras match what the details screen sends for two ticked months: May's remaining 900 plus
     * June's 1200 gives 2100, and 16900 less 4000 paid gives the 12900 balance.
     */
    static FeePaymentActivity payment() {
        return start(FeePaymentActivity.class, "studentName", "Asha Verma", "schoolRollNo", "501", "studentId", "S1",
                "selectedMonths", "2", "totalSelectedPayableAmount", "2100.0", "oneMonthFee", "1000", "totalBalanceFee", "12900.0",
                "totalFullFee", "16900.0", "previousBalance", "500", "paymentDesc", "May + Jun Fee");
    }

    /**
     * The id fills both transactionId and paidTime; every student field is fixed to S1, so only
     * date, name, amount, mode and status vary.
     */
    static String transaction(String id, String date, String name, String amount, String mode, String status) {
        return "'" + id + "': {'transactionId': '" + id + "', 'paidTime': '" + id + "', 'paidDate': '" + date + "', 'studentName': '" + name
                + "', 'studentId': 'S1', 'schoolRollNo': '501', 'studentPhoneNo': '9000000001', 'totalPaidAmount': '" + amount
                + "', 'paymentMode': '" + mode + "', 'paymentMethod': 'Cash', 'paymentMethodDetails': 'Cash Payment', 'paymentId': 'pay_7',"
                + " 'paymentDesc': 'Apr Fee', 'paymentStatus': '" + status + "'}";
    }

    @Test
    public void feeDetailsComputeTheMonthsAndPayTheTickedRun() throws Exception {
        admin();
        feeData("'Fee_Paid': '4000'");
        // A success of 4000 and an admin_failed entry of 99; the history list below shows one row,
        // leaving out the failed one.
        put("KPS_School_APP/Fee_Management/Fee_Transactions/" + SESSION, "{" + transaction("1765950000000", ymd(0), "Asha Verma", "4000", "Manual", "success")
                + ", " + transaction("1765950000001", ymd(0), "Asha Verma", "99", "Manual", "admin_failed") + "}");
        FeeDetailsActivity d = start(FeeDetailsActivity.class, "studentId", "S1");
        assertNull(alert());
        // 16900 = 12 × (900 + 300) + 2000 + 500, and 16900 − 4000 paid leaves 12900, which the pie
        // chart's second slice also holds.
        assertEquals("\u20b9 16900.0", text(d, R.id.txtTotalFee));
        assertEquals("\u20b9 4000.0", text(d, R.id.txtPaidFee));
        assertEquals("\u20b9 12900.0", text(d, R.id.txtUnPaidFee));
        assertEquals("10% (Sibling)", text(d, R.id.txtFeeConcession));
        assertEquals(12900f, ((PieChart) d.findViewById(R.id.pieChartFee)).getData().getDataSets().get(0).getValues().get(1).getY(), 0);
        // The 4000 paid covers the 500 carried and April's 3200, leaving 300, so the student is
        // paid through April and serviceValidity becomes the last day of April.
        assertEquals("30-04-" + START_YEAR, value("KPS_School_APP/Students_Info/S1/serviceValidity"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.imgFeeFalse).getVisibility());
        assertEquals(1, list(d, R.id.feeHistoryRecyclerView).getAdapter().getItemCount());

        RecyclerView rv = list(d, R.id.myRecycleView);
        // 13 rows: the carried balance first, then the twelve months from April.
        assertEquals(13, rv.getAdapter().getItemCount());
        assertEquals("Paid", rowText(rv, 0, R.id.txtFeeStatus));
        // Row 1 is April with admission: 900 + 300 + 2000 = 3200.
        assertEquals("\u20b9 3200.0", rowText(rv, 1, R.id.txtFeeValue));
        // Row 2 is May: the 300 left after April against its 1200 leaves 900 owed, shown as
        // -900.0.
        assertEquals("-900.0", rowText(rv, 2, R.id.txtFeeStatus));
        assertEquals("UnPaid", rowText(rv, 3, R.id.txtFeeStatus));

        clickText(d, "Pay Now");
        assertEquals("Please select at least one unpaid month to pay Fee", toast());
        // Months must be ticked in order from the first unpaid one, so row 3 alone is refused.
        row(rv, 3).performClick();
        assertEquals("Please select first recent unpaid month... You can not skip unpaid month", toast());
        row(rv, 2).performClick();
        row(rv, 3).performClick();
        // Unticking row 2 while row 3 is ticked would leave a gap, so it is refused and both stay
        // ticked.
        row(rv, 2).performClick();
        assertEquals("You can not skip unpaid month", toast());
        clickText(d, "Pay Now");
        Intent pay = nextStarted(d);
        assertEquals("com.selmelor.FeePaymentActivity", pay.getComponent().getClassName());
        // Two ticked months give 900 + 1200 = 2100.
        assertEquals("2", pay.getStringExtra("selectedMonths"));
        assertEquals("2100.0", pay.getStringExtra("totalSelectedPayableAmount"));
        assertEquals("May + Jun Fee", pay.getStringExtra("paymentDesc"));
        assertEquals("12900.0", pay.getStringExtra("totalBalanceFee"));

        // The edit button opens the student's fee record screen.
        click(d, R.id.editFeeRecord);
        assertEquals(".StudentFeeRecordActivity", started(d));
    }

    @Test
    public void waivedStartMonthsAndAMissingBusFare() throws Exception {
        admin();
        // WAIVED_FEE_MONTHS 2 counted from START drops April and May from the session.
        data("{'default': {'KPS_School_APP': {'Students_Info': {'S1': {'name': 'Asha', 'combineClass': '05R', 'studentId': 'S1'}},"
                + " 'App_Settings': {'WAIVED_FEE_MONTHS': '2', 'WAIVED_FROM': 'START'},"
                + " 'Fee_Management': {'ClassWise_Fee': {'05R': {'className': '05R', 'admissionFee': '2000', 'monthlyTuitionFee': '1000'}}}}}}");
        FeeDetailsActivity d = start(FeeDetailsActivity.class, "studentId", "S1");
        // 12000 = 10 × 1000 + 2000, since no bus fee status, discount or carried balance is set.
        assertEquals("\u20b9 12000.0", text(d, R.id.txtTotalFee));
        RecyclerView rv = list(d, R.id.myRecycleView);
        // Ten rows and no carried-balance row, so admission joins the first charged month, June.
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals("Jun Fee + Admission Fee", rowText(rv, 0, R.id.txtFeeDesc));
        // Nothing is paid, so validity is the session start date.
        assertEquals(FeeDetailsActivity.getSessionStartDate(), value("KPS_School_APP/Students_Info/S1/serviceValidity"));

        // Counted from END the waived months are the last two, so the rows run from April to
        // January.
        db("KPS_School_APP/App_Settings/WAIVED_FROM").setValue("END");
        d = start(FeeDetailsActivity.class, "studentId", "S1");
        rv = list(d, R.id.myRecycleView);
        assertEquals("Apr Fee + Admission Fee", rowText(rv, 0, R.id.txtFeeDesc));
        assertEquals("Jan", rowText(rv, 9, R.id.txtFeeDesc));

        // With bus fees on and no bus stop for the student, the screen shows this alert, and
        // confirming it opens the fee record screen.
        db("KPS_School_APP/Fee_Management/Fee_Settings/BUS_FEE_STATUS").setValue(true);
        d = start(FeeDetailsActivity.class, "studentId", "S1");
        assertEquals("Bus fare fee Not found.. please make sure you have added bus stop in student profile", alertMessage());
        confirm();
        assertEquals(".StudentFeeRecordActivity", started(d));
    }

    @Test
    public void sessionMonthsEndInsideTheSession() {
        // April to December end in the start year and January to March in the next; the February
        // check uses the divisible-by-four rule on that next year.
        assertEquals("30-04-" + START_YEAR, FeeDetailsActivity.getLastDateOfSessionMonth("April"));
        assertEquals("31-12-" + START_YEAR, FeeDetailsActivity.getLastDateOfSessionMonth("December"));
        int end = Integer.parseInt(START_YEAR) + 1;
        assertEquals("31-03-" + end, FeeDetailsActivity.getLastDateOfSessionMonth("March"));
        assertEquals((end % 4 == 0 ? "29" : "28") + "-02-" + end, FeeDetailsActivity.getLastDateOfSessionMonth("February"));
    }

    @Test
    public void adminCashPaymentIsRecordedAndShown() throws Exception {
        admin();
        feeData("'Fee_Paid': '4000'");
        FeePaymentActivity p = payment();
        // Spinner position 1 picks the method recorded below as Cash Payment.
        select(p.spinnerPaymentMethod, 1);
        // Ticking checkPayFullBalance lets a typed amount be used, and 50 is refused against
        // MINIMUM_PAY_AMOUNT 100.
        p.checkPayFullBalance.performClick();
        type(p, R.id.editFeeAmount, "50");
        clickText(p, "Pay Now");
        assertEquals("Amount should be greater than 100", toast());
        // After unticking, Pay Now records the selected 2100 with the May + Jun description.
        p.checkPayFullBalance.performClick();
        clickText(p, "Pay Now");
        // The transaction password 1234 from Fee_Settings is typed into the confirm dialog.
        confirm("1234");
        Intent shown = nextStarted(p);
        assertEquals("com.selmelor.TransactionDetailsActivity", shown.getComponent().getClassName());
        String id = shown.getStringExtra("transactionId");
        String tx = "KPS_School_APP/Fee_Management/Fee_Transactions/" + SESSION + "/" + id + "/";
        assertEquals("success", value(tx + "paymentStatus"));
        assertEquals("2100.0", value(tx + "totalPaidAmount"));
        assertEquals("Cash Payment", value(tx + "paymentMethodDetails"));
        assertEquals("Manual", value(tx + "paymentMode"));
        assertEquals("May + Jun Fee", value(tx + "paymentDesc"));
        // 4000 + 2100 = 6100 paid, and 12900 − 2100 = 10800 still owed.
        assertEquals("6100.0", value(RECORD + "/Fee_Paid"));
        assertEquals("10800.0", value(RECORD + "/UnPaid_Fee"));
    }

    @Test
    public void paymentChecksTheAmountTheMethodAndThePassword() throws Exception {
        admin();
        feeData("'x': 0");
        FeePaymentActivity p = payment();
        // Each amount fails one check in turn: empty, above the 12900 balance, below the 100
        // minimum, and a valid 2100 with no method chosen.
        String[][] cases = {{"", "Enter a amount first to pay"}, {"13000", "Amount should not exceed TotalBalanceAmount"},
                {"50", "Amount should be greater than 100"}, {"2100", "Choose a payment method first"}};
        for (String[] c : cases) {
            type(p, R.id.editFeeAmount, c[0]);
            clickText(p, "Pay Now");
            assertEquals(c[1], toast());
        }
        // Spinner position 3 needs method details before Pay Now goes on.
        select(p.spinnerPaymentMethod, 3);
        clickText(p, "Pay Now");
        assertEquals("Enter payment method details", toast());
        type(p, R.id.editPayMethodDetails, "Cheque 001122");
        clickText(p, "Pay Now");
        // A wrong password writes nothing, so the Fee_Transactions node stays absent.
        confirm("0000");
        assertEquals("Incorrect Password.. please enter correct Password", toast());
        assertNull(value("KPS_School_APP/Fee_Management/Fee_Transactions"));

        // a first payment of the session starts Fee_Paid from the earlier successful ones
        // (here an amount of the admin's own choosing)
        put("KPS_School_APP/Fee_Management/Fee_Transactions/" + SESSION, "{" + transaction("1765950000000", ymd(0), "Asha Verma", "1000", "Manual", "success") + "}");
        // Ticking the box clears the amount for a figure of the admin's own, stored as Customized
        // payment with customizedPayment true.
        p.checkPayFullBalance.performClick();
        assertEquals("", text(p, R.id.editFeeAmount));
        type(p, R.id.editFeeAmount, "2100");
        clickText(p, "Pay Now");
        confirm("1234");
        // 1000 from the earlier success plus 2100 gives 3100, while UnPaid_Fee is 12900 − 2100.
        assertEquals("3100.0", value(RECORD + "/Fee_Paid"));
        assertEquals("10800.0", value(RECORD + "/UnPaid_Fee"));
        String tx = "KPS_School_APP/Fee_Management/Fee_Transactions/" + SESSION + "/" + nextStarted(p).getStringExtra("transactionId");
        assertEquals("Customized payment", value(tx + "/paymentDesc"));
        assertEquals("Cheque 001122", value(tx + "/paymentMethodDetails"));
        assertEquals(true, value(tx + "/customizedPayment"));
    }

    @Test
    public void parentOnlinePaymentOpensCheckoutAndStaysUnpaid() throws Exception {
        feeData("'Fee_Paid': '4000'");
        // No admin flag is set here; Common.currentParent supplies the name and phone used at
        // checkout.
        signIn("parent@school.test");
        ParentUser parent = new ParentUser();
        parent.setName("Ravi Verma");
        parent.setMobileNo("9000000002");
        Common.currentParent = parent;
        // The transaction fee settings are merged into App_Settings beside the keys feeData wrote.
        put("KPS_School_APP/App_Settings", "{'TRANSACTION_FEE_STATUS': true, 'TRANSACTION_FEE_PERCENT': '2'}");
        FeePaymentActivity p = payment();
        assertEquals("+ 2% Transaction Fee", text(p, R.id.txtTransactionFeeInfo));
        clickText(p, "Pay Now");
        // ONLINE_PAYMENTS_STATUS is not set yet, so Pay Now only shows this alert.
        assertEquals("Online Payments Not Available", ((TextView) alert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        // Once the status is set, the change reaches the open screen after idle.
        db("KPS_School_APP/Fee_Management/Fee_Settings/ONLINE_PAYMENTS_STATUS").setValue(true);
        idle();
        clickText(p, "Pay Now");
        confirm();
        Intent checkout = nextStarted(p);
        assertEquals("com.razorpay.CheckoutActivity", checkout.getComponent().getClassName());
        JSONObject options = new JSONObject(checkout.getStringExtra("OPTIONS"));
        // The amount is in hundredths: 2100 plus 2% is 2142, times 100 is 214200.
        assertEquals(214200, options.getInt("amount"));
        assertEquals("9000000002", options.getJSONObject("prefill").getString("contact"));
        // The success callback is called directly with a payment id; the screen then shows its
        // failure text and writes neither a transaction nor a new Fee_Paid.
        p.onPaymentSuccess("pay_test");
        idle();
        assertTrue(text(p, R.id.failDesc).startsWith("Payment failed.. please Try Again"));
        assertNull(value("KPS_School_APP/Fee_Management/Fee_Transactions"));
        assertEquals("4000", value(RECORD + "/Fee_Paid"));
    }

    @Test
    public void offlineFeeScreensSayTheInternetIsNotWorking() throws Exception {
        // Binding port 0 lets the system pick a free port, and closing it leaves nothing listening
        // there; that port is handed over through online.check.port.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("online.check.port", String.valueOf(closed.getLocalPort()));
        start(FeeManagementActivity.class);
        assertEquals("Your Internet connection not working properly.. please try again later", alertMessage());
        admin();
        feeData("'Fee_Paid': '4000'");
        FeePaymentActivity p = payment();
        select(p.spinnerPaymentMethod, 1);
        clickText(p, "Pay Now");
        assertEquals("Your Internet connection not working properly.. please try again later", alertMessage());
        // The offline alert comes before any write, so no transaction exists.
        assertNull(value("KPS_School_APP/Fee_Management/Fee_Transactions"));
    }

    @Test
    public void transactionIsShownAndItsReceiptPrinted() throws Exception {
        data("{'default': {'KPS_School_APP': {'Fee_Management': {'Fee_Transactions': {'" + SESSION + "': {"
                + transaction("1765950000000", ymd(0), "Asha Verma", "2100.0", "Manual", "success") + ", "
                + transaction("1765950000009", ymd(0), "Asha Verma", "500", "Online", "success") + "}}}}}}");
        TransactionDetailsActivity t = start(TransactionDetailsActivity.class, "transactionId", "1765950000000");
        assertEquals("2100.0", text(t, R.id.txtAmount));
        // Manual mode shows the method, Cash, and hides the payment id row.
        assertEquals("Cash", text(t, R.id.txtPaymentMethod));
        assertEquals(View.GONE, t.findViewById(R.id.layoutPaymentId).getVisibility());
        clickText(t, "Print Receipt");
        // The receipt is named Receipt_ plus school roll number and transaction id, and must
        // exceed 1000 bytes to count as written.
        File pdf = new File(com.selmelor.Pdf.FileUtils.getAppPath(t) + "Receipt_501_1765950000000.pdf");
        assertTrue(pdf.length() > 1000);
        // The viewer intent is read from the application's shadow rather than the activity's.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(pdf), open.getData());

        // An Online entry swaps the rows: payment id shown, method row hidden.
        t = start(TransactionDetailsActivity.class, "transactionId", "1765950000009");
        assertEquals("pay_7", text(t, R.id.txtPaymentId));
        assertEquals(View.GONE, t.findViewById(R.id.layoutPaymentMethod).getVisibility());
    }

    @Test
    public void historyFiltersByDaySearchesAndOpensATransaction() throws Exception {
        admin();
        // The second entry falls on another day of this month, 01 or 02, whichever today is not;
        // the third is in the year 2000.
        data("{'default': {'KPS_School_APP': {'Fee_Management': {'Fee_Transactions': {'" + SESSION + "': {"
                + transaction("1765950000000", ymd(0), "Asha Verma", "2100.0", "Manual", "success") + ", "
                + transaction("1765950000001", ymd(0).substring(0, 8) + (ymd(0).endsWith("01") ? "02" : "01"), "Bela Rao", "300", "Manual", "success") + ", "
                + transaction("1765950000002", "2000-01-02", "Chitra", "700", "Manual", "success") + "}}}}}}");
        FeeHistoryActivity h = start(FeeHistoryActivity.class);
        RecyclerView rv = list(h, R.id.feeHistoryRecyclerView);
        // The opening view lists two entries and leaves out the year-2000 one.
        assertEquals(2, rv.getAdapter().getItemCount());
        // Position 0 narrows the list to today, so only Asha is shown.
        select(h.spinnerSelectDate, 0);
        rv = list(h, R.id.feeHistoryRecyclerView);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Asha Verma", rowText(rv, 0, R.id.txtName));

        // Position 3 opens a date picker; month index 0 is January, so the pick shows 02-01-2000
        // and lists Chitra.
        select(h.spinnerSelectDate, 3);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2000, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("02-01-2000", text(h, R.id.selectedDate));
        rv = list(h, R.id.feeHistoryRecyclerView);
        assertEquals("Chitra", rowText(rv, 0, R.id.txtName));

        // Searching for Bel finds one row, and clicking it opens that transaction by its id.
        search(h).setQuery("Bel", false);
        idle();
        rv = list(h, R.id.feeHistoryRecyclerView);
        assertEquals(1, rv.getAdapter().getItemCount());
        row(rv, 0).performClick();
        Intent open = nextStarted(h);
        assertEquals("com.selmelor.TransactionDetailsActivity", open.getComponent().getClassName());
        assertEquals("1765950000001", open.getStringExtra("transactionId"));
    }

    @Test
    public void feeDetailsKeepTheirStudentAndGiveTheirListenersBack() throws Exception {
        admin();
        feeData("'Fee_Paid': '4000'");
        put("KPS_School_APP/Fee_Management/Fee_Transactions/" + SESSION, "{" + transaction("1765950000000", ymd(0), "Asha Verma", "4000", "Manual", "success")
                + ", " + transaction("1765950000001", ymd(0), "Asha Verma", "99", "Manual", "success") + "}");
        // With paymentStatus removed from the 99 entry, the history list shows only the 4000 one.
        db("KPS_School_APP/Fee_Management/Fee_Transactions/" + SESSION + "/1765950000001/paymentStatus").removeValue();
        put("KPS_School_APP/Students_Info", "{'S2': {'name': 'Bela', 'combineClass': '05R', 'studentId': 'S2', 'busStopId': 'B1'}}");
        // listeners() is read before, while open and after closing, so that coming back adds none
        // and closing gives all of them back.
        int before = listeners();
        FeeDetailsActivity d = start(FeeDetailsActivity.class, "studentId", "S1");
        list(d, R.id.myRecycleView);
        assertEquals(1, list(d, R.id.feeHistoryRecyclerView).getAdapter().getItemCount());
        int open = listeners();
        comeBack(d);
        comeBack(d);
        // Coming back twice still shows 13 rows, not a doubled list.
        assertEquals(13, list(d, R.id.myRecycleView).getAdapter().getItemCount());
        list(d, R.id.feeHistoryRecyclerView);
        assertEquals(open, listeners());

        // Opening S2 on top must not change the first screen's student: returning to it still
        // shows Asha Verma.
        FeeDetailsActivity other = start(FeeDetailsActivity.class, "studentId", "S2");
        comeBack(d);
        assertEquals("Asha Verma", text(d, R.id.txtName));
        assertEquals("30-04-" + START_YEAR, value("KPS_School_APP/Students_Info/S1/serviceValidity"));
        // S2 has a bus stop but nothing paid, so its validity is the session start date.
        assertEquals(FeeDetailsActivity.getSessionStartDate(), value("KPS_School_APP/Students_Info/S2/serviceValidity"));
        close(payment());
        close(other);
        close(d);
        assertEquals(before, listeners());

        start(FeeDetailsActivity.class);
        // a device on Wi-Fi without a mobile radio
        ShadowConnectivityManager network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        // No mobile network but a connected Wi-Fi network; the details and payment screens then
        // show no connection alert.
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        start(FeeDetailsActivity.class, "studentId", "S1");
        payment();
        assertNull(alert());
    }

    @Test
    public void feeRowsSurviveAMissingPercentAndANewTransaction() throws Exception {
        admin();
        feeData("'x': 0");
        db("KPS_School_APP/Fee_Management/Students_Fee_Record/S1/Discount_Details/discountPercent").removeValue();
        FeeDetailsActivity d = start(FeeDetailsActivity.class, "studentId", "S1");
        assertNull(alert());
        // Without a discount percent tuition stays 1000: 12 × 1300 + 2000 + 500 = 18100.
        assertEquals("\u20b9 18100.0", text(d, R.id.txtTotalFee));
        assertEquals(13, list(d, R.id.myRecycleView).getAdapter().getItemCount());
        // An admin_failed transaction arriving while the screen is open leaves the 13 rows as they
        // were.
        put("KPS_School_APP/Fee_Management/Fee_Transactions/" + SESSION, "{" + transaction("1765950000000", ymd(0), "Asha Verma", "99", "Manual", "admin_failed") + "}");
        assertEquals(13, list(d, R.id.myRecycleView).getAdapter().getItemCount());
    }

    @Test
    public void aPaymentIsRecordedBesideAnEarlierRecordWithoutStatus() throws Exception {
        admin();
        feeData("'x': 0");
        String earlier = "KPS_School_APP/Fee_Management/Fee_Transactions/" + SESSION;
        put(earlier, "{" + transaction("1765950000000", ymd(0), "Asha Verma", "99", "Manual", "success") + "}");
        // The earlier 99 entry loses its status and is not counted, so Fee_Paid ends at 2100
        // rather than 2199.
        db(earlier + "/1765950000000/paymentStatus").removeValue();
        FeePaymentActivity p = payment();
        select(p.spinnerPaymentMethod, 1);
        clickText(p, "Pay Now");
        confirm("1234");
        assertEquals("2100.0", value(RECORD + "/Fee_Paid"));
        // The new entry is stored beside the earlier one, with status success.
        assertEquals("success", value(earlier + "/" + nextStarted(p).getStringExtra("transactionId") + "/paymentStatus"));
    }
}
