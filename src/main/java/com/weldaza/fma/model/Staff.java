package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A staff member of the studio, such as the instructor of a visit.
 */
public class Staff implements Parcelable {

    private String name;

    protected Staff(Parcel in) {
        name = in.readString();
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Staff> CREATOR = new Creator<Staff>() {
        @Override
        public Staff createFromParcel(Parcel in) {
            return new Staff(in);
        }

        @Override
        public Staff[] newArray(int size) {
            return new Staff[size];
        }
    };
}
