/*
 * Read-only holder of one content string, with no setters.
 */
package com.selvolio.chainup.bean;

public class HelpCenterDetail {
    private String content;

    public String getContent() {
        return content;
    }
}
