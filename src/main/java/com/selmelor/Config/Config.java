package com.selmelor.Config;

/**
 * Fixed lists and links. Index 0 of each spinner list is its prompt, which the screens treat as
 * "nothing selected". Sections are stored as their first letter in class keys ("01" + "Lotus"
 * gives "01L").
 */
public class Config {

    /**
     * Reassigned by DrawerTeacherActivity for PRIMARY and SUB-ADMIN teachers.
     */
    public static String[] classesArray = {"Class", "0L", "0U", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};

    public static String[] sectionArray = {"Section", "Lotus", "Rose"};

    public static final String APP_LINK = "https://play.google.com/store/apps/details?id=com.selmelor";

    /**
     * Razorpay keys. Never kept in code: AnalyticsApplication reads them from App_Settings, and
     * they are empty until then.
     */
    public static String SCHOOL_FEE_API_KEY_ID_LIVE = "";
    public static String SCHOOL_FEE_API_KEY_SECRET_LIVE = "";
}
