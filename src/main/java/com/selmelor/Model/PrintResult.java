/*
 * Holds the text of one student's result header plus a list of ResultSubject rows; callers add
 * subjects through the list the getter returns, and the setter swaps in another list.
 */
package com.selmelor.Model;

import java.util.ArrayList;

/**
 * One student's result as printed to PDF. The subject list starts empty, never null.
 */
public class PrintResult {
    private String name;
    private String className;
    private String rollNo;
    private String resultTitle;
    private String resultDesc;
    private String resultDate;
    /**
     * Starting with an empty list lets getResultSubjectsList().add work on a new object without a
     * setter call.
     */
    private ArrayList<ResultSubject> resultSubjectsList = new ArrayList<>();

    public PrintResult() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getRollNo() {
        return rollNo;
    }

    public void setRollNo(String rollNo) {
        this.rollNo = rollNo;
    }

    public String getResultTitle() {
        return resultTitle;
    }

    public void setResultTitle(String resultTitle) {
        this.resultTitle = resultTitle;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    public String getResultDate() {
        return resultDate;
    }

    public void setResultDate(String resultDate) {
        this.resultDate = resultDate;
    }

    /**
     * Returns the stored list itself, so changes made through it change this result.
     */
    public ArrayList<ResultSubject> getResultSubjectsList() {
        return resultSubjectsList;
    }

    /**
     * Stores the given list object, not a copy, so later changes the caller makes to it show here.
     */
    public void setResultSubjectsList(ArrayList<ResultSubject> resultSubjectsList) {
        this.resultSubjectsList = resultSubjectsList;
    }
}
