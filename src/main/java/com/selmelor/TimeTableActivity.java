/*
 * Shows the time table of one class, read live from the Firebase Realtime Database under
 * KPS_School_APP/Session_Data/Time_Table/<class>, and lets users with admin or teacher access edit
 * it. The class comes from the launching intent's "class" extra or from two spinners whose values
 * are joined into a static class string. Every change of class reloads the list through loadData,
 * which swaps in a new FirebaseRecyclerAdapter. Long-pressing a row offers edit, delete or notify;
 * notify finds the class's students, then their parent uids, then each uid's stored FCM token, and
 * posts one message per token. The static fields outlive the activity, so a later launch without a
 * class extra reuses the last class chosen.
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
import com.selmelor.Model.TimeTableModel;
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

public class TimeTableActivity extends AboutActivity{

    private FloatingActionButton fab;

    /**
     * Prefix of every title set here; the trailing space separates it from the class, e.g. "Time
     * Table " + "10L" gives "Time Table 10L".
     */
    private static final String screenTitle = "Time Table ";
    Spinner spinnerSelectClass, spinnerSelectSection;
    /**
     * Static, so these survive the activity and are shared by every instance in the process.
     * classData and sectionData hold the spinner choices, with the section shortened to one letter
     * for Lotus and Rose. finalClass is their join, which is also the database key of the class's
     * time table.
     */
    private static String classData, sectionData, finalClass;
    /**
     * Kept so onDestroy can detach the listener that onCreate adds to the root node.
     */
    private ValueEventListener rootListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_table);

        // Paper must be initialised before the fab handler reads "current_user" from its book.
        Paper.init(this);
        // A class passed by the caller replaces the static value. Without the extra, the class
        // left by the last use of this screen stays, or null on first use.
        if (getIntent().getStringExtra("class") != null) {
            finalClass = getIntent().getStringExtra("class");
        }
        // With no class yet, string concatenation gives the title "Time Table null".
        setTitle(screenTitle + finalClass);

        fab = findViewById(R.id.fab);
        // When no class is known and admin access is off, finalClass.equals throws. The catch
        // turns that into a retry toast and skips showing the fab and spinners.
        try {
            // Only admins, or the PRIMARY and SUB-ADMIN class values, get the class spinners.
            if (AnalyticsApplication.isAdminAccess || finalClass.equals("PRIMARY") || finalClass.equals("SUB-ADMIN")) {
                fab.show();
                findViewById(R.id.layoutClassSelection).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Try Again..!", Toast.LENGTH_SHORT).show();
        }

        // Teachers get the fab but not the class spinners, so they work on the class they arrived
        // with.
        if (AnalyticsApplication.isTeacherAccess) {
            fab.show();
        }

        // The fab's click handler is attached only once the root node is reported to exist, and it
        // is reattached on each later change under that node. Until the first callback this code
        // gives the fab no handler.
        rootListener = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            fab.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Admins must have picked both a class and a section in the
                                    // spinners. Other users need a class string of exactly three
                                    // characters, for example a two-character class plus one
                                    // section letter. In both cases AddTimeTableActivity receives
                                    // the static finalClass.
                                    if (Paper.book().read("current_user").equals("admin")) {
                                        if (classData != null && sectionData != null) {
                                            startActivity(new Intent(TimeTableActivity.this, AddTimeTableActivity.class)
                                                    .putExtra("class", finalClass));
                                        } else {
                                            Toast.makeText(TimeTableActivity.this, "Class is empty or incorrect", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        if (finalClass != null && finalClass.length() == 3) {
                                            startActivity(new Intent(TimeTableActivity.this, AddTimeTableActivity.class)
                                                    .putExtra("class", finalClass));
                                        } else {
                                            Toast.makeText(TimeTableActivity.this, "Class is empty or incorrect", Toast.LENGTH_SHORT).show();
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


        final TextView selectedClass = findViewById(R.id.selectedClass);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, Config.classesArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectClass = findViewById(R.id.spinnerSelectClass);
        spinnerSelectClass.setAdapter(adapter);

        spinnerSelectClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinners report their first selection once laid out, so index 0 clears the value
                // on first display as well as when the user picks that entry again. Nothing is
                // reloaded in that case.
                if (spinnerSelectClass.getSelectedItemPosition() == 0) {
                    classData = null;
                } else {
                    classData = spinnerSelectClass.getSelectedItem().toString();
                    spinnerSelectClass.setSelection(position);

                    // Maps full section names to the single letters used in class keys. The
                    // section listener has usually done this already, and any other value is kept
                    // unchanged.
                    if (sectionData != null) {
                        if (sectionData.equals("Lotus")) {
                            sectionData = "L";
                        } else if (sectionData.equals("Rose")) {
                            sectionData = "R";
                        }
                    }

                    // If no section is chosen yet, the join contains the text "null", e.g. class
                    // "5" gives "5null", and that path is loaded.
                    finalClass = classData + sectionData;
                    selectedClass.setText("Class: "+finalClass);
                    loadData(finalClass);
                    setTitle(screenTitle+finalClass);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                spinnerSelectClass.setPrompt("Field Can't Empty");
            }
        });

        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
                R.layout.spinner_item, Config.sectionArray);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectSection = findViewById(R.id.spinnerSelectSection);
        spinnerSelectSection.setAdapter(adapter1);

        spinnerSelectSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same handling as the class spinner: index 0 clears the section, and any other
                // choice shortens it and reloads with the joined class.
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

                    // With no class chosen, the result starts with "null", e.g. "nullL".
                    finalClass = classData + sectionData;
                    selectedClass.setText("Class: "+finalClass);
                    loadData(finalClass);
                    setTitle(screenTitle+finalClass);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                spinnerSelectSection.setPrompt("Field Can't Empty");
            }
        });

        // The check below only warns; loading still proceeds, and keepSynced further down keeps a
        // local copy of the root node.
        ConnectivityManager cm;
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // The non-short-circuit | evaluates both sides, which is harmless since neither has side
        // effects. Either network being connected counts as online.
        if (!((wifi != null && wifi.isConnected()) | (mobile != null && mobile.isConnected()))) {
            Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
        }

        mDatabase = FirebaseDatabase.getInstance().getReference("KPS_School_APP");
        // keepSynced(true) keeps the whole KPS_School_APP subtree cached and updated on the
        // device, not only the time table branch.
        mDatabase.keepSynced(true);
        mPeopleRV = findViewById(R.id.myRecycleView);
        mPeopleRV.hasFixedSize();
        mPeopleRV.setNestedScrollingEnabled(false);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mPeopleRV.setLayoutManager(mLayoutManager);
        // Without a class nothing is queried: the spinner is hidden and the empty message is shown
        // until a spinner choice calls loadData.
        if (finalClass != null) {
            loadData(finalClass);
        } else {
            findViewById(R.id.npro).setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
            Toast.makeText(this, "Class not found Try Again..", Toast.LENGTH_SHORT).show();
        }
    }

    private DatabaseReference mDatabase;
    private RecyclerView mPeopleRV;
    /**
     * Replaced on every loadData call; the lifecycle methods and the delete dialog use whichever
     * adapter is current.
     */
    private FirebaseRecyclerAdapter<TimeTableModel, NotificationViewHolder> mPeopleRVAdapter;

    /**
     * Called from onCreate and from each spinner choice. It stops the previous adapter first, so
     * the old class's query listener is detached before the new one is attached. It then binds the
     * rows of Session_Data/Time_Table/<className>.
     */
    public void loadData(String className) {
        if (mPeopleRVAdapter != null) {
            mPeopleRVAdapter.stopListening();
        }
        final DatabaseReference personsRef = mDatabase.child("Session_Data").child("Time_Table").child(className);
        // Rows appear in the order the database sorts their keys, not by their from time.
        Query query = personsRef.orderByKey();

        FirebaseRecyclerOptions<TimeTableModel> personsOptions = new FirebaseRecyclerOptions.Builder<TimeTableModel>()
                .setQuery(query, TimeTableModel.class)
                .build();

        mPeopleRVAdapter = new FirebaseRecyclerAdapter<TimeTableModel, NotificationViewHolder>(personsOptions) {
            @Override
            protected void onBindViewHolder(@NonNull final NotificationViewHolder holder, final int position, @NonNull final TimeTableModel model) {

                // The shown index is the adapter position plus one, so the first row by key reads
                // 1 and later numbers shift when rows are added or removed.
                holder.setIndex(String.valueOf(position + 1));
                holder.setFromTime(model.getFrom());
                holder.setToTime(model.getTo());
                holder.setSubject(model.getSubject());
                holder.setTeacher(model.getTeacher());

                // The long click returns true for every user, so it is consumed even when no menu
                // is offered.
                holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Only admin or teacher access opens the edit, delete and notify menu.
                        if (AnalyticsApplication.isAdminAccess || AnalyticsApplication.isTeacherAccess) {
                            PopupMenu popup = new PopupMenu(TimeTableActivity.this, holder.mView);
                            popup.inflate(R.menu.timetable_options_menu);
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // A row removed while its menu was open has no position any more: nothing is done.
                                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return true;
                                    switch (item.getItemId()) {
                                        case R.id.action_edit:
                                            Intent i = new Intent(TimeTableActivity.this, AddTimeTableActivity.class);
                                            // The position is read when the item is clicked rather
                                            // than taken from the bind, so it still matches this
                                            // row after earlier rows were removed.
                                            i.putExtra("key", "" + mPeopleRVAdapter.getRef(holder.getAdapterPosition()).getKey());
                                            i.putExtra("from", model.getFrom());
                                            i.putExtra("to", model.getTo());
                                            i.putExtra("subject", model.getSubject());
                                            i.putExtra("teacher", model.getTeacher());
                                            i.putExtra("class", className);
                                            startActivity(i);
                                            return true;
                                        case R.id.action_delete:
                                            // The current adapter position is passed; the dialog
                                            // reads the key again only when the user confirms.
                                            openDeleteDialog(holder.getAdapterPosition(), mPeopleRVAdapter, personsRef);
                                            return true;
                                        case R.id.action_send_notification:
                                            // The title uses the className this adapter was built
                                            // for, while the recipients are chosen by the static
                                            // finalClass. Both hold the same class, since every
                                            // change to finalClass here is followed by loadData
                                            // with it.
                                            String title = "Time table changed for class " + className;
                                            // For a row from "9:00" to "9:40" this reads "9:00 to
                                            // 9:40 period will be of subject ..." followed by the
                                            // subject and teacher.
                                            String desc = model.getFrom() + " to " + model.getTo() + " period will be of subject " + model.getSubject() + " and teacher name " + model.getTeacher();
                                            openNotificationDialog(finalClass, title, desc, "time_table");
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
            public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                // The row is inflated with its parent for layout params but not attached; the
                // RecyclerView attaches it itself.
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.layout_time_table_item, viewGroup, false);
                return new NotificationViewHolder(view);
            }

            @Override
            public void onDataChanged() {
                super.onDataChanged();
                ProgressBar pro = findViewById(R.id.npro);
                pro.setVisibility(View.GONE);

                TextView txtnoData = findViewById(R.id.txtNoData);
                if (getItemCount() < 1) {
                    txtnoData.setVisibility(View.VISIBLE);
                } else {
                    txtnoData.setVisibility(View.GONE);
                }
            }
        };

        mPeopleRV.setAdapter(mPeopleRVAdapter);
        mPeopleRV.invalidate();

        // Listening starts here so the new query runs at once; onStart starts it again when the
        // screen returns to the foreground.
        mPeopleRVAdapter.startListening();
        // after data change, notify to sync
        this.mPeopleRVAdapter.notifyDataSetChanged();
    }

    /**
     * The finalClass parameter shadows the static field. title and desc only prefill the editable
     * fields; whatever text is in them when Send is pressed is used, trimmed.
     */
    private void openNotificationDialog(final String finalClass, String title, String desc, final String action) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TimeTableActivity.this);
        final LinearLayout linearLayout = new LinearLayout(TimeTableActivity.this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(30, 20, 30, 20);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Only the title field gets these params, giving a 30-pixel gap below it.
        layoutParams.setMargins(0, 0, 0, 30);

        final EditText editTitle = new EditText(TimeTableActivity.this);
        editTitle.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        editTitle.setMaxLines(1);
        editTitle.setPadding(20, 20, 20, 20);
        editTitle.setLayoutParams(layoutParams);
        editTitle.setHint("Enter Title");
        editTitle.setText(title);
        // Context.getDrawable(int) exists from API 21, hence the check; older devices keep the
        // default background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editTitle.setBackground(getDrawable(R.drawable.edit_bg_black));
        }

        final EditText editDesc = new EditText(TimeTableActivity.this);
        editDesc.setMaxLines(2);
        editDesc.setPadding(20, 20, 20, 20);
        editDesc.setHint("Enter Desc");
        editDesc.setText(desc);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editDesc.setBackground(getDrawable(R.drawable.edit_bg_black));
        }

        linearLayout.addView(editTitle);
        linearLayout.addView(editDesc);
        alertDialogBuilder.setMessage("Enter Notification title and description then click on Send");
        alertDialogBuilder.setTitle("Send Notification");
        // Not cancelable, so only the two buttons close it.
        alertDialogBuilder.setCancelable(false);

        // Each setView replaces the previous one, so only the layout holding both fields ends up
        // in the dialog.
        alertDialogBuilder.setView(editTitle);
        alertDialogBuilder.setView(editDesc);
        alertDialogBuilder.setView(linearLayout);
        alertDialogBuilder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendNotificationToClass(finalClass, editTitle.getText().toString().trim(), editDesc.getText().toString().trim(), action);
                // The toast is shown as soon as the student lookup starts; it does not wait for,
                // or reflect, any send.
                Toast.makeText(TimeTableActivity.this, "Notification Sent", Toast.LENGTH_LONG).show();
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Finds every student whose combineClass equals the class, then sends to each uid stored as a
     * key under that student's parents node. The title is prefixed per student, e.g. a student
     * named X gives "X's Time table changed for class ...". A parent with two children in the
     * class gets one message per child.
     */
    private void sendNotificationToClass(final String finalClass, final String title, final String desc, final String action) {
        FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info")
                .orderByChild("combineClass").equalTo(finalClass)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        try {
                            if (dataSnapshot != null && dataSnapshot.exists()) {
                                for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                                    // If the name is missing, getValue returns null and the prefix
                                    // reads "null's".
                                    String studentName = childSnapshot.child("name").getValue(String.class);

                                    if (childSnapshot.child("parents").exists()) {
                                        // The inner catch lets one student's failure skip only
                                        // that student's parents; an exception outside it ends the
                                        // loop for all remaining students.
                                        try {
                                            for (DataSnapshot parentSnapshot : childSnapshot.child("parents").getChildren()) {
                                                sendNotificationViaUID(parentSnapshot.getKey(), studentName + "'s " + title, desc, finalClass, action);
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

                    // A cancelled query is ignored, so a failed lookup sends nothing and reports
                    // nothing.
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Looks up the token stored under FCM_Tokens/<uid>; keys are unique, so at most one child
     * matches. The notification payload carries title, body and sound, and the data payload
     * repeats them with action and class added.
     */
    private void sendNotificationViaUID(final String uid, final String title, final String body, final String finalClass, final String action) {
        final IFCMNotificationWithDataService mNotificationWithDataService = Common.getNotificationWithDataService();
        FirebaseDatabase.getInstance()
                .getReference("KPS_School_APP")
                .child("FCM_Tokens").orderByKey().equalTo(uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                Token remoteToken = snapshot.getValue(Token.class);

                                Map<String, String> content = new HashMap<>();
                                content.put("title", title);
                                content.put("body", body);
                                content.put("sound", "default");

                                Map<String, String> dataSend = new HashMap<>();
                                dataSend.put("title", title);
                                dataSend.put("body", body);
                                dataSend.put("action", action);
                                dataSend.put("class", finalClass);
                                dataSend.put("sound", "default");

                                NotificationWithDataMessage notificationWithDataMessage = null;

                                if (remoteToken != null) {
                                    notificationWithDataMessage = new NotificationWithDataMessage(
                                            remoteToken.getToken(),
                                            content,
                                            dataSend
                                    );
                                }

                                Log.i("ERROR", "token recieved");

                                // The send is asynchronous; the response is not checked, and only
                                // transport failures reach the log.
                                mNotificationWithDataService.sendNotification(notificationWithDataMessage)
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

    /**
     * Each setter looks its TextView up by id on every bind rather than caching it.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        /**
         * The row's root view, which also carries the long-click listener and anchors the popup
         * menu.
         */
        View mView;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            this.mView = itemView;
        }

        public void setIndex(String index) {
            TextView txtIndex = mView.findViewById(R.id.txtIndex);
            txtIndex.setText(index);
        }

        public void setFromTime(String time) {
            TextView txtTime = mView.findViewById(R.id.txtFromTime);
            txtTime.setText(time);
        }

        public void setToTime(String time) {
            TextView txtTime = mView.findViewById(R.id.txtToTime);
            txtTime.setText(time);
        }

        public void setSubject(String subject) {
            TextView txtSubject = mView.findViewById(R.id.txtSubject);
            txtSubject.setText(subject);
        }

        public void setTeacher(String teacher) {
            TextView txtTeacher = mView.findViewById(R.id.txtTeacher);
            txtTeacher.setText(teacher);
        }
    }

    /**
     * The adapter listens only while the screen is visible; before the first loadData there is no
     * adapter to start.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (mPeopleRVAdapter != null) {
            mPeopleRVAdapter.startListening();
        }
    }

    /**
     * Stopping here detaches the query listener, so no updates arrive for a hidden list.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mPeopleRVAdapter != null) {
            mPeopleRVAdapter.stopListening();
        }
    }

    /**
     * mDatabase points at the same KPS_School_APP path the root listener was added to, so the fab
     * handler stops being reattached after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDatabase.removeEventListener(rootListener);
    }

    /**
     * position is the adapter position at the time the menu was used. On confirm, the key is read
     * again from the current adapter and only that child under personsRef is removed. The list
     * itself updates when the adapter's query reports the removal; the notify calls only redraw
     * the current rows.
     */
    public void openDeleteDialog(final int position, final FirebaseRecyclerAdapter recyclerAdapter, final DatabaseReference personsRef) {

        androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(TimeTableActivity.this)
                .setTitle("Confirm Delete")
                .setCancelable(true)
                .setMessage("Are you sure you want to " + "Delete ?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Continue with delete operation
                        try {
                            String key_to_be_deleted = mPeopleRVAdapter.getRef(position).getKey();
                            personsRef.child(key_to_be_deleted)
                                    .removeValue();
                            recyclerAdapter.notifyDataSetChanged();
                            recyclerAdapter.notifyItemChanged(position);
                            recyclerAdapter.notifyItemRangeChanged(position, recyclerAdapter.getItemCount());
                            recyclerAdapter.notifyItemRemoved(position);
                        } catch (Exception e) {
                            e.printStackTrace();
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // True is returned for every user, but the menu gets its items only for admins and
        // teachers.
        if (AnalyticsApplication.isAdminAccess || AnalyticsApplication.isTeacherAccess) {
            getMenuInflater().inflate(R.menu.menu_notice_board, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Removes the whole Time_Table node of the static finalClass in one write after a
        // non-cancelable confirmation. Without admin or teacher access, the item is consumed and
        // nothing happens.
        if (id == R.id.action_clear_all) {
            if (AnalyticsApplication.isAdminAccess || AnalyticsApplication.isTeacherAccess) {
                //delete all
                new androidx.appcompat.app.AlertDialog.Builder(TimeTableActivity.this)
                        .setTitle("Confirm Clear All")
                        .setCancelable(false)
                        .setMessage("Are you sure you want to delete all without backup?")
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The success and failure toasts come from the asynchronous
                                    // write, while the catch covers errors thrown while building
                                    // it.
                                    FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                                            .child("Session_Data").child("Time_Table").child(finalClass)
                                            .removeValue()
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    Toast.makeText(TimeTableActivity.this, "Deleted All", Toast.LENGTH_SHORT).show();
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    Toast.makeText(TimeTableActivity.this, "Unable to delete.. Try Again later", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(TimeTableActivity.this, "Error.. Try Again later\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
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
     * Does not call super; finishAfterTransition plays the reverse activity transition where the
     * platform supports it and otherwise just finishes.
     */
    @Override
    public void onBackPressed() {
        //back with transition
        ActivityCompat.finishAfterTransition(this);
    }
}
