/*
 * Lists fee transactions for the current academic session from the Firebase Realtime Database,
 * filtered by paid date or by an admin search string. onCreate builds the session reference, the
 * list and the date spinner; the spinner, the date picker and the search box all call the
 * two-argument loadData, which builds a prefix range query and rebuilds the adapter on each
 * snapshot. Only one query listener is live at a time: historyQuery and historyListener hold it,
 * each loadData call removes the previous one first, and onDestroy removes the last. The list's
 * scroll position lives in static fields, saved on pause and restored on resume.
 */
package com.selmelor;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Adapters.FeeHistoryAdapter;
import com.selmelor.Model.FeeTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class FeeHistoryActivity extends AboutActivity {
    // Firebase
    FirebaseDatabase firebaseDatabase;
    DatabaseReference attendanceRef;
    DatabaseReference studentsInfo_Ref;
    /**
     * Points at the current session's transaction node, such as Fee_Transactions/2024-25; every
     * query in both loadData methods is built from it.
     */
    private DatabaseReference feeTransactionsRef;
    // Widgets
    Spinner spinnerSelectDate;
    // Recycler View
    private RecyclerView feeHistoryRecyclerView;
    private FeeHistoryAdapter feeHistoryAdapter;
    private ProgressBar feeHistoryProgressBar;
    /**
     * Replaced by a fresh list on each non-empty snapshot and cleared on an empty one; its size
     * decides whether the no-data label shows.
     */
    ArrayList<FeeTransaction> feeHistoryList = new ArrayList<>();
    private static String dateData;
    // Get Extras
    String useIN = "default";

    private static String resultKey;
    private static String finalClass;
    /**
     * A "yyyy-MM-dd" date that seeds the picker; it starts as today and becomes the last date
     * picked.
     */
    private String currentPickerDate;
    public static LinearLayoutManager linearLayoutManager;
    /**
     * Both fields are static, so they are shared by every instance; saveState and restoreState
     * need onCreate to have set linearLayoutManager first.
     */
    public static Parcelable state; // to save RecyclerView position and state
    // The one live transaction query; each load replaces it and onDestroy removes it.
    private Query historyQuery;
    private ValueEventListener historyListener;


    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_history);

        if (getIntent() != null) {
            if (getIntent().getStringExtra("useIn") != null) {
                useIN = getIntent().getStringExtra("useIn");
            }
            resultKey = getIntent().getStringExtra("resultKey");
            finalClass = getIntent().getStringExtra("class");
        }
        // ## FIREBASE - init
        firebaseDatabase = FirebaseDatabase.getInstance();
        // keepSynced(true) keeps a local copy of Students_Info up to date even while no listener
        // is attached.
        studentsInfo_Ref = firebaseDatabase.getReference("KPS_School_APP").child("Students_Info");
        studentsInfo_Ref.keepSynced(true);
        // Get Todays Date
        currentPickerDate = getOnDemandDate("today");
        // The session segment comes from getCurrentSession, so this reference is fixed for the
        // life of the activity and does not move when the session turns over.
        feeTransactionsRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Fee_Management").child("Fee_Transactions")
                .child(getCurrentSession());


        // ## RECYCLER VIEW - init
        feeHistoryProgressBar = findViewById(R.id.feeHistoryProgressBar);
        feeHistoryRecyclerView = findViewById(R.id.feeHistoryRecyclerView);
        feeHistoryRecyclerView.hasFixedSize();
        feeHistoryRecyclerView.setNestedScrollingEnabled(false);
        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        // Reversed layout with stack-from-end draws the list from its last element at the top, so
        // the children that the ordered query returns last are shown first.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        feeHistoryRecyclerView.setLayoutManager(linearLayoutManager);


        // ## SPINNER DATE FILTER - Init
        final TextView selectedDate = findViewById(R.id.selectedDate);
        // Tapping the date text reopens the picker at the last picked date; this is how a second
        // custom date is chosen, since the spinner reports only changes of selection.
        selectedDate.setOnClickListener(view -> showDatePicker(selectedDate, currentPickerDate));
        String[] selectDate = new String[]{"Today", "Yesterday", "This Month", "Custom Date"};
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, selectDate);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectDate = findViewById(R.id.spinnerSelectDate);
        spinnerSelectDate.setAdapter(arrayAdapter);
        // Index 2 is "This Month"; the spinner reports this selection once it is laid out, which
        // triggers the first load.
        spinnerSelectDate.setSelection(2);
        spinnerSelectDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long ll) {
                // The branches below compare the label text exactly, so renaming an entry in
                // selectDate means changing its branch too.
                dateData = spinnerSelectDate.getSelectedItem().toString();
                spinnerSelectDate.setSelection(i);
                if (null != dateData) {
                    if (dateData.equals("This Month")) {
                        // "month" gives "yyyy-MM", e.g. "2024-03", and the prefix match in
                        // loadData covers every paidDate of that month, from "2024-03-01" to
                        // "2024-03-31".
                        loadData("date", getOnDemandDate("month"));
                        selectedDate.setText(getCurrentMonth());
                    } else if (dateData.equals("Today")) {
                        loadData("date", (getOnDemandDate("today")));
                        selectedDate.setText(getNewFormattedDate(getOnDemandDate("today")));
                    } else if (dateData.equals("Yesterday")) {
                        loadData("date", getOnDemandDate("yesterday"));
                        selectedDate.setText(getNewFormattedDate(getOnDemandDate("yesterday")));
                    } else if (dateData.equals("Custom Date")) {
                        // Custom Date loads nothing itself; the query runs only once a date is set
                        // in the picker.
                        showDatePicker(selectedDate, currentPickerDate);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        restoreState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // historyQuery is assigned in the same step as historyListener, so a non-null listener
        // always has its query; removing it stops snapshots reaching a destroyed activity.
        if (historyListener != null) historyQuery.removeEventListener(historyListener);
    }

    /**
     * Reads the shared static layout manager, so it must run after onCreate has created it.
     */
    public static void saveState() {
        state = linearLayoutManager.onSaveInstanceState();
    }

    public static void restoreState() {
        linearLayoutManager.onRestoreInstanceState(state);
    }

    /**
     * dateIn is "N/A" or a "yyyy-MM-dd" string; "2024-03-05" opens the picker at year 2024,
     * zero-based month 2, day 5.
     */
    private void showDatePicker(final TextView textView, String dateIn) {
        int year;
        int month;
        int dayOfMonth;

        // "N/A" is what getOnDemandDate returns for a key it does not know; the picker then opens
        // at the current date.
        if (dateIn.equals("N/A")) {
            final Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            String[] parts = dateIn.split("-");
            year = Integer.parseInt(parts[0]);
            month = Integer.parseInt(parts[1]) - 1;
            dayOfMonth = Integer.parseInt(parts[2]);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(FeeHistoryActivity.this, new DatePickerDialog.OnDateSetListener() {
            @SuppressLint("NewApi")
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                // The month and day are padded to two digits so the date matches the "yyyy-MM-dd"
                // form of paidDate. For example, selectedMonth = 2 and selectedDay = 5 in 2024 give "2024-03-05".
                // Without padding, the prefix match would miss.
                int monthInInt = selectedMonth + 1;
                String monthInString = String.valueOf(monthInInt);
                if (monthInInt < 10) {
                    monthInString = "0" + monthInInt;
                }
                String dayInString = String.valueOf(selectedDay);
                if (selectedDay < 10) {
                    dayInString = "0" + selectedDay;
                }
                String date = selectedYear + "-" + monthInString + "-" + dayInString;
                // The text shows dd-MM-yyyy while the query uses the padded yyyy-MM-dd form.
                textView.setText(getNewFormattedDate(date));
                textView.setTextColor(getColor(R.color.textColorBlue));
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                loadData("date", date);
                // Stored after loading so the next opening of the picker starts at this date.
                currentPickerDate = date;
            }
        }, year, month, dayOfMonth);
        datePickerDialog.setTitle("Select Date");
        datePickerDialog.show();
    }


    /**
     * Listens on the child named fetchD under the session node, ordered by key; with a null fetchD
     * it only hides both progress bars and sets the no-data label from the list already held.
     */
    public void loadData(String fetchD) { // 1 arg
        if (historyListener != null) historyQuery.removeEventListener(historyListener);
        if (fetchD != null) {
            historyQuery = feeTransactionsRef.child(fetchD).orderByKey();
            historyListener = historyQuery
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                        // Mapping errors and view errors are caught and printed, so a bad record
                        // leaves the list as it was instead of crashing the listener.
                        try {
                            if (dataSnapshot.exists()) {
                                ArrayList<FeeTransaction> temp = new ArrayList<>();
                                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                    FeeTransaction feeTransactionsData = ds.getValue(FeeTransaction.class);
                                    temp.add(feeTransactionsData);
                                    // Reassigned on every pass, it ends as temp holding every
                                    // child in key order.
                                    feeHistoryList = temp;
                                }
                                if(feeHistoryList != null) {
                                    // A new adapter is built over the new list on each snapshot
                                    // rather than updating the old one.
                                    feeHistoryAdapter = new FeeHistoryAdapter(feeHistoryList, FeeHistoryActivity.this, true);
                                    feeHistoryRecyclerView.setAdapter(feeHistoryAdapter);
                                    feeHistoryAdapter.notifyDataSetChanged();
                                }else {
                                    Toast.makeText(FeeHistoryActivity.this, "No Transaction History found", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                try {
                                    // Clearing leaves a size of zero, so the no-data label below
                                    // becomes visible.
                                    feeHistoryList.clear();
                                    feeHistoryAdapter = new FeeHistoryAdapter(feeHistoryList, FeeHistoryActivity.this, true);
                                    feeHistoryRecyclerView.setAdapter(feeHistoryAdapter);
                                    feeHistoryAdapter.notifyDataSetChanged();
                                } catch (Exception E) {
                                    E.printStackTrace();
                                }
                            }
                            // ONLOAD COMPLETE
                            feeHistoryProgressBar.setVisibility(View.GONE);
                            TextView txtFeeHistoryNoData = findViewById(R.id.txtFeeHistoryNoData);
                            if (feeHistoryList.size() < 1) {
                                txtFeeHistoryNoData.setVisibility(View.VISIBLE);
                            } else {
                                txtFeeHistoryNoData.setVisibility(View.GONE);
                            }

                        } catch (Exception E) {
                            E.printStackTrace();
                        }
                    }

                    // With an empty onCancelled, a failed or denied query leaves the progress bar
                    // and the previous list unchanged.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
        } else {
            //ONLOAD COMPLETE
            ProgressBar npro = findViewById(R.id.npro);
            // npro is hidden only on this null path; the query path hides feeHistoryProgressBar
            // alone.
            npro.setVisibility(View.GONE);
            feeHistoryProgressBar.setVisibility(View.GONE);
            TextView txtFeeHistoryNoData = findViewById(R.id.txtFeeHistoryNoData);
            if (feeHistoryList.size() < 1) {
                txtFeeHistoryNoData.setVisibility(View.VISIBLE);
            } else {
                txtFeeHistoryNoData.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Runs one paidDate or search query and shows its result. Each call replaces the listener of
     * the previous query with its own.
     */
    public void loadData(String type, String searchText) { // 2 args
        // Removing first ensures that snapshots from the previous filter cannot overwrite the list
        // after the new query starts.
        if (historyListener != null) historyQuery.removeEventListener(historyListener);
        if (type != null) {
            Query query = feeTransactionsRef
                    .orderByChild("paidDate").startAt(getOnDemandDate("month")).endAt(getOnDemandDate("month") + "\uf8ff");

            if (type.equals("date")) {
                query = feeTransactionsRef
                        .orderByChild("paidDate").startAt(searchText).endAt(searchText + "\uf8ff");
            }
            if (type.equals("search")) {
                // Digits only searches by phone-number prefix, so "98" matches every
                // studentPhoneNo starting with 98.
                if(searchText.matches("[0-9]+")){ // if String contains digits only
                    query = feeTransactionsRef.orderByChild("studentPhoneNo").startAt(searchText).endAt(searchText + "\uf8ff");
                }else if(searchText.startsWith("KPS")){
                    query = feeTransactionsRef.orderByChild("studentId").startAt(searchText).endAt(searchText + "\uf8ff");
                } else {
                    query = feeTransactionsRef.orderByChild("studentName").startAt(searchText).endAt(searchText + "\uf8ff");
                }
            }
            // Saved together with the listener below so the next call or onDestroy removes exactly
            // this pair.
            historyQuery = query;
            historyListener = query.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                    try {
                        if (dataSnapshot.exists()) {
                            ArrayList<FeeTransaction> temp = new ArrayList<>();
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                FeeTransaction feeTransactionsData = ds.getValue(FeeTransaction.class);
                                temp.add(feeTransactionsData);
                                feeHistoryList = temp;
                            }
                            if(feeHistoryList != null) {
                                feeHistoryAdapter = new FeeHistoryAdapter(feeHistoryList, FeeHistoryActivity.this, true);
                                feeHistoryRecyclerView.setAdapter(feeHistoryAdapter);
                                feeHistoryAdapter.notifyDataSetChanged();
                            }else {
                                Toast.makeText(FeeHistoryActivity.this, "No Transaction History found", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            try {
                                feeHistoryList.clear();
                                feeHistoryAdapter = new FeeHistoryAdapter(feeHistoryList, FeeHistoryActivity.this, true);
                                feeHistoryRecyclerView.setAdapter(feeHistoryAdapter);
                                feeHistoryAdapter.notifyDataSetChanged();
                            } catch (Exception E) {
                                E.printStackTrace();
                            }
                        }
                        // ONLOAD COMPLETE
                        feeHistoryProgressBar.setVisibility(View.GONE);
                        TextView txtFeeHistoryNoData = findViewById(R.id.txtFeeHistoryNoData);
                        // An empty result, or a snapshot whose children all failed to map, shows
                        // the no-data label.
                        if (feeHistoryList.size() < 1) {
                            txtFeeHistoryNoData.setVisibility(View.VISIBLE);
                        } else {
                            txtFeeHistoryNoData.setVisibility(View.GONE);
                        }

                    } catch (Exception E) {
                        E.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
            //ONLOAD COMPLETE
            ProgressBar npro = findViewById(R.id.npro);
            npro.setVisibility(View.GONE);
            feeHistoryProgressBar.setVisibility(View.GONE);
            TextView txtFeeHistoryNoData = findViewById(R.id.txtFeeHistoryNoData);
            if (feeHistoryList.size() < 1) {
                txtFeeHistoryNoData.setVisibility(View.VISIBLE);
            } else {
                txtFeeHistoryNoData.setVisibility(View.GONE);
            }
        }
    }


    @NotNull
    @SuppressLint("SimpleDateFormat")
    public String getCurrentSession() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH); // set date pattern
        Calendar calendar = Calendar.getInstance();
        int monthOfYear = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        if (monthOfYear < 3) { // JANUARY->0, FEBRUARY->1, MARCH->2
            year = year -1;
        }
        String x = String.valueOf(year + 1);
        // Keeps the last two digits of the end year; Math.max prevents a negative index for a year
        // with fewer than two digits.
        return (year  + "-" + (x.substring(Math.max(x.length() - 2, 0))));
    }

    public String getCurrentMonth() {
        // Produces labels such as "Mar, 2024" for the This Month text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM, yyyy", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        return dateFormat.format(calendar.getTime());
    }

    @SuppressLint("SimpleDateFormat")
    public String getNewFormattedDate(String origDate){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(formatter.parse(origDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat newFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH); // set date pattern
        Date date = new Date(calendar.getTimeInMillis());
        return newFormat.format(date);
    }

    @NotNull
    @SuppressLint("SimpleDateFormat")
    public String getOnDemandDate(String selectedDate) {
        String finalDate = "N/A";
        if (selectedDate.equals("today")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Calendar cal = Calendar.getInstance();
            finalDate = sdf.format(cal.getTime());
        } else if (selectedDate.equals("yesterday")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Calendar cal = Calendar.getInstance();
            // Calendar.add rolls across month and year ends, so on 2024-03-01 this gives
            // "2024-02-29".
            cal.add(Calendar.DATE, -1); // get yesterday's date
            finalDate = sdf.format(cal.getTime());
        } else if (selectedDate.equals("month")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.ENGLISH);
            Calendar cal = Calendar.getInstance();
            finalDate = sdf.format(cal.getTime());
        }
        return finalDate;
    }

    
    
    /*TOP RIGHT MENU*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only admins get the search menu; for others nothing is inflated and the top bar shows no
        // actions.
        if (AnalyticsApplication.isAdminAccess) {
            getMenuInflater().inflate(R.menu.menu_teachers_list, menu);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView, because filtering
                    // already happens on every text change.
                    return false;
                }

                // Each keystroke runs a new search query, which replaces the previous listener;
                // clearing the text falls back to today's paidDate query.
                public boolean onQueryTextChange(String s) {
                    try {
                        if (!s.isEmpty()) {
                            loadData("search", s);
                        } else {
                            Toast.makeText(FeeHistoryActivity.this, "Empty Search Text", Toast.LENGTH_LONG).show();
                            loadData("date", (getOnDemandDate("today")));
                        }
                    } catch(NumberFormatException nfE) {
                        nfE.printStackTrace();
                    }
                    return true;
                }
            });
        }
        // Returning true lets the menu be displayed.
        return true; // true -> action on top bar will work else no work
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_reset) {
            // recreate destroys this instance, which removes the live listener, and runs onCreate
            // again, so the spinner returns to This Month.
            recreate();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity, running a reverse shared-element transition when one was set up
        // and a plain finish otherwise.
        ActivityCompat.finishAfterTransition(this);
    }
}
