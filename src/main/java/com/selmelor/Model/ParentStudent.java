/*
 * Pairs a student id with a school roll number, with a no-arg constructor, a two-field constructor
 * and plain accessors.
 */
package com.selmelor.Model;

public class ParentStudent {
    /**
     * Package-private fields can be reached directly by other classes in this package.
     */
    String studentId;
    String schoolRollNo;

    public ParentStudent() {

    }

    public ParentStudent(String studentId, String schoolRollNo) {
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
