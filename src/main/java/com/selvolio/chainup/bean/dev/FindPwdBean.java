/*
 * Holds token and the isCertificateNumber and isGoogleAuth flags, all strings, and is Parcelable
 * so it can go in an Intent extra. Its only constructor is protected and reads a Parcel.
 */
package com.selvolio.chainup.bean.dev;

import android.os.Parcel;
import android.os.Parcelable;

public class FindPwdBean implements Parcelable {
    private String token;
    private String isCertificateNumber;
    private String isGoogleAuth;

    protected FindPwdBean(Parcel in) {
        token = in.readString();
        isCertificateNumber = in.readString();
        isGoogleAuth = in.readString();
    }

    public String getToken() {
        return token;
    }

    /**
     * Despite the is prefix, this and isGoogleAuth return Strings, not booleans.
     */
    public String isCertificateNumber() {
        return isCertificateNumber;
    }

    public String isGoogleAuth() {
        return isGoogleAuth;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(isCertificateNumber);
        dest.writeString(isGoogleAuth);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FindPwdBean> CREATOR = new Creator<FindPwdBean>() {
        @Override
        public FindPwdBean createFromParcel(Parcel in) {
            return new FindPwdBean(in);
        }

        @Override
        public FindPwdBean[] newArray(int size) {
            return new FindPwdBean[size];
        }
    };
}
