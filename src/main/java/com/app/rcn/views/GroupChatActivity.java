package com.app.rcn.views;

/**
 * The group chat screen: a chat screen for a group. Only what other classes name is here so far.
 */
public class GroupChatActivity extends ChatActivity {
}
