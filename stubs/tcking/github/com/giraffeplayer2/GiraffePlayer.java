// Stand-in for GiraffePlayer2's GiraffePlayer: plays a video full screen in a dialog holding the framework's VideoView, with a title bar and media controls.
package tcking.github.com.giraffeplayer2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Builds a full-screen dialog with an optional title bar, a VideoView and a MediaController, and
 * starts playback once the video is prepared. Unless portraitWhenFullScreen is set, it turns a
 * calling activity to landscape until the dialog is dismissed. Playback goes through Android's own
 * VideoView and MediaPlayer, unlike GiraffePlayer2, which plays through ijkplayer.
 */
public class GiraffePlayer {

    private static final String TAG = "GiraffePlayer";

    public static void play(Context context, VideoInfo videoInfo) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);

        if (videoInfo.showTopBar) {
            TextView topBar = new TextView(context);
            topBar.setText(videoInfo.title);
            topBar.setTextColor(Color.WHITE);
            topBar.setTextSize(16);
            int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
            topBar.setPadding(padding, padding, padding, padding);
            root.addView(topBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        FrameLayout frame = new FrameLayout(context);
        final VideoView videoView = new VideoView(context);
        FrameLayout.LayoutParams videoParams = videoInfo.aspectRatio == VideoInfo.AR_ASPECT_FILL_PARENT
                ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        frame.addView(videoView, videoParams);
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        MediaController controller = new MediaController(context);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(videoInfo.uri));
        videoView.setOnPreparedListener(mp -> videoView.start());
        videoView.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "Cannot play " + videoInfo.uri + ": " + what + "/" + extra);
            dialog.dismiss();
            return true;
        });

        // Full screen turns to landscape unless the video is to stay in portrait.
        final Activity activity = context instanceof Activity ? (Activity) context : null;
        final int orientation = activity != null ? activity.getRequestedOrientation() : 0;
        if (!videoInfo.portraitWhenFullScreen && activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        dialog.setOnDismissListener(d -> {
            videoView.stopPlayback();
            if (!videoInfo.portraitWhenFullScreen && activity != null) {
                activity.setRequestedOrientation(orientation);
            }
        });

        dialog.setContentView(root);
        dialog.show();
    }
}
