/*
 * Runs a fee-payment screen for one student: it shows the amount passed in by the caller,
 * validates and confirms it, and records the payment in the Firebase Realtime Database. Admins
 * pick a payment method and confirm with a password, which leads straight to startPayment. Other
 * users, when online payments are switched on, confirm and go through Razorpay Checkout;
 * onPaymentSuccess captures the payment and then calls startPayment. startPayment writes a
 * transaction under the current session, then updates the student's Fee_Paid and UnPaid_Fee totals
 * and sets the transaction's paymentStatus. Fields such as methodData, methodDetails,
 * feePaidAmount, onlinePaidAmount and student carry state between these steps, and the student
 * profile must have loaded before anything is written.
 */
package com.selmelor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Common.Common;
import com.selmelor.Config.Config;
import com.selmelor.Model.FeeIndex;
import com.selmelor.Model.FeeTransaction;
import com.selmelor.Model.Student;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;
import com.razorpay.RazorpayClient;
import com.razorpay.RazorpayException;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the Razorpay PaymentResultListener, so Checkout opened with this activity reports
 * its outcome to onPaymentSuccess or onPaymentError.
 */
public class FeePaymentActivity extends AppCompatActivity implements Serializable, PaymentResultListener {

    private static final String TAG = "FeePaymentActivity";
    /**
     * Created in onCreate, but startPayment and payNow each show their own local ProgressDialog
     * under the same name.
     */
    private ProgressDialog progressDialog;
    TextView txtTotalBalance, txtOneMonthFee, txtPaymentDesc, txtAmountInWords, txtTransactionFeeInfo;
    EditText editFeeAmount, editPayMethodDetails;
    LinearLayout layoutPaymentMethod, layoutElegantMonths;
    Spinner spinnerPaymentMethod;
    CheckBox checkPayFullBalance;
    Student student;
    String paymentDesc, previousSessionBalance;
    private String methodData, methodDetails;
    /**
     * schoolRollNo comes from the intent. onlinePaidAmount is the whole-rupee amount, fee
     * included, that startOnlinePayment sends to Checkout and onPaymentSuccess captures.
     * feePaidAmount is the amount as typed, saved by validatePayment and recorded by startPayment
     * after an online payment.
     */
    private String schoolRollNo, onlinePaidAmount, feePaidAmount;
    String paidFee;
    /**
     * Static, so one value is shared by all instances and outlives this one; onCreate overwrites
     * it from the studentId extra before any database path is built from it.
     */
    private static String studentId = "not_available";
    private DatabaseReference feeTransactionsRef;
    DatabaseReference studentFeeRecordRef, attendanceRef, studentsInfo_Ref;
    private DatabaseReference studentRef;
    /**
     * Kept so onDestroy can detach the same listener that onCreate attached to studentRef.
     */
    private ValueEventListener studentListener;
    double totalMonthlyFee, oneMonthFee, totalBalanceFee, firstMonthFee;
    /**
     * isCustomizedPaymentAmount is saved by validatePayment for the online route. finishActivity
     * decides whether onPause and onStop close the screen; payNow clears it and onResume sets it
     * again.
     */
    private boolean isCustomizedPaymentAmount, finishActivity = true;
    TextView failDesc;
    String failedReason;
    private String ADMIN_PASSWORD;

    EditText editInfo;
    ArrayList<FeeIndex> feeArrayList = new ArrayList<>();
    ArrayList<String> paidMonthList = new ArrayList<>();


