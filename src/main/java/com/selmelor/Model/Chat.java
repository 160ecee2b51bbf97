/*
 * Describes one chat entry as three strings: a combined class value, a student id and the time of
 * the last message, with an accessor pair for each.
 */
package com.selmelor.Model;

public class Chat {
    /**
     * These fields are package-private, so code in com.selmelor.Model can read or write them
     * directly without going through the accessors.
     */
    String combineClass;
    String studentId;
    String lastMessageOn;

    public Chat(){

    }

    public Chat(String combineClass, String studentId, String lastMessageOn) {
        this.combineClass = combineClass;
        this.studentId = studentId;
        this.lastMessageOn = lastMessageOn;
    }

    public String getCombineClass() {
        return combineClass;
    }

    public void setCombineClass(String combineClass) {
        this.combineClass = combineClass;
    }

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public String getLastMessageOn() {
        return lastMessageOn;
    }

    public void setLastMessageOn(String lastMessageOn) {
        this.lastMessageOn = lastMessageOn;
    }
}
