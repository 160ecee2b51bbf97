/*
 * Shows one student's marks for one result. Firebase Realtime Database supplies the student record
 * and the result header, and a FirebaseRecyclerAdapter lists the per-subject marks. As each row
 * binds, the adapter adds to running totals, to the pie and bar chart entry lists and to a
 * PrintResult object; the two listeners fill that object's header fields, and printResult turns it
 * into an A4 PDF with iText and opens it. Adapter listening runs from onStart to onStop, and the
 * student listener is removed in onDestroy. Obtained marks of -1 mean absent and marks below -1
 * mean not applicable; both are left out of obtained totals and charts.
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
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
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
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;
import com.itextpdf.text.pdf.draw.VerticalPositionMark;
import com.selmelor.Helper.SendMail;
import com.selmelor.Model.PrintResult;
import com.selmelor.Model.ResultSubject;
import com.selmelor.Pdf.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Expects the intent extras "class", "schoolRollno", "studentId" and "resultKey". Several steps
 * read studentId and resultKey from the intent again instead of from the fields, so the intent
 * must still carry them whenever those steps run.
 */
public class ViewResultActivity extends AboutActivity {
    private RecyclerView mPeopleRV;
    private DatabaseReference resultDatabaseRef;
    private FirebaseRecyclerAdapter<ResultSubject, NotificationViewHolder> mPeopleRVAdapter;
    private DatabaseReference studentsRef;
    private ValueEventListener studentListener;
    private boolean isIndexReady = false;
    PieChart pieChart;
    BarChart barChart;
    PieDataSet dataSet;
    /**
     * Holds one pie entry per subject with a non-negative mark. It is cleared and refilled after
     * every data change, and each bind rebuilds the pie from the whole list.
     */
    ArrayList<PieEntry> obtMarksPieList = new ArrayList();
    /**
     * Bar entries use the adapter position as x. A subject that is absent or not applicable leaves
     * a gap at its position, e.g. marks at positions 0 and 2 with position 1 absent.
     */
    ArrayList<BarEntry> obtMarksBarList = new ArrayList();
    /**
     * Every bound subject name is added here, absent ones included, so index i matches adapter
     * position i when rows bind in position order; the x-axis formatter relies on that match.
     */
    ArrayList<String> subjectsList = new ArrayList();

