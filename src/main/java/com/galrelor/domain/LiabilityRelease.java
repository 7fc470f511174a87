package com.galrelor.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A site's liability release (waiver) text. Parcelable, so the signing screen can be handed it.
 */
public class LiabilityRelease implements Parcelable {

    public static final Creator<LiabilityRelease> CREATOR = new Creator<LiabilityRelease>() {
        @Override
        public LiabilityRelease createFromParcel(Parcel in) {
            LiabilityRelease release = new LiabilityRelease();
            release.text = in.readString();
            release.requireInConsumerMode = in.readInt() != 0;
            return release;
        }

        @Override
        public LiabilityRelease[] newArray(int size) {
            return new LiabilityRelease[size];
        }
    };

    private String text;
    private boolean requireInConsumerMode;

    /**
     * The release as the studio wrote it (it may hold HTML).
     */
    public String getText() {
        return text;
    }

    /**
     * True when clients of the app must agree to the release in their profile.
     */
    public boolean isRequireInConsumerMode() {
        return requireInConsumerMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(text);
        out.writeInt(requireInConsumerMode ? 1 : 0);
    }
}
