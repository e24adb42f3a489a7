/*
 * Account and password pair. loginPwd is transient, and both Java serialization and Gson's default
 * settings skip transient fields, so only account is kept.
 */
package com.selvolio.chainup.bean;

import java.io.Serializable;

public class LoginInfo implements Serializable {
    private String account;
    /** Held while the app runs; never written to the preferences. */
    private transient String loginPwd;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getLoginPwd() {
        return loginPwd;
    }

    public void setLoginPwd(String loginPwd) {
        this.loginPwd = loginPwd;
    }
}
