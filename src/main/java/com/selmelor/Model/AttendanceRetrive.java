/*
 * Holds either a pair of last-attendance strings or a selected flag with a student id; each
 * two-argument constructor fills only its own pair and leaves the other pair at its defaults.
 */
package com.selmelor.Model;

public class AttendanceRetrive {
    private String lastAttendance;
    private String lastAttendanceOn;

    /**
     * Sets only the last-attendance fields, leaving isSelected false and studentId null.
     */
    public AttendanceRetrive(String lastAttendance, String lastAttendanceOn) {
        this.lastAttendance = lastAttendance;
        this.lastAttendanceOn = lastAttendanceOn;
    }

    public String getLastAttendance() {
        return lastAttendance;
    }

    public void setLastAttendance(String lastAttendance) {
        this.lastAttendance = lastAttendance;
    }

    public String getLastAttendanceOn() {
        return lastAttendanceOn;
    }

    public void setLastAttendanceOn(String lastAttendanceOn) {
        this.lastAttendanceOn = lastAttendanceOn;
    }



    private boolean isSelected;
    private String studentId;

    public AttendanceRetrive() {

    }

    /**
     * Sets only the flag and the student id, leaving both last-attendance strings null.
     */
    public AttendanceRetrive(boolean isSelected, String studentId) {
        this.isSelected = isSelected;
        this.studentId = studentId;
    }

    public boolean getSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }
}
