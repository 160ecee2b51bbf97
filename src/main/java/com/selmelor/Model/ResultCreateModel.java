/*
 * Holds a result's title and description as text, with only a no-argument constructor, so it is
 * filled through setters or DataSnapshot.getValue mapping.
 */
package com.selmelor.Model;

/**
 * A declared result of a class.
 */
public class ResultCreateModel {
    private String resultTitle;
    private String resultDesc;

    public ResultCreateModel() {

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
}
