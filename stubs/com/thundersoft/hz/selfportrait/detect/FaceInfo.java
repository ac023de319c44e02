/* Stand-in for the face SDK's FaceInfo: a face's bounding rectangle, passed as a Parcelable. */
package com.thundersoft.hz.selfportrait.detect;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A face on a picture: its bounding rectangle in the picture's pixels. Handed from the manual
 * face-point screen to the makeup engine.
 */
public class FaceInfo implements Parcelable {
    public Rect face;

    public FaceInfo(Rect face) {
        this.face = face;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(face, flags);
    }

    public static final Creator<FaceInfo> CREATOR = new Creator<FaceInfo>() {
        @Override
        public FaceInfo createFromParcel(Parcel in) {
            return new FaceInfo((Rect) in.readParcelable(Rect.class.getClassLoader()));
        }

        @Override
        public FaceInfo[] newArray(int size) {
            return new FaceInfo[size];
        }
    };
}
