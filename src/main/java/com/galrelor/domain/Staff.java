/*
 * Holds an instructor's fields and passes them between Android components as one JSON string in a
 * Parcel: writeToParcel writes it with AuthUtils.toJson and CREATOR reads it back with
 * AuthUtils.fromJson. Equality and hashing look only at the id.
 */
package com.galrelor.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.galrelor.android.util.AuthUtils;
import com.weldaza.fma.views.dialogs.MultiChoiceDialog;

import java.io.Serializable;

/**
 * An instructor as the class and schedule screens show them. Two instances with the same id are
 * the same instructor, so a selection kept across screens still matches the list it came from.
 */
public class Staff implements Parcelable, Serializable, MultiChoiceDialog.NamedItem {

    /**
     * The instructor's identity: equals and hashCode read only this field, so all other fields may
     * differ between equal instances.
     */
    private long id;
    private String name;
    private String email;
    private String imageUrl;
    private String bio;
    private String firstName;
    private String lastName;
    private String gender;

    public Staff(long id, String name, String email, String imageUrl, String bio, String firstName,
                 String lastName, String gender) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.imageUrl = imageUrl;
        this.bio = bio;
        this.firstName = firstName;
        this.lastName = lastName;
        this.gender = gender;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getBio() {
        return bio;
    }

    @Override
    public boolean equals(Object other) {
        // Compares ids only, so Staff(7, "Ann", ...) equals Staff(7, "Anne", ...), and a subclass
        // instance with id 7 equals it too.
        return other instanceof Staff && ((Staff) other).id == id;
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, so equal instances land in the same hash
        // bucket.
        return Long.valueOf(id).hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the whole object as a single string; createFromParcel must read exactly one
        // string back, so the two sides change together.
        dest.writeString(AuthUtils.toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Staff> CREATOR = new Creator<Staff>() {
        @Override
        public Staff createFromParcel(Parcel in) {
            return AuthUtils.fromJson(in.readString(), Staff.class);
        }

        @Override
        public Staff[] newArray(int size) {
            return new Staff[size];
        }
    };
}
