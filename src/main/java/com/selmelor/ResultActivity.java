/*
 * Lists the result entries of one class from the realtime database, newest first, and lets staff
 * create, edit, delete, announce and print them. The class comes from the launching intent or from
 * two spinners, and loadData builds a new Firebase-backed adapter for it each time. Printing and
 * reporting run as a chain of single-value reads: the result's student IDs, their school roll
 * numbers, a sort, then each student's details and marks, with the PDF written as each student's
 * marks arrive. studentsLeft counts down as those reads answer, and PrintTask or ResultReportTask
 * polls it on the main thread before opening the finished file.
 */
package com.selmelor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSmartCopy;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;
import com.selmelor.Common.Common;
import com.selmelor.Config.Config;
import com.selmelor.Model.PrintResult;
import com.selmelor.Model.PrintResultStudentsList;
import com.selmelor.Model.ResultCreateModel;
import com.selmelor.Model.ResultReport;
import com.selmelor.Model.ResultSubject;
import com.selmelor.Model.Student;
import com.selmelor.NotificationModel.FCMResponse;
import com.selmelor.NotificationModel.NotificationWithDataMessage;
import com.selmelor.NotificationModel.Token;
import com.selmelor.Pdf.FileUtils;
import com.selmelor.Remote.IFCMNotificationWithDataService;

