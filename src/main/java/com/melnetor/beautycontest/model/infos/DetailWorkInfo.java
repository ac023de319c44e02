/*
 * Holds one work's id, image url, likes and defeat percentage. It is built either from a server
 * JSON object or from a Parcel, so lists of works can travel in intent extras. Equality and
 * hashing use only the work id.
 */
package com.melnetor.beautycontest.model.infos;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One uploaded work in the rank list or a device's own works. Two infos are the same work when
 * their work ids match.
 */
public class DetailWorkInfo implements Parcelable {
    private int workId;
    private String imgUrl;
    private int likesCount;
    private int defeatPercent;

    public DetailWorkInfo(JSONObject json) {
        // Missing keys become 0 or an empty string; note that the JSON keys "likes" and "defeat"
        // differ from the field names.
        workId = json.optInt("workId");
        imgUrl = json.optString("imgUrl");
        likesCount = json.optInt("likes");
        defeatPercent = json.optInt("defeat");
    }

    protected DetailWorkInfo(Parcel in) {
        // Fields are read in the same order writeToParcel writes them; changing one order without
        // the other mixes up the values.
        workId = in.readInt();
        imgUrl = in.readString();
        likesCount = in.readInt();
        defeatPercent = in.readInt();
    }

    public int getWorkId() {
        return workId;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getLikesCount() {
        return likesCount;
    }

    /** The percentage of all works that have fewer likes. */
    public int getDefeatPercent() {
        return defeatPercent;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DetailWorkInfo && ((DetailWorkInfo) o).workId == workId;
    }

    @Override
    public int hashCode() {
        // This matches equals, which compares only workId, so equal works share a hash.
        return workId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(workId);
        dest.writeString(imgUrl);
        dest.writeInt(likesCount);
        dest.writeInt(defeatPercent);
    }

    public static final Creator<DetailWorkInfo> CREATOR = new Creator<DetailWorkInfo>() {
        @Override
        public DetailWorkInfo createFromParcel(Parcel in) {
            return new DetailWorkInfo(in);
        }

        @Override
        public DetailWorkInfo[] newArray(int size) {
            return new DetailWorkInfo[size];
        }
    };
}
