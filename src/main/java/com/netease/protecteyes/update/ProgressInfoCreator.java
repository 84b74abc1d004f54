/*
 * Parcelable creator that rebuilds ProgressInfo objects from a Parcel and allocates ProgressInfo
 * arrays; the untyped createFromParcel and newArray overrides hand off to the typed helpers.
 */
package com.netease.protecteyes.update;

import android.os.Parcel;
import android.os.Parcelable;

final class ProgressInfoCreator implements Parcelable.Creator {

    public ProgressInfo createProgressInfo(Parcel parcel) {
        return new ProgressInfo(parcel);
    }

    public ProgressInfo[] newProgressInfoArray(int size) {
        return new ProgressInfo[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return createProgressInfo(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return newProgressInfoArray(size);
    }
}
