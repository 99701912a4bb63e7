package com.app.rcn.icelink3;

import com.app.rcn.views.BaseActivity;

public class VideoCallActivity extends BaseActivity {
}
