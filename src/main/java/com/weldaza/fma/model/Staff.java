/*
 * Holds a staff member's id, name, picture address, bio, gender flag and listing position, and
 * carries them between screens as a parcel whose field order the constructor and writeToParcel
 * must share.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A staff member of the studio, such as the instructor of a visit.
 */
public class Staff implements Parcelable, java.io.Serializable, com.weldaza.fma.views.dialogs.MultiChoiceDialog.NamedItem {

    private Long id;
    private String name;
    private String imageUrl;
    private String bio;
    private Boolean male;
    private Integer sortOrder;

    /**
     * Reads the fields in the exact order writeToParcel writes them, name before id; changing one
     * order without the other shifts every later field. The boxed fields come back through
     * readValue, so a null id, male flag or sort order stays null.
     */
    protected Staff(Parcel in) {
        name = in.readString();
        id = (Long) in.readValue(Long.class.getClassLoader());
        imageUrl = in.readString();
        bio = in.readString();
        male = (Boolean) in.readValue(Boolean.class.getClassLoader());
        sortOrder = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getBio() {
        return bio;
    }

    public Boolean getMale() {
        return male;
    }

    /**
     * Where the studio lists the staff member (null: not set).
     */
    public Integer getSortOrder() {
        return sortOrder;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // writeValue rather than writeLong, so a null id survives the trip; male and sortOrder
        // below are written the same way for the same reason.
        dest.writeValue(id);
        dest.writeString(imageUrl);
        dest.writeString(bio);
        dest.writeValue(male);
        dest.writeValue(sortOrder);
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
