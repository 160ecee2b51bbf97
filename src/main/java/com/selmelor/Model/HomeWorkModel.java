/*
 * Holds a subject name and its homework text, with only a no-argument constructor, so objects are
 * filled through setters or by DataSnapshot.getValue mapping.
 */
package com.selmelor.Model;

/**
 * One subject's homework for a class and day.
 */
public class HomeWorkModel {
    private String subject;
    private String homeWork;

    public HomeWorkModel() {

    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getHomeWork() {
        return homeWork;
    }

    public void setHomeWork(String homeWork) {
        this.homeWork = homeWork;
    }
}
