/*
 * Callbacks through which a chat item hands user actions to its host: links, YouTube, files,
 * stories, video, money requests and message resend.
 */
package com.app.rcn.handler;

import java.io.File;

public interface ChatItemClickHandler {
    void handleLinks(String url);
    void handleYoutube(String url, String videoID);
    void handleFile(File path);
    void handleViewStory(Long story_id);
    void payMoney(String user_id, int amount);
    void declineMoneyRequest(String requestMoneyId, String currency);
    void cancelMoneyRequest(String requestMoneyId, String currency);
    void playVideo(String path);
    void resendMessage(String message_id);
}
