/*
 * Runs the sign-up screen: it collects a name, contact number, email, password and four location
 * choices, creates a Firebase Auth account, stores the profile under "Users/<uid>", then moves to
 * LoginActivity. Each spinner's selection listener writes the chosen text into its String field,
 * or null while the placeholder at index 0 is selected. onClick reads those fields and refuses to
 * register until all four are non-null. Progress is shown with a non-cancelable dialog, which is
 * dismissed in every completion branch of the account-creation task.
 */
package com.selmelor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Implements View.OnClickListener so the register button can pass this activity to
 * setOnClickListener and land in onClick.
 */
public class SignUpActivity extends AppCompatActivity implements View.OnClickListener{
    EditText EditTextName,EditTextContact;
    private FirebaseAuth mAuth;
    Button  registerButton;
    /**
     * These spinners feed stateData, districData, tehsilData and townData through the listeners
     * set up in onCreate.
     */
    Spinner stateSpinner,tehsilSpinner,districSpinner,townSpinner;
    EditText emailEditText,passwordEditText;
    ProgressDialog progressDialog;
    // DropDown Menu Selecter Variable
    String stateData,districData,tehsilData,townData;

    FirebaseDatabase database;
    /**
     * Points at the "Users" node, and each new account's profile fields are written under a child
     * keyed by its Firebase uid.
     */
    DatabaseReference usersReference;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        EditTextName=findViewById(R.id.name);
        EditTextContact=findViewById(R.id.contact);
        progressDialog=new ProgressDialog(this);
        // Non-cancelable so a back press cannot hide the dialog while the account request is still
        // running; the completion callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please Wait...");
        // Index 0 of every array is a prompt, not a real choice, and the listeners below map
        // position 0 to null.
        String[] stateItems = new String[]{"Select State", "Haryana"};
        String[] districItems = new String[]{"Select District", "Gurgaon"};
        String[] tehsilItems = new String[]{"Select Tehsil", "Badshahpur"};
        String[] areaItems = new String[]{"Select Area", "Surat Nagar Phase-2", "Ram Vihar", "Tech Chand Nagar", "Rajendra Park", "Daultabad", "Dhanwapur"};

        database     = FirebaseDatabase.getInstance();
        usersReference   = database.getReference("Users");
// State Dropdown focus selector
        ArrayAdapter<CharSequence> fromAdapter = new ArrayAdapter<CharSequence>(this, R.layout.custom_spinner_item, stateItems);
        fromAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner=findViewById(R.id.spinnerState);
        stateSpinner.setAdapter(fromAdapter);
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Picking "Haryana" at position 1 stores "Haryana" in stateData; going back to
            // position 0 resets it to null, which blocks registration in onClick.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (stateSpinner.getSelectedItemPosition() == 0) {

                    stateData=null;
                } else {

                    stateData=stateSpinner.getSelectedItem().toString();
                    stateSpinner.setSelection(position);
                }
            }
            // Only changes the prompt text; stateData keeps whatever value it had before.
            public void onNothingSelected(AdapterView<?> parent) {

                stateSpinner.setPrompt("State Can't Empty");
            }
        });
// Distric Dropdown focus selector
        ArrayAdapter<CharSequence> districAdapter = new ArrayAdapter<CharSequence>(this, R.layout.custom_spinner_item, districItems);
        districAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        districSpinner=findViewById(R.id.spinnerDistric);
        districSpinner.setAdapter(districAdapter);
        districSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Same rule as the state listener: position 0 clears districData, any other position
            // stores its text.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (districSpinner.getSelectedItemPosition() == 0) {

                    districData=null;
                } else {

                    districData=districSpinner.getSelectedItem().toString();
                    districSpinner.setSelection(position);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {

                districSpinner.setPrompt("District Can't Empty");
            }
        });
// Tehsi Dropdown focus selector
        ArrayAdapter<CharSequence> tehsilAdapter = new ArrayAdapter<CharSequence>(this, R.layout.custom_spinner_item, tehsilItems);
        tehsilAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tehsilSpinner=findViewById(R.id.spinnerTehsil);
        tehsilSpinner.setAdapter(tehsilAdapter);
        tehsilSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Position 0 clears tehsilData and any other position stores the selected tehsil name.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (tehsilSpinner.getSelectedItemPosition() == 0) {

                    tehsilData=null;
                } else {

                    tehsilData=tehsilSpinner.getSelectedItem().toString();
                    tehsilSpinner.setSelection(position);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {

                tehsilSpinner.setPrompt("Tehsil Can't Empty");
            }
        });
