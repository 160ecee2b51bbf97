/*
 * Robolectric tests for the login screen. They check that it shows a School tab and a Parent tab.
 * They check the block dialog raised by a flag under the separate 'selmelor-master' root, which
 * also copies that school's Images_Limit into GalleryActivity.imagesLimit. They also check the
 * no-internet dialog shown when no network is connected.
 */
package com.selmelor;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    @Test
    public void showsBothSignInTabs() {
        LoginActivity login = start(LoginActivity.class);
        TabLayout tabs = login.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("School", tabs.getTabAt(0).getText());
        assertEquals("Parent", tabs.getTabAt(1).getText());
        assertNotNull(login.findViewById(R.id.email));
        assertNotNull(login.findViewById(R.id.etMobile));
        // A fresh start with default data must show no dialog.
        assertNull(alert());
    }

    @Test
    public void masterBlockShowsTheBlockDialogAndReadsTheImagesLimit() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // The data is written after the screen has started, so the test depends on the screen
        // reacting to live changes rather than only to the first read.
        data("{'selmelor-master': {'School_Alert': {'Schools': {'KPS_School_APP': {'Control': {'Master_Block': true},"
                + " 'Block_Title': 'Blocked', 'Images_Limit': 7}}}}}");
        assertEquals("Blocked", ((TextView) alert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Images_Limit 7 from the master record must land in the static gallery limit. This test
        // does not reset it afterwards.
        assertEquals(7, GalleryActivity.imagesLimit);
        // The dialog's positive button closes the login screen.
        alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void offlineShowsTheNoInternetDialogAndGoBackCloses() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile is set to disconnected and Wi-Fi is removed, so neither network reports a
        // connection when the screen starts.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        LoginActivity login = start(LoginActivity.class);
        assertEquals("No Internet Connection", toast());
        assertEquals("Please check your mobile data connection and try again.", alertMessage());
        // The negative button on the no-internet dialog finishes the screen.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(login.isFinishing());
    }
}
