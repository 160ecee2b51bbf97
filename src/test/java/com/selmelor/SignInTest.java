/*
 * Robolectric tests for school email sign-in, teacher sign-up and status, parent phone sign-in and
 * code verification, two sign-up screens and admin login. Static helpers read a field's error
 * text, the title of the showing alert and the latest verification code from the log. Another
 * helper signs a parent in directly through PhoneAuthProvider, and SettingsTest reuses error.
 * Verification stores the parent in the static Common.currentParent, so @After replaces it with a
 * blank ParentUser before the next test.
 */
package com.selmelor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.selmelor.Common.Common;
import com.selmelor.Model.ParentUser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import io.paperdb.Paper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {

    @After
    public void resetStatics() {
        // Verification sets this static, as parentVerifiesTheCodeAndIsLinkedToTheirChildren
        // asserts, so it is replaced to keep that parent out of later tests.
        Common.currentParent = new ParentUser();
    }

    static String error(Activity a, int id) {
        // getError is a CharSequence that is null when no error is set; null is passed through so
        // assertNull and string assertEquals both work.
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    static String title() {
        // Requires an alert to be showing; the title is read from the appcompat alertTitle view
        // inside it.
        return ((TextView) alert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The code the Auth stand-in logged for the phone. */
    static String code(String phone) {
        // Takes the newest PhoneAuthProvider log line, checks that it names this phone, and
        // returns its last six characters as the code; a line for another phone fails the
        // assertion instead of returning a wrong code.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String msg = logs.get(logs.size() - 1).msg;
        assertTrue(msg.startsWith("verification code for " + phone + ": "));
        return msg.substring(msg.length() - 6);
    }

    static void signInParent(String phone) {
        // Requests a code with a 60 second timeout and no activity; the callbacks ignore
        // completion and failure and only act on onCodeSent.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, java.util.concurrent.TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(com.google.firebase.auth.PhoneAuthCredential c) {
                    }

                    @Override
                    public void onVerificationFailed(com.google.firebase.FirebaseException e) {
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        // code(phone) reads the log line written for this very send, so the
                        // credential's code matches its verification id.
                        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id, code(phone)));
                    }
                });
        // Lets the asynchronous sign-in finish before the caller checks the current user.
        idle();
    }

    /** Signs in an account of the Auth stand-in's seed file whose phone number is empty. */
    private static void signInWithEmptyPhone() throws Exception {
        // Writes a one-account seed file and points the firebase.data property at it, so that
        // resetAll reloads Auth from this file.
        File f = File.createTempFile("auth", ".json");
        Files.write(f.toPath(), "{\"_auth\": [{\"email\": \"ravi@home.example\", \"password\": \"secret1\", \"phoneNumber\": \"\"}]}".getBytes("UTF-8"));
        System.setProperty("firebase.data", f.getPath());
        try {
            FirebaseAuth.resetAll();
            FirebaseAuth.getInstance().signInWithEmailAndPassword("ravi@home.example", "secret1");
        } finally {
            // Cleared in finally, so later tests do not load this seed even if sign-in throws.
            System.clearProperty("firebase.data");
        }
        // The phone number is empty rather than null, which is the case the parent forms below
        // must still handle.
        assertEquals("", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
    }

    // Job 2: school sign-in

    @Test
    public void teacherSignsInToTheTeacherDashboard() {
        account("teacher@school.example", "secret1");
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.email, "teacher@school.example");
        type(login, R.id.pass, "secret1");
        click(login, R.id.login);
        // The teacher account has no admin entry in App_Settings, so it lands on the teacher
        // dashboard.
        assertEquals(".DrawerTeacherActivity", started(login));
        assertTrue(login.isFinishing());
        assertEquals("teacher@school.example", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void schoolSignInRefusesEmptyPasswordBadEmailAndWrongPassword() {
        account("teacher@school.example", "secret1");
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.email, "teacher@school.example");
        // With the password left empty, the error lands on the password field before the email is
        // judged.
        click(login, R.id.login);
        assertEquals("Sorry Empty Password", error(login, R.id.pass));
        type(login, R.id.email, "teacher");
        type(login, R.id.pass, "secret1");
        click(login, R.id.login);
        assertEquals("Enter a valid email", error(login, R.id.email));
        type(login, R.id.email, "teacher@school.example");
        type(login, R.id.pass, "secret2");
        click(login, R.id.login);
        // The toast prefixes the Auth exception's message, so a wrong password shows the library's
        // own wording after "Incorrect Details: ".
        assertEquals("Incorrect Details: The password is invalid or the user does not have a password.", toast());
        assertNull(started(login));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void adminEmailsAndTheSuperAdminOpenTheAdminDashboard() throws Exception {
        // The admin email is listed in App_Settings, while the super admin's email and password
        // live only in the data, not as an Auth account.
        data("{'default': {'KPS_School_APP': {'App_Settings': {'ADMIN_LOGIN_THREE': 'office@school.example',"
                + " 'SUPER_ADMIN_EMAIL': 'root@school.example', 'SUPER_ADMIN_PASSWORD': 'rootpass'}}}}");
        account("office@school.example", "office1");
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.email, "office@school.example");
        type(login, R.id.pass, "office1");
        click(login, R.id.login);
        assertEquals(".DrawerMainActivity", started(login));

        login = start(LoginActivity.class);
        type(login, R.id.email, "root@school.example");
        type(login, R.id.pass, "rootpass");
        click(login, R.id.login);
        assertEquals(".DrawerMainActivity", started(login));
        assertTrue(login.isFinishing());
        // A current user exists but has no email, so the super admin path reaches the dashboard
        // without signing in under that address.
        assertNull(FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void forgotPasswordChecksTheEmailAndSendsTheLink() {
        account("teacher@school.example", "secret1");
        LoginActivity login = start(LoginActivity.class);
        // Four passes in order: empty, malformed, unknown and known email; the first two are
        // refused with toasts before any request, and the last two end in dialogs whose titles
        // tell the result.
        click(login, R.id.textForgetPassword);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sorry email was Empty.. Try Again", toast());
        type(login, R.id.email, "teacher");
        click(login, R.id.textForgetPassword);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Invalid Email.. Try Again", toast());
        type(login, R.id.email, "nobody@school.example");
        click(login, R.id.textForgetPassword);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Failed Reset Password", title());
        type(login, R.id.email, "teacher@school.example");
        click(login, R.id.textForgetPassword);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Password Reset Link Sent", title());
    }

    @Test
    public void signUpLinkShowsOnlyWhenTeacherRegistrationIsAllowed() throws Exception {
        // With isAllowTeacherRegistration absent the link is hidden; only after the setting is
        // true does a fresh start show it.
        assertEquals(View.GONE, start(LoginActivity.class).findViewById(R.id.textSignUp).getVisibility());
        data("{'default': {'KPS_School_APP': {'App_Settings': {'isAllowTeacherRegistration': true}}}}");
        LoginActivity login = start(LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.textSignUp).getVisibility());
        click(login, R.id.textSignUp);
        assertEquals(".TeacherSignupActivity", started(login));
    }

    // Job 3: teacher sign-up

    static TeacherSignupActivity teacherForm(String email) {
        // Fills every field and picks spinner positions 3 and 1, which give the allottedClass that
        // newTeacherSignsUpAndWaitsForAccess asserts.
        TeacherSignupActivity a = start(TeacherSignupActivity.class);
        type(a, R.id.editName, "Asha Rao");
        type(a, R.id.editEmail, email);
        type(a, R.id.editPhone, "9876543210");
        type(a, R.id.editPassword, "secret1");
        ((Spinner) a.findViewById(R.id.spinnerClass)).setSelection(3);
        ((Spinner) a.findViewById(R.id.spinnerSection)).setSelection(1);
        return a;
    }

    @Test
    public void newTeacherSignsUpAndWaitsForAccess() {
        TeacherSignupActivity a = teacherForm("asha@school.example");
        click(a, R.id.btnSignUp);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The record is keyed by the new Auth uid, which ties the database entry to the account
        // just created.
        Map<?, ?> t = (Map<?, ?>) value("KPS_School_APP/Teachers_Info/" + uid);
        assertEquals("Asha Rao", t.get("name"));
        assertEquals("asha@school.example", t.get("email"));
        assertEquals("9876543210", t.get("phone"));
        assertEquals("01L", t.get("allottedClass"));
        // New teachers start without access and are sent to the status screen to wait.
        assertEquals(false, t.get("accessStatus"));
        assertNotNull(t.get("signUpDate"));
        assertEquals(".TeacherStatusActivity", started(a));
    }

    @Test
    public void teacherSignUpRefusesEmptyAndTakenFields() {
        account("taken@school.example", "secret1");
        TeacherSignupActivity a = teacherForm("taken@school.example");
        // A single space is treated as a blank name.
        type(a, R.id.editName, " ");
        click(a, R.id.btnSignUp);
        assertEquals("Name can't Blank", error(a, R.id.editName));
        type(a, R.id.editName, "Asha Rao");
        ((Spinner) a.findViewById(R.id.spinnerSection)).setSelection(0);
        click(a, R.id.btnSignUp);
        assertEquals("Select class and section", toast());
        ((Spinner) a.findViewById(R.id.spinnerSection)).setSelection(2);
        click(a, R.id.btnSignUp);
        assertEquals("Sorry User Already Exist", toast());
        assertNull(started(a));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    // Job 4: teacher status

    @Test
    public void teacherStatusShowsTheTeacherAndTheirAccess() throws Exception {
        signIn("asha@school.example");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The record is seeded under the signed-in uid, so the status screen finds this teacher.
        data("{'default': {'KPS_School_APP': {'Teachers_Info': {'" + uid + "': {'name': 'Asha Rao', 'email': 'asha@school.example',"
                + " 'allottedClass': '05R', 'accessStatus': false}}}}}");
        TeacherStatusActivity s = start(TeacherStatusActivity.class);
        assertEquals("Asha Rao", text(s, R.id.txtName));
        assertEquals("asha@school.example", text(s, R.id.txtEmail));
        assertEquals("05R", text(s, R.id.txtClass));
        assertEquals("Denied / Not accepted", text(s, R.id.txtAccessPermission));
        assertEquals(View.VISIBLE, s.findViewById(R.id.txtWaitingInfo).getVisibility());
        // Changing the stored flag updates the shown text without a restart, so the screen keeps a
        // live listener on the record.
        db("KPS_School_APP/Teachers_Info/" + uid + "/accessStatus").setValue(true);
        idle();
        assertEquals("Allowed", text(s, R.id.txtAccessPermission));
        click(s, R.id.imgProfile);
        Intent photo = nextStarted(s);
        assertEquals(".StudentAddImageActivity", photo.getComponent().getShortClassName());
        assertEquals("teacherProfile", photo.getStringExtra("useIn"));
        // Once the record is removed, the screen shows "No Permission" instead of the last known
        // status.
        db("KPS_School_APP/Teachers_Info/" + uid).removeValue();
        idle();
        assertEquals("No Permission", text(s, R.id.txtAccessPermission));
    }

    @Test
    public void teacherStatusGivesBackItsListenerWhenClosed() {
        signIn("asha@school.example");
        int before = listeners();
        // Closing the status screen must bring the listener count back to its value before start.
        close(start(TeacherStatusActivity.class));
        assertEquals(before, listeners());
    }

    @Test
    public void teacherStatusLogsOutOrCloses() {
        signIn("asha@school.example");
        // Sets the stored role and the static teacher flag so that logsOut has both to clear.
        Paper.book().write("current_user", "teacher");
        AnalyticsApplication.isTeacherAccess = true;
        TeacherStatusActivity s = start(TeacherStatusActivity.class);
        logsOut(s);

        signIn("ravi@school.example");
        s = start(TeacherStatusActivity.class);
        // Close only finishes the screen and leaves the second teacher signed in.
        clickText(s, "Close");
        assertTrue(s.isFinishing());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    // Job 5: parent sign-in

    @Test
    public void knownMobileGoesOnToPhoneVerification() throws Exception {
        data("{'default': {'KPS_School_APP': {'Students_Info': {'s1': {'name': 'Anu', 'phone': '9876543210'}}}}}");
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.etName, "Ravi");
        // The trailing space is trimmed, since the mobile extra asserted below has none.
        type(login, R.id.etMobile, "9876543210 ");
        click(login, R.id.bGo);
        Intent verify = nextStarted(login);
        assertEquals(".ParentVerifyPhoneActivity", verify.getComponent().getShortClassName());
        assertEquals("Ravi", verify.getStringExtra("name"));
        assertEquals("9876543210", verify.getStringExtra("mobile"));
    }

    @Test
    public void parentSignInRefusesShortAndUnknownMobiles() throws Exception {
        // ADMIN_CONTACT_NO supplies the school number quoted in the refusal dialog.
        data("{'default': {'KPS_School_APP': {'App_Settings': {'ADMIN_CONTACT_NO': '9000000001'},"
                + " 'Students_Info': {'s1': {'name': 'Anu', 'phone': '9876543210'}}}}}");
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.etName, "Ravi");
        // Nine digits fail the length check as a field error, before any lookup and without a
        // dialog.
        type(login, R.id.etMobile, "987654321");
        click(login, R.id.bGo);
        assertEquals("Invalid Phone No.", error(login, R.id.etMobile));
        assertNull(alert());
        // Ten digits pass the length check but match no student's phone, so the unauthorised
        // dialog appears.
        type(login, R.id.etMobile, "9876543211");
        click(login, R.id.bGo);
        assertEquals("UnAuthorised Phone Number", title());
        assertTrue(alertMessage().startsWith("Sorry..! Ravi your phone number 9876543211 is not associated with any student"
                + " in school. Please correct phone number or contact on school phone No. 9000000001"));
        assertNull(started(login));
        // With isAllowUnAuthorizedLogin true, the same unknown number is accepted on the next
        // click because the typed fields are kept.
        data("{'default': {'KPS_School_APP': {'App_Settings': {'isAllowUnAuthorizedLogin': true}}}}");
        click(login, R.id.bGo);
        assertEquals(".ParentVerifyPhoneActivity", started(login));
    }

    @Test
    public void signedInParentGoesStraightToTheParentDashboard() {
        // The verification code is logged for the mobile with +91 put in front, and that prefixed
        // form is what signInParent expects.
        signInParent("+919876543210");
        LoginActivity login = start(LoginActivity.class);
        // A user signed in by phone is forwarded on start, and the login screen finishes.
        assertEquals(".DrawerParentActivity", started(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void userWithAnEmptyPhoneGetsWorkingParentForms() throws Exception {
        data("{'default': {'KPS_School_APP': {'Students_Info': {'s1': {'name': 'Anu', 'phone': '9876543210'}}}}}");
        signInWithEmptyPhone();
        LoginActivity login = start(LoginActivity.class);
        // A signed-in user whose phone is empty is not forwarded and can still use the form.
        assertNull(started(login));
        type(login, R.id.etMobile, "9876543210");
        click(login, R.id.bGo);
        assertEquals(".ParentVerifyPhoneActivity", started(login));

        ParentSignUpActivity p = start(ParentSignUpActivity.class);
        // ParentSignUpActivity likewise stays open for such a user.
        assertNull(started(p));
        type(p, R.id.etName, "Ravi");
        type(p, R.id.etMobile, "9876543210");
        click(p, R.id.bGo);
        assertEquals(".ParentVerifyPhoneActivity", started(p));
    }

    @Test
    public void parentHeaderStopsLoadingWhenTheLoginScreenCloses() throws Exception {
        // Closes the login screen before the school image changes; the test passes if that change
        // reaches no listener of the closed screen and raises nothing.
        close(start(LoginActivity.class));
        data("{'default': {'KPS_School_APP': {'School_Profile': {'School_Image': 'file:///school.png'}}}}");
    }

    @Test
    public void parentHeaderShowsTheSchoolImageAndItsBlur() throws Exception {
        File f = File.createTempFile("school", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 480 by 48 PNG is written so that the header's width can be checked against the
            // original and the blurred copy's width compared below.
            Bitmap.createBitmap(480, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file URI is stored as School_Image, so the image is loaded from disk rather than the
        // network.
        data("{'default': {'KPS_School_APP': {'School_Profile': {'School_Image': '" + f.toURI() + "'}}}}");
        LoginActivity login = start(LoginActivity.class);
        ImageView header = login.findViewById(R.id.imgBgHeader), background = login.findViewById(R.id.imgBgLogin);
        // Picasso's threads work in real time and batch on the looper's clock; the blur starts 2 s after the load began
        for (int i = 0; i < 100 && header.getDrawable() == null; i++) {
            idle();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(480, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the clock has passed the blur delay, up to 50 idles wait for the blurred
        // background.
        for (int i = 0; i < 50 && background.getDrawable() == null; i++) {
            idle();
        }
        // the blurred copy is decoded at a reduced size
        assertTrue(((BitmapDrawable) background.getDrawable()).getBitmap().getWidth() < 480);
    }

    // Job 6: phone verification

    @Test
    public void parentVerifiesTheCodeAndIsLinkedToTheirChildren() throws Exception {
        // s1 and s2 share the typed mobile and s3 does not, so exactly two students should be
        // linked to the parent.
        data("{'default': {'KPS_School_APP': {'Students_Info': {'s1': {'phone': '9876543210', 'schoolRollNo': 'R1'},"
                + " 's2': {'phone': '9876543210', 'schoolRollNo': 'R2'}, 's3': {'phone': '9111111111', 'schoolRollNo': 'R3'}}}}}");
        ParentVerifyPhoneActivity v = start(ParentVerifyPhoneActivity.class, "name", "Ravi", "mobile", "9876543210");
        // Starting the screen sends the verification, so the log already holds the code for the
        // +91-prefixed number.
        type(v, R.id.editTextCode, code("+919876543210"));
        click(v, R.id.buttonSignIn);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("+919876543210", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        Map<?, ?> parent = (Map<?, ?>) value("KPS_School_APP/Parents_Info/" + uid);
        assertEquals("Ravi", parent.get("name"));
        assertEquals("9876543210", parent.get("mobileNo"));
        assertEquals("9876543210", Common.currentParent.getMobileNo());
        // Each matching student gets the parent's uid under parents, and the unmatched s3 gets no
        // parents node at all.
        assertEquals(true, value("KPS_School_APP/Students_Info/s2/parents/" + uid));
        assertNull(value("KPS_School_APP/Students_Info/s3/parents"));
        Map<?, ?> linked = (Map<?, ?>) value("KPS_School_APP/Session_Data/Parent_Students/" + uid);
        // Parent_Students holds one entry per linked student, copying fields such as schoolRollNo
        // and the student's id.
        assertEquals(2, linked.size());
        assertEquals("R1", ((Map<?, ?>) linked.get("s1")).get("schoolRollNo"));
        assertEquals("s2", ((Map<?, ?>) linked.get("s2")).get("studentId"));
        assertEquals(".DrawerParentActivity", started(v));
    }

    @Test
    public void wrongOrEmptyCodeIsRefused() {
        ParentVerifyPhoneActivity v = start(ParentVerifyPhoneActivity.class, "name", "Ravi", "mobile", "9876543210");
        // An empty code is refused as a field error before any sign-in attempt.
        click(v, R.id.buttonSignIn);
        assertEquals("Enter code...", error(v, R.id.editTextCode));
        String code = code("+919876543210");
        // Picks one of two six-digit strings that is sure to differ from the real code, so the
        // wrong-code path runs every time.
        type(v, R.id.editTextCode, code.equals("000000") ? "111111" : "000000");
        click(v, R.id.buttonSignIn);
        assertEquals("Wrong code", error(v, R.id.editTextCode));
        assertEquals("Incorrect code.. Try Again", toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // A failed code writes no parent record and leaves no one signed in.
        assertNull(value("KPS_School_APP/Parents_Info"));
        assertNull(started(v));
    }

    // Job 7: the sign-up screens nothing links to

    @Test
    public void parentSignUpChecksNameAndMobileThenVerifies() {
        ParentSignUpActivity p = start(ParentSignUpActivity.class);
        click(p, R.id.bGo);
        assertEquals("Please enter Name", error(p, R.id.etName));
        type(p, R.id.etName, "Ravi");
        // Five digits fail the mobile check, so no verification screen is started.
        type(p, R.id.etMobile, "12345");
        click(p, R.id.bGo);
        assertEquals("Please Enter valid MobileNo", error(p, R.id.etMobile));
        assertNull(started(p));
        type(p, R.id.etMobile, "9876543210");
        click(p, R.id.bGo);
        Intent verify = nextStarted(p);
        assertEquals(".ParentVerifyPhoneActivity", verify.getComponent().getShortClassName());
        assertEquals("9876543210", verify.getStringExtra("mobile"));
    }

    static SignUpActivity signUpForm(String email) {
        SignUpActivity s = start(SignUpActivity.class);
        type(s, R.id.name, "Ravi");
        type(s, R.id.contact, "9876543210");
        type(s, R.id.email, email);
        type(s, R.id.pass, "secret1");
        // Each location spinner is set to position 1, and idleFor then lets any posted spinner
        // callbacks settle before the form is used.
        for (int id : new int[]{R.id.spinnerState, R.id.spinnerDistric, R.id.spinnerTehsil, R.id.spinnerTown}) {
            ((Spinner) s.findViewById(id)).setSelection(1);
        }
        idleFor(100);
        return s;
    }

    @Test
    public void signUpCreatesTheUserAndReturnsToLogin() {
        SignUpActivity s = signUpForm("ravi@school.example");
        click(s, R.id.reg);
        assertEquals("Authentication Sucessful", toast());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<?, ?> user = (Map<?, ?>) value("Users/" + uid);
        assertEquals("Ravi", user.get("userName"));
        assertEquals("ravi@school.example", user.get("email"));
        // District and town are the entries at position 1 of their spinners, as stored in the new
        // Users record.
        assertEquals("Gurgaon", user.get("district"));
        assertEquals("Surat Nagar Phase-2", user.get("town"));
        assertEquals(".LoginActivity", started(s));
        assertTrue(s.isFinishing());
    }

    @Test
    public void signUpRefusesMissingDetailsAndATakenEmail() {
        account("ravi@school.example", "secret1");
        // An address without a domain suffix is refused by the format check as a field error.
        SignUpActivity s = signUpForm("ravi@school");
        click(s, R.id.reg);
        assertEquals("Email in Valid Format", error(s, R.id.email));
        type(s, R.id.email, "ravi@school.example");
        ((Spinner) s.findViewById(R.id.spinnerTown)).setSelection(0);
        idleFor(100);
        click(s, R.id.reg);
        assertEquals("Depot Details are not correct.. Select a entry first", toast());
        ((Spinner) s.findViewById(R.id.spinnerTown)).setSelection(2);
        idleFor(100);
        click(s, R.id.reg);
        assertEquals("Sorry User Already Exist", toast());
        assertNull(started(s));
        // None of the refusals writes a Users node.
        assertNull(value("Users"));
    }

    // Job 8: admin login

    @Test
    public void adminLoginChecksTheDetailsAndOpensSendNotification() throws Exception {
        // The admin's email and password are stored in the database under Admin_Panel/Admin_Login
        // and compared with what is typed.
        data("{'default': {'KPS_School_APP': {'Admin_Panel': {'Admin_Login': {'email': 'admin@school.example', 'password': 'adminpass'}}}}}");
        AdminLoginActivity a = start(AdminLoginActivity.class);
        clickText(a, "Login");
        assertEquals("Email can't be Blank", error(a, R.id.adminEmail));
        type(a, R.id.adminEmail, "admin@school.example");
        clickText(a, "Login");
        assertEquals("Password can't be Blank", error(a, R.id.adminPassword));
        // A password one character short gives the not-an-admin toast and keeps the screen open.
        type(a, R.id.adminPassword, "adminpas");
        clickText(a, "Login");
        assertEquals("Incorrect Details.. make sure you are a Admin", toast());
        assertNull(started(a));
        type(a, R.id.adminPassword, "adminpass");
        clickText(a, "Login");
        assertEquals(".SendNotificationActivity", started(a));
        assertTrue(a.isFinishing());
    }
}
