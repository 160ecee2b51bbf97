/*
 * Holds one subject's name with its obtained and maximum marks as ints.
 */
package com.selmelor.Model;

public class ResultSubject {
    String subjectName;
    /**
     * No range check is made, so negative marks or obtained marks above the maximum are stored as
     * given; a no-arg build leaves both at zero.
     */
    int obtMarks;
    int maxMarks;

    public ResultSubject(){

    }

    public ResultSubject(String subjectName, int obtMarks, int maxMarks) {
        this.subjectName = subjectName;
        this.obtMarks = obtMarks;
        this.maxMarks = maxMarks;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public int getObtMarks() {
        return obtMarks;
    }

    public void setObtMarks(int obtMarks) {
        this.obtMarks = obtMarks;
    }

    public int getMaxMarks() {
        return maxMarks;
    }

    public void setMaxMarks(int maxMarks) {
        this.maxMarks = maxMarks;
    }
}
