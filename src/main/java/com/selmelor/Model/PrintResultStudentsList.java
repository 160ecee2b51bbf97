/*
 * Holds one student's id and school roll number, the same two string fields as ParentStudent,
 * though the two types are unrelated and one cannot stand in for the other.
 */
package com.selmelor.Model;

public class PrintResultStudentsList {
    String studentId;
    String schoolRollNo;

    /**
     * Leaves both fields null.
     */
    public PrintResultStudentsList(){

    }

    public PrintResultStudentsList(String studentId, String schoolRollNo) {
        this.studentId = studentId;
        this.schoolRollNo = schoolRollNo;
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
