/*
 * Sets up shared state for the whole process. At class load the static block fills every setting
 * with its default. onCreate then initialises Paper storage, fixes the day's date, opens the four
 * extra database instances and attaches two listeners that stay active and rewrite the settings on
 * every change. Screens read these static fields directly, so they see the defaults until the
 * first snapshot arrives and the live values afterwards. readFeeSettings and readAppSettings turn
 * a snapshot into fields through text and flag, which also supply the defaults.
 */
package com.selmelor;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Config.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import io.paperdb.Paper;

/**
 * Application class. Holds the extra databases and the app-wide flags and settings. Settings are
 * read from the default database and kept current by value listeners: fee settings from
 * KPS_School_APP/Fee_Management/Fee_Settings, all others from KPS_School_APP/App_Settings, each
 * under the name of its static field. An absent setting falls back to its default.
 */
public class AnalyticsApplication extends Application {

    /**
     * These are null until onCreate runs, so they can only be used after the application has
     * started.
     */
    public static FirebaseDatabase MASTER_DATABASE, ATTENDANCE_DATABASE, HOMEWORK_DATABASE, RESULT_DATABASE;

    /**
     * All three default to false; DrawerMainActivity sets isAdminAccess and isTeacherAccess.
     */
    public static boolean isAdminAccess, isTeacherAccess, FEE_MASTER_BLOCK;

    /**
     * dd-MM-yyyy, set once in onCreate.
     */
    public static String TODAY_DATE;

    // Fee settings (written by FeeSettingsActivity)
    public static boolean ONLINE_PAYMENTS_STATUS, BLOCK_UNPAID_STATUS, BUS_FEE_STATUS, FEE_INFO_MESSAGE_STATUS;
    /**
     * Null until read, which the password dialogs report as "unable to authenticate".
     */
    public static String TRANSACTION_PASSWORD;
    /**
     * GRACE_PERIOD defaults to "0" and FEE_INFO_MESSAGE_TEXT to an empty string.
     */
    public static String GRACE_PERIOD, FEE_INFO_MESSAGE_TEXT;

    // App settings (written by no screen)
    public static boolean isAllowTeacherRegistration, isAllowUnAuthorizedLogin, TRANSACTION_FEE_STATUS;
    /**
     * All of these are stored as text, and numeric settings such as MINIMUM_PAY_AMOUNT default to
     * "0".
     */
    public static String MINIMUM_PAY_AMOUNT, TRANSACTION_FEE_PERCENT, WAIVED_FEE_MONTHS, WAIVED_FROM,
            ADMIN_CONTACT_NO, SCHOOL_CONTACT_NO, SMS_ALERT_STATUS, SMS_API_KEY, SMS_SENDER_ID,
            SUPER_ADMIN_EMAIL, SUPER_ADMIN_PASSWORD, ADMIN_LOGIN_ONE, ADMIN_LOGIN_TWO, ADMIN_LOGIN_THREE,
            ADMIN_LOGIN_MASTER, defaultFCMTopic, teachersFCMTopic, FCM_SERVER_KEY;
    /**
     * AboutActivity also sets these from the master database, so an absent App_Settings value
     * keeps the current one.
     */
    public static String HEART_MARK_STATUS = "", HEART_MARK_TEXT = "", WATER_MARK_STATUS = "", WATER_MARK_TEXT = "";

