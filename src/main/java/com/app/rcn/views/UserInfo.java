package com.app.rcn.views;

/**
 * Shows the profile of the user an @mention names.
 */
public interface UserInfo {
    void showUserInfo(String userId);
}
