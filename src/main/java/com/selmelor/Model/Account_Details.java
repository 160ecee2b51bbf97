/*
 * Holds two account flags, one for messaging status and one for whether the account is active, as
 * a plain bean with a getter and setter for each flag.
 */
package com.selmelor.Model;

public class Account_Details {

    boolean messagingStatus;
    boolean accountActive;

    /**
     * Leaves both flags at Java's default of false.
     */
    public Account_Details() {
    }

    public Account_Details(boolean messagingStatus, boolean accountActive) {
        this.messagingStatus = messagingStatus;
        this.accountActive = accountActive;
    }

    public boolean isMessagingStatus() {
        return messagingStatus;
    }

    public void setMessagingStatus(boolean messagingStatus) {
        this.messagingStatus = messagingStatus;
    }

    public boolean isAccountActive() {
        return accountActive;
    }

    public void setAccountActive(boolean accountActive) {
        this.accountActive = accountActive;
    }
}
