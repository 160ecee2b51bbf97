/*
 * Tests for the school's account screen and the two subscription screens. Each test seeds the
 * master database with plans, payment controls and the account, and seeds the default database
 * with three students. They check the prices shown, the checkout request, and what gets written
 * under `Account_Details` or `Payment_Transactions`. `set` edits master data while a screen is
 * open, to show that screens follow live changes. `inDays` builds the dates the app is expected to
 * store. Dates are relative to today, so expectations are computed the same way.
 */
package com.selmelor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The school's account, the two subscription screens and the Instamojo pay screen; no payment completes here. */
public class SubscriptionTest extends AppTest {

    /**
     * Per-student monthly prices: 12 for one month, 10 for three, 9 for six, 8 for a year.
     */
    static final String PLANS = "'Subscription_Plans': {'Basic_Plan': {'Plan_info': 'Pay per student',"
            + " 'One_Month_Plan': {'Plan_Title': 'Basic monthly', 'Plan_Name': 'SABP-1M', 'Plan_Price': '12'},"
            + " 'Three_Month_Plan': {'Plan_Title': 'Basic quarterly', 'Plan_Name': 'SABP-3M', 'Plan_Price': '10'},"
            + " 'Six_Month_Plan': {'Plan_Title': 'Basic half year', 'Plan_Name': 'SABP-6M', 'Plan_Price': '9'},"
            + " 'One_Year_Plan': {'Plan_Title': 'Basic yearly', 'Plan_Name': 'SABP-1Y', 'Plan_Price': '8'}}}";

    /** The master data: plans, payment controls and the school's account; three students in the school. */
    static void school(String method, boolean online, boolean valid, String validity) throws Exception {
        // `method` picks the payment screen, `online` gates paying, `valid` and `validity` set the
        // licence state. The limit is 10 students while three are enrolled, and tax is 18%.
        data("{'selmelor-master': {'School_Alert': {" + PLANS + ", 'Admin_Control': {'CurrentPaymentMethod': '" + method + "',"
                + " 'Online_Payment_Status': " + online + ", 'EnableTax': true, 'TaxRate': 18, 'TaxInfo': '% GST', 'DiscountStatus': true,"
                + " 'RAZORPAY_API_KEY_ID': 'rzp_test_placeholder'},"
                + " 'Schools': {'KPS_School_APP': {'Account_Details': {'Current_Plan': 'SABP-1M', 'Current_Plan_Rate': '12',"
                + " 'Plan_Validity': '" + validity + "', 'Students_Limit': 10, 'isLicenceValid': " + valid + "}}}}},"
                + " 'default': {'KPS_School_APP': {'Students_Info': {'s1': {'name': 'A'}, 's2': {'name': 'B'}, 's3': {'name': 'C'}}}}}");
    }

