/*
 * A list of addresses, each Address holding an int id, an address string and a label. Address is
 * Parcelable, so it can be passed in an Intent.
 */
package com.selvolio.chainup.bean.address;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AddressBean {
    private List<Address> addressList;

    public List<Address> getAddressList() {
        return addressList;
    }

    public static class Address implements Parcelable {
        private int id;
        private String address;
        private String label;

        /**
         * Reads follow the order writeToParcel writes: id, address, label. A new field must go at
         * the same position in both, or later values are read into the wrong fields.
         */
        protected Address(Parcel in) {
            id = in.readInt();
            address = in.readString();
            label = in.readString();
        }

        public int getId() {
            return id;
        }

        public String getAddress() {
            return address;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(address);
            dest.writeString(label);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Android finds CREATOR by this exact name to rebuild Address objects and arrays of them
         * from a Parcel.
         */
        public static final Creator<Address> CREATOR = new Creator<Address>() {
            @Override
            public Address createFromParcel(Parcel in) {
                return new Address(in);
            }

            @Override
            public Address[] newArray(int size) {
                return new Address[size];
            }
        };
    }
}
