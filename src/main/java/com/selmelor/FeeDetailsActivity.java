/*
 * Shows one student's fees for the current April-to-March session and lets the user start a
 * payment for selected rows. onCreate sets up the views and database references and attaches a
 * live listener to the student's successful transactions in the session. onResume runs
 * loadFeeData, which chains listeners: student info starts the bus fare and fee record listeners,
 * and the fee record listener starts the class fee listener. The class fee listener subtracts each
 * row's charge from the paid amount in turn to mark rows paid, partly paid or unpaid, then fills
 * the list and pie chart and writes a service validity date. The listener fields are shared across
 * these callbacks; each load replaces the listeners it added before, and onDestroy removes them.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Adapters.FeeHistoryAdapter;
import com.selmelor.Adapters.FeeIncludeListAdapter;
import com.selmelor.Model.FeeClass;
import com.selmelor.Model.FeeIndex;
import com.selmelor.Model.FeeStudent;
import com.selmelor.Model.FeeTransaction;
import com.selmelor.Model.Student;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.jetbrains.annotations.NotNull;

/**
 * Fee logic is kept in this screen; checkInternet overrides a method inherited from the
 * superclass, and the static session and date helpers can be called without an instance.
 */
public class FeeDetailsActivity extends AboutActivity {
    /**
     * Each instance keeps the id it was started with, set from the intent in onCreate.
     */
    private String studentId = "not_available";
    /**
     * Arrow angle for the total fee section, switched between 180 and 0 on each tap; the paid fee
     * arrow starts at 0, so the two arrows start turned opposite ways.
     */
    int rotationAngleTotalFee = 180;
    int rotationAnglePaidFee = 0;
    private RecyclerView mPeopleRV;
    /**
     * The four amount strings come from the database as text and are parsed with
     * Double.parseDouble in the class fee listener; a parse failure is caught there, logged, and
     * the list and chart are still refreshed.
     */
    String admissionFeeAmount;
    String oneMonthFeeAmount;
    String previousSessionBalance;
    /**
     * Written by the bus stops listener and read by the class fee listener, which uses whatever
     * value has arrived by the time it fires.
     */
    String busFareFee;
    private ProgressBar progressBar, feeHistoryProgressBar;
    private ProgressDialog progressDialog;
    /**
     * All three are created in onCreate with keepSynced(true), so the client keeps these locations
     * cached and synced even while no listener is attached.
     */
    private DatabaseReference studentFeeRecordRef, feeClassesRef, feeTransactionsRef;
    private RecyclerView feeHistoryRecyclerView;
    DatabaseReference attendanceRef, studentsInfo_Ref;
    private DatabaseReference busStopsRef, feeClassRef;
    /**
     * Each listener is stored next to the reference or query it was added to, so it can be removed
     * from that same location before a new one is added and again in onDestroy.
     */
    private Query feeHistoryQuery;
    private ValueEventListener feeHistoryListener, studentInfoListener, busStopsListener, feeRecordListener, feeClassListener;

    TextView txtTotalFee, txtPaidFee, txtUnPaidFee, txtFeeConcession, txtFeeInfoMsg, txtServiceValidity,
            txtName, txtFName, txtMName, txtAddress, txtPhone, txtClass, txtRollNo, txtStudentId;
    Button editFeeRecord;
    CardView cardFeeInfoMessage;
    LinearLayout layoutFeeConcession;
    ImageView imgFeeTrue, imgFeeFalse, imgFeeNA;
    ProgressBar progressBarFeeStatus;
    CircleImageView imageView;
    PieChart pieChartFee;
    PieDataSet dataSet;
    boolean isFeePaid = false;
    private FeeIncludeListAdapter adapter;
    private FeeHistoryAdapter feeHistoryAdapter;
    /**
     * Rows of the fee table: an optional previous balance row, then one row per charged month with
     * admission added to the first one; cleared at the start of each listener firing and rebuilt
     * by the class fee listener.
     */
    ArrayList<FeeIndex> feeArrayList = new ArrayList<>();
    /**
     * Full month names, such as "April", appended by getFeeAmountStatus in row order for each
     * month whose running balance stayed at or above zero; the last entry sets the service
     * validity.
     */
    ArrayList<String> paidMonthList = new ArrayList<>();
    ArrayList<FeeTransaction> feeHistoryList = new ArrayList<>();
    /**
     * Holds two entries after a fee calculation, paid first and due second, matching the first two
     * chart colours.
     */
    ArrayList<PieEntry> feePieList = new ArrayList<>();
    ArrayList<String> feeNameList = new ArrayList<>();

    private String busStopId;
    private String imageUrl;
    private String studentName;
    private String schoolRollNo;

