package com.app.rcn.utils.Constants;

import android.os.Build;

import com.app.rcn.views.gallery.enums.PaletteColorType;

/**
 * App-wide constants and the status enums. MessageDeliveryStatus and UserStatus are stored in the
 * database by name, so their constant names must not change. UserStatus lists are sorted by
 * declaration order: reachable friends first, then open requests, blocked and unregistered users.
 */
public interface Constants {

    int CURRENT_API_VERSION = Build.VERSION.SDK_INT;

    /**
     * Background swatch of the full-screen image gallery.
     */
    PaletteColorType PALETTE_COLOR_TYPE = PaletteColorType.DARK_MUTED;

    enum MessageDeliveryStatus {
        Sending, Sent, NotSent, Retry, Uploading, Uploaded, UploadingFailed
    }

    enum UserStatus {
        Available, Away, Offline, PendingRequest, SentRequest, Blocked, NotRegistered
    }

    enum NewsType {
        News, Sports, Finance
    }

    enum ProfileImageSize {
        SMALL, LARGE
    }
}
