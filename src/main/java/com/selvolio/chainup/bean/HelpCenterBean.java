/*
 * Read-only holder of a single title string, with no setters.
 */
package com.selvolio.chainup.bean;

public class HelpCenterBean {
    private String title;

    public String getTitle() {
        return title;
    }
}
