package com.app.rcn.views;

/**
 * The main screen that every unlock reaches. Only what other classes name is here so far.
 */
public class HomeActivity extends BaseActivity {
}
