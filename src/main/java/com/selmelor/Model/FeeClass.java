/*
 * Keeps the fee schedule for one class: its name and its admission, monthly tuition and other
 * fees, all held as strings.
 */
package com.selmelor.Model;

public class FeeClass {
    private String className;
    /**
     * Fee amounts are text, so any arithmetic needs parsing first, and nothing here checks that a
     * value is numeric or non-empty.
     */
    private String admissionFee;
    private String monthlyTuitionFee;
    private String otherFee;

    /**
     * Leaves every field null.
     */
    public FeeClass() {
    }

    /**
     * Stores the arguments as given, in the order name, admission, tuition, other; swapping two
     * fee strings still compiles and puts values in the wrong fields.
     */
    public FeeClass(String className, String admissionFee, String monthlyTuitionFee, String otherFee) {
        this.className = className;
        this.admissionFee = admissionFee;
        this.monthlyTuitionFee = monthlyTuitionFee;
        this.otherFee = otherFee;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getAdmissionFee() {
        return admissionFee;
    }

    public void setAdmissionFee(String admissionFee) {
        this.admissionFee = admissionFee;
    }

    public String getMonthlyTuitionFee() {
        return monthlyTuitionFee;
    }

    public void setMonthlyTuitionFee(String monthlyTuitionFee) {
        this.monthlyTuitionFee = monthlyTuitionFee;
    }

    public String getOtherFee() {
        return otherFee;
    }

    public void setOtherFee(String otherFee) {
        this.otherFee = otherFee;
    }
}
