/*
 * Starts every activity in the com.selmelor package of the manifest as an admin and records each
 * screen that throws or shows no content view. The seed holds a valid plan in the master tree and
 * one student whose ids match the shared extras. All failures are gathered and reported in one
 * assertion. A minimum count checks that the loop really visited the screens.
 */
package com.selmelor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.paperdb.Paper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Every screen of the manifest starts and shows its layout, for a signed-in admin of a school with a valid licence. */
public class ScreensTest extends AppTest {

    /** The extras the callers pass, each screen taking the ones it reads. */
    static final String[] EXTRAS = {"class", "1st", "studentId", "s1", "schoolRollno", "7", "resultKey", "r1",
            "key", "1700000000000", "busStopId", "b1", "routeId", "b1", "transactionId", "t1", "mobile", "+919876543210",
            "name", "Asha Rao", "phone", "9876543210", "email", "admin@school.test", "purpose", "SABP-1M", "amount", "100",
            "className", "1st", "admissionFee", "500", "oneMonthTuitionFee", "300", "studentName", "Ravi", "resultTitle", "Term 1",
            "oneMonthFee", "300", "previousBalance", "0", "totalBalanceFee", "300", "totalFullFee", "300",
            "totalSelectedPayableAmount", "300", "paymentDesc", "April", "title", "Sports day", "desc", "On the ground",
            "date", "01-05-2026", "subject", "Maths", "time", "10:00", "from", "09:00", "to", "10:00", "teacher", "Mrs. Iyer",
            "homeWork", "Page 4", "msgTitle", "Hello", "msgDesc", "Welcome", "fileName", "photo.jpg", "image", "",
            "routeName", "Route 1", "routeDesc", "North", "busInfo", "Bus 4", "stopName", "Gate", "stopDesc", "Main gate",
            "busFare", "200", "morningTime", "07:30", "eveningTime", "14:30"};

    @Test
    public void everyScreenInflatesItsLayout() throws Exception {
        // The account is created before signing in, so the sign-in has a user to match.
        account("admin@school.test", "secret1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("admin@school.test", "secret1");
        // The class, studentId and schoolRollno of student s1 match the values in EXTRAS, so
        // screens that look that student up find it.
        data("{'selmelor-master': {'School_Alert': {'Schools': {'KPS_School_APP': {'Account_Details': {'Current_Plan': 'SABP-1M',"
                + " 'Current_Plan_Rate': '12', 'Plan_Validity': '31-12-2099', 'Students_Limit': 100, 'isLicenceValid': true}}}}},"
                + " 'default': {'KPS_School_APP': {'Students_Info': {'s1': {'name': 'Ravi', 'classNo': '1st', 'classSection': 'A',"
                + " 'combineClass': '1stA', 'classRollNo': '3', 'schoolRollNo': '7', 'studentId': 's1', 'phone': '9876543210'}}}}}");

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The screens come from the package's manifest entries, not from a fixed list.
        ActivityInfo[] screens = pm.getPackageInfo("com.selmelor", PackageManager.GET_ACTIVITIES).activities;
        List<String> broken = new ArrayList<>();
        int started = 0;
        for (ActivityInfo screen : screens) {
            // Activities declared by libraries are skipped; only the app's own screens are
            // started.
            if (!screen.name.startsWith("com.selmelor.")) {
                continue;
            }
            // The dashboards write their own role (teacher, parent): each screen starts as the admin.
            Paper.book().write("current_user", "admin");
            AnalyticsApplication.isAdminAccess = true;
            try {
                // asSubclass throws for a manifest entry that is not an Activity; the catch
                // records it like any other failure.
                Class<? extends Activity> type = Class.forName(screen.name).asSubclass(Activity.class);
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
                for (int i = 0; i < EXTRAS.length; i += 2) {
                    intent.putExtra(EXTRAS[i], EXTRAS[i + 1]);
                }
                // setup runs create, start and resume, and idle lets the loads queued by them run.
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                idle();
                ViewGroup content = activity.findViewById(android.R.id.content);
                // An empty content view means the screen set no layout.
                if (content.getChildCount() == 0) {
                    broken.add(screen.name + ": no content view");
                }
                started++;
            } catch (Throwable e) {
                broken.add(screen.name + ": " + e);
                e.printStackTrace();
            }
        }
        // Comparing with an empty string prints every failure, one per line, in the assertion
        // message.
        assertEquals("", String.join("\n", broken));
        // Guards against passing when few screens were found or started.
        assertTrue(started > 60);
    }
}
