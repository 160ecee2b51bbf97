/*
 * Describes one discount that may apply to a student's fees: a description, a percentage held as
 * text and an on/off flag.
 */
package com.selmelor.Model;

public class FeeStudent {
    private String discountDescription;
    /**
     * The percentage is a string with no range or format check, so a caller must parse it and
     * handle input that is not a number.
     */
    private String discountPercent;
    private boolean discountStatus;

    /**
     * Leaves both strings null and the flag false.
     */
    public FeeStudent() {
    }

    public FeeStudent(String discountDescription, String discountPercent, boolean discountStatus) {
        this.discountDescription = discountDescription;
        this.discountPercent = discountPercent;
        this.discountStatus = discountStatus;
    }

    public String getDiscountDescription() {
        return discountDescription;
    }

    public void setDiscountDescription(String discountDescription) {
        this.discountDescription = discountDescription;
    }

    public String getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(String discountPercent) {
        this.discountPercent = discountPercent;
    }

    public boolean isDiscountStatus() {
        return discountStatus;
    }

    public void setDiscountStatus(boolean discountStatus) {
        this.discountStatus = discountStatus;
    }
}