    /**
     * Totals from the last fee calculation; totalBalanceFee and grandTotalFee are also passed to
     * the payment screen.
     */
    private double totalMonthlyFee;
    private double grandTotalFee;
    private double totalBalanceFee;
    private double firstMonthFee;
    /**
     * Amount already paid this session, as text; set to "0" when the student has no fee record or
     * no transactions, and while it is null the class fee listener is not attached.
     */
    String paidFee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_details);
        // A thread policy built with no detections flags nothing, so the blocking socket check in
        // isOnline can run on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().build();
        StrictMode.setThreadPolicy(policy);

        // The dialog cannot be dismissed by tapping outside, but the rest of onCreate still runs
        // below it; only pressing OK ends the screen.
        if (AnalyticsApplication.FEE_MASTER_BLOCK) {
            new AlertDialog.Builder(this)
                    .setTitle("Fee Service Not Available")
                    .setCancelable(false)
                    .setMessage("Fee service is not available at this time.. contact in school for more details")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create().show();
        }

        txtTotalFee = findViewById(R.id.txtTotalFee);
        txtPaidFee = findViewById(R.id.txtPaidFee);
        txtUnPaidFee = findViewById(R.id.txtUnPaidFee);
        imgFeeTrue = findViewById(R.id.imgFeeTrue);
        imgFeeFalse = findViewById(R.id.imgFeeFalse);
        imgFeeNA = findViewById(R.id.imgFeeNA);
        progressBarFeeStatus = findViewById(R.id.progressBarFeeStatus);
        txtFeeConcession = findViewById(R.id.txtFeeConcession);
        layoutFeeConcession = findViewById(R.id.layoutFeeConcession);
        cardFeeInfoMessage = findViewById(R.id.cardFeeInfoMessage);
        txtFeeInfoMsg = findViewById(R.id.txtFeeInfoMsg);
        txtServiceValidity = findViewById(R.id.txtServiceValidity);

        txtName = findViewById(R.id.txtName);
        txtFName = findViewById(R.id.txtFName);
        txtMName = findViewById(R.id.txtMName);
        txtAddress = findViewById(R.id.txtAddress);
        txtPhone = findViewById(R.id.txtPhone);
        txtClass = findViewById(R.id.txtClass);
        txtRollNo = findViewById(R.id.txtRollNo);
        txtStudentId = findViewById(R.id.txtStudentId);
        imageView = findViewById(R.id.imgStudentPhoto);
        editFeeRecord = findViewById(R.id.editFeeRecord);
        // The edit button is shown only for admin access; otherwise it keeps its visibility from
        // the layout.
        if (AnalyticsApplication.isAdminAccess) {
            editFeeRecord.setVisibility(View.VISIBLE);
        }
        pieChartFee = findViewById(R.id.pieChartFee);

        progressDialog = new ProgressDialog(this);
        progressBar = findViewById(R.id.progressBar);

        mPeopleRV = findViewById(R.id.myRecycleView);
        mPeopleRV.hasFixedSize();
        // Nested scrolling is turned off so the list scrolls together with the enclosing layout
        // instead of on its own.
        mPeopleRV.setNestedScrollingEnabled(false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mPeopleRV.setLayoutManager(mLayoutManager);

        feeHistoryProgressBar = findViewById(R.id.feeHistoryProgressBar);
        feeHistoryRecyclerView = findViewById(R.id.feeHistoryRecyclerView);
        feeHistoryRecyclerView.hasFixedSize();
        feeHistoryRecyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager mLayoutManagerHistory = new LinearLayoutManager(getApplicationContext());
        feeHistoryRecyclerView.setLayoutManager(mLayoutManagerHistory);

        // The expand and collapse toggles are wired before any data arrives, so the sections
        // respond right away.
        setExpendableView();
        // The info card appears only when the app-wide flag is on, and shows the app-wide message
        // text.
        if (AnalyticsApplication.FEE_INFO_MESSAGE_STATUS) {
            cardFeeInfoMessage.setVisibility(View.VISIBLE);
            txtFeeInfoMsg.setText(AnalyticsApplication.FEE_INFO_MESSAGE_TEXT);
        }

        // Class fees are stored per combined class key, which loadFeeData reads from the Student
        // model.
        feeClassesRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Fee_Management").child("ClassWise_Fee");
        feeClassesRef.keepSynced(true);

        studentFeeRecordRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Fee_Management").child("Students_Fee_Record");
        studentFeeRecordRef.keepSynced(true);

        feeTransactionsRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Fee_Management").child("Fee_Transactions");
        feeTransactionsRef.keepSynced(true);

        // May be null when the extra is missing; loadFeeHistory and onResume handle that case.
        studentId = getIntent().getStringExtra("studentId");

        // This must follow the creation of feeTransactionsRef above, which loadFeeHistory queries;
        // the history is loaded once here and then stays live through its listener.
        loadFeeHistory(getCurrentSession(), studentId);

        // loadFeeData assigns this reference again each time it runs, so this value only matters
        // until the first resume.
        studentsInfo_Ref = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Students_Info");
        studentsInfo_Ref.keepSynced(true);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();

        // checkInternet only shows a dialog when both networks are down; the code below keeps
        // running either way.
        checkInternet(this);
        // Runs on every resume, for example after returning from the edit screen, and loadFeeData
        // replaces the listeners from the previous run rather than adding more.
        if (studentId != null) {
            loadFeeData();
        }
        // isOnline blocks this thread for up to its timeout before the dialog decision is made.
        if (!isOnline()) {
            Drawable icon = this.getDrawable(R.drawable.ic_failed_red_24dp);
            showDialogBoxWithIcon(this, "Internet Not Working", "Your Internet connection not working properly.. please try again later", icon);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each listener is removed from the same reference or query it was added to, so no
        // callback reaches the views after the activity is gone.
        if (feeHistoryListener != null) feeHistoryQuery.removeEventListener(feeHistoryListener);
        if (studentInfoListener != null) studentsInfo_Ref.child(studentId).removeEventListener(studentInfoListener);
        if (busStopsListener != null) busStopsRef.removeEventListener(busStopsListener);
        if (feeRecordListener != null) studentFeeRecordRef.child(studentId).removeEventListener(feeRecordListener);
        if (feeClassListener != null) feeClassRef.removeEventListener(feeClassListener);
    }

    @Override
    public void checkInternet(Context context) {
        // getNetworkInfo returns null for a network type the device lacks, which is why both
        // results are checked for null below.
        ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Either network connected is enough; a device without one of them has a null info for it.
        // Otherwise the toast and the blocking dialog are shown.
        if ((wifiInfo != null && wifiInfo.isConnected()) | (mobileInfo != null && mobileInfo.isConnected())) {
            return;
        }

        Toast.makeText(context, "No Internet Connection", Toast.LENGTH_LONG).show();
        new AlertDialog.Builder(context)
                .setTitle("No Internet Connection")
                .setCancelable(false)
                .setMessage("Please check your mobile data connection and try again.")
                .setPositiveButton("ReTry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // recreate restarts the activity, running onCreate and onResume again, so
                        // this check is repeated.
                        recreate();
                    }
                })
                .setNegativeButton("GO Back", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                }).create().show();
    }

    /**
     * Classifies one fee row from the running balance left after subtracting that row's charge.
     * Example with a monthly charge of 1000: a balance of 200 gives "Paid", -500 gives "-500.0"
     * for partly paid, and -1000 or lower gives "UnPaid".
     */
    public String getFeeAmountStatus(double feeCheck, double oneMonthFeeTotal, String current_months_name) {
        if (feeCheck >= 0) {
            // The previous balance row passes "0" as its name, so it is never recorded as a paid
            // month.
            if (!current_months_name.equals("0")) {
                paidMonthList.add(current_months_name);
            }
            return "Paid";
        } else if (feeCheck > -(oneMonthFeeTotal)) {
            return "" + getRoundOffTwoDecimal(feeCheck);
        } else {
            return "UnPaid";
        }
    }

    /**
     * Gives the amount still owed on a row as zero or a negative number, using the same three
     * cases as getFeeAmountStatus. Example with a charge of 1000: a balance of 200 gives 0, -500
     * gives -500, and -1700 gives -1000, so a row never owes more than its own charge.
     */
    private double getFeeAmountNumber(double feeCheck, double oneMonthFeeTotal) {
        if (feeCheck >= 0) {
            return 0;
        } else if (feeCheck > -(oneMonthFeeTotal)) {
            return getRoundOffTwoDecimal(feeCheck);
        } else {
            return getRoundOffTwoDecimal(-(oneMonthFeeTotal));
        }
    }

    /**
     * Uses the English three-letter abbreviation of the current month, such as "Apr", regardless
     * of the device locale.
     */
    public static String getCurrentFiscalMonthName() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat month_date = new SimpleDateFormat("MMM", Locale.ENGLISH);
        return month_date.format(cal.getTime());
    }

    /**
     * Returns the last day of the named month of the current session, formatted as dd-MM-yyyy.
     * January to March fall in the year after the session's start year, and the other months in
     * it. Example: in the session starting in year Y, "March" gives 31-03-(Y+1). A parse failure
     * falls back to the current month.
     */
    public static String getLastDateOfSessionMonth(String monthName) {
        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        // Calendar.MONTH counts from 0, so values below 3 are January to March, which belong to
        // the session that started the year before.
        if (month < 3) {
            year = year - 1;
        }

        // Full month names such as "April" are accepted by the MMM parse pattern, because
        // SimpleDateFormat parses both long and short month names.
        String date = monthName + "-" + year;
        DateFormat df = new SimpleDateFormat("MMM-yyyy", Locale.ENGLISH);

        try {
            cal.setTime(Objects.requireNonNull(df.parse(date)));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat actualDate = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        Date getDate = null;
        try {
            getDate = df.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar monthLastDate = Calendar.getInstance();
        if (getDate != null) {
            monthLastDate.setTime(getDate);
        }

        // The year is chosen again from the parsed month, so January to March move to the
        // session's second year whichever month it is today.
        monthLastDate.set(Calendar.YEAR, (monthLastDate.get(Calendar.MONTH) < 3) ? year + 1 : year);
        // getActualMaximum gives the real month length, so February ends on the 28th or 29th
        // according to that year.
        int lastDay = monthLastDate.getActualMaximum(Calendar.DATE);
        monthLastDate.set(Calendar.DATE, lastDay);

        return actualDate.format(monthLastDate.getTime());
    }

    /**
     * Returns the first of April of the session's start year in dd-MM-yyyy form, for example
     * 01-04-Y when it is currently between April of Y and March of Y+1.
     */
    public static String getSessionStartDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        if (month < 3) {
            year = year - 1;
        }
        String start = year + 1 + "";
        String s = start.substring(Math.max(start.length() - 2, 0));

        return "01-04" + "-" + year;
    }

    /**
     * Builds the session key as start year, a dash, and the last two digits of the next year.
     * Example: in any month from April of Y to March of Y+1 the result is "Y-" followed by the
     * last two digits of Y+1.
     */
    public static String getCurrentSession() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        if (month < 3) {
            year = year - 1;
        }
        // Math.max keeps substring from getting a negative start index if the year string has
        // fewer than two digits.
        String start = year + 1 + "";
        String s = start.substring(Math.max(start.length() - 2, 0));

        return year + "-" + s;
    }

    /**
     * Same format as getCurrentSession, moved back one year; this key locates the previous
     * session's unpaid fee in the student's fee record.
     */
    public static String getPreviousSession() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        if (month < 3) {
            year = year - 1;
        }

        int lastSessionYear = year - 1;
        String lastStart = lastSessionYear + 1 + "";
        String last = lastStart.substring(Math.max(lastStart.length() - 2, 0));

        return lastSessionYear + "-" + last;
    }

    /**
     * Returns the discount amount, not the discounted price: 10 percent of 1000 gives 100, which
     * the caller subtracts from the monthly fee.
     */
    public static double calculateConcessionFee(double amount, double concessionPercent) {
        return getRoundOffTwoDecimal((concessionPercent / 100) * amount);
    }

    /**
     * Returns calFee percent of calGST, rounded; for example 18 with 1000 gives 180.
     */
    public static double getPayableTax(double calGST, double calFee) {
        return getRoundOffTwoDecimal((calFee / 100) * calGST);
    }

    /**
     * Rounds half up to two decimals by scaling by 100 and using Math.round: 33.3333 becomes
     * 3333.33, rounds to 3333 and returns 33.33.
     */
    public static double getRoundOffTwoDecimal(double value) {
        long factor = (long) Math.pow(10, 2);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * A new adapter is made on each call from the current feeArrayList, so the list always matches
     * the last calculation.
     */
    private void setFeeTotalIndex() {
        adapter = new FeeIncludeListAdapter(feeArrayList, this);
        mPeopleRV.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        progressBar.setVisibility(View.GONE);
        TextView nodata = findViewById(R.id.txtNoData);
        // The empty message is shown when no rows were built, for example when the class fee data
        // is missing.
        if (feeArrayList.size() < 1) {
            nodata.setVisibility(View.VISIBLE);
        } else {
            nodata.setVisibility(View.GONE);
        }
    }

    /**
     * session is a key in the getCurrentSession format; the query matches transactions whose
     * studentId child equals the given id.
     */
    public void loadFeeHistory(String session, String studentId) {
        if (studentId != null) {
            // The listener stays attached until onDestroy, so the history refreshes on every change to
            // this student's transactions in the session. Only rows with status "success" are listed.
            feeHistoryQuery = feeTransactionsRef.child(session).orderByChild("studentId").equalTo(studentId);
            feeHistoryListener = feeHistoryQuery.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                    try {
                        // When the query matches nothing, the old list is cleared and an empty
                        // adapter is set, so rows from an earlier firing disappear.
                        if (dataSnapshot.exists()) {
                            ArrayList<FeeTransaction> newList = new ArrayList<>();
                            for (DataSnapshot getHistorySnap : dataSnapshot.getChildren()) {
                                FeeTransaction getModel = getHistorySnap.getValue(FeeTransaction.class);
                                if (getModel != null) {
                                    if ("success".equals(getModel.getPaymentStatus())) {
                                        newList.add(getModel);
                                    }
                                }
                                feeHistoryList = newList;
                            }

                            if (feeHistoryList != null) {
                                // The third adapter argument is false here; the history adapter's
                                // use of it is defined in that adapter.
                                feeHistoryAdapter = new FeeHistoryAdapter(feeHistoryList, FeeDetailsActivity.this, false);
                                feeHistoryRecyclerView.setAdapter(feeHistoryAdapter);
                                feeHistoryAdapter.notifyDataSetChanged();
                            }
                        } else {
                            try {
                                feeHistoryList.clear();
                                feeHistoryAdapter = new FeeHistoryAdapter(feeHistoryList, FeeDetailsActivity.this, false);
                                feeHistoryRecyclerView.setAdapter(feeHistoryAdapter);
                                feeHistoryAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs on both branches, so the progress bar is hidden and the empty
                        // message follows the list size once the first answer arrives.
                        feeHistoryProgressBar.setVisibility(View.GONE);
                        TextView nodata = findViewById(R.id.txtFeeHistoryNoData);
                        if (feeHistoryList.size() < 1) {
                            nodata.setVisibility(View.VISIBLE);
                        } else {
                            nodata.setVisibility(View.GONE);
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        } else {
            // Without a student id no query is made, so the spinners are hidden at once and the
            // empty history message is shown.
            ProgressBar nProgress = findViewById(R.id.npro);
            nProgress.setVisibility(View.GONE);

            feeHistoryProgressBar.setVisibility(View.GONE);
            TextView nodata = findViewById(R.id.txtFeeHistoryNoData);
            if (feeHistoryList.size() < 1) {
                nodata.setVisibility(View.VISIBLE);
            } else {
                nodata.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requires a non-null studentId, which onResume checks before calling; every later step of the
     * fee calculation happens in nested listener callbacks.
     */
    public void loadFeeData() {
        studentsInfo_Ref = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Students_Info");
        // Each load and each firing replaces the listeners it added before.
        if (studentInfoListener != null) studentsInfo_Ref.child(studentId).removeEventListener(studentInfoListener);
        studentInfoListener = studentsInfo_Ref.child(studentId).addValueEventListener(new ValueEventListener() {
            @SuppressLint("CheckResult")
            @Override
            public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                // The three lists are cleared on every firing so that any later failure leaves
                // empty lists, not rows from an earlier student snapshot.
                feeArrayList.clear();
                feePieList.clear();
                paidMonthList.clear();
                if (dataSnapshot.exists()) {
                    try {
                        if (dataSnapshot.child("accountActive").exists()) {
                            Boolean isAccountActive = dataSnapshot.child("accountActive").getValue(Boolean.class);
                            if (isAccountActive != null) {
                                isAccountActive.booleanValue();
                            }
                        }

                        // The Student model supplies the name, roll numbers, bus stop id, image
                        // and the combined class key used for the class fee lookup.
                        Student model = dataSnapshot.getValue(Student.class);
                        if (model != null) {
                            txtName.setText(model.getName());
                            studentName = model.getName();
                            schoolRollNo = model.getSchoolRollNo();
                            busStopId = model.getBusStopId();
                            txtRollNo.setText("Roll No: " + model.getClassRollNo());
                            txtClass.setText("Class: " + model.getClassNo() + " " + model.getClassSection());
                            // The validity row is only made visible when the student already has a
                            // stored validity value.
                            if (model.getServiceValidity() != null) {
                                txtServiceValidity.setText(model.getServiceValidity());
                                LinearLayout layoutServiceValidity = findViewById(R.id.layoutServiceValidity);
                                layoutServiceValidity.setVisibility(View.VISIBLE);
                            }
                            imageUrl = model.getImageUrl();

                            // The placeholder and error images are the same account icon, so it
                            // shows while loading and when no image can be loaded.
                            RequestOptions defaultOptions = new RequestOptions();
                            defaultOptions.placeholder(R.drawable.ic_account_circle_black_24dp);
                            defaultOptions.error(R.drawable.ic_account_circle_black_24dp);
                            Glide.with(FeeDetailsActivity.this)
                                    .setDefaultRequestOptions(defaultOptions)
                                    .load(model.getImageUrl())
                                    .into(imageView);

                            // The previous bus stops listener is removed before busStopsRef is
                            // reassigned, because removal needs the reference it was added to.
                            if (busStopsListener != null) busStopsRef.removeEventListener(busStopsListener);
                            if (busStopId != null) {
                                busStopsRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                                        .child("Bus_Schedule")
                                        .child("Bus_Stops");
                                busStopsListener = busStopsRef
                                        .addValueEventListener(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot busStopSnapshot) {
                                                if (busStopSnapshot.exists()) {
                                                    // Looks up only the student's own stop inside the
                                                    // whole stops node; if that stop is missing,
                                                    // busFareFee keeps its earlier value.
                                                    if (busStopSnapshot.child(busStopId).exists()) {
                                                        busFareFee = busStopSnapshot.child(busStopId)
                                                                .child("busFare")
                                                                .getValue(String.class);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError busStopError) {

                                            }
                                        });
                            }

                            // Keeps this student's fee record cached and synced on top of the
                            // parent node already synced in onCreate.
                            studentFeeRecordRef.child(studentId).keepSynced(true);
                            // Removing the old fee record listener first keeps one record listener
                            // per student, even when the student info node changes many times.
                            if (feeRecordListener != null) studentFeeRecordRef.child(studentId).removeEventListener(feeRecordListener);
                            feeRecordListener = studentFeeRecordRef.child(studentId).addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot feeRecordSnapshot) {
                                    FeeStudent feeStudent = null;
                                    feeArrayList.clear();
                                    feePieList.clear();
                                    paidMonthList.clear();
                                    if (feeRecordSnapshot.exists()) {
                                        // Fee_Paid under the current session key holds the amount
                                        // paid this session as text.
                                        if (feeRecordSnapshot.child("Fee_Record_Details")
                                                .child(getCurrentSession()).child("Fee_Paid")
                                                .exists()) {
                                            paidFee = feeRecordSnapshot.child("Fee_Record_Details")
                                                    .child(getCurrentSession()).child("Fee_Paid")
                                                    .getValue(String.class);
                                        } else {
                                            // With no Fee_Paid node, paidFee becomes "0" only when
                                            // the session has no transactions. Otherwise it keeps
                                            // its earlier value, and a null value leads to the
                                            // fetch error dialog further down. The class fee
                                            // listener is added (again) once this answer is in,
                                            // so the rows are built with it.
                                            feeTransactionsRef.child(getCurrentSession()).orderByChild("studentId")
                                                    .equalTo(studentId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                                                    // The lists are cleared again because this answer
                                                    // can arrive after a class fee listener firing has
                                                    // already filled them.
                                                    feeArrayList.clear();
                                                    feePieList.clear();
                                                    paidMonthList.clear();
                                                    try {
                                                        // Zero children means no transactions this session,
                                                        // so the paid amount is taken as "0" and the class
                                                        // fee listener can run.
                                                        if (dataSnapshot.getChildrenCount() <= 0) {
                                                            paidFee = "0";
                                                        }
                                                    } catch (Exception err) {
                                                        err.printStackTrace();
                                                    }
                                                    // The activity may have been destroyed while waiting
                                                    // for this answer; returning here keeps the listener
                                                    // from being attached afterwards.
                                                    if (isDestroyed()) return;
                                                    // Removing before adding keeps one class fee
                                                    // listener registered even if this answer and the
                                                    // fee record listener both attach it.
                                                    feeClassRef.removeEventListener(feeClassListener);
                                                    feeClassRef.addValueEventListener(feeClassListener);
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {
                                                }
                                            });
                                        }
                                        if (feeRecordSnapshot.child("Fee_Record_Details")
                                                .child(getPreviousSession()).child("UnPaid_Fee")
                                                .exists()) {
                                            // The previous session's unpaid fee is added to the
                                            // total and becomes its own row; a missing value
                                            // counts as "0".
                                            previousSessionBalance = feeRecordSnapshot.child("Fee_Record_Details")
                                                    .child(getPreviousSession()).child("UnPaid_Fee")
                                                    .getValue(String.class);
                                        } else {
                                            previousSessionBalance = "0";
                                        }

                                        // Discount_Details maps to FeeStudent; without it a
                                        // default is used whose discount percent is "0", so no
                                        // concession is applied.
                                        if (feeRecordSnapshot.child("Discount_Details").exists()) {
                                            feeStudent = feeRecordSnapshot.child("Discount_Details")
                                                    .getValue(FeeStudent.class);
                                        } else {
                                            feeStudent = new FeeStudent("no_description", "0", false);
                                        }
                                    } else {
                                        // A student with no fee record at all starts from zero
                                        // paid, zero carried balance and no discount.
                                        paidFee = "0";
                                        previousSessionBalance = "0";
                                        feeStudent = new FeeStudent("no_description", "0", false);
                                    }

                                    // Copied to a final local so the class fee listener below can
                                    // read it.
                                    FeeStudent finalFeeStudent = feeStudent;
                                    // Class fees are keyed by the student's combined class, read
                                    // from the Student model. The listener is added here only
                                    // once paidFee is known; else the transactions answer adds it.
                                    if (feeClassListener != null) feeClassRef.removeEventListener(feeClassListener);
                                    // feeClassRef is reassigned only after the old listener was
                                    // removed from the previous reference.
                                    feeClassRef = feeClassesRef.child(model.getCombineClass());
                                    feeClassListener = new ValueEventListener() {
                                        @SuppressLint({"SetTextI18n", "NewApi"})
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot feeClassesDataSnapshot) {
                                            // Every firing rebuilds the lists from scratch, so a
                                            // change to the class fees or a second attachment does
                                            // not duplicate rows.
                                            feeArrayList.clear();
                                            feePieList.clear();
                                            paidMonthList.clear();
                                            if (feeClassesDataSnapshot.exists()) {
                                                try {
                                                    FeeClass feeClass = feeClassesDataSnapshot.getValue(FeeClass.class);
                                                    if (feeClass != null) {
                                                        admissionFeeAmount = feeClass.getAdmissionFee();
                                                        oneMonthFeeAmount = feeClass.getMonthlyTuitionFee();
                                                    }

                                                    // The non-short-circuit & evaluates all four null
                                                    // checks; any null amount skips the calculation and
                                                    // shows the fetch error dialog instead.
                                                    if (admissionFeeAmount != null & oneMonthFeeAmount != null & paidFee != null & previousSessionBalance != null) {
                                                        double admissionFee = Double.parseDouble(admissionFeeAmount);
                                                        double oneMonthFeeTotal = Double.parseDouble(oneMonthFeeAmount); // without bus fare & tax
                                                        double previousbalance = Double.parseDouble(previousSessionBalance);
                                                        double busFare = 0;

                                                        // The bus fare is charged only when the app-wide bus
                                                        // flag is on; without a fare the calculation goes on
                                                        // with a fare of 0 after the dialog is shown.
                                                        if (AnalyticsApplication.BUS_FEE_STATUS) {
                                                            if (busFareFee != null) {
                                                                busFare = Double.parseDouble(busFareFee);
                                                            } else {
                                                                // Admins get a dialog that opens the fee record
                                                                // editor to set a bus stop; other users get the
                                                                // retry dialog.
                                                                if (AnalyticsApplication.isAdminAccess) {
                                                                    Drawable busIcon = getDrawable(R.drawable.ic_bus_yellow_24dp);
                                                                    showNoBusFareDialogBoxWith(FeeDetailsActivity.this, "Bus Fare Not Found", "Bus fare fee Not found.. please make sure you have added bus stop in student profile", busIcon);
                                                                } else {
                                                                    Drawable icon = getDrawable(R.drawable.ic_failed_red_24dp);
                                                                    showDialogBoxWithIcon(FeeDetailsActivity.this, "Fee Data Not Ready", "Fee data is not ready at this time.. please try again later ", icon);
                                                                }
                                                            }
                                                        }

                                                        double paidMonthFee = Double.parseDouble(paidFee);

                                                        // The discount applies to the tuition part only,
                                                        // because the bus fare is added after it. Example:
                                                        // 1000 with 10 percent becomes 900, plus a fare of
                                                        // 300 gives 1200 a month.
                                                        if (finalFeeStudent.getDiscountPercent() != null) {
                                                            if (Double.parseDouble(finalFeeStudent.getDiscountPercent()) > 0) {
                                                                oneMonthFeeTotal = oneMonthFeeTotal - calculateConcessionFee(oneMonthFeeTotal,
                                                                        Double.parseDouble(finalFeeStudent.getDiscountPercent()));
                                                            }
                                                        }

                                                        if (busFare > 0) {
                                                            oneMonthFeeTotal = oneMonthFeeTotal + busFare;
                                                        }

                                                        // WAIVED_FEE_MONTHS is a string parsed as an int;
                                                        // with 2 waived months and 1200 a month, the
                                                        // session's monthly total is 10 times 1200, or
                                                        // 12000.
                                                        totalMonthlyFee = (12 - Integer.parseInt(AnalyticsApplication.WAIVED_FEE_MONTHS)) * oneMonthFeeTotal;
                                                        // Continuing the example with an admission fee of
                                                        // 2000 and a previous balance of 500, the grand
                                                        // total is 500 plus 2000 plus 12000, or 14500.
                                                        grandTotalFee = previousbalance + admissionFee + totalMonthlyFee;
                                                        // The first charged month carries the admission fee
                                                        // as well, so its row charges 2000 plus 1200, or
                                                        // 3200, in the example.
                                                        firstMonthFee = admissionFee + oneMonthFeeTotal;
                                                        // The due amount can be negative when more than the
                                                        // total has been paid; the pie chart then gets a
                                                        // negative due entry.
                                                        totalBalanceFee = grandTotalFee - paidMonthFee;

                                                        txtTotalFee.setText("₹ " + getRoundOffTwoDecimal(grandTotalFee));
                                                        txtPaidFee.setText("₹ " + getRoundOffTwoDecimal(paidMonthFee));
                                                        txtUnPaidFee.setText("₹ " + getRoundOffTwoDecimal(totalBalanceFee));

                                                        feePieList.add(new PieEntry((float) paidMonthFee, "Fee Paid "));
                                                        feePieList.add(new PieEntry((float) totalBalanceFee, "Due Fee"));

                                                        if (finalFeeStudent.getDiscountPercent() != null && Double.parseDouble(finalFeeStudent.getDiscountPercent()) > 0) {
                                                            txtFeeConcession.setText(finalFeeStudent.getDiscountPercent() + "% (" + finalFeeStudent.getDiscountDescription() + ")");
                                                            layoutFeeConcession.setVisibility(View.VISIBLE);
                                                        }

                                                        // The previous balance is settled before any month,
                                                        // so payments first cover it and only the rest goes
                                                        // to the months.
                                                        if (previousbalance > 0) {
                                                            paidMonthFee = paidMonthFee - previousbalance;
                                                            feeArrayList.add(new FeeIndex("Previous Balance", "\u20B9 " + previousbalance,
                                                                    getFeeAmountStatus(paidMonthFee, previousbalance, "0"),
                                                                    getFeeAmountNumber(paidMonthFee, previousbalance), false));
                                                        }

                                                        // With START, the waived months are the first of the
                                                        // session: with 2 waived, the rows run from June to
                                                        // March and June carries the admission fee.
                                                        if (AnalyticsApplication.WAIVED_FROM.equals("START")) {
                                                            for (int i = Integer.parseInt(AnalyticsApplication.WAIVED_FEE_MONTHS); i < 12; i++) {
                                                                // The first charged month is the first loop index,
                                                                // so it takes the admission fee together with its
                                                                // monthly fee.
                                                                if (i == Integer.parseInt(AnalyticsApplication.WAIVED_FEE_MONTHS)) {
                                                                    paidMonthFee = paidMonthFee - firstMonthFee;
                                                                    feeArrayList.add(new FeeIndex(
                                                                            getFiscalMonthByIndex(i).substring(0, 3) + " Fee + Admission Fee", "\u20B9 " + firstMonthFee,
                                                                            getFeeAmountStatus(paidMonthFee, firstMonthFee, getFiscalMonthByIndex(i)),
                                                                            getFeeAmountNumber(paidMonthFee, firstMonthFee), false));
                                                                } else {
                                                                    // paidMonthFee is a running balance: each row
                                                                    // subtracts its charge, and its status comes from
                                                                    // what is left. Example: 5500 paid against 3200,
                                                                    // then 1200 and 1200 leaves -100, so the third month
                                                                    // is partly paid with 100 due.
                                                                    paidMonthFee = paidMonthFee - oneMonthFeeTotal;
                                                                    feeArrayList.add(new FeeIndex(
                                                                            getFiscalMonthByIndex(i).substring(0, 3) + "", "\u20B9 " + oneMonthFeeTotal,
                                                                            getFeeAmountStatus(paidMonthFee, oneMonthFeeTotal, getFiscalMonthByIndex(i)),
                                                                            getFeeAmountNumber(paidMonthFee, oneMonthFeeTotal), false));
                                                                }
                                                            }
                                                        } else {
                                                            // Otherwise the waived months are the last of the
                                                            // session: with 2 waived, the rows run from April to
                                                            // January.
                                                            for (int i = 0; i < 12 - Integer.parseInt(AnalyticsApplication.WAIVED_FEE_MONTHS); i++) {
                                                                // April is index 0 in getFiscalMonthByIndex, so here
                                                                // it is always the month with the admission fee.
                                                                if (i == 0) { // April Month Has Admission Fee and April Month Fee
                                                                    paidMonthFee = paidMonthFee - firstMonthFee;
                                                                    feeArrayList.add(new FeeIndex(
                                                                            getFiscalMonthByIndex(i).substring(0, 3) + " Fee + Admission Fee", "\u20B9 " + firstMonthFee,
                                                                            getFeeAmountStatus(paidMonthFee, firstMonthFee, getFiscalMonthByIndex(i)),
                                                                            getFeeAmountNumber(paidMonthFee, firstMonthFee), false));
                                                                } else {
                                                                    paidMonthFee = paidMonthFee - oneMonthFeeTotal;
                                                                    feeArrayList.add(new FeeIndex(
                                                                            getFiscalMonthByIndex(i).substring(0, 3) + "", "\u20B9 " + oneMonthFeeTotal,
                                                                            getFeeAmountStatus(paidMonthFee, oneMonthFeeTotal, getFiscalMonthByIndex(i)),
                                                                            getFeeAmountNumber(paidMonthFee, oneMonthFeeTotal), false));
                                                                }
                                                            }
                                                        }

                                                        // setting service validity
                                                        if (paidMonthList != null && paidMonthList.size() > 0) {
                                                            // Charges are positive, so the running balance only
                                                            // falls and the paid months come first; the last
                                                            // entry is therefore the last month that is fully
                                                            // paid.
                                                            String lastPaidMonthName = paidMonthList.get(paidMonthList.size() - 1);
                                                            // The validity date, the last day of that month in
                                                            // the session, is written under the student node
                                                            // that studentInfoListener watches.
                                                            studentsInfo_Ref.child(studentId).child("serviceValidity").setValue(getLastDateOfSessionMonth(lastPaidMonthName));

                                                            try {
                                                                // checking service validity against today's date
                                                                String serviceValidityTime = getLastDateOfSessionMonth(lastPaidMonthName);
                                                                SimpleDateFormat mSDF = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

                                                                if (AnalyticsApplication.TODAY_DATE != null && serviceValidityTime != null) {
                                                                    // Red is shown only when today falls after the
                                                                    // validity date; on the validity day itself or
                                                                    // before it, the green icon is shown. Example: with
                                                                    // validity 31-07-Y, 31-07-Y gives green and 01-08-Y
                                                                    // gives red.
                                                                    if (!mSDF.parse(AnalyticsApplication.TODAY_DATE).before(mSDF.parse(serviceValidityTime))
                                                                            && !mSDF.parse(AnalyticsApplication.TODAY_DATE).equals(mSDF.parse(serviceValidityTime))) {
                                                                        imgFeeTrue.setVisibility(View.GONE);
                                                                        imgFeeFalse.setVisibility(View.VISIBLE);
                                                                        progressBarFeeStatus.setVisibility(View.GONE);
                                                                    } else {
                                                                        imgFeeTrue.setVisibility(View.VISIBLE);
                                                                        imgFeeFalse.setVisibility(View.GONE);
                                                                        progressBarFeeStatus.setVisibility(View.GONE);
                                                                    }
                                                                } else {
                                                                    // Without a known date for today, neither green nor
                                                                    // red can be decided, so the not available icon is
                                                                    // shown.
                                                                    imgFeeTrue.setVisibility(View.GONE);
                                                                    imgFeeFalse.setVisibility(View.GONE);
                                                                    imgFeeNA.setVisibility(View.VISIBLE);
                                                                    progressBarFeeStatus.setVisibility(View.GONE);
                                                                }
                                                            } catch (ParseException e) {
                                                                e.printStackTrace();
                                                            }
                                                        } else {
                                                            // With no fully paid month, validity is set to the
                                                            // session start date and the red icon is shown.
                                                            studentsInfo_Ref.child(studentId).child("serviceValidity").setValue(getSessionStartDate());
                                                            imgFeeTrue.setVisibility(View.GONE);
                                                            imgFeeFalse.setVisibility(View.VISIBLE);
                                                            progressBarFeeStatus.setVisibility(View.GONE);
                                                        }
                                                    } else {
                                                        Drawable icon = getDrawable(R.drawable.ic_failed_red_24dp);
                                                        showDialogBoxWithIcon(FeeDetailsActivity.this, "Unable to fetch Fee Data", "Unable to fetch Fee Data.. please try again later ", icon);
                                                    }
                                                } catch (Exception err) {
                                                    err.printStackTrace();
                                                }

                                                // These run even after a caught exception, so the
                                                // list and chart show whatever rows and entries were
                                                // built before the failure.
                                                setFeeTotalIndex();
                                                setPieChartFee(feePieList);
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError feeClassesError) {

                                        }
                                    };
                                    if (paidFee != null) feeClassRef.addValueEventListener(feeClassListener);
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError feeRecordError) {

                                }
                            });
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Both the header text and its card toggle the same section and share one angle field, so the
     * arrow stays in step whichever one is tapped.
     */
    public void setExpendableView() {
        //total fee expand
        ExpandableLayout expandableLayoutTotalFee = findViewById(R.id.expandableLayoutTotalFee);
        ImageView imgTotalFee = findViewById(R.id.imgTotalFee);
        TextView showTotalFee = findViewById(R.id.showTotalFee);
        showTotalFee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandableLayoutTotalFee.toggle();
                rotationAngleTotalFee = rotationAngleTotalFee == 0 ? 180 : 0;
                // The arrow turns over 500 ms to the new angle, pointing one way when open and the
                // other when closed.
                imgTotalFee.animate().rotation(rotationAngleTotalFee).setDuration(500).start();
            }
        });
        CardView cardViewTotalFee = findViewById(R.id.cardViewTotalFee);
        cardViewTotalFee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandableLayoutTotalFee.toggle();
                rotationAngleTotalFee = rotationAngleTotalFee == 0 ? 180 : 0;
                imgTotalFee.animate().rotation(rotationAngleTotalFee).setDuration(500).start();
            }
        });

        //paid fee expand
        ExpandableLayout expandableLayoutPaidFee = findViewById(R.id.expandableLayoutPaidFee);
        ImageView imgPaidFee = findViewById(R.id.imgPaidFee);
        TextView showPaidFee = findViewById(R.id.showPaidFee);
        showPaidFee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandableLayoutPaidFee.toggle();
                // Paid fee section uses its own angle field, starting at 0 instead of 180, so its
                // arrow starts the other way round.
                rotationAnglePaidFee = rotationAnglePaidFee == 0 ? 180 : 0;
                imgPaidFee.animate().rotation(rotationAnglePaidFee).setDuration(500).start();
            }
        });
        CardView cardViewPaidFee = findViewById(R.id.cardViewPaidFee);
        cardViewPaidFee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandableLayoutPaidFee.toggle();
                rotationAnglePaidFee = rotationAnglePaidFee == 0 ? 180 : 0;
                imgPaidFee.animate().rotation(rotationAnglePaidFee).setDuration(500).start();
            }
        });
    }

    /**
     * Builds a new data set from the given entries on each call; the colours go to the entries in
     * order, green for paid and red for due.
     */
    @SuppressLint("NewApi")
    private void setPieChartFee(ArrayList<PieEntry> feeEntry) {
        dataSet = new PieDataSet(feeEntry, "");
        PieData data = new PieData(dataSet);
        pieChartFee.setData(data);

        // The description reads the name already shown on screen, which the student info listener
        // set before this runs.
        pieChartFee.getDescription().setText(txtName.getText().toString() + " Fee");
        pieChartFee.setDrawCenterText(true);
        // The session string, for example "Y-" followed by two digits, is shown in the middle of
        // the chart.
        pieChartFee.setCenterText(getCurrentSession());

        int[] colors = {ColorTemplate.rgb("#2ecc71"), ColorTemplate.rgb("#e74c3c"), ColorTemplate.rgb("#f1c40f")};
        dataSet.setColors(colors);

        // The chart card is made visible only once there are entries; with an empty list it keeps
        // its visibility from the layout.
        if (feeEntry.size() > 0) {
            CardView feeChartCard = findViewById(R.id.feeChartCard);
            feeChartCard.setVisibility(View.VISIBLE);
        }

        pieChartFee.animateXY(2000, 2000);
    }

    @Override
    public void onBackPressed() {
        // Ends the activity through finishAfterTransition, so a shared element return transition
        // can play where one was set up.
        ActivityCompat.finishAfterTransition(this);
    }

    /**
     * Opens the fee record editor for the same student; the student info listener picks up any
     * change on return.
     */
    public void editFeeRecord(View view) {
        startActivity(new Intent(FeeDetailsActivity.this, StudentFeeRecordActivity.class)
                .putExtra("studentId", studentId));
    }

    /**
     * The delay lets the progress dialog appear before isOnline, which blocks the main thread,
     * runs.
     */
    public void payNow(View view) {
        ProgressDialog mProgress = new ProgressDialog(FeeDetailsActivity.this);
        mProgress.setCancelable(false);
        mProgress.setMessage("Processing.. Just a second");
        mProgress.show();

        // A Handler made without a looper uses the calling thread's looper, here the main
        // thread's.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                if (isOnline()) {
                    mProgress.dismiss();
                    payFee();
                } else {
                    Drawable icon = getDrawable(R.drawable.ic_failed_red_24dp);
                    showDialogBoxWithIcon(FeeDetailsActivity.this, "Internet Not Working", "Your Internet connection not working properly.. please try again later", icon);
                    mProgress.dismiss();
                }
            }
        }, 100);
    }

    /**
     * Reads the selection from the list adapter's static feeIndexList, so it depends on the
     * adapter built by setFeeTotalIndex.
     */
    private void payFee() {
        String paymentDescription = "";
        ArrayList<FeeIndex> selectedMonthList = new ArrayList<>();
        double totalOutstandingAmount = 0;
        for (FeeIndex feeIndex : FeeIncludeListAdapter.feeIndexList) {
            if (feeIndex.isSelected()) {
                // With more than one row in the list, selected names are joined with " + ", for
                // example "May + Jun"; with a single row its name is used alone.
                if (FeeIncludeListAdapter.feeIndexList.size() > 1) {
                    if (paymentDescription.isEmpty()) {
                        paymentDescription += feeIndex.getFeeDesc();
                    } else {
                        paymentDescription += " + " + feeIndex.getFeeDesc();
                    }
                } else {
                    paymentDescription += feeIndex.getFeeDesc();
                }

                // Payable amounts are zero or negative, from getFeeAmountNumber, so the sum is
                // negative; for example -100 and -1200 add up to -1300.
                totalOutstandingAmount += feeIndex.getPayableAmount();
                // A copy is made with its last argument true rather than keeping the adapter's own
                // objects.
                selectedMonthList.add(new FeeIndex(feeIndex.getFeeDesc(), feeIndex.getFeeValue(), feeIndex.getFeeStatus(), feeIndex.getPayableAmount(), true));
            }
        }

        if (selectedMonthList.size() > 0) {
            String feeDesc = paymentDescription;
            // " Fee" is added unless the text already ends in "Fee": "May + Jun" becomes "May +
            // Jun Fee", while "Apr Fee + Admission Fee" stays the same.
            if (!paymentDescription.substring(paymentDescription.length() - 3).equals("Fee")) {
                feeDesc += " Fee";
            }
            startActivity(new Intent(FeeDetailsActivity.this, FeePaymentActivity.class)
                    .putExtra("studentName", studentName)
                    .putExtra("schoolRollNo", schoolRollNo)
                    .putExtra("studentId", studentId)
                    .putExtra("selectedMonths", "" + selectedMonthList.size())
                    .putExtra("totalSelectedPayableAmount", "" + Math.abs(getRoundOffTwoDecimal(totalOutstandingAmount)))
                    .putExtra("oneMonthFee", "" + oneMonthFeeAmount)
                    .putExtra("totalBalanceFee", "" + totalBalanceFee)
                    .putExtra("totalFullFee", "" + grandTotalFee)
                    .putExtra("previousBalance", "" + previousSessionBalance)
                    .putExtra("paymentDesc", feeDesc)
            );
        } else {
            Toast.makeText(FeeDetailsActivity.this, "Please select at least one unpaid month to pay Fee", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both buttons end this screen's current state: Try Again recreates it and Go Back finishes
     * it, and the dialog cannot be cancelled any other way.
     */
    public void showDialogBoxWithIcon(Context context, String title, String body, Drawable icon) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(icon)
                .setCancelable(false)
                .setMessage(body)
                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        recreate();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Go Back", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Set Now opens the fee record editor for this student while this screen stays open
     * underneath.
     */
    public void showNoBusFareDialogBoxWith(Context context, String title, String body, Drawable icon) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(icon)
                .setCancelable(false)
                .setMessage(body)
                .setPositiveButton("Set Now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(FeeDetailsActivity.this, StudentFeeRecordActivity.class)
                                .putExtra("studentId", studentId));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Go Back", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * A TCP connect to online.check.host:online.check.port (port 53 of a public DNS server unless set) with a 1.5 second timeout. It blocks the
     * calling thread for up to that long, and any IOException counts as offline.
     */
    public boolean isOnline() {
        try {
            Socket sock = new Socket();
            SocketAddress sockaddr = new InetSocketAddress(System.getProperty("online.check.host", "8.8.8.8"), Integer.getInteger("online.check.port", 53));
            sock.connect(sockaddr, 1500);
            sock.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Resolves a host name by DNS; a failed lookup throws UnknownHostException, which gives false.
     */
    public boolean isInternetAvailable() {
        try {
            InetAddress address = InetAddress.getByName("www.google.com");
            return !address.equals("");
        } catch (UnknownHostException e) {
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Non-admins get no menu items, yet the method still returns true.
        if (AnalyticsApplication.isAdminAccess) {
            getMenuInflater().inflate(R.menu.menu_fee_details, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The profile action is handled, and the event consumed, for every user, but the profile
        // screen opens only for admin access.
        if (id == R.id.action_show_profile) {
            if (AnalyticsApplication.isAdminAccess) {
                startActivity(new Intent(this, StudentProfileActivity.class)
                        .putExtra("studentId", studentId));
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps a session month index to its full name, with 0 being April and 11 being March; the fee
     * loops only pass indexes in that range, and any other index gives "N/A".
     */
    public static String getFiscalMonthByIndex(int index) {
        if (index == 0) {
            return "April";
        } else if (index == 1) {
            return "May";
        } else if (index == 2) {
            return "June";
        } else if (index == 3) {
            return "July";
        } else if (index == 4) {
            return "August";
        } else if (index == 5) {
            return "September";
        } else if (index == 6) {
            return "October";
        } else if (index == 7) {
            return "November";
        } else if (index == 8) {
            return "December";
        } else if (index == 9) {
            return "January";
        } else if (index == 10) {
            return "February";
        } else if (index == 11) {
            return "March";
        } else {
            return "N/A";
        }
    }
}
