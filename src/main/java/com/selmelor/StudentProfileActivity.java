/*
 * Shows one student's record from the realtime database and lets it be edited field by field, with
 * delete, messaging, attendance and SMS actions in the options menu. onCreate reads the id from
 * the launching intent and attaches a persistent listener to that student's node. Each snapshot
 * fills the views and photo, may show a blocked-account dialog, and re-attaches a bus stop
 * listener that resolves the stop name and fills the list used by the bus stop editor. The edit
 * dialogs write one child of the student node, and the student listener then brings the new value
 * back into the views. Delete removes the node first and, only after that succeeds, removes
 * attendance, private messages and the stored photo; the listeners kept in fields are removed in
 * onDestroy.
 */
package com.selmelor;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.selmelor.Config.Config;
import com.selmelor.Model.BusStop;
import com.selmelor.Model.Student;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class StudentProfileActivity extends AboutActivity {

    /**
     * Each screen's own; it keeps "not_available" until a student snapshot arrives, and its
     * onCreate or latest snapshot sets it.
     */
    private String busStopId = "not_available";
    /**
     * Starts as "not_available". onCreate replaces it with the intent extra, and each student
     * snapshot replaces it again with that record's studentId, so later writes and launched
     * screens use the stored id.
     */
    private String studentId = "not_available";
    /**
     * attendanceRef points into the database held by AnalyticsApplication.ATTENDANCE_DATABASE; the
     * others use the default instance. busStopsRef and messagingRef stay null until first
     * attached, and the null checks before removing their listeners rely on that.
     */
    DatabaseReference attendanceRef, studentsInfo_Ref, busStopsRef, studentRef, messagingRef;
    // The live listeners, removed at onDestroy; the bus stop and messaging ones also before they are added again.
    ValueEventListener studentListener, busStopsListener, messagingListener;
    TextView txtName, txtFName, txtMName, txtPhone, txtAddress, txtBusStop, txtClass, txtRollNo, txtStudentId;
    EditText editInfo;
    ImageView imageView;
    /**
     * Taken from the latest snapshot. The delete flow uses it to find the stored photo, and skips
     * the photo when it is null or empty.
     */
    private String imageUrl;
    /**
     * Cleared and refilled on every bus stop snapshot. The bus stop dialog's adapter is given this
     * same list object, so it offers whatever the last snapshot held.
     */
    ArrayList<BusStop> busStopArrayList = new ArrayList<>();

    String[] busStopList = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_profile);

        // An empty policy detects nothing. sendSMS makes its blocking HTTP call on a thread of its
        // own.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().build();
        StrictMode.setThreadPolicy(policy);

        txtName =  findViewById(R.id.txtName);
        txtFName =  findViewById(R.id.txtFName);
        txtMName = findViewById(R.id.txtMName);
        txtAddress = findViewById(R.id.txtAddress);
        txtBusStop =  findViewById(R.id.txtBusStop);
        txtPhone = findViewById(R.id.txtPhone);
        txtClass =  findViewById(R.id.txtClass);
        txtRollNo = findViewById(R.id.txtRollNo);
        txtStudentId = findViewById(R.id.txtStudentId);

        txtStudentId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads studentId at click time, so it shows the id of the latest snapshot.
                QrDialog qr = new QrDialog(studentId);
                qr.show(getSupportFragmentManager(), "StudentId");
            }
        });

        txtStudentId.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The first argument is only the clip's label; the copied text is whatever the id
                // view currently shows.
                ClipData clip = ClipData.newPlainText("Code is Copied on ClipBoard", txtStudentId.getText());
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(getApplicationContext(), "Copied on clipboard", Toast.LENGTH_LONG).show();
                // Returning true consumes the long press, so the plain click that opens the QR
                // dialog does not also fire.
                return true;
            }
        });

        studentId = getIntent().getStringExtra("studentId");
        imageView = findViewById(R.id.imgStudent);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(StudentProfileActivity.this, StudentAddImageActivity.class);
                intent.putExtra("studentId", studentId);
                startActivity(intent);
            }
        });

        attendanceRef = AnalyticsApplication.ATTENDANCE_DATABASE.getReference("KPS_School_APP").child("Session_Data")
                .child("Attendance");

        studentsInfo_Ref = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info");

        // Fixed for the life of the screen. A later snapshot that changes studentId does not move
        // this listener.
        studentRef = studentsInfo_Ref.child(studentId);
        // addValueEventListener returns the listener it was given, and it is kept so onDestroy can
        // detach it.
        studentListener = studentRef.addValueEventListener(new ValueEventListener() {
            @SuppressLint("CheckResult")
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // If the node is missing, the views keep their layout text and no bus stop
                // listener is attached.
                if (dataSnapshot.exists()) {
                    try {
                        // Only an explicit false shows the block dialog; an absent or null flag
                        // does nothing. Because the listener is persistent, every snapshot with
                        // false shows another dialog.
                        if (dataSnapshot.child("accountActive").exists()) {
                            Boolean accountStatus = dataSnapshot.child("accountActive").getValue(Boolean.class);
                            if (accountStatus != null) {
                                if (!accountStatus) {
                                    showBlockDialog();
                                }
                            }
                        }

                        Student student = dataSnapshot.getValue(Student.class);
                        if (student != null) {
                            txtName.setText(student.getName());
                            txtFName.setText(student.getFatherName());
                            txtMName.setText(student.getMotherName());
                            txtAddress.setText(student.getAddress());
                            txtPhone.setText(student.getPhone());
                            txtRollNo.setText(student.getClassRollNo());
                            studentId = student.getStudentId();
                            busStopId = student.getBusStopId();
                            txtStudentId.setText(student.getStudentId());
                            // Joins class number and section with one space, so "5" and "B"
                            // display as "5 B".
                            String classVal = student.getClassNo() + " " + student.getClassSection();
                            txtClass.setText(classVal);
                            imageUrl = student.getImageUrl();

                            RequestOptions options = new RequestOptions();
                            options.placeholder(R.drawable.ic_account_circle_black_24dp);
                            options.error(R.drawable.ic_account_circle_black_24dp);
                            Glide.with(StudentProfileActivity.this)
                                    .setDefaultRequestOptions(options)
                                    .load(student.getImageUrl())
                                    .into(imageView);


                            // Removing the previous listener first means each student snapshot
                            // leaves exactly one bus stop listener attached.
                            if (busStopsRef != null) {
                                busStopsRef.removeEventListener(busStopsListener);
                            }
                            busStopsRef = FirebaseDatabase.getInstance().
                                    getReference("KPS_School_APP").child("Bus_Schedule")
                                    .child("Bus_Stops");
                            busStopsListener = busStopsRef.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    // The list is cleared even when the snapshot is empty, so the
                                    // editor then offers no stops.
                                    busStopArrayList.clear();
                                    if (dataSnapshot.exists()) {
                                        // A null busStopId, or an id with no matching child (such
                                        // as "not_available"), shows "N/A".
                                        if (busStopId != null) {
                                            if (dataSnapshot.child(busStopId).exists()) {
                                                String stopName = dataSnapshot.child(busStopId).
                                                        child("stopName").getValue(String.class);
                                                txtBusStop.setText(stopName);
                                            } else {
                                                txtBusStop.setText("N/A");
                                            }
                                        } else {
                                            txtBusStop.setText("N/A");
                                        }


                                        // Every stop under Bus_Stops is added, not only the
                                        // student's own, because the list feeds the editor's
                                        // suggestions.
                                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                            BusStop busStop = snapshot.getValue(BusStop.class);
                                            busStopArrayList.add(busStop);
                                        }
                                    }
                                }

                                // On cancel the name and list keep their last values.
                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    /**
     * The dialog is not cancelable, so only its buttons close it. "OK" keeps an admin on the
     * screen but finishes it for everyone else, and "Go Back" always finishes it.
     */
    private void showBlockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Account Blocked");
        builder.setCancelable(false);
        builder.setMessage("Services for this student are blocked");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AnalyticsApplication.isAdminAccess) {
                    dialog.dismiss();
                } else {
                    finish();
                }

            }
        });
        builder.setNegativeButton("Go Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Maps the tapped edit button to the matching student child key and pre-fills the dialog with
     * the text currently shown. Any other id does nothing.
     */
    public void edit(View view) {
        switch (view.getId()) {
            case R.id.editFName:
                showEditDialog(txtFName.getText().toString(), "fatherName");
                break;
            case R.id.editMName:
                showEditDialog(txtMName.getText().toString(), "motherName");
                break;
            case R.id.editName:
                showEditDialog(txtName.getText().toString(), "name");
                break;
            case R.id.editAddress:
                showEditDialog(txtAddress.getText().toString(), "address");
                break;
            case R.id.editPhone:
                showEditDialog(txtPhone.getText().toString(), "phone");
                break;
        }
    }

    /**
     * value is the current stop id, stopName is the name shown in the field, and editType is both
     * the dialog label and the child key written to.
     */
    public void showEditBusStopDialog(String value, String stopName, final String editType) {
        // A one-element array lets the item click listener store the chosen id, because the inner
        // class can only capture effectively final locals.
        final String[] newStop = new String[1];
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LinearLayout linearLayout;
        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(30, 20, 30, 20);


        AutoCompleteTextView autoCompleteTextView = new AutoCompleteTextView(this);
        // The adapter filters busStopArrayList as the user types. Each row's text is the item's
        // toString, which is ArrayAdapter's default.
        ArrayAdapter adapterBusStop = new ArrayAdapter<BusStop>(this, android.R.layout.simple_list_item_1, busStopArrayList);
        autoCompleteTextView.setAdapter(adapterBusStop);
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the item from the adapter attached to the list, so position indexes the
                // filtered results rather than the full list.
                BusStop busStop = (BusStop) parent.getAdapter().getItem(position);
                newStop[0] = busStop.getStopId();
            }
        });
        autoCompleteTextView.setText(stopName);
        autoCompleteTextView.setMaxLines(1);

        linearLayout.addView(autoCompleteTextView);
        builder.setMessage("Edit " + editType + " and click on Save");
        builder.setTitle("Edit " + editType);
        builder.setCancelable(false);
        // The second setView replaces the first, so the dialog's content is the padded layout that
        // holds the field.
        builder.setView(autoCompleteTextView);
        builder.setView(linearLayout);


        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                // newStop is set only by picking a dropdown item. Typing a name without picking
                // leaves it null, so the original id is written back. For example, opening with
                // "S1" and typing another name saves "S1" again.
                String newEditStop = newStop[0];
                String infoUpdated;
                if (newEditStop != null) {
                    infoUpdated = newEditStop;
                } else {
                    infoUpdated = value;
                }
                // Uses the studentId field as it is when Save is clicked, which is the id from the
                // latest snapshot.
                studentsInfo_Ref.child(studentId).child(editType).setValue(infoUpdated);
                Toast.makeText(StudentProfileActivity.this, "Info Updated", Toast.LENGTH_LONG).show();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    public void showEditDialog(String value, final String editType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LinearLayout linearLayout;
        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(30, 20, 30, 20);


        // Kept in a field, and reassigned each time a dialog opens. Save reads it at click time,
        // so it takes the text of the most recently created field.
        editInfo = new EditText(this);
        editInfo.setText(value);
        editInfo.setMaxLines(1);


        linearLayout.addView(editInfo);
        builder.setMessage("Edit " + editType + " and click on Save");
        builder.setTitle("Edit " + editType);
        builder.setCancelable(false);
        builder.setView(editInfo);
        builder.setView(linearLayout);


        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Saved exactly as typed, with no trimming or check; an empty field writes an
                // empty string.
                String infoUpdated = editInfo.getText().toString();
                studentsInfo_Ref.child(studentId).child(editType).setValue(infoUpdated);
                Toast.makeText(StudentProfileActivity.this, "Info Updated", Toast.LENGTH_LONG).show();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The parameter shadows the studentId field, so the id passed in is used throughout.
     */
    public void showDeleteDialog(final String studentId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(StudentProfileActivity.this);
        builder.setTitle("Confirm Delete");
        builder.setMessage("Are you sure you want to Delete ?");

        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The clean-up runs only in the success listener, so if this remove fails,
                // attendance, messages and the photo stay untouched.
                studentsInfo_Ref.child(studentId).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        try {
                            // Reads the attendance node once and removes it only if data exists
                            // there.
                            ValueEventListener attendanceListener = new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {
                                        attendanceRef.child(studentId).removeValue();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            };
                            // A single-value listener detaches itself after its one callback, so
                            // nothing needs removing later.
                            attendanceRef.child(studentId).addListenerForSingleValueEvent(attendanceListener);

                            // Deleting messages of student
                            final DatabaseReference privateMessagesRef;
                            privateMessagesRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").
                                    child("Session_Data").child("Private_Messages");

                            ValueEventListener privateMessagesListener = new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {
                                        privateMessagesRef.child(studentId).removeValue();

                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            };
                            privateMessagesRef.child(studentId).addListenerForSingleValueEvent(privateMessagesListener);

                            // Delete Student Image
                            if (imageUrl != null && !imageUrl.isEmpty()) {
                                StorageReference photoRef = FirebaseStorage.getInstance().getReferenceFromUrl(imageUrl);
                                photoRef.delete();
                            }

                            // The screen finishes without waiting for the attendance, message and
                            // photo deletes, which complete asynchronously.
                            finish();

                            Toast.makeText(StudentProfileActivity.this, "Student Deleted Successfully", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Admins get a separate menu resource; both inflations return true so the menu is shown.
        if (AnalyticsApplication.isAdminAccess) {
            getMenuInflater().inflate(R.menu.student_profile_admin, menu);
        } else {
            getMenuInflater().inflate(R.menu.student_profile, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_delete) {
            // For non-admins the item is consumed and nothing happens.
            if (AnalyticsApplication.isAdminAccess) {
                showDeleteDialog(studentId);
            }
            return true;
        }
        if (id == R.id.action_private_message) {

            Intent intent = new Intent(this, PrivateMessageActivity.class);
            intent.putExtra("studentId", studentId);
            intent.putExtra("user", "T");
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_edit_profile) {

            Intent intent = new Intent(this, EditStudentInfoActivity.class);
            intent.putExtra("studentId", studentId);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_view_attendance) {
            // Passes the id text currently shown rather than the field. Before the first snapshot
            // arrives, that is the layout's text.
            startActivity(new Intent(this, ViewAttendanceActivity.class).putExtra
                    ("studentId", this.txtStudentId.getText().toString()));
            return true;
        }

        if(id == R.id.action_send_registration_sms){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirm "  + "SMS");
            builder.setCancelable(false);
            builder.setMessage("Are you sure you want to send "  + "Registration SMS to Parent again?");
            builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {

                        // Built from the displayed name and id, trimmed, at the moment Send is
                        // clicked.
                        String msg = "Dear Parent, Now monitor your child " + txtName.getText().toString().trim() + " registered in GREENFIELD ACADEMY. Use Student ID " +
                                txtStudentId.getText().toString().trim() + " in school App " + Config.APP_LINK +  "\n(www.appmaker.example)";

                        if (AnalyticsApplication.SMS_ALERT_STATUS.equals("all") || AnalyticsApplication.SMS_ALERT_STATUS.equals("limited")){
                            String phone = txtPhone.getText().toString().trim();
                            // Needs at least ten characters and rejects the two all-same ten-digit
                            // strings. "1234567890" passes, while "12345" and "0000000000" show
                            // "Invalid Phone No.".
                            if(phone.length() >= 10){
                                if(!phone.equals("9999999999") && !phone.equals("0000000000")){
                                    sendSMS(txtPhone.getText().toString().trim(), msg);
                                }else{
                                    Toast.makeText(StudentProfileActivity.this, "Invalid Phone No.", Toast.LENGTH_SHORT).show();
                                }

                            }else{
                                Toast.makeText(StudentProfileActivity.this, "Invalid Phone No.", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(StudentProfileActivity.this, "SMS Sending is turned off by admin", Toast.LENGTH_SHORT).show();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }

        if (id == R.id.action_send_custom_sms) {
            Intent intent = new Intent(StudentProfileActivity.this, SendSmsActivity.class);
            intent.putExtra("sendTo", "single");
            intent.putExtra("phone",  txtPhone.getText().toString().trim());
            intent.putExtra("name",  txtName.getText().toString().trim());
            startActivity(intent);

        }else if(id == R.id.action_messaging){
            showSwitchDialog( "Messaging Status");
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendSMS(final String phone, final String msg) {
        // The HTTP call blocks, so it runs on a thread of its own; its toasts are shown on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Construct data
                    String phoneVal = phone;
                    // Only a number exactly ten characters long gets the prefix, so "1234567890"
                    // is sent as "911234567890". Longer numbers are sent unchanged.
                    if(phone.length() == 10){
                        phoneVal = "91" + phone;
                    }
                    String apiKey = "apikey=" +   AnalyticsApplication.SMS_API_KEY ;
                    // Encoded so that characters like '&' in the text cannot add request parameters
                    String message = "&message=" + URLEncoder.encode(msg, "UTF-8");
                    String sender = "&sender=" + AnalyticsApplication.SMS_SENDER_ID;
                    String numbers = "&numbers=" + phoneVal;



                    // Send data
                    HttpURLConnection conn = (HttpURLConnection) new URL("https://api.textlocal.in/send/?").openConnection();
                    // The form body reads apikey=…&numbers=…&message=…&sender=…. Only the message
                    // part is URL-encoded.
                    String data = apiKey + numbers + message + sender;




                    // setDoOutput must be set before getOutputStream so that the body can be
                    // written with the POST.
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Length", Integer.toString(data.length()));
                    conn.getOutputStream().write(data.getBytes("UTF-8"));
                    // getInputStream completes the request and waits for the reply. An error
                    // status throws, and the catch shows it as an "Error:" toast.
                    final BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    final StringBuffer stringBuffer = new StringBuffer();
                    String line;
                    while ((line = rd.readLine()) != null) {
                        // Copied into a final local so the Runnable can capture it; each response
                        // line becomes its own toast.
                        final String shown = line;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(StudentProfileActivity.this, "" + shown.toString(), Toast.LENGTH_LONG).show();
                            }
                        });


                    }
                    rd.close();


                } catch (Exception e) {
                    // Toasts must be shown from the main thread, so the error is posted there like
                    // the response lines.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(StudentProfileActivity.this, "Error: " + e.toString(), Toast.LENGTH_LONG).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();



    }

    public void privateMessage(View view) {

        Intent intent = new Intent(this, PrivateMessageActivity.class);
        intent.putExtra("studentId", studentId);
        intent.putExtra("user", "T");
        startActivity(intent);

    }

    public void showSwitchDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Inflated without a parent because the dialog supplies the container when it attaches the
        // view.
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_layout_switch, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        builder.setTitle(title);
        final Switch aSwitch =  dialogView.findViewById(R.id.previewSwitch);
        aSwitch.setText("Messaging Permission ");


        // Persistent listener: the switch follows the stored value while the dialog is open; if
        // messagingActive is absent the layout's default state stays. It replaces the listener of
        // any dialog opened before.
        if (messagingRef != null) {
            messagingRef.removeEventListener(messagingListener);
        }
        messagingRef = studentsInfo_Ref.child(studentId);
        // Watches the whole student node, so any change to that student re-applies the stored
        // messaging flag to the switch.
        messagingListener = messagingRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    if (dataSnapshot.child("messagingActive").exists()) {
                        Boolean messagingStatus = dataSnapshot.child("messagingActive").getValue(Boolean.class);
                        if (messagingStatus != null) {
                            // setChecked fires the change listener below only when the state
                            // actually changes, and that listener then writes the same value back.
                            aSwitch.setChecked(messagingStatus);
                        } else {
                            // A flag that exists but reads as null turns the switch on.
                            aSwitch.setChecked(true);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle is written at once. Cancel does not undo it, and Save only shows a
                // toast.
                studentsInfo_Ref.child(studentId).child("messagingActive")
                        .setValue(isChecked);
            }
        });


        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                Toast.makeText(StudentProfileActivity.this, "Setting Updated", Toast.LENGTH_LONG).show();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void attendanceHistory(View view) {

        startActivity(new Intent(this, ViewAttendanceActivity.class).putExtra
                ("studentId", this.txtStudentId.getText().toString()));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // studentRef is always set in onCreate, so it needs no null check, unlike the two
        // references that may never have been attached.
        studentRef.removeEventListener(studentListener);
        if (busStopsRef != null) {
            busStopsRef.removeEventListener(busStopsListener);
        }
        if (messagingRef != null) {
            messagingRef.removeEventListener(messagingListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes the screen and runs its return transition if one was set; otherwise it finishes
        // normally.
        ActivityCompat.finishAfterTransition(this);
    }

    public void editBusStop(View view) {
        // busStopId may still be "not_available", or null if the record has none. The dialog
        // writes that value back when no stop is picked.
        showEditBusStopDialog(busStopId, txtBusStop.getText().toString(), "busStopId");
    }
}
