package com.app.rcn.views;

/**
 * Picks the chats that shared or forwarded content goes to. Only what other classes name is here so
 * far.
 */
public class SearchContentActivity extends BaseActivity {
}
