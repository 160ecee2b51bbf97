/*
 * Runs the teacher's dashboard. On creation it opens any screen named by a notification "action"
 * extra, subscribes to push topics, and writes the teacher role into Paper storage. It then starts
 * listeners for licence, master block, update flags, the info banner and the banner slider, and
 * saves the push token. onStart attaches listeners to the teacher's record, the notice board and
 * the private messages, and onStop detaches them through the stored handles. The allotted class is
 * the main shared state: initTeacher copies it from the teacher record into Paper and the static
 * allottedClass. setCounterBadge reads it back to pick the messages query, and every dashboard
 * tile passes it to the screen it opens as the "class" extra.
 */
package com.selmelor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.selmelor.Common.Common;
import com.selmelor.Config.Config;
import com.selmelor.Model.Slider;
import com.selmelor.Model.Teacher;
import com.selmelor.NotificationModel.Token;

import de.hdodenhof.circleimageview.CircleImageView;

import io.paperdb.Paper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as its own navigation-drawer listener. Listener objects and the references they hang on are
 * kept in fields so that onStop can remove exactly the instances that onStart attached.
 */
public class DrawerTeacherActivity
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static, so it is shared by every instance of this screen. It is filled from the teacher
     * record in initTeacher and from Paper in onResume. Tile handlers read it as the "class"
     * extra, and it is null until one of those two writes has happened.
     */
    private static String allottedClass;
    SliderLayout mSlider;
    HashMap<String, String> image_list;
    NavigationView navigationView;
    private DatabaseReference teachersRef;
    /**
     * Handles returned by addValueEventListener. accountListener and accessListener both sit on
     * teachersRef, noticeListener on noticeRef, and messageListener on messageQuery. Removal needs
     * the same listener and the same reference or query it was added to.
     */
    private ValueEventListener accountListener, accessListener, noticeListener, messageListener;
    private DatabaseReference noticeRef;
    /**
     * The query the message-count listener is attached to. It is kept so the listener can be
     * removed from that same query object when the query is rebuilt or the screen stops.
     */
    private Query messageQuery;
    FrameLayout infoMessageLayout;
    TextView infoText;
    ImageView closeImage;
    DatabaseReference expiryDate_ref;
    ProgressDialog progressDialog;
    /**
     * Written only by the Account_Details listener in checkLicence, from Plan_Validity, in the
     * same "dd-MM-yyyy" form that simpleDateFormat parses.
     */
    private String expiry_date;
    /**
     * Written only by the timestamp listener in checkLicence. It holds the server time formatted
     * as "dd-MM-yyyy" by getFormattedDate.
     */
    private String currentTodayDate;
    /**
     * Created in checkLicence and shared by both licence listeners. Both strings must match its
     * "dd-MM-yyyy" pattern, or parse throws ParseException and that comparison is skipped.
     */
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat simpleDateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The layout must be set before any findViewById, and the role keys
        // must be in Paper before setCounterBadge reads "current_user" from onStart.
        super.onCreate(savedInstanceState);
        // Setting View in App
        setContentView(R.layout.activity_drawer_teacher);
        // Subscribes to the general topic and the teachers' topic, both named by constants on the
        // application class, so that topic pushes reach this device.
        FirebaseMessaging.getInstance().subscribeToTopic(AnalyticsApplication.defaultFCMTopic);
        FirebaseMessaging.getInstance().subscribeToTopic(AnalyticsApplication.teachersFCMTopic);
        // Marks teacher access both in memory on the application class and persistently in Paper.
        // Other screens can then tell which role is signed in even after the process restarts.
        AnalyticsApplication.isTeacherAccess = true;
        Paper.init(this);
        Paper.book().write("paper_isTeacherAccess", true);
        Paper.init(this);
        // setCounterBadge switches on "current_user", so writing "teacher" here is what makes it
        // build the class-filtered messages query.
        Paper.book().write("current_user", "teacher");
        Paper.book().write("current_user_type", "school");
        //------------------------------------------------------------------------------------------
        // Checking for Notification action
        if (getIntent().getStringExtra("action") != null) {
            String action = getIntent().getStringExtra("action");
            String studentId = getIntent().getStringExtra("studentId");
            switch (action) {
                case "notice":
                    startActivity(new Intent(getApplicationContext(), NoticeBoardActivity.class));
                    break;
                case "event":
                    startActivity(new Intent(getApplicationContext(), EventListActivity.class));
                    break;
                case "bus_schedule":
                    startActivity(new Intent(getApplicationContext(), BusRoutesActivity.class));
                    break;
                case "message":
                    // The studentId extra is forwarded unchanged and is null when the notification
                    // did not include one.
                    startActivity(new Intent(getApplicationContext(), PrivateMessageActivity.class).putExtra("studentId", studentId));
                    break;
            }
        }
        //--------------------------------------------------------------------------------------------
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Getting your class details...");
        progressDialog.setCancelable(true);
        progressDialog.show();
        //--------------------------------------------------------------------------------------------
        // Start Toolbar from here
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.app_name));
        toolbar.setSubtitle("Dashboard Teacher");
        // checking licence in program
        checkLicence();
        // Control app block software
        connectWithMasterControl(AnalyticsApplication.MASTER_DATABASE);
        // getting updates
        checkUpdates(AnalyticsApplication.MASTER_DATABASE, "School_Alert", "Schools");
        checkUpdates(FirebaseDatabase.getInstance(), "", "");
        // Reads the same ForceUpdater flags from the default database, but shows a banner with an
        // update button instead of a dialog.
        showUpdateButton(FirebaseDatabase.getInstance(), "");
        //--------------------------------------------------------------------------------------------
        // Banner slider
        mSlider = findViewById(R.id.slider);
        // Needs mSlider assigned first, because the slider listener calls methods on it.
        showSlider();
        //--------------------------------------------------------------------------------------------
        //Info Message Layout
        infoMessageLayout = findViewById(R.id.infoMessageLayout);
        infoText = findViewById(R.id.infoText);
        closeImage = findViewById(R.id.closeImage);
        // Closing only hides the layout locally. The next change on the Info_Message node can make
        // it visible again.
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoMessageLayout.setVisibility(View.GONE);
            }
        });
        DatabaseReference infoRef = FirebaseDatabase.getInstance()
                .getReference("KPS_School_APP")
                .child("DashBoard")
                .child("Info_Message");
        // keepSynced keeps this node cached on the device, so the last known banner state is
        // available offline and shows without waiting for the network.
        infoRef.keepSynced(true);
        infoRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    // The banner shows only when the node exists and Info_Layout_Status is true. A
                    // missing node, a missing flag or false all hide it, so the layout never stays
                    // up on partial data.
                    if (snapshot.exists()) {
                        Boolean switchStatus = snapshot.child("Info_Layout_Status").getValue(Boolean.class);
                        String info_text = snapshot.child("Info_Text").getValue(String.class);
                        if (switchStatus != null) {
                            if (switchStatus) {
                                infoMessageLayout.setVisibility(View.VISIBLE);
                                infoText.setText(info_text);
                            } else {
                                infoMessageLayout.setVisibility(View.GONE);
                            }
                        } else {
                            infoMessageLayout.setVisibility(View.GONE);
                        }
                    } else {
                        infoMessageLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        //Drawer Section
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's hamburger icon to the drawer. syncState sets the icon to
        // match whether the drawer is currently open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The avatar lives in the navigation view's first header. setUserAccountInfo later loads
        // the teacher photo into this same view.
        View navHeaderView = navigationView.getHeaderView(0);
        final CircleImageView nav_image = navHeaderView.findViewById(R.id.imageProfile);
        // Tapping the header avatar opens the teacher profile with "useIn" set to
        // "teacherProfile", the same extra used by the page photo and openProfile.
        nav_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DrawerTeacherActivity.this, TeacherStatusActivity.class)
                        .putExtra("useIn", "teacherProfile"));
            }
        });
        //--------------------------------------------------------------------------------------------
        // updating firebase token in firebase node
        updateFirebaseToken();
    }

    /**
     * Asks Firebase for the instance id asynchronously and writes a Token wrapping it under
     * FCM_Tokens keyed by the current user's uid. If nobody is signed in when the result arrives,
     * nothing is written. The try only covers setting up the request, because the success callback
     * runs later outside it.
     */
    static void updateFirebaseToken() {
        try {
            DatabaseReference tokenRef = FirebaseDatabase.getInstance()
                    .getReference("KPS_School_APP")
                    .child("FCM_Tokens");
            FirebaseInstanceId.getInstance()
                    .getInstanceId()
                    .addOnSuccessListener(instanceIdResult -> {
                        String refreshToken = instanceIdResult.getToken();
                        Token token = new Token(refreshToken);
                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                            tokenRef.child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                    .setValue(token);
                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from every onStart, and onStop removes accessListener again. The listener watches the
     * signed-in teacher's record for the allotted class and the access flag, and requires a
     * signed-in user when called.
     */
    protected void initTeacher() {
        teachersRef = FirebaseDatabase.getInstance()
                .getReference("KPS_School_APP")
                .child("Teachers_Info")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        accessListener = teachersRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    try {
                        Boolean access = snapshot.child("accessStatus").getValue(Boolean.class);
                        String teacher_class = snapshot.child("allottedClass").getValue(String.class);
                        if (teacher_class != null) {
                            // True when the stored class differs from the incoming one, including
                            // the first time when nothing is stored yet. For example, stored "05"
                            // and incoming "06" gives true, so the badge queries are rebuilt for
                            // "06". An unchanged "05" gives false, because onStart already built
                            // them.
                            boolean classArrived = !teacher_class.equals(Paper.book().read("allotted_class"));
                            // Writes to Paper before calling setCounterBadge, because that method
                            // reads the class from Paper rather than from this field.
                            Paper.book().write("allotted_class", teacher_class);
                            allottedClass = teacher_class;
                            // The class is what the dialog waits for, so it is dismissed as soon
                            // as one arrives.
                            progressDialog.dismiss();
                            if (classArrived) setCounterBadge();
                        }
                        // When access is false, the dashboard finishes and the status screen
                        // starts in a new task. CLEAR_TASK with NEW_TASK empties the back stack,
                        // so back cannot return to the dashboard.
                        if (!access) {
                            progressDialog.dismiss();
                            finish();
                            startActivity(new Intent(DrawerTeacherActivity.this, TeacherStatusActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            Toast.makeText(DrawerTeacherActivity.this, "You don't have permission to access", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A missing teacher record is handled the same way as refused access: leave
                    // the dashboard and show the status screen in a fresh task.
                    progressDialog.dismiss();
                    finish();
                    startActivity(new Intent(DrawerTeacherActivity.this, TeacherStatusActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    Toast.makeText(DrawerTeacherActivity.this, "You don't have permission to access", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Writes the server's timestamp and converts it to a "dd-MM-yyyy" date. It compares that date
     * with the plan's Plan_Validity date and stores the result as isLicenceValid under
     * Account_Details. A third listener on that same node reacts to isLicenceValid and to
     * Students_Limit by showing blocking dialogs.
     */
    private void checkLicence() {
        simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        expiryDate_ref = AnalyticsApplication.MASTER_DATABASE
                .getReference("School_Alert")
                .child("Schools")
                .child("KPS_School_APP")
                .child("Account_Details");
        expiryDate_ref.keepSynced(true);
        DatabaseReference timestampRef = AnalyticsApplication.MASTER_DATABASE
                .getReference("School_Alert")
                .child("Subscription_Plans");
        // ServerValue.TIMESTAMP makes the server fill in its own clock, so today's date does not
        // depend on the device clock. The listener below first sees a locally estimated value and
        // then the server-resolved one.
        timestampRef.child("Server_Timestamp").setValue(ServerValue.TIMESTAMP);
        timestampRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    try {
                        long timeStamp = snapshot.child("Server_Timestamp").getValue(Long.class);
                        // getFormattedDate turns the milliseconds into a date in the device's
                        // default time zone. The result is kept in a field so the expiry listener
                        // can compare with it too.
                        currentTodayDate = getFormattedDate(timeStamp);
                        // Stores the derived date next to the timestamp under Subscription_Plans.
                        timestampRef.child("Current_Date_Today").setValue(currentTodayDate);
                        try {
                            // The licence is valid while today is before or on the expiry day.
                            // Both sides are parsed to midnight of their day, so on the expiry day
                            // itself equals is true and true is written; the day after writes
                            // false. This runs in both listeners because they fire independently
                            // and only the later one has both dates.
                            if (simpleDateFormat.parse(currentTodayDate).before(simpleDateFormat.parse(expiry_date)) || simpleDateFormat.parse(currentTodayDate).equals(simpleDateFormat.parse(expiry_date))) {
                                expiryDate_ref.child("isLicenceValid").setValue(true);
                            } else {
                                expiryDate_ref.child("isLicenceValid").setValue(false);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
        // Reloads Plan_Validity on each change to Account_Details and repeats the same comparison.
        // This covers the case where the expiry date arrives after the timestamp.
        expiryDate_ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    expiry_date = snapshot.child("Plan_Validity").getValue(String.class);
                    try {
                        if (simpleDateFormat.parse(currentTodayDate).before(simpleDateFormat.parse(expiry_date)) || simpleDateFormat.parse(currentTodayDate).equals(simpleDateFormat.parse(expiry_date))) {
                            expiryDate_ref.child("isLicenceValid").setValue(true);
                        } else {
                            expiryDate_ref.child("isLicenceValid").setValue(false);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        //student limit

        DatabaseReference licenceRef = AnalyticsApplication.MASTER_DATABASE
                .getReference("School_Alert")
                .child("Schools")
                .child("KPS_School_APP")
                .child("Account_Details");
        licenceRef.keepSynced(true);
        licenceRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    try {
                        // Students_Limit is read as a primitive int. If the value is missing the
                        // unboxing throws, the catch below absorbs it, and neither the licence nor
                        // the limit check runs for that update.
                        int StudentsLimit = snapshot.child("Students_Limit").getValue(int.class);
                        Boolean isLicenceValid = snapshot.child("isLicenceValid").getValue(Boolean.class);
                        // Only an explicit false shows the dialog. A missing flag is treated as
                        // valid.
                        if (isLicenceValid != null && !isLicenceValid) {
                            showLicenceExpiredDialog();
                        }
                        // A one-time read of every student record, whose child count is compared
                        // with the limit. For a limit of 500, 501 students shows the dialog and
                        // exactly 500 does not.
                        FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                                .child("Students_Info")
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snapshot) {
                                        if (snapshot.exists()) {
                                            try {
                                                if (snapshot.getChildrenCount() > StudentsLimit) {
                                                    showStudentsLimitExceedDialog(StudentsLimit);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError error) {

                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Cannot be cancelled, so only its button closes it. Admins are sent to
            // AccountActivity to buy a plan, with the expiry date in the message; everyone else
            // can only exit. Both paths finish the dashboard.
            private void showLicenceExpiredDialog() {
                if (AnalyticsApplication.isAdminAccess) {
                    new AlertDialog.Builder(DrawerTeacherActivity.this)
                            .setTitle("Licence Expired")
                            .setCancelable(false)
                            .setMessage("Licence is expired for this software on " + expiry_date + ". Purchase a plan to renew licence.")
                            .setPositiveButton("Purchase Now", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                    startActivity(new Intent(getApplicationContext(),
                                            AccountActivity.class));
                                }
                            }).create()
                            .show();
                } else {
                    new AlertDialog.Builder(DrawerTeacherActivity.this)
                            .setTitle("Licence Expired")
                            .setCancelable(false)
                            .setMessage("Licence is expired for this software. Service will " +
                                    "be resumed after new subscription. Contact in school for more information.")
                            .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).create()
                            .show();
                }
            }

            // Same split by role as the licence dialog. Admins get a path to AccountActivity to
            // raise the limit, with the limit in the message; other users can only close the
            // dashboard.
            private void showStudentsLimitExceedDialog(int StudentsLimit) {
                if (AnalyticsApplication.isAdminAccess) {
                    new AlertDialog.Builder(DrawerTeacherActivity.this)
                            .setTitle("Limit Exceed")
                            .setCancelable(false)
                            .setMessage("Students Limit is exceed for this software from " + StudentsLimit + " students. Increase limit to resume service.")
                            .setPositiveButton("Increase Limit", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                    startActivity(new Intent(getApplicationContext(),
                                            AccountActivity.class));
                                }
                            }).create()
                            .show();
                } else {
                    new AlertDialog.Builder(DrawerTeacherActivity.this)
                            .setTitle("Limit Exceed")
                            .setCancelable(false)
                            .setMessage("Students Limit is exceed for this software. Service will " +
                                    "be resumed after increase limit. Contact in school for more information.")
                            .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).create()
                            .show();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Builds a new formatter on each call and formats the given epoch milliseconds as "dd-MM-yyyy"
     * in the default time zone. The licence comparison parses this result with the same pattern.
     */
    public String getFormattedDate(long milliSeconds) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Listens on the Control node of the given database. On each change it copies
     * FEE_MASTER_BLOCK, when present, into the application-wide flag. When Master_Block is true it
     * shows a dialog that cannot be cancelled and whose OK button finishes the dashboard.
     */
    public void connectWithMasterControl(FirebaseDatabase database) {
        try {
            database.getReference("School_Alert")
                    .child("Schools")
                    .child("KPS_School_APP")
                    .child("Control")
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NotNull DataSnapshot snapshot) {
                            if (snapshot.exists()) {
                                try {
                                    // Master_Block is unboxed before anything else is done. If it
                                    // is missing, the exception is caught before FEE_MASTER_BLOCK
                                    // is copied and before any dialog is built.
                                    boolean masterBlock = snapshot.child("Master_Block").getValue(Boolean.class);
                                    if (snapshot.child("FEE_MASTER_BLOCK").exists()) {
                                        AnalyticsApplication.FEE_MASTER_BLOCK = snapshot.child("FEE_MASTER_BLOCK").getValue(Boolean.class);
                                    }
                                    String block_title;
                                    String block_message;
                                    // Default wording depends on the role. Admins are told to
                                    // contact the developer, and others are told to contact the
                                    // school.
                                    if (AnalyticsApplication.isAdminAccess) {
                                        block_title = "Service Blocked";
                                        block_message = "Service is blocked for this software. Please contact Developer to resolve issue.";
                                    } else {
                                        block_title = "Service Not Available";
                                        block_message = "Software Service is not available at this time.. contact in school for more details";
                                    }
                                    // Text from the Control node, when present, replaces the
                                    // default title and message.
                                    if (snapshot.child("Block_Title").exists()) {
                                        block_title = snapshot.child("Block_Title").getValue(String.class);
                                    }
                                    if (snapshot.child("Block_Message").exists()) {
                                        block_message = snapshot.child("Block_Message").getValue(String.class);
                                    }
                                    // A new dialog is built on each change where the flag is true,
                                    // so repeated updates while blocked can stack dialogs.
                                    if (masterBlock) {
                                        new AlertDialog.Builder(DrawerTeacherActivity.this)
                                                .setTitle(block_title)
                                                .setIcon(R.drawable.ic_block_black_24dp)
                                                .setCancelable(false)
                                                .setMessage(block_message)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                }).create()
                                                .show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NotNull DatabaseError error) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-element arrays let the anonymous listener assign these flags, since captured locals must
     * be effectively final. Each call has its own pair, so the two checkUpdates calls do not share
     * state.
     */
    private void checkUpdates(FirebaseDatabase database, String publicNode, String Name) {
        final String[] ForceRequired = new String[1];
        final String[] ForceUpdateStatus = new String[1];
        DatabaseReference updaterRef = database.getReference(publicNode)
                .child(Name)
                .child("KPS_School_APP")
                .child("ForceUpdater");
        updaterRef.keepSynced(true);
        updaterRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                //update data
                ForceRequired[0] = snapshot.child("ForceRequired").getValue(String.class);
                ForceUpdateStatus[0] = snapshot.child("ForceUpdateStatus").getValue(String.class);
                String forceUpdateVersionName = snapshot.child("ForceUpdate").getValue(String.class);
                // Nothing happens unless the ForceUpdate node has a value.
                if (forceUpdateVersionName != null) {
                    try {
                        // Both checks first require ForceUpdate to differ from the hard-coded
                        // version string and ForceUpdateStatus to equal "on". ForceRequired then
                        // picks the dialog. For example, ForceRequired "false" with status "on"
                        // gives the optional dialog, "true" gives the forced one, and status "off"
                        // shows neither.
                        if (!TextUtils.equals("1.3.25.4", forceUpdateVersionName)) {
                            if (!TextUtils.equals(ForceRequired[0], "true")) {
                                if (TextUtils.equals(ForceUpdateStatus[0], "on")) {
                                    updateDialog();
                                }
                            }
                        }
                        if (!TextUtils.equals("1.3.25.4", forceUpdateVersionName)) {
                            if (TextUtils.equals(ForceRequired[0], "true")) {
                                if (TextUtils.equals(ForceUpdateStatus[0], "on")) {
                                    ForceupdateDialog();
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // An optional update prompt. "Update Now" tries the store app's market URI and falls
            // back to the web store page when no app handles that scheme. "No, thanks" only
            // dismisses.
            private void updateDialog() {
                new AlertDialog.Builder(DrawerTeacherActivity.this)
                        .setTitle("New version available")
                        .setCancelable(false)
                        .setMessage("Please, Update your app to new version for new features ")
                        .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                }
                            }
                        }).setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel dialog
                        dialog.dismiss();
                    }
                }).create()
                        .show();
            }

            // No negative button and not cancelable, so the only way out is the update button. It
            // finishes the dashboard before opening the store, so coming back does not return to
            // the old screen.
            private void ForceupdateDialog() {
                new AlertDialog.Builder(DrawerTeacherActivity.this)
                        .setTitle("Update Needed")
                        .setCancelable(false)
                        .setMessage("Please, Update your app to new version. This version of " +
                                getApplicationInfo().loadLabel(getPackageManager()) + " become obsolete.")
                        .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                }
                            }
                        }).create()
                        .show();
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Uses the same ForceUpdater conditions as checkUpdates. When either the optional or the
     * forced case holds, it shows a persistent banner whose text comes from UpdateLayoutText and
     * whose button opens the store listing. Otherwise it hides the banner.
     */
    private void showUpdateButton(FirebaseDatabase database, String publicNode) {
        // force updater
        FrameLayout updateAppLayout = findViewById(R.id.updateAppLayout);
        TextView updateText = findViewById(R.id.updateText);
        Button updateButton = findViewById(R.id.updateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                }
            }
        });
        final String[] ForceRequired = new String[1];
        final String[] ForceUpdateStatus = new String[1];
        final String[] UpdateLayoutText = new String[1];
        // The path is publicNode, then the app's root node, then ForceUpdater. This takes one
        // segment fewer than the path in checkUpdates.
        DatabaseReference updaterRef = database.getReference(publicNode)
                .child("KPS_School_APP")
                .child("ForceUpdater");
        updaterRef.keepSynced(true);
        updaterRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                //update data
                ForceRequired[0] = snapshot.child("ForceRequired").getValue(String.class);
                ForceUpdateStatus[0] = snapshot.child("ForceUpdateStatus").getValue(String.class);
                UpdateLayoutText[0] = snapshot.child("UpdateLayoutText").getValue(String.class);
                String forceUpdateVersionName = snapshot.child("ForceUpdate").getValue(String.class);
                // When ForceUpdate is missing, the banner keeps whatever visibility it already
                // had.
                if (forceUpdateVersionName != null) {
                    try {
                        if (!TextUtils.equals("1.3.25.4", forceUpdateVersionName)
                                && !TextUtils.equals(ForceRequired[0], "true")
                                && TextUtils.equals(ForceUpdateStatus[0], "on")) {
                            updateAppLayout.setVisibility(View.VISIBLE);
                            updateText.setText(UpdateLayoutText[0]);
                        } else if (!TextUtils.equals("1.3.25.4", forceUpdateVersionName)
                                && TextUtils.equals(ForceRequired[0], "true")
                                && TextUtils.equals(ForceUpdateStatus[0], "on")) {
                            updateAppLayout.setVisibility(View.VISIBLE);
                            updateText.setText(UpdateLayoutText[0]);
                        } else {
                            updateAppLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Listens on the Banner_Slider node. A Slider_Switch of true builds the slides and shows both
     * the slider and its container, and false hides both. A missing switch leaves them as they
     * were.
     */
    private void showSlider() {
        DatabaseReference sliderRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("DashBoard")
                .child("Banner_Slider");
        sliderRef.keepSynced(true);
        sliderRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    if (snapshot.exists()) {
                        Boolean ifSlider = snapshot.child("Slider_Switch").getValue(Boolean.class);
                        LinearLayout postLayout = findViewById(R.id.sliderLayout);
                        if (snapshot.exists() && ifSlider != null && ifSlider) {
                            // Runs again on every change where the switch is true. Each run
                            // attaches a fresh content listener and resets the slider's presets.
                            setupSlider();
                            mSlider.setVisibility(View.VISIBLE);
                            postLayout.setVisibility(View.VISIBLE);
                        } else if (ifSlider != null && !ifSlider) {
                            mSlider.setVisibility(View.GONE);
                            postLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Loads each slider entry and caches its image as a private file named "BS" plus the
            // entry's key plus ".jpg". Each slide view is built from that local file instead of
            // the URL.
            private void setupSlider() {
                image_list = new HashMap<>();
                DatabaseReference sliderContentRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                        .child("DashBoard")
                        .child("Banner_Slider")
                        .child("Slider_Content");
                sliderContentRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            try {
                                // Clears the existing slides first, so a rebuild replaces the list
                                // instead of appending to it.
                                mSlider.removeAllSliders();
                                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                                    Slider slider = dataSnapshot.getValue(Slider.class);
                                    String name = slider.getKey();
                                    String url = slider.getImage();
                                    String id = slider.getId();
                                    try {
                                        // Downloads only when no cached file exists for this key.
                                        // A changed image stored under an existing key keeps
                                        // showing the cached copy.
                                        if (!isFileExist("BS" + name)) {
                                            saveToInternalStorage("BS" + name, url);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    DefaultSliderView textSliderView = new DefaultSliderView(DrawerTeacherActivity.this);
                                    // The slide is given the local File whose path
                                    // loadImageFromStorage builds. That path is the same one
                                    // saveToInternalStorage writes to.
                                    textSliderView.image(loadImageFromStorage("BS" + name))
                                            .setScaleType(BaseSliderView.ScaleType.Fit)
                                            .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                                                @Override
                                                public void onSliderClick(BaseSliderView slider) {
                                                }
                                            });
                                    // Attaches a fresh bundle carrying the entry's id under
                                    // "BannerId".
                                    textSliderView.bundle(new Bundle());
                                    textSliderView.getBundle().putString("BannerId", id);
                                    mSlider.addSlider(textSliderView);
                                    // The listener removes itself, so later content changes do not
                                    // rebuild the slides. A new listener is attached only when
                                    // setupSlider runs again.
                                    sliderContentRef.removeEventListener(this);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Glide fetches the URL as a Bitmap asynchronously. Once it is ready the
                    // bitmap is compressed as PNG into the private directory. PNG is lossless, so
                    // the quality value of 100 has no effect, and the ".jpg" extension is only
                    // part of the name that the other helpers expect.
                    private void saveToInternalStorage(final String filetitle, String imagelink) {
                        Glide.with(DrawerTeacherActivity.this)
                                .asBitmap()
                                .load(imagelink)
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                        try {
                                            File file;
                                            ContextWrapper contextWrapper = new ContextWrapper(DrawerTeacherActivity.this);
                                            // getDir opens, creating if needed, a private app
                                            // directory with this name. All three helpers use the
                                            // same name so they agree on the location.
                                            File directory = contextWrapper.getDir("KPS_School_APP", Context.MODE_PRIVATE);
                                            file = new File(directory, filetitle + ".jpg");
                                            Log.i("PATH", file.getPath());
                                            FileOutputStream fileOutputStream = null;
                                            try {
                                                fileOutputStream = new FileOutputStream(file);
                                                // Use the compress method on the BitMap object to write image to the OutputStream
                                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } finally {
                                                try {
                                                    fileOutputStream.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                    }

                    // Builds the expected cache path without checking it. The returned File may
                    // point to a file that does not exist yet.
                    private File loadImageFromStorage(String filetitle) {
                        File file = null;
                        try {
                            ContextWrapper contextWrapper = new ContextWrapper(DrawerTeacherActivity.this);
                            File directory = contextWrapper.getDir("KPS_School_APP", Context.MODE_PRIVATE);
                            file = new File(directory, filetitle + ".jpg");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return file;
                    }

                    // Builds the same path as the other two helpers and reports whether that file
                    // is already on disk.
                    private boolean isFileExist(String fileName) {
                        File file = null;
                        try {
                            ContextWrapper contextWrapper = new ContextWrapper(DrawerTeacherActivity.this);
                            File directory = contextWrapper.getDir("KPS_School_APP", Context.MODE_PRIVATE);
                            file = new File(directory, fileName + ".jpg");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return file.exists();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });
                // Presets for the slider: default page transformer, indicator centred at the
                // bottom, and description animation. Each slide shows for 3000 ms.
                mSlider.setPresetTransformer(SliderLayout.Transformer.Default);
                mSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
                mSlider.setCustomAnimation(new DescriptionAnimation());
                mSlider.setDuration(3000);
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }

        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Resumes automatic slide cycling, which onStop pauses.
        mSlider.startAutoCycle();
        // Refreshes the static class from Paper so that tile handlers have the last known class
        // even before initTeacher's listener fires.
        allottedClass = Paper.book().read("allotted_class");
        String currentClass = Paper.book().read("allotted_class", "no_class");
        // Only the values "PRIMARY" and "SUB-ADMIN" replace Config.classesArray. The first entry,
        // "Class", is a heading. PRIMARY covers the pre-primary codes through "05", and SUB-ADMIN
        // extends to "12". Any other class leaves the array as it was, and "no_class" is the
        // fallback when nothing is stored.
        if (currentClass.equals("PRIMARY")) {
            Config.classesArray = new String[]{"Class", "0L", "0U", "01", "02", "03", "04", "05"};
        }
        if (currentClass.equals("SUB-ADMIN")) {
            Config.classesArray = new String[]{"Class", "0L", "0U", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
        }
    }

    @Override
    protected void onStart() {
        // Restore Account Details
        setUserAccountInfo();
        super.onStart();
        initTeacher();
        setCounterBadge();
    }

    /**
     * Badge counts are the number of children minus a stored count under a Paper key. Any previous
     * listener is removed before the new one is attached, so initTeacher can call this again on a
     * class change without doubling the listeners.
     */
    private void setCounterBadge() {
        Paper.init(this);
        if (noticeRef != null)
            noticeRef.removeEventListener(noticeListener);
        noticeRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Session_Data")
                .child("Notice_Board");
        noticeListener = noticeRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            try {
                                // Example: 12 notices with "notice_board_badge" stored as 9 gives
                                // a badge of 3. If the stored count is larger than the current
                                // number, the result is negative and shows as "N".
                                int NoticeCount = (int) snapshot.getChildrenCount()
                                        - Paper.book().read("notice_board_badge", 0);
                                showCounterBadge(NoticeCount, R.id.imgNoticeCount);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });
        //-----------------------------------------------------------------------------------
        String teacherClass = Paper.book().read("allotted_class");
        final DatabaseReference messageRef = FirebaseDatabase.getInstance()
                .getReference("KPS_School_APP")
                .child("Session_Data")
                .child("Private_Messages");
        // Default query, which matches messages whose combineClass is "No_Class". It is used when
        // the role is not matched below or the teacher's class is not yet known.
        Query query = messageRef.orderByChild("combineClass").equalTo("No_Class");
        // check user type and pick the matching messages
        switch ((String) Paper.book().read("current_user")) {
            case "admin":
                query = messageRef.orderByChild("lastMessageOn");
                break;
            case "teacher":
                if (teacherClass != null) {
                    query = messageRef.orderByChild("combineClass").equalTo(teacherClass);
                }
                break;
            case "parent":
                if (Common.currentParent.getMobileNo() != null && FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber() != null)
                    query = messageRef.orderByChild("phone").equalTo(FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber().substring(3, 13));
                break;
        }
        // Detaches from the previous query before replacing it, because the listener handle is
        // tied to that query.
        if (messageQuery != null)
            messageQuery.removeEventListener(messageListener);
        messageQuery = query;
        messageListener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    try {
                        int chatCount = (int) snapshot.getChildrenCount()
                                - Paper.book().read("messages_badge", 0);
                        showCounterBadge(chatCount, R.id.imgMessageCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    @SuppressLint("NewApi")
    private void showCounterBadge(long counter, int viewId) {
        ImageView counterImage = findViewById(viewId);
        MyTextDrawable drawable;
        if (counter > 0) {
            counterImage.setVisibility(View.VISIBLE);
            if (counter > 99) {
                drawable = MyTextDrawable.builder()
                        .buildRound("99+", Color.RED);
            } else {
                drawable = MyTextDrawable.builder()
                        .buildRound("" + counter, Color.RED);
            }
        } else if (counter < 0) {
            counterImage.setVisibility(View.VISIBLE);
            drawable = MyTextDrawable.builder()
                    .buildRound("N", Color.RED);
        } else {
            counterImage.setVisibility(View.GONE);
            drawable = MyTextDrawable.builder()
                    .buildRound(counter + "", Color.RED);
        }
        counterImage.setBackground(getDrawable(R.drawable.bg_circle_white));
        counterImage.setPadding(4, 4, 4, 4);
        counterImage.setImageDrawable(drawable);
    }

    /**
     * Watches the signed-in teacher's record and maps it to Teacher in Common.currentTeacher for
     * other screens. On each change it fills the drawer header and the page card with name, email,
     * first name, class and photo.
     */
    private void setUserAccountInfo() {
        teachersRef = FirebaseDatabase.getInstance()
                .getReference("KPS_School_APP")
                .child("Teachers_Info")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        teachersRef.keepSynced(true);
        accountListener = teachersRef.addValueEventListener(new ValueEventListener() {
            @Override
            @SuppressLint("CheckResult")
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // Runs only when the record exists, so Common.currentTeacher keeps its
                    // previous value if the record is missing.
                    Common.currentTeacher = snapshot.getValue(Teacher.class);
                    //Nav View
                    View navHeaderView = navigationView.getHeaderView(0);
                    CircleImageView imageProfile = navHeaderView.findViewById(R.id.imageProfile);
                    TextView navName = navHeaderView.findViewById(R.id.navUserName);
                    TextView navEmail = navHeaderView.findViewById(R.id.navUserEmail);
                    navName.setText(Common.currentTeacher.getName());
                    navEmail.setText(Common.currentTeacher.getEmail());
                    //Page View
                    CircleImageView imgTeacherPhoto = findViewById(R.id.imgTeacherPhoto);
                    TextView txtTeacherName = findViewById(R.id.txtTeacherName);
                    TextView txtTeacherClass = findViewById(R.id.txtTeacherClass);
                    imgTeacherPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(DrawerTeacherActivity.this, TeacherStatusActivity.class)
                                    .putExtra("useIn", "teacherProfile"));
                        }
                    });
                    // Splits on single spaces and shows the first word. For example, a two-word
                    // name shows only its first word.
                    String[] first_name = Common.currentTeacher.getName().split(" ");
                    txtTeacherName.setText(first_name[0]);
                    txtTeacherClass.setText(Common.currentTeacher.getAllottedClass());
                    // setup Glide request Options
                    RequestOptions requestOptions = new RequestOptions();
                    requestOptions.placeholder(R.drawable.ic_account_circle_black_24dp);
                    requestOptions.error(R.drawable.ic_account_circle_black_24dp);
                    try {
                        Glide.with(DrawerTeacherActivity.this)
                                .setDefaultRequestOptions(requestOptions)
                                .load(Common.currentTeacher.getImage())
                                .into(imageProfile);
                        Glide.with(DrawerTeacherActivity.this)
                                .setDefaultRequestOptions(requestOptions)
                                .load(Common.currentTeacher.getImage())
                                .into(imgTeacherPhoto);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart adds these again.
        teachersRef.removeEventListener(accountListener);
        // accessListener is checked for null before removal; the other handles are removed
        // directly.
        if (accessListener != null)
            teachersRef.removeEventListener(accessListener);
        noticeRef.removeEventListener(noticeListener);
        messageQuery.removeEventListener(messageListener);
        mSlider.stopAutoCycle();
        // Dismisses the loading dialog if it is still up, so it does not outlive the visible
        // screen.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.drawer_teacher, menu);
        // Returning true shows the inflated options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Action bar item clicks are left to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Home does nothing because the user is already here. Update and rate both open the store
     * listing, falling back to the web page when no store app is present. Share and feedback go
     * through a chooser, and feedback uses a mailto SENDTO intent so only mail apps answer. The
     * drawer is closed in every case, and true marks the item as handled.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_home) {
            // already on the home screen
        } else if (id == R.id.nav_update) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        } else if (id == R.id.nav_rate) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        } else if (id == R.id.nav_share) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String shareMessage = "Download\n" + getString(R.string.app_name) + " App http://play.google.com/store/apps/details?id=" + getPackageName();
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(shareIntent, "Share via"));
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(DrawerTeacherActivity.this, AboutActivity.class));
        } else if (id == R.id.nav_feedback) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("text/plain");
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback of " + getApplicationInfo().loadLabel(getPackageManager()) + " App");
            intent.putExtra(Intent.EXTRA_TEXT, "Dear...");
            startActivity(Intent.createChooser(intent, "Send Feedback:"));
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(DrawerTeacherActivity.this, SettingActivity.class));
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Starts the given screen with a shared-element transition from the tapped view. The view is
     * paired with the transition name held in the admin_main_transition string.
     */
    public void startAnimatedActivity(Intent intent, View view) {
        ActivityCompat.startActivity(this,
                intent,
                ActivityOptionsCompat
                        .makeSceneTransitionAnimation(this,
                                view,
                                getString(R.string.admin_main_transition))
                        .toBundle());
    }

    /**
     * Like most tile handlers below, this one passes the tapped view for the transition and sends
     * allottedClass as "class". That value is null until onResume or initTeacher has filled it.
     */
    public void registerStudent(View view) {
        startAnimatedActivity(new Intent(this, RegisterStudentActivity.class)
                .putExtra("class", allottedClass), view);
    }

    public void updateAttendence(View view) {
        startAnimatedActivity(new Intent(this, AttendanceActivity.class)
                .putExtra("class", allottedClass), view);
    }

    public void showStudents(View view) {
        startAnimatedActivity(new Intent(this, ShowStudentsActivity.class)
                .putExtra("class", allottedClass), view);
    }

    public void openNoticeBoard(View view) {
        startAnimatedActivity(new Intent(this, NoticeBoardActivity.class)
                .putExtra("class", allottedClass), view);
    }

    public void schoolprofile(View view) {
        startAnimatedActivity(new Intent(this, SchoolProfileActivity.class)
                .putExtra("class", allottedClass), view);
    }

    public void viewEvents(View view) {
        startAnimatedActivity(new Intent(this, EventListActivity.class)
                .putExtra("class", allottedClass), view);
    }

    public void showTimeTable(View view) {
        startAnimatedActivity(new Intent(this, TimeTableActivity.class)
                .putExtra("class", allottedClass), view);
    }

    public void clickBusSchedule(View view) {
        startAnimatedActivity(new Intent(this, BusRoutesActivity.class)
                .putExtra("class", allottedClass), view);
    }

    /**
     * Starts without a transition and without the class extra.
     */
    public void feeOnline(View view) {
        startActivity(new Intent(this, FeeManagementActivity.class));
    }

    public void clickDateSheet(View view) {
        startAnimatedActivity(new Intent(this, DateSheetActivity.class)
                .putExtra("class", allottedClass), view);
    }

    /**
     * Also tells the result screen it is used in the "school" context.
     */
    public void showResult(View view) {
        startAnimatedActivity(new Intent(this, ResultActivity.class)
                .putExtra("useIn", "school")
                .putExtra("class", allottedClass), view);
    }

    public void openHomeWork(View view) {
        startAnimatedActivity(new Intent(this, HomeWorkActivity.class)
                .putExtra("class", allottedClass), view);
    }

    /**
     * Starts without a transition and without the class extra.
     */
    public void openGallery(View view) {
        startActivity(new Intent(this, GalleryActivity.class));
    }

    public void showChats(View view) {
        startAnimatedActivity(new Intent(this, ChatListActivity.class)
                .putExtra("class", allottedClass), view);
    }

    /**
     * Always uses the page's teacher photo as the shared element, whatever view was tapped, and
     * opens the profile with "useIn" set to "teacherProfile".
     */
    public void openProfile(View view) {
        View imageView = findViewById(R.id.imgTeacherPhoto);
        ActivityCompat.startActivity(this,
                new Intent(DrawerTeacherActivity.this, TeacherStatusActivity.class)
                        .putExtra("useIn", "teacherProfile"),
                ActivityOptionsCompat
                        .makeSceneTransitionAnimation(this,
                                imageView,
                                getString(R.string.admin_main_transition))
                        .toBundle());
    }
}
