/*
 * A guardian of a child record, parsed from JSON and made Parcelable so it can be put into an
 * Intent or Bundle. writeToParcel and CREATOR write and read the seven strings in the same order.
 * A new field has to go at the same place in both methods; otherwise every later field would be
 * read into the wrong slot.
 */
package org.drarira.Bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 儿童的监护人: id 为监护人的用户 id, chldid 为儿童档案 id; agree "1" 已接受邀请, ctype "1" 主监护人
 */
public class Custody implements Parcelable {
    String id;
    String chldid;
    String nickname;
    String mobile;
    String user_logo;
    String agree;
    String ctype;

    public String getId() {
        return id;
    }

    public String getChldid() {
        return chldid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getMobile() {
        return mobile;
    }

    public String getUser_logo() {
        return user_logo;
    }

    public String getAgree() {
        return agree;
    }

    public String getCtype() {
        return ctype;
    }

    @Override
    public int describeContents() {
        // 0 because only strings are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in createFromParcel below.
        dest.writeString(id);
        dest.writeString(chldid);
        dest.writeString(nickname);
        dest.writeString(mobile);
        dest.writeString(user_logo);
        dest.writeString(agree);
        dest.writeString(ctype);
    }

    public static final Creator<Custody> CREATOR = new Creator<Custody>() {
        @Override
        public Custody createFromParcel(Parcel in) {
            // A null written by writeString comes back as null from readString, so missing fields
            // survive the round trip.
            Custody custody = new Custody();
            custody.id = in.readString();
            custody.chldid = in.readString();
            custody.nickname = in.readString();
            custody.mobile = in.readString();
            custody.user_logo = in.readString();
            custody.agree = in.readString();
            custody.ctype = in.readString();
            return custody;
        }

        @Override
        public Custody[] newArray(int size) {
            // Used by Parcel when it rebuilds an array of guardians; the slots start as null.
            return new Custody[size];
        }
    };
}
