package com.selmelor;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        assertNull(alert());
    }

    @Test
    public void masterBlockShowsTheBlockDialogAndReadsTheImagesLimit() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        data("{'selmelor-master': {'School_Alert': {'Schools': {'KPS_School_APP': {'Control': {'Master_Block': true},"
                + " 'Block_Title': 'Blocked', 'Images_Limit': 7}}}}}");
        assertEquals("Blocked", ((TextView) alert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(7, GalleryActivity.imagesLimit);
        alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(login.isFinishing());
    }
}
