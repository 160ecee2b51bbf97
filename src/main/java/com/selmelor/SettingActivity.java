/*
 * Settings screen that offers logout, admin login, the admin panel and a privacy policy link, and
 * keeps a live read of a master password from the realtime database while it is open. onCreate
 * shows the admin-control button only when the app-wide admin flag is set, and it attaches a value
 * listener to the Admin_Login node. onDestroy detaches that same listener, so the two must stay
 * paired. Logout goes through a confirmation dialog. Confirming signs out of Firebase, wipes the
 * local Paper store, clears the app-wide role flags and restarts at the login screen in a fresh
 * task.
 */
package com.selmelor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import io.paperdb.Paper;

public class SettingActivity extends AboutActivity {

    /**
     * ADMIN_PASSWORD is set only by the Admin_Login listener and stays null until a snapshot with
     * data arrives.
     */
    String ADMIN_EMAIL, ADMIN_PASSWORD;

    Button btnAdminControl;

    public DatabaseReference mDatabaseRef;
    /**
     * Kept so onDestroy can remove exactly the listener added in onCreate; addValueEventListener
     * returns the listener it was given.
     */
    private ValueEventListener adminLoginListener;

    private FirebaseAuth firebaseAuth;

    private EditText editEmail, editPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        firebaseAuth = FirebaseAuth.getInstance();
        // Paper has to be initialised before Paper.book() is used in the logout handler.
        Paper.init(this);


        btnAdminControl = findViewById(R.id.btnAdminControl);

        // The button keeps its layout default visibility unless the admin flag is already true
        // when the screen is created; later changes to the flag are not picked up here.
        if (AnalyticsApplication.isAdminAccess)
            btnAdminControl.setVisibility(View.VISIBLE);


        mDatabaseRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Admin_Panel").child("Admin_Login");


        adminLoginListener = mDatabaseRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A missing node leaves ADMIN_PASSWORD as it was. A value that can't be read as a
                // String makes getValue throw, which is caught and only logged.
                if (dataSnapshot.exists()) {

                    try {

                        ADMIN_PASSWORD = dataSnapshot.child("Master_Password").getValue(String.class);

                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the listener would keep receiving updates after the activity is gone.
        mDatabaseRef.removeEventListener(adminLoginListener);
    }

    public void sendToken(View v){

        // Only reads the current instance-ID token and logs it; nothing else is done with it here.
        String currentToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("TOKEN", "Refreshed token: " + currentToken);

    }

    public void logout(View view) {

        showLogoutDialog();


    }

    private void showLogoutDialog() {

        // With setCancelable(false), neither the back button nor a tap outside closes the dialog;
        // only its two buttons do.
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this)
                .setTitle("Confirm Logout")
                .setCancelable(false)
                .setMessage("Are you sure you want to logout..?")
                .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //Firebase sign out
                        firebaseAuth.signOut();

                        // Destroys the default Paper book and every key stored in it, so no
                        // locally saved session data outlives the logout.
                        Paper.book().destroy();

                        AnalyticsApplication.isAdminAccess = false;
                        AnalyticsApplication.isTeacherAccess = false;

                        // CLEAR_TASK together with NEW_TASK empties the existing task, so back
                        // can't return to screens of the signed-out session. NEW_TASK is also
                        // required because the application context, not an activity, starts it.
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(intent);

                        finish();

                        Toast.makeText(SettingActivity.this, "Log Out Successfully", Toast.LENGTH_LONG).show();

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    //Admin Login
    public void gotoAdmin(View view) {
        // Opens the admin login screen whatever the current admin flag is.
        startActivity(new Intent(getApplicationContext(), AdminLoginActivity.class));
    }


    public void openPrivacyPolicy(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sites.example/view/app-privacy-policy")));
    }


    public void goToAdminControl(View view) {
        startActivity(new Intent(getApplicationContext(), AdminPanelActivity.class));
    }
}
