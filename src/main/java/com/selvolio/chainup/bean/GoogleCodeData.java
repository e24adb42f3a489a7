/*
 * Read-only pair of googleKey and googleImg strings, with no setters.
 */
package com.selvolio.chainup.bean;

public class GoogleCodeData {
    private String googleKey;
    private String googleImg;

    public String getGoogleKey() {
        return googleKey;
    }

    public String getGoogleImg() {
        return googleImg;
    }
}