import io.paperdb.Paper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResultActivity extends AboutActivity
{
    private static final  String screenTitle= "Result ";
    private RecyclerView mPeopleRV;
    private ProgressBar progressBar;
    /**
     * These are static, so they outlive the activity instance. Opening the screen again without a
     * "class" extra reuses the class left by an earlier instance. classData and sectionData hold
     * the spinner picks and are null while a spinner sits on its first entry. finalClass is
     * replaced by their concatenation once a real entry is picked.
     */
    private static String  finalClass, classData, sectionData;
    private DatabaseReference resultDatabaseRef;
    /**
     * Replaced each time loadData runs. The previous adapter is stopped first, so the list is fed
     * by one query listener for the class now shown.
     */
    private FirebaseRecyclerAdapter<ResultCreateModel, NotificationViewHolder> mPeopleRVAdapter;
    private FloatingActionButton fab;
    /**
     * Filled by the listener in getStudentList, which assigns a new list on each change instead of
     * editing this one. Because it is static, every instance of this activity shares it.
     */
    public static ArrayList<Student> studentArrayList=new ArrayList<>();
    /**
     * Copied from the intent and passed on to ViewResultActivity when a row is opened. useIn
     * starts empty, so a launch without that extra opens single-student results rather than the
     * student list.
     */
    static  String studentId;
    static String useIn = "";
    static String schoolRollno;
    Spinner spinnerSelectClass, spinnerSelectSection;
    /**
     * resultReportPath is set once the report PDF has been written at least once, and
     * joinedResultPath once a merge has succeeded. Each is null while no student has produced a
     * page, and the tasks use that null to skip opening a file.
     */
    String resultReportPath, joinedResultPath;
    /**
     * Students of the class print or report under way whose page is not made yet, -1 until they
     * are sorted. PrintTask and ResultReportTask wait for it to reach 0.
     */
    int studentsLeft;
    /**
     * Kept so that onDestroy can detach exactly these listeners. Until then they stay attached for
     * the whole life of the activity.
     */
    private ValueEventListener rootListener, studentsListener;
    private Query studentsQuery;
    /**
     * Paths of the single-student PDFs written during a print run, added as each student's marks
     * arrive. PrintTask deletes these files once the run ends, so only the merged file remains.
     */
    ArrayList<String> resultPaths=new ArrayList<>();
    /**
     * Every student's PrintResult gathered during a report run. The report PDF is rebuilt from
     * this whole list each time a student is added.
     */
    ArrayList<PrintResult> allStudentsResults=new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        // Paper has to be initialised before the FAB handler reads the stored "current_user"
        // value.
        Paper.init(this);
        // Each extra is copied only when it is present. A missing extra leaves in place the static
        // value set by an earlier instance.
        if (getIntent() != null) {
            if (getIntent().getStringExtra("class")!= null) {
                finalClass = getIntent().getStringExtra("class");
            }
            if(getIntent().getStringExtra("useIn") != null)
            {
                useIn = getIntent().getStringExtra("useIn");
            }
            if(getIntent().getStringExtra("schoolRollno") != null)
            {
                schoolRollno=getIntent().getStringExtra("schoolRollno");
            }
            if(getIntent().getStringExtra("studentId") != null)
            {
                studentId=getIntent().getStringExtra("studentId");
            }
        }
//get student list
        getStudentList(finalClass);

        setTitle(screenTitle+"" + finalClass);

        fab = findViewById(R.id.fab);
        try{
            // With a null class the equals call throws. The catch below turns that into a toast,
            // and the selectors stay hidden. Admin access, or a class value of PRIMARY or
            // SUB-ADMIN, shows the add button and reveals the spinners for picking a class and a
            // section.
            if (AnalyticsApplication.isAdminAccess || finalClass.equals("PRIMARY") || finalClass.equals("SUB-ADMIN"))
            {
                fab.show();
                LinearLayout layoutClassSelection = findViewById(R.id.layoutClassSelection);
                layoutClassSelection.setVisibility(View.VISIBLE);
            }

        }catch (Exception e)
        {e.printStackTrace();
            Toast.makeText(this, "Try Again..!", Toast.LENGTH_SHORT).show();
        }
        // Teacher access shows the add button but not the class selectors, so teachers work on the
        // class passed in the intent.
        if (AnalyticsApplication.isTeacherAccess) {
            fab.show();
        }
        //ADD result
        DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP");
        // The FAB gets its click handler only after the first non-empty read of the root node, so
        // taps before that do nothing. The listener stays attached until onDestroy and sets the same
        // handler again on every change.
        rootListener = databaseRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //@check if user is admin or Teacher
                            if( Paper.book().read("current_user").equals("admin"))
                            {
                                // Admin users must have picked real entries in both spinners
                                // before they can create a result. The new result goes to
                                // CreateResultActivity under finalClass.
                                if (classData != null && sectionData != null){
                                    startActivity(new Intent(ResultActivity.this, CreateResultActivity.class)
                                            .putExtra("class", finalClass));
                                } else {
                                    Toast.makeText(ResultActivity.this, "Class is empty or incorrect", Toast.LENGTH_SHORT).show();
                                }
                            }
                            else {
                                // Other users need a class string of exactly three characters.
                                // That length is the only check made on a class that came from the
                                // intent.
                                if (finalClass != null && finalClass.length() == 3) {
                                    startActivity(new Intent(ResultActivity.this, CreateResultActivity.class)
                                            .putExtra("class", finalClass));
                                } else {
                                    Toast.makeText(ResultActivity.this, "Class is empty or incorrect", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });

        //selectClass and section
        TextView selectedClass = findViewById(R.id.selectedClass);

        // The first entry of each array acts as a placeholder. Picking position 0 resets the
        // matching field to null in the listeners below and does not reload the list.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, Config.classesArray);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerSelectClass = findViewById(R.id.spinnerSelectClass);
        spinnerSelectClass.setAdapter(dataAdapter);
        spinnerSelectClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner listeners also fire once when the spinner is first laid out, normally at
                // position 0. That first call only clears classData.
                if (spinnerSelectClass.getSelectedItemPosition() == 0) {
                    classData = null;
                } else {
                    classData = spinnerSelectClass.getSelectedItem().toString();
                    spinnerSelectClass.setSelection(position);
                    if(sectionData!=null)
                    {
                        // Section names are shortened for the class key: "Lotus" becomes "L" and
                        // "Rose" becomes "R". Any other value passes through unchanged. The
                        // section spinner already shortens them, so a value that is already
                        // shortened is left as it is.
                        if (sectionData.equals("Lotus")) {
                            sectionData = "L";
                        } else if (sectionData.equals("Rose")) {
                            sectionData = "R";
                        }
                    }
                    // The key is the class text followed by the section letter. For example, "7"
                    // and "Rose" give "7R". That key picks the database node loadData reads, the
                    // text label and the title.
                    finalClass = classData + sectionData ;
                    String text = "Class: " + finalClass;
                    selectedClass.setText(text);
                    loadData(finalClass);
                    setTitle(screenTitle+"" + finalClass);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                spinnerSelectClass.setPrompt("Field Can't Empty");
            }
        });

        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this, R.layout.spinner_item, Config.sectionArray);
        dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerSelectSection = findViewById(R.id.spinnerSelectSection);
        spinnerSelectSection.setAdapter(dataAdapter1);
        spinnerSelectSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spinnerSelectSection.getSelectedItemPosition() == 0) {
                    sectionData = null;
                } else {
                    // Same steps as the class spinner, so the list reloads whenever either spinner
                    // moves to a real entry.
                    sectionData = spinnerSelectSection.getSelectedItem().toString();
                    spinnerSelectSection.setSelection(position);
                    if(sectionData!=null)
                    {
                        if (sectionData.equals("Lotus")) {
                            sectionData = "L";
                        } else if (sectionData.equals("Rose")) {
                            sectionData = "R";
                        }
                    }
                    finalClass = classData + sectionData;
                    String text = "Class: " + finalClass;
                    selectedClass.setText(text);
                    loadData(finalClass);
                    setTitle(screenTitle+"" + finalClass);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                spinnerSelectSection.setPrompt("Field Can't Empty");
            }
        });
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // A network type the device lacks counts as not connected, so Wi-Fi alone is enough. The
        // check only shows a toast and does not stop loading.
        boolean isWifiConnect = wifiInfo != null && wifiInfo.isConnected();
        boolean isMobileConnect = mobileInfo != null && mobileInfo.isConnected();

        if (!(isWifiConnect | isMobileConnect))
        {
            Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
        }
        // Results are read from a separate database instance held by AnalyticsApplication. Student
        // info, FCM tokens and the FAB's root listener use the default instance.
        FirebaseDatabase mRef = AnalyticsApplication.RESULT_DATABASE;
        resultDatabaseRef  = mRef.getReference("KPS_School_APP").child("Session_Data").child("Result");
        // keepSynced keeps the Result subtree cached and refreshed on the device, so later single
        // reads under it can be answered from local data.
        resultDatabaseRef.keepSynced(true);

        progressBar = findViewById(R.id.npro);
        mPeopleRV = findViewById(R.id.myRecycleView);
        mPeopleRV.hasFixedSize();
        mPeopleRV.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());

        // newest entries first
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        mPeopleRV.setLayoutManager(linearLayoutManager);
    }

    /**
     * Points the list at Result/<class>, ordered by key. onBindViewHolder parses each key as
     * milliseconds for the date line, and the reversed layout set in onCreate puts the last key at
     * the top. It is called from onStart and from both spinners, so an adapter that is already
     * listening has to be stopped first.
     */
    private void loadData(String finalClass)
    {
        if (mPeopleRVAdapter != null)
            mPeopleRVAdapter.stopListening();
        final DatabaseReference personsRef = resultDatabaseRef.child(finalClass);
        Query query = personsRef.orderByKey();

        FirebaseRecyclerOptions<ResultCreateModel> options =
                new FirebaseRecyclerOptions.Builder<ResultCreateModel>()
                        .setQuery(query, ResultCreateModel.class)
                        .build();

        mPeopleRVAdapter = new FirebaseRecyclerAdapter<ResultCreateModel, NotificationViewHolder>(options) {

            @Override
            protected void onBindViewHolder(@NonNull NotificationViewHolder holder, final int position, @NonNull final ResultCreateModel model) {

                holder.setTitle(model.getResultTitle());
                // The row key must parse as a long. Long.parseLong throws NumberFormatException
                // for any other key. parseDate then reads the value as epoch milliseconds.
                String dateText = "Created On: "+ parseDate(Long.parseLong(mPeopleRVAdapter.getRef(position).getKey()));
                holder.setDate(dateText);
                // A missing or empty description hides the description view instead of showing a
                // blank line.
                if(model.getResultDesc() != null && !model.getResultDesc().isEmpty())
                    holder.textDesc.setText(model.getResultDesc());
                else
                    holder.textDesc.setVisibility(View.GONE);
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // useIn "school" opens the list of students for this result. Any other
                        // value, including the empty default, opens one student's result, carrying
                        // the roll number and student ID from the intent. The position is read at
                        // click time, so a row shifted by later inserts still yields its own key.
                        if(useIn.equals("school"))
                        {
                            startActivity(new Intent(ResultActivity.this, ShowStudentsActivity.class)
                                    .putExtra("useIn", "result")
                                    .putExtra("resultKey", mPeopleRVAdapter.getRef(holder.getAdapterPosition()).getKey())
                                    .putExtra("class",finalClass));
                        }
                        else
                        {
                            startActivity(new Intent(ResultActivity.this, ViewResultActivity.class)
                                    .putExtra("useIn", "result")
                                    .putExtra("resultKey", mPeopleRVAdapter.getRef(holder.getAdapterPosition()).getKey())
                                    .putExtra("schoolRollno", schoolRollno)
                                    .putExtra("studentId", studentId)
                                    .putExtra("class", finalClass));
                        }
                    }
                });
                holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The teacher and admin flags are checked separately, so a user with both
                        // gets both menus built and shown. The teacher menu has no print or report
                        // actions.
                        if(AnalyticsApplication.isTeacherAccess)
                        {
                            PopupMenu popup = new PopupMenu(ResultActivity.this, holder.mView);
                            popup.inflate(R.menu.timetable_options_menu);
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                            {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // A row removed while its menu was open has no position any more: nothing is done.
                                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return true;
                                    int i = item.getItemId();
                                    if (i == R.id.action_edit) {
                                        openEditDialog(finalClass, model.getResultTitle(), model.getResultDesc(), mPeopleRVAdapter.getRef(holder.getAdapterPosition()).getKey());
                                        return true;
                                    } else if (i == R.id.action_send_notification) {
                                        // The suggested title and text can still be changed in the
                                        // dialog. sendNotificationToClass later puts each
                                        // student's name in front of the title.
                                        String notificationTitle = "Result declared for "+model.getResultTitle();
                                        String notificationDesc = "Check now declared result for "+model.getResultTitle();
                                        openNotificationDialog(finalClass,notificationTitle, notificationDesc, "result");
                                        return true;
                                    } else if (i == R.id.action_delete) {
                                        openDeleteDialog(holder.getAdapterPosition(), mPeopleRVAdapter, personsRef);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            popup.show();
                        }
                        if(AnalyticsApplication.isAdminAccess)
                        {
                            PopupMenu popup = new PopupMenu(ResultActivity.this, holder.mView);
                            popup.inflate(R.menu.result_options_menu);
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // A row removed while its menu was open has no position any more: nothing is done.
                                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return true;
                                    switch (item.getItemId()) {
                                        case R.id.action_edit:
                                            openEditDialog(finalClass, model.getResultTitle(), model.getResultDesc(), mPeopleRVAdapter.getRef(holder.getAdapterPosition()).getKey());
                                            return true;
                                        case R.id.action_delete:
                                            openDeleteDialog(holder.getAdapterPosition(), mPeopleRVAdapter, personsRef);
                                            return true;
                                        // Printing asks for confirmation first, while the report
                                        // below starts at once.
                                        case R.id.action_print:
                                            openPrintDialog(finalClass,model.getResultTitle(),model.getResultDesc(),mPeopleRVAdapter.getRef(holder.getAdapterPosition()).getKey());
                                            return true;
                                        case R.id.action_result_report:
                                            // The four strings reach doInBackground in this order:
                                            // class, title, description, key. Both tasks unpack
                                            // them by index.
                                            new ResultReportTask().execute(finalClass, model.getResultTitle(), model.getResultDesc(), mPeopleRVAdapter.getRef(holder.getAdapterPosition()).getKey());
                                            return true;
                                        case R.id.action_send_notification:
                                            String notificationTitle = "Result declared for "+model.getResultTitle();
                                            String notificationDesc = "Check now declared result for "+model.getResultTitle();
                                            openNotificationDialog(finalClass,notificationTitle, notificationDesc, "result");
                                            return true;
                                        default:
                                            return false;
                                    }
                                }
                            });
                            popup.show();
                        }
                        return true;
                    }
                });
            }

            @NonNull
            @Override
            public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View mView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_result_type_item,parent,false);
                return new NotificationViewHolder(mView);
            }

            @Override
            public void onDataChanged() {
                super.onDataChanged();
                progressBar.setVisibility(View.GONE);
                TextView txtNoData = findViewById(R.id.txtNoData);
                if(getItemCount() < 1)
                    txtNoData.setVisibility(View.VISIBLE);
                else
                    txtNoData.setVisibility(View.GONE);
            }
        };
        // startListening attaches the query listener. Rows appear when its first data arrives, and
        // onDataChanged then runs.
        mPeopleRV.setAdapter(mPeopleRVAdapter);
        mPeopleRV.invalidate();
        mPeopleRVAdapter.startListening();
        mPeopleRVAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation because a print reads every student of the result. Cancel only
     * dismisses the dialog.
     */
    private void openPrintDialog(String finalClass, String resultTitle, String resultDesc, String resultKey)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
        builder.setMessage("Are you sure you want to print full class result..?");
        builder.setTitle("Confirm Print Result");
        builder.setCancelable(false);
        builder.setPositiveButton("Print", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new PrintTask().execute(finalClass, resultTitle, resultDesc, resultKey);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        builder.show();
    }

    /**
     * Builds one PDF per student of the result and merges them into one file. It only registers
     * database reads and returns at once, and every later step runs in their callbacks. Resetting
     * resultPaths, joinedResultPath and studentsLeft first matters. PrintTask waits while
     * studentsLeft is not 0, so a 0 left over from an earlier run would let it finish before any
     * page exists.
     */
    private void createFullClassResult(String finalClass, String resultKey, final String resultTitle, final String resultDesc)
    {
        resultPaths.clear();
        joinedResultPath = null;
        studentsLeft = -1;
        DatabaseReference ResultDetailsRef = AnalyticsApplication.RESULT_DATABASE.getReference("KPS_School_APP")
                .child("Session_Data").child("Result").child(finalClass).child(resultKey).child("resultDetails");
        // The children of resultDetails are keyed by student ID, and each child holds that
        // student's subject marks. The count of children sets how many roll number reads the sort
        // waits for.
        ResultDetailsRef.orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot snapshot) {
                if(snapshot.exists())
                {
                    final ArrayList<PrintResultStudentsList> resultRollNoList = new ArrayList<>();
                    // The roll number reads still to answer. The sort waits for all of them.
                    final long[] rollNosLeft = {snapshot.getChildrenCount()};
                    // One Students_Info read per student ID. A student without an info record is
                    // never added to the list, so that student gets no page.
                    for(DataSnapshot dataSnapshot: snapshot.getChildren())
                    {
                        final PrintResultStudentsList printResultStudentsList = new PrintResultStudentsList();
                        printResultStudentsList.setStudentId(dataSnapshot.getKey());
                        DatabaseReference StudentInfoRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info");
                        StudentInfoRef.child(dataSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                if(snapshot.exists())
                                {
                                    String schoolRollNo = snapshot.child("schoolRollNo").getValue(String.class);
                                    printResultStudentsList.setSchoolRollNo(schoolRollNo);
                                    resultRollNoList.add(printResultStudentsList);
                                }
                                rollNosLeft[0]--;
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                rollNosLeft[0]--;
                            }
                        });
                    }
                    // wait for the roll numbers to arrive before sorting
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Looks again every 500 ms until every roll number read has answered.
                            // Roll numbers are digits, so a shorter one is the smaller number: "9"
                            // sorts before "10". A student without one sorts first.
                            if (rollNosLeft[0] > 0) {
                                new Handler().postDelayed(this, 500);
                                return;
                            }
                            Collections.sort(resultRollNoList, new Comparator<PrintResultStudentsList>() {
                                @Override
                                public int compare(PrintResultStudentsList o1, PrintResultStudentsList o2) {
                                    String r1 = o1.getSchoolRollNo() == null ? "" : o1.getSchoolRollNo();
                                    String r2 = o2.getSchoolRollNo() == null ? "" : o2.getSchoolRollNo();
                                    // Equal lengths compare character by character, so "12" comes
                                    // before "21". A null roll number is compared as an empty
                                    // string.
                                    return r1.length() != r2.length() ? r1.length() - r2.length() : r1.compareTo(r2);
                                }
                            });
                            // Set only after sorting, so the count covers exactly the students
                            // that had an info record. The branches below decrement it once per
                            // student, however that student's reads end.
                            studentsLeft = resultRollNoList.size();
                            for(PrintResultStudentsList sortedStudent : resultRollNoList)
                            {
                                final PrintResult printResult = new PrintResult();
                                DatabaseReference StudentInfoRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info");
                                // Students_Info is read a second time per student, now in sorted
                                // order, for the name, class and class roll number shown on the
                                // page.
                                StudentInfoRef.child(sortedStudent.getStudentId()).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        if(snapshot.exists())
                                        {
                                            //set user details
                                            final String studentName = snapshot.child("name").getValue(String.class);
                                            final String className = snapshot.child("combineClass").getValue(String.class);
                                            final String rollNo = snapshot.child("classRollNo").getValue(String.class);

                                            // The marks read is started before the setters below,
                                            // but its callback runs only after this callback
                                            // returns. So the page sees the title, description,
                                            // date, name, class and roll number set after this
                                            // call.
                                            ResultDetailsRef.child(snapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                    if(snapshot.exists())
                                                    {
                                                        ArrayList<ResultSubject> resultSubjectArrayList = new ArrayList<>();
                                                        for(DataSnapshot dataSnapshot : snapshot.getChildren())
                                                        {
                                                            ResultSubject resultSubject = dataSnapshot.getValue(ResultSubject.class);
                                                            resultSubjectArrayList.add(resultSubject);
                                                            printResult.setResultSubjectsList(resultSubjectArrayList);
                                                        }
                                                        //print final Result
                                                        String printPath = FileUtils.getAppPath(getApplicationContext())+snapshot.getKey()+"_"+resultTitle+"_Result.pdf";
                                                        printFinalResult(printPath, printResult);
                                                        resultPaths.add(printPath);
                                                        try {
                                                            // The merged file is rebuilt from all pages so far
                                                            // each time a student finishes. With three students
                                                            // it is written three times, with one, two and then
                                                            // three pages, and the last write holds them all.
                                                            String ResultReportPath = FileUtils.getAppPath(ResultActivity.this.getApplicationContext()) + "Joined_Class_"+finalClass+"_" + resultTitle + "_Result.pdf";
                                                            concatenatePdfs(resultPaths, ResultReportPath);
                                                            // Set only after a merge succeeds, so PrintTask
                                                            // opens nothing if no merge ever succeeded.
                                                            joinedResultPath = ResultReportPath;
                                                        } catch (DocumentException e) {
                                                            e.printStackTrace();
                                                            Toast.makeText(ResultActivity.this, "DocumentException: "+e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                            Toast.makeText(ResultActivity.this, "IOException: "+e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                    // Counts this student as done whether or not any
                                                    // marks existed under the student's key.
                                                    studentsLeft--;
                                                }
                                                @Override
                                                public void onCancelled(@NonNull DatabaseError error) {
                                                    studentsLeft--;
                                                }
                                            });
                                            printResult.setResultTitle(resultTitle);
                                            printResult.setResultDesc(resultDesc);
                                            // The result key doubles as its creation time in
                                            // milliseconds, as in the list rows.
                                            String resultDate = ResultActivity.this.parseDate(Long.parseLong(resultKey));
                                            printResult.setResultDate(resultDate);
                                            printResult.setName(studentName);
                                            printResult.setClassName(className);
                                            printResult.setRollNo(rollNo);
                                        }
                                        else
                                            studentsLeft--;
                                    }
                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {
                                        studentsLeft--;
                                    }
                                });
                            }
                        }
                    }, 2000);
                }
                else
                    studentsLeft = 0;
            }
            // An empty resultDetails node and a failed read both set studentsLeft to 0. PrintTask
            // then stops waiting and, with joinedResultPath still null, opens nothing.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                studentsLeft = 0;
            }
        });
    }
    /**
     * Runs the same read chain as createFullClassResult. Here each student's PrintResult is added
     * to allStudentsResults, and one table PDF for the whole class is rewritten after each
     * addition, so the last write holds every student. resultReportPath is cleared and
     * studentsLeft set to -1 so that ResultReportTask waits for this run, not a finished one.
     */
    private void createResultReport(final String finalClass, String resultKey, final String resultTitle, final String resultDesc) {
        resultPaths.clear();
        allStudentsResults.clear();
        resultReportPath = null;
        studentsLeft = -1;
        DatabaseReference ResultDetailsRef = AnalyticsApplication.RESULT_DATABASE.getReference("KPS_School_APP")
                .child("Session_Data").child("Result").child(finalClass).child(resultKey).child("resultDetails");
        ResultDetailsRef.orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot snapshot) {
                if(snapshot.exists())
                {
                    final ArrayList<PrintResultStudentsList> resultRollNoList = new ArrayList<>();
                    // The roll number reads still to answer. The sort waits for all of them.
                    final long[] rollNosLeft = {snapshot.getChildrenCount()};
                    for(DataSnapshot dataSnapshot: snapshot.getChildren())
                    {
                        final PrintResultStudentsList printResultStudentsList = new PrintResultStudentsList();
                        printResultStudentsList.setStudentId(dataSnapshot.getKey());
                        DatabaseReference StudentInfoRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info");
                        StudentInfoRef.child(dataSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                if(snapshot.exists())
                                {
                                    String schoolRollNo = snapshot.child("schoolRollNo").getValue(String.class);
                                    printResultStudentsList.setSchoolRollNo(schoolRollNo);
                                    resultRollNoList.add(printResultStudentsList);
                                }
                                rollNosLeft[0]--;
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                rollNosLeft[0]--;
                            }
                        });
                    }
                    // wait for the roll numbers to arrive before sorting
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The same wait as in the print run: a first look after 2000 ms, then
                            // another every 500 ms until every roll number read has answered.
                            if (rollNosLeft[0] > 0) {
                                new Handler().postDelayed(this, 500);
                                return;
                            }
                            Collections.sort(resultRollNoList, new Comparator<PrintResultStudentsList>() {
                                @Override
                                public int compare(PrintResultStudentsList o1, PrintResultStudentsList o2) {
                                    String r1 = o1.getSchoolRollNo() == null ? "" : o1.getSchoolRollNo();
                                    String r2 = o2.getSchoolRollNo() == null ? "" : o2.getSchoolRollNo();
                                    // The same order as in the print run: shorter roll numbers
                                    // first, equal lengths by character, missing ones first.
                                    return r1.length() != r2.length() ? r1.length() - r2.length() : r1.compareTo(r2);
                                }
                            });
                            // The branches below decrement it once per student, so it reaches 0
                            // after the last read.
                            studentsLeft = resultRollNoList.size();
                            for(PrintResultStudentsList sortedStudent : resultRollNoList)
                            {
                                final PrintResult printResult = new PrintResult();
                                // Each student gets its own ResultReport object, but each one is
                                // handed the shared allStudentsResults list. So every write covers
                                // the whole class gathered so far.
                                final ResultReport resultReport = new ResultReport();
                                DatabaseReference StudentInfoRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info");
                                StudentInfoRef.child(sortedStudent.getStudentId()).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        if(snapshot.exists())
                                        {
                                            //set user details
                                            final String studentName = snapshot.child("name").getValue(String.class);
                                            final String className = snapshot.child("combineClass").getValue(String.class);
                                            final String rollNo = snapshot.child("classRollNo").getValue(String.class);

                                            ResultDetailsRef.child(snapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                    if(snapshot.exists())
                                                    {
                                                        ArrayList<ResultSubject> resultSubjectArrayList = new ArrayList<>();
                                                        for(DataSnapshot dataSnapshot : snapshot.getChildren())
                                                        {
                                                            ResultSubject resultSubject = dataSnapshot.getValue(ResultSubject.class);
                                                            resultSubjectArrayList.add(resultSubject);
                                                            printResult.setClassName(className);
                                                            printResult.setResultSubjectsList(resultSubjectArrayList);
                                                        }
                                                        // For example, after the second student's marks
                                                        // arrive the list holds two entries, and the file is
                                                        // rewritten with two student rows and grand totals
                                                        // over both.
                                                        allStudentsResults.add(printResult);
                                                        resultReport.setPrintResultsList(allStudentsResults);
                                                        String resultReportPath = FileUtils.getAppPath(getApplicationContext())+ "Report_Class_"+finalClass+"_" + resultTitle + "_Result.pdf";
                                                        // Stored in the field so ResultReportTask can open
                                                        // the file once every student is in.
                                                        ResultActivity.this.resultReportPath=resultReportPath;
                                                        // printResultReport takes the header text, the
                                                        // subject columns and the per-subject grand totals
                                                        // from the first entry of the list.
                                                        printResultReport(resultReportPath, resultReport);
                                                    }
                                                    studentsLeft--;
                                                }
                                                @Override
                                                public void onCancelled(@NonNull DatabaseError error) {
                                                    studentsLeft--;
                                                }
                                            });
                                            printResult.setResultTitle(resultTitle);
                                            printResult.setResultDesc(resultDesc);
                                            String resultDate = ResultActivity.this.parseDate(Long.parseLong(resultKey));
                                            printResult.setResultDate(resultDate);
                                            printResult.setName(studentName);
                                            printResult.setClassName(className);
                                            printResult.setRollNo(rollNo);
                                        }
                                        else
                                            studentsLeft--;
                                    }
                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {
                                        studentsLeft--;
                                    }
                                });
                            }
                        }
                    }, 2000);
                }
                else
                    studentsLeft = 0;
            }
            // An empty node or a failed read ends the wait at 0 with resultReportPath still null,
            // so ResultReportTask opens nothing.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                studentsLeft = 0;
            }
        });
    }

    /**
     * Shows title and description fields filled with the row's current values, and writes both
     * back under Result/<class>/<key>. A title that is empty after trimming is refused with a
     * toast. An empty description is saved as an empty string.
     */
    private void openEditDialog(final String finalClass, String resultTitle, String resultDesc, final String resultKey) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(30,20,30,20);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0,0, 30);
        final EditText editTitle = new EditText(ResultActivity.this);
        editTitle.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        editTitle.setMaxLines(1);
        editTitle.setPadding(20,20,20,20);
        editTitle.setLayoutParams(layoutParams);
        editTitle.setHint("Enter Title");
        editTitle.setText(resultTitle);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) editTitle.setBackground(getDrawable(R.drawable.edit_bg_black));
        final EditText editDesc = new EditText(ResultActivity.this);
        editDesc.setMaxLines(2);
        editDesc.setPadding(20,20,20,20);
        editDesc.setHint("Enter Desc");
        editDesc.setText(resultDesc);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) editDesc.setBackground(getDrawable(R.drawable.edit_bg_black));

        layout.addView(editTitle);
        layout.addView(editDesc);
        builder.setMessage("Enter Result title and description then click on Save");
        builder.setTitle("Edit Result");
        builder.setCancelable(false);
        // Only the last setView takes effect, so the dialog shows the layout that holds both
        // fields.
        builder.setView(editTitle);
        builder.setView(editDesc);
        builder.setView(layout);

        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String updatedTitle = editTitle.getText().toString().trim();
                String updatedDesc = editDesc.getText().toString().trim();

                if (updatedTitle.isEmpty()) {
                    Toast.makeText(ResultActivity.this, "Title is Empty.. Unable to update", Toast.LENGTH_LONG).show();
                } else
                {
                    DatabaseReference personsRef = resultDatabaseRef.child(finalClass);
                    // Two separate writes. The list's query listener picks up each change, so the
                    // row shows the new text without a manual reload.
                    personsRef.child(resultKey).child("resultTitle").setValue(updatedTitle);
                    personsRef.child(resultKey).child("resultDesc").setValue(updatedDesc);
                    mPeopleRVAdapter.notifyDataSetChanged();
                    Toast.makeText(ResultActivity.this, "Info updated", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        builder.show();
    }
    /**
     * Uses the same two-field dialog as openEditDialog, filled with a suggested title and text.
     * Send passes the trimmed values to sendNotificationToClass.
     */
    private void openNotificationDialog(final String finalClass, String resultTitle, String resultDesc, final String action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(30,20,30,20);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0,0, 30);
        final EditText editTitle = new EditText(ResultActivity.this);
        editTitle.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        editTitle.setMaxLines(1);
        editTitle.setPadding(20,20,20,20);
        editTitle.setLayoutParams(layoutParams);
        editTitle.setHint("Enter Title");
        editTitle.setText(resultTitle);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) editTitle.setBackground(getDrawable(R.drawable.edit_bg_black));
        final EditText editDesc = new EditText(ResultActivity.this);
        editDesc.setMaxLines(2);
        editDesc.setPadding(20,20,20,20);
        editDesc.setHint("Enter Desc");
        editDesc.setText(resultDesc);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) editDesc.setBackground(getDrawable(R.drawable.edit_bg_black));

        layout.addView(editTitle);
        layout.addView(editDesc);
        builder.setMessage("Enter Notification title and description then click on Send");
        builder.setTitle("Send Notification");
        builder.setCancelable(false);
        builder.setView(editTitle);
        builder.setView(editDesc);
        builder.setView(layout);

        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String updatedTitle = editTitle.getText().toString().trim();
                String updatedDesc = editDesc.getText().toString().trim();

                // The toast appears as soon as the lookups start, before any token has been read
                // or any message sent.
                sendNotificationToClass(finalClass, updatedTitle, updatedDesc, action);
                Toast.makeText(ResultActivity.this, "Notification Sent", Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        builder.show();
    }
    /**
     * Finds the class's students by their combineClass field and notifies each parent listed under
     * the student's parents node, whose child keys are user IDs. The student's name goes in front
     * of the title, for example "<name>'s Result declared for Term 1". So a parent with two
     * children in the class gets one message per child.
     */
    private void sendNotificationToClass(final String className, final String title,final String desc, final String action)
    {
        DatabaseReference StudentInfoRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info");
        StudentInfoRef.orderByChild("combineClass").equalTo(className).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                try{
                    if(snapshot != null && snapshot.exists())
                    {
                        for (DataSnapshot dataSnapshot : snapshot.getChildren())
                        {
                            String studentName = dataSnapshot.child("name").getValue(String.class);
                            String StudentId = dataSnapshot.child("studentId").getValue(String.class);
                            if (dataSnapshot.child("parents").exists()) {
                                try {
                                    for (DataSnapshot parentSnapshot : dataSnapshot.child("parents").getChildren()) {
                                        sendNotificationViaUID(parentSnapshot.getKey(), studentName+"'s "+title, desc, className, action, StudentId);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                catch(Exception e) {e.printStackTrace();}
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }
    /**
     * Looks up the FCM token stored under one user ID and sends a message with both a notification
     * part and a data part through the Retrofit service from Common. The data part adds the action
     * and the student ID to the title, body, class and sound.
     */
    private void sendNotificationViaUID(String studentUID, String title, String message, String className, String action, String studentId)
    {
        IFCMNotificationWithDataService mNotificationWithDataService = Common.getNotificationWithDataService();
        DatabaseReference mTokens = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("FCM_Tokens");
        // Tokens are keyed by user ID, so this matches at most one child. A single read, so a later
        // change to the token does not send the message again.
        mTokens.orderByKey().equalTo(studentUID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    for (DataSnapshot tokenSnapshot : snapshot.getChildren()) {
                        // Each child is deserialised into Token, whose token string addresses the
                        // receiving device.
                        Token token = tokenSnapshot.getValue(Token.class);
                        Map<String, String> notificationContent = new HashMap<>();
                        notificationContent.put("title", title);
                        notificationContent.put("body", message);
                        notificationContent.put("class", className);
                        notificationContent.put("sound", "default");

                        Map<String, String> dataContent = new HashMap<>();
                        dataContent.put("title", title);
                        dataContent.put("body", message);
                        dataContent.put("action", action);
                        dataContent.put("class", className);
                        dataContent.put("studentId", studentId);

                        dataContent.put("sound", "default");
                        NotificationWithDataMessage messageForm = null;

                        if(token != null)
                            messageForm = new NotificationWithDataMessage(token.getToken(), notificationContent, dataContent);
                        Log.i("ERROR", "token recieved");
                        // The send is asynchronous. Any HTTP response is ignored, and only a
                        // failure to reach the service is logged.
                        mNotificationWithDataService.sendNotification(messageForm)
                                .enqueue(new Callback<FCMResponse>() {
                                    @Override
                                    public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {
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
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }
    /**
     * Uses the static list filled by getStudentList instead of a new query. Students_Info is read
     * at each student's school roll number as the child key. Every message carries the same
     * studentId argument, and the title carries no student name.
     */
    private void sendNotificationToClassViaStudentsList(final String className, final String title,final String message, final String action, final String studentId)
    {
        for(int i=0; i<studentArrayList.size(); i++)
        {
            DatabaseReference StudentInfoRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info");
            StudentInfoRef.child(studentArrayList.get(i).getSchoolRollNo()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot)
                {
                    if (snapshot.child("parents").exists()) {
                        try {
                            for (DataSnapshot parentSnapshot : snapshot.child("parents").getChildren()) {
                                sendNotificationViaUID(parentSnapshot.getKey(), title, message, className, action, studentId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            });
        }
    }

    public void  getStudentList(final String Class){

        // A null class skips the query, and the static list keeps its previous contents. The
        // listener stays until onDestroy.
        if (Class!=null) {
            studentsQuery = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info")
                    .orderByChild("combineClass").equalTo(Class);
            studentsListener = studentsQuery.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {

                    try {
                        if (snapshot != null && snapshot.exists()) {
                            // A new list is built on each change and assigned to the static field
                            // inside the loop. After the last child the field holds every student.
                            // An empty query result leaves the previous list as it was.
                            ArrayList<Student> studentArrayList = new ArrayList<>();
                            for (DataSnapshot dataSnapshot : snapshot.getChildren())
                            {
                                Student student = dataSnapshot.getValue(Student.class);
                                studentArrayList.add(student);
                                ResultActivity.studentArrayList=studentArrayList;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }

            });
        }
    }

    /**
     * Reloads the list each time the screen becomes visible, which pairs with the stopListening
     * call in onStop. Without a class there is nothing to query, so the empty state and a toast
     * are shown instead.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (finalClass != null){
            loadData(finalClass);
        }else{
            ProgressBar p = findViewById(R.id.npro);
            p.setVisibility(View.GONE);
            TextView txt = findViewById(R.id.txtNoData);
            txt.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Class not found Try Again..", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Stops the list's query listener while the screen is hidden. onStart builds a new adapter
        // when the screen returns.
        if(mPeopleRVAdapter != null)
            mPeopleRVAdapter.stopListening();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // rootListener was added to this same path in onCreate, so removing it through a new
        // reference to the path detaches it.
        FirebaseDatabase.getInstance().getReference("KPS_School_APP").removeEventListener(rootListener);
        if (studentsQuery != null)
            studentsQuery.removeEventListener(studentsListener);
    }

    /**
     * Asks first, then removes the row's node under the class node that was shown when the row was
     * bound. The adapter and reference come from that bind, so a later class change does not
     * redirect the delete.
     */
    public void openDeleteDialog(final int position, final FirebaseRecyclerAdapter adapter, final DatabaseReference personRef) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this)
                .setTitle("Confirm Delete")
                .setCancelable(true)
                .setMessage("Are you sure you want to Delete ?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The key is read when Delete is pressed, using the row's position when
                            // Delete was picked.
                            final String resultKey = mPeopleRVAdapter.getRef(position).getKey();
                            personRef.child(resultKey).removeValue();
                            adapter.notifyDataSetChanged();
                            adapter.notifyItemChanged(position);
                            adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                            adapter.notifyItemRemoved(position);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * Formats epoch milliseconds as an abbreviated month, a two-digit day and the year, in English
     * and in the device's default time zone. SimpleDateFormat prints the full year for any count
     * of y other than two, so "yyy" gives the full year.
     */
    public String parseDate(long timestamp)
    {
        return new SimpleDateFormat("MMM dd, yyy", Locale.ENGLISH)
                .format(new Date(timestamp));
    }

    /**
     * Holds one row view. textDesc is looked up once in the constructor, and the other text views
     * on each setter call.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {

        View mView;
        TextView textDesc;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            textDesc = mView.findViewById(R.id.texDesc);
        }

        public void setIndex(String i) {
            TextView txtNumber = mView.findViewById(R.id.txtIndex);
            txtNumber.setText(i);
        }

        public void setTitle(String title) {
            TextView txtTitle = mView.findViewById(R.id.txtTitle);
            txtTitle.setText(title);
        }

        public void setDate(String date) {
            TextView txtDate = mView.findViewById(R.id.txtDate);
            txtDate.setText(date);
        }

        public void setDesc(String description) { textDesc.setText(description); }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only admins get the menu that holds the clear-all action.
        if( AnalyticsApplication.isAdminAccess)
            getMenuInflater().inflate(R.menu.menu_notice_board, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_clear_all) {
            if( AnalyticsApplication.isAdminAccess){
                new AlertDialog.Builder(ResultActivity.this)
                        .setTitle("Confirm Clear All")
                        .setCancelable(false)
                        .setMessage("Are you sure you want to delete all without backup?")
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try {
                                    // Removes the whole Result/<class> node, every result of the
                                    // class at once, with no copy kept. The success and failure
                                    // listeners report the outcome. The catch covers exceptions
                                    // thrown while starting the removal.
                                    resultDatabaseRef.child(finalClass).removeValue()
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    Toast.makeText(ResultActivity.this, "Deleted All"
                                                            , Toast.LENGTH_SHORT).show();
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Toast.makeText(ResultActivity.this, "Unable to delete.. Try Again later"
                                                    , Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Toast.makeText(ResultActivity.this, "Error.. Try Again later\n"
                                    +ex.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes one student's result as a PDF at path. It has the school heading and logo, a
     * borderless block with name, title, class, description, roll number and date, then a
     * four-column marks table with totals. Errors are shown as toasts and not thrown, so callers
     * learn of no failure.
     */
    @SuppressLint("NewApi")
    public void printFinalResult(String path, PrintResult printResult)
    {
        String datePrint;
        //get the current date and time
        Calendar calendar = Calendar.getInstance();
        datePrint = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss a", Locale.ENGLISH)
                .format(calendar.getTime());
        try {
            File myFile = new File(path);
            // Any older file at the path is removed before the new one is written.
            if(myFile.exists()) myFile.delete();

            final float textSize = 22;

            Document document = new Document();
            // Location to save

            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(path));

            //Document Settings
            document.open();
            // Although it is set after open, the event still runs at the end of every page, the
            // first included, and draws the footer.
            HeaderFooterPageEvent event = new HeaderFooterPageEvent();
            writer.setPageEvent(event);

            document.setPageSize(PageSize.A4);

            //left, right, top, bottom
            document.setMargins(0f, 0f, 10f, 10f);

            document.addCreationDate();
            document.addAuthor("KPS_School_APP");
            document.addCreator("KPS_School_APP");

            // Custom Color
            BaseColor colorAccent = new BaseColor(0, 153, 204, 255);
            float headingFontSize = 24.0f;

            // A font that cannot be loaded raises IOException, which the last catch reports with a
            // toast.
            BaseFont basefontName = BaseFont.createFont("assets/Fonts/brandon_medium.otf", "UTF-8", BaseFont.EMBEDDED);
            BaseFont basefontDetails = BaseFont.createFont("assets/Fonts/Helvetica.ttf", "UTF-8", BaseFont.EMBEDDED);
            BaseFont basefontPart2 = BaseFont.createFont("assets/Fonts/brandon_bold.otf", "UTF-8", BaseFont.EMBEDDED);

            Font titleFont = new Font(basefontName, 42, Font.BOLD, BaseColor.BLACK );
            Font subTitleFont = new Font(basefontName, 30, Font.BOLD, BaseColor.BLACK );
            Font largeFont = new Font(basefontName, textSize+6, Font.NORMAL, BaseColor.BLACK );
            Font urlFont = new Font(basefontName, 18, Font.NORMAL, colorAccent );
            Font detailsFont = new Font(basefontName, headingFontSize, Font.NORMAL, BaseColor.BLACK );

            String heading = "RESULT";
            addNewItem(document,heading, Element.ALIGN_LEFT, titleFont);

            // The logo is decoded and re-encoded as PNG bytes so that iText can build an Image
            // from them. It sits at an absolute position near the top right of the page, scaled to
            // fit 100 by 100 points.
            Bitmap bitmap = BitmapFactory.decodeStream(getAssets().open("school_logo.png"));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            // Logo
            Image companyLogo = Image.getInstance(byteArray);
            companyLogo.setAbsolutePosition(450, 720);
            companyLogo.scaleToFit(100, 100);

            addLineSpace(document);
            addNewItem(document, "Greenfield Academy", Element.ALIGN_RIGHT, new Font(Font.FontFamily.HELVETICA, 30,
                    Font.BOLD, BaseColor.BLACK));
            addNewItem(document, "(Springdale)", Element.ALIGN_RIGHT, new Font(Font.FontFamily.HELVETICA, 20,
                    Font.BOLD, BaseColor.BLACK));

            document.add(companyLogo);
            addLineSeprator(document);

            PdfPTable table2Col = new PdfPTable(2);
            table2Col.setWidthPercentage(100);

            table2Col.addCell(createBorderlessCell(printResult.getName(), 1, Font.BOLD, 24, Element.ALIGN_LEFT));
            table2Col.addCell(createBorderlessCell(printResult.getResultTitle(), 1, Font.BOLD, 20, Element.ALIGN_RIGHT));

            String className = "Class: "+printResult.getClassName();
            table2Col.addCell(createBorderlessCell(className, 1, Font.NORMAL, 20, Element.ALIGN_LEFT));
            table2Col.addCell(createBorderlessCell(printResult.getResultDesc(), 1, Font.NORMAL, 18, Element.ALIGN_RIGHT));

            String rollNoText = "Roll No.: "+printResult.getRollNo();
            table2Col.addCell(createBorderlessCell(rollNoText, 1, Font.NORMAL, 20, Element.ALIGN_LEFT));
            String resultDate = "Result Date: "+printResult.getResultDate();
            table2Col.addCell(createBorderlessCell(resultDate, 1, Font.NORMAL, 20, Element.ALIGN_RIGHT));

            document.add(table2Col);
            addLineSpace(document);

            addNewItem(document, "Result Details", Element.ALIGN_CENTER, new Font(basefontName, 24,
                    Font.NORMAL, BaseColor.BLACK));

            addLineSpace(document);

            // Relative widths 8:42:25:25 for the row number, subject, obtained marks and maximum
            // marks.
            PdfPTable table = new PdfPTable(new float[]{8, 42, 25, 25});
            table.setWidthPercentage(100);
            table.setTotalWidth(100);

            table.addCell(createCell("#", 1, FontFactory.getFont("Helvetica-Bold"),
                    new BaseColor(ColorTemplate.rgb("#dadada"))));
            table.addCell(createCell("Subject", 1, FontFactory.getFont("Helvetica-Bold"),
                    new BaseColor(ColorTemplate.rgb("#dadada"))));
            table.addCell(createCell("Obt. Marks", 1, FontFactory.getFont("Helvetica-Bold"),
                    new BaseColor(ColorTemplate.rgb("#dadada"))));
            table.addCell(createCell("Max. Marks", 1, FontFactory.getFont("Helvetica-Bold"),
                    new BaseColor(ColorTemplate.rgb("#dadada"))));

            int totalMaxMarks=0;
            int totalObtMarks=0;
            // With no subjects, the whole marks table is skipped, header row included.
            if(printResult.getResultSubjectsList().size()>0)
            {
                for(int i=0; i<printResult.getResultSubjectsList().size(); i++)
                {
                    ResultSubject resultSubject = printResult.getResultSubjectsList().get(i);
                    addResultSubject(table, i, resultSubject.getSubjectName(), resultSubject.getObtMarks(),
                            resultSubject.getMaxMarks(), detailsFont, detailsFont);
                    // Maximum marks are always added. Obtained marks are added only when they are
                    // 0 or more, because -1 and lower values are codes for Absent or N/A. For
                    // example, 45/50, Absent/50 and 38/50 give 83 out of 150.
                    totalMaxMarks+=resultSubject.getMaxMarks();
                    if(resultSubject.getObtMarks()>=0)
                        totalObtMarks+=resultSubject.getObtMarks();
                }

                // The total row spans 2+1+1 columns, matching the four-column layout.
                table.addCell(createCell("Total: ", 2, FontFactory.getFont("Helvetica-Bold"), BaseColor.WHITE));
                table.addCell(createCell(String.valueOf(totalObtMarks), 1, FontFactory.getFont("Helvetica-Bold"),
                        BaseColor.WHITE));
                table.addCell(createCell(String.valueOf(totalMaxMarks), 1, FontFactory.getFont("Helvetica-Bold"),
                        BaseColor.WHITE));
                table.addCell(createCell("Percentage: ", 2, FontFactory.getFont("Helvetica-Bold"), BaseColor.WHITE));

                // For example, 83 out of 150 gives 55.333..., printed as "55.33%" in a value cell
                // two columns wide. The value cell is added only when the percentage is above 1,
                // so a total of 0 obtained marks shows only the label.
                double percentage = (100.0*(double)totalObtMarks)/(double)totalMaxMarks;
                if(percentage>1)
                {
                    table.addCell(createCell(String.format(Locale.ENGLISH,"%.2f", percentage)+"%", 2,
                            FontFactory.getFont("Helvetica-Bold"), BaseColor.WHITE));
                }
                document.add(table);
            }

            addLineSpace(document);
            addLineSpace(document);
            addLineSpace(document);

            // Closing the document
            document.close();

        } catch (DocumentException de) {
            de.printStackTrace();
            Toast.makeText(this, "Document Exception Unable to print.. Please try again later", Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException fnf) {
            Toast.makeText(this, "File Not Found Exception Unable to print.. Please try again later", Toast.LENGTH_SHORT).show();
            fnf.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Unable to print.. Please try again later "+e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Page event for the single-student PDF. At the end of each page it stamps the brand logo at
     * the bottom left and a centred credit line. A failure to load the logo is ignored, so the
     * credit line is still drawn.
     */
    public class HeaderFooterPageEvent extends  PdfPageEventHelper{

        @Override
        public void onStartPage(PdfWriter writer, Document document) {}

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            try{
                InputStream inputStream = getAssets().open("brand_logo.png");
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                Image brandLogo = Image.getInstance(byteArray);
                brandLogo.setAlignment(Image.ALIGN_RIGHT);
                brandLogo.setAbsolutePosition(30, 30);
                // The logo is scaled to 60.5% of its size, with its origin 30 points from the left
                // and bottom edges.
                brandLogo.scalePercent(60.5f, 60.5f);
                PdfContentByte cb = writer.getDirectContent();
                cb.addImage(brandLogo, true);

            } catch (IOException | DocumentException ioe) {
            }
            String datePrint;
            //get the current date and time
            Calendar calendar = Calendar.getInstance();
            datePrint = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss a", Locale.ENGLISH)
                    .format(calendar.getTime());

            ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER, new Phrase("Powered by Example Studios (www.studio.example)"), 180, 20, 0);

        }
    }

    /**
     * Writes the class report as one table: a row per student with roll number, name, marks per
     * subject, total and percentage, then a Grand Total row and a Grand % row. The header and the
     * subject columns come from the first student. So the list must hold at least one entry, and
     * each student's subjects must line up with the first student's by index.
     */
    @SuppressLint("NewApi")
    public void printResultReport(String path, ResultReport resultReport)
    {
        String datePrint;
        //get the current date and time
        Calendar calendar = Calendar.getInstance();
        datePrint = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss a", Locale.ENGLISH)
                .format(calendar.getTime());
        try {
            File myFile = new File(path);
            if(myFile.exists()) myFile.delete();

            final float textSize = 22;

            Document document = new Document();
            // Location to save

            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(path));

            //Document Settings
            document.open();
            HeaderFooterResultReport event = new HeaderFooterResultReport();
            writer.setPageEvent(event);

            document.setPageSize(PageSize.A4);

            document.addCreationDate();
            document.addAuthor("KPS_School_APP");
            document.addCreator("KPS_School_APP");

            // Custom Color
            BaseColor colorAccent = new BaseColor(0, 153, 204, 255);
            float headingFontSize = 24.0f;

            BaseFont basefontName = BaseFont.createFont("assets/Fonts/brandon_medium.otf", "UTF-8", BaseFont.EMBEDDED);
            BaseFont basefontDetails = BaseFont.createFont("assets/Fonts/Helvetica.ttf", "UTF-8", BaseFont.EMBEDDED);
            BaseFont basefontPart2 = BaseFont.createFont("assets/Fonts/brandon_bold.otf", "UTF-8", BaseFont.EMBEDDED);

            Font titleFont = new Font(basefontName, 42, Font.BOLD, BaseColor.BLACK );
            Font subTitleFont = new Font(basefontName, 30, Font.BOLD, BaseColor.BLACK );
            Font largeFont = new Font(basefontName, textSize+6, Font.NORMAL, BaseColor.BLACK );
            Font urlFont = new Font(basefontName, 18, Font.NORMAL, colorAccent );
            Font detailsFont = new Font(basefontName, headingFontSize, Font.NORMAL, BaseColor.BLACK );

            String heading = "Result Report";
            addNewItem(document,heading, Element.ALIGN_LEFT, titleFont);

            Bitmap bitmap = BitmapFactory.decodeStream(getAssets().open("school_logo.png"));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            // Logo
            Image companyLogo = Image.getInstance(byteArray);
            companyLogo.setAbsolutePosition(450, 730);
            companyLogo.scaleToFit(100, 100);

            addNewItem(document, "Greenfield Academy", Element.ALIGN_RIGHT, new Font(Font.FontFamily.HELVETICA, 30,
                    Font.BOLD, BaseColor.BLACK));

            document.add(companyLogo);
            addLineSepratorWithoutSpace(document);

            PdfPTable table2Col = new PdfPTable(2);
            table2Col.setWidthPercentage(100);

            table2Col.addCell(createBorderlessCell("Class: "+resultReport.getPrintResultsList().get(0).getClassName(), 1, Font.BOLD, 24, Element.ALIGN_LEFT));
            table2Col.addCell(createBorderlessCell(resultReport.getPrintResultsList().get(0).getResultTitle(), 1, Font.BOLD, 20, Element.ALIGN_RIGHT));
            document.add(table2Col);

            String resultDetails="Class: "+resultReport.getPrintResultsList().get(0).getClassName()
                    +" "
                    +resultReport.getPrintResultsList().get(0).getResultTitle()
                    +" Result Date: "+resultReport.getPrintResultsList().get(0).getResultDate();
            addLineSpace(document);

            // Two extra columns for Total and %. With 4 subjects this gives 6.
            int subjectsCount = resultReport.getPrintResultsList().get(0).getResultSubjectsList().size()+2;
            //create subjects table
            ArrayList<Float> dataColumnWidths = new ArrayList<>();
            dataColumnWidths.add(5f);
            dataColumnWidths.add(15f);
            for(int i=0; i<subjectsCount; i++)
            {
                // 80/subjectsCount is integer division done before the cast. With 6 columns each
                // gets 13, so the widths are 5, 15 and six 13s, which sum to 98. PdfPTable treats
                // them as relative widths and stretches the row to the full width.
                dataColumnWidths.add((float)(80/subjectsCount));
            }
            float[] dataColumnWidthsPrimitive = ArrayUtils.toPrimitive(dataColumnWidths.toArray(new Float[0]), 0f);
            PdfPTable table = new PdfPTable(dataColumnWidthsPrimitive);
            table.setWidthPercentage(100);
            table.setTotalWidth(100);

            // Header row: roll number, name, one column per subject of the first student, then
            // Total and %.
            table.addCell(createCell("R No.", 1, FontFactory.getFont("Helvetica-Bold"),
                    new BaseColor(ColorTemplate.rgb("#dadada"))));
            table.addCell(createCell("Name", 1, FontFactory.getFont("Helvetica-Bold"),
                    new BaseColor(ColorTemplate.rgb("#dadada"))));

            for(int i=0; i<resultReport.getPrintResultsList().get(0).getResultSubjectsList().size(); i++)
            {
                table.addCell(createCell(resultReport.getPrintResultsList().get(0).getResultSubjectsList().get(i).getSubjectName(), 1,
                        FontFactory.getFont("Helvetica-Bold"), new BaseColor(ColorTemplate.rgb("#dadada"))));
            }

            table.addCell(createCell("Total", 1, FontFactory.getFont("Helvetica-Bold"),
                    new BaseColor(ColorTemplate.rgb("#dadada"))));
            table.addCell(createCell("%", 1, FontFactory.getFont("Helvetica-Bold"),
                    new BaseColor(ColorTemplate.rgb("#dadada"))));

            int totalMaxMarks=0;
            int totalObtMarks=0;
            if(resultReport.getPrintResultsList().size()>0)
            {
                for(int k=0; k<resultReport.getPrintResultsList().size();k++)
                {
                    ArrayList<ResultSubject> resultSubjectsList = resultReport.getPrintResultsList().get(k).getResultSubjectsList();
                    addResultReportRow(table, resultReport.getPrintResultsList().get(k).getRollNo(),
                            resultReport.getPrintResultsList().get(k).getName(), resultReport.getPrintResultsList().get(k).getResultSubjectsList(),
                            detailsFont, detailsFont);

                    int totalMarksOfAStudentMax=0;
                    int totalMarksOfAStudentObt=0;

                    for (int j=0; j<resultSubjectsList.size(); j++)
                    {
                        ResultSubject resultSubject = resultSubjectsList.get(j);
                        totalMarksOfAStudentMax+=resultSubject.getMaxMarks();
                        if(resultSubject.getObtMarks()>=0)
                            totalMarksOfAStudentObt+= resultSubject.getObtMarks();
                    }
                    // A student's obtained total can't be negative, so it is always added. The
                    // student's maximum counts only when they obtained more than 0. For example,
                    // one student with 150 of 200 and one absent in every subject give 150 of 200,
                    // that is 75.00%, rather than 150 of 400.
                    if(totalMarksOfAStudentObt>=0)
                        totalObtMarks+=totalMarksOfAStudentObt;
                    if(totalMarksOfAStudentObt>0)
                        totalMaxMarks+=totalMarksOfAStudentMax;
                }

                table.addCell(createCell("Grand Total: ", 2, FontFactory.getFont("Helvetica-Bold"), BaseColor.WHITE));

                // obtained marks per subject over the whole class
                for(int l=0; l<resultReport.getPrintResultsList().get(0).getResultSubjectsList().size();l++)
                {
                    // Subject l of every student is summed, skipping the Absent and N/A codes. For
                    // example, 40, Absent and 30 give 70.
                    int columnTotal = 0;
                    for(int k=0; k<resultReport.getPrintResultsList().size(); k++)
                    {
                        ResultSubject resultSubject = resultReport.getPrintResultsList().get(k).getResultSubjectsList().get(l);
                        if(resultSubject.getObtMarks()>=0)
                        {
                            columnTotal+= resultSubject.getObtMarks();
                        }
                    }
                    table.addCell(createCell(String.valueOf(columnTotal), 1, FontFactory.getFont("Helvetica-Bold"),
                            new BaseColor(ColorTemplate.rgb("#FFFFFF"))));
                }

                table.addCell(createCell(String.valueOf(totalObtMarks), 1, FontFactory.getFont("Helvetica-Bold"),
                        BaseColor.WHITE));
                // The % column has no value in the Grand Total row. A blank cell keeps the row at
                // the table's width.
                table.addCell(createCell("", 1, FontFactory.getFont("Helvetica-Bold"),
                        new BaseColor(ColorTemplate.rgb("#FFFFFF"))));

                table.addCell(createCell("Grand %: ", 2, FontFactory.getFont("Helvetica-Bold"), BaseColor.WHITE));

                // percentage per subject over the whole class
                for(int l=0; l<resultReport.getPrintResultsList().get(0).getResultSubjectsList().size();l++)
                {
                    int columnTotal = 0;
                    int columnMax = 0;
                    for(int k=0; k<resultReport.getPrintResultsList().size(); k++)
                    {
                        ResultSubject resultSubject = resultReport.getPrintResultsList().get(k).getResultSubjectsList().get(l);
                        if(resultSubject.getObtMarks()>=0)
                        {
                            columnTotal+= resultSubject.getObtMarks();
                            // Only students with a real mark count toward a subject's maximum. So
                            // 40/50, Absent/50 and 30/50 give 70 of 100, printed as 70.00%.
                            columnMax+= resultSubject.getMaxMarks();
                        }
                    }
                    double percentageC = (100.0*(double)columnTotal)/(double)columnMax;
                    table.addCell(createCell(String.format(Locale.ENGLISH,"%.2f", percentageC)+"%", 1,
                            FontFactory.getFont("Helvetica-Bold"), new BaseColor(ColorTemplate.rgb("#FFFFFF"))));
                }

                // A blank cell under Total, so that the overall percentage from the student loop
                // lands in the % column.
                table.addCell(createCell("", 1, FontFactory.getFont("Helvetica-Bold"), BaseColor.WHITE));

                double percentage = (100.0*(double)totalObtMarks)/(double)totalMaxMarks;
                table.addCell(createCell(String.format(Locale.ENGLISH,"%.2f", percentage)+"%", 1,
                        FontFactory.getFont("Helvetica-Bold"), new BaseColor(ColorTemplate.rgb("#dadada"))));

                document.add(table);
            }

            addLineSpace(document);
            addLineSpace(document);
            addLineSpace(document);

            // Closing the document
            document.close();

        } catch (DocumentException de) {
            de.printStackTrace();
            Toast.makeText(this, "Document Exception Unable to print.. Please try again later", Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException fnf) {
            Toast.makeText(this, "File Not Found Exception Unable to print.. Please try again later", Toast.LENGTH_SHORT).show();
            fnf.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Unable to print.. Please try again later "+e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public class HeaderFooterResultReport extends  PdfPageEventHelper{

        @Override
        public void onStartPage(PdfWriter writer, Document document) {}

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            try{
                InputStream inputStream = getAssets().open("brand_logo.png");
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                Image brandLogo = Image.getInstance(byteArray);
                brandLogo.setAlignment(Image.ALIGN_RIGHT);
                brandLogo.setAbsolutePosition(30, 18);
                brandLogo.scalePercent(25.5f, 25.5f);
                PdfContentByte cb = writer.getDirectContent();
                cb.addImage(brandLogo, true);

            } catch (IOException | DocumentException ioe) {
            }
            String datePrint;
            //get the current date and time
            Calendar calendar = Calendar.getInstance();
            datePrint = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss a", Locale.ENGLISH)
                    .format(calendar.getTime());

            ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER, new Phrase("Powered by Example Studios (www.studio.example)"), 180, 10, 0);

        }
    }

    /**
     * Shows a progress dialog that can't be cancelled, starts createFullClassResult off the main
     * thread, then waits for studentsLeft to reach 0. doInBackground only registers the first
     * database read and returns. The real work happens in callbacks delivered on the main thread.
     */
    private class PrintTask extends AsyncTask<String, Integer, String>
    {
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ResultActivity.this);
            progressDialog.setMessage("Printing result PDF please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            String finalClass = strings[0];
            String resultTitle = strings[1];
            String resultDesc = strings[2];
            String resultKey = strings[3];

            createFullClassResult(finalClass, resultKey, resultTitle, resultDesc);

            return null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            // Waits 3000 ms, then looks again every 500 ms, until the listener chain in
            // createFullClassResult has made every student's page.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (studentsLeft != 0) {
                        new Handler().postDelayed(this, 500);
                        return;
                    }
                    Toast.makeText(getApplicationContext(), "Result PDF Created Successfully", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    // Single-student files are deleted once the run ends, leaving the merged file
                    // as the only output.
                    for(String path: resultPaths)
                    {
                        File myFile = new File(path);
                        if(myFile.exists())
                            myFile.delete();
                    }
                    try {
                        //open pdf; there is none when no student had a page
                        if (joinedResultPath != null) {
                            File joinedResultsFile = new File(joinedResultPath);
                            FileUtils.openFile(getApplicationContext(), joinedResultsFile);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, 3000);
        }
    }
    /**
     * The counterpart of PrintTask for createResultReport. It has no per-student files to delete,
     * only the one report file to open when the count reaches 0.
     */
    private class ResultReportTask extends AsyncTask<String, Integer, String>
    {
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ResultActivity.this);
            progressDialog.setMessage("Generating result report please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            String finalClass = strings[0];
            String resultTitle = strings[1];
            String resultDesc = strings[2];
            String resultKey = strings[3];

            createResultReport(finalClass, resultKey, resultTitle, resultDesc);

            return null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            // Waits like PrintTask, until every student's row is in the report file.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (studentsLeft != 0) {
                        new Handler().postDelayed(this, 500);
                        return;
                    }
                    Toast.makeText(getApplicationContext(), "Result Report Created Successfully", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    try {
                        //open pdf; there is none when no student had a row
                        if (resultReportPath != null) {
                            File joinedResultsFile = new File(resultReportPath);
                            FileUtils.openFile(getApplicationContext(), joinedResultsFile);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, 3000);
        }
    }
    /**
     * Adds one four-cell row: the row number counted from 1, the subject name, the obtained marks
     * and the maximum marks. Obtained marks use codes: -1 prints "Absent", anything below -1
     * prints "N/A", and 0 or more prints the number.
     */
    private void addResultSubject(PdfPTable table, int Sno, String subjectName, int obtmarks, int maxmarks,
                                  Font hObj, Font qobj) throws DocumentException {
        PdfPCell cell1 = new PdfPCell(new Paragraph(String.valueOf(Sno+1)));
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setVerticalAlignment(Element.ALIGN_CENTER);

        PdfPCell cell2 = new PdfPCell(new Paragraph(subjectName));
        cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell2.setVerticalAlignment(Element.ALIGN_CENTER);

        PdfPCell obtMarksCell = null;
        if(obtmarks<-1)
        {
            obtMarksCell = new PdfPCell(new Paragraph("N/A"));
        }
        else if(obtmarks==-1)
        {
            obtMarksCell = new PdfPCell(new Paragraph("Absent"));
        }
        else
        {
            obtMarksCell = new PdfPCell(new Paragraph(String.valueOf(obtmarks)));
        }
        obtMarksCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        obtMarksCell.setVerticalAlignment(Element.ALIGN_CENTER);

        PdfPCell maxMarksCell  =new PdfPCell(new Paragraph(String.valueOf(maxmarks)));
        maxMarksCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        maxMarksCell.setVerticalAlignment(Element.ALIGN_CENTER);


        table.addCell(cell1);
        table.addCell(cell2);
        table.addCell(obtMarksCell);
        table.addCell(maxMarksCell);

    }
    /**
     * Adds one student's row: roll number, left-aligned name, a marks cell per subject using the
     * same Absent and N/A codes as addResultSubject, then the student's total and percentage. For
     * example, 40, Absent and 30, each out of 50, give a total of 70 against a maximum of 150,
     * printed as 46.67%.
     */
    private void addResultReportRow(PdfPTable table, String rollNo, String name, ArrayList<ResultSubject> resultSubjects,
                                    Font hObj, Font qobj) throws DocumentException {
        PdfPCell cell1 = new PdfPCell(new Paragraph(rollNo));
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setVerticalAlignment(Element.ALIGN_CENTER);

        PdfPCell cellName = new PdfPCell(new Paragraph(name));
        cellName.setHorizontalAlignment(Element.ALIGN_LEFT);
        cellName.setVerticalAlignment(Element.ALIGN_CENTER);

        table.addCell(cell1);
        table.addCell(cellName);

        int totalMaxMarks=0;
        int totalObtMarks=0;

        for (int i=0; i<resultSubjects.size(); i++)
        {
            int obtmarks = resultSubjects.get(i).getObtMarks();
            PdfPCell obtMarksCell = null;
            if(obtmarks<-1)
            {
                obtMarksCell = new PdfPCell(new Paragraph("N/A"));
            }
            else if(obtmarks==-1)
            {
                obtMarksCell = new PdfPCell(new Paragraph("Absent"));
            }
            else
            {
                obtMarksCell = new PdfPCell(new Paragraph(String.valueOf(obtmarks)));
            }
            obtMarksCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            obtMarksCell.setVerticalAlignment(Element.ALIGN_CENTER);
            table.addCell(obtMarksCell);

            ResultSubject resultSubject = resultSubjects.get(i);
            totalMaxMarks+=resultSubject.getMaxMarks();
            if(resultSubject.getObtMarks()>=0)
                totalObtMarks+= resultSubject.getObtMarks();
        }
        PdfPCell TotalCell = createCell(String.valueOf(totalObtMarks), 1, FontFactory.getFont("Helvetica-Bold"),
                new BaseColor(ColorTemplate.rgb("#FFFFFF")));
        table.addCell(TotalCell);

        double percentage = (100.0*(double)totalObtMarks)/(double)totalMaxMarks;
        PdfPCell cellColumnPercent = createCell(String.format(Locale.ENGLISH,"%.2f", percentage)+"%", 1,
                FontFactory.getFont("Helvetica-Bold"),
                new BaseColor(ColorTemplate.rgb("#FFFFFF")));

        table.addCell(cellColumnPercent);
    }
    /**
     * A centred cell with a background colour. colspan lets label cells such as "Total: " cover
     * two columns.
     */
    private PdfPCell createCell(String message, int colspan, Font font, BaseColor color) {
        Paragraph paragraph = new Paragraph(message, font);
        PdfPCell cell = new PdfPCell(paragraph);
        cell.setBackgroundColor(color);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(colspan);
        return cell;
    }
    /**
     * A borderless cell in Helvetica at the given size and style, used for the heading block of
     * name, title, class and date.
     */
    private PdfPCell createBorderlessCell(String message, int colspan, int fontStyle, float fontSize, int alignment) {
        Paragraph paragraph = new Paragraph(message, new Font(Font.FontFamily.HELVETICA, fontSize,
                fontStyle, BaseColor.BLACK));
        PdfPCell cell = new PdfPCell(paragraph);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setHorizontalAlignment(alignment);
        cell.setVerticalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(colspan);
        return cell;
    }
    /**
     * A light rule in black at alpha 68 out of 255, with a blank line above and below it.
     */
    private void addLineSeprator(Document document) throws DocumentException {

        LineSeparator lineSeparator = new LineSeparator();
        lineSeparator.setLineColor(new BaseColor(0, 0, 0, 68));
        addLineSpace(document);
        document.add(new Chunk(lineSeparator));
        addLineSpace(document);
    }
    /**
     * Draws the rule as a full-width, one-cell table that shows only its grey top border, with a
     * blank line on each side.
     */
    private void addLineSepratorWithoutSpace(Document document) throws DocumentException {
        addLineSpace(document);

        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100);
        table.setTotalWidth(100);
        PdfPCell lineCell = new PdfPCell(new Paragraph("", new Font(Font.FontFamily.HELVETICA, 10,
                Font.NORMAL, BaseColor.BLACK)));
        lineCell.setBorder(Rectangle.TOP);
        lineCell.setBorderColor(BaseColor.GRAY);
        table.addCell(lineCell);

        document.add(table);
        addLineSpace(document);
    }
    /**
     * A paragraph holding one space, so the empty line still takes up the current leading.
     */
    private void addLineSpace(Document document) throws DocumentException {

        document.add(new Paragraph(" "));
    }
    private void addNewItem(Document document, String text, int align, Font font) throws DocumentException
    {
        Chunk chunk = new Chunk(text, font);
        Paragraph paragraph = new Paragraph(chunk);
        paragraph.setAlignment(align);
        document.add(paragraph);
    }
    /**
     * Merges the listed PDFs, in list order, into outputPath and replaces any file already there.
     * PdfSmartCopy detects repeated resources, such as the logos on every page, and stores them
     * once. Each reader is closed after its pages are copied, and closing the document completes
     * the output file.
     */
    public void concatenatePdfs(ArrayList<String> resultPaths, String outputPath) throws DocumentException, IOException {
        Document document = new Document();
        FileOutputStream out = new FileOutputStream(outputPath);
        PdfCopy copy = new PdfSmartCopy(document, out);
        document.open();

        for (String resultPathTemp : resultPaths) {
            PdfReader reader = new PdfReader(resultPathTemp);
            copy.addDocument(reader);
            reader.close();
        }

        document.close();
    }

    /**
     * finishAfterTransition runs an activity exit transition before finishing when one is set. On
     * versions without transitions it just finishes.
     */
    @Override
    public void onBackPressed() {
        ActivityCompat.finishAfterTransition(ResultActivity.this);
    }
}
