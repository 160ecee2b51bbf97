/*
 * Signs a user in by email and password, sends them to the admin or teacher dashboard, and offers
 * a password-reset flow by email. onViewCreated binds views, builds a non-cancelable progress
 * dialog, and routes the login and forgot-password clicks to onClick. The sign-up link opens
 * TeacherSignupActivity and is shown only when AnalyticsApplication.isAllowTeacherRegistration is
 * set. onClick validates the fields, then either signs in anonymously for the super-admin
 * credentials or calls signInWithEmailAndPassword and routes by the signed-in email. The reset
 * flow chains showChangePasswordDialog to sendPasswordResetEmail, then to a success or failure
 * dialog.
 */
package com.selmelor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Sign-in screen fragment. It acts as the click handler for the login button and the
 * forgot-password text.
 */
public class SchoolSignInFragment extends Fragment implements View.OnClickListener {

    private FirebaseAuth firebaseAuth;

    private Button btnlogin;
    private EditText etEmail, etPass;
    /**
     * Shown while a sign-in request is running. onStop dismisses it if it is still up.
     */
    ProgressDialog progressDialog;

    TextView textForgetPassword;

    TextView textSignUp;

    /**
     * Read when the view is created and replaced after a successful email sign-in.
     */
    FirebaseUser user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_school_sign_in, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Progress Dialog
        progressDialog = new ProgressDialog(getContext());
        // Not cancelable, so Back cannot hide it while a request is in flight.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please Wait...");

        textForgetPassword = view.findViewById(R.id.textForgetPassword);
        etEmail = view.findViewById(R.id.email);
        etPass = view.findViewById(R.id.pass);
        btnlogin = view.findViewById(R.id.login);
        textSignUp = view.findViewById(R.id.textSignUp);

        firebaseAuth = FirebaseAuth.getInstance();
        // Null when nobody is signed in yet.
        user = firebaseAuth.getCurrentUser();

        btnlogin.setOnClickListener(this);
        textForgetPassword.setOnClickListener(this);

        textSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), TeacherSignupActivity.class));

            }
        });

        // To Allow Admin to Stop the New Teacher registration
        if (AnalyticsApplication.isAllowTeacherRegistration) {
            // Read once per view creation, so a change to the flag shows only the next time this
            // view is built.
            textSignUp.setVisibility(View.VISIBLE);
        } else {
            textSignUp.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.login) {
            String email = etEmail.getText().toString();

            String pass = etPass.getText().toString();

            // The password is checked first and returns early. Example: with both fields empty,
            // only the password error is shown.
            if (pass.isEmpty()) {
                etPass.setError("Sorry Empty Password");
                etPass.requestFocus();
                return;
            }

            // There is no return here, so an empty email goes on to the pattern check below. That
            // check rejects it and sets "Enter a valid email" on the same field.
            if (email.isEmpty()) {
                etEmail.setError("Email can't Blank");
                etEmail.requestFocus();
            }

            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                etEmail.setError("Enter a valid email");
                etEmail.requestFocus();
            } else {
                // The spinner is shown before either branch. On the admin paths it is not
                // dismissed here; onStop closes it when the finishing activity stops.
                progressDialog.show();

                // Both inputs are trimmed before comparing, so surrounding spaces are ignored. A
                // match on both constants takes the anonymous sign-in path instead of the email
                // one.
                if (etEmail.getText().toString().trim().equals(AnalyticsApplication.SUPER_ADMIN_EMAIL) && etPass.getText().toString().trim().equals(AnalyticsApplication.SUPER_ADMIN_PASSWORD)) {
                    // The dashboard needs the signed-in user, which the sign-in gives when it completes.
                    firebaseAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // getActivity() is null once the fragment is detached. Finishing the
                            // host removes the sign-in screen from the back stack before the
                            // dashboard starts.
                            if (getActivity() != null)
                                getActivity().finish();
                            startActivity(new Intent(getContext(), DrawerMainActivity.class));
                            Toast.makeText(getContext(), "Login Successful", Toast.LENGTH_SHORT).show();
                        }
                    });

                } else {
                    // Trimmed values are sent, so a password with leading or trailing spaces is
                    // submitted without them.
                    firebaseAuth.signInWithEmailAndPassword(etEmail.getText().toString().trim(), etPass.getText().toString().trim()).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                user = FirebaseAuth.getInstance().getCurrentUser();
                                // The signed-in email is compared against four admin constants. A
                                // match opens DrawerMainActivity; any other account opens
                                // DrawerTeacherActivity.
                                if (user.getEmail().equals(AnalyticsApplication.ADMIN_LOGIN_ONE) || user.getEmail().equals(AnalyticsApplication.ADMIN_LOGIN_TWO) || user.getEmail().equals(AnalyticsApplication.ADMIN_LOGIN_THREE) || user.getEmail().equals(AnalyticsApplication.ADMIN_LOGIN_MASTER)) {
                                    if (getActivity() != null)
                                        getActivity().finish();
                                    startActivity(new Intent(getContext(), DrawerMainActivity.class));
                                    Toast.makeText(getContext(), "Login Successful", Toast.LENGTH_SHORT).show();
                                } else {

                                    Intent intent = new Intent(getContext(), DrawerTeacherActivity.class);
                                    Toast.makeText(getContext(), "Login Successful", Toast.LENGTH_SHORT).show();
                                    progressDialog.dismiss();
                                    if (getActivity() != null)
                                        getActivity().finish();
                                    startActivity(intent);

                                }
                            } else {

                                // The failure reason comes from the task's exception message. The
                                // spinner is closed so the user can retry.
                                Toast.makeText(getContext(), "Incorrect Details: " + task.getException().getMessage(), Toast.LENGTH_LONG).show();

                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            }
        } else if (view.getId() == R.id.textForgetPassword) {
            // Pre-fills the reset dialog with the trimmed text of the email field.
            showChangePasswordDialog(etEmail.getText().toString().trim());
        }
    }

    /*
    Show Reset Password Dialog
     */
    public void showChangePasswordDialog(String enteredEmail) {
        // Captured once and used for the dialog views and toasts, including inside the click
        // callback.
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_key_black_24dp);

        //Dialog//
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(30, 20, 30, 20);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Adds a 30px bottom margin below the email field inside the vertical layout.
        params.setMargins(0, 0, 0, 30);

        //Edit Text for Dialog//
        EditText editEmail = new EditText(context);
        editEmail.setText(enteredEmail);
        editEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        editEmail.setMaxLines(1);
        editEmail.setPadding(20, 20, 20, 20);
        editEmail.setLayoutParams(params);
        editEmail.setHint("Enter Registered Email");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editEmail.setBackground(context.getDrawable(R.drawable.edit_bg_black));
        }
        linearLayout.addView(editEmail);

        builder.setMessage("Enter your registered email id then click on SEND LINK. We will send password reset link on your email");
        builder.setTitle("Reset Password");
        builder.setCancelable(false);
        builder.setView(editEmail);
        // Replaces the setView just above, so the field is shown inside the padded layout with its
        // margin.
        builder.setView(linearLayout);
        builder.setPositiveButton("Send Link", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newEmail = editEmail.getText().toString().trim();

                // Validation runs inside the button handler. The AlertDialog closes after the
                // click, so invalid input means opening the dialog again.
                if (newEmail.isEmpty()) {
                    Toast.makeText(context, "Sorry email was Empty.. Try Again", Toast.LENGTH_LONG).show();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
                    Toast.makeText(context, "Invalid Email.. Try Again", Toast.LENGTH_LONG).show();
                } else {
                    // The result arrives asynchronously. Success shows showLinkSentDialog and
                    // failure shows showLinkFailedDialog, each with a matching toast.
                    FirebaseAuth.getInstance().sendPasswordResetEmail(newEmail).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                showLinkSentDialog();
                                Toast.makeText(getContext(), getString(R.string.password_reset_email_success), Toast.LENGTH_LONG).show();
                            } else {
                                showLinkFailedDialog();
                                Toast.makeText(getContext(), getString(R.string.password_reset_email_failed), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /*
    Show Link Sent Alert Dialog
    */
    private void showLinkSentDialog() {
        // Confirmation dialog whose two buttons both only dismiss. It is not cancelable, so one of
        // them must be tapped.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.ic_check_circle_green_24dp);
        builder.setTitle("Password Reset Link Sent")
                .setCancelable(false)
                .setMessage(getString(R.string.password_reset_email_success))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })


                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /*
    Show Link Failed Alert Dialog
     */
    private void showLinkFailedDialog() {
        // Failure counterpart of showLinkSentDialog, with the same two dismiss-only buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.ic_failed_red_24dp);
        builder.setTitle("Failed Reset Password")
                .setCancelable(false)
                .setMessage(getString(R.string.password_reset_email_failed))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })


                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    // Stop Progress Dialog on Stop()
    @Override
    public void onStop() {
        super.onStop();
        // Closes the spinner when the fragment stops, including after a sign-in path finishes the
        // host activity without dismissing it.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
