/*
 * Collects one student's profile: name, photo link, parents, contact, class placement, roll
 * numbers, identifiers, service validity, bus stop and two account flags. Callers fill it through
 * the no-arg constructor and setters, or through the 16-argument constructor, and read it through
 * getters; no method computes or validates anything.
 */
package com.selmelor.Model;

public class Student {
    private String name;
    private String imageUrl;
    private String fatherName;
    private String motherName;
    /**
     * Kept apart from FeeTransaction's studentPhoneNo; nothing in these models copies one into the
     * other.
     */
    private String phone;
    private String address;
    /**
     * Class number, section and combined class are three separate fields; nothing here derives
     * combineClass from the other two, so setting one leaves the rest unchanged.
     */
    private String classNo;
    private String classSection;
    private String combineClass;
    /**
     * Class roll number and school roll number are independent strings, and neither is checked for
     * format or uniqueness.
     */
    private String classRollNo;
    private String schoolRollNo;
    private String studentId;
    /**
     * Service validity is free text with no format enforced here.
     */
    private String serviceValidity;
    private String busStopId;
    /**
     * Account_Details keeps similar flags named messagingStatus and accountActive; nothing here
     * converts between the two types.
     */
    private boolean messagingActive;
    private boolean accountActive;

    /**
     * Leaves all strings null and both flags false.
     */
    public Student() {

    }

    /**
     * Takes 14 Strings then 2 booleans, in field-declaration order; two swapped String arguments
     * still compile and land in the wrong fields.
     */
    public Student(String name, String imageUrl, String fatherName, String motherName, String phone, String address, String classNo, String classSection, String combineClass, String classRollNo, String schoolRollNo, String studentId, String serviceValidity, String busStopId, boolean messagingActive, boolean accountActive) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.fatherName = fatherName;
        this.motherName = motherName;
        this.phone = phone;
        this.address = address;
        this.classNo = classNo;
        this.classSection = classSection;
        this.combineClass = combineClass;
        this.classRollNo = classRollNo;
        this.schoolRollNo = schoolRollNo;
        this.studentId = studentId;
        this.serviceValidity = serviceValidity;
        this.busStopId = busStopId;
        this.messagingActive = messagingActive;
        this.accountActive = accountActive;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getFatherName() {
        return fatherName;
    }

    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    public String getMotherName() {
        return motherName;
    }

    public void setMotherName(String motherName) {
        this.motherName = motherName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getClassNo() {
        return classNo;
    }

    public void setClassNo(String classNo) {
        this.classNo = classNo;
    }

    public String getClassSection() {
        return classSection;
    }

    public void setClassSection(String classSection) {
        this.classSection = classSection;
    }

    public String getCombineClass() {
        return combineClass;
    }

    public void setCombineClass(String combineClass) {
        this.combineClass = combineClass;
    }

    public String getClassRollNo() {
        return classRollNo;
    }

    public void setClassRollNo(String classRollNo) {
        this.classRollNo = classRollNo;
    }

    public String getSchoolRollNo() {
        return schoolRollNo;
    }

    public void setSchoolRollNo(String schoolRollNo) {
        this.schoolRollNo = schoolRollNo;
    }

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public String getServiceValidity() {
        return serviceValidity;
    }

    public void setServiceValidity(String serviceValidity) {
        this.serviceValidity = serviceValidity;
    }

    public String getBusStopId() {
        return busStopId;
    }

    public void setBusStopId(String busStopId) {
        this.busStopId = busStopId;
    }

    public boolean isMessagingActive() {
        return messagingActive;
    }

    public void setMessagingActive(boolean messagingActive) {
        this.messagingActive = messagingActive;
    }

    public boolean isAccountActive() {
        return accountActive;
    }

    public void setAccountActive(boolean accountActive) {
        this.accountActive = accountActive;
    }
}
