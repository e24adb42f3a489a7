/*
 * Read-only holder of the update fields build, force, content and downloadUrl; the class has no
 * constructor or setters that fill them.
 */
package com.selvolio.chainup.bean;

public class AppUpdateBean {
    private int build;
    private int force;
    private String content;
    private String downloadUrl;

    public int getBuild() {
        return build;
    }

    public int getForce() {
        return force;
    }

    public String getContent() {
        return content;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
