/*
 * Lets staff write a notice, optionally prefilled from extras, and publishes it in two independent
 * steps. First it pushes title, desc and a formatted date under the root Notifications node. Then
 * it sends an FCM message to the default topic through Retrofit. Neither step is awaited, and the
 * screen reports success and closes right away.
 */
package com.selmelor;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.FirebaseDatabase;
import com.selmelor.Common.Common;
import com.selmelor.NotificationModel.FCMResponse;
import com.selmelor.NotificationModel.NotificationWithDataMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Writes a notification under the root Notifications node (NotificationsActivity lists it) and
 * sends it to the school's default topic.
 */
public class SendNotificationActivity extends AppCompatActivity {

    EditText editTitle, editMessage;
    /**
     * An optional extra that goes into the data part only; when it is null, no action key is sent.
     */
    String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_notification);
        setTitle("Send Notification");
        editTitle = findViewById(R.id.editTitle);
        editMessage = findViewById(R.id.editMessage);
        editTitle.setText(getIntent().getStringExtra("msgTitle"));
        editMessage.setText(getIntent().getStringExtra("msgDesc"));
        action = getIntent().getStringExtra("action");
    }

    public void sendNotification(View view) {
        String title = editTitle.getText().toString().trim();
        String message = editMessage.getText().toString().trim();
        // Only the title is required; an empty message is stored and sent as an empty string.
        if (title.isEmpty()) {
            editTitle.setError("Title can't be Blank");
            editTitle.requestFocus();
            return;
        }
        Map<String, Object> notification = new HashMap<>();
        notification.put("title", title);
        notification.put("desc", message);
        // The send time is stored as display text: day-month-year, then 12-hour time with an
        // English AM/PM marker.
        notification.put("date", new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH).format(new Date()));
        // push() creates a new time-ordered key, so every send adds a notice and none is
        // overwritten.
        FirebaseDatabase.getInstance().getReference().child("Notifications").push().setValue(notification);

        // The notification part uses the key "body" where the stored record uses "desc"; sound
        // "default" requests the device's default sound.
        Map<String, String> content = new HashMap<>();
        content.put("title", title);
        content.put("body", message);
        content.put("sound", "default");
        // The data part starts as a copy of the notification fields, so the title and body also
        // reach the app as data.
        Map<String, String> data = new HashMap<>(content);
        if (action != null) {
            data.put("action", action);
        }
        // The message is addressed to "/topics/" plus the default topic, so every device
        // subscribed to that topic receives it.
        Common.getNotificationWithDataService()
                .sendNotification(new NotificationWithDataMessage("/topics/" + AnalyticsApplication.defaultFCMTopic, content, data))
                .enqueue(new Callback<FCMResponse>() {
                    // The response, including its success count, is ignored.
                    @Override
                    public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {
                    }

                    @Override
                    public void onFailure(Call<FCMResponse> call, Throwable t) {
                        // A failure is only logged, because the user has already been told the
                        // notification was sent.
                        Log.i("ERROR", t.getMessage());
                    }
                });
        // The toast shows and the activity finishes without waiting for the database write or the
        // FCM send.
        Toast.makeText(this, "Notification Sent", Toast.LENGTH_SHORT).show();
        finish();
    }
}
