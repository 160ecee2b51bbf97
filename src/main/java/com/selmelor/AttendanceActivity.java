/*
 * Records a present or absent mark for today for each student of one class in Firebase, then
 * alerts parents by push message and, for absent students, by SMS. The class key comes from the
 * "class" intent extra or from the class and section spinners. loadData reads the students whose
 * combineClass equals that key, looks up each one's mark for today, and hands the sorted rows to
 * AttendanceAdapter. A live listener on the class's report node moves the next button through
 * SAVE, NOTIFY, NOTIFIED and RE SAVE, and saveAttendance, showNotifyParentDialog and the long
 * press each write that node. Saving and notifying read rows from the static
 * AttendanceAdapter.modelArrayList, while select all and deselect all change this class's
 * modelArrayList.
 */
package com.selmelor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Adapters.AttendanceAdapter;
import com.selmelor.Common.Common;
import com.selmelor.Config.Config;
import com.selmelor.Model.Attendance;
import com.selmelor.NotificationModel.FCMResponse;
import com.selmelor.NotificationModel.NotificationWithDataMessage;
import com.selmelor.NotificationModel.Token;
import com.selmelor.Remote.IFCMDataService;
import com.selmelor.Remote.IFCMNotificationWithDataService;

import io.paperdb.Paper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Static fields such as finalClass, classData, sectionData and the three date strings belong to
 * the class, not to one screen. A later instance of this activity in the same process starts with
 * the values the last one left, until onCreate or a spinner overwrites them.
 */
public class AttendanceActivity extends AboutActivity {
    /**
     * All three are set once in onCreate from the same Calendar reading. today_date (yyyy-MM-dd)
     * is the key under Attendance_Details and the value compared with last_attendance_date, so
     * string equality means the same day. message_date goes into the SMS text. current_time is
     * written as last_attendance_on and last_reset_on; its pattern combines the 24-hour HH with an
     * AM/PM marker.
     */
    public static String today_date, message_date, current_time;
    /**
     * Public and static. This class sets it false once today's attendance is saved or notified,
     * and true when the report allows editing, each time together with disabling or enabling the
     * select and deselect buttons.
     */
    public static boolean isEditingEnable = true;
    FirebaseDatabase firebaseDatabase;
    /**
     * studentsInfo_Ref and the report node live in the default FirebaseDatabase, while
     * attendanceRef lives in AnalyticsApplication.ATTENDANCE_DATABASE. attendanceReportRef stays
     * null until checkAttendanceStatus runs with a class, which is why the long-press handler
     * checks it first.
     */
    DatabaseReference studentsInfo_Ref, attendanceRef, attendanceReportRef;
    /**
     * Holds the object returned by addValueEventListener, so that the same listener can be removed
     * from attendanceReportRef when the class changes and in onDestroy.
     */
    ValueEventListener attendanceReportListener;
    private AttendanceAdapter customAdapter;
    RecyclerView my_recycler_view;
    public Button btnselect, btndeselect, btnnext;
    Attendance attendance = new Attendance();
    /**
     * Rows of the loaded class. loadData replaces it with a fresh list on each successful load,
     * and getModel and updateUI work on it. It starts as an empty list, not null.
     */
    private ArrayList<Attendance> modelArrayList = new ArrayList<>();
    private ArrayList<String> studentsList = new ArrayList<>();
    Spinner spinnerSelectClass, spinnerSelectSection;
    ProgressDialog progressDialog;
    /**
     * finalClass is the class key used in the combineClass query and as the name of the report
     * node. It is built as classData + sectionData, so a class item "5" with section "Lotus" gives
     * "5L". While sectionData is still null, the concatenation appends the text "null" instead.
     */
    private static String finalClass, classData, sectionData;
    TextView selectedClass;

    IFCMDataService mFCMDataService;
    IFCMNotificationWithDataService mNotificationWithDataService;
    int i;
    /**
     * Defaults that hold until the report listener first answers; the listener overwrites both
     * whenever the class's report node exists.
     */
    String lastAttendanceDate = "no_date";
    String lastAttendanceStatus = "SAVE";


