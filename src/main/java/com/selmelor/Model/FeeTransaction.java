/*
 * Records one fee payment as a serializable bean: when it was paid, for which student, how much,
 * by whom, through which mode and method, the gateway or manual-entry details and a status. Every
 * value is a String except two booleans, so the whole object can be written with standard Java
 * serialization. Callers either build it field by field from the no-arg constructor or pass
 * everything to the 24-argument constructor, then read it back through the matching getters; no
 * method computes or checks anything.
 */
package com.selmelor.Model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime derives one from the class shape; adding,
 * removing or retyping a field changes it, and reading back instances stored before the change
 * then fails with InvalidClassException.
 */
public class FeeTransaction implements Serializable {
    /**
     * Paid time and paid date are kept as separate free-form strings; nothing here joins them or
     * enforces a format.
     */
    private String paidTime;
    private String studentName;
    private String schoolRollNo;
    private String paymentDesc;
    /**
     * Every amount is text, and the figure and its wording are independent fields, so updating one
     * never updates the other.
     */
    private String totalPaidAmount;
    private String totalPaidAmountInWords;
    /**
     * The session and previous-balance amounts sit beside the total with no check that they add up
     * to it.
     */
    private String sessionPaidAmount;
    private String preBalancePaidAmount;
    private String paidDate;
    private String paidBy;
    private String paymentMode;
    private String paymentMethod;
    private String paymentMethodDetails;
    private String studentId;
    private String studentPhoneNo;
    /**
     * The payer's id, phone and email are separate from the student's id and phone, and nothing
     * here ties one set to the other.
     */
    private String payerUserId;
    private String payerPhone;
    private String payerEmail;
    /**
     * Transaction id and payment id are two independent strings, and both start null when the
     * no-arg constructor is used.
     */
    private String transactionId;
    private String paymentId;
    /**
     * manualEntryBy and isManualFeeEntry are set independently, so a record can carry a name with
     * the flag false, or the reverse.
     */
    private String manualEntryBy;
    private String paymentStatus;
    private boolean isManualFeeEntry;
    private boolean isCustomizedPayment;

    /**
     * Leaves every string null and both flags false; standard deserialization does not run this
     * constructor, because Object is the first non-serializable superclass.
     */
    public FeeTransaction() {

    }

    /**
     * Takes 22 Strings followed by 2 booleans, in field-declaration order; swapping two String
     * arguments still compiles and silently stores the values in the wrong fields.
     */
    public FeeTransaction(String paidTime, String studentName, String schoolRollNo, String paymentDesc, String totalPaidAmount, String totalPaidAmountInWords, String sessionPaidAmount, String preBalancePaidAmount, String paidDate, String paidBy, String paymentMode, String paymentMethod, String paymentMethodDetails, String studentId, String studentPhoneNo, String payerUserId, String payerPhone, String payerEmail, String transactionId, String paymentId, String manualEntryBy, String paymentStatus, boolean isManualFeeEntry, boolean isCustomizedPayment) {
        this.paidTime = paidTime;
        this.studentName = studentName;
        this.schoolRollNo = schoolRollNo;
        this.paymentDesc = paymentDesc;
        this.totalPaidAmount = totalPaidAmount;
        this.totalPaidAmountInWords = totalPaidAmountInWords;
        this.sessionPaidAmount = sessionPaidAmount;
        this.preBalancePaidAmount = preBalancePaidAmount;
        this.paidDate = paidDate;
        this.paidBy = paidBy;
        this.paymentMode = paymentMode;
        this.paymentMethod = paymentMethod;
        this.paymentMethodDetails = paymentMethodDetails;
        this.studentId = studentId;
        this.studentPhoneNo = studentPhoneNo;
        this.payerUserId = payerUserId;
        this.payerPhone = payerPhone;
        this.payerEmail = payerEmail;
        this.transactionId = transactionId;
        this.paymentId = paymentId;
        this.manualEntryBy = manualEntryBy;
        this.paymentStatus = paymentStatus;
        this.isManualFeeEntry = isManualFeeEntry;
        this.isCustomizedPayment = isCustomizedPayment;
    }

    public String getPaidTime() {
        return paidTime;
    }

    public void setPaidTime(String paidTime) {
        this.paidTime = paidTime;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getSchoolRollNo() {
        return schoolRollNo;
    }

    public void setSchoolRollNo(String schoolRollNo) {
        this.schoolRollNo = schoolRollNo;
    }

    public String getPaymentDesc() {
        return paymentDesc;
    }

    public void setPaymentDesc(String paymentDesc) {
        this.paymentDesc = paymentDesc;
    }

    public String getTotalPaidAmount() {
        return totalPaidAmount;
    }

    /**
     * Changes only the numeric text; totalPaidAmountInWords keeps its old value until it is set
     * separately.
     */
    public void setTotalPaidAmount(String totalPaidAmount) {
        this.totalPaidAmount = totalPaidAmount;
    }

    public String getTotalPaidAmountInWords() {
        return totalPaidAmountInWords;
    }

    public void setTotalPaidAmountInWords(String totalPaidAmountInWords) {
        this.totalPaidAmountInWords = totalPaidAmountInWords;
    }

    public String getSessionPaidAmount() {
        return sessionPaidAmount;
    }

    public void setSessionPaidAmount(String sessionPaidAmount) {
        this.sessionPaidAmount = sessionPaidAmount;
    }

    public String getPreBalancePaidAmount() {
        return preBalancePaidAmount;
    }

    public void setPreBalancePaidAmount(String preBalancePaidAmount) {
        this.preBalancePaidAmount = preBalancePaidAmount;
    }

    public String getPaidDate() {
        return paidDate;
    }

    public void setPaidDate(String paidDate) {
        this.paidDate = paidDate;
    }

    public String getPaidBy() {
        return paidBy;
    }

    public void setPaidBy(String paidBy) {
        this.paidBy = paidBy;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPaymentMethodDetails() {
        return paymentMethodDetails;
    }

    public void setPaymentMethodDetails(String paymentMethodDetails) {
        this.paymentMethodDetails = paymentMethodDetails;
    }

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public String getStudentPhoneNo() {
        return studentPhoneNo;
    }

    public void setStudentPhoneNo(String studentPhoneNo) {
        this.studentPhoneNo = studentPhoneNo;
    }

    public String getPayerUserId() {
        return payerUserId;
    }

    public void setPayerUserId(String payerUserId) {
        this.payerUserId = payerUserId;
    }

    public String getPayerPhone() {
        return payerPhone;
    }

    public void setPayerPhone(String payerPhone) {
        this.payerPhone = payerPhone;
    }

    public String getPayerEmail() {
        return payerEmail;
    }

    public void setPayerEmail(String payerEmail) {
        this.payerEmail = payerEmail;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getManualEntryBy() {
        return manualEntryBy;
    }

    public void setManualEntryBy(String manualEntryBy) {
        this.manualEntryBy = manualEntryBy;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    /**
     * The accessor pair isManualFeeEntry and setManualFeeEntry gives bean-style tools a property
     * named manualFeeEntry rather than the field name.
     */
    public boolean isManualFeeEntry() {
        return isManualFeeEntry;
    }

    public void setManualFeeEntry(boolean manualFeeEntry) {
        isManualFeeEntry = manualFeeEntry;
    }

    /**
     * In the same way, bean-style tools see this pair as a property named customizedPayment.
     */
    public boolean isCustomizedPayment() {
        return isCustomizedPayment;
    }

    public void setCustomizedPayment(boolean customizedPayment) {
        isCustomizedPayment = customizedPayment;
    }
}