    static {
        // Runs once at class initialisation, before onCreate. A null snapshot yields the defaults,
        // so every setting except TRANSACTION_PASSWORD has a non-null value before the first read.
        readFeeSettings(null);
        readAppSettings(null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Paper must be initialised before any Paper.book() call, such as those in
        // DrawerMainActivity.
        Paper.init(this);
        // The English locale keeps the digits Latin on every device. The value is computed once
        // per process, so it does not change at midnight.
        TODAY_DATE = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date());

        // Each extra instance is addressed by its own database URL; the settings stay in the
        // default instance.
        MASTER_DATABASE = FirebaseDatabase.getInstance("https://selmelor-master.firebaseio.com");
        ATTENDANCE_DATABASE = FirebaseDatabase.getInstance("https://selmelor-attendance.firebaseio.com");
        HOMEWORK_DATABASE = FirebaseDatabase.getInstance("https://selmelor-homework.firebaseio.com");
        RESULT_DATABASE = FirebaseDatabase.getInstance("https://selmelor-result.firebaseio.com");

        DatabaseReference schoolRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP");
        // addValueEventListener fires once with the current data and then on every change. It is
        // never removed, so it lasts as long as the process.
        schoolRef.child("Fee_Management").child("Fee_Settings").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // If the node is absent, every child lookup returns null, so every field falls
                // back to its default.
                readFeeSettings(snapshot);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        schoolRef.child("App_Settings").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                readAppSettings(snapshot);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * A null snapshot sets every default.
     */
    private static void readFeeSettings(DataSnapshot s) {
        // For example, a stored true or "true" gives true, and an absent value gives false.
        ONLINE_PAYMENTS_STATUS = flag(s, "ONLINE_PAYMENTS_STATUS");
        BLOCK_UNPAID_STATUS = flag(s, "BLOCK_UNPAID_STATUS");
        BUS_FEE_STATUS = flag(s, "BUS_FEE_STATUS");
        FEE_INFO_MESSAGE_STATUS = flag(s, "FEE_INFO_MESSAGE_STATUS");
        TRANSACTION_PASSWORD = text(s, "TRANSACTION_PASSWORD", null);
        // An absent grace period reads as "0".
        GRACE_PERIOD = text(s, "GRACE_PERIOD", "0");
        FEE_INFO_MESSAGE_TEXT = text(s, "FEE_INFO_MESSAGE_TEXT", "");
    }

    private static void readAppSettings(DataSnapshot s) {
        isAllowTeacherRegistration = flag(s, "isAllowTeacherRegistration");
        isAllowUnAuthorizedLogin = flag(s, "isAllowUnAuthorizedLogin");
        TRANSACTION_FEE_STATUS = flag(s, "TRANSACTION_FEE_STATUS");
        MINIMUM_PAY_AMOUNT = text(s, "MINIMUM_PAY_AMOUNT", "0");
        TRANSACTION_FEE_PERCENT = text(s, "TRANSACTION_FEE_PERCENT", "0");
        WAIVED_FEE_MONTHS = text(s, "WAIVED_FEE_MONTHS", "0");
        WAIVED_FROM = text(s, "WAIVED_FROM", "");
        ADMIN_CONTACT_NO = text(s, "ADMIN_CONTACT_NO", "");
        SCHOOL_CONTACT_NO = text(s, "SCHOOL_CONTACT_NO", "");
        SMS_ALERT_STATUS = text(s, "SMS_ALERT_STATUS", "");
        SMS_API_KEY = text(s, "SMS_API_KEY", "");
        SMS_SENDER_ID = text(s, "SMS_SENDER_ID", "");
        SUPER_ADMIN_EMAIL = text(s, "SUPER_ADMIN_EMAIL", "");
        SUPER_ADMIN_PASSWORD = text(s, "SUPER_ADMIN_PASSWORD", "");
        ADMIN_LOGIN_ONE = text(s, "ADMIN_LOGIN_ONE", "");
        ADMIN_LOGIN_TWO = text(s, "ADMIN_LOGIN_TWO", "");
        ADMIN_LOGIN_THREE = text(s, "ADMIN_LOGIN_THREE", "");
        ADMIN_LOGIN_MASTER = text(s, "ADMIN_LOGIN_MASTER", "");
        // The FCM topics default to "all" and "teachers", so a send has a topic even before the
        // settings load.
        defaultFCMTopic = text(s, "defaultFCMTopic", "all");
        teachersFCMTopic = text(s, "teachersFCMTopic", "teachers");
        FCM_SERVER_KEY = text(s, "FCM_SERVER_KEY", "");
        // The current value is passed as the default, so an absent key leaves whatever
        // AboutActivity last set.
        HEART_MARK_STATUS = text(s, "HEART_MARK_STATUS", HEART_MARK_STATUS);
        HEART_MARK_TEXT = text(s, "HEART_MARK_TEXT", HEART_MARK_TEXT);
        WATER_MARK_STATUS = text(s, "WATER_MARK_STATUS", WATER_MARK_STATUS);
        WATER_MARK_TEXT = text(s, "WATER_MARK_TEXT", WATER_MARK_TEXT);
        // These are written into Config's static fields and stay empty until App_Settings holds
        // them.
        Config.SCHOOL_FEE_API_KEY_ID_LIVE = text(s, "SCHOOL_FEE_API_KEY_ID_LIVE", "");
        Config.SCHOOL_FEE_API_KEY_SECRET_LIVE = text(s, "SCHOOL_FEE_API_KEY_SECRET_LIVE", "");
    }

    /**
     * Numbers and booleans are stored as their text.
     */
    private static String text(DataSnapshot s, String name, String defaultValue) {
        // A null snapshot or a missing child returns the default. Otherwise the stored value is
        // converted to text; for example, a stored 15 becomes "15".
        Object value = s == null ? null : s.child(name).getValue();
        return value == null ? defaultValue : String.valueOf(value);
    }

    /**
     * True for a stored true or "true".
     */
    private static boolean flag(DataSnapshot s, String name) {
        // parseBoolean ignores case, so "TRUE" is also true, while any other text, including "1",
        // is false.
        return Boolean.parseBoolean(text(s, name, "false"));
    }

    public static void showDialogBox(Context context, String title, String message) {
        // The context must be able to show a window, such as an activity; the single OK button
        // only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
