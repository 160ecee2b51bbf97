/*
 * Activity shown as a shrunken popup window that edits one class's admission fee and monthly
 * tuition fee and writes them to the Firebase Realtime Database. The values arrive as intent
 * extras; saving goes save → showAdminFeeConfirmDialog → saveData, and a transaction password must
 * match before any write. The same screen carries an options menu of student actions: deleting a
 * student's records, opening private messaging or profile editing, and toggling a messaging flag.
 * All of them use the shared studentId field. The messaging flag is watched by a listener stored
 * in messagingRef and messagingListener, which showSwitchDialog replaces and onDestroy detaches.
 */
package com.selmelor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.google.firebase.storage.StorageReference;
import com.selmelor.Model.FeeClass;

public class ClassFeeRecordActivity extends AppCompatActivity {

    EditText editAdmissionFee,editOneMonthFee;
    TextView txtClassName;
    DatabaseReference studentsInfo_Ref;
    DatabaseReference attendanceRef;
    /**
     * Static, so every instance of this activity shares one value; it starts as "not_available"
     * and is the child key used by the delete, messaging, edit and switch actions.
     */
    private static String studentId = "not_available";
    private ProgressDialog progressDialog;
    /**
     * Storage URL of the student's photo, passed to getReferenceFromUrl during deletion.
     */
    private String imageUrl;
    /**
     * classname is also the child key under ClassWise_Fee, so saving replaces that class's whole
     * record.
     */
    String  classname,admissionFee,oneMonthTuitionFee;
    EditText editInfo;
    private DatabaseReference  feeClassesRef;
    /**
     * messagingRef and messagingListener are kept as a pair so a listener is always detached from
     * the reference it was added to.
     */
    private DatabaseReference messagingRef;
    private ValueEventListener messagingListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_fee_record);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Sizes the window to 85% by 75% of the display; on a 1080x1920 screen that is 918x1440
        // pixels.
        getWindow().setLayout((int) (width * 0.85), (int) (height * 0.75));
        // A Builder with no detect options produces a policy that flags nothing, and it replaces
        // the main thread's policy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().build();
        StrictMode.setThreadPolicy(policy);
        // Get the class fee details from intent
        if(!(getIntent().getStringExtra("className")==null)){
            classname = getIntent().getStringExtra("className");
        }else{
            classname ="N/A";
        }
        if(!(getIntent().getStringExtra("admissionFee")==null)){
            admissionFee = getIntent().getStringExtra("admissionFee");
        }else{
            admissionFee ="0";
        }
        if(!(getIntent().getStringExtra("oneMonthTuitionFee")==null)){
            oneMonthTuitionFee = getIntent().getStringExtra("oneMonthTuitionFee");
        }else{
            oneMonthTuitionFee ="0";
        }
        progressDialog = new ProgressDialog(this);
        editAdmissionFee = findViewById(R.id.editAdmissionFee);
        editOneMonthFee = findViewById(R.id.editOneMonthFee);
        txtClassName = findViewById(R.id.txtClassName);
        txtClassName.setText(classname + " Class Fee");
        editAdmissionFee.setText(admissionFee);
        editOneMonthFee.setText(oneMonthTuitionFee);
        // Initialize database with path
        feeClassesRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Fee_Management").child("ClassWise_Fee");
        // Keeps the fee node's local cache current even while no listener is attached.
        feeClassesRef.keepSynced(true);
        // The student data that the menu's delete and messaging actions work on
        studentsInfo_Ref = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info");
        // Attendance lives in the separate database instance held by
        // AnalyticsApplication.ATTENDANCE_DATABASE, not the default one the other references use.
        attendanceRef = AnalyticsApplication.ATTENDANCE_DATABASE.getReference("KPS_School_APP").child("Session_Data").child("Attendance");
    }
    /**
     * The parameter shadows the field. The profile node is removed first, and only after that
     * removal succeeds are the attendance data, private messages and photo removed. None of those
     * later removals is awaited or checked.
     */
    public void showDeleteDialog( String studentId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm Delete");
        builder.setMessage("Are you sure you want to Delete ?");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Delete student profile data
                studentsInfo_Ref.child(studentId).removeValue()
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess( Void aVoid) {
                        try {
                            /* Delete student attendance data */
                            attendanceRef.child(studentId).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    if(snapshot.exists()) {
                                        attendanceRef.child(studentId).removeValue();
                                    }
                                }
                                @Override
                                public void onCancelled(DatabaseError error) {

                                }
                            });
                            /* Delete student Messaging data */
                            final DatabaseReference chat_Root_Ref = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                                    .child("Session_Data").child("Private_Messages");
                            chat_Root_Ref.child(studentId).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    if(snapshot.exists()) {
                                        chat_Root_Ref.child(studentId).removeValue();
                                    }
                                }
                                @Override
                                public void onCancelled(DatabaseError error) {

                                }
                            });
                            /* Delete Student Profile Photo */
                            StorageReference photoRef = FirebaseStorage.getInstance().getReferenceFromUrl(imageUrl);
                            photoRef.delete();
                            finish();
                            Toast.makeText(ClassFeeRecordActivity.this, "Student Deleted Successfully",
                                    Toast.LENGTH_LONG).show();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
    /*
     * Creates the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)

    {
        // Check for Admin Access
        if(AnalyticsApplication.isAdminAccess) {
            getMenuInflater().inflate(R.menu.student_profile_admin, menu);
        }else{
            getMenuInflater().inflate(R.menu.student_profile, menu);

        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The messaging branch does not return true, so it falls through to the superclass call
        // after the dialog opens.
        int id = item.getItemId();
        if (id == R.id.action_delete) {
            showDeleteDialog(studentId);
            return true;
        }
        if (id == R.id.action_private_message) {
            Intent intent = new Intent(ClassFeeRecordActivity.this, PrivateMessageActivity.class);
            intent.putExtra("studentId", studentId);
            intent.putExtra("user", "T");
            startActivity(intent);
            return true;
        } else if (id == R.id.action_edit_profile) {
            Intent intent = new Intent(ClassFeeRecordActivity.this, EditStudentInfoActivity.class);
            intent.putExtra("studentId", studentId);
            startActivity(intent);
            return true;
        }else if(id == R.id.action_messaging){
            showSwitchDialog("Messaging Status");

        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Opens a non-cancelable dialog whose switch mirrors and writes the student's messagingActive
     * flag.
     */
    public void showSwitchDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ClassFeeRecordActivity.this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_layout_switch, null);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setTitle(message);
        final Switch aSwitch = view.findViewById(R.id.previewSwitch);
        aSwitch.setText("Messaging Permission ");
        // This listener stays registered after the dialog closes, until the dialog opens again or the
        // screen is destroyed, and updates the switch on every change to the node. If
        // messagingActive is absent the switch keeps its layout default. If the value reads as null
        // the switch is shown checked.
        if (messagingListener != null) messagingRef.removeEventListener(messagingListener);
        // The listener sits on the whole student node, so a change to any field of that student
        // re-runs onDataChange.
        messagingRef = studentsInfo_Ref.child(studentId);
        messagingListener = messagingRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.exists()) {
                    if (snapshot.child("messagingActive").exists()) {
                        Boolean isActive = snapshot.child("messagingActive").getValue(Boolean.class);

                        if (isActive != null) {
                            aSwitch.setChecked(isActive.booleanValue());
                        } else {
                            aSwitch.setChecked(true);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
        // The change listener fires for user taps and also for setChecked calls from the value
        // listener. A remote update therefore writes the same value back, and each tap is saved at
        // once.
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                studentsInfo_Ref.child(studentId).child("messagingActive").setValue(isChecked);
            }
        });
        // Set the positive/yes button click listener
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(ClassFeeRecordActivity.this, "Setting Updated",
                        Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Display the alert dialog on app interface
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // finishAfterTransition plays the exit transition where the platform supports it and
        // otherwise just finishes.
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (messagingListener != null) messagingRef.removeEventListener(messagingListener);
    }

    /**
     * The public, View-taking signature fits a handler wired from the layout's onClick attribute;
     * the same holds for save.
     */
    public void close(View view) {
        finish();
    }

    public void save(View view) {
        showAdminFeeConfirmDialog();
    }
    /* Saving Class Fee Data */
    private void saveData(){
        progressDialog.setMessage("Saving please wait..!");
        progressDialog.setCancelable(false);
        progressDialog.show();
        boolean isValidate = false;
        String feeAdmission = editAdmissionFee.getText().toString().trim();
        String monthlyTuitionFee = editOneMonthFee.getText().toString().trim();
        // Check Empty Fields
        if (feeAdmission.isEmpty()) {
            editAdmissionFee.setError("Field can't be blank");
            editAdmissionFee.requestFocus();
            isValidate = true;
        }
        if(monthlyTuitionFee.isEmpty()) {
            editOneMonthFee.setError("Required Field");
            editOneMonthFee.requestFocus();
            isValidate = true;
        }
        // Start Uploading data
        if(!isValidate) {
            // Fees are stored as trimmed strings with no numeric check. For example, class "Five"
            // with fees "500" and "300" becomes ClassWise_Fee/Five =
            // FeeClass("Five","500","300","").
            FeeClass fc = new FeeClass(classname,feeAdmission,
                    monthlyTuitionFee,"");
            // Update information to the Firebase
            feeClassesRef.child(classname).setValue(fc).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // On success the activity finishes and the progress dialog is dismissed; on
                    // failure it stays open and shows the exception message.
                    if (task.isSuccessful()) {
                        finish();
                        progressDialog.dismiss();
                        Toast.makeText(ClassFeeRecordActivity.this, "Details Saved Successfully",
                                Toast.LENGTH_SHORT).show();

                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(ClassFeeRecordActivity.this, "Failed: "+task.getException().getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            progressDialog.dismiss();
        }
    }
    /**
     * Builds the password prompt in code. editInfo is recreated on each call, so the positive
     * button always reads the field from the dialog currently shown.
     */
    public void showAdminFeeConfirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ClassFeeRecordActivity.this);

        LinearLayout layout = new LinearLayout(ClassFeeRecordActivity.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(30, 20, 30, 20);

        // Password field for the transaction password
        editInfo = new EditText(ClassFeeRecordActivity.this);
        editInfo.setHint("Enter Password");
        editInfo.setPadding(20, 20, 20, 20);
        editInfo.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editInfo.setMaxLines(1);
        // getDrawable(int) needs API 21, so older devices keep the default field background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editInfo.setBackground(getDrawable(R.drawable.edit_bg_black));
        }

        layout.addView(editInfo);
        builder.setIcon(R.drawable.ic_lock_black_24dp)
                .setTitle("Confirm Password").setCancelable(false).setMessage("Are you sure you want to Save ? Enter transaction password to save");
        builder.setView(editInfo);
        // The second setView replaces the first, so the dialog shows the padded layout that
        // contains editInfo.
        builder.setView(layout);
        // Set the positive/yes button click listener
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Matching is tried first. If TRANSACTION_PASSWORD is null, equals returns false
                // and the null branch shows the connectivity message; any other mismatch reports
                // an incorrect password.
                if (editInfo.getText().toString().equals(AnalyticsApplication.TRANSACTION_PASSWORD)) {
                    saveData();

                } else if(AnalyticsApplication.TRANSACTION_PASSWORD == null){
                    Toast.makeText(ClassFeeRecordActivity.this, "Unable to authenticate Password.." +
                                    " please check network connectivity or try again",
                            Toast.LENGTH_LONG).show();
                }else {
                    // else display error message using toast
                    Toast.makeText(ClassFeeRecordActivity.this, "Incorrect Password.. please enter correct Password",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Display the alert dialog on app interface
        builder.show();
    }
}
