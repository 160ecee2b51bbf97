/*
 * Shows the homework entries stored in a Firebase Realtime Database for one class and one day, and
 * lets privileged users add, edit, delete and clear entries and push notifications about them. The
 * class comes from the launching intent or, for users shown the selection layout, from two
 * spinners joined into one code; the date starts at today and moves by the Before/Next buttons or
 * a date picker. Every change of class or date goes through loadData, which replaces the
 * FirebaseRecyclerAdapter bound to Home_Work/<class>/<date>. Notifications go out in chained
 * reads: matching students, then each parent's token under FCM_Tokens, then one Retrofit call per
 * token. Several fields are static, so class and date values are shared by all instances and
 * outlive any single one.
 */
package com.selmelor;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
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

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Common.Common;
import com.selmelor.Config.Config;
import com.selmelor.Model.HomeWorkModel;
import com.selmelor.NotificationModel.FCMResponse;
import com.selmelor.NotificationModel.NotificationWithDataMessage;
import com.selmelor.NotificationModel.Token;
import com.selmelor.Remote.IFCMNotificationWithDataService;

import io.paperdb.Paper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Between onStart and onStop the current list adapter listens for database changes, and onDestroy
 * detaches the root listener that onCreate adds.
 */
public class HomeWorkActivity extends AboutActivity {
    private FloatingActionButton fab;
    private RecyclerView mPeopleRV;
    private DatabaseReference homeworkRef;
    private ProgressBar progressBar;
    /**
     * Adapter for the class and date now shown; loadData replaces it, and the lifecycle hooks and
     * row menus always reach the current one through this field.
     */
    private FirebaseRecyclerAdapter<HomeWorkModel, NotificationViewHolder> mPeopleRVAdapter;
    /**
     * Held so onDestroy can remove exactly the listener that onCreate registered.
     */
    private ValueEventListener rootListener;
    /**
     * Static, so values survive into later instances. classData and sectionData hold the spinner
     * choices, null while a spinner is on position 0; sectionData stores the short letter after
     * mapping. finalClass is read by click handlers, the date picker and the clear-all action when
     * they run, not when they are created.
     */
    private static String sectionData, classData, finalClass;
    private static final String screenTitle = "Home Work ";
    /**
     * Both are "yyyy-MM-dd" strings. changeDate is the day being browsed and the base for the day
     * buttons; todayDate decides whether the Next button is shown and is the date used when adding
     * or clearing entries.
     */
    public static String todayDate, changeDate;
    private String showingDate;
    TextView textHomeWorkDate;
    Spinner spinnerSelectClass, spinnerSelectSection;
    Button btnBefore, btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_work);
        // Paper must be initialised before the fab handler reads "current_user" from Paper.book().
        Paper.init(this);

        //Get extras
        if (getIntent().getStringExtra("class") != null) {
            // Overwritten only when the extra is present; otherwise finalClass keeps whatever
            // value an earlier instance or spinner left in the static field.
            finalClass = getIntent().getStringExtra("class");
        }
        setTitle(screenTitle + finalClass);
        //Getting UI References
        fab = findViewById(R.id.fab);

        //FAB Work
        try {
            // Admins short-circuit past the equals calls. For anyone else a null finalClass makes
            // equals throw, so the catch shows the toast and the selection layout stays hidden.
            if (AnalyticsApplication.isAdminAccess || finalClass.equals("PRIMARY") || finalClass.equals("SUB-ADMIN")) {
                fab.show();
                LinearLayout selectionLayout = findViewById(R.id.layoutClassSelection);
                selectionLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Try Again..!", Toast.LENGTH_SHORT).show();
        }
        // Teachers get the add button but not the class selection layout, so they work only with
        // the class passed in the intent.
        if (AnalyticsApplication.isTeacherAccess) {
            fab.show();
        }
        Calendar calendar = Calendar.getInstance();
        // Locale.ENGLISH keeps digits and separators fixed whatever the device locale, so the
        // string matches the date keys built by loadData and the date picker.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        todayDate = dateFormat.format(calendar.getTime());
        // All three start equal, so the Next button begins hidden and browsing starts from today.
        changeDate = showingDate = todayDate;

        //Buttons Changing Date
        btnBefore = findViewById(R.id.btnBefore);
        btnBefore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Calendar.add rolls over month and year boundaries, so stepping back from the
                    // first of a month gives the last day of the month before.
                    changeDate = getNewDate(changeDate, -1);
                    loadData(finalClass, changeDate);
                    // The Next button is hidden once browsing returns to today, so the buttons
                    // alone never move past today; picking a date in the dialog does not update
                    // this button.
                    if (changeDate.equals(todayDate)) {
                        btnNext.setVisibility(View.GONE);
                    } else {
                        btnNext.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // btnNext is assigned after btnBefore's listener is installed; that listener reads it only
        // on a click, by which time it is set.
        btnNext = findViewById(R.id.btnNext);
        // changeDate was just set to todayDate, so in onCreate this branch always hides the
        // button.
        if (changeDate.equals(todayDate)) {
            btnNext.setVisibility(View.GONE);
        } else {
            btnNext.setVisibility(View.VISIBLE);
        }
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A plain string comparison is enough here because both values share the same
                    // zero-padded format.
                    changeDate = getNewDate(changeDate, 1);
                    loadData(finalClass, changeDate);
                    if (changeDate.equals(todayDate)) {
                        btnNext.setVisibility(View.GONE);
                    } else {
                        btnNext.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        DatabaseReference db = FirebaseDatabase.getInstance().getReference("KPS_School_APP");
        // The fab gets its click action only after the root node is reported to exist. Until the
        // first callback a tap does nothing, and each later change to the root reinstalls the same
        // listener, until onDestroy removes this one.
        rootListener = db.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Admin users must have chosen both spinners. Other users need
                            // finalClass to be exactly three characters: a three-character code
                            // opens the editor, a longer one shows the toast.
                            if (Paper.book().read("current_user").equals("admin")) {
                                if (classData != null && sectionData != null) {
                                    // todayDate rather than changeDate is passed, so a new entry
                                    // is always for today whatever day is on screen.
                                    startActivity(new Intent(HomeWorkActivity.this, AddHomeWorkActivity.class).putExtra("class", finalClass).putExtra("date", todayDate));
                                } else {
                                    Toast.makeText(HomeWorkActivity.this, "Class is empty or incorrect", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (finalClass == null || finalClass.length() != 3) {
                                    Toast.makeText(HomeWorkActivity.this, "Class is empty or incorrect", Toast.LENGTH_SHORT).show();

                                } else {
                                    // Same as the admin branch: the editor receives today's date
                                    // and the current class.
                                    startActivity(new Intent(HomeWorkActivity.this, AddHomeWorkActivity.class).putExtra("date", todayDate).putExtra("class", finalClass));
                                }
                            }
                        }
                    });

                }
            }

            // Errors are ignored, so if the first read fails the fab keeps no click action.
            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
        //Spinner Work
        TextView selectedClass = findViewById(R.id.selectedClass);
        //Class Spinner
        ArrayAdapter<String> classAdapter = new ArrayAdapter<>(HomeWorkActivity.this, R.layout.spinner_item, Config.classesArray);
        classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectClass = findViewById(R.id.spinnerSelectClass);
        spinnerSelectClass.setAdapter(classAdapter);
        spinnerSelectClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 counts as no choice: classData is cleared, but finalClass, the title
                // and the list stay as they were.
                if (spinnerSelectClass.getSelectedItemPosition() == 0) {
                    classData = null;
                } else {
                    classData = spinnerSelectClass.getSelectedItem().toString();
                    spinnerSelectClass.setSelection(position);
                    if (sectionData != null) {
                        // The display names are reduced to one letter; any other section text is
                        // used unchanged in the class code.
                        if (sectionData.equals("Lotus")) {
                            sectionData = "L";
                        } else if (sectionData.equals("Rose")) {
                            sectionData = "R";
                        }
                    }
                    // The class code is the class text followed by the section letter, so "Lotus"
                    // becomes the suffix "L".
                    finalClass = classData + sectionData;
                    selectedClass.setText("Class: " + finalClass);
                    // The list reloads for todayDate, while changeDate, which the day buttons step
                    // from, is left as it was.
                    loadData(finalClass, todayDate);
                    setTitle(screenTitle + finalClass);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                spinnerSelectClass.setPrompt("Field Can't Empty");
            }
        });
        //Section Spinner
        ArrayAdapter<String> sectionAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, Config.sectionArray);
        sectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectSection = findViewById(R.id.spinnerSelectSection);
        spinnerSelectSection.setAdapter(sectionAdapter);
        spinnerSelectSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Mirrors the class spinner: position 0 clears sectionData and leaves everything
                // else unchanged.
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
                    // Both spinners rebuild finalClass from the current pair of values, so once
                    // both are set the order in which they were picked makes no difference.
                    finalClass = classData + sectionData;
                    selectedClass.setText("Class: " + finalClass);
                    loadData(finalClass, todayDate);
                    setTitle(screenTitle + finalClass);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                spinnerSelectSection.setPrompt("Field Can't Empty");
            }
        });

        //Check Internet Connectivity
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo gprs = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Check for network connections
        // The toast appears only when neither Wi-Fi nor mobile data is connected; one the device
        // lacks counts as not connected.
        if (!((wifi != null && wifi.isConnected()) | (gprs != null && gprs.isConnected()))) {
            Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
        }
        textHomeWorkDate = findViewById(R.id.textHomeWorkDate);
        textHomeWorkDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker needs a class because loadData builds the database path from it.
                if (finalClass != null) {
                    showDatePicker(finalClass, textHomeWorkDate, changeDate);
                } else {
                    // With no class, the same empty state that onCreate shows is shown instead of
                    // the picker.
                    ProgressBar progressBar = findViewById(R.id.npro);
                    progressBar.setVisibility(View.GONE);
                    TextView textNoData = findViewById(R.id.txtNoData);
                    textNoData.setVisibility(View.VISIBLE);
                    Toast.makeText(HomeWorkActivity.this, "Class not found Try Again..", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //RecyclerView Work
        homeworkRef = AnalyticsApplication.HOMEWORK_DATABASE.getReference("KPS_School_APP").child("Session_Data").child("Home_Work");
        // keepSynced keeps the local cache of the whole Home_Work subtree up to date even while no
        // adapter listens, so switching dates can show cached data at once.
        homeworkRef.keepSynced(true);

        mPeopleRV = findViewById(R.id.myRecycleView);
        progressBar = findViewById(R.id.npro);
        mPeopleRV.hasFixedSize();
        mPeopleRV.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());

        mPeopleRV.setLayoutManager(layoutManager);
        // This call has to come last in onCreate because loadData uses homeworkRef,
        // textHomeWorkDate, mPeopleRV and progressBar, all assigned above.
        if (finalClass != null) {
            loadData(finalClass, todayDate);
        } else {
            ProgressBar progressBar = findViewById(R.id.npro);
            progressBar.setVisibility(View.GONE);
            TextView textNoData = findViewById(R.id.txtNoData);
            textNoData.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Class not found Try Again..", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a date picker that starts on selectedDate, or on today when it is "N/A", and on
     * confirmation reloads the list for the chosen day and makes that day the base for the day
     * buttons.
     */
    private void showDatePicker(String finalClass, TextView textDate, String selectedDate) {
        int myYear;
        int myMonth;
        int myDay;
        if (selectedDate.equals("N/A")) {
            Calendar calendar = Calendar.getInstance();
            myYear = calendar.get(Calendar.YEAR);
            myMonth = calendar.get(Calendar.MONTH);
            myDay = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            // Expects "yyyy-MM-dd"; a string with fewer than three parts or non-numeric parts
            // throws here before the dialog opens.
            String[] myDArr = selectedDate.split("-");
            myYear = Integer.parseInt(myDArr[0]);
            // DatePickerDialog counts months from 0, so a stored month of 07 becomes 6.
            myMonth = Integer.parseInt(myDArr[1]) - 1;
            myDay = Integer.parseInt(myDArr[2]);
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                String monthStr = "";
                // Converts back to 1-based and pads to two digits so the string matches the stored
                // keys: month 2 and day 5 become "02" and "05".
                month = month + 1;
                String dateStr = "";
                if (month < 10) {
                    monthStr = "0" + month;
                } else monthStr = "" + month;
                if (day < 10) {
                    dateStr = "0" + day;
                } else dateStr = "" + day;
                String newDate = year + "-" + monthStr + "-" + dateStr;
                // This raw text is short-lived, because loadData immediately replaces it with
                // "Date: " and the dd-MM-yyyy form.
                textDate.setText(newDate);

                loadData(finalClass, newDate);
                // Updated after loading, so the next Before/Next click steps from the picked day
                // instead of the previously browsed one.
                changeDate = newDate;
                showingDate = changeDate;
            }
        }, myYear, myMonth, myDay);
        datePickerDialog.setTitle("Select Date");
        datePickerDialog.show();
    }

    /**
     * Builds a new FirebaseRecyclerAdapter for one class and date and attaches it, after stopping
     * the one it replaces. onStart and onStop act only on the adapter stored in mPeopleRVAdapter,
     * which is always the most recent one.
     */
    private void loadData(final String finalClass, String date) {
        if (mPeopleRVAdapter != null) {
            mPeopleRVAdapter.stopListening();
        }
        // Keys use yyyy-MM-dd but the label shows dd-MM-yyyy, converted through
        // getNewFormattedDate.
        textHomeWorkDate.setText("Date: " + getNewFormattedDate(date));
        // Each homework entry is a child of Home_Work/<class>/<date>, and orderByKey lists them in
        // key order.
        DatabaseReference databaseReference = homeworkRef.child(finalClass).child(date);
        Query query = databaseReference.orderByKey();

        FirebaseRecyclerOptions<HomeWorkModel> options = new FirebaseRecyclerOptions.Builder<HomeWorkModel>()
                .setQuery(query, HomeWorkModel.class).build();
        // The anonymous adapter captures finalClass and date from this call, so its row menus keep
        // acting on the class and date it was built for.
        mPeopleRVAdapter = new FirebaseRecyclerAdapter<HomeWorkModel, NotificationViewHolder>(options) {

            @Override
            protected void onBindViewHolder(@NonNull final NotificationViewHolder holder, final int position, @NonNull final HomeWorkModel model) {
                // The badge shows the subject's first character in upper case; an empty subject
                // makes charAt(0) throw during binding.
                String indexDrawable = String.valueOf(model.getSubject().charAt(0)).toUpperCase();
                holder.setIndexDrawable(indexDrawable);
                holder.setHomeWork(model.getHomeWork());
                holder.setSubject(model.getSubject());
                // The listener is reinstalled on every bind, so a recycled row always refers to
                // its current holder and model.
                holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (AnalyticsApplication.isAdminAccess || AnalyticsApplication.isTeacherAccess) {
                            PopupMenu popup = new PopupMenu(HomeWorkActivity.this
                                    , holder.mView);
                            //inflating menu from xml resource
                            popup.inflate(R.menu.timetable_options_menu);
                            //adding click listener
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // A row removed while its menu was open has no position any more: nothing is done.
                                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return true;
                                    switch (item.getItemId()) {
                                        case R.id.action_delete:
                                            // The row's position now, not the one captured when
                                            // it was bound: rows above it may have gone since.
                                            openDeleteDialog(holder.getAdapterPosition(), mPeopleRVAdapter, databaseReference);
                                            return true;
                                        case R.id.action_edit:
                                            Intent i = new Intent(HomeWorkActivity.this, AddHomeWorkActivity.class);
                                            // The entry's database key is passed so the editor can
                                            // address that entry; the "" prefix turns the key into
                                            // a String extra.
                                            i.putExtra("key", "" + mPeopleRVAdapter.getRef(holder.getAdapterPosition()).getKey());
                                            i.putExtra("subject", model.getSubject());
                                            i.putExtra("homeWork", model.getHomeWork());
                                            // The date of the list being viewed is passed, unlike
                                            // the fab, which always passes todayDate.
                                            i.putExtra("date", date);
                                            i.putExtra("class", finalClass);
                                            startActivity(i);
                                            return true;
                                        case R.id.action_send_notification:
                                            String notificationTitle = "Home Work for class " + finalClass;
                                            // The title uses the class captured by loadData, while
                                            // the recipients come from the static finalClass; they
                                            // agree unless the class changed after the list was
                                            // built.
                                            openNotificationDialog(HomeWorkActivity.finalClass, notificationTitle, "Check home work now", "Home_Work");
                                            return true;
                                        default:
                                            return false;
                                    }

                                }
                            });
                            //displaying the popup
                            popup.show();
                        }

                        // Returning true consumes the long click for every user, including those
                        // who get no menu.
                        return true;
                    }
                });
            }

            @NonNull
            @Override
            public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // attachToRoot is false because RecyclerView attaches the row view itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_home_work_item, parent, false);
                return new NotificationViewHolder(view);
            }

            // Runs after each batch of database updates: the progress bar is hidden and the
            // no-data text is shown only when the list is empty.
            @Override
            public void onDataChanged() {
                super.onDataChanged();
                progressBar.setVisibility(View.GONE);
                TextView textNoData = findViewById(R.id.txtNoData);
                if (getItemCount() < 1) {
                    textNoData.setVisibility(View.VISIBLE);
                } else {
                    textNoData.setVisibility(View.GONE);
                }

            }
        };

        // The new adapter is attached before startListening, so the first results from the query
        // fill the list already on screen.
        mPeopleRV.setAdapter(mPeopleRVAdapter);
        mPeopleRV.invalidate();
        mPeopleRVAdapter.startListening();
        mPeopleRVAdapter.notifyDataSetChanged();
    }

    /**
     * Static nested class, so a holder keeps no reference to the activity; each setter looks its
     * child view up in the row again on every call.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        View mView;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        public void setIndexDrawable(String indexDrawable) {
            ImageView imageView = mView.findViewById(R.id.txtIndex);
            // A random colour is chosen at each bind, so the same row can change colour when it is
            // scrolled off and back.
            int color = ColorGenerator.MATERIAL.getRandomColor();
            TextDrawable myDrawable = TextDrawable.builder().buildRound(indexDrawable, color);
            imageView.setImageDrawable(myDrawable);
        }

        public void setSubject(String subject) {
            TextView txtSubject = mView.findViewById(R.id.txtSubject);
            txtSubject.setText(subject);
        }

        public void setHomeWork(String homeWork) {
            TextView txtHomeWork = mView.findViewById(R.id.txtHomeWork);
            txtHomeWork.setText(homeWork);
        }
    }

    /**
     * Shows a non-cancelable dialog with editable title and description fields, filled with the
     * given defaults; Send passes the edited, trimmed text with Class and action to
     * sendNotificationToClass.
     */
    private void openNotificationDialog(final String Class, final String title, final String desc, final String action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //Initialize EditText
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(30, 20, 30, 20);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.setMargins(0, 0, 0, 30);

        //Title
        final EditText editTitle = new EditText(this);
        editTitle.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        editTitle.setMaxLines(1);
        editTitle.setPadding(20, 20, 20, 20);
        editTitle.setLayoutParams(lParams);
        editTitle.setHint("Enter Title");
        editTitle.setText(title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            editTitle.setBackground(getDrawable(R.drawable.edit_bg_black));

        //Desc
        final EditText editDesc = new EditText(this);
        editDesc.setMaxLines(2);
        editDesc.setPadding(20, 20, 20, 20);
        editDesc.setHint("Enter Desc");
        editDesc.setText(desc);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            editDesc.setBackground(getDrawable(R.drawable.edit_bg_black));

        //Add to Layout
        layout.addView(editTitle);
        layout.addView(editDesc);
        //Alter Dialog with Edit Views
        builder.setMessage("Enter Notification title and description then click on Send");
        builder.setTitle("Send Notification");
        builder.setCancelable(false);
        builder.setView(editTitle);
        builder.setView(editDesc);
        // The builder keeps one custom view, the last one set, which is the layout that holds both
        // fields.
        builder.setView(layout);

        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String title = editTitle.getText().toString().trim();
                String content = editDesc.getText().toString().trim();
                sendNotificationToClass(Class, title, content, action);

                // The toast appears as soon as the student lookup has started, before any
                // notification is actually sent.
                Toast.makeText(HomeWorkActivity.this, "Notification Sent", Toast.LENGTH_LONG).show();

            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Looks up every student whose combineClass equals Class and sends to each parent listed under
     * that student, with the title prefixed by the student's name: for a student named N the title
     * becomes "N's " plus the given title.
     */
    private void sendNotificationToClass(String Class, String title, String content, String action) {
        Query studentsRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info").orderByChild("combineClass").equalTo(Class);
        studentsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    if (dataSnapshot != null && dataSnapshot.exists()) {
                        for (DataSnapshot mdataSnapshot : dataSnapshot.getChildren()) {
                            String studentNameStr = mdataSnapshot.child("name").getValue(String.class);
                            // Students without a parents child receive nothing; an error for one
                            // student's parents is caught so the loop continues with the next
                            // student.
                            if (mdataSnapshot.child("parents").exists()) {
                                try {

                                    String parentName = studentNameStr + "'s ";
                                    for (DataSnapshot mPSnapshot : mdataSnapshot.child("parents").getChildren()) {
                                        // Each parent child's key is used as the user id under
                                        // which a token is looked up.
                                        sendNotificationViaUID(mPSnapshot.getKey(), parentName + title, content, Class, action);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads the FCM_Tokens entry whose key equals uid; because keys are unique, orderByKey with
     * equalTo matches at most one child.
     */
    private void sendNotificationViaUID(String uid, String title, String body, String studentClass, String action) {
        final IFCMNotificationWithDataService mnotificationWithDataService = Common.getNotificationWithDataService();
        DatabaseReference tokens = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("FCM_Tokens");
        Query data = tokens.orderByKey().equalTo(uid);
        // A single read, so a later change to that token entry does not send again.
        data.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot postdataSnapShot : dataSnapshot.getChildren()) {
                        Token userToken = postdataSnapShot.getValue(Token.class);
                        // The notification part carries title, body and sound; the data part
                        // repeats them and adds action and class for the receiving app.
                        Map<String, String> content = new HashMap<>();
                        content.put("title", title);
                        content.put("body", body);
                        content.put("sound", "default");

                        Map<String, String> data = new HashMap<>();
                        data.put("title", title);
                        data.put("body", body);
                        data.put("action", action);
                        data.put("class", studentClass);
                        data.put("sound", "default");

                        NotificationWithDataMessage notificationWithDataMessage = null;
                        if (userToken != null) {
                            notificationWithDataMessage = new NotificationWithDataMessage(userToken.getToken(), content, data);
                        }
                        Log.i("ERROR", "token recieved");
                        // One HTTP call per token entry; the response is ignored and only
                        // transport failures are logged.
                        mnotificationWithDataService.sendNotification(notificationWithDataMessage)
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
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


    }

    //Inflating options menu
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        //Add Items Work
        if (AnalyticsApplication.isAdminAccess || AnalyticsApplication.isTeacherAccess) {
            getMenuInflater().inflate(R.menu.menu_notice_board, menu);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mPeopleRVAdapter != null) {
            mPeopleRVAdapter.startListening();
        }

    }

    @Override
    public void onStop() {
        // Stops the current adapter so no database updates reach the list while the activity is
        // not visible.
        super.onStop();
        if (mPeopleRVAdapter != null) {
            mPeopleRVAdapter.stopListening();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A new reference to the same root path is enough to remove the listener, because Firebase
        // matches the listener object and the location.
        FirebaseDatabase.getInstance().getReference("KPS_School_APP").removeEventListener(rootListener);
    }

    /**
     * Asks for confirmation and then removes the entry at position from databaseReference; the key
     * is read from mPeopleRVAdapter at confirmation time. A failure such as a position no longer
     * in range is caught and the list is redrawn.
     */
    public void openDeleteDialog(final int position, final FirebaseRecyclerAdapter mFirebaseAdapter, final DatabaseReference databaseReference) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setTitle("Confirm Delete")
                .setCancelable(true)
                .setMessage("Are you sure you want to Delete ?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        try {
                            String firebasekey = mPeopleRVAdapter.getRef(position).getKey();
                            // Removing the value from the database is what makes the row
                            // disappear, because the listening adapter receives that removal.
                            databaseReference.child(firebasekey).removeValue();
                            mFirebaseAdapter.notifyDataSetChanged();
                            mFirebaseAdapter.notifyItemChanged(position);
                            mFirebaseAdapter.notifyItemRangeChanged(position, mFirebaseAdapter.getItemCount());
                            mFirebaseAdapter.notifyItemRemoved(position);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mFirebaseAdapter.notifyDataSetChanged();
                        }
                    }
                }).setNegativeButton("CANCEL",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        alertDialog.create().show();

    }

    /**
     * Parses currentDate as yyyy-MM-dd, moves it by changeValue days and formats it back. If
     * parsing fails the calendar stays on now, so the result is today moved by changeValue.
     */
    public String getNewDate(String currentDate, int changeValue) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(simpleDateFormat.parse(currentDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        calendar.add(Calendar.DATE, changeValue);
        SimpleDateFormat simpleDateFormatNew = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return simpleDateFormatNew.format(new Date(calendar.getTimeInMillis()));
    }

    /**
     * Reformats a yyyy-MM-dd date as dd-MM-yyyy for display; an unparsable date shows today's date
     * instead.
     */
    public String getNewFormattedDate(String currentDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(simpleDateFormat.parse(currentDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat simpleDateFormatNew = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        return simpleDateFormatNew.format(new Date(calendar.getTimeInMillis()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_clear_all) {
            AlertDialog.Builder alertDialog;
            //Add Items Work
            if (AnalyticsApplication.isAdminAccess || AnalyticsApplication.isTeacherAccess) {
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle("Confirm Clear All")
                        .setCancelable(false)
                        .setMessage("Are you sure you want to delete all without backup?")
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                try {
                                    // Removes every entry under today's date for the current
                                    // class, whatever day is on screen.
                                    homeworkRef.child(finalClass).child(todayDate).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Toast.makeText(HomeWorkActivity.this, "Deleted All", Toast.LENGTH_SHORT).show();
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Toast.makeText(HomeWorkActivity.this, "Unable to delete.. Try Again later", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(HomeWorkActivity.this, "Error.. Try Again later\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.create().show();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // finishAfterTransition plays the reverse of any activity transition before finishing,
        // replacing the default back handling.
        ActivityCompat.finishAfterTransition(this);
    }


}
