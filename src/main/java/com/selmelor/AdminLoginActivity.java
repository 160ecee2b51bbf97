/*
 * Admin sign-in screen that checks the typed credentials against an email and password stored in
 * Firebase at KPS_School_APP / Admin_Panel / Admin_Login. onCreate registers a listener that
 * copies both values into fields and refreshes them whenever that node changes, and onDestroy
 * removes it. adminLogin compares the form with those fields and, on a match, opens
 * SendNotificationActivity and closes this screen.
 */
package com.selmelor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class AdminLoginActivity extends AppCompatActivity {

    private EditText editEmail,editPassword;
    public DatabaseReference mDatabaseRef;
    private ValueEventListener adminLoginListener;
    /**
     * These stay null until the first snapshot arrives, and equals against null is false, so a
     * login attempt before then always fails.
     */
    String ADMIN_EMAIL;
    String ADMIN_PASSWORD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_login);

        editEmail = findViewById(R.id.adminEmail);
        editPassword = findViewById(R.id.adminPassword);

        mDatabaseRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Admin_Panel").child("Admin_Login");
        adminLoginListener = mDatabaseRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue(String.class) throws if a child holds a value it cannot convert; the
                // exception is only printed, and any field not yet assigned keeps its previous
                // value.
                try {
                    ADMIN_EMAIL = dataSnapshot.child("email").getValue(String.class);
                    ADMIN_PASSWORD = dataSnapshot.child("password").getValue(String.class);
                } catch (Exception e) {
                    e.printStackTrace();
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
        // Detaches the listener so it stops receiving updates once the screen is gone.
        mDatabaseRef.removeEventListener(adminLoginListener);
    }

    public void adminLogin(View view) {

        // Not trimmed, so surrounding spaces make an otherwise correct email or password fail the
        // exact, case-sensitive comparison.
        String email = editEmail.getText().toString();
        String password = editPassword.getText().toString();

        if(email.isEmpty()){
            editEmail.setError("Email can't be Blank");
            editEmail.requestFocus();
        }
        else if(password.isEmpty()){
            editPassword.setError("Password can't be Blank");
            editPassword.requestFocus();
        }
        else if(email.equals(ADMIN_EMAIL) && password.equals(ADMIN_PASSWORD)){
            startActivity(new Intent(getApplicationContext(), SendNotificationActivity.class));
            // finish removes the login screen, so pressing Back on the next screen does not return
            // here.
            finish();
        }
        else {
            Toast.makeText(getApplicationContext(), "Incorrect Details.. make sure you are a Admin", Toast.LENGTH_LONG).show();
        }

    }
}
