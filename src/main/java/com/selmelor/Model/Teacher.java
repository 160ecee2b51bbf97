/*
 * Holds one teacher's profile as text fields plus a boolean access flag, with a no-argument
 * constructor and a getter and setter per field for DataSnapshot.getValue mapping.
 */
package com.selmelor.Model;

/**
 * A teacher account under Teachers_Info/<uid>. signUpDate is epoch milliseconds as text;
 * accessStatus is switched by the admin.
 */
public class Teacher {
    private String name;
    private String email;
    private String phone;
    private String allottedClass;
    private String image;
    private String signUpDate;
    /**
     * This is a primitive, so a new object, or one mapped from a node without this child, holds
     * false.
     */
    private boolean accessStatus;
    /**
     * uid is a plain field here; nothing in this class ties it to the node key.
     */
    private String uid;

    public Teacher() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAllottedClass() {
        return allottedClass;
    }

    public void setAllottedClass(String allottedClass) {
        this.allottedClass = allottedClass;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSignUpDate() {
        return signUpDate;
    }

    public void setSignUpDate(String signUpDate) {
        this.signUpDate = signUpDate;
    }

    /**
     * The is prefix still maps to the property name accessStatus, the same name the setter uses.
     */
    public boolean isAccessStatus() {
        return accessStatus;
    }

    public void setAccessStatus(boolean accessStatus) {
        this.accessStatus = accessStatus;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
