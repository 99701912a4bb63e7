package com.app.rcn.views;

/**
 * The chat screen of a broadcast list. Only what other classes name is here so far.
 */
public class BroadcastChatActivity extends BaseActivity {
}
