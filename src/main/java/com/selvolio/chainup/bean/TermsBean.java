/*
 * Read-only pair of titleKey and url strings, with no setters.
 */
package com.selvolio.chainup.bean;

public class TermsBean {
    private String titleKey;
    private String url;

    public String getTitleKey() {
        return titleKey;
    }

    public String getUrl() {
        return url;
    }
}
