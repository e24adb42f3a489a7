/*
 * A user record split into User (names, contact details and four integer status flags) and Auth (a
 * level). The outer class and both nested classes are Serializable, so the whole record can be put
 * in an Intent or a Bundle. Most User fields have setters for editing in place, while invite_code
 * and Auth's level have getters only.
 */
package com.selvolio.chainup.bean;

import java.io.Serializable;

public class UserInfo implements Serializable {
    private User user;
    private Auth auth;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Auth getAuth() {
        return auth;
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }

    /**
     * Field names double as JSON keys: LoginManager.saveUserData builds this object from a JSON
     * tree that sets email, mobile, google_authenticator_status and mobile_authenticator_status by
     * name, and it copies any keys of UserInfoData's user object into it. Renaming a field drops
     * its value from that copy.
     */
    public static class User implements Serializable {
        private String username;
        private String invite_code;
        private String countrycode;
        private String mobile;
        private String email;
        private int exchange_verify;
        private int capital_status;
        private int google_authenticator_status;
        private int mobile_authenticator_status;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getInvite_code() {
            return invite_code;
        }

        public String getCountrycode() {
            return countrycode;
        }

        public void setCountrycode(String countrycode) {
            this.countrycode = countrycode;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public int getExchange_verify() {
            return exchange_verify;
        }

        public void setExchange_verify(int exchange_verify) {
            this.exchange_verify = exchange_verify;
        }

        public int getCapital_status() {
            return capital_status;
        }

        public void setCapital_status(int capital_status) {
            this.capital_status = capital_status;
        }

        public int getGoogle_authenticator_status() {
            return google_authenticator_status;
        }

        public void setGoogle_authenticator_status(int google_authenticator_status) {
            this.google_authenticator_status = google_authenticator_status;
        }

        public int getMobile_authenticator_status() {
            return mobile_authenticator_status;
        }

        public void setMobile_authenticator_status(int mobile_authenticator_status) {
            this.mobile_authenticator_status = mobile_authenticator_status;
        }
    }

    /**
     * LoginManager.saveUserData sets level to 1 only when UserInfoData's authLevel is 1; any other
     * authLevel, such as -1 or 0, gives 0.
     */
    public static class Auth implements Serializable {
        private int level;

        public int getLevel() {
            return level;
        }
    }
}