    /**
     * These are static, so every instance of this activity in the process shares them. They are
     * zeroed in onStart and in onDataChanged, and then rebuilt by the binds that follow.
     */
    private static int totalObtMarks = 0;
    private static int totalMaxMarks = 0;
    String studentId;
    String resultKey;
    String className;
    String schoolRollNo;
    private ProgressBar progressBar;
    ArrayList<ResultSubject> resultSubjects = new ArrayList<>();
    TextView txtTotalObtMarks;
    TextView txtPercentMarks;
    TextView txtTotalMaxMarks;
    /**
     * Static and set by the Firebase callbacks. The PDF file name, the pie description and the
     * edit extras read them, and they hold values from an earlier view until the new data arrives.
     */
    private  static  String resultTitle = "";
    private  static  String studentName = "";
    /**
     * Filled in three stages: name, class and roll from the student listener, title, description
     * and date from the header lookup, and subject rows from the adapter binds. The PDF shows
     * whatever has arrived by the time it is printed.
     */
    PrintResult printResult = new PrintResult();
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_result);
        // keepSynced(true) keeps this Result subtree cached on the device, so the marks query
        // below can still be answered from the cache when there is no connection.
        resultDatabaseRef = AnalyticsApplication.RESULT_DATABASE.getReference("KPS_School_APP").child("Session_Data").child("Result");
        resultDatabaseRef.keepSynced(true);

        if (getIntent() != null) {
            className = getIntent().getStringExtra("class");
            schoolRollNo = getIntent().getStringExtra("schoolRollno");
            studentId = getIntent().getStringExtra("studentId");
            resultKey = getIntent().getStringExtra("resultKey");
        }

        // The student record is read from the default FirebaseDatabase instance, while results
        // come from AnalyticsApplication.RESULT_DATABASE.
        studentsRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info").child(getIntent().getStringExtra("studentId"));
        // This listener stays attached until onDestroy, so each change to the student record
        // refreshes the header and repeats the one-shot result lookup inside it.
        studentListener = studentsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    String name;
                    // The static copy is kept for the title, the PDF file name and the edit
                    // extras; the local copy only feeds the header views.
                    studentName  = dataSnapshot.child("name").getValue(String.class);
                    name = dataSnapshot.child("name").getValue(String.class);
                    String studentClass = dataSnapshot.child("combineClass").getValue(String.class);
                    String studentRollNo = dataSnapshot.child("classRollNo").getValue(String.class);
                    
                    TextView textView = findViewById(R.id.txtName);
                    textView.setText(name);

                    TextView textClass = findViewById(R.id.txtClass);
                    textClass.setText("Class: " + studentClass);

                    TextView textRollNo = findViewById(R.id.txtRollNo);
                    textRollNo.setText("RollNo: " + studentRollNo);
                    
                    printResult.setName(name);
                    printResult.setClassName(studentClass);
                    printResult.setRollNo(studentRollNo);

                    // The window title is reset each time the student record changes.
                    setTitle(studentName + " Result Details View");






                    // The header path uses combineClass from the student record, but the marks
                    // query below uses the "class" extra. Both must name the same class node for
                    // the header and the rows to match.
                    final DatabaseReference examResultDetDatabase = resultDatabaseRef.child(studentClass).child(getIntent().getStringExtra("resultKey"));
                    // This is a one-shot read, but the outer listener starts it again on every
                    // change to the student record.
                    examResultDetDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                // The pie description is read from this static field at bind time.
                                // Rows bound before this callback runs show the earlier value
                                // until the next bind.
                                resultTitle = dataSnapshot.child("resultTitle").getValue(String.class);
                                String resultDesc = dataSnapshot.child("resultDesc").getValue(String.class);
                                String resultDate = dataSnapshot.child("resultDate").getValue(String.class);
                                TextView textTitle = findViewById(R.id.textResultTitle);
                                textTitle.setText(resultTitle);
                                TextView textDesc = findViewById(R.id.textResultDesc);
                                textDesc.setText(resultDesc);


                                printResult.setResultTitle(resultTitle);
                                printResult.setResultDesc(resultDesc);
                                // the result key is the creation time in milliseconds
                                long dateInMillis = Long.parseLong(examResultDetDatabase.getKey());
                                // parseDate formats the key in the device's default time zone. A
                                // key that is not all digits makes Long.parseLong throw
                                // NumberFormatException.
                                printResult.setResultDate(parseDate(dateInMillis));

                            }
                        }

                        // If the read is cancelled, the title, description and date stay unset,
                        // and the PDF header shows whatever the PrintResult fields already hold.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });


                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Counts as connected when Wi-Fi or mobile is connected; a network type the device lacks
        // counts as not connected. Otherwise the toast shows, but loading still proceeds from the
        // synced cache.
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnected()) | (mobile != null && mobile.isConnected());
        if (!isConnected) {
            Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
        }
        txtTotalObtMarks = findViewById(R.id.txtTotalObtMarks);
        txtTotalMaxMarks = findViewById(R.id.txtTotalMaxMarks);
        txtPercentMarks = findViewById(R.id.txtPercentMarks);
        pieChart = findViewById(R.id.piechart);
        barChart = findViewById(R.id.barchart);
        // The print and edit buttons appear only for admins. printResult(View) checks the same
        // flag again before building the PDF.
        if (AnalyticsApplication.isAdminAccess) {
            LinearLayout layout = findViewById(R.id.buttonLayout);
            layout.setVisibility(View.VISIBLE);
        }
        // Hidden in onDataChanged once the first snapshot has arrived, whether or not it contains
        // rows.
        progressBar = findViewById(R.id.npro);

        mPeopleRV = findViewById(R.id.myRecycleView);
        // Marks live at Result/<class>/<resultKey>/resultDetails/<studentId>. orderByKey makes the
        // row order, and so the displayed index and the bar x values, follow the child key order.
        Query personsQuery = resultDatabaseRef.child(className).child(getIntent().getStringExtra("resultKey")).child("resultDetails").child(getIntent().getStringExtra("studentId")).orderByKey();
        mPeopleRV.hasFixedSize();
        // With nested scrolling off, the list does not take part in nested scrolling with an
        // enclosing scrolling parent.
        mPeopleRV.setNestedScrollingEnabled(false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mPeopleRV.setLayoutManager(mLayoutManager);
        // Each child under the query is converted into a ResultSubject; the adapter keeps its own
        // snapshot list in query order.
        FirebaseRecyclerOptions personsOptions = new FirebaseRecyclerOptions.Builder<ResultSubject>().setQuery(personsQuery, ResultSubject.class).build();

        mPeopleRVAdapter = new FirebaseRecyclerAdapter<ResultSubject, NotificationViewHolder>(personsOptions) {
            @Override
            @NonNull
            public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
                View mView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.layout_result_subject_item, viewGroup, false);

                return new ViewResultActivity.NotificationViewHolder(mView);
            }

            @Override
            protected void onBindViewHolder(@NonNull NotificationViewHolder holder, final int position, @NonNull ResultSubject model) {
                // Adapter positions start at 0, so the first row shows "1".
                holder.setIndex(String.valueOf(position + 1));
                holder.setSubject(model.getSubjectName());
                holder.setMaxMarks(String.valueOf(model.getMaxMarks()));
                // Max marks count for every subject, absent and not applicable included. For
                // example, 40 of 50 plus an absent 50 gives 40 of 100, shown as 40.00%.
                totalMaxMarks = totalMaxMarks + model.getMaxMarks();
                txtTotalMaxMarks.setText("" + totalMaxMarks);
                // A value below -1 means the subject does not apply. It still goes into the PDF
                // rows but stays out of the obtained total and the charts.
                if (model.getObtMarks() < -1) {
                    holder.setObtMarks("N/A");
                    resultSubjects.add(model);
                    printResult.setResultSubjectsList(resultSubjects);
                } else if (model.getObtMarks() == -1) {
                    holder.setObtMarks("A");
                    resultSubjects.add(model);
                    printResult.setResultSubjectsList(resultSubjects);
                } else {
                    // Only real marks, 0 and above, count toward the obtained total and get chart
                    // entries.
                    totalObtMarks = totalObtMarks + model.getObtMarks();
                    txtTotalObtMarks.setText("" + totalObtMarks);
                    holder.setObtMarks(String.valueOf(model.getObtMarks()));
                    obtMarksPieList.add(new PieEntry(model.getObtMarks(), model.getSubjectName()));
                    obtMarksBarList.add(new BarEntry(position, model.getObtMarks()));

                    resultSubjects.add(model);
                    printResult.setResultSubjectsList(resultSubjects);
                }
                // For 135 obtained out of 150, 13500.0 / 150 gives 90.0, shown as "90.00%". With
                // both totals at 0 the result is NaN, the check fails and the text stays as it
                // was, as it does for any value of 1% or less.
                double avr = totalObtMarks * 100.0;
                avr = avr / totalMaxMarks;
                if (avr > 1) {
                    txtPercentMarks.setText(String.format(Locale.ENGLISH, "%.2f", avr) + "%");

                }

                subjectsList.add(model.getSubjectName());

                // The pie data is rebuilt from the whole list on every bind, so the chart is
                // complete after the last row binds.
                dataSet = new PieDataSet(obtMarksPieList, "Obtained Marks");
                PieData data = new PieData(dataSet);
                pieChart.setData(data);
                pieChart.getDescription().setText(resultTitle);
                // There are ten colours, and the chart library picks them by entry index modulo
                // the array length, so an eleventh subject reuses the first colour.
                int[] colorArr = {
                        ColorTemplate.rgb("#2ecc71"),
                        ColorTemplate.rgb("#f1c40f"),
                        ColorTemplate.rgb("#e74c3c"),
                        ColorTemplate.rgb("#3498db"),
                        ColorTemplate.rgb("#f06292"),
                        ColorTemplate.rgb("#ab47bc"),
                        ColorTemplate.rgb("#304ffe"),
                        ColorTemplate.rgb("#006064"),
                        ColorTemplate.rgb("#795548"),
                        ColorTemplate.rgb("#90a4ae"),

                };
                dataSet.setColors(colorArr);


                // The two-second animation restarts on every bind, so a list of several rows
                // replays it once per row.
                pieChart.animateXY(2000, 2000);

                //BarChart
                BarDataSet barDataSet = new BarDataSet(obtMarksBarList, "Obtained Marks");
                BarData barData = new BarData(barDataSet);
                barDataSet.setColors(colorArr);
                barDataSet.setDrawValues(true);
                barChart.setData(barData);
                barChart.setDrawValueAboveBar(true);
                barChart.setDrawGridBackground(true);
                // invalidate redraws with the new data, and animateY then replays the bars growing
                // over two seconds.
                barChart.invalidate();
                barChart.animateY(2000);
                barChart.setFitBars(true);
                barChart.getDescription().setEnabled(false);
                XAxis xAxis = barChart.getXAxis();
                // The formatter keeps a reference to subjectsList rather than a copy, so names
                // added by later binds appear as labels without a new formatter.
                xAxis.setValueFormatter(new MyXAxisValueFormatter(subjectsList));
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);


            }

            @Override
            public void onDataChanged() {
                super.onDataChanged();
                // The sums, chart entries and PDF rows start again and every row binds once more,
                // so a row bound again after a change in the node is not counted twice.
                totalObtMarks = 0;
                totalMaxMarks = 0;
                obtMarksPieList.clear();
                obtMarksBarList.clear();
                resultSubjects.clear();
                subjectsList.clear();
                notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                TextView txtNoList = findViewById(R.id.txtNoData);

                // When the node has no children, the "no data" text replaces the list. The total
                // views keep whatever they last showed.
                if (getItemCount() < 1) {
                    txtNoList.setVisibility(View.VISIBLE);

                } else {
                    txtNoList.setVisibility(View.GONE);

                }


            }


        };
        mPeopleRV.setAdapter(mPeopleRVAdapter);
        mPeopleRV.invalidate();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resetting here as well covers a return from another activity: startListening loads the
        // data again and the rows bind again, so the sums start from zero. subjectsList is cleared
        // only in onDataChanged.
        totalObtMarks = 0;
        totalMaxMarks = 0;
        obtMarksPieList.clear();
        obtMarksBarList.clear();
        resultSubjects.clear();
        mPeopleRVAdapter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        // While stopped, the adapter gets no database updates. onStart attaches it again and
        // reloads the rows.
        mPeopleRVAdapter.stopListening();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this removal the long-lived student listener would keep calling findViewById on
        // this destroyed activity whenever the record changed.
        studentsRef.removeEventListener(studentListener);
    }

    /**
     * The file is named <appPath><rollNo>_<name>_<title>_Result.pdf from the extra and the two
     * static fields. Printing the same student and title twice writes to the same path.
     */
    public void printResult(View view) {

        if (AnalyticsApplication.isAdminAccess) {
            String filePath = FileUtils.getAppPath(getApplicationContext()) + schoolRollNo + "_" + studentName + "_" + resultTitle + "_Result" + ".pdf";
            printResult(filePath, printResult);
        }
    }

    /**
     * Opens the editor with the same extras that the edit menu item sends. Any other role gets no
     * response to the click.
     */
    public void editResult(View view) {
        if (AnalyticsApplication.isAdminAccess || AnalyticsApplication.isTeacherAccess) {
            startActivity(new Intent(ViewResultActivity.this, AddResultActivity.class)
                    .putExtra("resultTitle", resultTitle)
                    .putExtra("class", className)
                    .putExtra("studentName", studentName)
                    .putExtra("resultKey", getIntent().getStringExtra("resultKey"))
                    .putExtra("studentId", getIntent().getStringExtra("studentId")));
        }
    }

    /**
     * Each setter looks up its TextView again on every call instead of caching it.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        View mView;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        public void setIndex(String index) {
            TextView post_text = mView.findViewById(R.id.txtIndex);
            post_text.setText(index);
        }

        public void setMaxMarks(String maxMarks) {
            TextView post_text = mView.findViewById(R.id.txtMaxMarks);
            post_text.setText(maxMarks);
        }

        public void setSubject(String subject) {
            TextView post_text = mView.findViewById(R.id.txtSubject);
            post_text.setText(subject);
        }

        public void setObtMarks(String obtMarks) {
            TextView post_text = mView.findViewById(R.id.txtObtMarks);
            post_text.setText(obtMarks);
        }
    }

    /**
     * The key comes from mPeopleRVAdapter at the given position, not from the mAdapter argument,
     * and is removed under mRef. removeValue is asynchronous, so the notify calls run before the
     * database confirms the delete.
     */
    public void openDeleteDialog(final int position, final FirebaseRecyclerAdapter mAdapter, final DatabaseReference mRef) {
        new AlertDialog.Builder(ViewResultActivity.this).setTitle("Confirm Delete").setCancelable(true).setMessage("Are you sure you want to Delete ?").setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String key = mPeopleRVAdapter.getRef(position).getKey();
                DatabaseReference personRef = mRef.child(key);
                personRef.removeValue();
                mAdapter.notifyDataSetChanged();
                mAdapter.notifyItemChanged(position);
                mAdapter.notifyItemRangeChanged(position, mAdapter.getItemCount());
                mAdapter.notifyItemRemoved(position);
            }
        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only admins and teachers get the edit and refresh items. Returning true still shows the
        // menu, which is empty for other users.
        if (AnalyticsApplication.isAdminAccess || AnalyticsApplication.isTeacherAccess) {
            getMenuInflater().inflate(R.menu.menu_view_result, menu);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit_result) {
            if (AnalyticsApplication.isAdminAccess || AnalyticsApplication.isTeacherAccess) {
                startActivity(new Intent(ViewResultActivity.this, AddResultActivity.class)
                        .putExtra("resultTitle", resultTitle)
                        .putExtra("class", className)
                        .putExtra("studentName", studentName)
                        .putExtra("resultKey", getIntent().getStringExtra("resultKey"))
                        .putExtra("studentId", getIntent().getStringExtra("studentId")));
            }
            // Returns true whether or not the role check let the editor open, so the selection
            // counts as handled.
            return true;
        } else if (id == R.id.action_refresh) {
            if (AnalyticsApplication.isAdminAccess || AnalyticsApplication.isTeacherAccess) {
                // recreate runs onDestroy and then onCreate, so the student listener is detached
                // and attached again, and onStart resets the totals before the reload.
                recreate();
            }
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns a bar x value into the subject name at that index. The cast truncates, e.g. 2.0 gives
     * index 2, and an index outside the list makes ArrayList.get throw IndexOutOfBoundsException.
     */
    public class MyXAxisValueFormatter implements IAxisValueFormatter {
        private ArrayList<String> mValues;

        public MyXAxisValueFormatter(ArrayList<String> values) {
            this.mValues = values;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return mValues.get((int) value);
        }
    }


    @SuppressLint("NewApi")
    public void printResult(String dest, PrintResult mResult) {

        final ProgressDialog mProgressDialog = new ProgressDialog(ViewResultActivity.this);
        mProgressDialog.setMessage("Generating PDF file please wait...");
        mProgressDialog.show();

        DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss a", Locale.ENGLISH);
        Date date = Calendar.getInstance().getTime();
        String resultDate = dateFormat.format(date);
        File file = new File(dest);
        if (file.exists()) {
            file.delete();
        }
        Document document = new Document();
        try {
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(dest));
            // Page size and margins set after open take effect from the next page, and the default
            // page size is already A4. The page event is registered before any page ends, so every
            // page gets the footer.
            document.open();

            HeaderFooterPageEvent event = new HeaderFooterPageEvent();
            writer.setPageEvent(event);
            document.setPageSize(PageSize.A4);
            document.setMargins(0f, 0f, 10f, 10f);
            document.addCreationDate();
            document.addAuthor("KPS_School_APP");
            document.addCreator("KPS_School_APP");

            BaseColor colorAccent = new BaseColor(0, 153, 204, 255);

            // The fonts are read from the application's assets path and embedded. A missing font
            // file raises an exception that ends in one of the toasts below.
            BaseFont brandonMedium = BaseFont.createFont("assets/Fonts/brandon_medium.otf", "UTF-8", BaseFont.EMBEDDED);
            BaseFont helvetica = BaseFont.createFont("assets/Fonts/Helvetica.ttf", "UTF-8", BaseFont.EMBEDDED);
            BaseFont brandonBold = BaseFont.createFont("assets/Fonts/brandon_bold.otf", "UTF-8", BaseFont.EMBEDDED);

            Font titleFont = new Font(brandonMedium, 42, Font.BOLD, BaseColor.BLACK);

            Font subTitleFont = new Font(brandonMedium, 30, Font.BOLD, BaseColor.BLACK);
            Font largeFont = new Font(brandonMedium, 28, Font.NORMAL, BaseColor.BLACK);
            Font urlFont = new Font(brandonMedium, 18, Font.NORMAL, colorAccent);
            Font detailsFont = new Font(brandonMedium, 24, Font.NORMAL, BaseColor.BLACK);


            addNewItem(document, "RESULT", Element.ALIGN_LEFT, titleFont);
            Bitmap bitmap = null;
            // iText's Image works from encoded bytes, not an Android Bitmap, so the logo is
            // decoded from assets and re-encoded as PNG. The PNG quality value is ignored.
            bitmap = BitmapFactory.decodeStream(getAssets().open("school_logo.png"));

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image image = Image.getInstance(stream.toByteArray());
            // PDF coordinates start at the bottom-left. On an A4 page of 595 by 842 points, x 450
            // and y 720 put the logo near the top-right, scaled to fit inside 100 by 100 points.
            image.setAbsolutePosition(450, 720);
            image.scaleToFit(100, 100);

            addLineSpace(document);
            addNewItem(document, "Greenfield Academy", Element.ALIGN_RIGHT, new Font(Font.FontFamily.HELVETICA, 30, Font.BOLD, BaseColor.BLACK));
            addNewItem(document, "(Sample Town)", Element.ALIGN_RIGHT, new Font(Font.FontFamily.HELVETICA, 20, Font.BOLD, BaseColor.BLACK));
            // Because of the absolute position, the logo's place on the page does not depend on
            // where it is added in the sequence.
            document.add(image);

            addLineSeprator(document);
            PdfPCell cell;
            // Cells fill left to right, two per row, giving the rows name and title, class and
            // description, and roll number and date.
            PdfPTable headTable = new PdfPTable(2);
            headTable.setWidthPercentage(100);
            cell = createBorderlessCell(mResult.getName(), 1, Font.BOLD, 24, Element.ALIGN_LEFT);
            headTable.addCell(cell);

            cell = createBorderlessCell(mResult.getResultTitle(), 1, Font.BOLD, 20, Element.ALIGN_RIGHT);
            headTable.addCell(cell);

            cell = createBorderlessCell("Class: " + mResult.getClassName(), 1, Font.NORMAL, 20, Element.ALIGN_LEFT);
            headTable.addCell(cell);

            cell = createBorderlessCell(mResult.getResultDesc(), 1, Font.NORMAL, 18, Element.ALIGN_RIGHT);
            headTable.addCell(cell);

            cell = createBorderlessCell("Roll No.: " + mResult.getRollNo(), 1, Font.NORMAL, 20, Element.ALIGN_LEFT);
            headTable.addCell(cell);

            cell = createBorderlessCell("Result Date: " + mResult.getResultDate(), 1, Font.NORMAL, 20, Element.ALIGN_RIGHT);
            headTable.addCell(cell);
            document.add(headTable);
            addLineSpace(document);
            addNewItem(document, "Result Details", Element.ALIGN_CENTER, new Font(brandonMedium, 24, Font.NORMAL, BaseColor.BLACK));
            addLineSpace(document);


            // The four relative widths add up to 100, so #, Subject, Obt. Marks and Max. Marks
            // take 8%, 42%, 25% and 25% of the full page width.
            PdfPTable table = new PdfPTable(new float[]{8, 42, 25, 25});
            table.setWidthPercentage(100);
            table.setTotalWidth(100);
            table.addCell(createCell("#", 1, FontFactory.getFont(FontFactory.HELVETICA_BOLD), new BaseColor(ColorTemplate.rgb("#dadada"))));
            table.addCell(createCell("Subject", 1, FontFactory.getFont(FontFactory.HELVETICA_BOLD), new BaseColor(ColorTemplate.rgb("#dadada"))));
            table.addCell(createCell("Obt. Marks", 1, FontFactory.getFont(FontFactory.HELVETICA_BOLD), new BaseColor(ColorTemplate.rgb("#dadada"))));
            table.addCell(createCell("Max. Marks", 1, FontFactory.getFont(FontFactory.HELVETICA_BOLD), new BaseColor(ColorTemplate.rgb("#dadada"))));

            // When there are no subject rows, the marks table, including its heading row, is left
            // out of the document.
            if (mResult.getResultSubjectsList().size() > 0) {
                int totalObt = 0;
                int totalMax = 0;
                for (int i = 0; i < mResult.getResultSubjectsList().size(); i++) {
                    ResultSubject resultSubject = mResult.getResultSubjectsList().get(i);
                    addResultSubject(table, i, resultSubject.getSubjectName(), resultSubject.getObtMarks(), resultSubject.getMaxMarks(), detailsFont, detailsFont);
                    // The totals are worked out again from the subject list instead of being read
                    // from the static screen totals. Max marks include absent and not-applicable
                    // subjects, the same as on screen.
                    totalMax = totalMax + resultSubject.getMaxMarks();
                    // absent and not-applicable marks are stored as negative values
                    if (resultSubject.getObtMarks() >= 0) {
                        totalObt = totalObt + resultSubject.getObtMarks();
                    }
                }
                // A colspan of 2 makes "Total:" cover the # and Subject columns, so the two sums
                // sit under Obt. Marks and Max. Marks.
                table.addCell(createCell("Total: ", 2, FontFactory.getFont(FontFactory.HELVETICA_BOLD), BaseColor.WHITE));
                table.addCell(createCell(String.valueOf(totalObt), 1, FontFactory.getFont(FontFactory.HELVETICA_BOLD), BaseColor.WHITE));
                table.addCell(createCell(String.valueOf(totalMax), 1, FontFactory.getFont(FontFactory.HELVETICA_BOLD), BaseColor.WHITE));
                table.addCell(createCell("Percentage: ", 2, FontFactory.getFont(FontFactory.HELVETICA_BOLD), BaseColor.WHITE));

                // This is the same calculation as on screen: 135 of 150 gives "90.00%" in a cell
                // spanning the last two columns. It is skipped when the value is 1% or less.
                double avr = totalObt * 100.0;
                avr = avr / totalMax;
                if (avr > 1) {
                    table.addCell(createCell(String.format(Locale.ENGLISH, "%.2f", avr) + "%", 2, FontFactory.getFont(FontFactory.HELVETICA_BOLD), BaseColor.WHITE));

                }
                document.add(table);

            }

            addLineSpace(document);
            addLineSpace(document);
            addLineSpace(document);
            // Closing flushes the document and the writer to the file, and it must happen before
            // FileUtils.openFile hands the file on.
            document.close();
            mProgressDialog.dismiss();

            Toast.makeText(getApplicationContext(), "Result PDF Created Successfully", Toast.LENGTH_SHORT).show();
            FileUtils.openFile(getApplicationContext(), new File(dest));

        } catch (DocumentException e) {
            e.printStackTrace();
            Toast.makeText(this, "Document Exception Unable to print.. Please try again later", Toast.LENGTH_SHORT).show();

        } catch (FileNotFoundException e) {
            Toast.makeText(this, "File Not Found Exception Unable to print.. Please try again later", Toast.LENGTH_SHORT).show();

            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Unable to print.. Please try again later", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Used for the marks table header and the total rows. Cells are centred both ways, and colspan
     * lets one cell cover several columns.
     */
    private PdfPCell createCell(String content, int colspan, Font font, BaseColor backgroundColor) {
        PdfPCell cell = new PdfPCell(new Paragraph(content, font));
        cell.setBackgroundColor(backgroundColor);

        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setColspan(colspan);
        return cell;
    }

    /**
     * Uses built-in Helvetica at the given size and style with no border, so the header table
     * reads as plain text in two columns.
     */
    private PdfPCell createBorderlessCell(String content, int colspan, int fontStyle, float fontSize, int horizontalAlign) {
        PdfPCell cell = new PdfPCell(new Paragraph(content, new Font(Font.FontFamily.HELVETICA, fontSize, fontStyle, BaseColor.BLACK)));
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setHorizontalAlignment(horizontalAlign);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setColspan(colspan);
        return cell;
    }

    /**
     * Adds the four cells of one row in column order, with index 0 shown as "1". The codes match
     * the screen, except that -1 is written as "Absent" here instead of "A". These cells use
     * iText's default font.
     */
    private void addResultSubject(PdfPTable table, int index, String subject, int obtMarks, int MaxMarks, Font font1, Font font2) throws DocumentException {
        PdfPCell cell;

        cell = new PdfPCell(new Paragraph(String.valueOf(index + 1)));
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);

        table.addCell(cell);

        cell = new PdfPCell(new Paragraph(subject));
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        table.addCell(cell);

        if (obtMarks < -1) {
            cell = new PdfPCell(new Paragraph("N/A"));
        } else if (obtMarks == -1) {
            cell = new PdfPCell(new Paragraph("Absent"));
        } else {
            cell = new PdfPCell(new Paragraph(String.valueOf(obtMarks)));
        }

        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        table.addCell(cell);

        cell = new PdfPCell(new Paragraph(String.valueOf(MaxMarks)));
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        table.addCell(cell);

    }

    private void addNewItemWithLeftAndRight(Document document, String textLeft, String textRight, Font textLeftFont, Font textRightFont) throws DocumentException {


        Chunk chunkLeft = new Chunk(textLeft, textLeftFont);
        Chunk chunkRight = new Chunk(textRight, textRightFont);
        Paragraph paragraph = new Paragraph(chunkLeft);
        // The VerticalPositionMark chunk pushes the right-hand text to the right margin on the
        // same line as the left-hand text.
        paragraph.add(new Chunk(new VerticalPositionMark()));
        paragraph.add(chunkRight);
        document.add(paragraph);


    }

    /**
     * Draws a translucent grey rule (alpha 68 of 255) with a blank line above and below it.
     */
    private void addLineSeprator(Document document) throws DocumentException {
        LineSeparator lineSeparator = new LineSeparator();

        lineSeparator.setLineColor(new BaseColor(0, 0, 0, 68));
        addLineSpace(document);
        document.add(new Chunk(lineSeparator));
        addLineSpace(document);
    }

    /**
     * A paragraph holding one space is used to produce a blank line of vertical space.
     */
    private void addLineSpace(Document document) throws DocumentException {
        document.add(new Paragraph(" "));
    }

    private void addNewItem(Document document, String text, int align, Font font) throws DocumentException {

        Chunk chunk = new Chunk(text, font);

        Paragraph paragraph = new Paragraph(chunk);
        paragraph.setAlignment(align);
        document.add(paragraph);
    }

    /**
     * onEndPage runs as each page is finished and draws the footer logo and the credit line
     * straight onto the page, outside the normal document flow.
     */
    public class HeaderFooterPageEvent extends PdfPageEventHelper {
        @Override
        public void onStartPage(PdfWriter writer, Document document) {

        }

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            try {

                // The footer logo is read and decoded again for every page; a failure only drops
                // the logo from that page.
                InputStream inputStream = getAssets().open("brand_logo.png");
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                BitmapFactory.decodeStream(inputStream).compress(Bitmap.CompressFormat.PNG, 100, stream);

                Image image = Image.getInstance(stream.toByteArray());
                image.setAlignment(Element.ALIGN_RIGHT);
                image.setAbsolutePosition(30, 30);
                image.scalePercent(60.5f, 60.5f);
                PdfContentByte canvas = writer.getDirectContent();
                // The true argument embeds the image inline in the page content.
                canvas.addImage(image, true);

            } catch (IOException | DocumentException e) {
                // the page is written without the footer logo
            }
            DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss a", Locale.ENGLISH);
            Date date = Calendar.getInstance().getTime();
            String resultDate = dateFormat.format(date);
            // The phrase is centred on x 180 at y 20, below the logo at y 30, with no rotation.
            ColumnText.showTextAligned(writer.getDirectContent(),
                    Element.ALIGN_CENTER, new Phrase("Powered by Acme Works (www.acmeworks.example)"),
                    180,
                    20, 0);
        }
    }

    /**
     * Passes the PDF path and message to a SendMail task and starts it.
     */
    private void sendResultMail(String filePath, String printingMessage) {
        SendMail sm = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sm = new SendMail(getApplicationContext(), "mail@gmail.com", "Result Print PDF", filePath, printingMessage);
        }

        sm.execute();
    }

    /**
     * "MMM dd, yyy" gives a three-letter English month, a two-digit day and the full year, in the
     * device's default time zone.
     */
    public String parseDate(long time) {
        return new SimpleDateFormat("MMM dd, yyy", Locale.ENGLISH).format(new Date(time));
    }
}
