/*
 * Carries one breath test's question answers, reading, result, skip flag and result texts between
 * screens as a Parcelable. writeToParcel and the Parcel constructor must handle the same fields in
 * the same order, because a Parcel stores values without names. Adding a field means adding it at
 * the same position in both.
 */
package com.elmevia.compactbtle.helpers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The answers and results of one breath test, handed from screen to screen under "key".
 */
public class BundleTransport implements Parcelable {
    public int Q1;
    public int Q2;
    public int reading;
    public int result;
    public boolean skipped;
    public String category;
    public String description;

    public BundleTransport() {
    }

    /**
     * Reads back in exactly the order writeToParcel wrote, so any change of order there must be
     * mirrored here. The boolean comes from one byte, and any nonzero byte counts as true.
     */
    protected BundleTransport(Parcel in) {
        Q1 = in.readInt();
        Q2 = in.readInt();
        reading = in.readInt();
        result = in.readInt();
        skipped = in.readByte() != 0;
        category = in.readString();
        description = in.readString();
    }

    /**
     * Android calls CREATOR to rebuild the object when it takes it out of a Bundle, such as the
     * fragment arguments read under "key".
     */
    public static final Creator<BundleTransport> CREATOR = new Creator<BundleTransport>() {
        @Override
        public BundleTransport createFromParcel(Parcel in) {
            return new BundleTransport(in);
        }

        @Override
        public BundleTransport[] newArray(int size) {
            return new BundleTransport[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Q1);
        dest.writeInt(Q2);
        dest.writeInt(reading);
        dest.writeInt(result);
        dest.writeByte((byte) (skipped ? 1 : 0));
        dest.writeString(category);
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "BundleTransport{Q1=" + Q1 + ", Q2=" + Q2 + ", reading=" + reading + ", result=" + result
                + ", skipped=" + skipped + ", category=" + category + ", description=" + description + "}";
    }
}