    /**
     * Wires the screen in a fixed order: services, the class from the intent, database references,
     * date strings, views, the first report check, then the spinner and button listeners. The
     * student list is loaded in onStart, which runs after this method returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);

        // Paper needs this context before any of its storage calls can be made.
        Paper.init(this);
        // The thread policy is built with no detections, which lifts the default ban on network
        // calls from the main thread. sendSMS makes its HTTP call on a thread of its own.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().build());
        //Init Service
        mFCMDataService = Common.getFCMService();
        // Used by sendNotificationViaUID to post each parent's push message.
        mNotificationWithDataService = Common.getNotificationWithDataService();

        if (getIntent() != null) {
            // getStringExtra gives null when the extra is absent. That leaves finalClass null, so
            // loadData asks for a class and the next button reads "No Class".
            finalClass = getIntent().getStringExtra("class");
        }
        try {
            // The class and section pickers appear for admin access or when the passed class is
            // PRIMARY or SUB-ADMIN. With no admin access and a null finalClass, equals throws a
            // NullPointerException. It lands in the catch below, which shows a retry toast, and
            // the pickers stay hidden.
            if (AnalyticsApplication.isAdminAccess || finalClass.equals("PRIMARY") || finalClass.equals("SUB-ADMIN")) {
                LinearLayout layoutClassSelection = findViewById(R.id.layoutClassSelection);
                layoutClassSelection.setVisibility(View.VISIBLE);

            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Try Again..!", Toast.LENGTH_SHORT).show();
        }


        firebaseDatabase = FirebaseDatabase.getInstance();
        // Root of the student records. loadData queries it by combineClass, and
        // showNotifyParentDialog reads it once per student to get the name, phone and parents.
        studentsInfo_Ref = firebaseDatabase.getReference("KPS_School_APP").child("Students_Info");
        attendanceRef = AnalyticsApplication.ATTENDANCE_DATABASE.getReference("KPS_School_APP").child("Session_Data").child("Attendance");
        // keepSynced keeps this location fresh in the local cache even with no listener attached,
        // so the per-student reads in loadData can be answered from an up-to-date copy.
        attendanceRef.keepSynced(true);

        // A single Calendar reading feeds all three strings, so the date key, the SMS date and the
        // timestamp agree with each other for the life of this screen.
        Calendar calendar = Calendar.getInstance();
        //date output format
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        today_date = dateFormat.format(calendar.getTime());
        //current time and message date output formats
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy, HH:mm:ss a", Locale.ENGLISH);
        current_time = sdf.format(calendar.getTime());
        SimpleDateFormat sdf_date = new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH);
        message_date = sdf_date.format(calendar.getTime());


        // Shared by saveAttendance and showNotifyParentDialog; onStop dismisses it if it is still
        // showing.
        progressDialog = new ProgressDialog(this);

        my_recycler_view = findViewById(R.id.myRecycleView);
        // Tells RecyclerView that adapter changes do not alter its own size, so item updates need
        // no full layout of the list view itself.
        my_recycler_view.setHasFixedSize(true);

        my_recycler_view.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));

        btnselect = findViewById(R.id.select);
        btndeselect = findViewById(R.id.deselect);
        btnnext = findViewById(R.id.next);

        // Runs before the spinners are set up and uses only the class from the intent. With no
        // class it just labels the button "No Class".
        checkAttendanceStatus();

        selectedClass = findViewById(R.id.selectedClass);

        //select Class Spinner
        final ArrayAdapter<String> classAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, Config.classesArray);
        // Both listeners below treat position 0 as "no choice", so the first entry of
        // Config.classesArray and of Config.sectionArray is never taken as a class or section.
        classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectClass = findViewById(R.id.spinnerSelectClass);
        spinnerSelectClass.setAdapter(classAdapter);
        spinnerSelectClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Android also calls onItemSelected for the spinner's first selection, so during
                // setup this runs with position 0 and clears classData without loading anything.
                if (spinnerSelectClass.getSelectedItemPosition() == 0) {
                    classData = null;
                } else {
                    classData = spinnerSelectClass.getSelectedItem().toString();
                    spinnerSelectClass.setSelection(position);
                    // Only Lotus and Rose are turned into letters; any other section name is
                    // appended as it stands. When the section listener has already shortened the
                    // value, neither branch matches and nothing changes.
                    if (sectionData != null) {
                        if (sectionData.equals("Lotus")) {
                            sectionData = "L";
                        } else if (sectionData.equals("Rose")) {
                            sectionData = "R";
                        }
                    }
                    finalClass = classData + sectionData;
                    selectedClass.setText("Class: " + finalClass);
                    // Every non-zero pick does both steps. loadData replaces the rows for the new
                    // key, and checkAttendanceStatus moves the report listener to that key's node,
                    // so the list and the button follow the same key.
                    loadData(finalClass);
                    checkAttendanceStatus();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                spinnerSelectClass.setPrompt("Field Can't Empty");
            }
        });


        //select Section Spinner
        final ArrayAdapter<String> sectionAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, Config.sectionArray);
        classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectSection = findViewById(R.id.spinnerSelectSection);
        spinnerSelectSection.setAdapter(sectionAdapter);
        spinnerSelectSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking position 0 here only clears sectionData. finalClass, the rows and the
                // report listener keep the last class until a later non-zero pick in either
                // spinner rebuilds the key.
                if (spinnerSelectSection.getSelectedItemPosition() == 0) {
                    sectionData = null;
                } else {
                    sectionData = spinnerSelectSection.getSelectedItem().toString();
                    spinnerSelectSection.setSelection(position);
                    if (sectionData != null) {
                        if (sectionData.equals("Lotus")) {
                            sectionData = "L";
                        } else if (sectionData.equals("Rose")) {
                            sectionData = "R";
                        }
                    }
                    // Same key construction as the class listener, so picking the section first
                    // and the class second, or the reverse, gives the same finalClass once both
                    // are chosen.
                    finalClass = classData + sectionData;
                    selectedClass.setText("Class: " + finalClass);
                    loadData(finalClass);
                    checkAttendanceStatus();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                spinnerSelectSection.setPrompt("Field Can't Empty");
            }
        });


        btnselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // customAdapter stays null until the first loadData finishes, so a tap before that
                // only shows the toast. getModel sets every row in modelArrayList, and
                // notifyDataSetChanged makes the adapter redraw all rows with the new check state.
                if (modelArrayList != null && customAdapter != null) {
                    try {
                        getModel(true);
                        customAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(AttendanceActivity.this, "No student found", Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Mirror of select all: getModel(false) marks every row of modelArrayList absent before
        // the redraw.
        btndeselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (modelArrayList != null && customAdapter != null) {
                    try {
                        getModel(false);
                        customAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(AttendanceActivity.this, "No student found", Toast.LENGTH_SHORT).show();
                }

            }
        });
        btnnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The counts come from the adapter's static row list at the moment of the tap;
                // unselected rows are absentees and presents are the rest. With 30 rows of which 4
                // are unselected, the dialog shows 4 absents, 26 presents and 30 students. A null
                // list shows N/A for all three.
                List<String> notSelectedItems = new ArrayList<>();
                String totalStudents, totalPresents, totalAbsents;

                if (AttendanceAdapter.modelArrayList != null) {

                    for (int i = 0; i < AttendanceAdapter.modelArrayList.size(); i++) {
                        if (!AttendanceAdapter.modelArrayList.get(i).getSelected()) {
                            notSelectedItems.add(AttendanceAdapter.modelArrayList.get(i).getStudentId());
                        }
                    }

                    totalStudents = String.valueOf(AttendanceAdapter.modelArrayList.size());
                    totalPresents = String.valueOf(AttendanceAdapter.modelArrayList.size() - notSelectedItems.size());
                    totalAbsents = String.valueOf(notSelectedItems.size());

                } else {
                    totalStudents = "N/A";
                    totalPresents = "N/A";
                    totalAbsents = "N/A";
                }

                // The action needs loaded rows and an adapter. A class with no students, or a tap
                // before loading finishes, gets the toast, and the dismiss closes any progress
                // dialog still open.
                if (modelArrayList != null && modelArrayList.size() > 0 && customAdapter != null) {
                    // The label picks the dialog. SAVE and RE SAVE both lead to the save
                    // confirmation, NOTIFY leads to the parent alert, and NOTIFIED leads to the
                    // read-only report. Interim labels such as SAVING.., NOTIFYING.. or No Class
                    // match none of the branches.
                    if (btnnext.getText() == "SAVE") {

                        showSaveAttendanceDialog(totalAbsents, totalPresents, totalStudents);

                    } else if (btnnext.getText() == "RE SAVE") {

                        showSaveAttendanceDialog(totalAbsents, totalPresents, totalStudents);

                    } else if (btnnext.getText() == "NOTIFY") {

                        showNotifyParentDialog(totalAbsents);


                    } else if (btnnext.getText() == "NOTIFIED") {

                        showAttendanceReportDialog();

                    }

                } else {
                    Toast.makeText(AttendanceActivity.this, "No student found", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }


            }
        });

        // A long press reopens a saved or notified day. It writes RE_SAVE to the report node and
        // leaves last_attendance_date alone. When that date is today, the listener turns the label
        // into RE SAVE and enables editing again; on any other day it shows SAVE.
        btnnext.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Before any class is selected there is no report to reset.
                if (attendanceReportRef == null) {
                    return true;
                }
                try {
                    // The label shows SAVE at once; the report listener then replaces it with RE
                    // SAVE once the status write below reaches it.
                    btnnext.setText("SAVE");
                    // Besides the status, the node records who reset it and when, using the
                    // signed-in user's uid and current_time from onCreate.
                    attendanceReportRef.child("last_attendance_status").setValue("RE_SAVE");
                    attendanceReportRef.child("last_reset_by").setValue(FirebaseAuth.getInstance().getCurrentUser().getUid());
                    attendanceReportRef.child("last_reset_on").setValue(current_time);

                    btnnext.setTextColor(getResources().getColor(android.R.color.black));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnnext.setBackground(getDrawable(R.drawable.button_bg_grey));
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }

                // Returning true consumes the long press, so Android does not also deliver the
                // ordinary click that would open a dialog.
                return true;
            }
        });


    }

    /**
     * Not cancelable, so tapping outside cannot close it; only Confirm Save, which runs
     * saveAttendance, or Cancel ends it. The counts shown are the ones computed at the tap and are
     * not refreshed while the dialog is open.
     */
    private void showSaveAttendanceDialog(String totalAbsents, String totalPresents, String totalStudents) {
        //if SAVE Button
        new AlertDialog.Builder(AttendanceActivity.this)
                .setTitle("Confirm Save Attendance")
                .setCancelable(false)
                .setMessage("Absents: " + totalAbsents
                        + "\nPresents: " + totalPresents
                        + "\nTotal Students: " + totalStudents
                        + "\n\n\u0915\u094d\u092f\u093e \u0906\u092a\u0915\u094b \u092f\u0915\u0940\u0928 \u0939\u0948 \u0915\u0940 \u0906\u092a\u0915\u0947 \u0926\u094d\u0935\u093e\u0930\u093e \u091a\u0941\u0928\u0940 \u0917\u0908 \u0905\u091f\u0947\u0902\u0921\u0947\u0902\u0938 \u0920\u0940\u0915 \u0939\u0948\u0902? " +
                        "\u0905\u0917\u0930 \u0906\u092a\u0915\u094b \u0938\u0928\u094d\u0926\u0947\u0939 \u0939\u0948 \u0924\u094b CANCEL \u0915\u0930\u0915\u0947 \u0926\u094b\u092c\u093e\u0930\u093e \u0920\u0940\u0915 \u0915\u0930\u0947\u0902 ")
                .setPositiveButton("Confirm Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        saveAttendance();

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Binds the next button to the report node of finalClass. Only a status dated today counts. A
     * missing node, a missing field or an older date always resets the button to SAVE with editing
     * enabled. The listener stays attached until another class is selected or the screen is
     * destroyed, so writes from save, notify or long press update the button here as well.
     */
    private void checkAttendanceStatus() {
        try {
            // Without a class there is no report node to watch, so the button only shows "No
            // Class" and attendanceReportRef keeps whatever it held before.
            if (finalClass != null) {

                // Reassigned on every class change, after the previous class's listener is removed.
                // Later save, notify and reset writes go to whichever class was selected last.
                if (attendanceReportRef != null) {
                    attendanceReportRef.removeEventListener(attendanceReportListener);
                }
                attendanceReportRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                        .child("Session_Data").child("School_Report").
                                child("Attendance_Report").child(finalClass);

                // The listener fires once with the node's current data as soon as it is attached,
                // and again after every change to that node. That includes this device's own
                // writes from saveAttendance, showNotifyParentDialog and the long press.
                attendanceReportListener = attendanceReportRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        if (dataSnapshot.exists()) {

                            lastAttendanceDate = dataSnapshot
                                    .child("last_attendance_date").getValue(String.class);
                            lastAttendanceStatus = dataSnapshot
                                    .child("last_attendance_status").getValue(String.class);
                            String lastAttendanceBy = dataSnapshot
                                    .child("last_attendance_by").getValue(String.class);
                            String lastAttendanceOn = dataSnapshot
                                    .child("last_attendance_on").getValue(String.class);

                            try {
                                if (lastAttendanceDate != null && lastAttendanceStatus != null) {

                                    if (lastAttendanceDate.equals(AttendanceActivity.today_date)) {

                                        // Stored status values map to labels. NOTIFY locks editing
                                        // with a gold button, RE_SAVE unlocks it, NOTIFIED locks
                                        // it with a green button, and any other value falls back
                                        // to SAVE. RE_SAVE is written only by the long press;
                                        // NOTIFY comes from saveAttendance and NOTIFIED from
                                        // showNotifyParentDialog.
                                        if (lastAttendanceStatus.equals("NOTIFY")) {

                                            btnnext.setText("NOTIFY");
                                            btnnext.setTextColor(getResources().getColor(android.R.color.black));

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                btnnext.setBackground(getDrawable(R.drawable.button_bg_gold));
                                            }
                                            isEditingEnable = false;
                                            btnselect.setEnabled(false);
                                            btndeselect.setEnabled(false);

                                        } else if (lastAttendanceStatus.equals("RE_SAVE")) {

                                            // The stored value uses an underscore while the label
                                            // uses a space, and the next button's click handler
                                            // checks the spaced label.
                                            btnnext.setText("RE SAVE");
                                            btnnext.setTextColor(getResources().getColor(android.R.color.black));

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                btnnext.setBackground(getDrawable(R.drawable.button_bg_grey));
                                            }
                                            isEditingEnable = true;
                                            btnselect.setEnabled(true);
                                            btndeselect.setEnabled(true);

                                        } else if (lastAttendanceStatus.equals("NOTIFIED")) {

                                            btnnext.setText("NOTIFIED");


                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                btnnext.setBackground(getDrawable(R.drawable.button_bg_green));
                                                btnnext.setTextColor(getResources().getColor(android.R.color.white));
                                            }
                                            isEditingEnable = false;
                                            btnselect.setEnabled(false);
                                            btndeselect.setEnabled(false);
                                            // Opens on every NOTIFIED callback, including the
                                            // first one after attaching, so opening a class that
                                            // was already notified today shows the report straight
                                            // away. Its counts come from whatever rows the adapter
                                            // holds at that moment.
                                            try {
                                                showAttendanceReportDialog();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }


                                        } else {
                                            btnnext.setText("SAVE");
                                            btnnext.setTextColor(getResources().getColor(android.R.color.black));

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                btnnext.setBackground(getDrawable(R.drawable.button_bg_grey));
                                            }
                                            isEditingEnable = true;
                                            btnselect.setEnabled(true);
                                            btndeselect.setEnabled(true);
                                        }

                                    } else {

                                        btnnext.setText("SAVE");
                                        btnnext.setTextColor(getResources().getColor(android.R.color.black));

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            btnnext.setBackground(getDrawable(R.drawable.button_bg_grey));
                                        }
                                        isEditingEnable = true;
                                        btnselect.setEnabled(true);
                                        btndeselect.setEnabled(true);
                                    }


                                } else {
                                    btnnext.setText("SAVE");
                                    btnnext.setTextColor(getResources().getColor(android.R.color.black));

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        btnnext.setBackground(getDrawable(R.drawable.button_bg_grey));
                                    }
                                    isEditingEnable = true;
                                    btnselect.setEnabled(true);
                                    btndeselect.setEnabled(true);
                                }
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }

                        } else {
                            btnnext.setText("SAVE");
                            btnnext.setTextColor(getResources().getColor(android.R.color.black));

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                btnnext.setBackground(getDrawable(R.drawable.button_bg_grey));
                            }
                            isEditingEnable = true;
                            btnselect.setEnabled(true);
                            btndeselect.setEnabled(true);
                        }
                    }

                    // A cancelled listener leaves the button with the label and enabled state it
                    // had last.
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {


                    }
                });

            } else {
                btnnext.setText("No Class");
                btnnext.setTextColor(getResources().getColor(android.R.color.black));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    btnnext.setBackground(getDrawable(R.drawable.button_bg_grey));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recounts from the adapter's static rows each time it is shown, with the same rule as the
     * next button: unselected rows are absentees. Both buttons only dismiss; the message points
     * the user to the long press for reopening editing.
     */
    private void showAttendanceReportDialog() {
        List<String> notSelectedItems = new ArrayList<>();
        String totalStudents, totalPresents, totalAbsents;

        if (AttendanceAdapter.modelArrayList != null) {

            for (int i = 0; i < AttendanceAdapter.modelArrayList.size(); i++) {
                if (!AttendanceAdapter.modelArrayList.get(i).getSelected()) {
                    notSelectedItems.add(AttendanceAdapter.modelArrayList.get(i).getStudentId());
                }
            }

            totalStudents = String.valueOf(AttendanceAdapter.modelArrayList.size());
            totalPresents = String.valueOf(AttendanceAdapter.modelArrayList.size() - notSelectedItems.size());
            totalAbsents = String.valueOf(notSelectedItems.size());

        } else {
            totalStudents = "N/A";
            totalPresents = "N/A";
            totalAbsents = "N/A";
        }

        new AlertDialog.Builder(AttendanceActivity.this)
                .setIcon(R.drawable.ic_check_circle_green_24dp)
                .setTitle("Today Attendance Report")
                .setCancelable(false)
                .setMessage("Absents: " + totalAbsents
                        + "\nPresents: " + totalPresents
                        + "\nTotal Students: " + totalStudents
                        + "\n\nAlready notified..!" +
                        " To edit or save again press 'NOTIFIED' button for 2 seconds")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Loads the rows every time the screen becomes visible, including the first start after
        // onCreate and every return from another screen, so marks written elsewhere in the
        // meantime are read again. With no class yet, loadData only hides the progress bar and
        // shows a toast.
        loadData(finalClass);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the dialog is closed here. The blocks posted by saveAttendance and
        // showNotifyParentDialog still run when their delay ends and write their report values.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Removes the live report listeners: the class's own, and the rows' by recycling them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (attendanceReportRef != null) {
            attendanceReportRef.removeEventListener(attendanceReportListener);
        }
        my_recycler_view.setAdapter(null);
    }

    /**
     * Looks up the device token stored under FCM_Tokens for the parent's uid. Keys are unique, so
     * the orderByKey().equalTo query matches at most one child, and the loop sends one message per
     * match. presentNotification chooses between the present text and the absent text; both
     * include the student's name.
     */
    private void sendNotificationViaUID(final String uid, final String studentName, final boolean presentNotification) {

        FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("FCM_Tokens").orderByKey().equalTo(uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot tokenSnapshot : dataSnapshot.getChildren()) {
                                Token token = tokenSnapshot.getValue(Token.class);

                                // Each message carries two maps with the same title, body, action
                                // and sound, passed as the second and third constructor arguments
                                // of NotificationWithDataMessage.
                                Map<String, String> presentEnglishContentSend = new HashMap<>();
                                presentEnglishContentSend.put("title", "Dear Parent, Be Relaxed");
                                presentEnglishContentSend.put("body", "Your ward " + studentName + " is present in school today");
                                presentEnglishContentSend.put("action", "text");
                                presentEnglishContentSend.put("sound", "default");
                                Map<String, String> presentEnglishContentReceive = new HashMap<>();
                                presentEnglishContentReceive.put("title", "Dear Parent, Be Relaxed");
                                presentEnglishContentReceive.put("body", "Your ward " + studentName + " is present in school today");
                                presentEnglishContentReceive.put("action", "text");
                                presentEnglishContentReceive.put("sound", "default");

                                Map<String, String> absentEnglishContentSend = new HashMap<>();
                                absentEnglishContentSend.put("title", "Absent Attendance Alert..!");
                                absentEnglishContentSend.put("body", "Your ward " + studentName + " is absent today from school");
                                absentEnglishContentSend.put("action", "text");
                                absentEnglishContentSend.put("sound", "default");

                                Map<String, String> absentEnglishContentReceive = new HashMap<>();
                                absentEnglishContentReceive.put("title", "Absent Attendance Alert..!");
                                absentEnglishContentReceive.put("body", "Your ward " + studentName + " is absent today from school");
                                absentEnglishContentReceive.put("action", "text");
                                absentEnglishContentReceive.put("sound", "default");


                                NotificationWithDataMessage notificationWithDataMessage = null;

                                if (token != null && presentNotification) {
                                    notificationWithDataMessage = new NotificationWithDataMessage(
                                            token.getToken(),
                                            presentEnglishContentSend,
                                            presentEnglishContentReceive);
                                } else if (token != null && !presentNotification) {
                                    notificationWithDataMessage = new NotificationWithDataMessage(
                                            token.getToken(),
                                            absentEnglishContentSend,
                                            absentEnglishContentReceive);
                                }

                                Log.i("ERROR", "token recieved");
                                // Retrofit's enqueue sends the request off the main thread and
                                // calls back when it completes. A reply is ignored, and only a
                                // failure is logged with its message.
                                mNotificationWithDataService.sendNotification(notificationWithDataMessage)
                                        .enqueue(new Callback<FCMResponse>() {
                                            @Override
                                            public void onResponse(Call<FCMResponse> call,
                                                                   Response<FCMResponse> response) {
                                            }

                                            @Override
                                            public void onFailure(Call<FCMResponse> call, Throwable t) {
                                                Log.i("ERROR", t.getMessage());
                                            }
                                        });
                            }
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    private void sendSMS(final String phone, final String message) {
        // The HTTP call blocks, so it runs on a thread of its own, not on the main thread where
        // the Firebase callbacks that call this arrive.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String phoneNumber = phone;
                try {
                    String url;
                    String data;
                    // A number of exactly 10 characters gets "91" put in front, so it is sent with
                    // 12 digits; longer or shorter numbers are sent as given.
                    if (phoneNumber.length() == 10) {
                        phoneNumber = "91" + phoneNumber;
                    }
                    String apiKey = "apikey=" + AnalyticsApplication.SMS_API_KEY;
                    // Only the message text is URL-encoded. The key, sender and number are
                    // appended as they are, so none of them may contain "&", "=" or spaces without
                    // breaking the form body.
                    String message_text = "&message=" + URLEncoder.encode(message, "UTF-8");
                    String sender = "&sender=" + AnalyticsApplication.SMS_SENDER_ID;
                    String numberSMS = "&numbers=" + phoneNumber;

                    url = "https://api.textlocal.in/send/?";
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // The body is a form string of apikey, numbers, message and sender fields
                    // joined by "&" and sent by POST. setDoOutput has to be set before the output
                    // stream is opened.
                    data = apiKey + numberSMS + message_text + sender;
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Length", Integer.toString(data.length()));
                    conn.getOutputStream().write(data.getBytes("UTF-8"));
                    // getInputStream waits for the gateway's reply and throws for an HTTP error
                    // status. The loop reads every line and keeps none, so the only visible
                    // outcome is a printed stack trace on failure.
                    final BufferedReader rd = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    final StringBuffer stringBuffer = new StringBuffer();
                    String line;
                    while ((line = rd.readLine()) != null) {
                    }
                    rd.close();


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Works in two read stages: one query for the class's students, then one read per student from
     * attendanceRef for today's mark. The rows are shown only after the polling block below has an
     * answer for every student; they are then sorted by roll number and handed to a new
     * AttendanceAdapter.
     */
    public void loadData(final String finalClass) {


        if (finalClass != null) {
            // orderByChild with equalTo matches only students whose combineClass equals the key
            // exactly, so "5L" does not match "5l". The read happens once, so students added later
            // appear only on the next load.
            studentsInfo_Ref.orderByChild("combineClass").equalTo(finalClass)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(final @NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {

                                final ArrayList<Attendance> firebaseList = new ArrayList<>();

                                for (final DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                                    // A new Attendance is made per student because the inner
                                    // callback captures it; reusing the field attendance would
                                    // make every row the same object.
                                    final Attendance attendance = new Attendance();
                                    attendance.setStudentId(postSnapshot.getKey()); //ID
                                    // The roll number read here is the key the rows are sorted by
                                    // once all answers are in.
                                    attendance.setSchoolRollNo(postSnapshot.child("schoolRollNo").getValue(String.class));

                                    // read list student and check
                                    attendanceRef.child(postSnapshot.getKey())
                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot attendanceSnapshot) {

                                                    try {
                                                        // Only a stored "P" under Attendance_Details for
                                                        // today_date marks the row present. A missing
                                                        // student record, a missing date entry (left as
                                                        // not_available), "A" or any other value gives an
                                                        // unselected row, so a new day starts with every
                                                        // student unmarked.
                                                        if (attendanceSnapshot.exists()) {
                                                            String attendanceValue = "not_available";

                                                            if (attendanceSnapshot.child("Attendance_Details").child(today_date).exists()) {

                                                                attendanceValue = attendanceSnapshot.child("Attendance_Details")
                                                                        .child(today_date).getValue(String.class);
                                                            }

                                                            if (attendanceValue != null && attendanceValue
                                                                    .equals("P")) {

                                                                attendance.setSelected(true);

                                                            } else {
                                                                attendance.setSelected(false);
                                                            }
                                                            // Rows are added in the order the answers arrive,
                                                            // not in query order, which is why the list is
                                                            // sorted later.
                                                            firebaseList.add(attendance);
                                                        } else {
                                                            attendance.setSelected(false);
                                                            firebaseList.add(attendance);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                    // A cancelled read adds no row, so firebaseList
                                                    // stays below the student count that the polling
                                                    // check compares against.
                                                    Toast.makeText(AttendanceActivity.this, "Something not right.. Failed", Toast.LENGTH_SHORT).show();

                                                }
                                            });
                                }

                                // The per-student attendance reads above finish asynchronously.
                                // This block runs 100 ms after they are queued, and again every
                                // 100 ms until every student's read has answered.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // For a class of 30 students, the check reschedules itself
                                        // while fewer than 30 answers are in; the first check
                                        // after the thirtieth arrives passes and publishes the
                                        // rows.
                                        if (firebaseList.size() < dataSnapshot.getChildrenCount()) {
                                            new Handler().postDelayed(this, 100);
                                            return;
                                        }

                                        // firebaseList becomes modelArrayList only after all
                                        // answers are in, so select and deselect never act on a
                                        // half-filled list.
                                        modelArrayList = firebaseList;

                                        if (modelArrayList != null) {

                                            // Roll numbers compare as strings, so "10" sorts
                                            // before "9". Rows are ordered character by character,
                                            // not by numeric value.
                                            Collections.sort(modelArrayList, new Comparator<Attendance>() {
                                                @Override
                                                public int compare(Attendance o1, Attendance o2) {
                                                    return o1.getSchoolRollNo().compareTo(o2.getSchoolRollNo());
                                                }
                                            });

                                            // A new adapter is built for each load with the class
                                            // key; setAdapter replaces the previous adapter and
                                            // its rows in the view.
                                            customAdapter = new AttendanceAdapter(AttendanceActivity.this, modelArrayList, finalClass);
                                            my_recycler_view.setAdapter(customAdapter);
                                            customAdapter.notifyDataSetChanged();
                                            updateUI();

                                        } else {

                                            Toast.makeText(AttendanceActivity.this, "No Student found in selected class", Toast.LENGTH_SHORT).show();
                                            updateUI();
                                        }


                                    }
                                }, 100);

                            } else {

                                try {
                                    // An empty query result clears the current list in place and
                                    // shows an empty adapter. The previous class's rows disappear,
                                    // and updateUI shows the no-data text.
                                    modelArrayList.clear();

                                    customAdapter = new AttendanceAdapter(AttendanceActivity.this, modelArrayList, finalClass);
                                    my_recycler_view.setAdapter(customAdapter);
                                    customAdapter.notifyDataSetChanged();
                                    updateUI();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Toast.makeText(AttendanceActivity.this, "No Student found in selected class", Toast.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }


                    });

        } else {
            // With no class there is nothing to query, so this only hides the progress bar and
            // sets the no-data text before asking for a class.
            updateUI();
            Toast.makeText(AttendanceActivity.this, "Make sure you select a class", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Two things run side by side: a loop that queues every student's mark at once, and a block
     * posted for 3000 ms later that records the class as saved. The delay is fixed and does not
     * wait for the student writes to be confirmed.
     */
    private void saveAttendance() {
        try {
            progressDialog.setMessage("Saving attendance.. please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dialog closes when the 3 s are up, whether or not the student writes
                    // have reached the server by then.
                    progressDialog.dismiss();

                    try {
                        // The report node gets today's date and status NOTIFY, plus who saved and
                        // when. The live listener on this node then also shows NOTIFY, on this
                        // device and on any other one watching the same class.
                        attendanceReportRef.child("last_attendance_date").setValue(today_date);
                        btnnext.setText("NOTIFY");
                        isEditingEnable = false;
                        btnselect.setEnabled(false);
                        btndeselect.setEnabled(false);
                        attendanceReportRef.child("last_attendance_status").setValue("NOTIFY");
                        attendanceReportRef.child("last_attendance_by").setValue(FirebaseAuth.getInstance().getCurrentUser().getUid());
                        attendanceReportRef.child("last_attendance_on").setValue(current_time);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            btnnext.setBackground(getDrawable(R.drawable.button_bg_gold));
                        }

                        Toast.makeText(AttendanceActivity.this, "Attendance updated", Toast.LENGTH_SHORT).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 3000);


            // The mark for each row is read from AttendanceAdapter.modelArrayList; a selected row
            // is stored as "P" and any other row as "A".
            for (i = 0; i < AttendanceAdapter.modelArrayList.size(); i++) {
                final String studentId = AttendanceAdapter.modelArrayList.get(i).getStudentId();
                final String value;

                if (AttendanceAdapter.modelArrayList.get(i).getSelected()) {
                    value = "P";
                } else {
                    value = "A";
                }

                HashMap<String, Object> updateValue = new HashMap<>();

                // Each student gets two updates: lastAttendance and lastAttendanceOn on the record
                // root, and today's entry under Attendance_Details. updateChildren merges keys, so
                // earlier dates stay in place, and saving twice on one day overwrites the same
                // date key.
                updateValue.put("lastAttendanceOn", today_date);
                updateValue.put("lastAttendance", value);
                attendanceRef.getRef().child(studentId).updateChildren(updateValue);

                final HashMap<String, Object> updateDate = new HashMap<>();
                updateDate.put(today_date, value);
                attendanceRef.getRef().child(studentId).child("Attendance_Details").updateChildren(updateDate);

                if (i == AttendanceAdapter.modelArrayList.size() - 1) { //last student queued for update
                    btnnext.setText("SAVING..");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(AttendanceActivity.this, "Error: Please try again", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }

    }

    /**
     * The warning shows only the absent count. Send starts the alerts and also posts a block for
     * 4000 ms later that marks the class NOTIFIED, whether or not any message has gone out by
     * then.
     */
    private void showNotifyParentDialog(String totalAbsents) {
        //if notify button

        new AlertDialog.Builder(AttendanceActivity.this)
                .setTitle("Warning..! Notify Parent")
                .setCancelable(false)
                .setMessage(totalAbsents + " \u0905\u0928\u0941\u092a\u0938\u094d\u0925\u093f\u0924 \u0935\u093f\u0926\u094d\u092f\u093e\u0930\u094d\u0925\u093f\u092f\u094b\u0902 \u0915\u0947 \u0905\u092d\u093f\u092d\u093e\u0935\u0915\u094b\u0902 \u0915\u094b \u0928\u094b\u091f\u093f\u092b\u093f\u0915\u0947\u0936\u0928 \u0935 \u092e\u0947\u0938\u0947\u091c \u092d\u0947\u091c\u0928\u0947 \u0915\u0947 \u0932\u093f\u090f SEND \u092a\u0930 \u0915\u094d\u0932\u093f\u0915 \u0915\u0930\u0947\u0902 \n\nNOTE: \u0915\u0943\u092a\u092f\u093e \u092a\u0942\u0930\u0940 \u0924\u0930\u0939 \u091c\u093e\u0901\u091a \u0932\u0947 \u0915\u0940 \u0906\u092a\u0915\u0947 \u0926\u094d\u0935\u093e\u0930\u093e \u0926\u0930\u094d\u091c \u0915\u0940 \u0917\u0908 \u091c\u093e\u0928\u0915\u093e\u0930\u0940 \u0938\u0939\u0940 \u0939\u0948 \u0905\u0917\u0930 \u0906\u092a\u0915\u094b \u0938\u0928\u094d\u0926\u0947\u0939 \u0939\u094b \u0924\u094b CANCEL \u0915\u0930\u0915\u0947 \u0926\u094b\u092c\u093e\u0930\u093e \u091a\u0947\u0915 \u0915\u0930\u0947\u0902 | \u0906\u092a\u0915\u0940 \u090f\u0915 \u091b\u094b\u091f\u0940 \u0917\u0932\u0924\u0940 \u0915\u0947 \u0915\u093e\u0930\u0923 \u0915\u093f\u0938\u0940 \u0905\u092d\u093f\u092d\u093e\u0935\u0915 \u0915\u094b \u0917\u0932\u0924 \u091c\u093e\u0928\u0915\u093e\u0930\u0940 \u092a\u0939\u0941\u0901\u091a \u0938\u0915\u0924\u0940 \u0939\u0948\n\n\u0905\u091f\u0947\u0902\u0921\u0947\u0902\u0938 \u090f\u0921\u093f\u091f \u0915\u0930\u0928\u0947 \u0915\u0947 \u0932\u093f\u090f NOTIFY \u092c\u091f\u0928 \u0915\u094b 2 \u0938\u0947\u0915\u0902\u0921 \u0924\u0915 \u0926\u092c\u093e\u090f\u0901")
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        progressDialog.setMessage("Sending Notification.. just a second");
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // As in saveAttendance, the final state is written on a fixed timer. When
                        // there are no absentees, the progress dialog is closed early below, but
                        // this block still sets NOTIFIED after 4 s.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                btnnext.setText("NOTIFIED");
                                isEditingEnable = false;
                                btnselect.setEnabled(false);
                                btndeselect.setEnabled(false);
                                // Only the date and status are written here; last_attendance_by
                                // and last_attendance_on keep the values from the save.
                                attendanceReportRef.child("last_attendance_date").setValue(today_date);
                                attendanceReportRef.child("last_attendance_status").setValue("NOTIFIED");

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    btnnext.setBackground(getDrawable(R.drawable.button_bg_green));
                                    btnnext.setTextColor(getResources().getColor(android.R.color.white));
                                }
                                Toast.makeText(AttendanceActivity.this, "Notified Successfully", Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }
                        }, 4000);

                        try {
                            // Counts absent rows only. For 30 rows with 4 unselected it reaches 4
                            // and the toast reads "Notification sending for 4 students", yet all
                            // 30 student records are still read, because present rows get a
                            // message too.
                            int totalNotifyResult = 0;

                            List<String> notSelectedItemsRollNo = new ArrayList<>();

                            for (int i = 0; i < AttendanceAdapter.modelArrayList.size(); i++) {
                                if (!AttendanceAdapter.modelArrayList.get(i).getSelected()) {
                                    totalNotifyResult++;
                                    notSelectedItemsRollNo.add(AttendanceAdapter.modelArrayList.get(i).getSchoolRollNo());

                                    // Each absent row loads the student's record once to get the
                                    // name, phone, roll number and registered parents.
                                    studentsInfo_Ref.child(AttendanceAdapter.modelArrayList.get(i).getStudentId())
                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot postSnapshot) {

                                                    // When parents are registered, each key under
                                                    // parents is taken as a parent uid and gets an
                                                    // absent push. An SMS follows only when
                                                    // SMS_ALERT_STATUS is "all".
                                                    if (postSnapshot.child("parents").exists()) {
                                                        try {

                                                            String studentName = postSnapshot
                                                                    .child("name").getValue(String.class);
                                                            String studentPhone = postSnapshot
                                                                    .child("phone").getValue(String.class);
                                                            String schoolRollNumber = postSnapshot
                                                                    .child("schoolRollNo").getValue(String.class);


                                                            // Fixed English SMS text built from message_date,
                                                            // the roll number,
                                                            // AnalyticsApplication.SCHOOL_CONTACT_NO and
                                                            // Config.APP_LINK.
                                                            String messageAbsent = "Dear Parent, Your child " + studentName
                                                                    + " is absent on " + message_date + " from school.(SRNO:"
                                                                    + schoolRollNumber + ") For Any Query CALL: " + AnalyticsApplication.SCHOOL_CONTACT_NO + " " + Config.APP_LINK +
                                                                    "\n(www.app-studio.example)";


                                                            for (final DataSnapshot parentSnapshot : postSnapshot.child("parents").getChildren()) {

                                                                sendNotificationViaUID(parentSnapshot.getKey(), studentName, false);

                                                            }
                                                            // An SMS needs a non-null phone of at least 10
                                                            // characters that is neither 9999999999 nor
                                                            // 0000000000.
                                                            if (AnalyticsApplication.SMS_ALERT_STATUS.equals("all") && studentPhone != null &&
                                                                    studentPhone.length() >= 10 && !studentPhone.equals("9999999999") &&
                                                                    !studentPhone.equals("0000000000")) {

                                                                sendSMS(studentPhone, messageAbsent);
                                                            }


                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else {  //case when parent not registered
                                                        // Without a parent uid no push can be sent, so SMS
                                                        // is the only alert here. It goes out for "all" or
                                                        // "limited", which means "limited" texts only
                                                        // students with no registered parent.
                                                        try {

                                                            String studentName = postSnapshot
                                                                    .child("name").getValue(String.class);
                                                            String studentPhone = postSnapshot
                                                                    .child("phone").getValue(String.class);
                                                            String schoolRollNumber = postSnapshot
                                                                    .child("schoolRollNo").getValue(String.class);

                                                            String messageAbsent = "Dear Parent, Your child " + studentName
                                                                    + " is absent on " + message_date + " from school.(SRNO:"
                                                                    + schoolRollNumber + ") For Any Query CALL: " + AnalyticsApplication.SCHOOL_CONTACT_NO + " " + Config.APP_LINK +
                                                                    "\n(www.app-studio.example)";

                                                            if ((AnalyticsApplication.SMS_ALERT_STATUS.equals("all") || AnalyticsApplication.SMS_ALERT_STATUS.equals("limited"))
                                                                    && studentPhone != null && studentPhone.length() >= 10 && !studentPhone.equals("9999999999")
                                                                    && !studentPhone.equals("0000000000")) {

                                                                sendSMS(studentPhone, messageAbsent);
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

                                } else {
                                    // Present rows get a push to every registered parent and never
                                    // an SMS; a student without a parents child gets nothing.
                                    studentsInfo_Ref.child(AttendanceAdapter.modelArrayList.get(i).getStudentId())
                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot postSnapshot) {
                                                    if (postSnapshot.child("parents").exists()) {
                                                        try {

                                                            String studentName = postSnapshot
                                                                    .child("name").getValue(String.class);
                                                            String studentPhone = postSnapshot
                                                                    .child("phone").getValue(String.class);
                                                            String schoolRollNumber = postSnapshot
                                                                    .child("schoolRollNo").getValue(String.class);

                                                            String messageAbsent = "Dear Parent, Your child " + studentName
                                                                    + " is absent on " + message_date + " from school.(SRNO:"
                                                                    + schoolRollNumber + ") For Any Query CALL: " + AnalyticsApplication.SCHOOL_CONTACT_NO + " " + Config.APP_LINK +
                                                                    "\n(www.app-studio.example)";

                                                            //Send present notification to every registered parent
                                                            for (final DataSnapshot parentSnapshot : postSnapshot.child("parents").getChildren()){

                                                                sendNotificationViaUID(parentSnapshot.getKey(), studentName, true);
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
                                }

                                if (i == AttendanceAdapter.modelArrayList.size() - 1) { //last student queued for notification
                                    btnnext.setText("NOTIFYING..");
                                }

                            }
                            // With no absentees, the progress dialog closes now instead of waiting
                            // for the delayed block.
                            if (totalNotifyResult > 0) {
                                Toast.makeText(AttendanceActivity.this, "Notification sending for " + totalNotifyResult + " students", Toast.LENGTH_SHORT).show();
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(AttendanceActivity.this, "No absent student found", Toast.LENGTH_SHORT).show();
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(AttendanceActivity.this, "Error: please try again", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }

                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Sets every row of modelArrayList to the given state and returns that same list; an empty
     * list leaves nothing to change.
     */
    private ArrayList<Attendance> getModel(boolean isSelect) {
        for (int i = 0; i < modelArrayList.size(); i++) {
            modelArrayList.get(i).setSelected(isSelect);
        }
        return modelArrayList;
    }

    /**
     * Runs after every load outcome. The progress bar is hidden in every case, and the no-data
     * text shows exactly when modelArrayList is empty.
     */
    private void updateUI() {
        ProgressBar progressBar = findViewById(R.id.npro);
        TextView textView = findViewById(R.id.txtNoData);
        progressBar.setVisibility(View.GONE);

        if (modelArrayList != null && modelArrayList.size() >= 1) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // finishAfterTransition plays the exit transition where one is set and then finishes the
        // activity, instead of using the default back handling.
        ActivityCompat.finishAfterTransition(this);
    }

}
