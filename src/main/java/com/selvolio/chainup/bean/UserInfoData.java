/*
 * The user's account data: googleStatus and isOpenMobileCheck flags, email, mobileNumber,
 * authLevel, inviteUrl and an embedded UserInfo.User, all Serializable.
 */
package com.selvolio.chainup.bean;

import java.io.Serializable;

public class UserInfoData implements Serializable {
    private int googleStatus;
    private int isOpenMobileCheck;
    private String email;
    private String mobileNumber;
    private int authLevel;
    private String inviteUrl;
    private UserInfo.User user;

    public int getGoogleStatus() {
        return googleStatus;
    }

    public void setGoogleStatus(int googleStatus) {
        this.googleStatus = googleStatus;
    }

    /**
     * Returns an int despite the is prefix; setOpenMobileCheck writes the same field.
     */
    public int isOpenMobileCheck() {
        return isOpenMobileCheck;
    }

    public void setOpenMobileCheck(int openMobileCheck) {
        isOpenMobileCheck = openMobileCheck;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public int getAuthLevel() {
        return authLevel;
    }

    public void setAuthLevel(int authLevel) {
        this.authLevel = authLevel;
    }

    public String getInviteUrl() {
        return inviteUrl;
    }

    /**
     * user has a setter but no getter; LoginManager reads it back only by turning this object into
     * a JSON tree and taking its user member.
     */
    public void setUser(UserInfo.User user) {
        this.user = user;
    }

    /**
     * Leaves out the embedded user.
     */
    @Override
    public String toString() {
        return "UserInfoData{googleStatus=" + googleStatus + ", isOpenMobileCheck=" + isOpenMobileCheck + ", email='" + email
                + "', mobileNumber='" + mobileNumber + "', authLevel=" + authLevel + ", inviteUrl='" + inviteUrl + "'}";
    }
}