    /**
     * Today plus `days` in dd-MM-yyyy, the format of `Plan_Validity`. `Calendar` rolls the month
     * and year, so inDays(90) can land in another year. `days` may be 0.
     */
    static String inDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(c.getTime());
    }

    static Object master(String path) {
        return value(AnalyticsApplication.MASTER_DATABASE.getReference("School_Alert/" + path));
    }

    /**
     * Idles after writing so open screens receive the change before the next assertion.
     */
    static void set(String path, Object value) {
        AnalyticsApplication.MASTER_DATABASE.getReference("School_Alert/" + path).setValue(value);
        idle();
    }

    static Object details(String key) {
        return master("Schools/KPS_School_APP/Account_Details/" + key);
    }

    /**
     * With a valid licence the account shows Active, offers an extension and the limit increase.
     * `RAZORPAY` opens the razorpay screen.
     */
    @Test
    public void accountShowsThePlanAndOpensTheScreenOfThePaymentMethod() throws Exception {
        school("RAZORPAY", true, true, "31-12-2030");
        AccountActivity account = start(AccountActivity.class);
        assertEquals("Current Plan: SABP-1M\nValidity: 31-12-2030\nStudents Limit: 10", text(account, R.id.account_details));
        assertEquals("Active", text(account, R.id.txtLicenceStatus));
        assertEquals("Extend Validity", text(account, R.id.btnPurchaseNow));
        assertEquals(View.VISIBLE, account.findViewById(R.id.btnIncreaseLimit).getVisibility());
        click(account, R.id.btnPurchaseNow);
        assertEquals(SubscriptionRazorpayActivity.class.getName(), nextStarted(account).getComponent().getClassName());
        click(account, R.id.btnIncreaseLimit);
        Intent increase = nextStarted(account);
        assertEquals(SubscriptionRazorpayActivity.class.getName(), increase.getComponent().getClassName());
        assertEquals("increaseLimit", increase.getStringExtra("useIn"));

        set("Admin_Control/CurrentPaymentMethod", "INSTAMOJOWEB");
        set("Schools/KPS_School_APP/Account_Details/isLicenceValid", false);
        // Both changes made just above show up without restarting: the licence reads Expired, the
        // button becomes a renewal, the increase is hidden, and the button opens the other payment
        // screen.
        assertEquals("Expired", text(account, R.id.txtLicenceStatus));
        assertEquals("Renew Licence", text(account, R.id.btnPurchaseNow));
        assertEquals(View.GONE, account.findViewById(R.id.btnIncreaseLimit).getVisibility());
        click(account, R.id.btnPurchaseNow);
        assertEquals(SubscriptionActivity.class.getName(), nextStarted(account).getComponent().getClassName());
        click(account, R.id.textWebsite);
        assertEquals(Intent.ACTION_VIEW, nextStarted(account).getAction());
    }

    @Test
    public void accountGivesBackItsListenersWhenClosed() throws Exception {
        school("RAZORPAY", true, true, "31-12-2030");
        int before = listeners();
        close(start(AccountActivity.class));
        assertEquals(before, listeners());
    }

    @Test
    public void razorpayPricesAPlanOpensTheCheckoutAndOnlyThePaymentMarksTheLicenceValid() throws Exception {
        signIn("admin@school.test");
        school("RAZORPAY", true, false, "01-01-2020");
        SubscriptionRazorpayActivity screen = start(SubscriptionRazorpayActivity.class);
        assertEquals("Total Students: 3", text(screen, R.id.txtTotalStudents));
        assertEquals("SABP-3M", text(screen, R.id.threeMonthPlan));
        assertEquals("10", text(screen, R.id.txtNewLimit));
        click(screen, R.id.threeMonthPlan);
        // 10 students × 10 per month × 3 months = 300.
        assertEquals("Selected Plan:\nBasic quarterly\nValidity: 3 Months\nPrice: ₹ 300.0", text(screen, R.id.selectedPlan));
        assertEquals("+ 18% GST", text(screen, R.id.txtTaxInfo));
        // The struck price uses the one-month rate: 10 × 12 × 3 = 360. (360 − 300) / 360 is about
        // 16.7%, shown as 16.
        assertEquals("₹ 360.0", text(screen, R.id.txtDiscount));
        assertEquals("(16% off)", text(screen, R.id.txtDiscountPercent));

        clickText(screen, "Pay Now");
        clickText(screen, "Pay Now");
        Intent checkout = nextStarted(screen);
        assertEquals("com.razorpay.CheckoutActivity", checkout.getComponent().getClassName());
        // 300 plus 18% tax is 354, carried in the checkout options as 35400.
        assertTrue(checkout.getStringExtra("OPTIONS").contains("\"amount\":35400"));
        assertNull(master("Payment_Transactions"));
        assertEquals(false, details("isLicenceValid"));

        screen.onPaymentSuccess("pay_local_1");
        idle();
        // `outside` is expected to record a call to the payment API host first.
        assertEquals("api.razorpay.com", outside.get(0).getHost());
        assertEquals(true, details("isLicenceValid"));
        // The old validity had already passed, so three months are counted from today as 90 days.
        assertEquals(inDays(90), details("Plan_Validity"));
        assertEquals("SABP-3M", details("Current_Plan"));
        assertEquals("354", details("Current_Plan_Payment"));
        assertEquals(10L, details("Students_Limit"));
        assertTrue(text(screen, R.id.payId).endsWith("New Validity:  " + inDays(90)));
    }

    @Test
    public void razorpayChecksTheUserThePlanTheStudentsAndTheConnectionBeforePaying() throws Exception {
        school("RAZORPAY", true, false, "01-01-2020");
        SubscriptionRazorpayActivity screen = start(SubscriptionRazorpayActivity.class);
        clickText(screen, "Pay Now");
        assertEquals("Please Login first then continue to Purchase", toast());
        signIn("admin@school.test");
        clickText(screen, "Pay Now");
        assertEquals("Select a plan first", toast());
        click(screen, R.id.imgEditLimit);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutEditLimit).getVisibility());
        click(screen, R.id.oneMonthPlan);
        assertEquals("Save added students first", toast());
        type(screen, R.id.editAddStudents, "0");
        click(screen, R.id.imgSaveLimit);
        assertEquals("You can not add 0 students", toast());
        type(screen, R.id.editAddStudents, "2");
        click(screen, R.id.imgSaveLimit);
        // Two is below the three enrolled students. The alert warns, but the limit of 2 is still
        // applied.
        assertTrue(alertMessage().startsWith("You have added to pay less than total students."));
        assertEquals("2", text(screen, R.id.txtNewLimit));
        click(screen, R.id.oneYearPlan);
        // 2 students × 8 × 12 months = 192.
        assertTrue(text(screen, R.id.selectedPlan).endsWith("Validity: 1 Year\nPrice: ₹ 192.0"));

        set("Admin_Control/Online_Payment_Status", false);
        clickText(screen, "Pay Now");
        assertEquals("Online Payment is not available.", toast());
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        clickText(screen, "Pay Now");
        assertEquals("Please check your mobile data connection and try again.", alertMessage());
        // Declining the no-network alert closes the screen without starting a checkout.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
        assertNull(nextStarted(screen));
        assertNull(master("Payment_Transactions"));
        assertEquals(false, details("isLicenceValid"));
    }

    @Test
    public void aFailedPaymentShowsTheReasonAndTryingAgainExtendsAValidLicenceFromItsExpiry() throws Exception {
        signIn("admin@school.test");
        school("RAZORPAY", true, true, inDays(10));
        SubscriptionRazorpayActivity screen = start(SubscriptionRazorpayActivity.class);
        assertEquals(View.GONE, screen.findViewById(R.id.imgEditLimit).getVisibility());
        click(screen, R.id.oneMonthPlan);
        clickText(screen, "Pay Now");
        screen.onPaymentError(0, "Payment cancelled by user");
        assertEquals("Payment failed.. please Try Again\n\nFailed Reason:  Payment cancelled by user", text(screen, R.id.failDesc));
        assertEquals(inDays(10), details("Plan_Validity"));
        // Discards the checkout intent, so the next read returns the intent started by Try Again.
        nextStarted(screen);
        clickText(screen, "Try Again");
        assertTrue(screen.isFinishing());
        Intent again = nextStarted(screen);
        assertNull(again.getStringExtra("useIn"));

        screen = start(SubscriptionRazorpayActivity.class);
        click(screen, R.id.oneMonthPlan);
        clickText(screen, "Pay Now");
        screen.onPaymentSuccess("pay_local_2");
        idle();
        // 10 days left plus one month is expected to be 40 days from today.
        assertEquals(inDays(40), details("Plan_Validity"));
        assertEquals("SABP-1M", details("Current_Plan"));
        clickText(screen, "Done");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void increasingTheLimitPricesTheAddedStudentsForTheDaysLeft() throws Exception {
        signIn("admin@school.test");
        school("RAZORPAY", true, true, inDays(30));
        SubscriptionRazorpayActivity screen = start(SubscriptionRazorpayActivity.class, "useIn", "increaseLimit");
        assertEquals("Current Students Limit: 10", text(screen, R.id.txtCurrentLimit));
        clickText(screen, "Pay Now");
        assertEquals("Add students first", toast());
        type(screen, R.id.editAddStudents, "3");
        click(screen, R.id.imgAddLimit);
        // 3 × 12 × 1 = 36, and the new limit is 10 + 3 = 13.
        assertEquals("Increase Limit:\nAdded Students: 3\nRs.12/Student/Month\nValidity: Current Plan\nPrice: ₹ 36.0",
                text(screen, R.id.selectedPlan));
        assertEquals("13", text(screen, R.id.txtNewLimit));
        clickText(screen, "Pay Now");
        assertEquals("Add atleast 5 students to increase limit", toast());
        click(screen, R.id.imgEditLimit);
        type(screen, R.id.editAddStudents, "5");
        click(screen, R.id.imgAddLimit);
        set("Schools/KPS_School_APP/Account_Details/Plan_Validity", inDays(0));
        clickText(screen, "Pay Now");
        assertEquals("Can not increase limit because your plan is expiring soon", toast());
        assertNull(nextStarted(screen));

        set("Schools/KPS_School_APP/Account_Details/Plan_Validity", inDays(30));
        clickText(screen, "Pay Now");
        // 5 × 12 = 60, plus 18% is 70.8. The checkout carries 7000 and `Last_Paid_Amount` is
        // stored as 70.
        assertTrue(nextStarted(screen).getStringExtra("OPTIONS").contains("\"amount\":7000"));
        screen.onPaymentSuccess("pay_local_3");
        idle();
        // The limit grows from 10 to 15 and the validity is untouched.
        assertEquals(15L, details("Students_Limit"));
        assertEquals(inDays(30), details("Plan_Validity"));
        assertEquals("70", details("Last_Paid_Amount"));
        assertTrue(text(screen, R.id.payId).endsWith("Validity:  Current Plan"));
    }

    @Test
    public void instamojoAsksNameAndPhoneWritesThePendingTransactionAndOpensThePayScreen() throws Exception {
        signIn("admin@school.test");
        school("INSTAMOJOWEB", true, false, "01-01-2020");
        SubscriptionActivity screen = start(SubscriptionActivity.class);
        assertEquals("SABP-6M", text(screen, R.id.sixMonthPlan));
        click(screen, R.id.sixMonthPlan);
        // 10 students × 9 × 6 months = 540. With 18% tax that is 637.2, passed on as 637.
        assertTrue(text(screen, R.id.selectedPlan).endsWith("Validity: 6 Months\nPrice: ₹ 540.0"));
        clickText(screen, "Pay Now");
        confirm("", "9876543210");
        assertEquals("Name is Empty.. Try Again", toast());
        clickText(screen, "Pay Now");
        confirm("Asha Rao", "98765");
        assertEquals("Invalid Mobile No... Try Again", toast());
        assertNull(nextStarted(screen));
        assertNull(master("Payment_Transactions"));

        clickText(screen, "Pay Now");
        confirm("Asha Rao", "9876543210");
        Intent pay = nextStarted(screen);
        assertEquals(InstamojoWebviewPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("Asha Rao", pay.getStringExtra("name"));
        assertEquals("9876543210", pay.getStringExtra("phone"));
        assertEquals("admin@school.test", pay.getStringExtra("email"));
        assertEquals("SABP-6M", pay.getStringExtra("purpose"));
        assertEquals("637", pay.getStringExtra("amount"));
        // The pending entry sits under a generated key with status "0" and a 180-day validity,
        // while the licence stays invalid.
        Map<?, ?> pending = (Map<?, ?>) ((Map<?, ?>) master("Payment_Transactions/KPS_School_APP")).values().iterator().next();
        assertEquals("0", pending.get("status"));
        assertEquals("637", pending.get("paidAmount"));
        assertEquals("SABP-6M", pending.get("purchasedPlan"));
        assertEquals(inDays(180), pending.get("planValidity"));
        assertEquals("Asha Rao", pending.get("name"));
        assertEquals(false, details("isLicenceValid"));
    }

    @Test
    public void thePayServerIsNotReachedAndTheScreenStaysUnpaid() throws Exception {
        school("INSTAMOJOWEB", true, false, "01-01-2020");
        InstamojoWebviewPayActivity screen = start(InstamojoWebviewPayActivity.class, "name", "Asha Rao", "phone", "9876543210",
                "email", "admin@school.test", "purpose", "SABP-6M", "amount", "637");
        // Idles at most 100 times, waiting for the request that the screen starts in the
        // background.
        for (int i = 0; i < 100 && outside.isEmpty(); i++) {
            idle();
        }
        idle();
        assertEquals("https://payments-host.example/pay.php", outside.get(0).toString());
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            idle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        WebView web = screen.findViewById(R.id.paymentweb);
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(false, details("isLicenceValid"));
    }
}
