package com.selmelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.razorpay.Checkout;
import com.razorpay.RazorpayClient;
import com.razorpay.RazorpayException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionActivity extends Activity {

    private static final String TAG =SubscriptionRazorpayActivity.class.getSimpleName();
    /**
     * Starts true and is then overwritten from Admin_Control. Both payment paths go ahead only
     * when it is non-null and true, so a missing database value blocks payment.
     */
    private Boolean Online_Payment_Status = true;
    /**
     * Cleared by payNow just before a payment screen may open, and set again in onResume. While it
     * is true, onPause and onStop finish the activity.
     */
    private boolean finishActivity = true;
    /**
     * Whole-rupee amount as an integer string, set by startPayment or startPaymentForInstamojoWeb.
     * It stays "N/A" until one of them runs. onPaymentSuccess parses it with Integer.parseInt and
     * also stores it in the account and transaction nodes.
     */
    private String paidAmount = "N/A";
    /**
     * Price per student per month. It is loaded from Account_Details, replaced by the chosen
     * plan's price in processedSubscriptionPayment, and written back on success. In increase-limit
     * mode it is the rate for the extra seats.
     */
    private String  currentPlanRate = "N/A";
    /**
     * Current expiry in the dd-MM-yyyy form of simpleDateFormat, read from Account_Details.
     * Renewals count from this date, and extra seats are priced for the days left until it.
     */
    String Plan_Validity;
    /**
     * Text of the student-count field. It is stored only after it parses to a number above zero;
     * payNow treats null as "nothing added yet".
     */
    private String addedStudents;

    /**
     * Plan prices stay strings until getPayableAmount parses them. If a price does not parse, the
     * computed amount is 0.
     */
    String oneMonthPlanTitle, oneMonthPlanName, oneMonthPlanPrice;
    String threeMonthPlanTitle, threeMonthPlanName, threeMonthPlanPrice;
    String sixMonthPlanTitle, sixMonthPlanName, sixMonthPlanPrice;
    String oneYearPlanTitle, oneYearPlanName, oneYearPlanPrice;
    String subscriptionInfo, planDetails;
    String failedReason;
    /**
     * Stays null until Account_Details loads. processedSubscriptionPayment treats null the same as
     * false and starts the new plan from today.
     */
    Boolean isLicenceValid;
    /**
     * Both stay null until Admin_Control loads. Every use checks for null first, so no tax line
     * and no discount panel are shown before then.
     */
    private Boolean EnableTax, DiscountStatus;
    /**
     * Percentage used by getPayableTax, so 18 adds 18% of the price.
     */
    private int TaxRate;
    RadioButton oneMonthPlan, threeMonthPlan, sixMonthPlan, oneYearPlan;
    TextView subscription_text, purchasedItem, user, dateAndTime, paymentId, failDesc;
    DisplayMetrics dm;
    /**
     * Set once at creation and used as the child key of the transaction node. The pending record
     * and the success record of one visit therefore land on the same node.
     */
    public String currentDateTimeString;
    ProgressBar progressDialog;
    LinearLayout layoutSelectedPlan;
    FirebaseAuth firebaseAuth;
    FirebaseDatabase masterDatabase;
    SimpleDateFormat simpleDateFormat;
    Calendar calendar;
    String currentPlan, expiry_date, userEmail, userPhone, userName, pay_Response, purchase_date;
    DatabaseReference pay_transactionRef, accountDetails_ref;
    /**
     * payForStudents is the seat count billed in plan mode: it starts at the stored limit and is
     * replaced when the user saves a new count. newStudentsLimit is set only by the increase-limit
     * flow and written on success.
     */
    private int payForStudents, currentStudentsLimit, newStudentsLimit;
    /**
     * Number of child entries under Students_Info. It is 0 until that read returns, or if the node
     * is missing.
     */
    private long totalStudents;
    RadioGroup rg;
    /**
     * Stays "N/A" unless the intent carries the extra. Every branch compares it only with
     * "increaseLimit".
     */
    private String useIn = "N/A";
    private String TaxInfo;
    private String RAZORPAY_API_KEY_ID, RAZORPAY_API_KEY_SECRET;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only an extra equal to "increaseLimit" selects the seat-increase layout; with no extra
        // the plan layout is used. Each init method wires click handlers for the views of its own
        // layout.
        if (getIntent().getStringExtra("useIn") != null) {
            useIn = getIntent().getStringExtra("useIn");
            if (useIn.equals("increaseLimit")) {
                setContentView(R.layout.activity_subscription_increase_limit);
                initIncreaseLimitLayout();
            }
        } else {
            setContentView(R.layout.activity_subscription);
            initSubscriptionLayout();
        }

        // Sizes the window to 80% of the display in each direction, so a 1080 by 1920 screen gives
        // an 864 by 1536 window. The success and failure views later widen it to the full size.
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        getWindow().setLayout((int) (width * .8), (int) (height * .8));

        // Loads the checkout library ahead of time, before any payment screen opens.
        Checkout.preload(getApplicationContext());

        currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
        calendar = Calendar.getInstance();
        // Same pattern as Plan_Validity in the database. All parsing and formatting of dates in
        // this class goes through this one instance, so the formats must agree.
        simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        // Today as dd-MM-yyyy. It is the start date for days-left pricing and is saved as the
        // purchase date on success.
        purchase_date = simpleDateFormat.format(calendar.getTime());
        progressDialog = findViewById(R.id.sub_progressbar);
        // Stays visible until the plan list arrives and is hidden in that listener.
        progressDialog.setVisibility(View.VISIBLE);
        subscription_text = findViewById(R.id.subscription_text);

        //  *******  Firebase Authentication  ********
        firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Email comes from the signed-in account, but phone and name are placeholders here.
        // getUserInfoDialog collects real values for the payment only.
        if (firebaseUser != null) {
            userEmail = firebaseUser.getEmail();
            userPhone = "";
            userName = "N/A";
        }

        //  ********  Total Students  ********
        FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Students_Info").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // One-time read that counts the direct children of Students_Info. The total
                // appears in the header and drives the under-payment warning in the save handler;
                // onResume repeats the count without updating the text.
                if (dataSnapshot.exists()) {
                    try {
                        totalStudents = dataSnapshot.getChildrenCount();
                        ((TextView) findViewById(R.id.txtTotalStudents)).setText("Total Students: " + totalStudents);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        //  ****** Get Tax and Discount status and Online payment status from database ****
        masterDatabase = AnalyticsApplication.MASTER_DATABASE;
        // Continuous listener, so a change to these admin values while the screen is open takes
        // effect for the next selection or payment.
        masterDatabase.getReference("School_Alert").child("Admin_Control")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        if (dataSnapshot.exists()) {
                            try {
                                // The reads run in order inside one try. If one of them throws,
                                // the fields after it keep their earlier values.
                                Online_Payment_Status = dataSnapshot.child("Online_Payment_Status").getValue(Boolean.class);
                                EnableTax = dataSnapshot.child("EnableTax").getValue(Boolean.class);
                                TaxRate = dataSnapshot.child("TaxRate").getValue(int.class);
                                TaxInfo = dataSnapshot.child("TaxInfo").getValue(String.class);
                                DiscountStatus = dataSnapshot.child("DiscountStatus").getValue(Boolean.class);
                                RAZORPAY_API_KEY_ID = dataSnapshot.child("RAZORPAY_API_KEY_ID").getValue(String.class);
                                RAZORPAY_API_KEY_SECRET = dataSnapshot.child("RAZORPAY_API_KEY_SECRET").getValue(String.class);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });



        //  ****** Pay and Transaction database ******
        pay_transactionRef = masterDatabase.getReference("School_Alert").child("Payment_Transactions")
                .child("KPS_School_APP").child(currentDateTimeString);
        accountDetails_ref = masterDatabase.getReference("School_Alert")
                .child("Schools").child("KPS_School_APP").child("Account_Details");
        // Continuous listener on the account node. Its values feed renewal dates, seat pricing and
        // the limit shown on screen.
        accountDetails_ref.addValueEventListener(new ValueEventListener() {
            @SuppressLint("NewApi")
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        String get_current_plan = dataSnapshot.child("Current_Plan").getValue(String.class);
                        Plan_Validity = dataSnapshot.child("Plan_Validity").getValue(String.class);
                        isLicenceValid = dataSnapshot.child("isLicenceValid").getValue(Boolean.class);
                        // Read as int. In increase mode it is the base that added seats are
                        // counted on top of.
                        currentStudentsLimit = dataSnapshot.child("Students_Limit").getValue(int.class);
                        currentPlanRate = dataSnapshot.child("Current_Plan_Rate").getValue(String.class);

                        if (useIn.equals("increaseLimit")) {
                            ((TextView) findViewById(R.id.txtCurrentLimit)).setText("Current Students Limit: " + currentStudentsLimit);

                        }

                        // In plan mode the billed count starts at the existing limit, so a renewal
                        // is priced for the same seats unless the user saves a different count.
                        if (!useIn.equals("increaseLimit")) {
                            ((TextView) findViewById(R.id.txtAddedStudents)).setText("" + currentStudentsLimit);
                            ((TextView) findViewById(R.id.txtNewLimit)).setText("" + currentStudentsLimit);
                            payForStudents = currentStudentsLimit;

                            // With a valid licence the edit button is hidden, so a renewal while
                            // the plan is still valid keeps the current seat count.
                            if (isLicenceValid) {
                                ((ImageView) findViewById(R.id.imgEditLimit)).setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        //  ********  Subscription Plans data *********
        masterDatabase.getReference("School_Alert")
                .child("Subscription_Plans").child("Basic_Plan").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each plan node supplies a title, a display name and a price. The price is used
                // as a rate per student per month, because getPayableAmount multiplies it by the
                // seat count and the number of months.
                oneMonthPlanTitle = dataSnapshot.child("One_Month_Plan").child("Plan_Title").getValue(String.class);
                oneMonthPlanName = dataSnapshot.child("One_Month_Plan").child("Plan_Name").getValue(String.class);
                oneMonthPlanPrice = dataSnapshot.child("One_Month_Plan").child("Plan_Price").getValue(String.class);

                threeMonthPlanTitle = dataSnapshot.child("Three_Month_Plan").child("Plan_Title").getValue(String.class);
                threeMonthPlanName = dataSnapshot.child("Three_Month_Plan").child("Plan_Name").getValue(String.class);
                threeMonthPlanPrice = dataSnapshot.child("Three_Month_Plan").child("Plan_Price").getValue(String.class);

                sixMonthPlanTitle = dataSnapshot.child("Six_Month_Plan").child("Plan_Title").getValue(String.class);
                sixMonthPlanName = dataSnapshot.child("Six_Month_Plan").child("Plan_Name").getValue(String.class);
                sixMonthPlanPrice = dataSnapshot.child("Six_Month_Plan").child("Plan_Price").getValue(String.class);

                oneYearPlanTitle = dataSnapshot.child("One_Year_Plan").child("Plan_Title").getValue(String.class);
                oneYearPlanName = dataSnapshot.child("One_Year_Plan").child("Plan_Name").getValue(String.class);
                oneYearPlanPrice = dataSnapshot.child("One_Year_Plan").child("Plan_Price").getValue(String.class);

                subscriptionInfo = dataSnapshot.child("Plan_info").getValue(String.class);
                planDetails = dataSnapshot.child("Plan_Details").getValue(String.class);

                // The radio button fields are assigned further down in onCreate. Database
                // callbacks are delivered after onCreate returns, so they are set by the time this
                // runs.
                oneMonthPlan.setText(oneMonthPlanName);
                threeMonthPlan.setText(threeMonthPlanName);
                sixMonthPlan.setText(sixMonthPlanName);
                oneYearPlan.setText(oneYearPlanName);
                subscription_text.setText(subscriptionInfo);
                // Hidden only here, so if the plan list never loads the progress bar keeps
                // spinning.
                progressDialog.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        rg = findViewById(R.id.planRadioGroup);
        layoutSelectedPlan = findViewById(R.id.layoutSelectedPlan);
        final TextView selectedPlan = findViewById(R.id.selectedPlan);
        final TextView txtTaxInfo = findViewById(R.id.txtTaxInfo);
        final TextView txtTotalStudents = findViewById(R.id.txtTotalStudents);
        final TextView show_plan_details = findViewById(R.id.show_plan_details);
        final LinearLayout layoutEditLimit = findViewById(R.id.layoutEditLimit);

        oneMonthPlan = findViewById(R.id.oneMonthPlan);
        threeMonthPlan = findViewById(R.id.threeMonthPlan);
        sixMonthPlan = findViewById(R.id.sixMonthPlan);
        oneYearPlan = findViewById(R.id.oneYearPlan);

        // Each selection recomputes the price from the current payForStudents, so a change to the
        // seat count needs a fresh selection to update the shown price.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // While the count editor is open the saved count may be stale. The selection is
                // refused, and the button just checked is cleared.
                if (layoutEditLimit.getVisibility() != View.VISIBLE) {
                    switch (checkedId) {
                        case R.id.oneMonthPlan:
                            // A one-month price "10" with 50 seats gives getPayableAmount 10 × 50
                            // × 1 = 500.0, shown as "Price: ₹ 500.0".
                            selectedPlan.setText(String.format("Selected Plan:\n%s\nValidity: 1 Month\nPrice: ₹ %s",oneMonthPlanTitle,getPayableAmount(oneMonthPlanPrice, payForStudents, 1)));
                            layoutSelectedPlan.setVisibility(View.VISIBLE);
                            txtTotalStudents.setText("Total Students: " + totalStudents);
                            // Builds the tax note from the rate and the admin text, so TaxRate 18
                            // shows "+ 18" followed by TaxInfo.
                            if (EnableTax != null && EnableTax) {
                                txtTaxInfo.setText("+ " + TaxRate + TaxInfo);
                                txtTaxInfo.setVisibility(View.VISIBLE);
                            }
                            if (DiscountStatus != null && DiscountStatus) {
                                // For one month the panel is hidden (GONE), but its text is still
                                // filled, and the discount works out to 0%.
                                setDiscountText(View.GONE, oneMonthPlanPrice, payForStudents, 1, oneMonthPlanPrice);
                            }
                            break;

                        case R.id.threeMonthPlan:
                            selectedPlan.setText(String.format("Selected Plan:\n%s\nValidity: 3 Months\nPrice: ₹ %s",threeMonthPlanTitle,getPayableAmount(threeMonthPlanPrice, payForStudents, 3)));
                            layoutSelectedPlan.setVisibility(View.VISIBLE);
                            txtTotalStudents.setText("Total Students: " + totalStudents);
                            if (EnableTax != null && EnableTax) {
                                txtTaxInfo.setText("+ " + TaxRate + TaxInfo);
                                txtTaxInfo.setVisibility(View.VISIBLE);
                            }
                            if (DiscountStatus != null && DiscountStatus) {
                                // The struck-out price is the one-month rate for three months, and
                                // the shown saving is measured against the three-month plan's
                                // rate.
                                setDiscountText(View.VISIBLE, oneMonthPlanPrice, payForStudents, 3, threeMonthPlanPrice);
                            }
                            break;

                        case R.id.sixMonthPlan:
                            selectedPlan.setText(String.format("Selected Plan:\n%s\nValidity: 6 Months\nPrice: ₹ %s",sixMonthPlanTitle,getPayableAmount(sixMonthPlanPrice, payForStudents, 6)));
                            layoutSelectedPlan.setVisibility(View.VISIBLE);
                            txtTotalStudents.setText("Total Students: " + totalStudents);
                            if (EnableTax != null && EnableTax) {
                                txtTaxInfo.setText("+ " + TaxRate + TaxInfo);
                                txtTaxInfo.setVisibility(View.VISIBLE);
                            }
                            if (DiscountStatus != null && DiscountStatus) {
                                setDiscountText(View.VISIBLE, oneMonthPlanPrice, payForStudents, 6, sixMonthPlanPrice);
                            }
                            break;

                        case R.id.oneYearPlan:
                            selectedPlan.setText(String.format("Selected Plan:\n%s\nValidity: 1 Year\nPrice: ₹ %s",oneYearPlanTitle,getPayableAmount(oneYearPlanPrice, payForStudents, 12)));
                            layoutSelectedPlan.setVisibility(View.VISIBLE);
                            txtTotalStudents.setText("Total Students: " + totalStudents);
                            if (EnableTax != null && EnableTax) {
                                txtTaxInfo.setText("+ " + TaxRate + TaxInfo);
                                txtTaxInfo.setVisibility(View.VISIBLE);
                            }
                            if (DiscountStatus != null && DiscountStatus) {
                                setDiscountText(View.VISIBLE, oneMonthPlanPrice, payForStudents, 12, oneYearPlanPrice);
                            }
                            break;
                    }
                } else {
                    Toast.makeText(SubscriptionActivity.this,"Save added students first",Toast.LENGTH_SHORT).show();
                    ((RadioButton) findViewById(rg.getCheckedRadioButtonId())).setChecked(false);
                }
            }
        });
    }

    /**
     * Wires the seat-increase layout: the add button validates the entered count, shows the new
     * limit and prices the extra seats for the days left on the plan; the edit button reopens the
     * entry field.
     */
    public void initIncreaseLimitLayout() {
        final EditText editAddStudents = findViewById(R.id.editAddStudents);
        final ImageView imgAddLimit = findViewById(R.id.imgAddLimit);
        final TextView txtAddedStudents = findViewById(R.id.txtAddedStudents);
        final ImageView imgEditLimit = findViewById(R.id.imgEditLimit);
        final TextView txtNewLimit = findViewById(R.id.txtNewLimit);
        final LinearLayout layoutEditLimit = findViewById(R.id.layoutEditLimit);
        final LinearLayout layoutShowLimit = findViewById(R.id.layoutShowLimit);

        final TextView txtCurrentLimit = findViewById(R.id.txtCurrentLimit);
        final TextView selectedPlan = findViewById(R.id.selectedPlan);
        final TextView txtTaxInfo = findViewById(R.id.txtTaxInfo);
        final TextView txtTotalStudents = findViewById(R.id.txtTotalStudents);
        final TextView show_plan_details = findViewById(R.id.show_plan_details);

        imgAddLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field shows a toast and changes nothing, and a count of 0 is refused
                // just below.
                if (!editAddStudents.getText().toString().isEmpty()) {
                    addedStudents = editAddStudents.getText().toString();
                    if (Integer.parseInt(addedStudents) > 0) {
                        layoutEditLimit.setVisibility(View.INVISIBLE);
                        layoutShowLimit.setVisibility(View.VISIBLE);
                        txtAddedStudents.setText(addedStudents);
                        // Adding 20 to a current limit of 100 shows 120. The limit actually
                        // written on success is computed again in processedIncreaseLimitPayment.
                        int newLimit = currentStudentsLimit + Integer.parseInt(addedStudents);
                        txtNewLimit.setText("" + newLimit);

                        // Price comes from the stored monthly rate, the added count and the days
                        // from today to Plan_Validity. A rate "30" with 10 seats and 20 days left
                        // gives 30 / 30 × 10 × 20 = 200.0.
                        selectedPlan.setText(String.format("Increase Limit:\n%s\n%s\nValidity: Current Plan\nPrice: ₹ %s", 
                                "Added Students: " + addedStudents,
                                "Rs."+currentPlanRate+"/Student/Month",
                                getPayableAmountForDays(currentPlanRate, Long.parseLong(addedStudents), getDurationDays(purchase_date, Plan_Validity))));
                        selectedPlan.setVisibility(View.VISIBLE);
                        if (EnableTax != null && EnableTax) {
                            txtTaxInfo.setText("+ " + TaxRate + TaxInfo);
                            txtTaxInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(SubscriptionActivity.this, "You can not add 0 students", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SubscriptionActivity.this, "Add no. of students first", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Reopens the editor for a new count. addedStudents keeps its last accepted value until
        // the add button is pressed again.
        imgEditLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutEditLimit.setVisibility(View.VISIBLE);
                layoutShowLimit.setVisibility(View.INVISIBLE);
                txtAddedStudents.setText(editAddStudents.getText().toString());
            }
        });

    }

    /**
     * Wires the plan layout's seat editor. Saving a count sets payForStudents, and editing clears
     * the chosen plan so the price has to be recomputed.
     */
    public void initSubscriptionLayout() {
        final EditText editAddStudents = findViewById(R.id.editAddStudents);
        final ImageView imgSaveLimit = findViewById(R.id.imgSaveLimit);
        final TextView txtPayForStudents = findViewById(R.id.txtAddedStudents);
        final ImageView imgEditLimit = findViewById(R.id.imgEditLimit);
        final TextView txtNewLimit = findViewById(R.id.txtNewLimit);
        final LinearLayout layoutEditLimit = findViewById(R.id.layoutEditLimit);
        final LinearLayout layoutShowLimit = findViewById(R.id.layoutShowLimit);

        final TextView selectedPlan = findViewById(R.id.selectedPlan);
        final TextView txtTaxInfo = findViewById(R.id.txtTaxInfo);
        final TextView txtTotalStudents = findViewById(R.id.txtTotalStudents);
        final TextView show_plan_details = findViewById(R.id.show_plan_details);

        imgSaveLimit.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                if (!editAddStudents.getText().toString().isEmpty()) {
                    addedStudents = editAddStudents.getText().toString();
                    if (Integer.parseInt(addedStudents) > 0) {
                        layoutEditLimit.setVisibility(View.INVISIBLE);
                        layoutShowLimit.setVisibility(View.VISIBLE);
                        txtPayForStudents.setText(addedStudents);
                        txtNewLimit.setText("" + addedStudents);

                        // Billing fewer seats than the student count is allowed, but it is
                        // flagged: with 120 students, saving 100 turns the limit red and opens a
                        // warning dialog.
                        if (Integer.parseInt(addedStudents) < totalStudents) {
                            txtNewLimit.setTextColor(getColor(android.R.color.holo_red_dark));
                            txtNewLimit.setBackground(getDrawable(R.drawable.red_rectangle_bg));
                            AnalyticsApplication.showDialogBox(SubscriptionActivity.this, "Warning..!!", "You have added to pay less than total students. " +
                                    "It will exceed students limit so service will be degraded." +
                                    " If it is by mistake then correct it");
                        } else {
                            txtNewLimit.setTextColor(getColor(android.R.color.black));
                            txtNewLimit.setBackground(getDrawable(R.drawable.black_rectangle_bg));
                        }
                        // Set last, after the checks and display updates. The next plan selection
                        // and payNow price with this value.
                        payForStudents = Integer.parseInt(addedStudents);

                    } else {
                        Toast.makeText(SubscriptionActivity.this, "You can not add 0 students", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SubscriptionActivity.this, "Add no. of students first", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Reopening the editor clears the chosen plan and hides its price, because that price was
        // computed for the old count.
        imgEditLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutEditLimit.setVisibility(View.VISIBLE);
                layoutShowLimit.setVisibility(View.INVISIBLE);
                editAddStudents.setText(txtPayForStudents.getText());
                // An id of -1 means no button is checked, and findViewById would then return null.
                if (rg.getCheckedRadioButtonId() != -1) {
                    ((RadioButton) findViewById(rg.getCheckedRadioButtonId())).setChecked(false);
                }
                layoutSelectedPlan.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Switches to the receipt layout and writes the success record for this visit's transaction
     * node. The content of the record depends on the mode; the whole body sits in one try, so a
     * failure part-way stops the remaining writes.
     */
    public void onSuccessView(String paymentId) {
        try {
            // After this call every findViewById looks in the receipt layout; the earlier layout's
            // views are no longer on screen.
            setContentView(R.layout.activity_subscription_success);

            dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            getWindow().setLayout(width, height);

            user = findViewById(R.id.user);
            purchasedItem = findViewById(R.id.purchaseItem);
            dateAndTime = findViewById(R.id.dateTime);
            this.paymentId = findViewById(R.id.payId);
            // Increase mode records the unchanged validity and the added seats. Each setValue is a
            // separate write to its own child.
            if (useIn.equals("increaseLimit")) {
                pay_transactionRef.child("status").setValue("Success");
                pay_transactionRef.child("paymentId").setValue(paymentId);
                pay_transactionRef.child("paidAmount").setValue(paidAmount);
                pay_transactionRef.child("purchasedPlan").setValue(currentPlan);
                pay_transactionRef.child("planValidity").setValue(Plan_Validity);
                // Written as the entered string, while plan mode writes an int.
                pay_transactionRef.child("paidForStudents").setValue(addedStudents);
                pay_transactionRef.child("time").setValue(System.currentTimeMillis());
                pay_transactionRef.child("email").setValue(userEmail);
                pay_transactionRef.child("phone").setValue(userPhone);
                pay_transactionRef.child("name").setValue(userName);
                pay_transactionRef.child("schoolRefId").setValue("KPS_School_APP");
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    pay_transactionRef.child("userId").setValue(FirebaseAuth.getInstance().getCurrentUser().getUid());
                }
                purchasedItem.setText("Purchased Plan:  " + currentPlan);
                dateAndTime.setText("Time:  " + currentDateTimeString);
                user.setText("User:  " + userEmail);
                this.paymentId.setText("Order Id:  N/A" +
                        "\n\nPayment Id:  " + paymentId + "\n\nValidity:  Current Plan");

            } else {
                // Plan mode records the new expiry computed in processedSubscriptionPayment and
                // the billed seat count.
                pay_transactionRef.child("status").setValue("Success");
                pay_transactionRef.child("paymentId").setValue(paymentId);
                pay_transactionRef.child("paidAmount").setValue(paidAmount);
                pay_transactionRef.child("purchasedPlan").setValue(currentPlan);
                pay_transactionRef.child("planValidity").setValue(expiry_date);
                pay_transactionRef.child("paidForStudents").setValue(payForStudents);
                pay_transactionRef.child("time").setValue(System.currentTimeMillis());
                pay_transactionRef.child("email").setValue(userEmail);
                pay_transactionRef.child("phone").setValue(userPhone);
                pay_transactionRef.child("name").setValue(userName);
                pay_transactionRef.child("schoolRefId").setValue("KPS_School_APP");
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    pay_transactionRef.child("userId").setValue(FirebaseAuth.getInstance().getCurrentUser().getUid());
                }
                purchasedItem.setText("Purchased Plan:  " + currentPlan);
                dateAndTime.setText("Time:  " + currentDateTimeString);
                user.setText("User:  " + userEmail);
                this.paymentId.setText("Order Id:  N/A" +
                        "\n\nPayment Id:  " + paymentId + "\n\nNew Validity:  " + expiry_date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the content with the failure layout at full window size and shows the reason stored
     * by onPaymentError.
     */
    public void onFailureView() {
        setContentView(R.layout.activity_subscription_failure);

        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        getWindow().setLayout(width, height);

        failDesc = findViewById(R.id.failDesc);
        failDesc.setText("Payment failed.. please Try Again" + "\n\nFailed Reason:  " + failedReason);
    }

    /**
     * Click handler for the pay button. It clears finishActivity first, so the pause caused by
     * opening the payment screen does not finish this activity.
     */
    public void payNow(View v) {
        finishActivity = false;
        // Reads the intent extra again instead of useIn. Any extra other than "increaseLimit" does
        // nothing here.
        if (getIntent().getStringExtra("useIn") != null) {
            if (getIntent().getStringExtra("useIn").equals("increaseLimit")) {
                // Null until the add button has accepted a count. Integer.parseInt cannot fail
                // here because only parseable text is ever stored.
                if (addedStudents != null) {
                    processedIncreaseLimitPayment(String.valueOf(currentPlanRate), Integer.parseInt(addedStudents), Plan_Validity);
                } else {
                    Toast.makeText(this, "Add students first", Toast.LENGTH_SHORT).show();
                }
            }
        } else {

            processedSubscriptionPayment();
        }

    }

    /**
     * Validates network, login, selected plan, saved seat count and payment status, then sets
     * currentPlan, currentPlanRate and expiry_date and opens the details dialog with the computed
     * amount.
     */
    public void processedSubscriptionPayment() {

        final Context context = getApplicationContext();
        // start from today on each payNow, so the plan days are not added twice
        calendar = Calendar.getInstance();
        // A null or false licence keeps today as the start, so an expired plan restarts from the
        // purchase date.
        if (isLicenceValid != null) {
            if (isLicenceValid) {
                //  ******* reset calendar if plan is valid ********
                try {
                    if (Plan_Validity != null) {
                        // With 10 days left on the current plan, a one-month purchase sets the new
                        // expiry to the old expiry plus 30 days, 40 days from today.
                        calendar.setTime(simpleDateFormat.parse(Plan_Validity)); // calculate expire date according to current plan date
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // Checks Wi-Fi and mobile networks. Payment continues only if this finds a connected
        // network; otherwise the retry dialog below is shown.
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWiFi = activeNetwork != null;
        NetworkInfo activeNetwork1 = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isMobile = activeNetwork1 != null;

        boolean isConnected = isWiFi & isMobile;
        if (isConnected) {
            isWiFi = activeNetwork.isConnected();
            isMobile = activeNetwork1.isConnected();

            isConnected = isWiFi | isMobile;
        }

        if (isConnected) {
            // Without a signed-in user nothing is charged or written.
            if (firebaseAuth.getCurrentUser() == null) {
                Toast.makeText(SubscriptionActivity.this, "Please Login first then continue to Purchase", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                int selectedId = rg.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) findViewById(selectedId);
                if (radioButton != null) {
                    LinearLayout layoutEditLimit = findViewById(R.id.layoutEditLimit);
                    // The editor being open means the typed count has not been saved into
                    // payForStudents, so a payment now would bill the old count.
                    if (layoutEditLimit.getVisibility() == View.VISIBLE) {
                        Toast.makeText(getApplicationContext(), "Save added students first.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (Online_Payment_Status != null && Online_Payment_Status) {
                        Toast.makeText(getApplicationContext(), "Do not REFRESH or press BACK button during payment..!", Toast.LENGTH_LONG).show();
                        Toast.makeText(getApplicationContext(), "100% Secure Pay", Toast.LENGTH_LONG).show();

                        // Each branch adds the plan's days to the start date (30, 90, 180 or 365)
                        // and multiplies the monthly rate by 1, 3, 6 or 12 months for the amount.
                        if (selectedId == R.id.oneMonthPlan) {
                            currentPlan = oneMonthPlanName;
                            calendar.add(Calendar.DATE, 30); // Add 30 days to current calendar
                            expiry_date = simpleDateFormat.format(calendar.getTime());
                            Log.i("PAY", "buyer name:" + userName + ", Email: " + userEmail +
                                    ", Phone: " + userPhone + ", Plan Name: " + oneMonthPlanName + ", PlanPrice: " +
                                    oneMonthPlanPrice + ", Purchase Date: " + purchase_date + ", Expiry Date: " + expiry_date);
                            // The dialog does not block, so the assignments after this call run
                            // before the user answers it; the fields are final by the time payment
                            // starts.
                            getUserInfoDialog(userEmail, userPhone, getPayableAmount(oneMonthPlanPrice, payForStudents, 1), oneMonthPlanName, userName);
                            currentPlanRate = oneMonthPlanPrice;
                        } else if (selectedId == R.id.threeMonthPlan) {
                            currentPlan = oneMonthPlanName;
                            calendar.add(Calendar.DATE, 90); // Add 90 days to current calendar
                            expiry_date = simpleDateFormat.format(calendar.getTime());
                            getUserInfoDialog(userEmail, userPhone, getPayableAmount(threeMonthPlanPrice, payForStudents, 3), threeMonthPlanName, userName);
                            Log.i("PAY", "buyer name:" + userName);
                            // The selected plan's name is the value later saved as Current_Plan.
                            currentPlan = threeMonthPlanName;
                            currentPlanRate = threeMonthPlanPrice;
                        } else if (selectedId == R.id.sixMonthPlan) {
                            currentPlan = oneMonthPlanName;
                            calendar.add(Calendar.DATE, 180); // Add 180 days to current calendar
                            expiry_date = simpleDateFormat.format(calendar.getTime());
                            getUserInfoDialog(userEmail, userPhone, getPayableAmount(sixMonthPlanPrice, payForStudents, 6), sixMonthPlanName, userName);
                            Log.i("PAY", "buyer name:" + userName);
                            currentPlan = sixMonthPlanName;
                            currentPlanRate = sixMonthPlanPrice;
                        } else if (selectedId == R.id.oneYearPlan) {
                            currentPlan = oneMonthPlanName;
                            calendar.add(Calendar.DATE, 365); // Add 365 days to current calendar
                            expiry_date = simpleDateFormat.format(calendar.getTime());
                            getUserInfoDialog(userEmail, userPhone, getPayableAmount(oneYearPlanPrice, payForStudents, 12), oneYearPlanName, userName);
                            Log.i("PAY", "buyer name:" + userName);
                            currentPlan = oneYearPlanName;
                            currentPlanRate = oneYearPlanPrice;
                        }
                    } else {
                        Toast.makeText(context, "Online Payment is not available.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(SubscriptionActivity.this,"Select a plan first",Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Retry calls recreate, which rebuilds the activity and runs onCreate again; Go Back
            // closes the screen.
            Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
            new AlertDialog.Builder(SubscriptionActivity.this).setTitle("No Internet Connection")
                    .setCancelable(false)
                    .setMessage("Please check your mobile data connection and try again.")

                    .setPositiveButton("ReTry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            recreate();

                        }
                    })
                    .setNegativeButton("GO Back", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Prices extra seats for the days left on the current plan. It enforces the saved count, a
     * minimum of 5 seats, enabled payments and at least one remaining day, and sets
     * newStudentsLimit before opening the details dialog.
     */
    public void processedIncreaseLimitPayment(String planRate, int students, String planValidity) {

        final Context context = getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWiFi = activeNetwork != null;
        NetworkInfo activeNetwork1 = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isMobile = activeNetwork1 != null;

        boolean isConnected = isWiFi & isMobile;
        if (isConnected) {
            isWiFi = activeNetwork.isConnected();
            isMobile = activeNetwork1.isConnected();

            isConnected = isWiFi | isMobile;
        }

        if (isConnected) {
            if (firebaseAuth.getCurrentUser() == null) {
                Toast.makeText(SubscriptionActivity.this, "Please Login first then continue to Purchase", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                int selectedId = rg.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) findViewById(selectedId);


                LinearLayout layoutEditLimit = findViewById(R.id.layoutEditLimit);
                // An open editor means the count passed in may not match what the user typed.
                if (layoutEditLimit.getVisibility() == View.VISIBLE) {
                    Toast.makeText(SubscriptionActivity.this, "Save added students first", Toast.LENGTH_LONG).show();
                    return;
                }


                // Fewer than 5 added seats is refused, so 4 shows the toast and 5 goes ahead.
                int minAddStudents = 5;
                if (students < minAddStudents) {
                    Toast.makeText(this, "Add atleast " + minAddStudents + " students to increase limit", Toast.LENGTH_LONG).show();
                    return;
                }
                if (Online_Payment_Status != null && Online_Payment_Status) {
                    Toast.makeText(getApplicationContext(), "Do not tap outside processing box or cancel here..you can cancel payment in next screen", Toast.LENGTH_LONG).show();
                    Toast.makeText(getApplicationContext(), "Do not REFRESH or press BACK button during payment..!", Toast.LENGTH_LONG).show();
                    Toast.makeText(getApplicationContext(), "100% Secure Pay", Toast.LENGTH_LONG).show();
                    Log.i("PAY", "buyer name:" + userName + ", Email: " + userEmail +
                            ", Phone: " + userPhone + ", Plan Name: " + oneMonthPlanName + ", PlanPrice: " +
                            planRate + ", Purchase Date: " + purchase_date + ", Expiry Date: " + expiry_date);

                    // Days from today to the plan's expiry. An expiry 20 days away gives 20.0.
                    double duration = getDurationDays(purchase_date, planValidity);
                    // Zero or fewer days means the plan ends today or has ended, and also covers
                    // an unparseable date, which getDurationDays turns into 0.
                    if (duration > 0) {
                        // Computed here and written only by onPaymentSuccess, so the stored limit
                        // changes only after a successful payment.
                        newStudentsLimit = currentStudentsLimit + students;
                        currentPlan = "SABP-LIMIT_IN" + students;
                        // The amount is the monthly rate turned into a daily rate and multiplied
                        // by seats and days, and the label built above is used as the purchase
                        // purpose.
                        getUserInfoDialog(userEmail, userPhone, getPayableAmountForDays(planRate, students, duration), currentPlan, userName);

                    } else {
                        Toast.makeText(this, "Can not increase limit because your plan is expiring soon", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, "Online Payment is not available.", Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
            new AlertDialog.Builder(SubscriptionActivity.this).setTitle("No Internet Connection")
                    .setCancelable(false)
                    .setMessage("Please check your mobile data connection and try again.")

                    .setPositiveButton("ReTry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            recreate();

                        }
                    })
                    .setNegativeButton("GO Back", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }

    private double getDurationMonths(String pur_date, String exp_date) {
        long diff = 0;
        try {
            Date d1 = simpleDateFormat.parse(pur_date);
            Date d2 = simpleDateFormat.parse(exp_date);
            diff = d2.getTime() - d1.getTime();
            diff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return (diff / 30);
    }

    /**
     * Parses both dates with the dd-MM-yyyy format and converts the millisecond gap to whole days,
     * dropping any partial day. An expiry 45 days after the purchase date gives 45.0, an earlier
     * expiry gives a negative number, and a ParseException gives 0.
     */
    private double getDurationDays(String pur_date, String exp_date) {
        long diff = 0;
        try {
            Date d1 = simpleDateFormat.parse(pur_date);
            Date d2 = simpleDateFormat.parse(exp_date);
            diff = d2.getTime() - d1.getTime();
            diff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return diff;
    }

    /**
     * Click handler that closes the screen.
     */
    public void close(View v) {
        finish();
    }

    /**
     * Click handler on the failure screen. It closes this screen and starts
     * SubscriptionRazorpayActivity in the same mode.
     */
    public void tryAgain(View view) {
        finish();
        if (useIn.equals("increaseLimit")) {
            startActivity(new Intent(SubscriptionActivity.this, SubscriptionRazorpayActivity.class).putExtra("useIn", "increaseLimit"));
        } else {
            startActivity(new Intent(SubscriptionActivity.this, SubscriptionRazorpayActivity.class));
        }

    }

    /**
     * Multiplies the price string, the seat count and the number of months, then rounds to two
     * decimals. "10" for 50 seats over 3 months gives "1500.0", and a price that fails to parse
     * gives "0.0".
     */
    private String getPayableAmount(String planPrice, long students, double duration) {
        double amount = 0;
        try {
            amount = Double.parseDouble(planPrice) * ((double) students) * duration;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return String.valueOf(getRoundoffTwoDecimal(amount));
    }

    /**
     * Treats the price as a 30-day monthly rate and charges it per day. "30" for 10 seats over 20
     * days gives 30 / 30 × 10 × 20 = "200.0".
     */
    private String getPayableAmountForDays(String planPrice, long students, double duration) {
        double amount = 0;
        try {
            amount = Double.parseDouble(planPrice) / 30 * ((double) students) * duration;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return String.valueOf(getRoundoffTwoDecimal(amount));
    }

    /**
     * Fills the discount panel: the struck-through price at the one-month rate and the percentage
     * saved by the chosen plan's rate for the same seats and months.
     */
    private void setDiscountText(int visible, String defaultPlanPrice, long students, double duration, String available) {
        LinearLayout layoutDiscount = findViewById(R.id.layoutDiscount);
        layoutDiscount.setVisibility(visible);
        TextView txtDiscount = findViewById(R.id.txtDiscount);
        TextView txtDiscountPercent = findViewById(R.id.txtDiscountPercent);
        txtDiscount.setText("₹ " + getPayableAmount(defaultPlanPrice, students, duration));
        txtDiscount.setPaintFlags(txtDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // Both prices are truncated to whole rupees before the percentage is taken.
        int defaultPrice = (int) Double.parseDouble(getPayableAmount(defaultPlanPrice, students, duration));
        int availablePrice = (int) Double.parseDouble(getPayableAmount(available, students, duration));
        // Integer arithmetic drops the fraction. A one-month rate "10" against a three-month rate
        // "9", for 50 seats over 3 months, gives 1500 and 1350, and (150 × 100) / 1500 = 10, shown
        // as "(10% off)".
        int discount = (defaultPrice - availablePrice) * 100 / defaultPrice;
        txtDiscountPercent.setText("(" + discount + "% off)");
    }

    /**
     * Rounds to two decimals through a scaled long. 1456.7808 becomes 145678.08, rounds to 145678,
     * and gives 1456.78. Math.round rounds halves up.
     */
    private double getRoundoffTwoDecimal(double num) {
        long factor = (long) Math.pow(10, 2);
        num = num * factor;
        long tmp = Math.round(num);
        return (double) tmp / factor;
    }

    /**
     * Tax as a percentage of the amount, rounded to two decimals, so 18 on 1000 gives 180.0.
     */
    private double getPayableTax(double amount, double tax) {
        double pay_tax = 0;
        pay_tax = tax / 100 * amount;
        return getRoundoffTwoDecimal(pay_tax);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the payment screen lands here, which arms finishActivity again.
        finishActivity = true;

        // Rebuilds the references from the same currentDateTimeString, so they point at the same
        // nodes as before.
        pay_transactionRef = masterDatabase.getReference("School_Alert").child("Payment_Transactions")
                .child("KPS_School_APP").child(currentDateTimeString);
        accountDetails_ref = masterDatabase.getReference("School_Alert")
                .child("Schools").child("KPS_School_APP").child("Account_Details");

        //  ********  Total Students  ********
        FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Students_Info").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        totalStudents = dataSnapshot.getChildrenCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause while finishActivity is true, such as leaving the app, finishes the screen.
        // Leaving for the payment screen does not, because payNow cleared the flag.
        if (finishActivity) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (finishActivity) {
            finish();
        }
    }


    /**
     * Opens the checkout library's own payment sheet with an amount that includes tax when tax is
     * on. It also sets paidAmount, which onPaymentSuccess later uses for capture and bookkeeping.
     */
    public void startPayment(String email, String phone, String price, String planName, String name) {
        // Amount is passed in currency subunits (paise for INR)
        final Activity activity = this;
        Checkout checkout = new Checkout();

        // The key id is loaded from Admin_Control. Before that listener fires it is null, and no
        // key is set here.
        if (RAZORPAY_API_KEY_ID != null) {
            checkout.setKeyID(RAZORPAY_API_KEY_ID);
        }

        try {

            JSONObject options = new JSONObject();
            options.put("name", "Example Studios");
            options.put("description", "Plan: " + planName);
            options.put("image", "https://images.example/logo_square.jpg");
            options.put("currency", "INR");
            // The cast applies before the multiplication, so only whole rupees are charged. A
            // price "1234.56" with 18% tax gives 1234.56 + 222.22 = 1456.78, which becomes 1456
            // and then 145600.
            if (EnableTax != null && EnableTax) {
                double payPrice = Double.parseDouble(price) + getPayableTax(Double.parseDouble(price), TaxRate);
                options.put("amount", (int) getRoundoffTwoDecimal(payPrice) * 100);
                paidAmount = String.valueOf((int) getRoundoffTwoDecimal(payPrice));
            } else {
                options.put("amount", (int) getRoundoffTwoDecimal(Double.parseDouble(price)) * 100);
                paidAmount = String.valueOf((int) getRoundoffTwoDecimal(Double.parseDouble(price)));
            }

            JSONObject preFill = new JSONObject();
            preFill.put("email", email);
            preFill.put("contact", phone);

            options.put("prefill", preFill);

            // Opening the sheet pauses this activity, and finishActivity must already be false so
            // the activity survives.
            checkout.open(activity, options);
        } catch (Exception e) {
            Toast.makeText(activity, "Error in payment: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Adds tax when enabled, truncates to whole rupees, and starts InstamojoWebviewPayActivity
     * with the buyer details and amount. It then records the attempt as pending.
     */
    public void startPaymentForInstamojoWeb(String email, String phone, String price, String planName, String name) {
        String amount = price;
        if (EnableTax != null && EnableTax) {
            double payPrice = Double.parseDouble(price) + getPayableTax(Double.parseDouble(price), TaxRate);
            // Price "1000" with tax 18 gives 1180.0, sent as "1180". Without tax, "999.9" becomes
            // "999".
            amount = String.valueOf((int) getRoundoffTwoDecimal(payPrice));
            paidAmount = String.valueOf((int) getRoundoffTwoDecimal(payPrice));
        } else {
            amount = String.valueOf((int) getRoundoffTwoDecimal(Double.parseDouble(price)));
            paidAmount = String.valueOf((int) getRoundoffTwoDecimal(Double.parseDouble(amount)));
        }

        Intent intent = new Intent(SubscriptionActivity.this, InstamojoWebviewPayActivity.class);
        intent.putExtra("name", name).putExtra("phone", phone).putExtra("email", email)
                .putExtra("purpose", planName).putExtra("amount", amount);

        startActivity(intent);
        // startActivity only queues the new screen, so the pending record is written before it
        // appears.
        registerTransaction(name, phone, planName, amount);
        paidAmount = amount;
    }

    /**
     * Writes a pending record to this visit's transaction node. onSuccessView later overwrites the
     * same children with the final status and payment id.
     */
    private void registerTransaction(String name, String phone, String planName, String amount) {
        try {
            // Status "0" and payment id "not_available" mark the attempt as started but not
            // confirmed.
            pay_transactionRef.child("status").setValue("0");
            pay_transactionRef.child("paymentId").setValue("not_available");
            pay_transactionRef.child("paidAmount").setValue(amount);
            pay_transactionRef.child("purchasedPlan").setValue(planName);
            pay_transactionRef.child("planValidity").setValue(expiry_date);
            // Records the student count read from Students_Info as paidForStudents.
            pay_transactionRef.child("paidForStudents").setValue(totalStudents);
            pay_transactionRef.child("time").setValue(System.currentTimeMillis());
            pay_transactionRef.child("email").setValue(userEmail);
            pay_transactionRef.child("phone").setValue(phone);
            pay_transactionRef.child("name").setValue(name);

            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                pay_transactionRef.child("userId").setValue(FirebaseAuth.getInstance().getCurrentUser().getUid());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a modal dialog asking for name and phone. It returns at once, and Save then calls
     * startPaymentForInstamojoWeb with the entered values and the passed email, amount and
     * purpose.
     */
    public void getUserInfoDialog(final String email, final String phone, final String amount, final String purpose, final String name) {
        final Context context = this;
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(30, 20, 30, 20);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 30);

        final EditText editUserName = new EditText(this);
        editUserName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        editUserName.setMaxLines(1);
        editUserName.setPadding(20, 20, 20, 20);
        editUserName.setLayoutParams(layoutParams);
        editUserName.setHint("Enter Name");


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editUserName.setBackground(getDrawable(R.drawable.edit_bg_black));
        }

        final EditText editMemberNum = new EditText(this);
        editMemberNum.setInputType(InputType.TYPE_CLASS_NUMBER);
        editMemberNum.setMaxLines(1);
        editMemberNum.setPadding(20, 20, 20, 20);
        editMemberNum.setHint("Enter Phone");
        // Caps the phone at 10 characters, and Save accepts exactly 10.
        editMemberNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editMemberNum.setBackground(getDrawable(R.drawable.edit_bg_black));
        }

        ll.addView(editUserName);
        ll.addView(editMemberNum);

        alert.setMessage("Please enter your name and mobile number for payment");
        alert.setTitle("Confirm User Details");
        alert.setCancelable(false);

        // Each setView replaces the previous view, so only the layout holding both fields is
        // shown.
        alert.setView(editUserName);
        alert.setView(editMemberNum);
        alert.setView(ll);

        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = editUserName.getText().toString().trim();
                String phone = editMemberNum.getText().toString().trim();

                // Save closes the dialog even when a check fails, so after the toast the user must
                // tap pay again.
                if (name.isEmpty()) {
                    Toast.makeText(context, "Name is Empty.. Try Again", Toast.LENGTH_LONG).show();
                    return;
                } else if (phone.length() != 10) {
                    Toast.makeText(context, "Invalid Mobile No... Try Again", Toast.LENGTH_LONG).show();
                    return;
                }
                // The entered name and phone go only to the payment; the userName and userPhone
                // fields keep the values set in onCreate.
                startPaymentForInstamojoWeb(email, phone, amount, purpose, name);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
    }


    /**
     * Payment-success callback with the payment id; no code in this class calls it. It captures
     * the amount, updates the account node for the current mode and shows the receipt.
     */
    @SuppressWarnings("unused")
    public void onPaymentSuccess(String razorpayPaymentID) {

        // ***********  RAZORPAY CLIENT CODE **********
        try {
            // Builds a client from the key id and secret read from Admin_Control, and captures the
            // payment for paidAmount converted to paise. A RazorpayException or JSONException is
            // only printed, and the account update below still runs.
            RazorpayClient razorpay = new RazorpayClient(RAZORPAY_API_KEY_ID, RAZORPAY_API_KEY_SECRET);

            JSONObject options = new JSONObject();
            // paidAmount must be an integer string here; "1180" becomes 118000.
            options.put("amount", (Integer.parseInt(paidAmount)*100));
            options.put("currency", "INR");

            razorpay.Payments.capture(razorpayPaymentID,options);
        } catch (RazorpayException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // ***********  END RAZORPAY CLIENT CODE **********

        try {
            Toast.makeText(this, "Payment Successful", Toast.LENGTH_SHORT).show();
            try {
                // Increase mode changes only the seat limit and the last-payment fields and leaves
                // the plan and expiry untouched.
                if (useIn.equals("increaseLimit")) {
                    pay_Response = razorpayPaymentID;
                    accountDetails_ref.child("Last_Paid_Amount").setValue(paidAmount);
                    accountDetails_ref.child("Last_Paid_ForStudents").setValue(addedStudents);
                    accountDetails_ref.child("Students_Limit").setValue(newStudentsLimit);
                    pay_transactionRef.child("paymentResponse").setValue(pay_Response);
                    onSuccessView(razorpayPaymentID);
                } else {
                    pay_Response = razorpayPaymentID;
                    // Plan mode writes the whole plan: valid licence, name, monthly rate, amount,
                    // new expiry, purchase date and a seat limit equal to the billed count.
                    accountDetails_ref.child("isLicenceValid").setValue(true);
                    accountDetails_ref.child("Current_Plan").setValue(currentPlan);
                    accountDetails_ref.child("Current_Plan_Rate").setValue(currentPlanRate);
                    accountDetails_ref.child("Current_Plan_Payment").setValue(paidAmount);
                    accountDetails_ref.child("Plan_Validity").setValue(expiry_date);
                    accountDetails_ref.child("Plan_Purchase_Date").setValue(purchase_date);
                    accountDetails_ref.child("Last_Paid_Amount").setValue(paidAmount);
                    accountDetails_ref.child("Last_Paid_ForStudents").setValue(payForStudents);
                    accountDetails_ref.child("Students_Limit").setValue(payForStudents);
                    pay_transactionRef.child("paymentResponse").setValue(pay_Response);
                    onSuccessView(razorpayPaymentID);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in onPaymentSuccess", e);
        }
    }


    /**
     * Payment-failure callback with a code and a description; no code in this class calls it. It
     * stores the description and switches to the failure view.
     */
    @SuppressWarnings("unused")
    public void onPaymentError(int code, String response) {
        try {
            Toast.makeText(this, "Payment failed: " + code + " " + response, Toast.LENGTH_SHORT).show();
            failedReason = response;
            Toast.makeText(getApplicationContext(), "Failed: " + response, Toast.LENGTH_LONG).show();
            onFailureView();
        } catch (Exception e) {
            Log.e(TAG, "Exception in onPaymentError", e);
        }
    }

    public void planDetails(View v) {

    }


}