    /**
     * statusFailed is set in onCreate to admin_failed or user_failed. statusSuccess is written to
     * a successful record and is also the value a past transaction must carry to count toward the
     * rebuilt paid total.
     */
    private String statusFailed = "", statusSuccess = "success";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_payment);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Sizes the window to 85% of the screen width and 75% of its height, e.g. 1080×2340 pixels
        // gives 918×1755, with the background dimmed at 0.8.
        getWindow().setLayout((int) (width * .85), (int) (height * .75));
        getWindow().setDimAmount((float) 0.8);

        // A ThreadPolicy built with no detections replaces the default one, so the blocking socket
        // probe in isOnline and the capture call in onPaymentSuccess are allowed to run on the
        // main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().build();
        StrictMode.setThreadPolicy(policy);

        layoutPaymentMethod = findViewById(R.id.layoutPaymentMethod);


        // Admin access decides both the failure status label and whether the payment-method
        // selector is shown; non-admin users never see the selector, and validatePayment fixes
        // their method to Online.
        if (AnalyticsApplication.isAdminAccess) {
            statusFailed = "admin_failed";
            layoutPaymentMethod.setVisibility(View.VISIBLE);
        } else {
            statusFailed = "user_failed";
        }

        schoolRollNo = getIntent().getStringExtra("schoolRollNo");

        progressDialog = new ProgressDialog(this);
        txtTotalBalance = findViewById(R.id.txtTotalBalance);
        txtOneMonthFee = findViewById(R.id.txtOneMonthFee);
        txtAmountInWords = findViewById(R.id.txtAmountInWords);
        txtPaymentDesc = findViewById(R.id.txtPaymentDesc);
        txtTransactionFeeInfo = findViewById(R.id.txtTransactionFeeInfo);
        txtPaymentDesc.setText(getIntent().getStringExtra("paymentDesc"));
        paymentDesc = getIntent().getStringExtra("paymentDesc");
        txtTotalBalance.setText(getIntent().getStringExtra("totalBalanceFee"));
        txtOneMonthFee.setText(getIntent().getStringExtra("oneMonthFee"));
        editFeeAmount = findViewById(R.id.editFeeAmount);
        editPayMethodDetails = findViewById(R.id.editPayMethodDetails);
        editFeeAmount.setText(getIntent().getStringExtra("totalSelectedPayableAmount"));
        layoutElegantMonths = findViewById(R.id.layoutElegantMonths);

        // The fee note is shown only to non-admin users while the fee is switched on; the fee
        // itself is added only in startOnlinePayment, which is reached only through the parent
        // confirmation.
        if (!AnalyticsApplication.isAdminAccess && AnalyticsApplication.TRANSACTION_FEE_STATUS) {
            txtTransactionFeeInfo.setText("+ " + AnalyticsApplication.TRANSACTION_FEE_PERCENT + "% Transaction Fee");
            txtTransactionFeeInfo.setVisibility(View.VISIBLE);
        } else {
            txtTransactionFeeInfo.setVisibility(View.GONE);
        }

        // Position 0, "Select", is a placeholder that the listener maps to a null methodData,
        // which validatePayment rejects with a prompt to choose a method.
        String[] paymentMethod = new String[]{"Select", "Cash", "Card", "Cheque", "Other"};
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, paymentMethod);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerPaymentMethod = findViewById(R.id.spinnerPaymentMethod);
        spinnerPaymentMethod.setAdapter(spinnerArrayAdapter);
        spinnerPaymentMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Card, Cheque and Other show the details field with a matching hint. Cash hides
                // it, because validatePayment fills in the Cash details itself.
                if (spinnerPaymentMethod.getSelectedItemPosition() == 0) {
                    methodData = null;
                } else {
                    methodData = spinnerPaymentMethod.getSelectedItem().toString();
                    spinnerPaymentMethod.setSelection(i);

                    if (methodData != null) {
                        if (methodData.equals("Cash")) {
                            editPayMethodDetails.setVisibility(View.GONE);
                        } else if (methodData.equals("Card")) {
                            editPayMethodDetails.setVisibility(View.VISIBLE);
                            editPayMethodDetails.setHint("Enter Card Details");
                        } else if (methodData.equals("Cheque")) {
                            editPayMethodDetails.setVisibility(View.VISIBLE);
                            editPayMethodDetails.setHint("Enter Cheque Details");
                        } else if (methodData.equals("Other")) {
                            editPayMethodDetails.setVisibility(View.VISIBLE);
                            editPayMethodDetails.setHint("Enter Method Details");
                        }
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                spinnerPaymentMethod.setPrompt("Field Can't Empty");
            }

        });

        checkPayFullBalance = findViewById(R.id.checkPayFullBalance);
        // Only admins see the checkbox, but its listener is attached for every user.
        if (AnalyticsApplication.isAdminAccess) {
            checkPayFullBalance.setVisibility(View.VISIBLE);
        }

        checkPayFullBalance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("NewApi")
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unchecked restores the caller's payable amount and locks the field; checked
                // unlocks and clears it so a custom amount can be typed. payNow passes the checked
                // state on as isCustomizedPaymentAmount, and startPayment then stores the
                // description as Customized payment.
                if (isChecked == false) {
                    editFeeAmount.setText(getIntent().getStringExtra("totalSelectedPayableAmount"));
                    editFeeAmount.setEnabled(false);

                } else {
                    editFeeAmount.setEnabled(true);
                    editFeeAmount.setCursorVisible(true);
                    editFeeAmount.requestFocus();
                    editFeeAmount.setText("");
                }
            }
        });


        // All references share the KPS_School_APP root: per-student fee records, per-session
        // transactions, attendance and student profiles.
        studentFeeRecordRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Fee_Management").child("Students_Fee_Record");

        studentId = getIntent().getStringExtra("studentId");

        feeTransactionsRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Fee_Management").child("Fee_Transactions");

        attendanceRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Session_Data").child("Attendance");
        studentsInfo_Ref = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info");

        // studentId must be set before this line because it names the child node. The live
        // listener keeps student current, and startPayment writes nothing while student is still
        // null, for instance before the first snapshot arrives.
        studentRef = studentsInfo_Ref.child(studentId);
        studentListener = studentRef.addValueEventListener(new ValueEventListener() {
            @SuppressLint("CheckResult")
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {

                    try {
                        // A snapshot that cannot be mapped to Student leaves the previous value in
                        // place; the error is only printed.
                        student = snapshot.getValue(Student.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });


        //=====[Code To show Amount in words ]===================


        String amountInWords = getAmountInWords(Double.parseDouble(editFeeAmount.getText().toString()), "hi", "IN");
        // The fee field was filled from the totalSelectedPayableAmount extra, so that extra must
        // hold a number for the parse just above. getAmountInWords returns the number itself,
        // giving text such as "1500.0 रूपये".
        txtAmountInWords.setText(amountInWords + " रूपये");


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connectivity is checked on every start, so a screen that returns to the foreground is
        // checked again.
        checkInternet(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets auto-finish again each time the screen comes back to the front, including after
        // returning from Checkout, which payNow had allowed by clearing the flag.
        finishActivity = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unless payNow has cleared the flag, any pause, such as switching to another app,
        // finishes the activity.
        if (finishActivity) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Repeats the onPause rule for the stop that follows.
        if (finishActivity) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the live student listener so it stops delivering snapshots once the activity is
        // gone.
        studentRef.removeEventListener(studentListener);
    }

    public void checkInternet(Context context) {
        // Only the Wi-Fi and mobile network types are checked; a connection of any other type
        // counts as offline here.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        boolean wifiConnected = wifiNetwork != null && wifiNetwork.isConnected();
        boolean mobileConnected = mobileNetwork != null && mobileNetwork.isConnected();
        // The non-short-circuit | evaluates both plain booleans, so the result is the same as with
        // ||.
        if (wifiConnected | mobileConnected) {
            return;
        }

        Toast.makeText(context, "No Internet Connection", Toast.LENGTH_LONG).show();

        // The dialog cannot be cancelled, and its only button finishes the activity, so the form
        // cannot be used until there is a connection.
        new AlertDialog.Builder(context)
                .setTitle("No Internet Connection")
                .setCancelable(false)
                .setMessage("Please check your mobile data connection and try again.")
                .setNegativeButton("GO Back", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Closes the screen without recording anything.
     */
    public void tryAgain(View view) {
        finish();
    }

    public void onFailureView() {
        // Replaces the whole content view with the failure layout, so the form views found in
        // onCreate are no longer shown. failedReason must be set first, as onPaymentSuccess and
        // onPaymentError do.
        setContentView(R.layout.activity_subscription_failure);
        failDesc = findViewById(R.id.failDesc);
        failDesc.setText("Payment failed.. please Try Again" + "\n\nFailed Reason:  " + failedReason);

    }

    // Returns the plain numeric text; lang and country are currently unused.
    public String getAmountInWords(Double amount, String lang, String country) {
        return amount + "";
    }


    /**
     * Parent route: shows the amount with a transaction-fee note and, on Confirm, opens Checkout
     * through startOnlinePayment. It passes an empty email, the current parent's mobile number for
     * prefill, and the roll number plus _FEE as the description. Common.currentParent must be set,
     * because its fields are read when Confirm is tapped.
     */
    private void showParentFeeConfirmDialog(String feeAmount, boolean isCustomizedPaymentAmount, String paymentDesc) {
        new AlertDialog.Builder(FeePaymentActivity.this)
                .setIcon(R.drawable.ic_rupee_indian_green)
                .setTitle("Confirm Payment")
                .setCancelable(false)
                .setMessage("Are you sure you want to pay ? " + getAmountInWords(Double.parseDouble(feeAmount), "hi", "IN") + " रूपये" + " + Transaction Fee")
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startOnlinePayment("", Common.currentParent.getMobileNo(), feeAmount, schoolRollNo + "_FEE", Common.currentParent.getName());
                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }


    /**
     * Admin route: asks for the transaction password and, if it matches
     * AnalyticsApplication.TRANSACTION_PASSWORD, records the payment directly through startPayment
     * with N/A as the payment id. No online gateway is involved.
     */
    public void showAdminFeeConfirmDialog(String feeAmount, boolean isCustomizedPaymentAmount, String paymentDesc) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(FeePaymentActivity.this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(30, 20, 30, 20);

        editInfo = new EditText(this);
        editInfo.setHint("Enter Password");
        editInfo.setPadding(20, 20, 20, 20);
        editInfo.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editInfo.setMaxLines(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editInfo.setBackground(getDrawable(R.drawable.edit_bg_black));
        }
        layout.addView(editInfo);

        alertDialog.setIcon(R.drawable.ic_rupee_indian_green)
                .setTitle("Confirm Payment")
                .setCancelable(false)
                .setMessage("Are you sure you want to pay ? " + getAmountInWords(Double.parseDouble(feeAmount), "hi", "IN") + " रूपये ");

        // The second setView replaces the first; the layout passed last already holds editInfo
        // with padding around it.
        alertDialog.setView(editInfo);
        alertDialog.setView(layout);
        alertDialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // equals returns false for a null password, so a missing password never matches
                // and reaches the second branch, which reports it as a loading or network problem;
                // any other mismatch is reported as a wrong password.
                if (editInfo.getText().toString().equals(AnalyticsApplication.TRANSACTION_PASSWORD)) {
                    startPayment(feeAmount, isCustomizedPaymentAmount, paymentDesc, "N/A");
                } else if (AnalyticsApplication.TRANSACTION_PASSWORD == null) {
                    Toast.makeText(FeePaymentActivity.this, "Unable to authenticate Password.. please check network connectivity or try again", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(FeePaymentActivity.this, "Incorrect Password.. please enter correct Password", Toast.LENGTH_LONG).show();
                }


            }
        });


        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .show();

    }


    /**
     * Records a payment. It builds a FeeTransaction stamped with the current time and writes it
     * under Fee_Transactions/<session>/<time>. Only after that write succeeds does it update the
     * student's Fee_Paid and UnPaid_Fee for the session and set the record's paymentStatus to
     * success or to statusFailed. Success closes the screen through showTransactionDetails, and
     * failures are shown in a dialog. paymentId is the Razorpay payment id, or N/A for admin
     * entries.
     */
    private void startPayment(String feeAmount, boolean isCustomizedPaymentAmount, String paymentDesc, String paymentId) {
        // A custom amount replaces the caller's description, so the stored record says Customized
        // payment whatever paymentDesc held.
        if (isCustomizedPaymentAmount) paymentDesc = "Customized payment";
        ProgressDialog progressDialog = new ProgressDialog(FeePaymentActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Making Payment.. please wait");
        progressDialog.show();

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();

        String date = df.format(calendar.getTime());
        // Both record types read this user's uid and either email or phone, so a signed-in
        // Firebase user is required here.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // The millisecond timestamp serves as the transaction id, the time field and the key of
        // the transaction node, and every later status update addresses the record by it.
        String currentTime = String.valueOf(System.currentTimeMillis());

        String studentName = getIntent().getStringExtra("studentName");
        String totalBalanceFeeStatus = getIntent().getStringExtra("totalBalanceFee");
        String previousBalance = getIntent().getStringExtra("previousBalance");
        String totalFullFee = getIntent().getStringExtra("totalFullFee");
        String balanceLeft;

        // balanceLeft is the paid amount minus the previousBalance extra: paying 1500 against a
        // previous balance of 4000 stores "-2500.0". Without that extra it is N/A.
        if (previousBalance != null) {
            balanceLeft = String.valueOf(Double.parseDouble(feeAmount) - Double.parseDouble(previousBalance));
        } else {
            balanceLeft = "N/A";
        }


        // Nothing is written while the student profile has not loaded; the progress dialog closes
        // and the user is asked to try again.
        if (student != null) {
            FeeTransaction feeTransaction;
            // Admin records are marked Manual and admin_registered and carry the admin's email.
            // User records are marked Online and user_registered and carry the user's phone number
            // instead. The first boolean flag is true for admins and false for users.
            if (AnalyticsApplication.isAdminAccess) {
                feeTransaction = new FeeTransaction(currentTime + "", studentName + "",
                        schoolRollNo + "", paymentDesc + "",
                        feeAmount + "", getAmountInWords(Double.parseDouble(feeAmount), "en", "US") + " Rupee Only",
                        balanceLeft + "",
                        previousBalance + "",
                        date + "",
                        currentUser.getUid() + "",
                        "Manual",
                        methodData + "",
                        methodDetails + "",
                        student.getStudentId() + "",
                        student.getPhone() + "",
                        currentUser.getUid() + "",
                        "no_phone",
                        currentUser.getEmail() + "",
                        currentTime + "",
                        paymentId + "",
                        currentUser.getEmail() + "",
                        "admin_registered",
                        true, isCustomizedPaymentAmount);

            } else {
                feeTransaction = new FeeTransaction(currentTime + "", studentName + "",
                        schoolRollNo + "", paymentDesc + "",
                        feeAmount + "", getAmountInWords(Double.parseDouble(feeAmount), "en", "US") + " Rupee Only",
                        balanceLeft,
                        previousBalance,
                        date + "",
                        currentUser.getUid() + "",
                        "Online",
                        methodData + "",
                        methodDetails + "",
                        student.getStudentId() + "",
                        student.getPhone() + "",
                        currentUser.getUid() + "",
                        currentUser.getPhoneNumber() + "",
                        "no_email",
                        currentTime + "",
                        paymentId + "",
                        "no_entry",
                        "user_registered",
                        false, isCustomizedPaymentAmount);

            }
            // keepSynced keeps a local copy of this node in step with the server, which the
            // session query further down also reads.
            feeTransactionsRef.keepSynced(true);
            // The record is written first. The fee totals below are touched only after the
            // database confirms this write, so a failed write leaves the totals unchanged.
            feeTransactionsRef.child(getCurrentSession()).child(currentTime).setValue(feeTransaction).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {

                        // Two per-student values for the current session, both stored as strings:
                        // Fee_Paid is the running total paid, and UnPaid_Fee is what remains.
                        DatabaseReference studentUnPaidFeeRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Fee_Management").child("Students_Fee_Record").child(studentId).child("Fee_Record_Details").child(getCurrentSession()).child("UnPaid_Fee");
                        studentUnPaidFeeRef.keepSynced(true);


                        DatabaseReference studentFeePaidRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Fee_Management").child("Students_Fee_Record").child(studentId).child("Fee_Record_Details").child(getCurrentSession()).child("Fee_Paid");
                        studentFeePaidRef.keepSynced(true);

                        // Fee_Paid is read once to choose the update route. If it exists, it is
                        // incremented in a transaction; otherwise it is rebuilt from this
                        // session's transaction history.
                        studentFeePaidRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                if (snapshot.exists()) {
                                    // A transaction rather than a plain write, so concurrent
                                    // payments each add their amount to the latest server value
                                    // instead of overwriting one another.
                                    studentFeePaidRef.runTransaction(new Transaction.Handler() {
                                        @SuppressLint("NewApi")
                                        @NonNull
                                        @Override
                                        public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                                            // With no cached value yet the handler returns the data as it is, and the
                                            // transaction runs again with the server's value; onComplete reports the outcome.
                                            if (currentData.getValue() != null) {
                                                String value = currentData.getValue(String.class);
                                                // Adds this payment to the stored total and keeps it
                                                // a string: "3000.0" plus "1500.0" gives "4500.0".
                                                currentData.setValue((value != null ? Double.parseDouble(value) + Double.parseDouble(feeTransaction.getTotalPaidAmount()) : 0.0) + "");
                                            }
                                            return Transaction.success(currentData);
                                        }

                                        @SuppressLint("NewApi")
                                        @Override
                                        public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot currentData) {

                                            // On commit, UnPaid_Fee becomes the totalFullFee extra
                                            // minus the new Fee_Paid total, e.g. 12000 − 4500
                                            // gives "7500.0"; with no committed value it becomes
                                            // "0.0". The totalFullFee extra must be numeric for
                                            // this route.
                                            if (committed) {

                                                double uPaidAmount;
                                                if (currentData != null && currentData.getValue(String.class) != null) {
                                                    uPaidAmount = Double.parseDouble(totalFullFee) - Double.parseDouble(currentData.getValue(String.class));
                                                } else {
                                                    uPaidAmount = 0;
                                                }
                                                studentUnPaidFeeRef.setValue(uPaidAmount + "");
                                                feeTransactionsRef.child(getCurrentSession()).child(currentTime).child("paymentStatus").setValue(statusSuccess);

                                                showTransactionDetails(true, "", feeTransaction.getTransactionId());
                                                Toast.makeText(FeePaymentActivity.this, "Payment Successful", Toast.LENGTH_SHORT).show();

                                                progressDialog.dismiss();
                                            } else {
                                                // If the transaction does not commit, a dialog that
                                                // closes the screen is shown and the record is
                                                // marked statusFailed; Fee_Paid keeps its old value.
                                                showDialogBoxWithIcon(FeePaymentActivity.this, "Payment Failed", "Payment Failed.. please try again later", false);
                                                Toast.makeText(FeePaymentActivity.this, "Payment Failed: Payment Failed.. please try again later", Toast.LENGTH_SHORT).show();
                                                feeTransactionsRef.child(getCurrentSession()).child(currentTime).child("paymentStatus").setValue(statusFailed);
                                                progressDialog.dismiss();
                                            }

                                        }
                                    });

                                } else {

                                    // Fee_Paid does not exist yet, so the paid total is rebuilt.
                                    // All of this session's transactions for this student are
                                    // fetched, and only those whose paymentStatus equals
                                    // statusSuccess are summed.
                                    feeTransactionsRef.child(getCurrentSession()).orderByChild("studentId").equalTo(studentId).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NotNull DataSnapshot dataSnapshot) {

                                            try {
                                                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                                                    double totalPaid = 0;
                                                    for (DataSnapshot transactionSnapshot : dataSnapshot.getChildren()) {

                                                        FeeTransaction pastTransaction = transactionSnapshot.getValue(FeeTransaction.class);

                                                        if (pastTransaction != null) {
                                                            if (statusSuccess.equals(pastTransaction.getPaymentStatus())) {
                                                                totalPaid += Double.parseDouble(pastTransaction.getTotalPaidAmount());
                                                            }
                                                        }


                                                    }
                                                    // Fee_Paid becomes the past successful total plus
                                                    // this payment, e.g. 3000 + 1500 gives "4500.0". In
                                                    // this route UnPaid_Fee is the totalBalanceFee extra
                                                    // minus this payment, e.g. 6000 − 1500 gives
                                                    // "4500.0", rather than totalFullFee as in the
                                                    // transaction route.
                                                    if (totalPaid > 0) {
                                                        studentFeePaidRef.setValue(totalPaid + Double.parseDouble(feeTransaction.getTotalPaidAmount()) + "");
                                                        feeTransactionsRef.child(getCurrentSession()).child(currentTime).child("paymentStatus").setValue(statusSuccess);

                                                        double uPaidAmount = Double.parseDouble(totalBalanceFeeStatus) - Double.parseDouble(feeTransaction.getTotalPaidAmount());
                                                        studentUnPaidFeeRef.setValue(uPaidAmount + "");
                                                        showTransactionDetails(true, "", feeTransaction.getTransactionId());

                                                        Toast.makeText(FeePaymentActivity.this, "Payment Successful", Toast.LENGTH_SHORT).show();

                                                        progressDialog.dismiss();
                                                    } else {
                                                        // With no past successes, the first recorded total
                                                        // is this payment's amount string alone, the same as
                                                        // in the empty-history branch below.
                                                        studentFeePaidRef.setValue(feeTransaction.getTotalPaidAmount());
                                                        feeTransactionsRef.child(getCurrentSession()).child(currentTime).child("paymentStatus").setValue(statusSuccess);

                                                        double uPaidAmount = Double.parseDouble(totalBalanceFeeStatus) - Double.parseDouble(feeTransaction.getTotalPaidAmount());
                                                        studentUnPaidFeeRef.setValue(uPaidAmount + "");
                                                        showTransactionDetails(true, "", feeTransaction.getTransactionId());

                                                        Toast.makeText(FeePaymentActivity.this, "Payment Successful", Toast.LENGTH_SHORT).show();

                                                        progressDialog.dismiss();
                                                    }
                                                } else {
                                                    studentFeePaidRef.setValue(feeTransaction.getTotalPaidAmount());
                                                    feeTransactionsRef.child(getCurrentSession()).child(currentTime).child("paymentStatus").setValue(statusSuccess);

                                                    double uPaidAmount = Double.parseDouble(totalBalanceFeeStatus) - Double.parseDouble(feeTransaction.getTotalPaidAmount());
                                                    studentUnPaidFeeRef.setValue(uPaidAmount + "");
                                                    showTransactionDetails(true, "", feeTransaction.getTransactionId());

                                                    Toast.makeText(FeePaymentActivity.this, "Payment Successful", Toast.LENGTH_SHORT).show();

                                                    progressDialog.dismiss();

                                                }

                                            } catch (Exception e) {
                                                // Any failure while summing ends here, including an
                                                // amount string that parseDouble rejects, such as
                                                // the totalBalanceFee extra. The record is then
                                                // marked failed, but writes issued before the
                                                // failing line are not undone.
                                                e.printStackTrace();
                                                showDialogBoxWithIcon(FeePaymentActivity.this, "Payment Failed", "" + e.getMessage(), false);
                                                feeTransactionsRef.child(getCurrentSession()).child(currentTime).child("paymentStatus").setValue(statusFailed);
                                                progressDialog.dismiss();
                                            }

                                        }

                                        @Override
                                        public void onCancelled(@NotNull DatabaseError databaseError) {
                                            // A cancelled query is handled like a failed payment:
                                            // the record is marked statusFailed and the dialog
                                            // closes the screen.
                                            showDialogBoxWithIcon(FeePaymentActivity.this, "Payment Failed", "" + databaseError.getMessage(), false);
                                            Toast.makeText(FeePaymentActivity.this, "Payment Failed: " + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                                            feeTransactionsRef.child(getCurrentSession()).child(currentTime).child("paymentStatus").setValue(statusFailed);
                                            progressDialog.dismiss();

                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                // A cancelled read of Fee_Paid marks the record failed, and
                                // neither total is changed.
                                showDialogBoxWithIcon(FeePaymentActivity.this, "Payment Failed", "" + databaseError.getMessage(), false);
                                Toast.makeText(FeePaymentActivity.this, "Payment Failed: " + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                                feeTransactionsRef.child(getCurrentSession()).child(currentTime).child("paymentStatus").setValue(statusFailed);


                                progressDialog.dismiss();
                            }
                        });

                    } else {
                        // The record itself was not written, so no status update is attempted;
                        // only a toast reports the error, and the screen stays open.
                        progressDialog.dismiss();
                        Toast.makeText(FeePaymentActivity.this, "Transaction Failed Exception: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else {
            progressDialog.dismiss();
            Toast.makeText(this, "Student info not found.. Try Again", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens the details screen for the given transaction id and finishes this one, so going back
     * does not return to the payment form.
     */
    public void showTransactionDetails(boolean isSuccess, String message, String transactionId) {
        startActivity(new Intent(FeePaymentActivity.this, TransactionDetailsActivity.class)
                .putExtra("transactionId", transactionId));
        finish();
    }

    /**
     * Probes connectivity by opening a TCP connection, within 1.5 seconds, to the host and port
     * from the online.check.host and online.check.port system properties, or their defaults. Any
     * IOException, including a timeout, counts as offline. The call blocks the calling thread, and
     * payNow runs it on the main thread.
     */
    public boolean isOnline() {
        try {
            Socket sock = new Socket();
            SocketAddress sockaddr = new InetSocketAddress(System.getProperty("online.check.host", "8.8.8.8"), Integer.getInteger("online.check.port", 53));
            sock.connect(sockaddr, 1500); // Timeout 1.5s
            sock.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Classifies a month's balance. Zero or above is Paid and adds monthPosition to paidMonthList
     * unless it is "0"; repeated calls add repeated entries. A shortfall smaller than one month's
     * fee returns that negative amount, passed through FeeDetailsActivity.getRoundOffTwoDecimal,
     * as text. A shortfall of a full month or more is UnPaid. With oneMonthFee 1000, -300 gives
     * the rounded -300 as text, and -1000 gives UnPaid.
     */
    public String getFeeAmountStatus(double feeAmount, double oneMonthFee, String monthPosition) {

        if (feeAmount >= 0) {
            if (!monthPosition.equals("0")) {
                paidMonthList.add(monthPosition);
            }

            return "Paid";
        } else if (feeAmount > -oneMonthFee) {
            return FeeDetailsActivity.getRoundOffTwoDecimal(feeAmount) + "";
        } else {
            return "UnPaid";
        }

    }

    /**
     * Numeric counterpart of getFeeAmountStatus that never goes below -oneMonthFee: with
     * oneMonthFee 1000, 200 gives 0, -300 gives the rounded -300, and -1500 is capped at the
     * rounded -1000.
     */
    private double getFeeAmountNumber(double feeAmount, double oneMonthFee) {

        if (feeAmount >= 0) {
            return 0;
        } else if (feeAmount > -oneMonthFee) {
            return FeeDetailsActivity.getRoundOffTwoDecimal(feeAmount);
        } else {
            return FeeDetailsActivity.getRoundOffTwoDecimal(-oneMonthFee);
        }

    }


    @Override
    public void onBackPressed() {
        // Finishes with the activity's exit transition instead of the default back handling.
        ActivityCompat.finishAfterTransition(FeePaymentActivity.this);
    }


    /**
     * Closes the screen without recording a payment.
     */
    public void close(View view) {
        finish();
    }

    public void payNow(View view) {
        // Clearing the flag first keeps a pause during the payment flow, such as Checkout opening
        // over this screen, from closing it.
        finishActivity = false;
        ProgressDialog progressDialog = new ProgressDialog(FeePaymentActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Processing.. Just a second");
        progressDialog.show();

        // The 100 ms post lets the progress dialog appear before isOnline runs on the main thread,
        // where it can block for up to 1.5 seconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isOnline()) {
                    progressDialog.dismiss();
                    // The checkbox state becomes isCustomizedPaymentAmount, and the field's
                    // current text is the amount that validatePayment checks next.
                    if (checkPayFullBalance.isChecked()) {
                        validatePayment(editFeeAmount.getText().toString(), true, paymentDesc);
                    } else {
                        validatePayment(editFeeAmount.getText().toString(), false, paymentDesc);
                    }
                } else {
                    showDialogBoxWithIcon(FeePaymentActivity.this, "Internet Not Working", "Your Internet connection not working properly.. please try again later", false);
                    progressDialog.dismiss();
                }
            }
        }, 100);


    }

    /**
     * Checks run in order and stop at the first failure: empty amount, amount above the balance
     * shown in txtTotalBalance, amount below AnalyticsApplication.MINIMUM_PAY_AMOUNT, no payment
     * method, and missing details for any method other than Cash. A valid amount is rounded and
     * passed to the admin password dialog or to the parent confirmation; when online payments are
     * off, the user sees a notice instead.
     */
    public void validatePayment(String paidFee, boolean isCustomizedPaymentAmount, String paymentDesc) {
        methodDetails = editPayMethodDetails.getText().toString();

        // Non-admin users have no method selector, so their method and details are fixed to Online
        // here, and both method checks below pass.
        if (!AnalyticsApplication.isAdminAccess) {
            methodData = "Online";
            methodDetails = "Online Payment";
        }

        // The empty check must come first, because the branches after it parse the text. With a
        // balance of 6000 and a minimum of 100, amounts of 100 and 6000 pass, while 99 and 6000.5
        // fail.
        if (paidFee.isEmpty()) {
            Toast.makeText(this, "Enter a amount first to pay", Toast.LENGTH_LONG).show();
            editFeeAmount.setError("Enter Amount");
            editFeeAmount.requestFocus();

        } else if (Double.parseDouble(paidFee) > Double.parseDouble(txtTotalBalance.getText().toString())) {
            Toast.makeText(this, "Amount should not exceed TotalBalanceAmount", Toast.LENGTH_LONG).show();
            editFeeAmount.setError("Amount exceed TotalBalanceAmount");
            editFeeAmount.requestFocus();
        } else if (Double.parseDouble(paidFee) < Double.parseDouble(AnalyticsApplication.MINIMUM_PAY_AMOUNT)) {
            Toast.makeText(this, "Amount should be greater than " + AnalyticsApplication.MINIMUM_PAY_AMOUNT, Toast.LENGTH_LONG).show();
            editFeeAmount.setError("Amount is lower than " + AnalyticsApplication.MINIMUM_PAY_AMOUNT);
            editFeeAmount.requestFocus();
        } else if (methodData == null) {
            Toast.makeText(this, "Choose a payment method first", Toast.LENGTH_LONG).show();
        } else if (methodData.equals("Cash") || !methodDetails.isEmpty()) {

            // Cash details are filled in rather than typed: Cash Payment for admins, Online
            // Payment otherwise.
            if (methodData.equals("Cash")) {
                if (AnalyticsApplication.isAdminAccess)
                    methodDetails = "Cash Payment";
                else
                    methodDetails = "Online Payment";
            }


            // The unrounded amount is kept in feePaidAmount for the online route, where
            // onPaymentSuccess records it; the dialogs below receive the rounded copy.
            this.isCustomizedPaymentAmount = isCustomizedPaymentAmount;
            this.feePaidAmount = paidFee;

            paidFee = FeeDetailsActivity.getRoundOffTwoDecimal(Double.parseDouble(paidFee)) + "";
            if (AnalyticsApplication.isAdminAccess) {
                showAdminFeeConfirmDialog(paidFee, isCustomizedPaymentAmount, paymentDesc);
            } else {
                // ONLINE_PAYMENTS_STATUS enables the Checkout route for parents; when it is off,
                // they only see a notice with the admin contact number.
                if (AnalyticsApplication.ONLINE_PAYMENTS_STATUS) {
                    showParentFeeConfirmDialog(paidFee, isCustomizedPaymentAmount, paymentDesc);
                } else {
                    showOnlinePayMsgDialog();
                    Toast.makeText(this, "Online Fee Payments are not available for now", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(this, "Enter payment method details", Toast.LENGTH_LONG).show();
            editPayMethodDetails.setError("Required Details");
            editPayMethodDetails.requestFocus();
        }

    }


    /**
     * The session runs from April to March. For calendar year Y, months January to March give
     * "(Y-1)-yy" with yy the last two digits of Y, and April to December give "Y-yy" with yy from
     * Y+1. Math.max keeps the substring start at 0 for a year string shorter than two characters.
     */
    public String getCurrentSession() {
        DateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH); // 0 to 11
        int year = calendar.get(Calendar.YEAR);

        if (month < 3)
            year = year - 1;
        String nextYear = String.valueOf(year + 1);

        return year + "-" + nextYear.substring(Math.max(nextYear.length() - 2, 0));
    }


    /**
     * Shown when online payments are off; both buttons only dismiss the notice, so the form stays
     * open.
     */
    public void showOnlinePayMsgDialog() {
        new AlertDialog.Builder(FeePaymentActivity.this)
                .setTitle("Online Payments Not Available")
                .setIcon(R.drawable.ic_credit_card_red_24dp)
                .setCancelable(false)
                .setMessage("Online Fee Payment is not available for now.. Please contact in school on contact no. " + AnalyticsApplication.ADMIN_CONTACT_NO + " or check again later")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();


    }


    @SuppressLint({"NewApi", "CheckResult"})
    public void showDialogBoxWithIcon(Context context, String title, String message, boolean isSuccess) {
        Drawable icon = isSuccess ? getDrawable(R.drawable.ic_success_green_24dp) : getDrawable(R.drawable.ic_failed_red_24dp);
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(icon)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FeePaymentActivity.this.finish();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FeePaymentActivity.this.finish();
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }


    /**
     * Builds the Checkout options and opens the payment screen, and the result arrives in
     * onPaymentSuccess or onPaymentError. The key id is set only when Config provides one, and
     * studentSchoolRollNo is shown as the description.
     */
    public void startOnlinePayment(String email, String contact, String paidFeeAmount, String studentSchoolRollNo, String studentName) {

        Checkout checkout = new Checkout();

        if (Config.SCHOOL_FEE_API_KEY_ID_LIVE != null) {
            checkout.setKeyID(Config.SCHOOL_FEE_API_KEY_ID_LIVE);
        }


        try {
            JSONObject options = new JSONObject();

            options.put("name", "Demo Academy");
            options.put("description", studentSchoolRollNo);
            options.put("image", "https://assets.example/logo_square.jpg");
            options.put("currency", "INR");

            // With the transaction fee switched on, the charge is the fee amount plus
            // FeeDetailsActivity.getPayableTax of it at TRANSACTION_FEE_PERCENT.
            if (AnalyticsApplication.TRANSACTION_FEE_STATUS) {
                double totalPayTaxAmount = FeeDetailsActivity.getPayableTax(Double.parseDouble(paidFeeAmount), Double.parseDouble(AnalyticsApplication.TRANSACTION_FEE_PERCENT));

                double finalTotalPaidAmount = Double.parseDouble(paidFeeAmount) + totalPayTaxAmount;
                // The int cast applies before the multiplication, so the rounded total is cut to
                // whole rupees and then converted to paise: 1530.60 becomes 1530, then 153000
                // paise. onlinePaidAmount keeps the same whole-rupee figure, so the capture in
                // onPaymentSuccess requests the amount sent here.
                options.put("amount", (int) FeeDetailsActivity.getRoundOffTwoDecimal(finalTotalPaidAmount) * 100); // amount in paise
                onlinePaidAmount = (int) FeeDetailsActivity.getRoundOffTwoDecimal(finalTotalPaidAmount) + "";
            } else {
                options.put("amount", (int) FeeDetailsActivity.getRoundOffTwoDecimal(Double.parseDouble(paidFeeAmount)) * 100); // amount in paise
                onlinePaidAmount = (int) FeeDetailsActivity.getRoundOffTwoDecimal(Double.parseDouble(paidFeeAmount)) + "";
            }


            JSONObject preFill = new JSONObject();
            preFill.put("email", email);
            preFill.put("contact", contact);

            options.put("prefill", preFill);

            checkout.open(FeePaymentActivity.this, options);
        } catch (Exception e) {
            // A JSON or Checkout error only shows a toast; nothing is recorded, and the form stays
            // open.
            Toast.makeText(FeePaymentActivity.this, "Error in payment: " + e.getMessage(), Toast.LENGTH_SHORT).show();

            e.printStackTrace();
        }
    }


    /**
     * Captures the authorised payment for onlinePaidAmount in paise, e.g. "1530" gives 153000,
     * using the key id and secret from Config. It then records the fee through startPayment with
     * feePaidAmount, which excludes the transaction fee, and the Razorpay payment id. A capture
     * error shows the failure view and records nothing.
     */
    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {
        try {

            // This network call runs on the main thread, which the StrictMode policy set in
            // onCreate does not block.
            RazorpayClient client = new RazorpayClient(Config.SCHOOL_FEE_API_KEY_ID_LIVE, Config.SCHOOL_FEE_API_KEY_SECRET_LIVE);
            JSONObject options = new JSONObject();
            options.put("amount", Integer.parseInt(onlinePaidAmount) * 100);
            options.put("currency", "INR");
            client.Payments.capture(razorpayPaymentID, options);

        } catch (RazorpayException | JSONException e) {
            e.printStackTrace();
            this.failedReason = e.getMessage();
            onFailureView();
            return;
        }
        try {
            // This catch covers only exceptions thrown while startPayment starts its work, since
            // its database results arrive later in callbacks; the message includes the payment id
            // so the received payment can be traced.
            startPayment(feePaidAmount, isCustomizedPaymentAmount, paymentDesc, razorpayPaymentID);
        } catch (Exception e) {
            try {
                e.printStackTrace();
                showDialogBoxWithIcon(this, "Payment Failed", "Payment " + razorpayPaymentID + " was received but could not be recorded: " + e.getMessage(), false);
            } catch (Exception e1) {
                Log.e(TAG, "Exception in onPaymentSuccess", e1);
            }
        }
    }

    /**
     * Stores the reason from Checkout and switches to the failure view; no transaction is written
     * for a failed payment.
     */
    @Override
    public void onPaymentError(int code, String failedReason) {
        try {
            Toast.makeText(this, "Payment failed: " + code + " " + failedReason, Toast.LENGTH_SHORT).show();
            this.failedReason = failedReason;

            Toast.makeText(getApplicationContext(), "Failed: " + failedReason, Toast.LENGTH_LONG).show();
            onFailureView();
        } catch (Exception e) {
            Log.e(TAG, "Exception in onPaymentError", e);
        }
    }


}
