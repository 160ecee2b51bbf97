package com.selmelor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

import java.util.regex.Pattern;

public class ParentSignUpActivity extends AppCompatActivity implements View.OnClickListener {

    private FirebaseAuth mAuth;
    EditText etName, etMobile;
    Button bGo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_sign_up);

        //Initializing objects
        mAuth = FirebaseAuth.getInstance();

        // Same redirect rule as the sign-in screen. A null phone number throws, is caught, and
        // falls through to the form.
        if(mAuth.getCurrentUser() != null){
            //that means user is already logged in
            //so close this activity
            try {
                if(!mAuth.getCurrentUser().getPhoneNumber().isEmpty()) {
                    startActivity(new Intent(this, DrawerParentActivity.class));
                    finish();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //if the user is not logged in
        //set up the sign-up form
        etName = findViewById(R.id.etName);
        etMobile = findViewById(R.id.etMobile);


        bGo = findViewById(R.id.bGo);
        bGo.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        //Getting values from edit texts
        final String name = etName.getText().toString().trim();
        final String mobile = etMobile.getText().toString().trim();

        //validation Empty
        if (name.isEmpty()) {
            etName.setError("Please enter Name");
            etName.requestFocus();
            return;
        }
        if (isValidMobile(mobile)) {


              //if validation is ok
              //we will simply go for otp verification
              //and pass the parameters to next activity
              Intent intent = new Intent(this, ParentVerifyPhoneActivity.class);
              intent.putExtra("name", name);
              intent.putExtra("mobile", mobile);
              startActivity(intent);
        }
    }

    /**
     * Input made only of letters is rejected without an error message. Anything else passes if its
     * length is 6 to 13. Examples: "abc" fails silently. "" and "12345" fail with the error.
     * "98765-4321" passes, because the characters themselves are not checked.
     */
    private boolean isValidMobile(String phone) {
        boolean check = false;
        if(!Pattern.matches("[a-zA-Z]+", phone)) {
            if(phone.length() < 6 || phone.length() > 13) {
                check = false;
                etMobile.setError("Please Enter valid MobileNo");
                etMobile.requestFocus();
            } else {
                check = true;
            }
        } else {
            check=false;
        }
        return check;
    }

}
