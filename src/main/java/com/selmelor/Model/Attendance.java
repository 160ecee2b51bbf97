/*
 * Carries one attendance row: a selected flag, a student id and a school roll number, with a
 * no-arg constructor, an all-fields constructor and plain accessors.
 */
package com.selmelor.Model;

public class Attendance {
    /**
     * The accessors are named getSelected and setSelected, so bean-style tools see a property
     * called selected rather than the field name; a no-arg build leaves it false.
     */
    private boolean isSelected;
    private String studentId;
    private String schoolRollNo;

    public Attendance(){

    }

    public Attendance(boolean isSelected, String studentId, String schoolRollNo) {
        this.isSelected = isSelected;
        this.studentId = studentId;
        this.schoolRollNo = schoolRollNo;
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

    public String getSchoolRollNo() {
        return schoolRollNo;
    }

    public void setSchoolRollNo(String schoolRollNo) {
        this.schoolRollNo = schoolRollNo;
    }
}
