/*
 * Shows fee-collection totals for today, yesterday and the current month, and links to the other
 * fee screens. onCreate starts three live queries on the current session's fee transactions and
 * one live listener on student records. Each totals listener sums the successful payments, hides
 * its progress bar and counts the figure up from zero. The student listener makes sure each class
 * found has a node under ClassWise_Fee. onResume checks for a network connection on a background
 * thread and offers a retry. onDestroy detaches all four listeners kept in the fields below.
 */
package com.selmelor;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Model.FeeTransaction;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class FeeManagementActivity extends AboutActivity {
    /**
     * Each progress bar stays visible until its query first answers, and then its TextView shows
     * either the animated total or "N/A".
     */
    ProgressBar progressBarToday, progressBarYesterday, progressBarMonth;
    TextView totalTodayCollect, totalYesterdayCollect, totalMonthCollect;
    // The screen's live queries and listeners, removed at onDestroy
    private Query todayQuery, yesterdayQuery, monthQuery, classesQuery;
    private ValueEventListener todayListener, yesterdayListener, monthListener, classesListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_management);
        setTitle("Fee Management");

        // The dialog cannot be cancelled and only closes the screen when OK is pressed; onCreate
        // carries on meanwhile, so the queries below still start.
        if (AnalyticsApplication.FEE_MASTER_BLOCK){
            new AlertDialog.Builder(this).setTitle("Fee Service Blocked")
                    .setCancelable(false)
                    .setMessage("Fee service is blocked by developer.. contact developer for more details")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create().show();
        }

        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);

        String formattedAmount = numberFormat.format(1000);

        // Reading student classes does not touch any view, so it can start before the views are
        // looked up.
        initClasses();

        totalTodayCollect = findViewById(R.id.totalTodayCollect);
        totalYesterdayCollect = findViewById(R.id.totalYesterdayCollect);
        totalMonthCollect = findViewById(R.id.totalMonthCollect);
        progressBarToday = findViewById(R.id.progressBarToday);
        progressBarYesterday = findViewById(R.id.progressBarYesterday);
        progressBarMonth = findViewById(R.id.progressBarMonth);

        // Must run after the findViewById calls, because its listeners write to these views.
        setTotalCount();

    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        checkInternet(this);
        // The socket check blocks, so it runs off the main thread and posts the dialog back, unless
        // the screen was closed meanwhile.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isOnline()){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) showDialogBoxWithIcon(FeeManagementActivity.this, "Internet Not Working", "Your Internet connection not working properly.. please try again later", getDrawable(R.drawable.ic_sync_problem_red_24dp));
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These fields are only set by setTotalCount and initClasses, which onCreate calls, so
        // this relies on onCreate having finished.
        todayQuery.removeEventListener(todayListener);
        yesterdayQuery.removeEventListener(yesterdayListener);
        monthQuery.removeEventListener(monthListener);
        classesQuery.removeEventListener(classesListener);
    }

    /**
     * Each query matches children of the current session whose paidDate child equals the string
     * from getOnDemandDate, so stored dates must use the same yyyy-MM-dd form. The listeners stay
     * attached and fire again on every change, and each firing re-sums all matching records from
     * scratch.
     */
    private void setTotalCount() {
        DatabaseReference feeTransactionRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Fee_Management").child("Fee_Transactions");

        todayQuery = feeTransactionRef.child(FeeDetailsActivity.getCurrentSession()).orderByChild("paidDate").equalTo(getOnDemandDate("today"));
        todayListener = todayQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NotNull DataSnapshot snapshot) {
                // A missing snapshot means no transaction was found for the day and shows "N/A";
                // found records that are all unsuccessful give a total of 0 instead.
                if (snapshot.exists()){
                    double total_today = 0;
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()){
                        FeeTransaction feeTransaction = dataSnapshot.getValue(FeeTransaction.class);
                        // Only records whose paymentStatus is exactly "success" are counted;
                        // records that fail to map are skipped.
                        if (feeTransaction != null && "success".equals(feeTransaction.getPaymentStatus())){
                            // totalPaidAmount is stored as text and must parse as a number,
                            // because Double.parseDouble throws on anything else.
                            total_today = total_today + Double.parseDouble(feeTransaction.getTotalPaidAmount());
                        }
                    }
                    progressBarToday.setVisibility(View.GONE);
                    // The sum is cast to int, which truncates the decimals: payments of 500.50 and
                    // 749.75 add to 1250.25 and are shown as 1250.
                    animateTextView(0, (int) total_today, totalTodayCollect);
                }else {
                    progressBarToday.setVisibility(View.GONE);
                    totalTodayCollect.setText("N/A");
                }
            }

            @Override
            public void onCancelled(@NotNull DatabaseError error) {

            }
        });

        // Same steps as today's query, with the date moved back one day.
        yesterdayQuery = feeTransactionRef.child(FeeDetailsActivity.getCurrentSession()).orderByChild("paidDate").equalTo(getOnDemandDate("yesterday"));
        yesterdayListener = yesterdayQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NotNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    double total_yesterday = 0;
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()){
                        FeeTransaction feeTransaction = dataSnapshot.getValue(FeeTransaction.class);
                        if (feeTransaction != null && "success".equals(feeTransaction.getPaymentStatus())){
                            total_yesterday = total_yesterday + Double.parseDouble(feeTransaction.getTotalPaidAmount());
                        }
                    }
                    progressBarYesterday.setVisibility(View.GONE);
                    animateTextView(0, (int) total_yesterday, totalYesterdayCollect);
                }else {
                    progressBarYesterday.setVisibility(View.GONE);
                    totalYesterdayCollect.setText("N/A");
                }
            }

            @Override
            public void onCancelled(@NotNull DatabaseError error) {

            }
        });


        // Prefix match on "yyyy-MM" to get every transaction of the current month
        monthQuery = feeTransactionRef.child(FeeDetailsActivity.getCurrentSession()).orderByChild("paidDate").startAt(getOnDemandDate("month")).endAt(getOnDemandDate("month")+"\uf8ff");
        // Same summing as the daily listeners, but over every match in the month range.
        monthListener = monthQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NotNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    double total_month = 0;
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()){
                        FeeTransaction feeTransaction = dataSnapshot.getValue(FeeTransaction.class);
                        if (feeTransaction != null && "success".equals(feeTransaction.getPaymentStatus())){
                            total_month = total_month + Double.parseDouble(feeTransaction.getTotalPaidAmount());
                        }
                    }
                    progressBarMonth.setVisibility(View.GONE);
                    animateTextView(0, (int) total_month, totalMonthCollect);
                }else {
                    progressBarMonth.setVisibility(View.GONE);
                    totalMonthCollect.setText("N/A");
                }
            }

            @Override
            public void onCancelled(@NotNull DatabaseError error) {

            }
        });
    }

    /**
     * Turns a keyword into the date string used in the paidDate queries. "today" and "yesterday"
     * give yyyy-MM-dd, "month" gives yyyy-MM for the prefix query, and any other keyword gives
     * "N/A".
     */
    public String getOnDemandDate(String fetchDays){
        if (fetchDays.equals("today")) {
            Calendar calendar = Calendar.getInstance();
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(calendar.getTime());
        } else if (fetchDays.equals("yesterday")) {
            Calendar calendar = Calendar.getInstance();
            // Calendar.add rolls across month and year boundaries, so on the first day of a month
            // this yields the last day of the previous month.
            calendar.add(Calendar.DATE, -1);
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(calendar.getTime());
        } else if (fetchDays.equals("month")) {
            Calendar calendar = Calendar.getInstance();
            return new SimpleDateFormat("yyyy-MM", Locale.ENGLISH).format(calendar.getTime());
        }else {
            return "N/A";
        }
    }

    public void animateTextView(int initialValue, int finalValue, final TextView textView) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(initialValue,finalValue);
        valueAnimator.setDuration(3000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Because every snapshot update calls this again from 0, the figure restarts its
                // count whenever the data changes.
                textView.setText("\u20b9 "+valueAnimator.getAnimatedValue().toString());
            }
        });
        valueAnimator.start();
    }

    /**
     * Builds a dialog that cannot be dismissed by tapping outside it, so the user must choose
     * between retrying and leaving.
     */
    public void showDialogBoxWithIcon(Context context, String Title, String message, Drawable icon){
        new AlertDialog.Builder(context).setTitle(Title)
                .setIcon(icon).setCancelable(false)
                .setMessage(message)
                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // recreate() rebuilds the activity, which runs onCreate and onResume again
                        // and so repeats the connection check and the queries.
                        recreate();
                        dialog.dismiss();
                    }
                }).setNegativeButton("Go Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Reports whether a TCP connection can be opened, rather than only whether a network is
     * attached. It blocks for up to 1500 ms and must not run on the main thread.
     */
    public boolean isOnline() {
        try {
            Socket sock = new Socket();
            // The host and port can be overridden through the system properties online.check.host
            // and online.check.port; otherwise the defaults written here are used.
            SocketAddress socketAddress = new InetSocketAddress(System.getProperty("online.check.host", "8.8.8.8"), Integer.getInteger("online.check.port", 53));

            // Any IOException, including a timeout after 1500 ms or an unreachable host, is caught
            // below and reported as offline.
            sock.connect(socketAddress, 1500);
            sock.close();

            return true;
        } catch (IOException e) { return false; }
    }

    private void getTransactionPassword() {
        DatabaseReference admin_info_ref = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Admin_Panel").child("Admin_Login");
        admin_info_ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NotNull DataSnapshot dataSnapshot) {

                if (dataSnapshot.child("Transaction_Password").exists()){

                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {


            }
        });
    }

    /**
     * Collects the distinct combineClass values across all student records, then creates
     * ClassWise_Fee/<class>/className for any class that has no node yet. The listener stays
     * attached, so this repeats whenever student data changes.
     */
    private void initClasses() {
        DatabaseReference studentInfoRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info");
        DatabaseReference feeManagementRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Fee_Management");

        // A DatabaseReference is also a Query, so onDestroy can detach this listener the same way
        // as the totals listeners.
        classesQuery = studentInfoRef;
        classesListener = studentInfoRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NotNull DataSnapshot snapshot) {
                if (snapshot.exists()){

                    ArrayList<String> classes = new ArrayList<>();

                    // Each pass copies the list through a LinkedHashSet, which keeps first-seen
                    // order and drops repeats. For combineClass values A, B, A the result is A, B.
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()){
                        classes.add(dataSnapshot.child("combineClass").getValue(String.class));
                        Set<String> stringSet = new LinkedHashSet<>();
                        stringSet.addAll(classes);
                        classes.clear();
                        classes.addAll(stringSet);
                    }

                    // Records without a combineClass add null, which survives deduplication once
                    // and is skipped here.
                    for (final String className : classes){
                        if (className != null) {
                            // A one-time read is used, so each class is checked once per
                            // student-data update rather than staying subscribed.
                            feeManagementRef.child("ClassWise_Fee").child(className).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    // Only absent nodes are written, so existing class fee data is
                                    // never overwritten.
                                    if (!snapshot.exists()){
                                        feeManagementRef.child("ClassWise_Fee").child(className).child("className").setValue(className);
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });

                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NotNull DatabaseError error) {

            }
        });
    }

    /**
     * These handlers take a View, the signature Android requires for click methods named in a
     * layout's onClick attribute, and each opens one fee screen.
     */
    public void classWiseFee(View view) {
        startActivity(new Intent(this, FeeClassesActivity.class));
    }

    public void studentsFeeRecord(View view) {
        startActivity(new Intent(this, FeeStudentsActivity.class));
    }

    public void openTransactionsHistory(View view) {
        startActivity(new Intent(this, FeeHistoryActivity.class));
    }

    public void setBusFare(View view) {
        startActivity(new Intent(this, BusRoutesActivity.class));
    }

    public void feeSettings(View view) {
        startActivity(new Intent(this, FeeSettingsActivity.class));
    }

    public void onlineFee(View view) {
    }

}
