package com.app.rcn.views;

/**
 * The one-to-one chat screen. Only what other classes name is here so far.
 */
public class ChatActivity extends BaseActivity {
}
