package com.selmelor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;

/**
 * The save of the form screens: confirm() asks with one of the POST or SAVE texts (title, message,
 * button, progress message), then shows the progress dialog and runs the write; saved(text) is
 * the write's end: it dismisses the dialog, then toasts text and finishes or toasts the error.
 */
public abstract class FormActivity extends AboutActivity {

    static final String[] POST = {"Confirm Post", "Are you sure you want to post ?", "Post", "Posting data.. just a second"};
    static final String[] SAVE = {"Confirm Save", "Are you sure you want to Save data ?", "Save", "Saving data.. just a second"};

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
    }

    void confirm(String[] texts, Runnable write) {
        new AlertDialog.Builder(this)
                .setTitle(texts[0])
                .setMessage(texts[1])
                .setPositiveButton(texts[2], (dialog, which) -> {
                    progressDialog.setMessage(texts[3]);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    write.run();
                })
                .setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss())
                .show();
    }

    OnCompleteListener<Void> saved(String text) {
        return task -> {
            progressDialog.dismiss();
            if (task.isSuccessful()) {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "Error: " + task.getException(), Toast.LENGTH_SHORT).show();
            }
        };
    }
}