// Town & Area Dropdown focus selector
        ArrayAdapter<CharSequence> townAdapter = new ArrayAdapter<CharSequence>(this, R.layout.custom_spinner_item, areaItems);
        townAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        townSpinner=findViewById(R.id.spinnerTown);
        townSpinner.setAdapter(townAdapter);
        townSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Position 0 clears townData; the six area names at positions 1 to 6 are stored as
            // given.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (townSpinner.getSelectedItemPosition() == 0) {

                    townData=null;
                } else {

                    townData=townSpinner.getSelectedItem().toString();
                    townSpinner.setSelection(position);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {

                townSpinner.setPrompt("Town Can't Empty");
            }
        });
        // Connection with firebase for Signup Part
        mAuth = FirebaseAuth.getInstance();
        emailEditText=findViewById(R.id.email);
        passwordEditText=findViewById(R.id.pass);
        registerButton=findViewById(R.id.reg);
        // Wired last, after mAuth and all input fields exist, because onClick reads every one of
        // them.
        registerButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The password is trimmed too, so leading or trailing spaces are dropped both for the
        // length check and for the account itself.
        String name= EditTextName.getText().toString().trim();
        String contact= EditTextContact.getText().toString().trim();
        final String email = emailEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString().trim();
        // Checks run in a fixed order and each failure marks its field, focuses it and returns, so
        // only the first problem is reported per tap.
        if (name.isEmpty()){
            EditTextName.setError("Name can't Blank");
            EditTextName.requestFocus();
            return;
        }
        if (contact.isEmpty()){
            EditTextContact.setError("Mobile No. Can't Blank");
            EditTextContact.requestFocus();
            return;
        }
        if (email.isEmpty()){
            emailEditText.setError("Email can't Blank");
            emailEditText.requestFocus();
            return;
        }
        if (password.isEmpty()){
            passwordEditText.setError("Password can't Blank");
            passwordEditText.requestFocus();
            return;
        }
        // Runs after the emptiness checks, so a blank email gets the "can't Blank" message rather
        // than the format message.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            emailEditText.setError("Email in Valid Format");
            emailEditText.requestFocus();
            return;
        }
        // A 5-character password such as "abc12" is rejected here; 6 or more passes.
        if (password.length()<6){
            passwordEditText.setError("Please Enter minimum 6 length Password");
            passwordEditText.requestFocus();
            return;
        }
        // All four location choices must be real entries; otherwise only a toast is shown and no
        // dialog or network call starts.
        if (stateData != null && districData !=null && tehsilData != null && townData != null) {
            progressDialog.show();
            // Asynchronous; binding the listener to this activity scopes the callback to the
            // activity's lifecycle.
            mAuth.createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>(){
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Sign in success, redirect to Login page
                                FirebaseUser user = mAuth.getCurrentUser();
                                try {
                                    // Store the new user's profile details
                                    usersReference.child(user.getUid()).child("userName").setValue(name);
                                    usersReference.child(user.getUid()).child("phone").setValue(contact);
                                    usersReference.child(user.getUid()).child("email").setValue(email);
                                    usersReference.child(user.getUid()).child("state").setValue(stateData);
                                    usersReference.child(user.getUid()).child("district").setValue(districData);
                                    usersReference.child(user.getUid()).child("tehsil").setValue(tehsilData);
                                    usersReference.child(user.getUid()).child("town").setValue(townData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Toast.makeText(SignUpActivity.this, "Authentication Sucessful", Toast.LENGTH_SHORT).show();
                                // Starting LoginActivity and then calling finish removes the
                                // sign-up screen from the back stack.
                                startActivity(new Intent(SignUpActivity.this, LoginActivity.class));
                                progressDialog.dismiss();
                                finish();
                            } else {
                                // If sign in fails, display a message to the user.
                                if(task.getException() instanceof FirebaseAuthUserCollisionException){
                                    Toast.makeText(SignUpActivity.this, "Sorry User Already Exist", Toast.LENGTH_SHORT).show();
                                    progressDialog.dismiss();
                                }else{
                                    // Any other failure is logged under tag "MSG" with its
                                    // exception before the generic toast.
                                    Log.w("MSG", "createUserWithEmail:failure", task.getException());
                                    Toast.makeText(SignUpActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                                    progressDialog.dismiss();
                                }
                            }

                        }
                    });
        }else {
            Toast.makeText(this, "Depot Details are not correct.. Select a entry first", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Opens LoginActivity without finishing, so pressing back returns to this form.
     */
    public void gotoLogin(View view) {
        startActivity(new Intent(this,LoginActivity.class));
    }
}
