/*
 * Checks that three fields are filled and, after confirmation, writes one record to the default
 * database under a key that is either passed in or made from the current time. The record also
 * stores its own key, and it carries the image value only when the intent supplied one.
 */
package com.selmelor;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

/**
 * Adds a key person (post title, name, phone) under KPS_School_APP/School_Profile/Key_People/<key>.
 * Opened from KeyPeopleAdapter's edit with the "key", "title", "name", "phone" and "image"
 * extras, it prefills the fields and saves over that key, keeping the image.
 */
public class AddKeyPeopleActivity extends FormActivity {

    private EditText editTitle, editName, editPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_key_people);
        setTitle("Key People");
        editTitle = findViewById(R.id.editTitle);
        editName = findViewById(R.id.editName);
        editPhone = findViewById(R.id.editPhone);

        // Null extras leave the fields empty when a new person is added.
        editTitle.setText(getIntent().getStringExtra("title"));
        editName.setText(getIntent().getStringExtra("name"));
        editPhone.setText(getIntent().getStringExtra("phone"));
    }

    public void sendData(View view) {
        final String title = editTitle.getText().toString().trim();
        final String name = editName.getText().toString().trim();
        final String phone = editPhone.getText().toString().trim();

        // Fields are checked in title, name, phone order; only the first blank one is flagged and
        // nothing is saved.
        if (title.isEmpty()) {
            editTitle.setError("Field can't be Blank");
            editTitle.requestFocus();
        } else if (name.isEmpty()) {
            editName.setError("Field can't be Blank");
            editName.requestFocus();
        } else if (phone.isEmpty()) {
            editPhone.setError("Field can't be Blank");
            editPhone.requestFocus();
        } else {
            confirm(SAVE, () -> {
                // The adapter passes a missing key as the text "null".
                String key = getIntent().getStringExtra("key");
                // A new person gets a millisecond time key, so people are stored in the order they
                // were added.
                if (key == null || key.equals("null")) {
                    key = String.valueOf(System.currentTimeMillis());
                }
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("postTitle", title);
                hashMap.put("name", name);
                hashMap.put("phone", phone);
                // The key is stored inside the record as well, so whoever reads the record can
                // address the same node for an edit.
                hashMap.put("key", key);
                // setValue replaces the whole node, so an edited image survives only because it is
                // written back here; a new person has no image field.
                if (getIntent().getStringExtra("image") != null) {
                    hashMap.put("image", getIntent().getStringExtra("image"));
                }
                // Unlike homework and results, key people live in the default database.
                FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("School_Profile")
                        .child("Key_People").child(key).setValue(hashMap)
                        .addOnCompleteListener(saved("Saved successfully"));
            });
        }
    }
}
