/*
 * Runs the paid-subscription screen for a school account in one of two modes chosen by the useIn
 * intent extra: the value increaseLimit raises the student limit of the current plan, and no extra
 * means buying a plan for a chosen number of students. onCreate attaches Firebase listeners that
 * fill shared fields with the enrolled student count, the admin payment and tax switches, the
 * account's plan, limit and validity, and the plan prices, and the UI handlers read those fields
 * to show prices. payNow routes to one of two processing methods. They check connectivity, login
 * and saved input, set the plan, expiry and limit fields, and call startPayment to open Razorpay
 * Checkout. The Razorpay callbacks then write the result to the account node and to this
 * instance's transaction node and swap in a success or failure layout, so the fields they read
 * must be set before checkout opens; finishActivity makes onPause and onStop close the screen
 * except while checkout is in front.
 */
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
import com.razorpay.PaymentResultListener;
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

/**
 * Implements PaymentResultListener so that Razorpay Checkout, opened with this activity in
 * startPayment, reports back through onPaymentSuccess and onPaymentError on this same instance,
 * which still holds the plan, amount and limit fields set before checkout opened.
 */
public class SubscriptionRazorpayActivity extends Activity implements PaymentResultListener
{
    /**
     * Panel holding the chosen plan's price; the radio listener shows it and the subscription
     * layout's edit icon hides it again, so an outdated price is removed when the student count is
     * reopened for editing.
     */
    LinearLayout layoutSelectedPlan;
    /**
     * Plan radio group; its checked id is what processedSubscriptionPayment reads to choose the
     * plan name, the day count and the price.
     */
    RadioGroup rg;
    TextView user,purchasedItem,dateAndTime,paymentId,failDesc,subscription_text;
    /**
     * Spinner made visible in onCreate and hidden only when the plan-prices listener has filled
     * the radio buttons.
     */
    ProgressBar progressDialog;
    /**
     * Locale-formatted open time of this instance; it is both the key of the transaction child in
     * the database and the time printed on the success screen, so every write for one payment
     * attempt lands under the same child.
     */
    public String currentDateTimeString;

    /**
     * Working calendar for the expiry date; processedSubscriptionPayment replaces it with a fresh
     * instance on each call before adding plan days, so repeated pay taps do not stack days.
     */
    Calendar calendar;
    /**
     * purchase_date is today in dd-MM-yyyy, fixed in onCreate; expiry_date is only assigned by
     * processedSubscriptionPayment, so it stays null in increase-limit mode.
     */
    String purchase_date,expiry_date;
    /**
     * The single dd-MM-yyyy formatter both writes expiry dates to the account and parses
     * Plan_Validity back, so stored dates must keep this pattern for renewals and prorating to
     * read them.
     */
    SimpleDateFormat simpleDateFormat;

    FirebaseAuth firebaseAuth;
    /**
     * Name, title and price strings for the four basic plans, filled by the plan listener; prices
     * stay as text and are parsed with Double.parseDouble each time an amount is computed, and a
     * non-numeric price is caught there and priced as 0.
     */
    String oneMonthPlanName,threeMonthPlanName,sixMonthPlanName,oneYearPlanName,
            oneMonthPlanTitle,threeMonthPlanTitle,sixMonthPlanTitle,oneYearPlanTitle,
            oneMonthPlanPrice,threeMonthPlanPrice,sixMonthPlanPrice,oneYearPlanPrice,
            subscriptionInfo,planDetails;

    DisplayMetrics dm;

    //boolean variable to store data to locale variable to access at other function
    Boolean isLicenceValid;
    /**
     * Defaults to true, so payments are allowed until the admin-control listener delivers a value;
     * if that node has no value here the field becomes null, and both processing methods then
     * treat online payment as unavailable.
     */
    private Boolean Online_Payment_Status=true;

    /**
     * Cleared by payNow so that the pause and stop caused by Checkout's own screen do not close
     * this activity; onResume sets it back, so any other departure still finishes it.
     */
    private boolean finishActivity=true;
    /**
     * Count of direct children under the school's student node, loaded in onCreate and again in
     * onResume; it feeds the display, the under-payment warning and registerTransaction.
     */
    private long totalStudents;
    /**
     * currentPlan is the plan label written after a successful payment; Plan_Validity is the
     * stored expiry text in dd-MM-yyyy; failedReason is the text shown by onFailureView.
     */
    String pay_Response,currentPlan,userEmail,userPhone,userName,Plan_Validity,failedReason;

    /**
     * pay_transactionRef points at one transaction child per activity instance, keyed by
     * currentDateTimeString; accountDetails_ref is the school's account node that a successful
     * payment updates.
     */
    DatabaseReference pay_transactionRef,accountDetails_ref;
    /**
     * Shared database instance taken from the application class; the plan, admin, account and
     * transaction paths hang off it, while the student count is read from the default
     * FirebaseDatabase instance.
     */
    FirebaseDatabase masterDatabase;

    RadioButton oneMonthPlan,threeMonthPlan,sixMonthPlan,oneYearPlan;
    /**
     * Key id, key secret, tax text and tax rate are all loaded from the admin-control node;
     * startPayment sets the key id on Checkout only once it has arrived.
     */
    private String RAZORPAY_API_KEY_ID,RAZORPAY_API_KEY_SECRET,TaxInfo;
    private int TaxRate;
    private Boolean EnableTax,DiscountStatus;
    /**
     * currentStudentsLimit is the stored limit; newStudentsLimit is that limit plus the added
     * students, fixed just before an increase-limit checkout; payForStudents is the head count a
     * plan price is multiplied by, defaulting to the current limit.
     */
    private int currentStudentsLimit,newStudentsLimit,payForStudents;
    /**
     * Per-student monthly rate; the "N/A" default cannot be parsed, so an increase-limit price
     * computed before the account data arrives comes out as "0.0".
     */
    private String currentPlanRate="N/A";
    /**
     * useIn defaults to "N/A" so the useIn.equals calls work when no extra was passed; paidAmount
     * holds whole rupees once startPayment has run and is parsed as an int in onPaymentSuccess;
     * addedStudents keeps the last saved count as text.
     */
    private String paidAmount="N/A",addedStudents,useIn="N/A";
    private static final String TAG=SubscriptionRazorpayActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //check which screen to open dynamically
        if(getIntent().getStringExtra("useIn")!=null)
        {
            //check which screen to open dynamically
            useIn=getIntent().getStringExtra("useIn");
            // Only the value increaseLimit picks a layout in this branch; without the extra, the
            // plan subscription layout is used. Each init method must run after its setContentView
            // because it looks up views in that layout.
            if(useIn.equals("increaseLimit"))
            {
                setContentView(R.layout.activity_subscription_increase_limit);
                initIncreaseLimitLayout();
            }
        }
        else
        {
            setContentView(R.layout.activity_subscription);
            initSubscriptionLayout();
        }

        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Shrinks the window to 80% of the screen in each direction, e.g. a 1080 by 2340 display
        // gives 864 by 1872; the success and failure views later restore the full size.
        getWindow().setLayout((int) (width*.8), (int) (height*.8));

        //preload razorpay for fast open
        Checkout.preload(getApplicationContext());

        currentDateTimeString=DateFormat.getDateTimeInstance().format(new Date());
        calendar=Calendar.getInstance();
        simpleDateFormat=new SimpleDateFormat("dd-MM-yyyy",Locale.ENGLISH);
        purchase_date=simpleDateFormat.format(calendar.getTime());//get todays date and store in given format

        progressDialog=findViewById(R.id.sub_progressbar);
        progressDialog.setVisibility(View.VISIBLE);

        subscription_text=findViewById(R.id.subscription_text);

        firebaseAuth = FirebaseAuth.getInstance();
        // Email comes from the signed-in user, while phone and name are fixed placeholders passed
        // to Checkout prefill and written to the transaction. With no signed-in user all three
        // stay null, and both processing methods stop at their login check before any payment
        // starts.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null)
        {
            userEmail=currentUser.getEmail();
            userPhone="";
            userName="N/A";
        }
        //***********end get user name phone and email**********//

