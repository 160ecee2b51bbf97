/*
 * Shows one student's attendance for a month or the whole session, read live from the attendance
 * database. onCreate takes the student id from the intent and loads the current month; the date
 * picker and the "show all" menu item call loadData again with another month prefix or with null.
 * loadData swaps the single live listener, whose callback rebuilds the list adapter, marks each
 * day on the calendar, counts presents and absents into fields and, a moment later, shows the
 * percentage report. The report menu item reuses those counts and currentDate, so it reflects the
 * most recent load.
 */
package com.selmelor;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.EventDay;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Adapters.ViewAttendanceAdapter;
import com.selmelor.Model.ViewAttendance;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ViewAttendanceActivity extends AboutActivity {

    FirebaseDatabase firebaseDatabase;
    DatabaseReference database_Ref;
    /**
     * Taken from a separate database instance held by AnalyticsApplication, not the default
     * instance above; each student's day records live under <studentId>/Attendance_Details, keyed
     * by date.
     */
    DatabaseReference attendanceRef;
    TextView txtCurrentMonth;
    /**
     * Month prefix "yyyy-MM" of the period shown, or null for the full session; the report menu
     * item passes it to the dialog.
     */
    private String currentDate;
    private ArrayList<ViewAttendance> attendanceArrayList;
    private ViewAttendanceAdapter viewAttendanceAdapter;
    private ListView listView;
    /**
     * The live query and its listener are kept together so that loadData and onDestroy can detach
     * exactly the listener that is attached.
     */
    private Query listRef;
    private ValueEventListener listListener;
    /**
     * Static, so every instance of this activity shares it; each onCreate sets it from the
     * "studentId" extra, and the picker and menu paths read it.
     */
    private static String studentId;
    /**
     * Reset by every loadData and every onDataChange, and counted there; the report menu item reads
     * whatever the last load left here.
     */
    int presents = 0;
    int absents = 0;

    String currentMonth = "N/A";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_attendance);
        studentId = getIntent().getStringExtra("studentId");

        setTitle("Attendance Record");
        txtCurrentMonth = findViewById(R.id.txtCurrentMonth);

        firebaseDatabase = FirebaseDatabase.getInstance();
        database_Ref = firebaseDatabase.getReference("KPS_School_APP").child("Students_Info");
        attendanceRef = AnalyticsApplication.ATTENDANCE_DATABASE.getReference("KPS_School_APP")
                .child("Session_Data").child("Attendance");
        listView = findViewById(R.id.lv);

        //get current year and month
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added.
        int month = calendar.get(Calendar.MONTH) + 1;

        //convert month to 2 digit (ie., 1 -> 01)
        String dbMonth;
        if (month < 10) {
            dbMonth = "0" + month;
        } else {
            dbMonth = String.valueOf(month);
        }
        // For example, month 3 gives "<year>-03", the same zero-padded form as the stored day
        // keys, which the prefix query in loadData relies on.
        currentDate = year+"-"+dbMonth;
        loadData(studentId, currentDate);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void showDatePicker() {
        final Calendar c = Calendar.getInstance();

        DatePickerDialog datePickerDialog;

        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        datePickerDialog = new DatePickerDialog(this);

        datePickerDialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, so choosing September arrives as 8 and becomes
                // "<year>-09". The chosen day is ignored because records are loaded by month.
                String selectedDate;
                if (monthOfYear+1 < 10) {
                    selectedDate = year + "-" + "0"+(monthOfYear+1);
                } else {
                    selectedDate = year + "-" + (monthOfYear+1);
                }
                loadData(studentId, selectedDate);
            }
        });
        datePickerDialog.setTitle("Select Date");
        datePickerDialog.show();
    }

    /**
     * Attaches a live listener for one student's records, where date is a "yyyy-MM" prefix or null
     * for all records. The counters are zeroed first so the report never mixes periods. A null
     * studentId only shows a toast and leaves any earlier listener attached.
     */
    public void loadData(String studentId, final String date) {
        absents = 0;
        presents = 0;
        if (studentId != null) {
            // The previous period's listener is removed, so only the period shown keeps updating.
            if (listRef != null) {
                listRef.removeEventListener(listListener);
            }
            // Default query: every day key in key order, used unchanged when date is null.
            listRef = attendanceRef.child(studentId).child("Attendance_Details").orderByKey();

            if (date != null) {
                currentDate = date;
                txtCurrentMonth.setText("Attendance: " + getReportDate(currentDate));
                // This query is used to select child which contains a specific date (ie., month and year)
                listRef = attendanceRef.child(studentId).child("Attendance_Details")
                        .orderByKey().startAt(date).endAt(date + "\uf8ff");
            } else {
                currentDate = null;
                txtCurrentMonth.setText("Attendance: Full Session");
            }

            // addValueEventListener fires once with the current data and again on every change, so
            // the list, calendar and report dialog are redone each time the records change.
            listListener = listRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Counts are rebuilt from zero on each callback rather than added to.
                    absents = 0;
                    presents = 0;
                    try {
                        if (dataSnapshot != null && dataSnapshot.exists()) {
                            ArrayList<ViewAttendance> arrayList = new ArrayList<>();
                            for (DataSnapshot daySnapshot : dataSnapshot.getChildren()) {
                                ViewAttendance showAttendance = new ViewAttendance();
                                showAttendance.setStudentId(studentId);
                                showAttendance.setDate(daySnapshot.getKey());
                                showAttendance.setAttendance(daySnapshot.getValue(String.class));
                                arrayList.add(showAttendance);

                                // Any value other than "P", including a missing one, is counted as
                                // absent; the calendar applies the same rule.
                                if (Objects.equals(daySnapshot.getValue(String.class), "P")) {
                                    presents = presents + 1;
                                } else {
                                    absents = absents + 1;
                                }
                                attendanceArrayList = arrayList;
                            }
                            if (attendanceArrayList != null) {
                                viewAttendanceAdapter = new ViewAttendanceAdapter(ViewAttendanceActivity.this, attendanceArrayList);
                                listView.setAdapter(viewAttendanceAdapter);
                                viewAttendanceAdapter.notifyDataSetChanged();
                                setAttendanceInCalender(attendanceArrayList);
                                // The dialog is posted 700 ms later with the date captured by this
                                // call, so it labels the period that was queried. It reads the
                                // counter fields as they stand when it runs.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showReportDialog(absents, presents, date);
                                    }
                                }, 700);
                            } else {
                                Toast.makeText(ViewAttendanceActivity.this, "No record found in selected month", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // With no records, the old rows are cleared so the previous period
                            // doesn't stay on screen. Before any load the list is still null, and
                            // this inner catch keeps that failure from skipping the toast.
                            try {
                                attendanceArrayList.clear();
                                viewAttendanceAdapter = new ViewAttendanceAdapter(ViewAttendanceActivity.this, attendanceArrayList);
                                listView.setAdapter(viewAttendanceAdapter);
                                viewAttendanceAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(ViewAttendanceActivity.this, "No record found in selected month", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(ViewAttendanceActivity.this, "Something not right.. Failed", Toast.LENGTH_SHORT).show();
                    }
                    // Runs after every callback, whichever branch was taken: the spinner is
                    // hidden, and the no-data text is shown when the list is null or empty.
                    ProgressBar progressBar = findViewById(R.id.npro);
                    progressBar.setVisibility(View.GONE);
                    TextView textView = findViewById(R.id.txtNoData);
                    if (attendanceArrayList == null || attendanceArrayList.size() < 1) {
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } else {
            Toast.makeText(this, "Invalid Student ID", Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("NewApi")
    public void setAttendanceInCalender(ArrayList<ViewAttendance> attendanceArrayList) throws ParseException {
        CalendarView calendarView = findViewById(R.id.calendarView);

        List<EventDay> eventDays = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        // the following code is used to show event in calender view
        for (int i = 0; i < attendanceArrayList.size() ; i ++) {
            if (attendanceArrayList.get(i).getAttendance().equals("P")) {
                MyTextDrawable drawable = MyTextDrawable.builder().buildRound("P", this.getColor(R.color.allowGreen));
                Calendar calendar = Calendar.getInstance();
                try {
                    calendar.setTime(Objects.requireNonNull(dateFormat.parse(attendanceArrayList.get(i).getDate())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                eventDays.add(new EventDay(calendar, drawable));
            } else {
                MyTextDrawable drawable = MyTextDrawable.builder().buildRound("A", this.getColor(android.R.color.holo_red_dark));
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(Objects.requireNonNull(dateFormat.parse(attendanceArrayList.get(i).getDate())));
                eventDays.add(new EventDay(calendar, drawable));
            }
            // setEvents receives the whole list built so far on each pass, so the last pass shows
            // every record.
            calendarView.setEvents(eventDays);
        }
    }

    /**
     * The percentage uses integer division and is truncated: 17 present of 20 gives 1700/20 = 85,
     * and 2 of 3 gives 66. With no days tracked it shows 0 instead of dividing by zero. A null
     * date labels the report "Full Session".
     */
    private void showReportDialog(int absents, int presents, String date) {
        int percentage;
        int dayTracked = presents + absents;
        if (dayTracked > 0) {
            percentage = (presents * 100)/(dayTracked);
        } else {
            percentage = 0;
        }
        if (date != null) {
            AnalyticsApplication.showDialogBox(this, "Attendance Report: " + getReportDate(date), "Percentage: " + percentage + "%"
                    + "\n\nAbsents: " + absents + "\n" + "Presents: " + presents + "\n" + "Total: " + dayTracked);
        } else {
            AnalyticsApplication.showDialogBox(this, "Attendance Report: Full Session", "Percentage: " + percentage + "%"
                    + "\n\nAbsents: " + absents + "\n" + "Presents: " + presents + "\n" + "Total: " + dayTracked);
        }
    }

    /**
     * Turns a "yyyy-MM…" key into a title, so "<year>-03" gives "March <year>". The second
     * dash-separated part must be a month from 1 to 12, or the array index fails.
     */
    private String getReportDate(String date) {
        String[] split = date.split("-");
        int month = Integer.parseInt(split[1]);
        String year = split[0];

        String[] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

        return months[month - 1] + " " + year;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the live listener so callbacks stop touching this activity's views after it is
        // destroyed.
        if (listRef != null) {
            listRef.removeEventListener(listListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_attendance, menu);
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_date_picker) {
            showDatePicker();
            return true;
        } else if (id == R.id.action_show_report) {
            // Uses the counts and period left by the last load. This branch and "show all" fall
            // through to super.
            showReportDialog(absents, presents, currentDate);
        } else if (id == R.id.action_show_all) {
            // A null date reloads the full session.
            loadData(studentId, null);
        }
        return super.onOptionsItemSelected(item);
    }
}
