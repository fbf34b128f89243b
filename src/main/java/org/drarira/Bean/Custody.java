package org.drarira.Bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 儿童的监护人: id 为监护人的用户 id, chldid 为儿童档案 id
 */
public class Custody implements Parcelable {
    String id;
    String chldid;

    public String getId() {
        return id;
    }

    public String getChldid() {
        return chldid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(chldid);
    }

    public static final Creator<Custody> CREATOR = new Creator<Custody>() {
        @Override
        public Custody createFromParcel(Parcel in) {
            Custody custody = new Custody();
            custody.id = in.readString();
            custody.chldid = in.readString();
            return custody;
        }

        @Override
        public Custody[] newArray(int size) {
            return new Custody[size];
        }
    };
}
