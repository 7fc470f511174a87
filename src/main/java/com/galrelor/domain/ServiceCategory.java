/*
 * Carried between components in a Parcel. writeToParcel writes id, name and the type's enum name
 * in that order, and the Parcel constructor reads them back in the same order, so both must change
 * together.
 */
package com.galrelor.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point-of-sale service category of a site, and the kind of program it sells for.
 */
public class ServiceCategory implements Parcelable {

    private int id;
    private String name;
    private ProgramType type;

    public ServiceCategory(int id, String name, ProgramType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    protected ServiceCategory(Parcel in) {
        id = in.readInt();
        name = in.readString();
        String typeName = in.readString();
        // A null type travels as a null string. Any other string must match a constant exactly,
        // since valueOf throws on it, unlike fromName.
        type = typeName == null ? null : ProgramType.valueOf(typeName);
    }

    public static final Creator<ServiceCategory> CREATOR = new Creator<ServiceCategory>() {
        @Override
        public ServiceCategory createFromParcel(Parcel in) {
            return new ServiceCategory(in);
        }

        @Override
        public ServiceCategory[] newArray(int size) {
            return new ServiceCategory[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ProgramType getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(type == null ? null : type.name());
    }
}
