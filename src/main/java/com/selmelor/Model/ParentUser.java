/*
 * DrawerParentActivity reads this with snapshot.getValue(ParentUser.class), which needs the public
 * no-argument constructor and getters and setters named after the node's children.
 */
package com.selmelor.Model;

/**
 * A parent account under Parents_Info/<uid>.
 */
public class ParentUser {
    private String name;
    private String mobileNo;

    public ParentUser() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }
}
