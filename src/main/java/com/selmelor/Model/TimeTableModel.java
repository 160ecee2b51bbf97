/*
 * Holds one period's start and end times, subject and teacher name, all as entered text rather
 * than parsed clock values; objects are filled through setters or DataSnapshot.getValue mapping.
 */
package com.selmelor.Model;

/**
 * One period of a class time table.
 */
public class TimeTableModel {
    private String from;
    private String to;
    private String subject;
    private String teacher;

    public TimeTableModel() {

    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTeacher() {
        return teacher;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }
}
