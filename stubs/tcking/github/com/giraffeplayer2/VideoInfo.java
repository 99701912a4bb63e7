// Stand-in for GiraffePlayer2's VideoInfo: the video to play (a path or URI) and how the player shows it.
package tcking.github.com.giraffeplayer2;

public class VideoInfo {

    // The video keeps its own proportions inside the screen.
    public static final int AR_ASPECT_FIT_PARENT = 0;
    // The video is stretched over the whole screen.
    public static final int AR_ASPECT_FILL_PARENT = 1;

    final String uri;
    String title;
    int aspectRatio = AR_ASPECT_FIT_PARENT;
    boolean showTopBar;
    boolean portraitWhenFullScreen;

    public VideoInfo(String uri) {
        this.uri = uri;
    }

    public VideoInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public VideoInfo setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        return this;
    }

    public VideoInfo setShowTopBar(boolean showTopBar) {
        this.showTopBar = showTopBar;
        return this;
    }

    public VideoInfo setPortraitWhenFullScreen(boolean portraitWhenFullScreen) {
        this.portraitWhenFullScreen = portraitWhenFullScreen;
        return this;
    }
}