        //get total students count
        FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info").addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                if (dataSnapshot.exists())
                {
                    try
                    {
                        // getChildrenCount counts only direct children, so records nested under
                        // one student do not add to the total.
                        totalStudents=dataSnapshot.getChildrenCount();
                        //fill students container
                        TextView txtTotalStudents=findViewById(R.id.txtTotalStudents);
                        txtTotalStudents.setText("Total Students: " +totalStudents);

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });


        //get plans and refference from common master database
        masterDatabase = AnalyticsApplication.MASTER_DATABASE;
        //get admin controls
        masterDatabase.getReference("School_Alert").child("Admin_Control").addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot snapshot)
            {
                if (snapshot.exists())
                {
                    try
                    {
                        // Persistent listener on the admin node: any change there re-runs this
                        // block, so switching payments or tax on or off takes effect on an open
                        // screen without reopening it.
                        Online_Payment_Status=snapshot.child("Online_Payment_Status").getValue(Boolean.class);
                        EnableTax=snapshot.child("EnableTax").getValue(Boolean.class);
                        // TaxRate is unboxed into an int, so a missing value throws here; the
                        // catch then leaves TaxInfo, DiscountStatus and both Razorpay keys at
                        // whatever they held before.
                        TaxRate=snapshot.child("TaxRate").getValue(Integer.class);
                        TaxInfo =snapshot.child("TaxInfo").getValue(String.class);
                        DiscountStatus=snapshot.child("DiscountStatus").getValue(Boolean.class);

                        // The key id is used by startPayment and, together with the key secret, by
                        // the capture request in onPaymentSuccess.
                        RAZORPAY_API_KEY_ID=snapshot.child("RAZORPAY_API_KEY_ID").getValue(String.class);
                        RAZORPAY_API_KEY_SECRET=snapshot.child("RAZORPAY_API_KEY_SECRET").getValue(String.class);

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        //get refferences
        pay_transactionRef = masterDatabase.getReference("School_Alert").child("Payment_Transactions").child("KPS_School_APP").child(currentDateTimeString);
        // Both paths are built from fixed school keys; the transaction path ends in the open time,
        // so payments retried within one instance write to the same child, and tryAgain starts a
        // fresh instance to get a new one.
        accountDetails_ref=masterDatabase.getReference("School_Alert").child("Schools").child("KPS_School_APP").child("Account_Details");

        // Persistent listener, so it also fires again after onPaymentSuccess writes the new plan
        // data into this node.
        accountDetails_ref.addValueEventListener(new ValueEventListener()
        {
            @SuppressLint("NewApi")
            @Override
            public void onDataChange(DataSnapshot snapshot)
            {
                if (snapshot.exists())
                {
                    try
                    {
                        //get licence status & plan validity to calculate new plan validity to start from it's expiry date
                        String currentPlanName=snapshot.child("Current_Plan").getValue(String.class);
                        // Plan_Validity is the expiry text in dd-MM-yyyy;
                        // processedSubscriptionPayment extends a valid plan from it and the
                        // increase-limit price counts the days up to it.
                        Plan_Validity=snapshot.child("Plan_Validity").getValue(String.class);

                        isLicenceValid=snapshot.child("isLicenceValid").getValue(Boolean.class);
                        // Students_Limit is unboxed into an int, so if it is missing the rest of
                        // this block is skipped, including Current_Plan_Rate and the screen
                        // updates below.
                        currentStudentsLimit=snapshot.child("Students_Limit").getValue(Integer.class);
                        currentPlanRate=snapshot.child("Current_Plan_Rate").getValue(String.class);

                        if(useIn.equals("increaseLimit"))
                        {
                            //fill students container
                            TextView txtCurrentLimit=findViewById(R.id.txtCurrentLimit);
                            txtCurrentLimit.setText("Current Students Limit: " +currentStudentsLimit);
                        }

                        //no need for this when opening subscription layout & change screen like increase limit
                        if(!useIn.equals("increaseLimit"))
                        {
                            //fill students container
                            TextView txtAddedStudents=findViewById(R.id.txtAddedStudents);
                            // Pre-fills the paid head count with the current limit, so a renewal
                            // prices the same number of students unless the user saves a different
                            // count.
                            txtAddedStudents.setText(currentStudentsLimit+"");

                            //fill students container
                            TextView txtNewLimit=findViewById(R.id.txtNewLimit);
                            txtNewLimit.setText(currentStudentsLimit+"");

                            // Set without a save click, so a plan can be priced and paid as soon
                            // as this listener has fired.
                            payForStudents=currentStudentsLimit;//default pay for current students limit to make it easy for user

                            //hide the edit option while the licence is valid
                            if (isLicenceValid)
                            {
                                // While the licence is valid the edit icon is removed, so a
                                // renewal in that state is priced at the current limit.
                                ImageView imgEditLimit=findViewById(R.id.imgEditLimit);
                                imgEditLimit.setVisibility(View.GONE);
                            }

                        }


                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError)
            {

            }
        });


        //get plans info from common master database
        masterDatabase.getReference("School_Alert").child("Subscription_Plans").child("Basic_Plan").addValueEventListener(new ValueEventListener()
        {
            // The radio buttons are looked up later in onCreate; this callback runs on the main
            // thread after onCreate has returned, so they are assigned by the time it fires.
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                // Each plan reads three children; a missing child gives null, which leaves the
                // matching field null and its button text empty.
                oneMonthPlanTitle=dataSnapshot.child("One_Month_Plan").child("Plan_Title").getValue(String.class);
                oneMonthPlanName=dataSnapshot.child("One_Month_Plan").child("Plan_Name").getValue(String.class);
                oneMonthPlanPrice=dataSnapshot.child("One_Month_Plan").child("Plan_Price").getValue(String.class);

                threeMonthPlanTitle=dataSnapshot.child("Three_Month_Plan").child("Plan_Title").getValue(String.class);
                threeMonthPlanName=dataSnapshot.child("Three_Month_Plan").child("Plan_Name").getValue(String.class);
                threeMonthPlanPrice=dataSnapshot.child("Three_Month_Plan").child("Plan_Price").getValue(String.class);

                sixMonthPlanTitle=dataSnapshot.child("Six_Month_Plan").child("Plan_Title").getValue(String.class);
                sixMonthPlanName=dataSnapshot.child("Six_Month_Plan").child("Plan_Name").getValue(String.class);
                sixMonthPlanPrice=dataSnapshot.child("Six_Month_Plan").child("Plan_Price").getValue(String.class);

                oneYearPlanTitle=dataSnapshot.child("One_Year_Plan").child("Plan_Title").getValue(String.class);
                oneYearPlanName=dataSnapshot.child("One_Year_Plan").child("Plan_Name").getValue(String.class);
                oneYearPlanPrice=dataSnapshot.child("One_Year_Plan").child("Plan_Price").getValue(String.class);

                subscriptionInfo=dataSnapshot.child("Plan_info").getValue(String.class);
                planDetails=dataSnapshot.child("Plan_Details").getValue(String.class);

                //set plan title to the btn
                oneMonthPlan.setText(oneMonthPlanName);
                threeMonthPlan.setText(threeMonthPlanName);
                sixMonthPlan.setText(sixMonthPlanName);
                oneYearPlan.setText(oneYearPlanName);

                subscription_text.setText(subscriptionInfo);

                // The spinner tracks only this listener; the admin and account listeners may still
                // be pending when it disappears.
                progressDialog.setVisibility(View.INVISIBLE);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // Views shared by the radio listener below; the plan buttons are also kept in fields for
        // the plan listener above.
        rg=findViewById(R.id.planRadioGroup);
        layoutSelectedPlan=findViewById(R.id.layoutSelectedPlan);
        TextView selectedPlan=findViewById(R.id.selectedPlan);
        TextView txtTaxInfo=findViewById(R.id.txtTaxInfo);
        TextView txtTotalStudents=findViewById(R.id.txtTotalStudents);
        TextView show_plan_details=findViewById(R.id.show_plan_details);
        oneMonthPlan=findViewById(R.id.oneMonthPlan);
        threeMonthPlan=findViewById(R.id.threeMonthPlan);
        sixMonthPlan=findViewById(R.id.sixMonthPlan);
        oneYearPlan=findViewById(R.id.oneYearPlan);
        // Captured by the radio listener; it is visible while a student count is being edited and
        // not yet saved.
        LinearLayout layoutEditLimit=findViewById(R.id.layoutEditLimit);

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedRadioButton) {
                // A plan cannot be chosen while the count is open for editing, because prices use
                // payForStudents, which only changes when the count is saved; the just-checked
                // button is unchecked again.
                if(layoutEditLimit.getVisibility()==View.VISIBLE)
                {
                    Toast.makeText(SubscriptionRazorpayActivity.this, "Save added students first", Toast.LENGTH_SHORT).show();
                    RadioButton uncheckedRadioButton = findViewById(rg.getCheckedRadioButtonId());
                    uncheckedRadioButton.setChecked(false);
                }
                else
                {
                    // Every case prices its plan as monthly price × payForStudents × months; e.g.
                    // price "20", 50 students and 3 months give "3000.0". The cases differ only in
                    // title, validity text, month count and the price passed.
                    switch (checkedRadioButton) {
                        case R.id.oneMonthPlan:

                            // Total Students is refreshed on every selection, which also shows a
                            // count reloaded by onResume.
                            selectedPlan.setText(String.format("Selected Plan:\n%s\nValidity: 1 Month\nPrice: ₹ %s", oneMonthPlanTitle, getPayableAmount(oneMonthPlanPrice,payForStudents,1)));
                            layoutSelectedPlan.setVisibility(View.VISIBLE);
                            txtTotalStudents.setText("Total Students: " + totalStudents);

                            //enable tax info
                            if(EnableTax !=null)
                            {
                                if(EnableTax)
                                {
                                    // Shows the rate followed by the admin text, e.g. rate 18
                                    // yields "+ 18" and then TaxInfo; the tax itself is only added
                                    // to the charged amount in startPayment.
                                    txtTaxInfo.setText("+ " + TaxRate + TaxInfo);
                                    txtTaxInfo.setVisibility(View.VISIBLE);
                                }
                            }

                            //enable discount
                            if(DiscountStatus!=null)
                            {
                                // When DiscountStatus is false or missing, setDiscountText is not
                                // called and the discount panel keeps whatever visibility the
                                // previous selection left.
                                if(DiscountStatus)
                                {
                                    // Passing View.GONE hides the discount panel for the one-month
                                    // plan; the struck-through amount and percent are still
                                    // computed but not shown.
                                    setDiscountText(View.GONE,oneMonthPlanPrice,payForStudents,1,oneMonthPlanPrice);
                                }
                            }
                            break;

                        case R.id.threeMonthPlan:

                            selectedPlan.setText(String.format("Selected Plan:\n%s\nValidity: 3 Months\nPrice: ₹ %s", threeMonthPlanTitle, getPayableAmount(threeMonthPlanPrice,payForStudents,3)));
                            layoutSelectedPlan.setVisibility(View.VISIBLE);
                            txtTotalStudents.setText("Total Students: " + totalStudents);

                            //enable tax info
                            if(EnableTax !=null)
                            {
                                if(EnableTax)
                                {
                                    txtTaxInfo.setText("+ " + TaxRate + TaxInfo);
                                    txtTaxInfo.setVisibility(View.VISIBLE);
                                }
                            }

                            //enable discount
                            if(DiscountStatus!=null)
                            {
                                if(DiscountStatus)
                                {
                                    // The reference price is the one-month price over the same
                                    // three months; setDiscountText derives the percent saved from
                                    // the two totals.
                                    setDiscountText(View.VISIBLE,oneMonthPlanPrice,payForStudents,3,threeMonthPlanPrice);
                                }
                            }
                            break;

                        case R.id.sixMonthPlan:

                            selectedPlan.setText(String.format("Selected Plan:\n%s\nValidity: 6 Months\nPrice: ₹ %s", sixMonthPlanTitle, getPayableAmount(sixMonthPlanPrice,payForStudents,6)));
                            layoutSelectedPlan.setVisibility(View.VISIBLE);
                            txtTotalStudents.setText("Total Students: " + totalStudents);

                            //enable tax info
                            if(EnableTax !=null)
                            {
                                if(EnableTax)
                                {
                                    txtTaxInfo.setText("+ " + TaxRate + TaxInfo);
                                    txtTaxInfo.setVisibility(View.VISIBLE);
                                }
                            }

                            //enable discount
                            if(DiscountStatus!=null)
                            {
                                if(DiscountStatus)
                                {
                                    setDiscountText(View.VISIBLE,oneMonthPlanPrice,payForStudents,6,sixMonthPlanPrice);
                                }
                            }
                            break;

                        case R.id.oneYearPlan:

                            selectedPlan.setText(String.format("Selected Plan:\n%s\nValidity: 1 Year\nPrice: ₹ %s", oneYearPlanTitle, getPayableAmount(oneYearPlanPrice,payForStudents,12)));
                            layoutSelectedPlan.setVisibility(View.VISIBLE);
                            txtTotalStudents.setText("Total Students: " + totalStudents);

                            //enable tax info
                            if(EnableTax !=null)
                            {
                                if(EnableTax)
                                {
                                    txtTaxInfo.setText("+ " + TaxRate + TaxInfo);
                                    txtTaxInfo.setVisibility(View.VISIBLE);
                                }
                            }

                            //enable discount
                            if(DiscountStatus!=null)
                            {
                                if(DiscountStatus)
                                {
                                    // For the yearly plan the struck-through reference is twelve
                                    // months at the one-month price for the same head count.
                                    setDiscountText(View.VISIBLE,oneMonthPlanPrice,payForStudents,12,oneYearPlanPrice);
                                }
                            }
                            break;
                    }
                }


            }

        });



    }//oncreate ends here

    /**
     * Wires the add and edit icons of the limit-increase layout. Adding validates a positive
     * count, shows the new total as current limit plus added students, and prices the added
     * students for the days left on the current plan; editing reopens the input. addedStudents,
     * which payNow requires, is only set by the add icon.
     */
    public void initIncreaseLimitLayout()
    {
        //java code only work for increase limit layout
        EditText editIncAddStudents=findViewById(R.id.editAddStudents);
        ImageView imgAddIncLimit=findViewById(R.id.imgAddLimit);
        TextView txtIncAddedStudents=findViewById(R.id.txtAddedStudents);
        ImageView imgEdtIncLimit=findViewById(R.id.imgEditLimit);
        TextView txtIncNewLimit=findViewById(R.id.txtNewLimit);
        LinearLayout layoutIncEditLimit=findViewById(R.id.layoutEditLimit);
        LinearLayout layoutIncShowLimit=findViewById(R.id.layoutShowLimit);
        TextView txtCurrentLimit=findViewById(R.id.txtCurrentLimit);

        TextView selectedIncPlan=findViewById(R.id.selectedPlan);
        TextView txtIncTaxInfo=findViewById(R.id.txtTaxInfo);
        TextView txtIncTotalStudents=findViewById(R.id.txtTotalStudents);


        TextView show_plan_details=findViewById(R.id.show_plan_details);

        imgAddIncLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!editIncAddStudents.getText().toString().isEmpty())
                {
                    addedStudents=editIncAddStudents.getText().toString();
                    // Zero or negative counts are refused here; the five-student minimum is
                    // enforced later in processedIncreaseLimitPayment, not on this click.
                    if(Integer.parseInt(addedStudents)>0)
                    {
                        layoutIncEditLimit.setVisibility(View.INVISIBLE);
                        layoutIncShowLimit.setVisibility(View.VISIBLE);
                        txtIncAddedStudents.setText(addedStudents);

                        // New total, e.g. a limit of 100 plus 20 added shows 120; the same sum is
                        // recomputed as newStudentsLimit when payment starts.
                        int newStds=currentStudentsLimit+Integer.parseInt(addedStudents);

                        //fill added students container
                        txtIncNewLimit.setText(newStds+"");

                        // Price = current rate / 30 × added students × days from today to
                        // Plan_Validity; e.g. rate "30", 10 students and 45 days give "450.0". The
                        // limit, rate and validity come from the account listener, so this relies
                        // on it having fired.
                        selectedIncPlan.setText(String.format("Increase Limit:\n%s\n%s\nValidity: Current Plan\nPrice: ₹ %s","Added Students: " +addedStudents,"Rs."+currentPlanRate+"/Student/Month", getPayableAmountForDays(currentPlanRate,Long.parseLong(addedStudents),getDurationDays(purchase_date,Plan_Validity))));
                        selectedIncPlan.setVisibility(View.VISIBLE);

                        //enable tax
                        if(EnableTax !=null)
                        {
                            if(EnableTax)
                            {
                                txtIncTaxInfo.setText("+ " + TaxRate + TaxInfo);
                                txtIncTaxInfo.setVisibility(View.VISIBLE);
                            }
                        }


                    }
                    else
                    {
                        Toast.makeText(SubscriptionRazorpayActivity.this, "You can not add 0 students", Toast.LENGTH_SHORT).show();
                    }

                }
                else
                {
                    Toast.makeText(SubscriptionRazorpayActivity.this, "Add no. of students first", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Reopens the input; addedStudents keeps the last saved value, and
        // processedIncreaseLimitPayment refuses to start while this edit panel is visible.
        imgEdtIncLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutIncEditLimit.setVisibility(View.VISIBLE);
                layoutIncShowLimit.setVisibility(View.INVISIBLE);
                txtIncAddedStudents.setText(editIncAddStudents.getText().toString());
            }
        });
    }


    /**
     * Wires the save and edit icons of the plan subscription layout. Saving sets payForStudents,
     * the head count every plan price is multiplied by, and flags a count below the enrolled
     * number; editing reopens the input and clears the selected plan so a price for the old count
     * is not left showing.
     */
    public void initSubscriptionLayout()
    {
        //java code only work on subscription layout
        EditText editAddStudents=findViewById(R.id.editAddStudents);
        ImageView imgSaveLimit=findViewById(R.id.imgSaveLimit);
        TextView txtPayForStudents=findViewById(R.id.txtAddedStudents);
        ImageView imgEditLimit=findViewById(R.id.imgEditLimit);
        TextView txtNewLimit=findViewById(R.id.txtNewLimit);
        LinearLayout layoutEditLimit=findViewById(R.id.layoutEditLimit);
        LinearLayout layoutShowLimit=findViewById(R.id.layoutShowLimit);

        TextView selectedPlan=findViewById(R.id.selectedPlan);
        TextView txtTaxInfo=findViewById(R.id.txtTaxInfo);
        TextView txtTotalStudents=findViewById(R.id.txtTotalStudents);
        TextView show_plan_details=findViewById(R.id.show_plan_details);

        imgSaveLimit.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                if(!editAddStudents.getText().toString().isEmpty())
                {
                    addedStudents=editAddStudents.getText().toString();
                    // The saved value becomes both the displayed new limit and, after payment, the
                    // stored Students_Limit, replacing the old limit rather than adding to it.
                    if(Integer.parseInt(addedStudents)>0)
                    {
                        layoutEditLimit.setVisibility(View.INVISIBLE);
                        layoutShowLimit.setVisibility(View.VISIBLE);
                        txtPayForStudents.setText(addedStudents);
                        txtNewLimit.setText(addedStudents+"");
                        // paying is compared with the long student count; e.g. paying for 40 with
                        // 45 enrolled turns the new limit red and shows the warning dialog, but
                        // the count is still saved.
                        int paying=Integer.parseInt(addedStudents);

                        //pay for less students than total students information
                        if(paying<totalStudents)
                        {
                            //change to warning color
                            txtNewLimit.setTextColor(getColor(android.R.color.holo_red_dark));
                            txtNewLimit.setBackground(getDrawable(R.drawable.red_rectangle_bg));

                            AnalyticsApplication.showDialogBox(SubscriptionRazorpayActivity.this,"Warning..!!","You have added to pay less than total students. It will exceed students limit so service will be degraded. If it is by mistake then correct it");
                        }
                        else
                        {
                            //change back to normal color
                            txtNewLimit.setTextColor(getColor(android.R.color.black));
                            txtNewLimit.setBackground(getDrawable(R.drawable.black_rectangle_bg));
                        }

                        // Assigned after the display updates, so every later plan selection prices
                        // this count.
                        payForStudents=Integer.parseInt(addedStudents);
                    }
                    else
                    {
                        Toast.makeText(SubscriptionRazorpayActivity.this, "You can not add 0 students", Toast.LENGTH_SHORT).show();
                    }

                }
                else
                {
                    Toast.makeText(SubscriptionRazorpayActivity.this, "Add no. of students first", Toast.LENGTH_SHORT).show();
                }
            }
        });

        imgEditLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutEditLimit.setVisibility(View.VISIBLE);
                layoutShowLimit.setVisibility(View.INVISIBLE);
                editAddStudents.setText(txtPayForStudents.getText());//add saved text to editor box

                // Unchecks the plan so that, once the count is saved, a plan must be chosen again
                // and the price is recomputed with the new count.
                if(rg.getCheckedRadioButtonId()!=-1)
                {
                    //unselect the selected button from radio group
                    RadioButton uncheckedRadioButton = findViewById(rg.getCheckedRadioButtonId());
                    uncheckedRadioButton.setChecked(false);
                }

                layoutSelectedPlan.setVisibility(View.INVISIBLE);

            }
        });
    }


    /**
     * Switches to the success layout at full window size, writes the outcome to this instance's
     * transaction node and fills the receipt. The branches differ in the recorded validity and
     * head count: a limit increase keeps the current Plan_Validity and records addedStudents,
     * while a plan purchase records the new expiry_date and payForStudents. Each setValue is a
     * separate asynchronous write; an exception is printed and leaves the receipt partly filled.
     */
    public void onSuccessView(String response)
    {
        try
        {
            setContentView(R.layout.activity_subscription_success);

            dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            getWindow().setLayout(width, height);

            user=findViewById(R.id.user);
            purchasedItem=findViewById(R.id.purchaseItem);
            dateAndTime=findViewById(R.id.dateTime);
            paymentId=findViewById(R.id.payId);

            if(useIn.equals("increaseLimit"))
            {
                //store other details
                pay_transactionRef.child("status").setValue("Success");
                pay_transactionRef.child("paymentId").setValue(response);
                pay_transactionRef.child("paidAmount").setValue(paidAmount);
                pay_transactionRef.child("purchasedPlan").setValue(currentPlan);
                pay_transactionRef.child("planValidity").setValue(Plan_Validity);
                pay_transactionRef.child("paidForStudents").setValue(addedStudents);
                // time is epoch milliseconds at write time, separate from the locale date string
                // used as the node key.
                pay_transactionRef.child("time").setValue(System.currentTimeMillis());
                pay_transactionRef.child("email").setValue(userEmail);
                pay_transactionRef.child("phone").setValue(userPhone);
                pay_transactionRef.child("name").setValue(userName);
                pay_transactionRef.child("schoolRefId").setValue("KPS_School_APP");//***IMPORTANT reference id of the school needed
                if(firebaseAuth.getCurrentUser()!=null){//only when a user is logged in
                    pay_transactionRef.child("userId").setValue(firebaseAuth.getCurrentUser().getUid());
                }

                purchasedItem.setText("Purchased Plan:  " + currentPlan);
                dateAndTime.setText("Time:  " + currentDateTimeString);
                user.setText("User:  " + userEmail);
                // The order id is fixed text; only the payment id passed in from the Razorpay
                // callback varies.
                paymentId.setText("Order Id:  N/A" +"\n\n" + "Payment Id:  " + response + "\n\n" + "Validity:  Current Plan");
            }
            else
            {
                //store other details
                pay_transactionRef.child("status").setValue("Success");
                pay_transactionRef.child("paymentId").setValue(response);
                pay_transactionRef.child("paidAmount").setValue(paidAmount);
                pay_transactionRef.child("purchasedPlan").setValue(currentPlan);
                pay_transactionRef.child("planValidity").setValue(expiry_date);
                pay_transactionRef.child("paidForStudents").setValue(payForStudents);
                pay_transactionRef.child("time").setValue(System.currentTimeMillis());
                pay_transactionRef.child("email").setValue(userEmail);
                pay_transactionRef.child("phone").setValue(userPhone);
                pay_transactionRef.child("name").setValue(userName);
                pay_transactionRef.child("schoolRefId").setValue("KPS_School_APP");//***IMPORTANT reference id of the school needed
                if(firebaseAuth.getCurrentUser()!=null){//only when a user is logged in
                    pay_transactionRef.child("userId").setValue(firebaseAuth.getCurrentUser().getUid());
                }

                purchasedItem.setText("Purchased Plan:  " + currentPlan);
                dateAndTime.setText("Time:  " + currentDateTimeString);
                user.setText("User:  " + userEmail);
                paymentId.setText("Order Id:  N/A" +"\n\n" + "Payment Id:  " + response + "\n\n" + "New Validity:  " + expiry_date);
            }


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * Replaces the content with the failure layout at full window size; failedReason must be set
     * first, as onPaymentError does, otherwise string concatenation prints "null".
     */
    public void onFailureView()
    {
        //set main view as failure layout
        setContentView(R.layout.activity_subscription_failure);

        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        getWindow().setLayout(width, height);

        failDesc=findViewById(R.id.failDesc);
        failDesc.setText("Payment failed.. please Try Again"+"\n\n"+"Failed Reason:  "+failedReason);
    }


    /**
     * Click handler for the pay button. Clearing finishActivity first keeps onPause and onStop
     * from finishing this activity while Checkout is in front. The mode is read from the intent
     * again, matching useIn, and in increase-limit mode nothing proceeds until the add icon has
     * stored addedStudents.
     */
    public void payNow(View view)
    {
        finishActivity=false;
        //process payment
        if(getIntent().getStringExtra("useIn")!=null)
        {
            //check which screen to open dynamically
            if(getIntent().getStringExtra("useIn").equals("increaseLimit"))
            {
                //process payment
                if(addedStudents!=null)
                {
                    processedIncreaseLimitPayment(String.valueOf(currentPlanRate),Integer.parseInt(addedStudents),Plan_Validity);
                }
                else
                {
                    Toast.makeText(this, "Add students first", Toast.LENGTH_SHORT).show();
                }
            }
        }
        else
        {
            processedSubscriptionPayment();
        }


    }

    /**
     * Validates and starts a plan purchase. Checks run in order: connectivity, signed-in user, a
     * selected plan, a saved head count and the admin payment switch, each failing with a toast.
     * The expiry counts from today, or from Plan_Validity while the licence is valid, so a renewal
     * extends the existing period; the selected plan sets currentPlan, expiry_date and
     * currentPlanRate, which onPaymentSuccess writes to the account.
     */
    public void processedSubscriptionPayment()
    {
        //start from today on each payNow, so the plan days are not added twice
        calendar=Calendar.getInstance();
        //check if previous plan is valid and is using then set calender time to that time
        if (isLicenceValid != null)
        {
            if (isLicenceValid)
            {
                try
                {
                    if(Plan_Validity !=null)
                    {
                        // A renewal adds plan days to the stored expiry: 30 days on a plan that
                        // expires in 10 days gives an expiry 40 days from now. A ParseException
                        // leaves the calendar at today.
                        calendar.setTime(simpleDateFormat.parse(Plan_Validity));
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        //check for active internet
        ConnectivityManager cm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi=cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo data=cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // The non-short-circuit & requires both the wifi and the mobile NetworkInfo to exist;
        // after that, either one being connected counts as online.
        boolean isInternetAvailable=(wifi != null & data != null) && (wifi.isConnected() | data.isConnected());
        if (isInternetAvailable)
        {
            //check user is logged or not
            if(firebaseAuth.getCurrentUser()==null)
            {
                Toast.makeText(this, "Please Login first then continue to Purchase", Toast.LENGTH_LONG).show();
                return;
            }

            try {
                // An unchecked group gives -1, for which findViewById returns null, so the null
                // check below means no plan is selected. The saved-count check after it matters
                // because payForStudents only changes on save.
                int selectedId = rg.getCheckedRadioButtonId();
                RadioButton radioButton =  findViewById(selectedId);
                //chk radio btn empty or not
                if(radioButton !=null)
                {
                    //get layout edit limit layout
                    LinearLayout layoutEditLimit=findViewById(R.id.layoutEditLimit);
                    //check students are saved or not
                    if(layoutEditLimit.getVisibility()!=View.VISIBLE)
                    {
                        //Proceeding only if Online_Payment_Status is true
                        if (Online_Payment_Status != null && Online_Payment_Status)
                        {
                            //show message
                            Toast.makeText(getApplicationContext(), "Do not REFRESH or press BACK button during payment..!", Toast.LENGTH_LONG).show();
                            Toast.makeText(getApplicationContext(), "100% Secure Pay", Toast.LENGTH_LONG).show();


                            //**********One Month Plan Purchase******//
                            if (selectedId == R.id.oneMonthPlan)
                            {
                                currentPlan=oneMonthPlanName;
                                // Plan lengths are fixed day counts: a month is 30 days, three
                                // months 90, six months 180 and a year 365.
                                calendar.add(Calendar.DATE, 30);
                                expiry_date=simpleDateFormat.format(calendar.getTime());

                                Log.i("PAY", "buyer name:" + userName+", Email: "+userEmail+", Phone: "+userPhone+", Plan Name: "+oneMonthPlanName+", PlanPrice: "+oneMonthPlanPrice+", Purchase Date: "+purchase_date+", Expiry Date: "+expiry_date);
                                startPayment(userEmail,userPhone,getPayableAmount(oneMonthPlanPrice,payForStudents,1),oneMonthPlanName,userName);
                                // currentPlanRate is set after checkout opens; the result callback
                                // arrives later on the main thread, so onPaymentSuccess still
                                // stores this rate as Current_Plan_Rate, the rate later
                                // increase-limit prices are based on.
                                currentPlanRate=oneMonthPlanPrice;
                            }

                            //*********Three Month Plan Purchase********//
                            else if (selectedId == R.id.threeMonthPlan)
                            {
                                // The one-month name assigned here is replaced after startPayment,
                                // which receives the three-month name directly, so only the final
                                // assignment reaches onPaymentSuccess.
                                currentPlan=oneMonthPlanName;
                                calendar.add(Calendar.DATE, 90);
                                expiry_date=simpleDateFormat.format(calendar.getTime());

                                startPayment(userEmail,userPhone,getPayableAmount(threeMonthPlanPrice,payForStudents,3),threeMonthPlanName,userName);
                                Log.i("PAY", "buyer name:" + userName);
                                currentPlan=threeMonthPlanName;
                                currentPlanRate=threeMonthPlanPrice;

                            }

                            //********six Month Plan Purchase********//
                            else if (selectedId == R.id.sixMonthPlan)
                            {
                                currentPlan=oneMonthPlanName;

                                calendar.add(Calendar.DATE, 180);
                                expiry_date=simpleDateFormat.format(calendar.getTime());

                                startPayment(userEmail,userPhone,getPayableAmount(sixMonthPlanPrice,payForStudents,6),sixMonthPlanName,userName);
                                Log.i("PAY", "buyer name:" + userName);
                                currentPlan=sixMonthPlanName;
                                currentPlanRate=sixMonthPlanPrice;

                            }

                            //********One Year Plan Purchase********//
                            else if (selectedId == R.id.oneYearPlan)
                            {
                                currentPlan=oneMonthPlanName;
                                calendar.add(Calendar.DATE, 365);

                                expiry_date=simpleDateFormat.format(calendar.getTime());

                                startPayment(userEmail,userPhone,getPayableAmount(oneYearPlanPrice,payForStudents,12),oneYearPlanName,userName);
                                Log.i("PAY", "buyer name:" + userName);
                                currentPlan=oneYearPlanName;
                                currentPlanRate=oneYearPlanPrice;
                            }
                        } else
                        {
                            Toast.makeText(getApplicationContext(), "Online Payment is not available.", Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "Save added students first.", Toast.LENGTH_LONG).show();
                    }

                }
                else
                {
                    Toast.makeText(this, "Select a plan first", Toast.LENGTH_LONG).show();
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        else
        {
            Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
            // Retry recreates the activity, reloading all data with a new open time and so a new
            // transaction key; GO Back closes it.
            new AlertDialog.Builder(SubscriptionRazorpayActivity.this)
                    .setTitle("No Internet Connection")
                    .setCancelable(false)
                    .setMessage("Please check your mobile data connection and try again.")
                    .setPositiveButton("ReTry", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            recreate();
                        }
                    })
                    .setNegativeButton("GO Back", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Validates and starts a limit increase of studentsToAdd at planRate until planValidity.
     * Checks run in order: connectivity, signed-in user, saved count, at least five students,
     * payments enabled, and more than zero days left. When all pass it fixes newStudentsLimit and
     * the currentPlan label before opening checkout, so the callback can store them.
     */
    public void processedIncreaseLimitPayment(String planRate,int studentsToAdd,String planValidity)
    {
        //check for active internet
        ConnectivityManager cm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi=cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo data=cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isInternetAvailable=(wifi != null & data != null) && (wifi.isConnected() | data.isConnected());
        if (isInternetAvailable)
        {
            //check user is logged or not
            if(firebaseAuth.getCurrentUser()==null)
            {
                Toast.makeText(this, "Please Login first then continue to Purchase", Toast.LENGTH_LONG).show();
                return;
            }

            try {
                int selectedId = rg.getCheckedRadioButtonId();
                RadioButton radioButton =  findViewById(selectedId);

                //get layout edit limit layout
                LinearLayout layoutEditLimit=findViewById(R.id.layoutEditLimit);
                //check students are saved or not
                if(layoutEditLimit.getVisibility()!=View.VISIBLE)
                {
                    //require at least 5 students to be added
                    if(studentsToAdd>=5)
                    {
                        //Proceeding only if Online_Payment_Status is true
                        if (Online_Payment_Status != null && Online_Payment_Status)
                        {
                            //show message
                            Toast.makeText(getApplicationContext(), "Do not tap outside processing box or cancel here..you can cancel payment in next screen", Toast.LENGTH_LONG).show();
                            Toast.makeText(getApplicationContext(), "Do not REFRESH or press BACK button during payment..!", Toast.LENGTH_LONG).show();
                            Toast.makeText(getApplicationContext(), "100% Secure Pay", Toast.LENGTH_LONG).show();


                            Log.i("PAY", "buyer name:" + userName+", Email: "+userEmail+", Phone: "+userPhone+", Plan Name: "+oneMonthPlanName+", PlanPrice: "+planRate+", Purchase Date: "+purchase_date+", Expiry Date: "+expiry_date);

                            // Whole days from today to the stored expiry; zero or negative,
                            // meaning the plan ends today or has lapsed, stops the payment with a
                            // toast.
                            double days=getDurationDays(purchase_date,planValidity);
                            if(days>0)
                            {
                                // e.g. a limit of 100 with 20 added stores 120 on success.
                                newStudentsLimit=currentStudentsLimit+studentsToAdd;
                                // The label carries the added count, e.g. 10 students gives
                                // "SABP-LIMIT_IN10"; it is the checkout description and the
                                // purchasedPlan written on success.
                                currentPlan="SABP-LIMIT_IN"+studentsToAdd;
                                // Charged with the same proration as the on-screen price, e.g.
                                // rate "24", 5 students and 20 days give "80.0".
                                startPayment(userEmail,userPhone,getPayableAmountForDays(planRate,studentsToAdd,days),currentPlan,userName);
                            }
                            else
                            {
                                Toast.makeText(this, "Can not increase limit because your plan is expiring soon", Toast.LENGTH_LONG).show();
                            }

                        } else
                        {
                            Toast.makeText(getApplicationContext(), "Online Payment is not available.", Toast.LENGTH_LONG).show();
                        }

                    }
                    else
                    {
                        Toast.makeText(this, "Add atleast "+5+" students to increase limit", Toast.LENGTH_LONG).show();
                    }



                }
                else
                {
                    Toast.makeText(this, "Save added students first", Toast.LENGTH_LONG).show();
                }



            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        else
        {
            Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
            new AlertDialog.Builder(SubscriptionRazorpayActivity.this)
                    .setTitle("No Internet Connection")
                    .setCancelable(false)
                    .setMessage("Please check your mobile data connection and try again.")
                    .setPositiveButton("ReTry", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            recreate();
                        }
                    })
                    .setNegativeButton("GO Back", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }


    private double getDurationMonths(String startDate, String endingDate) {

        long diff = 0;
        try {
            Date d1=simpleDateFormat.parse(startDate);
            Date d2=simpleDateFormat.parse(endingDate);
            diff = d2.getTime() - d1.getTime();
            diff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        double months=diff/30;
        return months;
    }


    /**
     * Whole days between two dd-MM-yyyy dates, end minus start; TimeUnit.convert truncates toward
     * zero, so a partial day is dropped and a past end date gives a negative count. If either date
     * throws ParseException the result is 0, which processedIncreaseLimitPayment refuses.
     */
    private double getDurationDays(String startDate, String endingDate) {

        long diff = 0;
        try {
            Date d1=simpleDateFormat.parse(startDate);
            Date d2=simpleDateFormat.parse(endingDate);
            diff = d2.getTime() - d1.getTime();
            diff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        double days=diff;
        return days;
    }

    public void close(View view) {
        finish();
    }

    /**
     * Finishes this instance and starts a fresh one in the same mode, so the retry gets a new open
     * time, a new transaction key and freshly loaded data.
     */
    public void tryAgain(View view) {
        finish();
        if (useIn.equals("increaseLimit"))
        {
            startActivity(new Intent(this,SubscriptionRazorpayActivity.class).putExtra("useIn","increaseLimit"));
        }else
        {
            startActivity(new Intent(this,SubscriptionRazorpayActivity.class));
        }
    }


    //****************Update for payment********************//
    private String getPayableAmount(String planPrice, long paid_for_students, double durationMonths)
    {
        // Plan price × students × months, rounded to two places and returned as text; e.g. "20",
        // 50 and 3 give "3000.0". A non-numeric price is caught and yields "0.0".
        double amount=0;
        try {
            amount=Double.parseDouble(planPrice)*paid_for_students*durationMonths;

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return String.valueOf(getRoundoffTwoDecimal(amount));
    }

    /**
     * Prorates a monthly per-student rate by days, taking a month as 30 days: rate / 30 × students
     * × days; e.g. "24", 5 and 20 give "80.0". An unparsable rate such as the "N/A" default yields
     * "0.0".
     */
    private String getPayableAmountForDays(String currentPlanRate, long paid_for_students, double durationDays)
    {
        double amount=0;
        try {
            amount=Double.parseDouble(currentPlanRate)/30*paid_for_students*durationDays;

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return String.valueOf(getRoundoffTwoDecimal(amount));
    }

    /**
     * Shows what the same head count and months would cost at the one-month price, struck through,
     * next to the percent saved by the chosen plan; whether the panel is visible is decided by the
     * caller.
     */
    private void setDiscountText(int visibiltyStatus,String oneMonthPrice,long paid_for_students,double durationMonths,String planPrice)
    {
        try
        {
            LinearLayout layoutDiscount=findViewById(R.id.layoutDiscount);
            layoutDiscount.setVisibility(visibiltyStatus);

            TextView txtDiscount=findViewById(R.id.txtDiscount);
            TextView txtDiscountPercent=findViewById(R.id.txtDiscountPercent);

            txtDiscount.setText("₹ "+getPayableAmount(oneMonthPrice,paid_for_students,durationMonths));
            //add line through
            txtDiscount.setPaintFlags(txtDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            // getPayableAmount returns text, so each total is parsed back and truncated to int; a
            // total of "3000.75" counts as 3000.
            int oneMonth = (int) Double.parseDouble(getPayableAmount(oneMonthPrice,paid_for_students,durationMonths));
            int newPrice = (int) Double.parseDouble(getPayableAmount(planPrice,paid_for_students,durationMonths));

            // Integer division drops the remainder; e.g. one-month price 25 and three-month price
            // 20 for 50 students over 3 months give 3750 and 3000, so (750 × 100) / 3750 = 20.
            int discount = (oneMonth - newPrice)*100/oneMonth;
            txtDiscountPercent.setText("("+discount+"% off)");

        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
    }

    //up to two decimal places
    private double getRoundoffTwoDecimal(double amount){
        // Rounds to the nearest hundredth through a scale of 100: 10.456 becomes 1045.6, rounds to
        // 1046 and returns 10.46.
        double scale = (long) Math.pow(10, 2);
        return Math.round(amount * scale) / scale;
    }

    //up to two decimal places
    private double getPayableTax(double amount,double taxRate){
        // Tax is rate percent of the amount, rounded to two places; e.g. 1000 at 18 gives 180.0.
        double tax_amount=taxRate/100*amount;
        return getRoundoffTwoDecimal(tax_amount);
    }


    //***********code related to razor pay*************//

    @Override
    protected void onResume() {
        // Runs after onCreate and again on return from Checkout. Setting finishActivity back to
        // true re-arms the close-on-leave behaviour of onPause and onStop. The references are
        // rebuilt with the same open time, so their paths do not change, and the student count is
        // reloaded.
        super.onResume();
        finishActivity=true;
        //get refferences again if in case changed network mode
        pay_transactionRef = masterDatabase.getReference("School_Alert").child("Payment_Transactions").child("KPS_School_APP").child(currentDateTimeString);
        accountDetails_ref=masterDatabase.getReference("School_Alert").child("Schools").child("KPS_School_APP").child("Account_Details");

        //get total students count
        FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info").addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                if (dataSnapshot.exists())
                {
                    try
                    {
                        // Only the field is refreshed; the Total Students text picks up the new
                        // count the next time a plan is selected.
                        totalStudents=dataSnapshot.getChildrenCount();

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Any departure while the flag is set closes the screen, e.g. pressing Home; during
        // checkout payNow has cleared it.
        if(finishActivity)
        {
            finish();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if(finishActivity)
        {
            finish();
        }
    }

    /**
     * Opens Razorpay Checkout for amount, a rupee string such as "1000.0", adding TaxRate percent
     * first when tax is enabled. The charged amount goes to Checkout in paise, and paidAmount
     * keeps the same figure in whole rupees for onPaymentSuccess and onSuccessView; the name
     * argument is not sent. Errors while building options or opening checkout are shown as a
     * toast.
     */
    public void startPayment(String email, String phone, String amount, String purpose, String name) {
        final Activity activity = this;
        final Checkout razorCheckout = new Checkout();

        // Until the admin-control listener has delivered the key id, this step is skipped.
        if(RAZORPAY_API_KEY_ID !=null)
        {
            razorCheckout.setKeyID(RAZORPAY_API_KEY_ID);
        }

        try {
            JSONObject options = new JSONObject();
            options.put("name", "Sample Apps");
            options.put("description", "Plan: "+purpose);
            //You can omit the image option to fetch the image from dashboard
            options.put("image", "https://cdn.example/logo_square.jpg");
            options.put("currency", "INR");

            //Enable tax
            if(EnableTax !=null)
            {
                if(EnableTax)
                {
                    double totalAmount=Double.parseDouble(amount)+(getPayableTax(Double.parseDouble(amount),TaxRate));
                    // The int cast applies to the rounded rupee total before the multiplication,
                    // so fractions are dropped: "1000.5" at 18% gives 1180.59, charged as 118000
                    // paise and recorded as "1180".
                    options.put("amount", (int) getRoundoffTwoDecimal(totalAmount)*100);
                    paidAmount=String.valueOf((int) getRoundoffTwoDecimal(totalAmount));
                }
                else
                {
                    // Without tax, "3000.0" is charged as 300000 paise and recorded as "3000".
                    options.put("amount", (int) getRoundoffTwoDecimal(Double.parseDouble(amount))*100);
                    paidAmount=String.valueOf((int) getRoundoffTwoDecimal(Double.parseDouble(amount)));
                }
            }
            else
            {
                options.put("amount", (int) getRoundoffTwoDecimal(Double.parseDouble(amount))*100);
                paidAmount=String.valueOf((int) getRoundoffTwoDecimal(Double.parseDouble(amount)));
            }

            JSONObject preFill = new JSONObject();
            preFill.put("email", email);
            preFill.put("contact", phone);
            options.put("prefill", preFill);
            // open starts Checkout's own screen, which pauses this activity; the outcome returns
            // through onPaymentSuccess or onPaymentError.
            razorCheckout.open(activity, options);

        } catch (Exception e) {
            Toast.makeText(activity, "Error in payment: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Hands payment to the web-view payment activity: adds tax if enabled, passes the buyer
     * details and amount as extras, then records a pending transaction. amount must be a plain
     * integer string because it goes through Integer.parseInt; e.g. "1000" at 18% gives (int)(1000
     * + 180.0) = 1180, passed as "1180", so the tax is truncated with the sum rather than rounded.
     */
    public void startPaymentForInstamojoWeb(String email,String phone,String amount,String purpose,String name)
    {
        if(EnableTax !=null)
        {
            if(EnableTax)
            {
                int totalAmount=(int) (Integer.parseInt(amount)+getPayableTax(Integer.parseInt(amount),TaxRate));

                String amt= String.valueOf(totalAmount);
                //change context if in different class
                startActivity(new Intent(SubscriptionRazorpayActivity.this,InstamojoWebviewPayActivity.class).putExtra("name",name).putExtra("phone",phone).putExtra("email",email).putExtra("purpose",purpose).putExtra("amount",amt));
                // startActivity does not wait for the new screen, so the pending transaction is
                // written right after the launch request.
                registerTransaction(name,phone,purpose,amt);

                paidAmount=amt;
            }
            else
            {
                String amt= String.valueOf(Integer.parseInt(amount));
                //change context if in different class
                startActivity(new Intent(SubscriptionRazorpayActivity.this,InstamojoWebviewPayActivity.class).putExtra("name",name).putExtra("phone",phone).putExtra("email",email).putExtra("purpose",purpose).putExtra("amount",amt));
                registerTransaction(name,phone,purpose,amt);
                paidAmount=amt;
            }
        }
        else
        {
            String amt= String.valueOf(Integer.parseInt(amount));
            //change context if in different class
            startActivity(new Intent(SubscriptionRazorpayActivity.this,InstamojoWebviewPayActivity.class).putExtra("name",name).putExtra("phone",phone).putExtra("email",email).putExtra("purpose",purpose).putExtra("amount",amt));
            registerTransaction(name,phone,purpose,amt);
            paidAmount=amt;
        }
    }

    //this function will store transaction to firebase with status 0 before the payment is made
    private void registerTransaction(String name,String phone,String plan,String amount)
    {
        // Writes placeholder status and payment id under this instance's transaction key;
        // onSuccessView writes to the same children. paidForStudents here is the enrolled count,
        // not payForStudents.
        try {
            pay_transactionRef.child("status").setValue("0");
            pay_transactionRef.child("paymentId").setValue("not_available");
            pay_transactionRef.child("paidAmount").setValue(amount);
            pay_transactionRef.child("purchasedPlan").setValue(plan);
            pay_transactionRef.child("planValidity").setValue(expiry_date);
            pay_transactionRef.child("paidForStudents").setValue(totalStudents);
            pay_transactionRef.child("time").setValue(System.currentTimeMillis());
            pay_transactionRef.child("email").setValue(userEmail);
            pay_transactionRef.child("phone").setValue(phone);
            pay_transactionRef.child("name").setValue(name);
            if(firebaseAuth.getCurrentUser()!=null){//only when a user is logged in
                pay_transactionRef.child("userId").setValue(firebaseAuth.getCurrentUser().getUid());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks for a name and a 10-digit mobile number in a non-cancelable dialog and, when both pass,
     * forwards them with the given amount to the web-view payment path. A failed check only shows
     * a toast, and the dialog's buttons close it either way, so the user has to reopen it to try
     * again.
     */
    public void getUserInfoDialog(String email,String phone,String amount,String purpose,String name) {

        AlertDialog.Builder builder = new AlertDialog.Builder(SubscriptionRazorpayActivity.this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(30, 20, 30, 20);
        // Layout Parameters
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 30);

        EditText editName = new EditText(this);
        editName.setInputType(48);
        editName.setMaxLines(1);
        editName.setPadding(20, 20, 20, 20);
        editName.setLayoutParams(layoutParams);
        editName.setHint("Enter Name");
        // Context.getDrawable needs API 21, hence the version guard; older devices keep the
        // default background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editName.setBackground(getDrawable(R.drawable.edit_bg_black));
        }

        final EditText editPhone = new EditText(this);
        editPhone.setInputType(InputType.TYPE_CLASS_NUMBER);
        editPhone.setMaxLines(1);
        editPhone.setPadding(20, 20, 20, 20);
        editPhone.setHint("Enter Phone");
        int maxLength = 10;
        // The length filter caps input at 10 characters, so the later length check only rejects
        // shorter entries.
        editPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editPhone.setBackground(getDrawable(R.drawable.edit_bg_black));
        }

        //  Add edit text to layout
        layout.addView(editName);
        layout.addView(editPhone);

        builder.setMessage("Please enter your name and mobile number for payment");
        builder.setTitle("Confirm User Details");
        builder.setCancelable(false);
        builder.setView(editName);
        builder.setView(editPhone);
        // The builder keeps only the last view set, so the dialog shows the layout that holds both
        // fields.
        builder.setView(layout);
        SubscriptionRazorpayActivity context=this;
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Input is trimmed, so a name made only of spaces counts as empty.
                String name = editName.getText().toString().trim();
                String phone = editPhone.getText().toString().trim();

                if(name.isEmpty())
                {
                    Toast.makeText(context, "Name is Empty.. Try Again", Toast.LENGTH_LONG).show();
                }
                else
                {
                    if(phone.length()!=10)
                    {
                        Toast.makeText(context, "Invalid Mobile No... Try Again", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        startPaymentForInstamojoWeb(email,phone,amount,purpose,name);
                    }
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }




//********** Razor pay code ********

    /**
     * The name of the function has to be
     *     onPaymentSuccess
     * Wrap your code in try catch, as shown, to ensure that this method runs correctly
     */
    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {
        // Captures the payment through a client built from the admin-supplied key id and secret;
        // Razorpay and JSON exceptions from the capture are printed and the account update below
        // still runs. In increase-limit mode only the last-payment fields and the raised limit
        // change; otherwise the licence is marked valid and plan, rate, payment, expiry, purchase
        // date and limit are all written. The account listener fires again after these writes.
        try {
            RazorpayClient razorpay = new RazorpayClient(RAZORPAY_API_KEY_ID, RAZORPAY_API_KEY_SECRET);

            JSONObject options = new JSONObject();
            // paidAmount is a whole-rupee string from startPayment, so "1180" becomes 118000
            // paise, the figure Checkout was opened with.
            options.put("amount", Integer.parseInt(paidAmount) * 100); // amount in paise
            options.put("currency", "INR");

            razorpay.Payments.capture(razorpayPaymentID, options);

        } catch (RazorpayException | JSONException e) {
            e.printStackTrace();
        }

        try {
            Toast.makeText(this, "Payment Successful", Toast.LENGTH_SHORT).show();

            try
            {

                if(useIn.equals("increaseLimit"))
                {
                    this.pay_Response=razorpayPaymentID;
                    // Plan, rate and validity stay as they are in this branch; Students_Limit
                    // becomes newStudentsLimit, e.g. 100 plus 20 gives 120.
                    accountDetails_ref.child("Last_Paid_Amount").setValue(paidAmount);
                    accountDetails_ref.child("Last_Paid_ForStudents").setValue(addedStudents);
                    //adding new limit to current limit
                    accountDetails_ref.child("Students_Limit").setValue(newStudentsLimit);
                    pay_transactionRef.child("paymentResponse").setValue(razorpayPaymentID);
                    onSuccessView(razorpayPaymentID);// add data to user and show view that payment is done successfully
                }
                else
                {
                    this.pay_Response=razorpayPaymentID;
                    //mark licence valid and store the new plan details
                    accountDetails_ref.child("isLicenceValid").setValue(true);
                    accountDetails_ref.child("Current_Plan").setValue(currentPlan);
                    accountDetails_ref.child("Current_Plan_Rate").setValue(currentPlanRate);
                    accountDetails_ref.child("Current_Plan_Payment").setValue(paidAmount);
                    // The expiry written here is the text that later renewals parse and extend and
                    // that increase-limit prorating counts days up to.
                    accountDetails_ref.child("Plan_Validity").setValue(expiry_date);
                    accountDetails_ref.child("Plan_Purchase_Date").setValue(purchase_date);
                    accountDetails_ref.child("Last_Paid_Amount").setValue(paidAmount);
                    accountDetails_ref.child("Last_Paid_ForStudents").setValue(payForStudents);
                    // A plan purchase sets the limit to the paid head count outright, e.g. paying
                    // for 80 with a limit of 100 lowers it to 80.
                    accountDetails_ref.child("Students_Limit").setValue(payForStudents);
                    pay_transactionRef.child("paymentResponse").setValue(razorpayPaymentID);
                    onSuccessView(razorpayPaymentID);// add data to user and show view that payment is done successfully
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception in onPaymentSuccess", e);
        }
    }

    /**
     * The name of the function has to be
     *     onPaymentError
     * Wrap your code in try catch, as shown, to ensure that this method runs correctly
     */
    @Override
    public void onPaymentError(int errorCode, String response) {
        // Shows the Razorpay error code and text, keeps the text as failedReason and swaps to the
        // failure layout; nothing is written to the database for a failed payment.
        try {
            Toast.makeText(this, "Payment failed: " + errorCode + " " + response, Toast.LENGTH_SHORT).show();
            failedReason=response;
            Toast.makeText(getApplicationContext(), "Failed: "+response, Toast.LENGTH_LONG).show();
            onFailureView();

        } catch (Exception e) {
            Log.e(TAG, "Exception in onPaymentError", e);
        }
    }

    public void planDetails(View view) {


    }
}
