/*
 * Shows one student's fee details in a pop-up window and lets staff correct the concession, past
 * due fee and bus stop, delete the student or switch their messaging permission. onCreate reads
 * the student id from the launching Intent and attaches live Realtime Database listeners: one on
 * the fee record, and one on the student node that in turn attaches a listener on all bus stops.
 * Those listeners fill the fields and set newSelectedBusStopId, the stop a save will write. Saving
 * runs validateData, then a transaction password dialog, then saveData. The shared editInfo field
 * always points at the input of the most recently built dialog.
 */
package com.selmelor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.selmelor.Model.BusStop;
import com.selmelor.Model.FeeStudent;
import com.selmelor.Model.Student;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Every database reference used after creation is set in onCreate, so the menu, dialog and save
 * methods depend on onCreate having run with a valid studentId.
 */
public class StudentFeeRecordActivity extends AppCompatActivity {

    TextView txtRollNo, txtName, txtClass, txtAddress;
    EditText txtPastDueFee;
    DatabaseReference studentsInfo_Ref, attendanceRef, studentFeeRecordRef;
    /**
     * Being static, the id is shared by every instance of this screen, so each onCreate overwrites
     * it for all of them; the initial value is replaced as soon as onCreate reads the Intent
     * extra.
     */
    private static String studentId = "not_available";
    /**
     * Copied from the last student snapshot that existed and read by the delete flow to remove the
     * stored photo; it stays null until the first student load.
     */
    private String imageUrl;
    private ProgressDialog progressDialog;
    EditText txtConcessionStatus, txtConcessionDescription, txtOtherCharges, txtBusFare;
    /**
     * The adapter built in onCreate wraps this same list object, so the bus stops listener
     * clearing and refilling it changes what the adapter holds.
     */
    ArrayList<BusStop> busStopArrayList = new ArrayList<>();
    AutoCompleteTextView txtBusStop;
    /**
     * The stop id stored on the student record, used to look up the stop's name and fare in the
     * bus stops snapshot.
     */
    private String busStopId;
    /**
     * Reassigned by each dialog builder, so a button handler reads whatever input belongs to the
     * dialog built last.
     */
    EditText editInfo;
    /**
     * The stop id that saveData writes. It is set from the student's stored stop when that stop
     * exists and from a pick in the suggestion list, and cleared by hand typing; while it is null,
     * validateData refuses to save.
     */
    private String newSelectedBusStopId;
    // The screen's live listeners, removed at onDestroy; the bus stops and messaging ones are
    // replaced when added again.
    private DatabaseReference studentRef, busStopsRef, feeRecordRef, messagingRef;
    private ValueEventListener studentListener, busStopsListener, feeRecordListener, messagingListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_fee_record);

        // The window is sized from the screen metrics; on a 1080 x 1920 screen it becomes 918 x
        // 1440 pixels (85% and 75%).
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;

        int height = dm.heightPixels;

        getWindow().setLayout((int) (width * .85), (int) (height * .75));

        // A policy built with no detect calls flags nothing, so installing it turns off any thread
        // checks set earlier for this thread.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().build();

        StrictMode.setThreadPolicy(threadPolicy);

        progressDialog = new ProgressDialog(this);

        txtPastDueFee = findViewById(R.id.txtPastDueFee);
        txtConcessionStatus = findViewById(R.id.txtConcessionStatus);
        txtConcessionDescription = findViewById(R.id.txtConcessionDescription);
        txtOtherCharges = findViewById(R.id.txtOtherCharges);
        txtBusStop = findViewById(R.id.txtBusStop);
        txtBusFare = findViewById(R.id.txtBusFare);
        txtAddress = findViewById(R.id.txtAddress);

        studentFeeRecordRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Fee_Management").child("Students_Fee_Record");
        // keepSynced keeps a local copy of all fee records updated even when no listener is
        // attached, so the fee listener can answer from cache.
        studentFeeRecordRef.keepSynced(true);

        // The extra must be present: the fee listener and the student listener below both build
        // child paths from this id.
        studentId = getIntent().getStringExtra("studentId");

        setStudentFeeRecord(studentId);

        attendanceRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Session_Data").child("Attendance");
        studentsInfo_Ref = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info");

        studentRef = studentsInfo_Ref.child(studentId);
        // Fires on every change to the student node; each time it re-reads the stop id and image
        // URL and rebuilds the bus stops listener, so the stop shown follows later edits to the
        // student.
        studentListener = studentRef.addValueEventListener(new ValueEventListener() {
            @Override
            @SuppressLint("CheckResult")
            public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        Student student = dataSnapshot.getValue(Student.class);
                        if (student != null) {
                            busStopId = student.getBusStopId();
                            imageUrl = student.getImageUrl();
                            // Removing the previous bus stops listener first keeps repeated
                            // student updates from stacking listeners that would each rewrite the
                            // list and fields.
                            if (busStopsListener != null) busStopsRef.removeEventListener(busStopsListener);
                            busStopsRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Bus_Schedule").child("Bus_Stops");
                            busStopsListener = busStopsRef.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    // Clearing before refilling makes each snapshot replace the
                                    // list. If the node is missing, the list stays empty and the
                                    // stop and fare fields keep their old text.
                                    busStopArrayList.clear();
                                    if (dataSnapshot.exists()) {
                                        for (DataSnapshot busStopSnapshot : dataSnapshot.getChildren()) {
                                            busStopArrayList.add(busStopSnapshot.getValue(BusStop.class));
                                        }

                                        // A student with no stop id, or with an id that has no
                                        // matching stop, shows N/A. newSelectedBusStopId is left
                                        // unchanged here, so a first load ends up with null and a
                                        // save is blocked until a stop is picked.
                                        if (busStopId == null || !dataSnapshot.child(busStopId).exists()) {
                                            txtBusStop.setText("N/A");
                                            txtBusFare.setText("N/A");
                                        } else {
                                            // Name and fare are read as Strings straight from the
                                            // child nodes of the matched stop.
                                            String stopName = dataSnapshot.child(busStopId).child("stopName").getValue(String.class);
                                            String stopFare = dataSnapshot.child(busStopId).child("busFare").getValue(String.class);
                                            // If txtBusStop has focus when this update arrives,
                                            // the text watcher below sees the setText on the next
                                            // line and resets this id to null again.
                                            newSelectedBusStopId = busStopId;
                                            txtBusStop.setText(stopName);
                                            txtBusFare.setText(stopFare);
                                        }
                                    }

                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


            @Override
            public void onCancelled(@NotNull DatabaseError databaseError) {

            }

        });


        // An ArrayAdapter filters and shows suggestions by each BusStop's toString text.
        ArrayAdapter<BusStop> busStopAdapter = new ArrayAdapter<>(StudentFeeRecordActivity.this, android.R.layout.simple_list_item_1, busStopArrayList);

        txtBusStop.setAdapter(busStopAdapter);

        txtBusStop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is taken from the popup's adapter rather than by indexing
                // busStopArrayList, because the position refers to the filtered suggestion list.
                BusStop selectedBusStop = (BusStop) parent.getAdapter().getItem(position);
                newSelectedBusStopId = selectedBusStop.getStopId();
                // A pick from the list is the only path besides the snapshot match that sets a
                // non-null stop id.
                txtBusFare.setText(selectedBusStop.getBusFare());
            }
        });

        txtBusStop.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        txtBusStop.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence str, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence c, int start, int before, int count) {
                // typing by hand invalidates the stop picked from the list
                if (txtBusStop.hasFocus()) {
                    newSelectedBusStopId = null;
                    txtBusFare.setText("N/A");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Fills the concession and past due fields from the student's fee record and refreshes them on
     * every change. When the whole record is missing, nothing is written to the fields.
     */
    private void setStudentFeeRecord(String studentId) {

        feeRecordRef = studentFeeRecordRef.child(studentId);
        feeRecordListener = feeRecordRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // With no Discount_Details child, defaults are shown instead. validateData
                    // passes description first and percent second to this constructor, so the
                    // fields read "0%" and "no_concession".
                    if (dataSnapshot.child("Discount_Details").exists()) {
                        FeeStudent feeStudent = dataSnapshot.child("Discount_Details").getValue(FeeStudent.class);
                        txtConcessionStatus.setText(feeStudent.getDiscountPercent() + "%");
                        txtConcessionDescription.setText(feeStudent.getDiscountDescription());
                    } else {
                        FeeStudent feeStudent = new FeeStudent("no_concession", "0", false);
                        txtConcessionStatus.setText(feeStudent.getDiscountPercent() + "%");
                        txtConcessionDescription.setText(feeStudent.getDiscountDescription());
                    }

                    // The past due amount comes from the UnPaid_Fee child under the key that
                    // FeeDetailsActivity.getPreviousSession returns, and is read as a String; a
                    // missing value shows "0".
                    if (dataSnapshot.child("Fee_Record_Details").child(FeeDetailsActivity.getPreviousSession()).child("UnPaid_Fee").exists()) {
                        String unPaidFee = dataSnapshot.child("Fee_Record_Details").child(FeeDetailsActivity.getPreviousSession()).child("UnPaid_Fee").getValue(String.class);
                        txtPastDueFee.setText(unPaidFee + "");
                    } else {
                        txtPastDueFee.setText("0");
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    public void showEditDialog(String message, final String title, boolean isNumbers) {
        message = message.replace("%", "").trim();
        message = message.replace("\u20b9", "").trim();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        LinearLayout layout = new LinearLayout(this);

        layout.setOrientation(LinearLayout.VERTICAL);

        layout.setPadding(30, 20, 30, 20);

        editInfo = new EditText(this);

        editInfo.setText(message);

        editInfo.setPadding(20, 20, 20, 20);

        if (isNumbers) {
            // Numeric mode takes digits only, at most 6 of them (up to "999999"); text mode allows
            // 50 characters.
            editInfo.setInputType(InputType.TYPE_CLASS_NUMBER);
            editInfo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        } else {
            editInfo.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
            editInfo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        }

        editInfo.setMaxLines(2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editInfo.setBackground(getDrawable(R.drawable.edit_bg_black));
        }

        layout.addView(editInfo);

        alertDialog.setMessage("Edit " + title + " and click on Save").setTitle("Edit " + title);

        alertDialog.setCancelable(false);

        alertDialog.setView(editInfo);

        // The dialog shows the layout that holds editInfo, with fixed pixel padding around it.
        alertDialog.setView(layout);

        alertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final String updatetext = editInfo.getText().toString();

                if (isNumbers) {
                    // The value is stored as entered, as a String, in either input mode.
                    studentFeeRecordRef.child(studentId).child(title).setValue(updatetext);
                } else {
                    studentFeeRecordRef.child(studentId).child(title).setValue(updatetext);
                }
                // The toast appears as soon as the write is issued, without waiting for the write
                // to finish.
                Toast.makeText(StudentFeeRecordActivity.this, "Info Updated", Toast.LENGTH_LONG).show();
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }

    /**
     * Deletes the student node first; cleanup runs only after that removal succeeds. The cleanup
     * removes attendance and private messages (each only if present) and the stored photo, then
     * closes the screen. These cleanup removals are issued without waiting for their results. The
     * parameter shadows the static studentId.
     */
    public void showDeleteDialog(final String studentId) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm Delete");
        builder.setMessage("Are you sure you want to Delete ?");

        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                studentsInfo_Ref.child(studentId).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        try {
                            //delete student's attendance record..
                            attendanceRef.child(studentId).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {
                                        attendanceRef.child(studentId).removeValue();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                            //delete student's private messages..
                            DatabaseReference privateMessagesRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Session_Data").child("Private_Messages");
                            privateMessagesRef.child(studentId).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {
                                        privateMessagesRef.child(studentId).removeValue();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                            //delete image from storage, if the student has one..
                            if (imageUrl != null && !imageUrl.isEmpty()) {
                                FirebaseStorage.getInstance().getReferenceFromUrl(imageUrl).delete();
                            }

                            // The screen closes as soon as the cleanup calls are issued; the toast
                            // uses this activity as its context.
                            finish();
                            Toast.makeText(StudentFeeRecordActivity.this, "Student Deleted Successfully", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The admin flag is read when the menu is created, so the menu chosen here stays in place
        // while this screen is shown.
        if (AnalyticsApplication.isAdminAccess) {
            getMenuInflater().inflate(R.menu.student_profile_admin, menu);
        } else {
            getMenuInflater().inflate(R.menu.student_profile, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_delete:
                // The static studentId is passed in, and its node is removed after confirmation.
                showDeleteDialog(studentId);
                return true;
            case R.id.action_private_message:
                Intent studentMsgIntent = new Intent(this, PrivateMessageActivity.class);
                studentMsgIntent.putExtra("studentId", studentId);
                // The extra "user" = "T" is passed unchanged to PrivateMessageActivity.
                studentMsgIntent.putExtra("user", "T");
                startActivity(studentMsgIntent);
                return true;
            case R.id.action_edit_profile:
                Intent editProfileIntent = new Intent(this, EditStudentInfoActivity.class);
                editProfileIntent.putExtra("studentId", studentId);
                startActivity(editProfileIntent);
                return true;
            case R.id.action_messaging:
                // The toggle writes immediately from the switch, so the dialog itself has nothing
                // to return.
                showSwitchDialog("Messaging Status");
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows a switch bound live to the student's messagingActive flag. Each toggle writes the new
     * value straight away, so Save only shows a toast and Cancel does not undo anything. When a
     * snapshot changes the switch, the change listener writes that same value back.
     */
    public void showSwitchDialog(final String title) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        View view = getLayoutInflater().inflate(R.layout.dialog_layout_switch, null);

        alertDialog.setView(view);

        alertDialog.setCancelable(false);
        alertDialog.setTitle(title);

        final Switch aSwitch = view.findViewById(R.id.previewSwitch);
        aSwitch.setText("Messaging Permission ");

        // Any earlier messaging listener is replaced, so at most one is attached. The new one
        // stays attached after the dialog closes, until the next call or onDestroy.
        if (messagingListener != null) messagingRef.removeEventListener(messagingListener);
        messagingRef = studentsInfo_Ref.child(studentId);
        messagingListener = messagingRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // When the flag is absent, the switch keeps the default state from the layout.
                    if(dataSnapshot.child("messagingActive").exists()) {
                        Boolean status = dataSnapshot.child("messagingActive").getValue(Boolean.class);
                        if (status != null) {
                            aSwitch.setChecked(status);
                        } else {
                            // A present but null flag is shown as enabled.
                            aSwitch.setChecked(true);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                studentsInfo_Ref.child(studentId).child("messagingActive").setValue(isChecked);
            }
        });

        alertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Toast.makeText(StudentFeeRecordActivity.this, "Setting Updated", Toast.LENGTH_LONG).show();
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }

    @Override
    public void onBackPressed() {
        // finishAfterTransition lets any shared element exit transition play before the activity
        // closes.
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fee and student listeners are removed without null checks because onCreate always
        // sets them; the other two are attached later and are checked first.
        feeRecordRef.removeEventListener(feeRecordListener);
        studentRef.removeEventListener(studentListener);
        if (busStopsListener != null) busStopsRef.removeEventListener(busStopsListener);
        if (messagingListener != null) messagingRef.removeEventListener(messagingListener);
    }

    /**
     * Both click handlers take a View, which is the signature that layout onClick attributes
     * require.
     */
    public void close(View view) {
        finish();
    }

    public void save(View view) {
        validateData();
    }

    /**
     * Checks every required field before saving. Each failing field shows an error and requests
     * focus, so focus ends on the last failure in the order past fee, concession, description, bus
     * stop. For example, a blank fee and an unpicked stop mark both, and the stop field gets
     * focus. Only when all pass does it open the password dialog.
     */
    private void validateData() {
        String pastDueFee = txtPastDueFee.getText().toString().trim();
        String concessionStatus = txtConcessionStatus.getText().toString().trim();
        String concessionDescription = txtConcessionDescription.getText().toString().trim();

        boolean cancel = false;

        if (pastDueFee.isEmpty()) {
            txtPastDueFee.setError("Field can't be blank");
            txtPastDueFee.requestFocus();
            cancel = true;
        }

        if (concessionStatus.isEmpty()) {
            txtConcessionStatus.setError("Required Field");
            txtConcessionStatus.requestFocus();
            cancel = true;
        }

        if (concessionDescription.isEmpty()) {
            txtConcessionDescription.setError("Required Field");
            txtConcessionDescription.requestFocus();
            cancel = true;
        }

        if (newSelectedBusStopId == null) {
            txtBusStop.setError("Invalid bus Stop.. please select only from list");
            txtBusStop.requestFocus();
            cancel = true;
        }

        if (!cancel) {
            concessionStatus = concessionStatus.replace("%", "").trim();
            concessionStatus = concessionStatus.replace(" ", "");

            pastDueFee = pastDueFee.replace("\u20b9", "").trim();
            pastDueFee = pastDueFee.replace(" ", "");

            // The description comes first and the percent second, matching how the fee listener
            // reads them back.
            FeeStudent feeStudent = new FeeStudent(concessionDescription, concessionStatus, false);

            // pastDueFee is reassigned above, so this final copy is what the dialog's click
            // handler can capture.
            final String finalPastDueFee = pastDueFee;

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            LinearLayout layout = new LinearLayout(this);

            layout.setOrientation(LinearLayout.VERTICAL);

            layout.setPadding(30, 20, 30, 20);

            editInfo = new EditText(this);

            editInfo.setHint("Enter Password");

            editInfo.setPadding(20, 20, 20, 20);

            editInfo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            editInfo.setMaxLines(1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                editInfo.setBackground(getDrawable(R.drawable.edit_bg_black));
            }

            layout.addView(editInfo);

            alertDialog.setIcon(R.drawable.ic_lock_black_24dp).setTitle("Confirm Password").setCancelable(false).setMessage("Are you sure you want to Save ? Enter transaction password to save");

            alertDialog.setView(editInfo);

            alertDialog.setView(layout);

            alertDialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog.setMessage("Saving please wait..!");
                    progressDialog.setCancelable(false);

                    progressDialog.show();

                    // equals(null) is false, so when no password is loaded a click falls through
                    // to the null branch, which asks the user to check connectivity.
                    if (editInfo.getText().toString().equals(AnalyticsApplication.TRANSACTION_PASSWORD)) {
                        // newSelectedBusStopId is read when Confirm is clicked, not when
                        // validation ran, so a stop change in between is what gets saved.
                        saveData(feeStudent, finalPastDueFee, newSelectedBusStopId);
                    } else if (AnalyticsApplication.TRANSACTION_PASSWORD == null) {
                        Toast.makeText(StudentFeeRecordActivity.this, "Unable to authenticate Password.. please check network connectivity or try again", Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(StudentFeeRecordActivity.this, "Incorrect Password.. please enter correct Password", Toast.LENGTH_LONG).show();

                    }
                }
            });

            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }

    }

    /**
     * Writes the bus stop id without waiting for it, then the discount details. Only after the
     * discount write succeeds does it write the past due fee under the previous session key, then
     * close. A failure leaves the progress dialog dismissed and the screen open, but the bus stop
     * write has already been issued.
     */
    public void saveData(FeeStudent feeStudent, final String pastDueFee, final String selectedBusStopId) {
        studentsInfo_Ref.child(studentId).child("busStopId").setValue(selectedBusStopId);

        studentFeeRecordRef.child(studentId).child("Discount_Details").setValue(feeStudent).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    studentFeeRecordRef.child(studentId).child("Fee_Record_Details").child(FeeDetailsActivity.getPreviousSession()).child("UnPaid_Fee").setValue(pastDueFee);

                    // finish is called before dismissing the progress dialog; both happen in the
                    // same callback.
                    finish();
                    progressDialog.dismiss();
                    Toast.makeText(StudentFeeRecordActivity.this, "Details Saved Successfully", Toast.LENGTH_SHORT).show();
                } else {
                    progressDialog.dismiss();
                    // A failed Task carries its exception, and its message is shown to the user.
                    Toast.makeText(StudentFeeRecordActivity.this, "Failed: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Builds the same password dialog as validateData, with the same null and mismatch messages. A
     * matching password runs no further code here.
     */
    public void showAdminFeeConfirmDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        LinearLayout layout = new LinearLayout(this);

        layout.setOrientation(LinearLayout.VERTICAL);

        layout.setPadding(30, 20, 30, 20);

        editInfo = new EditText(this);

        editInfo.setHint("Enter Password");

        editInfo.setPadding(20, 20, 20, 20);

        editInfo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        editInfo.setMaxLines(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editInfo.setBackground(getDrawable(R.drawable.edit_bg_black));
        }

        layout.addView(editInfo);

        alertDialog.setIcon(R.drawable.ic_lock_black_24dp).setTitle("Confirm Password").setCancelable(false).setMessage("Are you sure you want to Save ? Enter transaction password to save");

        alertDialog.setView(editInfo);

        alertDialog.setView(layout);

        alertDialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // editInfo refers to this dialog's input because it was reassigned when this
                // dialog was built.
                if (editInfo.getText().toString().equals(AnalyticsApplication.TRANSACTION_PASSWORD)) {

                } else if (AnalyticsApplication.TRANSACTION_PASSWORD == null) {
                    Toast.makeText(StudentFeeRecordActivity.this, "Unable to authenticate Password.. please check network connectivity or try again", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(StudentFeeRecordActivity.this, "Incorrect Password.. please enter correct Password", Toast.LENGTH_LONG).show();
                }
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
