package com.selmelor;

/**
 * A notice under Notifications or an event under KPS_School_APP/Session_Data/Events. date is
 * display text.
 */
public class Notification {
    private String title;
    private String desc;
    private String date;

    public Notification() {

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
