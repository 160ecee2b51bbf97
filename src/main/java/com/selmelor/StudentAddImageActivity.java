/*
 * Opens the system image picker as soon as it starts, and the pick result drives the rest.
 * onActivityResult maps the useIn extra to a Storage path and a database target, then shows a
 * blocking progress dialog. It uploads the file, fetches its download URL and writes that URL to
 * the target. The two async steps are chained, so the URL is requested only after a successful
 * upload. The activity finishes only after the database write succeeds.
 */
package com.selmelor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.HashMap;

/**
 * Picks an image, uploads it to Firebase Storage and writes its download URL where the "useIn"
 * extra says: teacherProfile, school_profile_image, Key_People (with "fileName" and "key"),
 * Gallery_Images or Slider_Images. Without useIn it is the photo of the "studentId" student.
 */
public class StudentAddImageActivity extends AppCompatActivity {

    /**
     * onActivityResult uses this request code to ignore results from other requests.
     */
    private static final int PICK_IMAGE = 1;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_add_image);
        progressDialog = new ProgressDialog(this);
        // The picker opens straight away; chooseImage can be called again from the view to reopen
        // it after a cancel.
        chooseImage(null);
    }

    public void chooseImage(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select Image"), PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE) return;
        // A cancelled or empty pick leaves the activity open so the user can pick again.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            Toast.makeText(this, "No Image Selected", Toast.LENGTH_SHORT).show();
            return;
        }

        DatabaseReference schoolRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP");
        // The current time in milliseconds names new gallery and slider entries, the same in
        // Storage and the database.
        String key = String.valueOf(System.currentTimeMillis());
        String useIn = getIntent().getStringExtra("useIn");
        // A missing useIn falls through to the default branch, the student photo.
        if (useIn == null) useIn = "studentId";
        String filePath;
        DatabaseReference target;
        switch (useIn) {
            case "teacherProfile":
                // The signed-in teacher's uid names both the file and the profile node, so a new
                // upload replaces the earlier file.
                String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                filePath = "Teacher_Images/" + uid;
                target = schoolRef.child("Teachers_Info").child(uid).child("image");
                break;
            case "school_profile_image":
                // A fixed path, so each upload overwrites the single school image.
                filePath = "School_Profile/School_Image";
                target = schoolRef.child("School_Profile").child("School_Image");
                break;
            case "Key_People":
                // This case needs both the fileName and key extras: fileName names the file, and
                // key picks the person whose image field is set.
                filePath = "Key_People/" + getIntent().getStringExtra("fileName");
                target = schoolRef.child("School_Profile").child("Key_People")
                        .child(getIntent().getStringExtra("key")).child("image");
                break;
            case "Gallery_Images":
                filePath = "Gallery_Images/" + key;
                target = schoolRef.child("School_Gallery").child("Gallery_Images").child(key);
                break;
            case "Slider_Images":
                filePath = "Slider_Images/" + key;
                target = schoolRef.child("DashBoard").child("Banner_Slider").child("Slider_Content").child(key);
                break;
            default:
                String studentId = getIntent().getStringExtra("studentId");
                // Student photos are named by student id, so a re-upload replaces the earlier
                // file.
                filePath = "Student_Images/" + studentId;
                target = schoolRef.child("Students_Info").child(studentId).child("imageUrl");
        }
        // Gallery and slider entries are new nodes holding the key and the image, as their lists
        // read them; every other use stores the URL alone.
        final boolean isListEntry = useIn.equals("Gallery_Images") || useIn.equals("Slider_Images");

        progressDialog.setMessage("Uploading image.. just a second");
        // Making the dialog non-cancelable stops the user dismissing it while the upload and write
        // run.
        progressDialog.setCancelable(false);
        progressDialog.show();

        final StorageReference imageRef = FirebaseStorage.getInstance().getReference().child(filePath);
        // continueWithTask rethrows an upload failure, so it reaches the final listener instead of
        // a URL being requested for a failed upload.
        imageRef.putFile(data.getData()).continueWithTask(task -> {
            if (!task.isSuccessful()) throw task.getException();
            return imageRef.getDownloadUrl();
        }).addOnCompleteListener(task -> {
            // A failure in either the upload or the URL fetch is reported here, and the activity
            // stays open.
            if (!task.isSuccessful()) {
                progressDialog.dismiss();
                Toast.makeText(this, "Error: " + task.getException(), Toast.LENGTH_LONG).show();
                return;
            }
            Uri uri = task.getResult();
            // Every target except a new gallery or slider entry stores the URL string alone.
            Object value = uri.toString();
            if (isListEntry) {
                HashMap<String, String> entry = new HashMap<>();
                entry.put("key", key);
                entry.put("image", uri.toString());
                value = entry;
            }
            // The dialog closes in both cases; only success finishes the activity, and a failure
            // leaves it open with the error shown.
            target.setValue(value).addOnCompleteListener(done -> {
                progressDialog.dismiss();
                Toast.makeText(this, done.isSuccessful() ? "Image Uploaded" : "Error: " + done.getException(), Toast.LENGTH_LONG).show();
                if (done.isSuccessful()) finish();
            });
        });
    }
}
