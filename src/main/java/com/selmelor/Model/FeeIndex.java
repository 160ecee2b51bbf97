/*
 * Represents one fee line that can be ticked for payment: a description, a fee value and a status
 * as text, a numeric payable amount and a selected flag.
 */
package com.selmelor.Model;

public class FeeIndex {
    private String feeDesc;
    private String feeValue;
    private String feeStatus;
    /**
     * Unlike feeValue, the payable amount is a double, and nothing here keeps the two values in
     * step.
     */
    private double payableAmount;
    /**
     * The explicit false matches the default; the five-argument constructor overwrites it with the
     * value passed in.
     */
    private boolean isSelected = false;

    public FeeIndex() {

    }

    public FeeIndex(String feeDesc, String feeValue, String feeStatus, double payableAmount, boolean isSelected) {
        this.feeDesc = feeDesc;
        this.feeValue = feeValue;
        this.feeStatus = feeStatus;
        this.payableAmount = payableAmount;
        this.isSelected = isSelected;
    }

    public String getFeeDesc() {
        return feeDesc;
    }

    public void setFeeDesc(String feeDesc) {
        this.feeDesc = feeDesc;
    }

    public String getFeeValue() {
        return feeValue;
    }

    public void setFeeValue(String feeValue) {
        this.feeValue = feeValue;
    }

    public String getFeeStatus() {
        return feeStatus;
    }

    public void setFeeStatus(String feeStatus) {
        this.feeStatus = feeStatus;
    }

    public double getPayableAmount() {
        return payableAmount;
    }

    public void setPayableAmount(double payableAmount) {
        this.payableAmount = payableAmount;
    }

    /**
     * Because the accessors are isSelected and setSelected, bean-style tools name this property
     * selected.
     */
    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
