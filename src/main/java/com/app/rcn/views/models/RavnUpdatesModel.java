package com.app.rcn.views.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One update message: who sent it, its text and when it was sent ("yyyy-MM-dd hh:mm:ss").
 * Parcelable so a list of them can be passed in an Intent.
 */
public class RavnUpdatesModel implements Parcelable {

    private String username;
    private String message;
    private String sent_at;

    public String getUsername() {
        return username;
    }

    public String getMessage() {
        return message;
    }

    public String getSent_at() {
        return sent_at;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.username);
        dest.writeString(this.message);
        dest.writeString(this.sent_at);
    }

    public RavnUpdatesModel() {
    }

    protected RavnUpdatesModel(Parcel in) {
        this.username = in.readString();
        this.message = in.readString();
        this.sent_at = in.readString();
    }

    public static final Parcelable.Creator<RavnUpdatesModel> CREATOR = new Parcelable.Creator<RavnUpdatesModel>() {
        @Override
        public RavnUpdatesModel createFromParcel(Parcel source) {
            return new RavnUpdatesModel(source);
        }

        @Override
        public RavnUpdatesModel[] newArray(int size) {
            return new RavnUpdatesModel[size];
        }
    };
}
