/*
 * Shows the exam date sheet rows stored under Session_Data/Date_Sheet/<class> in the
 * KPS_School_APP database and lets admin or teacher users add, edit, delete, clear and announce
 * them. The class comes from the "class" intent extra or from the two spinners, whose values are
 * joined into finalClass; each new value goes through loadData, which rebuilds the FirebaseUI
 * adapter. A long press on a row opens a popup whose notify item runs openNotificationDialog, then
 * sendNotificationToClass to find the class's students, then sendNotificationViaUID to look up
 * each parent's FCM token and post through the Retrofit service. finalClass, classData and
 * sectionData are static, so every instance in the process shares them and they outlive the
 * activity.
 */
package com.selmelor;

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
import com.selmelor.Model.DateSheet;
import com.selmelor.NotificationModel.FCMResponse;
import com.selmelor.NotificationModel.NotificationWithDataMessage;
import com.selmelor.NotificationModel.Token;
import com.selmelor.Remote.IFCMNotificationWithDataService;

import io.paperdb.Paper;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DateSheetActivity extends AboutActivity {

    /**
     * Prefix for the screen title; the trailing space separates it from the class appended at each
     * setTitle call.
     */
    private static final String screenTitle = "Date Sheet ";
    Spinner spinnerSelectSection, spinnerSelectClass;
    /**
     * Static, so when no "class" extra is given, finalClass keeps whatever an earlier instance
     * set, or null in a fresh process. classData and sectionData are null while their spinner sits
     * at position 0.
     */
    private static String finalClass, classData, sectionData;
    private DatabaseReference mDatabase;
    private FloatingActionButton fab;
    private ProgressBar progressBar;
    private RecyclerView mPeopleRV;
    private FirebaseRecyclerAdapter<DateSheet, NotificationViewHolder> mPeopleRVAdapter;
    /**
     * Kept so onDestroy can detach the same listener from the root reference.
     */
    private ValueEventListener rootListener;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_date_sheet);
        Paper.init(this);

        // The field is overwritten only when the extra is present; otherwise the shared static
        // value is used.
        if (getIntent().getStringExtra("class") != null) {
            finalClass = getIntent().getStringExtra("class");
        }

        // With finalClass null, string concatenation gives the title "Date Sheet null".
        setTitle(screenTitle + finalClass);

        fab = findViewById(R.id.fab);
        try {
            // Admin access short-circuits before finalClass is read. For other users a null
            // finalClass makes equals throw NullPointerException, which the catch turns into the
            // "Try Again" toast, leaving the fab and the class selector hidden.
            if (AnalyticsApplication.isAdminAccess || finalClass.equals("PRIMARY") || finalClass.equals("SUB-ADMIN")) {
                fab.show();
                findViewById(R.id.layoutClassSelection).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Try Again..!", Toast.LENGTH_SHORT).show();
        }

        // Teachers get the fab but not the class selection layout, so they work only on the class
        // that arrived with the intent or was already in the static field.
        if (AnalyticsApplication.isTeacherAccess) {
            fab.show();
        }

        // The fab gets its click handler only after the root node has been read and exists, so
        // taps before that do nothing. Every later change to the root sets the handler again,
        // until onDestroy removes the listener.
        rootListener = FirebaseDatabase.getInstance().getReference("KPS_School_APP").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {

                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // For the "admin" user the add screen opens only when both spinners
                            // have a real choice. Other users need a finalClass of exactly three
                            // characters, such as a two-character class joined to the one-letter
                            // section code.
                            if(Paper.book().read("current_user").equals("admin")){
                                if (classData != null && sectionData != null) {
                                    startActivity(new Intent(DateSheetActivity.this, AddDatesheetActivity.class).putExtra("class", finalClass));
                                } else {
                                    Toast.makeText(DateSheetActivity.this, "Class is empty or incorrect", Toast.LENGTH_SHORT).show();
                                }
                            }else {
                                if (finalClass != null && finalClass.length() == 3) {
                                    startActivity(new Intent(DateSheetActivity.this, AddDatesheetActivity.class).putExtra("class", finalClass));
                                } else {
                                    Toast.makeText(DateSheetActivity.this, "Class is empty or incorrect", Toast.LENGTH_SHORT).show();
                                }
                            }

                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        TextView selectedClass = findViewById(R.id.selectedClass);


        // Position 0 of Config.classesArray is treated as "nothing chosen" by the listener below.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, Config.classesArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectClass = findViewById(R.id.spinnerSelectClass);
        spinnerSelectClass.setAdapter(adapter);
        spinnerSelectClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // Going back to position 0 clears classData only; finalClass, the title and the
                // loaded list stay as they were.
                if (spinnerSelectClass.getSelectedItemPosition() == 0) {
                    classData = null;
                } else {
                    classData = spinnerSelectClass.getSelectedItem().toString();
                    spinnerSelectClass.setSelection(position);
                    // The section spinner stores "L" or "R" already, so this mapping only affects
                    // a raw "Lotus" or "Rose"; any other value is kept as it is.
                    if (sectionData != null) {
                        if (sectionData.equals("Lotus")) {
                            sectionData = "L";
                        } else if (sectionData.equals("Rose")) {
                            sectionData = "R";
                        }
                    }
                    // If no section is chosen yet, sectionData is null and concatenation appends
                    // the text "null". For example, class "X" then gives "Xnull", and that path is
                    // loaded until a section is picked.
                    finalClass = classData + sectionData;
                    selectedClass.setText("Class: " + finalClass);
                    loadData(finalClass);
                    setTitle(screenTitle + finalClass);

                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                spinnerSelectClass.setPrompt("Field Can't Empty");
            }
        });

        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this, R.layout.spinner_item, Config.sectionArray);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerSelectSection = findViewById(R.id.spinnerSelectSection);
        spinnerSelectSection.setAdapter(adapter1);
        spinnerSelectSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // Mirrors the class listener: position 0 clears sectionData without touching the
                // current list.
                if (spinnerSelectSection.getSelectedItemPosition() == 0) {
                    sectionData = null;
                } else {
                    // The mapped letter, not the spinner text, is kept in sectionData, so later
                    // class changes reuse "L" or "R" directly.
                    sectionData = spinnerSelectSection.getSelectedItem().toString();
                    spinnerSelectSection.setSelection(position);
                    if (sectionData != null) {
                        if (sectionData.equals("Lotus")) {
                            sectionData = "L";
                        } else if (sectionData.equals("Rose")) {
                            sectionData = "R";
                        }
                    }
                    // A section chosen before any class gives "null" followed by the letter, since
                    // classData is still null.
                    finalClass = classData + sectionData;
                    selectedClass.setText("Class: " + finalClass);
                    loadData(finalClass);
                    setTitle(screenTitle + finalClass);
                }

            }

            public void onNothingSelected(AdapterView<?> arg0) {
                spinnerSelectSection.setPrompt("Field Can't Empty");
            }

        });

        //check Network Connection
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // A network type absent on the device counts as not connected, so the toast shows only
        // when neither is connected.
        boolean isWifi = mWifi != null && mWifi.isConnected();
        boolean isMobile = mMobile != null && mMobile.isConnected();

        // The non-short-circuit | gives the same result as || here, because both booleans are
        // already computed.
        if (!(isWifi | isMobile)) {
            Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
        }

        // keepSynced(true) asks the Firebase client to keep the whole KPS_School_APP root cached
        // and up to date locally, so lists can be served from the cache when offline.
        mDatabase = FirebaseDatabase.getInstance().getReference("KPS_School_APP");
        mDatabase.keepSynced(true);
        mPeopleRV = findViewById(R.id.myRecycleView);
        progressBar = findViewById(R.id.npro);
        mPeopleRV.hasFixedSize();
        mPeopleRV.setNestedScrollingEnabled(false);
        LinearLayoutManager mLinearLayout = new LinearLayoutManager(getApplicationContext());

        mPeopleRV.setLayoutManager(mLinearLayout);

        // Loads at once when a class is known from the extra or the static field; otherwise the
        // spinner is hidden and the empty-state text shown.
        if (finalClass != null) {
            loadData(finalClass);
        } else {
            findViewById(R.id.npro).setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
            Toast.makeText(this, "Class not found Try Again..", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a fresh adapter for Session_Data/Date_Sheet/<class> on every call and replaces the
     * one on the RecyclerView, whose listening stops. Rows come in key order.
     */
    private void loadData(String finalClass) {
        if (mPeopleRVAdapter != null) {
            mPeopleRVAdapter.stopListening();
        }

        // The parameter shadows the static field of the same name, so this path and the titles
        // built inside the adapter use the value passed in.
        DatabaseReference personsRef = mDatabase.child("Session_Data").child("Date_Sheet").child(finalClass);

        Query personsQuery = personsRef.orderByKey();
        FirebaseRecyclerOptions<DateSheet> personsOptions = new FirebaseRecyclerOptions.Builder<DateSheet>()
                .setQuery(personsQuery, DateSheet.class)
                .build();

        mPeopleRVAdapter = new FirebaseRecyclerAdapter<DateSheet, DateSheetActivity.NotificationViewHolder>(personsOptions) {
            @Override
            protected void onBindViewHolder(@NonNull final NotificationViewHolder holder, final int position, @NonNull final DateSheet model) {

                // Display numbers are one-based: the first row bound shows "1".
                holder.setIndex(String.valueOf(position + 1));
                holder.setDate(model.getDate());
                holder.setTime(model.getTime());
                holder.setSubject(model.getSubject());

                holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        // The long press is consumed for every user, but only admin or teacher
                        // users get the popup.
                        if (AnalyticsApplication.isAdminAccess || AnalyticsApplication.isTeacherAccess) {
                            final PopupMenu popupMenuHelper = new PopupMenu(DateSheetActivity.this, holder.mView);
                            popupMenuHelper.inflate(R.menu.timetable_options_menu);
                            popupMenuHelper.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // A row removed while its menu was open has no position any more: nothing is done.
                                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return true;
                                    switch (item.getItemId()) {
                                        case R.id.action_send_notification: {

                                            // The title uses the class this adapter was built for,
                                            // while the target class below is the static field;
                                            // callers of loadData pass that same field, so the two
                                            // agree.
                                            String title = "Datesheet for class " + finalClass;
                                            // The start date is taken from the adapter's first row
                                            // in key order, whichever row was long-pressed.
                                            String body = "Exams will start from " + getItem(0).getDate();
                                            openNotificationDialog(DateSheetActivity.finalClass, title, body, "date_sheet");
                                            return true;
                                        }

                                        case R.id.action_edit: {
                                            Intent intent = new Intent(DateSheetActivity.this, AddDatesheetActivity.class);
                                            // The key is read at the holder's current adapter
                                            // position; the remaining extras come from the model
                                            // captured at bind time.
                                            intent.putExtra("key", "" + mPeopleRVAdapter.getRef(holder.getAdapterPosition()).getKey());
                                            intent.putExtra("date", model.getDate());
                                            intent.putExtra("time", model.getTime());
                                            intent.putExtra("subject", model.getSubject());
                                            intent.putExtra("class", finalClass);
                                            startActivity(intent);
                                            return true;
                                        }
                                        case R.id.action_delete: {
                                            // The row's position now, not the one captured when
                                            // it was bound: rows above it may have gone since.
                                            openDeleteDialog(holder.getAdapterPosition(), mPeopleRVAdapter, personsRef);
                                            return true;
                                        }
                                    }

                                    return false;
                                }
                            });
                            popupMenuHelper.show();
                        }

                        return true;
                    }
                });
            }

            @NonNull
            @Override
            public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Inflated against the parent for layout parameters but not attached; RecyclerView
                // attaches the view itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_date_sheet_item, parent, false);
                return new NotificationViewHolder(view);
            }

            @Override
            public void onDataChanged() {
                // Runs after each batch of changes from the query, including the first load, so
                // the progress bar disappears once data or an empty result arrives.
                super.onDataChanged();

                progressBar.setVisibility(View.GONE);
                TextView textView = findViewById(R.id.txtNoData);
                // An empty or missing class node leaves zero items, which shows the "no data"
                // text.
                if (getItemCount() < 1) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        };
        mPeopleRV.setAdapter(mPeopleRVAdapter);
        mPeopleRV.invalidate();
        // Listening begins here, so the list fills asynchronously; onStart and onStop pause and
        // resume this same adapter.
        mPeopleRVAdapter.startListening();
        mPeopleRVAdapter.notifyDataSetChanged();


    }

    /**
     * Builds a non-cancelable dialog with editable, prefilled title and description fields, and on
     * Send hands the trimmed texts to sendNotificationToClass with the given action tag.
     */
    private void openNotificationDialog(final String finalClass, String myTitle, String myDesc, final String action) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // These padding values and the margins below are raw pixels, not density-independent
        // units.
        layout.setPadding(30, 20, 30, 20);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.setMargins(0, 0, 0, 30);
        final EditText editTitle = new EditText(this);
        editTitle.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        editTitle.setMaxLines(1);
        editTitle.setPadding(20, 20, 20, 20);
        editTitle.setLayoutParams(params1);
        editTitle.setHint("Enter Title");
        editTitle.setText(myTitle);

        // setBackground with getDrawable(int) needs API 21, so older devices keep the default
        // field background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editTitle.setBackground(getDrawable(R.drawable.edit_bg_black));
        }

        final EditText editDesc = new EditText(this);
        editDesc.setMaxLines(2);
        editDesc.setPadding(20, 20, 20, 20);
        editDesc.setHint("Enter Desc");
        editDesc.setText(myDesc);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editDesc.setBackground(getDrawable(R.drawable.edit_bg_black));
        }
        layout.addView(editTitle);
        layout.addView(editDesc);

        alertDialog.setMessage("Enter Notification title and description then click on Send");
        alertDialog.setTitle("Send Notification");
        alertDialog.setCancelable(false);
        alertDialog.setView(editTitle);
        alertDialog.setView(editDesc);
        // AlertDialog.Builder keeps only the last setView, so the dialog shows the layout holding
        // both fields.
        alertDialog.setView(layout);

        alertDialog.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendNotificationToClass(finalClass, editTitle.getText().toString().trim(), editDesc.getText().toString().trim(), action);
                // The toast appears as soon as Send is tapped; the student lookup and the sends
                // that follow run asynchronously afterwards.
                Toast.makeText(DateSheetActivity.this, "Notification Sent", Toast.LENGTH_LONG).show();
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();

    }

    /**
     * Single read of Students_Info filtered on combineClass equal to the class. For each matching
     * student that has a "parents" child, every parent key gets one message whose title is
     * prefixed with the student's name, so "Datesheet for class 10L" becomes "<name>'s Datesheet
     * for class 10L". A student with no parents node sends nothing.
     */
    private void sendNotificationToClass(String finalClass, final String title, final String body, final String action) {

        FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Students_Info").orderByChild("combineClass").equalTo(finalClass)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        try {
                            if (dataSnapshot != null) {
                                if (dataSnapshot.exists()) {

                                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                        String studentName = snapshot.child("name").getValue(String.class);
                                        if (snapshot.child("parents").exists()) {
                                            // Caught per student, so an exception stops only that
                                            // student's remaining parents and the loop moves on to
                                            // the next student.
                                            try {
                                                String prefix = studentName + "'s ";
                                                for (DataSnapshot childSnapshot : snapshot.child("parents").getChildren()) {
                                                    sendNotificationViaUID(childSnapshot.getKey(), prefix + title, body, finalClass, action);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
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
     * uid is a parent key from Students_Info and is matched against the keys under FCM_Tokens, so
     * orderByKey().equalTo(uid) yields at most one child. Each match becomes a message with both a
     * notification part and a data part, and the data part also carries the action tag and the
     * class.
     */
    private void sendNotificationViaUID(final String uid, final String title, final String body, final String classData, final String action) {
        final IFCMNotificationWithDataService mNotificationWithDataService = Common.getNotificationWithDataService();
        // A single read, so a later change to this token entry does not send the message again.
        FirebaseDatabase.getInstance()
                .getReference("KPS_School_APP")
                .child("FCM_Tokens")
                .orderByKey().equalTo(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshotData : dataSnapshot.getChildren()) {
                        Token mToken = snapshotData.getValue(Token.class);
                        // The notification map holds what the system tray displays; the data map
                        // repeats title and body and adds action and class for the app to read.
                        Map<String, String> notification = new HashMap<>();
                        notification.put("title", title);
                        notification.put("body", body);
                        notification.put("sound", "default");

                        Map<String, String> data = new HashMap<>();
                        data.put("title", title);
                        data.put("body", body);
                        data.put("action", action);
                        data.put("class", classData);
                        data.put("sound", "default");

                        NotificationWithDataMessage message = null;
                        if (mToken != null) {
                            message = new NotificationWithDataMessage(mToken.getToken(), notification, data);
                        }
                        Log.i("ERROR", "token recieved");
                        // The send is asynchronous and the response body is ignored; only
                        // transport failures are logged.
                        mNotificationWithDataService.sendNotification(message).enqueue(new Callback<FCMResponse>() {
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

    @Override
    public void onStart() {
        super.onStart();
        // The adapter updates the list only between startListening and stopListening, so updates
        // follow the visible lifetime; before the first loadData there is no adapter to start.
        if (mPeopleRVAdapter != null) {
            mPeopleRVAdapter.startListening();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPeopleRVAdapter != null) {
            mPeopleRVAdapter.stopListening();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mDatabase points at the same KPS_School_APP path the root listener was added on, so this
        // detaches it and the fab handler is no longer reset.
        mDatabase.removeEventListener(rootListener);
    }

    /**
     * On Delete, removes the child of personsRef whose key is at the given position, then notifies
     * the adapter at once; the FirebaseUI query also updates the list when the removal is applied.
     * Cancel or tapping outside the dialog removes nothing.
     */
    public void openDeleteDialog(final int position, final FirebaseRecyclerAdapter adapter, final DatabaseReference personsRef) {
        new AlertDialog.Builder(this)
                .setTitle("Confirm Delete")
                .setCancelable(true)
                .setMessage("Are you sure you want to Delete ?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The key is read from the current mPeopleRVAdapter field, not the
                            // passed adapter, using the row's position when Delete was picked.
                            String key = mPeopleRVAdapter.getRef(position).getKey();
                            personsRef.child(key).removeValue();
                            adapter.notifyDataSetChanged();
                            adapter.notifyItemChanged(position);
                            adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                            adapter.notifyItemRemoved(position);
                        } catch (Exception e) {
                            e.printStackTrace();
                            adapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true with nothing inflated shows no options menu for users without admin or
        // teacher access.
        if (AnalyticsApplication.isAdminAccess || AnalyticsApplication.isTeacherAccess) {
            getMenuInflater().inflate(R.menu.menu_notice_board, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Clear All removes the whole node for the current static class with one removeValue;
        // success or failure is reported asynchronously by toast.
        if (item.getItemId() == R.id.action_clear_all) {

            // The access check is repeated here, so the delete runs only for admin or teacher
            // users even if this item is selected.
            if (AnalyticsApplication.isAdminAccess || AnalyticsApplication.isTeacherAccess) {

                new AlertDialog.Builder(this)
                        .setTitle("Confirm Clear All")
                        .setCancelable(false)
                        .setMessage("Are you sure you want to delete all without backup?")
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                try {
                                    FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                                            .child("Session_Data").child("Date_Sheet").child(finalClass)
                                            .removeValue()
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    Toast.makeText(DateSheetActivity.this, "Deleted All", Toast.LENGTH_SHORT).show();
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    Toast.makeText(DateSheetActivity.this, "Unable to delete.. Try Again later", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(DateSheetActivity.this, "Error.. Try Again later\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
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

            // The Clear All item is reported as handled even when the access check fails and no
            // dialog opens.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity with its exit transition instead of the default back handling.
        ActivityCompat.finishAfterTransition(this);
    }


    /**
     * Holds the inflated row view; each setter looks up its TextView in that view by id on every
     * bind.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        View mView;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        /**
         * Receives the one-based position text built in onBindViewHolder.
         */
        public void setIndex(String txt) {
            TextView txtIndex = mView.findViewById(R.id.txtIndex);
            txtIndex.setText(txt);

        }

        /**
         * Date, time and subject setters take the raw strings from the DateSheet model, so a null
         * field is passed straight to setText.
         */
        public void setDate(String txt) {
            TextView txtDate = mView.findViewById(R.id.txtDate);
            txtDate.setText(txt);

        }

        public void setSubject(String txt) {
            TextView txtSubject = mView.findViewById(R.id.txtSubject);
            txtSubject.setText(txt);

        }

        public void setTime(String txt) {
            TextView txtTime = mView.findViewById(R.id.txtTime);
            txtTime.setText(txt);

        }

    }


}
