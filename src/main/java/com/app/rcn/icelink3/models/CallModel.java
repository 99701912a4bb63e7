package com.app.rcn.icelink3.models;

/**
 * The record of one call for a user: the call's message id, status, type, and start and end
 * times.
 */
public class CallModel {

    private String userId;
    private String messageId;
    private String callStatus;
    private long callType;
    private long startTime;
    private long endTime;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    public void setCallType(long callType) {
        this.callType = callType;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
