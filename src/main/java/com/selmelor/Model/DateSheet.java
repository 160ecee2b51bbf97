/*
 * Holds the date, time and subject of one exam as plain text; only a no-argument constructor
 * exists, so it is filled through setters or by mapping such as DataSnapshot.getValue.
 */
package com.selmelor.Model;

/**
 * One exam of a class date sheet.
 */
public class DateSheet {
    private String date;
    private String time;
    private String subject;

    public DateSheet() {

    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
