/*
 * Shows the signed-in teacher's profile and whether their access has been granted, using a live
 * database record keyed by the current user's id. onCreate binds the views, opens that record and
 * attaches one listener that refills the photo, text fields and access label whenever the data
 * arrives or changes. onDestroy detaches the same listener, so the reference and listener fields
 * set in onCreate are shared with it. Logout asks for confirmation, then clears the sign-in, the
 * local Paper store and the static access flags before restarting at the login screen.
 */
package com.selmelor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Model.Teacher;

import io.paperdb.Paper;

public class TeacherStatusActivity extends AppCompatActivity {

    TextView txtWaitingInfo, txtAccessPermission, txtName, txtEmail, txtClass;
    private ImageView imageView;
    private DatabaseReference teachersRef;
    /**
     * Kept so onDestroy can remove exactly the listener added in onCreate; without removal,
     * updates would keep reaching this activity after it is destroyed.
     */
    private ValueEventListener teacherListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_status);
        txtWaitingInfo = findViewById(R.id.txtWaitingInfo);
        txtAccessPermission = findViewById(R.id.txtAccessPermission);

        txtName = findViewById(R.id.txtName);
        txtEmail = findViewById(R.id.txtEmail);
        txtClass = findViewById(R.id.txtClass);

        imageView = findViewById(R.id.imgProfile);

        // Path is KPS_School_APP/Teachers_Info/<uid>; if no user is signed in, getCurrentUser()
        // returns null and this line throws, so the screen must only be opened after login.
        teachersRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Teachers_Info").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        // Keeps a local copy of this one record synced, so the status can display from cache when
        // the device is offline.
        teachersRef.keepSynced(true);

        teacherListener = teachersRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing record is shown as "No Permission", unlike an existing record without
                // access, which shows "Denied / Not accepted".
                if (dataSnapshot.exists()) {
                    final Teacher teacher = dataSnapshot.getValue(Teacher.class);

                    RequestOptions options = new RequestOptions();
                    options.placeholder(R.drawable.ic_account_circle_black_24dp);
                    options.error(R.drawable.ic_account_circle_black_24dp);

                    // Wrapped on its own so an image-loading failure does not stop the text fields
                    // below from being filled; both placeholder and error fall back to the account
                    // icon.
                    try {
                        Glide.with(TeacherStatusActivity.this).setDefaultRequestOptions(options).load(teacher.getImage()).into(imageView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Re-attached on every data change; tapping the photo opens
                    // StudentAddImageActivity with useIn set to "teacherProfile".
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(TeacherStatusActivity.this, StudentAddImageActivity.class);
                            intent.putExtra("useIn", "teacherProfile");
                            startActivity(intent);
                        }
                    });

                    try {
                        if (teacher != null) {

                            txtEmail.setText(teacher.getEmail());
                            txtName.setText(teacher.getName());
                            txtClass.setText(teacher.getAllottedClass());

                            // True gives a green "Allowed"; false, like a null teacher below,
                            // gives a red "Denied / Not accepted" and reveals the waiting notice.
                            if (teacher.isAccessStatus()) {
                                txtAccessPermission.setText("Allowed");
                                // Context.getColor(int) exists only from API 23, so older devices
                                // keep the label's default text color.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    txtAccessPermission.setTextColor(getColor(R.color.allowGreen));
                                }
                            } else {
                                txtAccessPermission.setText("Denied / Not accepted");
                                txtWaitingInfo.setVisibility(View.VISIBLE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    txtAccessPermission.setTextColor(Color.RED);
                                }
                            }
                        } else {
                            txtAccessPermission.setText("Denied / Not accepted");
                            txtWaitingInfo.setVisibility(View.VISIBLE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                txtAccessPermission.setTextColor(Color.RED);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    txtAccessPermission.setText("No Permission");
                    txtWaitingInfo.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        txtAccessPermission.setTextColor(Color.RED);
                    }
                }
            }

            // Read failures are ignored, leaving the labels as they were.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        teachersRef.removeEventListener(teacherListener);
    }

    /**
     * The public View parameter matches the form of an android:onClick handler declared in a
     * layout.
     */
    public void logout(View view) {
        showLogoutDialog();
    }

    private void showLogoutDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Confirm Logout")
                .setCancelable(false)
                .setMessage("Are you sure you want to logout..?")
                .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Order matters only in that all session state (auth, the default Paper
                        // book on disk, and the static admin/teacher flags) is cleared before the
                        // login screen starts, so nothing started from there sees the old role.
                        FirebaseAuth.getInstance().signOut();
                        Paper.book().destroy();

                        AnalyticsApplication.isAdminAccess = false;
                        AnalyticsApplication.isTeacherAccess = false;

                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from
                        // login cannot return here; NEW_TASK is also needed when starting from the
                        // application context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(intent);
                        finish();
                        Toast.makeText(TeacherStatusActivity.this, "Log Out Successfully", Toast.LENGTH_LONG).show();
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
     * Same as Back but without a transition.
     */
    public void close(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Runs any exit transition before finishing; on platforms without transitions it simply
        // finishes.
        ActivityCompat.finishAfterTransition(this);
    }
}
