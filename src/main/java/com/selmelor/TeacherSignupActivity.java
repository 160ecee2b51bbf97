/*
 * Validates the sign-up form, creates an email and password account, and on success writes a
 * Teacher record keyed by the new uid. It then opens TeacherStatusActivity and finishes. Checks
 * run in a fixed order: name, email, phone, password, then spinners. The first failing field gets
 * the error and focus, and nothing is sent. The stored class is the class item joined to a short
 * section code.
 */
package com.selmelor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.database.FirebaseDatabase;
import com.selmelor.Config.Config;
import com.selmelor.Model.Teacher;

/**
 * New teacher's form: creates the account and writes Teachers_Info/<uid> with accessStatus false,
 * so the admin has to allow the teacher first.
 */
public class TeacherSignupActivity extends AppCompatActivity {

    /**
     * Bound once in onCreate; signUp reads them on each attempt.
     */
    EditText editName, editEmail, editPhone, editPassword;
    Spinner spinnerClass, spinnerSection;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_signup);
        setTitle("Teacher Sign Up");
        editName = findViewById(R.id.editName);
        editEmail = findViewById(R.id.editEmail);
        editPhone = findViewById(R.id.editPhone);
        editPassword = findViewById(R.id.editPassword);
        spinnerClass = findViewById(R.id.spinnerClass);
        spinnerSection = findViewById(R.id.spinnerSection);
        spinnerClass.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, Config.classesArray));
        spinnerSection.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, Config.sectionArray));
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the form cannot be submitted again while the account is being
        // created; the completion callback dismisses it whatever the outcome.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please Wait...");
    }

    public void signUp(View view) {
        String name = editName.getText().toString().trim();
        String email = editEmail.getText().toString().trim();
        String phone = editPhone.getText().toString().trim();
        // The password is trimmed too, so surrounding spaces are dropped before the length check
        // and before the account is created.
        String password = editPassword.getText().toString().trim();
        if (name.isEmpty()) {
            editName.setError("Name can't Blank");
            editName.requestFocus();
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            editEmail.setError("Enter a valid email");
            editEmail.requestFocus();
            return;
        }
        // Only the length is checked here: exactly 10 characters, with no digit check.
        if (phone.length() != 10) {
            editPhone.setError("Invalid Phone No.");
            editPhone.requestFocus();
            return;
        }
        // Six characters is the lower bound used here, counted after trimming.
        if (password.length() < 6) {
            editPassword.setError("Please Enter minimum 6 length Password");
            editPassword.requestFocus();
            return;
        }
        // Position 0 of each spinner is treated as a prompt, not a real choice, so both must be
        // moved off it.
        if (spinnerClass.getSelectedItemPosition() == 0 || spinnerSection.getSelectedItemPosition() == 0) {
            Toast.makeText(this, "Select class and section", Toast.LENGTH_SHORT).show();
            return;
        }
        String section = spinnerSection.getSelectedItem().toString();
        // Only "Lotus" and "Rose" are shortened, to "L" and "R"; any other section text is
        // appended as shown.
        if (section.equals("Lotus")) {
            section = "L";
        } else if (section.equals("Rose")) {
            section = "R";
        }
        // For example, a class item "05" with section "Lotus" gives "05L", the same form the list
        // shows as "Class Access: 05L".
        String allottedClass = spinnerClass.getSelectedItem().toString() + section;
        progressDialog.show();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, task -> {
                    progressDialog.dismiss();
                    if (task.isSuccessful()) {
                        // On success the new account is the signed-in user, so its uid keys the
                        // record.
                        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                        Teacher teacher = new Teacher();
                        teacher.setName(name);
                        teacher.setEmail(email);
                        teacher.setPhone(phone);
                        teacher.setAllottedClass(allottedClass);
                        // Milliseconds as a string; the list orders by this child, and strings of
                        // equal length sort the same as their numbers.
                        teacher.setSignUpDate(String.valueOf(System.currentTimeMillis()));
                        // Starts without access; an admin turns it on with the switch in the
                        // teacher list.
                        teacher.setAccessStatus(false);
                        teacher.setUid(uid);
                        FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                                .child("Teachers_Info").child(uid).setValue(teacher);
                        Toast.makeText(this, "Registered Successfully", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(this, TeacherStatusActivity.class));
                        finish();
                    } else if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                        Toast.makeText(this, "Sorry User Already Exist", Toast.LENGTH_SHORT).show();
                    } else {
                        // Any other failure shows the exception's own message in a long toast.
                        Toast.makeText(this, "Registration failed: " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }
}
