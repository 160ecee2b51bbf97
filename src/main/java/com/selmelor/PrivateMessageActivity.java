/*
 * Shows and sends the private chat messages stored under one student's node in the Realtime
 * Database. The student's id comes from the "studentId" intent extra. onCreate attaches two
 * listeners that stay for the activity's life: one on the student's info, which hides the send row
 * when messaging is switched off, and one on the messages, which rebuilds the list and its adapter
 * on each change. Sending writes a push-keyed message and updates lastMessage and lastMessageOn,
 * and when the sender type is "school" it also notifies each of the student's parents through FCM.
 * onResume attaches, and onPause removes, a listener that marks the other side's messages as seen,
 * but only for parents and for teachers whose allotted class is exactly three characters long.
 */
package com.selmelor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Adapters.PrivateMessageAdapter;
import com.selmelor.Common.Common;
import com.selmelor.Model.PrivateMessage;
import com.selmelor.Model.Student;
import com.selmelor.NotificationModel.FCMResponse;
import com.selmelor.NotificationModel.NotificationWithDataMessage;
import com.selmelor.NotificationModel.Token;
import com.selmelor.Remote.IFCMNotificationWithDataService;

import io.paperdb.Paper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrivateMessageActivity extends AboutActivity {

   /**
    * databaseReference is the Session_Data node. sendMsgRef is
    * Private_Messages/<studentId>/messages under it, which holds every message of this chat.
    */
   private DatabaseReference databaseReference,sendMsgRef;
    RelativeLayout layoutSend;
    TextView blockMessage;
    private PrivateMessageAdapter messagesAdapter;
    private RecyclerView recyclerView;
    private EditText editText;
    ImageView imgSend;
   private FirebaseDatabase firebaseDatabase;
    /**
     * seenMessage sets this on resume for qualifying users, and onPause removes it, so messages
     * are marked as seen only while the screen is in the foreground.
     */
    ValueEventListener isSeenListener;
    private DatabaseReference studentRef;
    /**
     * These are kept so that onDestroy can detach the same listener instances. An attached
     * listener would go on calling back into a finished activity.
     */
    private ValueEventListener studentListener, messagesListener;
    /**
     * messageList and studentId belong to this chat: onCreate assigns messageList a new list, and
     * the listeners fill it. name and uid are static, so all instances share them.
     */
    List<PrivateMessage> messageList;
    static  String name,uid;
    private String studentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_message);
        blockMessage = findViewById(R.id.blockMessage);
        layoutSend = findViewById(R.id.layoutSend);

        // Every database path in this class is built from this id, so the activity needs the extra
        // to be present.
        studentId = getIntent().getStringExtra("studentId");

        Paper.init(this);

        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReference = firebaseDatabase.getReference("KPS_School_APP").child("Session_Data");
        // keepSynced(true) keeps a local copy of the session data current even when no listener is
        // active, so a chat reopened offline can still fill from cache.
        databaseReference.keepSynced(true);

        sendMsgRef = databaseReference.child("Private_Messages").child(studentId).child("messages");
        sendMsgRef.keepSynced(true);


        // This listener stays attached while the student node changes, until onDestroy. Only an
        // explicit false in messagingActive blocks sending. A missing or null value leaves the
        // send row as it is.
        studentRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info").child(studentId);
        studentListener = studentRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                            try {

                                if (dataSnapshot.child("messagingActive").exists()){
                                    Boolean isActive = dataSnapshot.child("messagingActive").getValue(Boolean.class);
                                    if (isActive!=null && !isActive){
                                        showBlockDialog();
                                        // Nothing in this class makes the send row visible again,
                                        // so once the flag is seen as false the block lasts for
                                        // this screen's life.
                                        layoutSend.setVisibility(View.GONE);
                                        blockMessage.setVisibility(View.VISIBLE);
                                    }
                                }

                            }
                            catch (Exception e){
                                // A messagingActive value that is not a boolean makes getValue
                                // throw, which lands here and leaves the screen as it was.
                                e.printStackTrace();
                            }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        recyclerView= findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager= new LinearLayoutManager(getApplicationContext());
        // Stacking from the end fills the list from the bottom, so the newest message (the last
        // child) sits next to the input when the screen opens.
        manager.setStackFromEnd(true);
        recyclerView.setLayoutManager(manager);
        // This must exist before showMessages attaches its listener, because onDataChange clears
        // and refills this same instance.
        messageList= new ArrayList<>();

        // There must be a signed-in user here, because getCurrentUser returns null when no one is
        // signed in.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        showMessages();
        Paper.init(this);
        // The default of true covers a first run with nothing stored. The warning then appears on
        // every open until false is stored under "isChatWarning".
        boolean isChatWarning=Paper.book().read("isChatWarning",true);
        if (isChatWarning)
        {
            DialogFragment dialogFragment = new ChatWarningDialog();
            dialogFragment.show(getSupportFragmentManager(),"Chat_Warning");
        }

        editText=findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                editText.getText().toString().trim().isEmpty();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        imgSend=findViewById(R.id.imgSend);
        imgSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final String message = editText.getText().toString().trim();
                // The text was trimmed, so input made only of spaces or newlines counts as empty
                // and only shows the toast.
                if (message.isEmpty()){
                    Toast.makeText(PrivateMessageActivity.this, "Type a message first to send", Toast.LENGTH_SHORT).show();
                }
                else {
                    String usrTyp= Paper.book().read("current_user_type");
                    final String current_user= Paper.book().read("current_user");
                    // push() makes the key on the device from the time plus random characters,
                    // without a network round trip. The key is therefore known before the write
                    // and serves both as the child name and as the message's own id.
                    final String pushKey=sendMsgRef.push().getKey();
                    // ServerValue.TIMESTAMP is replaced by the server's clock in milliseconds when
                    // written, and showMessages reads it back as a Long. Every new message starts
                    // with seen set to false.
                    PrivateMessage textMessage =new PrivateMessage(pushKey,
                            usrTyp,
                            ServerValue.TIMESTAMP,
                            message,
                            false,
                            FirebaseAuth.getInstance().getCurrentUser().getUid(),
                            current_user);
                    sendMsgRef.child(pushKey).setValue(textMessage);
                    editText.setText("");

                    // Only a sender whose stored type is "school" triggers parent notifications.
                    // Messages from a parent notify no one.
                    if (usrTyp.equals("school"))
                        inItNotification(studentId,message,"message");

                    // lastMessage and lastMessageOn sit beside messages under the same student
                    // node. lastMessageOn is the device clock as a millisecond string, while each
                    // message's own time is server time.
                    databaseReference.child("Private_Messages").child(studentId).child("lastMessage").setValue(message);
                    databaseReference.child("Private_Messages").child(studentId).child("lastMessageOn").setValue(String.valueOf(System.currentTimeMillis()));

                        // messageList holds whatever the last snapshot delivered. With 4 messages
                        // loaded the student details are copied onto the chat node, and with 5 or
                        // more they are not, so setInfo runs only early in a conversation.
                        if (messageList!=null && messageList.size()<5)
                            setInfo();


                }



            }
        });

    }

    /**
     * The dialog cannot be cancelled, so back presses and outside touches do not dismiss it. "OK"
     * keeps an admin on the screen with the send row hidden and closes the screen for anyone else.
     * "Go Back" closes it for everyone.
     */
    private void showBlockDialog() {

        new AlertDialog.Builder(this)
                .setTitle("Messaging Blocked")
                .setCancelable(false)
                .setMessage("Messaging for this student is blocked")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (AnalyticsApplication.isAdminAccess){
                            dialogInterface.dismiss();
                        }else {
                            finish();
                        }

                    }
                })
                .setNegativeButton("Go Back", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .create().show();
    }

    /**
     * Each change rebuilds the whole list from scratch, until onDestroy removes the listener. Push
     * keys sort by creation time, so child order is send order.
     */
    private void showMessages() {
        messagesListener = databaseReference.child("Private_Messages").child(studentId).child("messages").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {


                try {
                    // Each snapshot carries all messages, so clearing first is what stops every
                    // change from appending duplicates of the earlier ones.
                    messageList.clear();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                        String pushId = snapshot.getKey();
                        String sendFrom = snapshot.child("sendFrom").getValue(String.class);
                        // The stored server milliseconds are turned into a locale date-time string
                        // here, so the PrivateMessage objects in the list carry display text
                        // rather than the raw number.
                        String time = PrivateMessageActivity.getTimeDate(snapshot.child("time").getValue(Long.class));
                        String sendMessage = snapshot.child("message").getValue(String.class);
                        Boolean seen = snapshot.child("seen").getValue(Boolean.class);
                        String senderUid = snapshot.child("senderUid").getValue(String.class);
                        String sendBy = snapshot.child("sendBy").getValue(String.class);
                        messageList.add(new PrivateMessage(pushId, sendFrom, time, sendMessage, seen, senderUid, sendBy));

                    }

                    // Each change builds a fresh adapter over the same messageList instance.
                    messagesAdapter=new PrivateMessageAdapter(PrivateMessageActivity.this, studentId,messageList);
                    messagesAdapter.notifyDataSetChanged();
                    recyclerView.setAdapter(messagesAdapter);
                    // updateUI runs after every rebuild, so the empty-state text follows the
                    // latest message count.
                    updateUI();
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // After a read is cancelled, for example when it is denied, the list keeps what it
                // last showed and updateUI is not called, so the progress bar stays visible.
                Toast.makeText(PrivateMessageActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The student record is read once. The keys under its parents child are taken as parent uids,
     * and each gets its own notification. For a student named A, the title is "New Message from
     * A's teacher".
     */
    private void inItNotification(String studentId, final String message, final String action) {

        FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info").child(studentId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // A student with no parents child gets no notification, and nothing else
                        // happens.
                        if (dataSnapshot.child("parents").exists()){

                            try {
                                String studentName = dataSnapshot.child("name").getValue(String.class);
                                String title = "New Message from " + studentName+"'s teacher";

                                for (DataSnapshot ds : dataSnapshot.child("parents").getChildren())
                                {
                                    String parentUid= ds.getKey();
                                    sendNotificationViaUID(parentUid,title,message,studentId,action);
                                }
                            }
                            catch (Exception e){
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
     * FCM_Tokens is keyed by uid, and orderByKey with equalTo matches at most one child because
     * keys are unique. That child maps to a Token whose token string addresses the parent's
     * device.
     */
    private void sendNotificationViaUID(String parentUid, final String title, final String body, String studentId, final String action) {
        final IFCMNotificationWithDataService mNotificationWithDataService = Common.getNotificationWithDataService();

        FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("FCM_Tokens").orderByKey()
                .equalTo(parentUid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                        Token token = snapshot.getValue(Token.class);

                        // content is the notification part of the FCM message. dataSend repeats
                        // title and body and adds action and studentId for the receiving app to
                        // read.
                        Map<String, String> content = new HashMap<>();
                        content.put("title", title);
                        content.put("body", body);
                        content.put("sound", "default");

                        Map<String, String> dataSend = new HashMap<>();
                        dataSend.put("title", title);
                        dataSend.put("body", body);
                        dataSend.put("action", action);
                        dataSend.put("studentId", studentId);
                        dataSend.put("sound", "default");

                        NotificationWithDataMessage notificationWithDataMessage = null;
                        if (token != null) {
                             notificationWithDataMessage = new NotificationWithDataMessage(token.getToken(), content, dataSend);
                        }

                        Log.i("ERROR", "token recieved");
                        // enqueue runs the HTTP call off the main thread. A response is ignored,
                        // and a failure is only logged.
                        mNotificationWithDataService.sendNotification(notificationWithDataMessage).enqueue(new Callback<FCMResponse>() {
                            @Override
                            public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {

                            }

                            @Override
                            public void onFailure(Call<FCMResponse> call, Throwable t) {

                                Log.i("ERROR", t.getMessage());
                            }
                        });

                    }
                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }


    /**
     * Every message whose sendFrom differs from this user's stored type gets seen set to true.
     * updateChildren writes only that field, so the other fields of the message stay as they are.
     */
    private void seenMessage() {

         isSeenListener = sendMsgRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                        String sendFrom = snapshot.child("sendFrom").getValue(String.class);
                        // The check compares user types, not uids, so any message sent by someone
                        // of the same type counts as the user's own and stays unseen.
                        if (sendFrom!=null && !sendFrom.equals(Paper.book().read("current_user_type"))){
                            HashMap<String,Object> hashMap= new HashMap<>();
                            hashMap.put("seen",true);
                            snapshot.getRef().updateChildren(hashMap);
                        }

                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        String current_user= Paper.book().read("current_user");

        // These conditions match onResume exactly, so the seen listener is removed only for the
        // users who had it attached. For a teacher, Common.currentTeacher must already be set.
        if (current_user.equals("teacher") && Common.currentTeacher.getAllottedClass().length()==3){

            sendMsgRef.removeEventListener(isSeenListener);

        }

        if (current_user.equals("parent")){

            sendMsgRef.removeEventListener(isSeenListener);

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        String current_user= Paper.book().read("current_user");

        if (current_user.equals("teacher") && Common.currentTeacher.getAllottedClass().length()==3){

            seenMessage();

        }

        if (current_user.equals("parent")){

            seenMessage();

        }

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        studentRef.removeEventListener(studentListener);
        // sendMsgRef points at the same path that showMessages listened on, so removing the
        // listener from it detaches the message listener.
        sendMsgRef.removeEventListener(messagesListener);
    }

    /**
     * The timestamp is formatted in the default locale and time zone with the medium date-time
     * style, so 0 shows as the start of 1970 in UTC. If formatting throws, the method returns the
     * fixed text "date" instead.
     */
    public static String getTimeDate(long timestamp){
        try{

            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            return dateFormat.format(new Date(timestamp));
        } catch(Exception e) {
            return "date";
        }
    }

    private void updateUI() {

        // The progress bar is hidden after the first load and never shown again. The no-data text
        // shows only when the list is null or empty.
        ProgressBar progressBar = findViewById(R.id.progressBar);
        TextView txtNoData = findViewById(R.id.txtNoData);

        progressBar.setVisibility(View.GONE);
        if (messageList==null || messageList.size()<1)
        {
            txtNoData.setVisibility(View.VISIBLE);
        }
        else
        {
            txtNoData.setVisibility(View.GONE);
        }
    }

    /**
     * The student record is read once, and four of its fields are copied onto
     * Private_Messages/<studentId>, beside messages and lastMessage. If the record is missing or
     * cannot be mapped, nothing is written. Each field is a separate write.
     */
    public void setInfo() {
        final DatabaseReference chatReference = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Session_Data")
                .child("Private_Messages").child(studentId);

         FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info").child(studentId)
                 .addListenerForSingleValueEvent(new ValueEventListener() {
             @Override
             public void onDataChange(DataSnapshot dataSnapshot) {

                 if (dataSnapshot.exists()){
                     Student student = dataSnapshot.getValue(Student.class);
                     if(student!=null) {
                         chatReference.child("combineClass").setValue(student.getCombineClass());
                         chatReference.child("phone").setValue(student.getPhone());
                         chatReference.child("name").setValue(student.getName());
                         chatReference.child("schoolRollNo").setValue(student.getSchoolRollNo());
                     }
                 }

             }

             @Override
             public void onCancelled(DatabaseError databaseError) {

             }
         });


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Only admins and teachers get the menu, which holds the profile item. Returning true
        // still lets others see an empty menu.
        if ((AnalyticsApplication.isAdminAccess || AnalyticsApplication.isTeacherAccess))
        {
            getMenuInflater().inflate(R.menu.menu__private_message_activity,menu);
        }
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==R.id.show_student_profile){
            // Access is checked again before the profile opens. The item is still reported as
            // handled even when nothing opens.
            if ((AnalyticsApplication.isAdminAccess || AnalyticsApplication.isTeacherAccess)) {
                startActivity(new Intent(this, StudentProfileActivity.class)
                        .putExtra("studentId", studentId));
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
