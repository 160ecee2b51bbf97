/*
 * Takes the recipient from the "phone" and "name" extras and checks the typed message, the admin's
 * SMS setting and the number. It then posts the request on the UI thread and shows each line of
 * the reply as a toast. The checks in sendSms decide whether sendSMS runs at all, and sendSMS
 * turns any error into a toast.
 */
package com.selmelor;

import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends a typed SMS to one parent ("phone" and "name" extras) through the same Textlocal request
 * as StudentProfileActivity's registration SMS, under the same SMS_ALERT_STATUS and number checks.
 */
public class SendSmsActivity extends AboutActivity {

    EditText editMessage;
    /**
     * Null if the extra is missing, and sendSms then rejects it as an invalid number.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sms);
        setTitle("Send SMS");

        // The request runs on the main thread from the button; this empty policy allows that.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().build());

        phone = getIntent().getStringExtra("phone");
        TextView txtTo = findViewById(R.id.txtTo);
        txtTo.setText("To: " + getIntent().getStringExtra("name") + " (" + phone + ")");
        editMessage = findViewById(R.id.editMessage);
    }

    public void sendSms(View view) {
        String msg = editMessage.getText().toString().trim();
        if (msg.isEmpty()) {
            editMessage.setError("Field can't be Blank");
            editMessage.requestFocus();
        } else if (!AnalyticsApplication.SMS_ALERT_STATUS.equals("all") && !AnalyticsApplication.SMS_ALERT_STATUS.equals("limited")) {
            Toast.makeText(this, "SMS Sending is turned off by admin", Toast.LENGTH_SHORT).show();
        } else if (phone == null || phone.length() < 10 || phone.equals("9999999999") || phone.equals("0000000000")) {
            Toast.makeText(this, "Invalid Phone No.", Toast.LENGTH_SHORT).show();
        } else {
            sendSMS(phone, msg);
        }
    }

    private void sendSMS(String phone, String msg) {
        try {
            String phoneVal = phone;
            // A ten-digit number gets the 91 country code, so "9876543210" becomes "919876543210";
            // longer numbers are sent as given.
            if (phone.length() == 10) {
                phoneVal = "91" + phone;
            }
            // Only the message is URL-encoded; the key, number and sender id go into the body as
            // they are.
            String data = "apikey=" + AnalyticsApplication.SMS_API_KEY
                    + "&numbers=" + phoneVal
                    + "&message=" + URLEncoder.encode(msg, "UTF-8")
                    + "&sender=" + AnalyticsApplication.SMS_SENDER_ID;

            HttpURLConnection conn = (HttpURLConnection) new URL("https://api.textlocal.in/send/?").openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length()));
            conn.getOutputStream().write(data.getBytes("UTF-8"));
            // getInputStream blocks until the reply arrives, and each line of it becomes its own
            // toast.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null) {
                Toast.makeText(this, line, Toast.LENGTH_LONG).show();
            }
            rd.close();
        } catch (Exception e) {
            // Any exception, including an HTTP error status raised by getInputStream, is shown to
            // the user and printed; the send is not retried.
            Toast.makeText(this, "Error: " + e.toString(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
