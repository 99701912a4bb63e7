/*
 * Carries a roster entry's JID and presence type between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the two fields in the same order, and
 * CREATOR is what the platform calls to rebuild an instance.
 */
package com.app.rcn.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.Presence;

public class RosterStatus implements Parcelable {

    private String jid;
    private Presence.Type status;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public Presence.Type getStatus() {
        return status;
    }

    public void setStatus(Presence.Type status) {
        this.status = status;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.jid);
        // The presence type travels as its enum ordinal, with -1 standing for null, so
        // Presence.Type.values()[1] is written as 1 and read back by indexing values().
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());
    }

    public RosterStatus() {
    }

    protected RosterStatus(Parcel in) {
        this.jid = in.readString();
        int tmpStatus = in.readInt();
        this.status = tmpStatus == -1 ? null : Presence.Type.values()[tmpStatus];
    }

    public static final Parcelable.Creator<RosterStatus> CREATOR = new Parcelable.Creator<RosterStatus>() {
        @Override
        public RosterStatus createFromParcel(Parcel source) {
            return new RosterStatus(source);
        }

        @Override
        public RosterStatus[] newArray(int size) {
            return new RosterStatus[size];
        }
    };
}
