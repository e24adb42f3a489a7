package com.selvolio.chainup.bean;

import java.io.Serializable;

public class LoginInfo implements Serializable {
    private String account;
    private String loginPwd;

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
