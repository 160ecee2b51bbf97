/*
 * Signs a parent in by phone. onCreate starts verification of the "+91"-prefixed mobile. The
 * result comes back either through onCodeSent, which stores the verification id for verifyCode, or
 * through onVerificationCompleted, which signs in directly. signIn is the shared path after both.
 * On success it writes the parent record and sets Common.currentParent, then finds students whose
 * phone equals the mobile. It links each of them to the parent in both directions and replaces the
 * task with the parent drawer.
 */
package com.selmelor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Common.Common;
import com.selmelor.Model.ParentStudent;
import com.selmelor.Model.ParentUser;

import java.util.concurrent.TimeUnit;

/**
 * Sends a code to the parent's mobile, signs in with the code typed, saves the parent and links
 * every student registered with that mobile.
 */
public class ParentVerifyPhoneActivity extends AppCompatActivity {

    /**
     * verificationId stays null until onCodeSent runs; verifyCode refuses to build a credential
     * before then.
     */
    private String verificationId, name, mobile;
    private EditText editTextCode;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_verify_phone);
        setTitle("Verify Phone");
        name = getIntent().getStringExtra("name");
        mobile = getIntent().getStringExtra("mobile");
        editTextCode = findViewById(R.id.editTextCode);
        progressBar = findViewById(R.id.progressbar);
        TextView txtMobile = findViewById(R.id.txtMobile);
        // The country code is fixed, so mobile is expected as the bare national number; a
        // ten-digit entry is verified as "+91" followed by those ten digits.
        txtMobile.setText("Code sent to +91" + mobile);
        // The timeout is 60 seconds, and the callbacks are bound to this activity.
        PhoneAuthProvider.getInstance().verifyPhoneNumber("+91" + mobile, 60, TimeUnit.SECONDS, this,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onCodeSent(@NonNull String id, @NonNull PhoneAuthProvider.ForceResendingToken token) {
                        verificationId = id;
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onVerificationCompleted(@NonNull PhoneAuthCredential credential) {
                        // On automatic verification no typed code is needed, and signIn runs
                        // straight from here.
                        signIn(credential);
                    }

                    @Override
                    public void onVerificationFailed(@NonNull FirebaseException e) {
                        // Hides the spinner so the failure message replaces the loading state.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ParentVerifyPhoneActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    public void verifyCode(View view) {
        String code = editTextCode.getText().toString().trim();
        // Checks run in order, so an empty code is reported before "Wait for the code".
        if (code.isEmpty()) {
            editTextCode.setError("Enter code...");
            editTextCode.requestFocus();
            return;
        }
        if (verificationId == null) {
            Toast.makeText(this, "Wait for the code", Toast.LENGTH_SHORT).show();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // getCredential pairs the id stored by onCodeSent with the typed code; whether they match
        // is only known when signIn completes.
        signIn(PhoneAuthProvider.getCredential(verificationId, code));
    }

    private void signIn(PhoneAuthCredential credential) {
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(this, task -> {
            progressBar.setVisibility(View.GONE);
            // Any sign-in failure, not only a wrong code, shows the wrong-code message and leaves
            // the user here to try again.
            if (!task.isSuccessful()) {
                editTextCode.setError("Wrong code");
                Toast.makeText(this, "Incorrect code.. Try Again", Toast.LENGTH_LONG).show();
                return;
            }
            // After a successful sign-in there is a current user, and its uid keys all of the
            // parent's records written below.
            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            DatabaseReference schoolRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP");
            ParentUser parentUser = new ParentUser();
            parentUser.setName(name);
            parentUser.setMobileNo(mobile);
            // setValue replaces any existing Parents_Info record for this uid with just the name
            // and mobile.
            schoolRef.child("Parents_Info").child(uid).setValue(parentUser);
            Common.currentParent = parentUser;
            // Matches students on the exact phone string. A student saved with a differently
            // formatted number, for example with a country code, is not linked.
            schoolRef.child("Students_Info").orderByChild("phone").equalTo(mobile)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // Each match gets two writes: a parents/<uid> = true flag on the
                            // student, and a ParentStudent entry under
                            // Session_Data/Parent_Students/<uid>/<studentId> holding its
                            // schoolRollNo. With zero matches the loop is skipped and navigation
                            // still happens.
                            for (DataSnapshot student : snapshot.getChildren()) {
                                String studentId = student.getKey();
                                student.getRef().child("parents").child(uid).setValue(true);
                                schoolRef.child("Session_Data").child("Parent_Students").child(uid).child(studentId)
                                        .setValue(new ParentStudent(studentId, student.child("schoolRollNo").getValue(String.class)));
                            }
                            // The clear-task and new-task flags empty the back stack, so Back from
                            // the drawer does not return to the login screens. The writes above
                            // are not awaited before navigating.
                            startActivity(new Intent(ParentVerifyPhoneActivity.this, DrawerParentActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                            finish();
                        }

                        // If the query is cancelled, nothing happens and the screen stays open
                        // with the progress bar already hidden.
                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                        }
                    });
        });
    }
}
