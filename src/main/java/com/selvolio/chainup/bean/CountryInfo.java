/*
 * Country entry whose four strings cnName, enName, dialingCode and numberCode are set in the
 * constructor and have no setters. Serializable lets it travel whole in an Intent extra or a
 * Bundle.
 */
package com.selvolio.chainup.bean;

import java.io.Serializable;

public class CountryInfo implements Serializable {
    private String cnName;
    private String enName;
    private String dialingCode;
    private String numberCode;

    public CountryInfo(String cnName, String enName, String dialingCode, String numberCode) {
        this.cnName = cnName;
        this.enName = enName;
        this.dialingCode = dialingCode;
        this.numberCode = numberCode;
    }

    public String getCnName() {
        return cnName;
    }

    public String getEnName() {
        return enName;
    }

    public String getDialingCode() {
        return dialingCode;
    }

    public String getNumberCode() {
        return numberCode;
    }

    /**
     * Lists all four fields with each value in single quotes; a null field prints as null.
     */
    @Override
    public String toString() {
        return "CountryInfo{cnName='" + cnName + "', enName='" + enName + "', dialingCode='" + dialingCode
                + "', numberCode='" + numberCode + "'}";
    }
}
