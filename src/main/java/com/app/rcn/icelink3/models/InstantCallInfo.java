/*
 * Carries one call's media settings, connection details, identifiers and times as a Parcelable, so
 * it can travel inside an Intent or Bundle and be rebuilt on the other side. The private Parcel
 * constructor and writeToParcel must handle the same values in the same order, because a Parcel
 * keeps no field names. getCallModel copies a subset of the values into a CallModel for a given
 * user.
 */
package com.app.rcn.icelink3.models;

import android.os.Parcel;
import android.os.Parcelable;

public class InstantCallInfo implements Parcelable {

    /**
     * Each string may be null, since Parcel.writeString and readString carry null through
     * unchanged.
     */
    private String videoBitrate, audioBitrate, videoQuality, videocallFramerate, videoresolutionHeight, videoresolutionWidth, icelinkPassword, icelinkUsername, icelinkUrl, websyncUrl, callStatus, messageId;
    /**
     * Longs that are never set stay 0, and 0 is what gets parcelled and copied into a CallModel.
     */
    private long receiverId, callHistoryId, callType, callKind, senderId;
    private String sessionId;
    private long callStartTime, callEndTime;

    /**
     * Leaves every string null and every long 0; callers fill the values through the setters.
     */
    public InstantCallInfo() {
    }

    /**
     * Reads 20 values in exactly the order writeToParcel writes them: twelve strings starting with
     * callStatus (not the declaration order), then callHistoryId, senderId, receiverId, callType
     * and callKind, then sessionId, then the start and end times. A new field must go in at the
     * same position in both methods, or every later value is read into the wrong field.
     */
    private InstantCallInfo(Parcel in) {
        callStatus = in.readString();
        videoBitrate = in.readString();
        audioBitrate = in.readString();
        videoQuality = in.readString();
        videocallFramerate = in.readString();
        videoresolutionHeight = in.readString();
        videoresolutionWidth = in.readString();
        icelinkPassword = in.readString();
        icelinkUsername = in.readString();
        icelinkUrl = in.readString();
        websyncUrl = in.readString();
        messageId = in.readString();
        callHistoryId = in.readLong();
        senderId = in.readLong();
        receiverId = in.readLong();
        callType = in.readLong();
        callKind = in.readLong();
        sessionId = in.readString();
        callStartTime = in.readLong();
        callEndTime = in.readLong();
    }

    /**
     * Returns 0 because only strings and longs are written and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is not used; the write order here is the contract that the Parcel constructor depends
     * on.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callStatus);
        dest.writeString(videoBitrate);
        dest.writeString(audioBitrate);
        dest.writeString(videoQuality);
        dest.writeString(videocallFramerate);
        dest.writeString(videoresolutionHeight);
        dest.writeString(videoresolutionWidth);
        dest.writeString(icelinkPassword);
        dest.writeString(icelinkUsername);
        dest.writeString(icelinkUrl);
        dest.writeString(websyncUrl);
        dest.writeString(messageId);
        dest.writeLong(callHistoryId);
        dest.writeLong(senderId);
        dest.writeLong(receiverId);
        dest.writeLong(callType);
        dest.writeLong(callKind);
        dest.writeString(sessionId);
        dest.writeLong(callStartTime);
        dest.writeLong(callEndTime);
    }

    /**
     * Android looks up this public static field by the name CREATOR when it unparcels an
     * InstantCallInfo, for example from Intent extras.
     */
    public static final Creator<InstantCallInfo> CREATOR = new Creator<InstantCallInfo>() {
        @Override
        public InstantCallInfo createFromParcel(Parcel in) {
            return new InstantCallInfo(in);
        }

        @Override
        public InstantCallInfo[] newArray(int size) {
            return new InstantCallInfo[size];
        }
    };

    public String getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(String videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public String getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(String audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public String getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(String videoQuality) {
        this.videoQuality = videoQuality;
    }

    public String getVideocallFramerate() {
        return videocallFramerate;
    }

    public void setVideocallFramerate(String videocallFramerate) {
        this.videocallFramerate = videocallFramerate;
    }

    public String getVideoresolutionHeight() {
        return videoresolutionHeight;
    }

    public void setVideoresolutionHeight(String videoresolutionHeight) {
        this.videoresolutionHeight = videoresolutionHeight;
    }

    public String getVideoresolutionWidth() {
        return videoresolutionWidth;
    }

    public void setVideoresolutionWidth(String videoresolutionWidth) {
        this.videoresolutionWidth = videoresolutionWidth;
    }

    public String getIcelinkPassword() {
        return icelinkPassword;
    }

    public void setIcelinkPassword(String icelinkPassword) {
        this.icelinkPassword = icelinkPassword;
    }

    public String getIcelinkUsername() {
        return icelinkUsername;
    }

    public void setIcelinkUsername(String icelinkUsername) {
        this.icelinkUsername = icelinkUsername;
    }

    public String getIcelinkUrl() {
        return icelinkUrl;
    }

    public void setIcelinkUrl(String icelinkUrl) {
        this.icelinkUrl = icelinkUrl;
    }

    public String getWebsyncUrl() {
        return websyncUrl;
    }

    public void setWebsyncUrl(String websyncUrl) {
        this.websyncUrl = websyncUrl;
    }

    public long getCallHistoryId() {
        return callHistoryId;
    }

    public void setCallHistoryId(long callHistoryId) {
        this.callHistoryId = callHistoryId;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public long getCallType() {
        return callType;
    }

    public void setCallType(long callType) {
        this.callType = callType;
    }

    public long getCallKind() {
        return callKind;
    }

    public void setCallKind(long callKind) {
        this.callKind = callKind;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getCallStartTime() {
        return callStartTime;
    }

    public void setCallStartTime(long callStartTime) {
        this.callStartTime = callStartTime;
    }

    public long getCallEndTime() {
        return callEndTime;
    }

    public void setCallEndTime(long callEndTime) {
        this.callEndTime = callEndTime;
    }

    public String getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    public long getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(long receiverId) {
        this.receiverId = receiverId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Copies only messageId, callStatus, callType and the start and end times. sessionId,
     * senderId, receiverId, callHistoryId, callKind and the connection settings are left out, and
     * userId comes from the caller rather than from the sender or receiver ids.
     */
    public CallModel getCallModel(String userId) {
        CallModel model = new CallModel();
        model.setUserId(userId);
        model.setMessageId(getMessageId());
        model.setCallStatus(getCallStatus());
        model.setCallType(getCallType());
        model.setStartTime(getCallStartTime());
        model.setEndTime(getCallEndTime());
        return model;
    }

}
