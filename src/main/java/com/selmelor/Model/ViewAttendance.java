/*
 * Holds a student id, a date and a mark as text, with only a no-argument constructor; because the
 * date is yyyy-MM-dd, comparing dates as strings sorts them in calendar order.
 */
package com.selmelor.Model;

/**
 * One day's attendance of a student: date is yyyy-MM-dd, attendance "P" or "A".
 */
public class ViewAttendance {
    private String studentId;
    private String date;
    private String attendance;

    public ViewAttendance() {

    }

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAttendance() {
        return attendance;
    }

    public void setAttendance(String attendance) {
        this.attendance = attendance;
    }
}
