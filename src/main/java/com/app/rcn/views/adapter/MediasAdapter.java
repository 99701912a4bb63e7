/*
 * Backs a RecyclerView of media grouped under date headers, binding each MediaData row either as a
 * header with a day label and count or as an image, video or audio tile. Item rows first try a
 * local file named by the row. When that file is absent they look up the DBFileEncrypt record by
 * file id, whose two path fields hold either a real path or one of the status words Downloading,
 * Paused or Failed. That record decides whether to decrypt and show the file, show a progress bar,
 * restart DownloadS3ImageService, or save a new Downloading record. Video taps go through
 * videoDownloadAction and AsyncVideoDecryption to the chat click handler, audio taps through
 * playAudio with one MediaPlayer shared by all rows, and image taps hand a DBFile and its message
 * to the delete handler.
 */
package com.app.rcn.views.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.dataModel.MediaData;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.handler.ChatItemClickHandler;
import com.app.rcn.handler.DownloadS3ImageService;
import com.app.rcn.handler.HandleDeleteImage;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.DecryptFiles;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.WorkQueue;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;

import tcking.github.com.giraffeplayer2.GiraffePlayer;
import tcking.github.com.giraffeplayer2.VideoInfo;

import tgio.rncryptor.RNCryptorNative;

/**
 * Row types come from MediaData.getItemType: 1 selects a header row and 2 an item row. The list is
 * stored by reference and handed back by getList, so callers that change it must notify the
 * adapter themselves.
 */
public class MediasAdapter extends RecyclerView.Adapter<MediaHolder> {
    /**
     * Used as a plain Context for inflating and Glide, but also cast to Activity for the progress
     * dialog and runOnUiThread. It must therefore be an Activity whenever those paths run.
     */
    private Context context;
    private ArrayList<MediaData> medias;
    /**
     * One player shared by every audio row. playAudio releases the previous instance before
     * creating a new one, so at most one clip is held at a time.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Receives the path of a video to play. It is called without a null check from
     * videoDownloadAction and AsyncVideoDecryption, so setiChatItemClickHandler must be called
     * before any video tap.
     */
    private ChatItemClickHandler iChatItemClickHandler;
    /**
     * Play/pause icon of the audio row started last. playAudio compares the tapped icon against it
     * to treat a second tap on the same row as a stop. The audio click handlers reset it to the
     * play icon when they stop the player.
     */
    ImageView lastPlayImageAudio;
    /**
     * Receives taps on item images, together with the tapped row's file, message and adapter
     * position.
     */
    private final HandleDeleteImage iHandleDeleteImage;

    /**
     * The context, list and delete handler are kept exactly as given. The chat click handler is
     * not part of construction and must be supplied through its setter.
     */
    public MediasAdapter(Context context, HandleDeleteImage handleDeleteImage,
                         ArrayList<MediaData> medias) {
        this.context = context;
        this.medias = medias;
        this.iHandleDeleteImage = handleDeleteImage;
    }

    public void setiChatItemClickHandler(ChatItemClickHandler iChatItemClickHandler) {
        this.iChatItemClickHandler = iChatItemClickHandler;
    }

    /**
     * Chooses how to get a playable video path. With a record holding a non-empty path, it first
     * looks in the decrypted cache for a copy named after the encrypted file with .crypt removed,
     * and a non-empty copy is played at once. Otherwise the task decrypts the encrypted path.
     * Example: /x/clip.mp4.crypt looks for clip.mp4 in the decrypted directory.
     */
    private void videoDownloadAction(MediaData item, DBFileEncrypt encryptedFileDTO) {
        if (encryptedFileDTO != null && !TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())) {
            File decryptDir = CacheHelper.getDecryptedDir(new File(
                    encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""))
                    .getName());

            // A zero-length cached copy counts as missing, so an empty cache file is decrypted
            // again instead of being handed to the player.
            if (decryptDir.exists() && decryptDir.length() != 0) {
                iChatItemClickHandler.playVideo(decryptDir.getAbsolutePath());
                return;
            } else {
                new AsyncVideoDecryption().execute(encryptedFileDTO.getEncryptedFilePath(),
                        null);
            }
        } else {
            // No record or an empty path: the task gets null first, so it skips decryption and
            // passes the item name through as the video path.
            new AsyncVideoDecryption().execute(null, item.getName());
        }
    }

    /**
     * Returns the adapter's own backing list, so changes made through it affect what the adapter
     * shows.
     */
    public ArrayList<MediaData> getList() {
        return medias;
    }

    /**
     * Decrypts a video file on the WorkQueue and loads the result into the view on the UI thread.
     * The path field may hold the status words Paused, Downloading or Failed instead of a path, so
     * those words and empty values return at once.
     */
    private void setUpVideoImage(final ImageView imageView, final String encryptedFilePath) {
        if (TextUtils.isEmpty(encryptedFilePath)
                || encryptedFilePath.equals("Paused")
                || encryptedFilePath.equals("Downloading")
                || encryptedFilePath.equals("Failed")) {
            return;
        }

        // A path that does not name an existing file leaves the view untouched.
        final File encryptFile = new File(encryptedFilePath);
        if (encryptFile.exists()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Here the cache entry is named after the encrypted file's name as it stands,
                    // with no suffix removed.
                    File decryptDir = CacheHelper.getDecryptedDir(encryptFile.getName());
                    final String path = DecryptFiles.decrypt(encryptedFilePath,
                            context.getResources().getString(R.string.kms_cmk_id),
                            decryptDir.getAbsolutePath());

                    //runOnUIThread
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null path means decryption gave nothing back, so the placeholder
                            // drawable is shown instead.
                            if (path != null) {
                                // Setting the minimum height to the maximum height reserves the
                                // tile's space before the bitmap arrives. getMaxHeight exists only
                                // from API 16, hence the version check.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    imageView.setMinimumHeight(imageView.getMaxHeight());
                                }

                                // The Glide load is skipped if the Activity is already finishing
                                // or destroyed by the time the background work completes.
                                if (isValidContextForGlide(context)) {
                                    // A path beginning with http, which includes https, is loaded
                                    // as a URL. Any other path is wrapped in a File so Glide reads
                                    // it from disk.
                                    RavnGlide.with(imageView.getContext())
                                            .asBitmap()
                                            .load(path.startsWith("http") || path.startsWith("https")
                                                    ? path : new File(path))
                                            .centerCrop()
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(imageView);
                                }
                            } else {
                                imageView.setImageResource(R.drawable.korrax_place_holder);
                            }
                        }
                    });
                }
            });
            // The Thread object is not started here. It is handed to WorkQueue.execute as the unit
            // of work.
            WorkQueue.getInstance().execute(thread);
        }
    }

    /**
     * Returns the shared player, or null before any audio has been played.
     */
    public MediaPlayer getMediaPlayer() {
        if (mediaPlayer != null) {
            return mediaPlayer;
        }
        return null;
    }

    /**
     * Plays a clip through a fresh MediaPlayer. A second call with the same icon as the last call
     * only clears lastPlayImageAudio and returns, which the click handlers use as a stop toggle.
     * The source is the decrypted copy of the record's encrypted path when a record is given,
     * otherwise the item's name taken as a file path. prepare() is synchronous, so the caller
     * waits until the source is ready.
     */
    public void playAudio(DBFileEncrypt encryptedFileDTO, MediaData mediaData, final ImageView imageDownloadAudio) {
        if (lastPlayImageAudio == imageDownloadAudio) {
            lastPlayImageAudio = null;
            return;
        } else {
            lastPlayImageAudio = imageDownloadAudio;
        }

        // Releasing the previous player frees its native resources before a new one replaces it in
        // the shared field.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // The new player is assigned before the source is known, so a failed setup still leaves a
        // non-null, unprepared player in the field.
        mediaPlayer = new MediaPlayer();
        try {
            String dataSource = "";
            if (encryptedFileDTO != null) {
                dataSource = getDecryptPath(encryptedFileDTO.getEncryptedFilePath());
            } else {
                dataSource = mediaData.getName();
            }

            mediaPlayer.setDataSource(dataSource);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The pause icon is shown only if start actually left the player in the playing state.
            if (mediaPlayer.isPlaying()) {
                imageDownloadAudio.setImageResource(R.drawable.ic_pause_circle);
            }

            // When the clip ends, this row's icon returns to the play drawable.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    imageDownloadAudio.setImageResource(R.drawable.ic_action_video_play);
                }
            });
        } catch (Exception e) {
            // Any exception from decryption, setDataSource, prepare or start ends here. It is
            // reported and the icon goes back to play.
            Utils.reportException(e);
            imageDownloadAudio.setImageResource(R.drawable.ic_action_video_play);
        }
    }

    /**
     * Decrypts an encrypted file into the decrypted cache and returns whatever
     * DecryptFiles.decrypt returns. The cache name is the encrypted file name with every .crypt
     * removed, e.g. /files/a.mp4.crypt gives a.mp4. It does not check for an existing copy itself,
     * and it runs on the caller's thread.
     */
    private String getDecryptPath(String encryptedFilePath) {
        File decryptDir = CacheHelper.getDecryptedDir(new File(
                encryptedFilePath.replace(".crypt", "")).getName());

        return DecryptFiles.decrypt(encryptedFilePath,
                context.getResources().getString(R.string.kms_cmk_id),
                decryptDir.getAbsolutePath());
    }

    /**
     * Runs video decryption off the UI thread behind a progress dialog, then passes the resulting
     * path to the chat handler. execute takes two arguments: either an encrypted path to decrypt,
     * or null followed by a path that is ready to play.
     */
    class AsyncVideoDecryption extends AsyncTask<String, String, String> {
        /**
         * Holds the path produced by the background step. It starts empty and is overwritten on
         * each run.
         */
        String filePath = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown before the background work starts and is dismissed in
            // onPostExecute. The cast requires the adapter's context to be an Activity.
            CommonProgressDialog.showDialog((Activity)context, context.getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... params) {
            // A non-null first argument wins, and the second is read only when the first is null.
            // Both arguments must therefore always be passed, even when one of them is null.
            if (params[0] != null) {
                filePath = getDecryptPath(params[0]);
            } else {
                filePath = params[1];
            }

            return filePath;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            CommonProgressDialog.dismissDialog();
            // Whatever path came back is handed to the handler unchanged.
            iChatItemClickHandler.playVideo(s);
        }
    }

    /**
     * Shows a thumbnail from an encrypted thumb file and reports whether a bitmap was set. The
     * plain file lives beside the encrypted one and is decrypted with RNCryptorNative using the
     * resource key only if it is missing or empty. A false result makes the caller fall back to
     * the full encrypted file.
     */
    private boolean setUpThumbImage(ImageView imageView, String thumbPath) {
        // The plain path is everything before the first match of .enc, e.g. /t/v.jpg.enc gives
        // /t/v.jpg. split takes a regular expression, so the dot there matches any character.
        File orgFilePath = new File(thumbPath.split(".enc")[0]);
        if (!orgFilePath.exists() || orgFilePath.length() == 0) {
            try {
                RNCryptorNative.decryptFile(new File(thumbPath), orgFilePath,
                        context.getString(R.string.key));
            } catch (IOException e) {
                // A decryption failure is only reported. The decode below still runs on whatever
                // file is present at the plain path.
                Utils.reportException(e);
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 keeps full colour and alpha, at four bytes per pixel.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(orgFilePath.getAbsolutePath(), options);

        // decodeFile gives null for a missing or undecodable file, and that null is how failure
        // reaches the caller.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Decrypts an encrypted image into the decrypted cache, reusing a non-empty cached copy, and
     * sets the decoded bitmap on the view. Paths without .crypt and missing or empty files are
     * ignored, leaving the view as it was. Decryption and decoding both run on the calling thread.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void setUpEncryptImage(final ImageView imageView, final String encryptedFilePath,
                                   final String decryptedFilePath, String fileType) {
        Log.e("EncryptImage", "This is encrypt image = " + encryptedFilePath);
        if (TextUtils.isEmpty(encryptedFilePath)) {
            return;
        }

        // The minimum height is raised before the early returns below, so even a row whose file is
        // missing keeps its full tile height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setMinimumHeight(imageView.getMaxHeight());
        }

        // Only paths containing .crypt are handled. A thumb path without it falls through and
        // nothing is shown.
        if (encryptedFilePath.contains(".crypt")) {
            File file = new File(encryptedFilePath);
            if (!file.exists() || file.length() == 0) {
                return;
            }

            // The cache name is the file name up to the first .crypt match, e.g. photo.jpg.crypt
            // gives photo.jpg. Like the thumb split, this pattern is a regular expression.
            File decryptDir = CacheHelper.getDecryptedDir(new File(encryptedFilePath)
                    .getName().split(".crypt")[0]);
            String path = "";

            // A missing or empty cached copy is decrypted again. Otherwise the cached path is used
            // directly.
            if (!decryptDir.exists() || decryptDir.length() == 0) {
                path = DecryptFiles.decrypt(encryptedFilePath,
                        context.getString(R.string.kms_cmk_id),
                        decryptDir.getAbsolutePath());
            } else {
                path = decryptDir.getAbsolutePath();
            }

            // An empty path leaves the view unchanged.
            if (!TextUtils.isEmpty(path)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imageView.setMinimumHeight(imageView.getMaxHeight());
                }

                // The file is decoded at full size straight into the view, without going through
                // Glide.
                imageView.setImageBitmap(BitmapFactory.decodeFile(path));
            }
        }
    }

    //For gif
    @SuppressLint("ObsoleteSdkInt")
    private void setUpEncryptGif(final ImageView imageView, final String encryptedFilePath,
                                 final String decryptedFilePath, String fileType) {
        // Uses the same checks and cache naming as setUpEncryptImage, but loads the decrypted file
        // through Glide, centre-cropped and disk cached, so GIF content is handled by Glide rather
        // than a single decoded bitmap.
        Log.e("EncryptImage", "This is encrypt image = " + encryptedFilePath);
        if (TextUtils.isEmpty(encryptedFilePath)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setMinimumHeight(imageView.getMaxHeight());
        }

        if (encryptedFilePath.contains(".crypt")) {
            File file = new File(encryptedFilePath);
            if (!file.exists() || file.length() == 0) {
                return;
            }

            // Same naming rule as setUpEncryptImage, so both methods read and write one cache
            // entry for a given file.
            File decryptDir = CacheHelper.getDecryptedDir(new File(encryptedFilePath)
                                .getName().split(".crypt")[0]);
            String path = "";

            if (!decryptDir.exists() || decryptDir.length() == 0) {
                path = DecryptFiles.decrypt(encryptedFilePath,
                        context.getString(R.string.kms_cmk_id),
                        decryptDir.getAbsolutePath());
            } else {
                path = decryptDir.getAbsolutePath();
            }

            if (!TextUtils.isEmpty(path)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imageView.setMinimumHeight(imageView.getMaxHeight());
                }

                // Only the http prefix selects URL loading. Any other path becomes a File.
                RavnGlide.with(imageView.getContext())
                        .load(path.startsWith("http") ? path : new File(path))
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imageView);
            }
        }
    }

    /**
     * A null context fails. An Activity that is destroyed or finishing also fails, so no load is
     * started for a screen that is going away. Any other context, or a live Activity, passes.
     */
    private static boolean isValidContextForGlide(final Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return false;
            }
        }
        return true;
    }

    /**
     * View type 1 inflates the header layout and 2 the media tile layout. Any other value falls
     * through to null.
     */
    @Override
    public MediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            // header row
            case 1: {
                View view = LayoutInflater.from(context).inflate(R.layout.view_header, parent, false);
                return new HeaderViewHolder(view);
            }
            // media item row
            case 2: {
                View view = LayoutInflater.from(context).inflate(R.layout.media_image, parent, false);
                return new ItemViewHolder(view);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(MediaHolder holder, int position) {
        // The holder's own bindType does the work, so header and item logic stay in their holder
        // classes.
        holder.bindType(medias.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // The row's own item type is returned as is, so it must be 1 or 2 to match
        // onCreateViewHolder.
        return medias.get(position).getItemType();
    }

    @Override
    public int getItemCount() {
        return medias.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Shows a day label for a group of rows and a count of the rows sharing its day offset.
     */
    private class HeaderViewHolder extends MediaHolder {

        TextView titleTextView;
        TextView countTextView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
            countTextView = (TextView) itemView.findViewById(R.id.countTextView);
        }

        @Override
        public void bindType(MediaData item) {
            // Utils.getDateAgo turns the stored millisecond string into a string that is switched
            // on. "0" becomes Today and "1" Yesterday; every other value gets a formatted date
            // from Utils.getMediaDate.
            String dayAgo = Utils.getDateAgo(Long.parseLong(item.getDateInMillis()));
            String date = "";
            switch (dayAgo) {
                case "0":
                    date = "Today";
                    break;
                case "1":
                    date = "Yesterday";
                    break;
                default:
                    // The parsed number is not kept. The call only throws NumberFormatException if
                    // dayAgo is not a whole number.
                    Integer.parseInt(dayAgo);
                    date = Utils.getMediaDate(Long.parseLong(item.getDateInMillis()));
                    break;
            }

            titleTextView.setText(MessageFormat.format("{0}", date));

            // Scans the whole list, headers included, for rows whose getDateAgo equals this
            // header's value, and the label shows that total minus one. For example, four matching
            // rows display as 3 Photos. The scan runs on every bind, so its cost grows with the
            // list length.
            int imageCount = 0;
            for (MediaData m : medias) {
                if (m.getDateAgo().equals(dayAgo)) {
                    imageCount++;
                }
            }
            countTextView.setText(MessageFormat.format("{0} Photos", imageCount - 1));
        }
    }

    /**
     * Binds one media tile. It uses the local file, the mime type and the encrypted-file record to
     * decide which of the image, video overlay, audio overlay and progress bar are shown, and what
     * tapping the image does.
     */
    private class ItemViewHolder extends MediaHolder {
        ImageView imageView, imageDownloadAudio, imageDownloadVideo;
        LinearLayout llPlayVideo, llPlayAudio;
        ProgressBar progressbar_upload;

        ItemViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageView1);
            imageDownloadAudio = (ImageView) itemView.findViewById(R.id.imageDownloadAudio);
            llPlayVideo = (LinearLayout) itemView.findViewById(R.id.ll_play_video);
            imageDownloadVideo = (ImageView) itemView.findViewById(R.id.imageDownloadVideo);
            llPlayAudio = (LinearLayout) itemView.findViewById(R.id.ll_play_audio);
            progressbar_upload = (ProgressBar) itemView.findViewById(R.id.progressbar_upload);
        }

        @Override
        public void bindType(final MediaData item) {
            // An empty name clears any Glide load on the recycled view. A name that points to an
            // existing file takes the local branch. Otherwise the DBFileEncrypt record drives the
            // tile.
            if (!TextUtils.isEmpty(item.getName())) {
                if (new File(item.getName()).exists()) {
                    Uri fileUri = null;
                    // Sources are tried in order. Paths under /data are loaded straight from the
                    // name, then unencrypted bytes, then image data, and finally a file URI built
                    // from the folder.
                    if (item.getName() != null && !item.getName().isEmpty() && item.getName().startsWith("/data")) {
                        imageView.setVisibility(View.VISIBLE);
                        RavnGlide.with(context)
                                .load(item.getName())
                                .error(R.drawable.korrax_place_holder)
                                .centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.korrax_place_holder)
                                .into(imageView);

                    } else if (item.getUnencryptedData() != null) {
                        imageView.setVisibility(View.VISIBLE);
                        RavnGlide.with(context)
                                .load(item.getUnencryptedData())
                                .error(R.drawable.korrax_place_holder)
                                .placeholder(R.drawable.korrax_place_holder)
                                .into(imageView);
                    } else if (!item.isImageDataEmpty()) {
                        imageView.setVisibility(View.VISIBLE);
                        RavnGlide.with(context)
                                .load(item.getImageData())
                                .error(R.drawable.korrax_place_holder)
                                .placeholder(R.drawable.korrax_place_holder)
                                .into(imageView);
                    } else {
                        // For the Gallery and Own folders, the file is looked up by name under the
                        // app's external files directory. Other folders go through
                        // FileUtils.getFullImageUri. fileUri is set only in this branch, so only
                        // this branch reaches the load below.
                        if (item.getFolder().equals("Gallery") || item.getFolder().equals("Own")) {
                            File folder = new File(context.getExternalFilesDir(null), item.getFolder());
                            fileUri = Uri.fromFile(new File(folder, item.getName()));
                        } else {
                            fileUri = FileUtils.getFullImageUri(context, item.getName());
                        }
                    }
                    // This load runs only when the URI branch above produced a URI.
                    if (fileUri != null) {
                        imageView.setVisibility(View.VISIBLE);
                        RavnGlide.with(context)
                                .load(fileUri)
                                .error(R.drawable.korrax_place_holder)
                                .placeholder(R.drawable.korrax_place_holder)
                                .into(imageView);
                    }

                    // A local mp4 shows the video overlay above its image, and a tap plays the
                    // file directly in GiraffePlayer with no decryption step.
                    if (item.getMimeType().equals("mp4")) {
                        imageView.setVisibility(View.VISIBLE);
                        llPlayAudio.setVisibility(View.GONE);
                        progressbar_upload.setVisibility(View.GONE);
                        llPlayVideo.setVisibility(View.VISIBLE);
                        llPlayVideo.bringToFront();

                        llPlayVideo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!TextUtils.isEmpty(item.getName())) {
                                    // The player title is the file's base name, e.g.
                                    // /sdcard/a/clip.mp4 gives clip.mp4.
                                    VideoInfo info = new VideoInfo(item.getName())
                                            .setTitle(new File(item.getName()).getName())
                                            .setAspectRatio(1)
                                            .setShowTopBar(true)
                                            .setPortraitWhenFullScreen(true);

                                    GiraffePlayer.play(context, info);
                                } else {
                                    Toast.makeText(context, "Sorry, this video can't be played", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else if (item.getMimeType().equals("3gp")) {
                        // Local 3gp rows are treated as audio: the image and video overlay are
                        // hidden and only the audio overlay shows.
                        imageView.setVisibility(View.GONE);
                        llPlayVideo.setVisibility(View.GONE);
                        progressbar_upload.setVisibility(View.GONE);
                        llPlayAudio.setVisibility(View.VISIBLE);
                        llPlayAudio.bringToFront();
                        llPlayAudio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tap while anything is playing resets the shared player and
                                // sets the last played icon, whichever row it belongs to, back to
                                // play. Otherwise this item's file plays by its name.
                                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                    mediaPlayer.reset();
                                    lastPlayImageAudio.setImageResource(R.drawable.ic_action_video_play);
                                } else {
                                    playAudio(null, item, imageDownloadAudio);
                                }

                            }
                        });
                    } else {
                        llPlayVideo.setVisibility(View.GONE);
                        llPlayAudio.setVisibility(View.GONE);
                    }
                } else {
                    // From here the file is not on disk under its name, so the record found by
                    // file id decides what to show. It is null when no record has been saved yet.
                    final DBFileEncrypt encryptedFileDTO = DBFileEncrypt.findFileById(String.valueOf(item.getFileId()));
                    if (item.getMimeType().equals("mp4")) {
                        llPlayAudio.setVisibility(View.GONE);

                        if (encryptedFileDTO != null) {
                            // A real path, not a status word, whose file no longer exists hides
                            // the whole tile. Every other case shows the image with the video
                            // overlay on top.
                            if ((!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                    && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                                    && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                                    && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed"))
                                    && !(new File(encryptedFileDTO.getEncryptedFilePath()).exists())) {
                                llPlayVideo.setVisibility(View.GONE);
                                imageView.setVisibility(View.GONE);
                                imageDownloadVideo.setVisibility(View.GONE);
                            } else {
                                llPlayVideo.setVisibility(View.VISIBLE);
                                imageView.setVisibility(View.VISIBLE);
                                imageDownloadVideo.setVisibility(View.VISIBLE);
                                llPlayVideo.bringToFront();

                                // With a real thumb path, the thumb is decrypted and shown first.
                                if (!TextUtils.isEmpty(encryptedFileDTO.getThumbPath()) &&
                                        !encryptedFileDTO.getThumbPath().equalsIgnoreCase("Downloading")
                                        && !encryptedFileDTO.getThumbPath().equalsIgnoreCase("Paused")
                                        && !encryptedFileDTO.getThumbPath().equalsIgnoreCase("Failed")) {
                                    // setUpThumbImage returns false when no bitmap could be
                                    // decoded from the thumb. Only then, and only if the full path
                                    // is real, is the full encrypted file used for the picture.
                                    if (!setUpThumbImage(imageView, encryptedFileDTO.getThumbPath())) {
                                        //If thumb image is not present in local and encrypted path exist
                                        if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath()) &&
                                                !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                                                && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")) {
                                            setUpEncryptImage(imageView, encryptedFileDTO.getEncryptedFilePath(),
                                                    encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""),
                                                    encryptedFileDTO.getFileType());
                                        }
                                    }

                                    // After the picture, the video file's own status picks the
                                    // overlay: Downloading shows progress, Paused restarts the
                                    // download, and anything else shows the play button.
                                    if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                            && encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")) {
                                        progressbar_upload.setVisibility(View.VISIBLE);
                                        progressbar_upload.bringToFront();
                                        llPlayVideo.setVisibility(View.GONE);
                                    } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                            && encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")) {
                                        //Start download service
                                        DBMessage message = DBMessage.getMessagefromFileId(
                                                String.valueOf(item.getFileId()));
                                        // The record is set to Downloading before the service
                                        // starts, so the next bind shows progress instead of
                                        // starting the service again. The id comes from the
                                        // message found by file id, or is an empty string when
                                        // there is none.
                                        DBFileEncrypt.updateEncImagePaths(message != null
                                                ? String.valueOf(message.getFileId()) : "", "Downloading");

                                        // The service gets the file's base name and the message
                                        // ids. The flags mark the file as not a group, story or
                                        // profile image, with the encrypted file absent and the
                                        // thumb present.
                                        Intent intent = new Intent(context, DownloadS3ImageService.class);
                                        intent.putExtra("filename", new File(item.getName()).getName());
                                        intent.putExtra("message_id", message != null ? message.getMessageId() : "");
                                        intent.putExtra("jid", message != null ? message.getId() : "");
                                        intent.putExtra("isGroup", false);
                                        intent.putExtra("isStory", false);
                                        intent.putExtra("isProfileImage", false);
                                        intent.putExtra("encryptFileExists", false);
                                        intent.putExtra("thumbFileExists", true);
                                        context.startService(intent);
                                    } else {
                                        progressbar_upload.setVisibility(View.GONE);
                                        llPlayVideo.setVisibility(View.VISIBLE);
                                    }
                                } else if (!TextUtils.isEmpty(encryptedFileDTO.getThumbPath())
                                        && encryptedFileDTO.getThumbPath().equalsIgnoreCase("Downloading")) {
                                    //DownloadingStatus of thumbPath..
                                    if (encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")) {
                                        // Thumb still downloading: progress shows while the video
                                        // downloads too. Once the video path is real, the play
                                        // overlay and the full decrypted image are shown.
                                        llPlayVideo.setVisibility(View.GONE);
                                        progressbar_upload.setVisibility(View.VISIBLE);
                                        progressbar_upload.bringToFront();
                                    } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath()) &&
                                            !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")) {
                                        llPlayVideo.setVisibility(View.VISIBLE);
                                        setUpEncryptImage(imageView, encryptedFileDTO.getEncryptedFilePath(),
                                                encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""),
                                                encryptedFileDTO.getFileType());
                                    }
                                } else if (!TextUtils.isEmpty(encryptedFileDTO.getThumbPath())
                                        && encryptedFileDTO.getThumbPath().equalsIgnoreCase("Paused")) {//If thumb is paused
                                    // Thumb paused and video paused, or video downloading: both
                                    // fields are set to Downloading and the service starts, so a
                                    // paused pair resumes as soon as the row is bound.
                                    if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                            && encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")) {

                                        progressbar_upload.setVisibility(View.GONE);
                                        llPlayVideo.setVisibility(View.GONE);
                                        progressbar_upload.setVisibility(View.VISIBLE);
                                        progressbar_upload.bringToFront();
                                        //Start download service
                                        DBMessage message = DBMessage.getMessagefromFileId(String.valueOf(item.getFileId()));
                                        DBFileEncrypt.updateThumbPath(message != null ? String.valueOf(message.getFileId()) : "", "Downloading");
                                        DBFileEncrypt.updateEncImagePaths(message != null ? String.valueOf(message.getFileId()) : "", "Downloading");

                                        Intent intent = new Intent(context, DownloadS3ImageService.class);
                                        intent.putExtra("filename", new File(item.getName()).getName());
                                        intent.putExtra("message_id", message != null ? message.getMessageId() : "");
                                        intent.putExtra("jid", message != null ? message.getId() : "");
                                        intent.putExtra("isGroup", false);
                                        intent.putExtra("isStory", false);
                                        intent.putExtra("isProfileImage", false);
                                        intent.putExtra("encryptFileExists", false);
                                        intent.putExtra("thumbFileExists", true);
                                        context.startService(intent);
                                    } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                            && encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")) {
                                        progressbar_upload.setVisibility(View.GONE);
                                        llPlayVideo.setVisibility(View.GONE);
                                        progressbar_upload.setVisibility(View.VISIBLE);
                                        progressbar_upload.bringToFront();
                                        //Start download service
                                        DBMessage message = DBMessage.getMessagefromFileId(String.valueOf(item.getFileId()));
                                        DBFileEncrypt.updateThumbPath(message != null ? String.valueOf(message.getFileId()) : "", "Downloading");
                                        DBFileEncrypt.updateEncImagePaths(message != null ? String.valueOf(message.getFileId()) : "", "Downloading");

                                        Intent intent = new Intent(context, DownloadS3ImageService.class);
                                        intent.putExtra("filename", new File(item.getName()).getName());
                                        intent.putExtra("message_id", message != null ? message.getMessageId() : "");
                                        intent.putExtra("jid", message != null ? message.getId() : "");
                                        intent.putExtra("isGroup", false);
                                        intent.putExtra("isStory", false);
                                        intent.putExtra("isProfileImage", false);
                                        intent.putExtra("encryptFileExists", false);
                                        intent.putExtra("thumbFileExists", true);
                                        context.startService(intent);
                                    } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")) {
                                        // Thumb paused but video already complete: the picture
                                        // comes from the full encrypted file.
                                        setUpEncryptImage(imageView, encryptedFileDTO.getEncryptedFilePath(),
                                                encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""),
                                                encryptedFileDTO.getFileType());
                                    }
                                } else if (!TextUtils.isEmpty(encryptedFileDTO.getThumbPath())
                                        && encryptedFileDTO.getThumbPath().equalsIgnoreCase("Failed")) {//If thumb download failed
                                    // Thumb failed: a complete video supplies the picture, a
                                    // paused video restarts both downloads, and other states leave
                                    // the tile as it is.
                                    if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath()) &&
                                            !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")) {
                                        setUpEncryptImage(imageView, encryptedFileDTO.getEncryptedFilePath(),
                                                encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""),
                                                encryptedFileDTO.getFileType());
                                    } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                            && encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")) {
                                        progressbar_upload.setVisibility(View.VISIBLE);
                                        progressbar_upload.bringToFront();
                                        llPlayVideo.setVisibility(View.GONE);
                                        //Start download service
                                        DBMessage message = DBMessage.getMessagefromFileId(String.valueOf(item.getFileId()));
                                        DBFileEncrypt.updateThumbPath(message != null ? String.valueOf(message.getFileId()) : "", "Downloading");
                                        DBFileEncrypt.updateEncImagePaths(message != null ? String.valueOf(message.getFileId()) : "", "Downloading");

                                        Intent intent = new Intent(context, DownloadS3ImageService.class);
                                        intent.putExtra("filename", new File(item.getName()).getName());
                                        intent.putExtra("message_id", message != null ? message.getMessageId() : "");
                                        intent.putExtra("jid", message != null ? message.getId() : "");
                                        intent.putExtra("isGroup", false);
                                        intent.putExtra("isStory", false);
                                        intent.putExtra("isProfileImage", false);
                                        intent.putExtra("encryptFileExists", false);
                                        intent.putExtra("thumbFileExists", true);
                                        context.startService(intent);
                                    }
                                }
                            }
                        } else {
                            //Insert entry to db for future action
                            progressbar_upload.setVisibility(View.VISIBLE);
                            // No record yet: a new one is saved with both paths set to Downloading
                            // and type mp4, so later binds take the record branch. No service is
                            // started here.
                            final DBMessage message = DBMessage.getMessagefromFileId(String.valueOf(item.getFileId()));
                            DBFileEncrypt db = new DBFileEncrypt();
                            db.setFileId(String.valueOf(item.getFileId()));
                            db.setEncryptedFilePath("Downloading");
                            db.setMessageID(String.valueOf(message != null ? message.getMessageId() : ""));
                            db.setThumbPath("Downloading");
                            db.setCreatedDate(String.valueOf(message != null ? message.getDate() : ""));
                            db.setFileType("mp4");
                            db.setStory(false);
                            db.save();
                        }

                        // The listener captures the record read at bind time, possibly null, so a
                        // tap uses that value rather than reading the database again.
                        llPlayVideo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                videoDownloadAction(item, encryptedFileDTO);
                            }
                        });
                    } else if (item.getMimeType().equals("3gp")) {
                        llPlayVideo.setVisibility(View.GONE);
                        llPlayAudio.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.INVISIBLE);
                        progressbar_upload.setVisibility(View.GONE);
                        llPlayAudio.bringToFront();
                        llPlayAudio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tap while playing stops the player and still calls playAudio.
                                // playAudio returns early when the icon matches the last one, so
                                // tapping the playing row A only stops it. Tapping row B while A
                                // plays resets A's icon and starts B.
                                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                    mediaPlayer.reset();
                                    lastPlayImageAudio.setImageResource(R.drawable.ic_action_video_play);
                                    playAudio(encryptedFileDTO, item, imageDownloadAudio);
                                } else {
                                    playAudio(encryptedFileDTO, item, imageDownloadAudio);
                                }

                            }
                        });
                    } else if (item.getMimeType().equalsIgnoreCase("gboard")) {
                        // gboard rows are loaded by their name through Glide, with the record not
                        // consulted for the picture.
                        llPlayVideo.setVisibility(View.GONE);
                        llPlayAudio.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        progressbar_upload.setVisibility(View.GONE);
                        RavnGlide.with(context)
                                .load(item.getName())
                                .error(R.drawable.korrax_place_holder)
                                .centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.korrax_place_holder)
                                .into(imageView);
                    } else if (item.getMimeType().equalsIgnoreCase("jpg")) {
                        llPlayVideo.setVisibility(View.GONE);
                        llPlayAudio.setVisibility(View.GONE);
                        if (encryptedFileDTO != null) {
                            // Same rule as for video: a real path whose file is gone hides the
                            // image.
                            if ((!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                    && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                                    && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                                    && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed"))
                                    && !(new File(encryptedFileDTO.getEncryptedFilePath()).exists())) {
                                imageView.setVisibility(View.GONE);
                            } else {
                                imageView.setVisibility(View.VISIBLE);
                                // Entered when the full path is non-empty and either it or the
                                // thumb path is not a status word. For example, a Downloading full
                                // path with a ready thumb still enters here, and the status check
                                // below then shows progress.
                                if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath()) &&
                                        ((!encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                                        && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed"))
                                        || (!TextUtils.isEmpty(encryptedFileDTO.getThumbPath())
                                        && !encryptedFileDTO.getThumbPath().equalsIgnoreCase("Downloading")
                                        && !encryptedFileDTO.getThumbPath().equalsIgnoreCase("Paused")
                                        && !encryptedFileDTO.getThumbPath().equalsIgnoreCase("Failed")))) {
                                    // The picture is set only when the full encrypted file exists
                                    // on disk.
                                    if (new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                                        setUpEncryptImage(imageView, encryptedFileDTO.getEncryptedFilePath(),
                                                encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""),
                                                encryptedFileDTO.getFileType());
                                    }

                                    // The full file's status decides the progress bar: Downloading
                                    // shows it, Paused restarts the service, and anything else
                                    // hides it.
                                    if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath()) &&
                                            encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")) {
                                        progressbar_upload.setVisibility(View.VISIBLE);
                                        progressbar_upload.bringToFront();
                                    } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath()) &&
                                            encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")) {
                                        //Start download service
                                        DBMessage message = DBMessage.getMessagefromFileId(String.valueOf(item.getFileId()));
                                        DBFileEncrypt.updateEncImagePaths(message != null ? String.valueOf(message.getFileId()) : "", "Downloading");

                                        Intent intent = new Intent(context, DownloadS3ImageService.class);
                                        intent.putExtra("filename", new File(item.getName()).getName());
                                        intent.putExtra("message_id", message != null ? message.getMessageId() : "");
                                        intent.putExtra("jid", message != null ? message.getId() : "");
                                        intent.putExtra("isGroup", false);
                                        intent.putExtra("isStory", false);
                                        intent.putExtra("isProfileImage", false);
                                        intent.putExtra("encryptFileExists", false);
                                        intent.putExtra("thumbFileExists", true);
                                        context.startService(intent);
                                    } else {
                                        progressbar_upload.setVisibility(View.GONE);
                                    }
                                } else if (!TextUtils.isEmpty(encryptedFileDTO.getThumbPath())
                                        && encryptedFileDTO.getThumbPath().equalsIgnoreCase("Downloading")) {
                                    //DownloadingStatus of thumbPath..
                                    if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath()) &&
                                            encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")) {
                                        progressbar_upload.setVisibility(View.VISIBLE);
                                        progressbar_upload.bringToFront();
                                    } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath()) &&
                                            !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")) {
                                        // The full encrypted file is preferred. The thumb file is
                                        // tried only when the full one is absent.
                                        if (new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                                            setUpEncryptImage(imageView, encryptedFileDTO.getEncryptedFilePath(),
                                                    encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""),
                                                    encryptedFileDTO.getFileType());
                                        } else if (new File(encryptedFileDTO.getThumbPath()).exists()) {
                                            setUpEncryptImage(imageView, encryptedFileDTO.getThumbPath(),
                                                    encryptedFileDTO.getThumbPath().replace(".enc", ""),
                                                    encryptedFileDTO.getFileType());
                                        }
                                    }
                                } else if (!TextUtils.isEmpty(encryptedFileDTO.getThumbPath())
                                        && encryptedFileDTO.getThumbPath().equalsIgnoreCase("Paused")) {
                                    //If paused..
                                    if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                            && encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")) {
                                        // Thumb and image both paused: both fields go back to
                                        // Downloading and the service restarts.
                                        progressbar_upload.setVisibility(View.VISIBLE);
                                        progressbar_upload.bringToFront();

                                        //Start download service
                                        DBMessage message = DBMessage.getMessagefromFileId(String.valueOf(item.getFileId()));
                                        DBFileEncrypt.updateThumbPath(message != null ? String.valueOf(message.getFileId()) : "", "Downloading");
                                        DBFileEncrypt.updateEncImagePaths(message != null ? String.valueOf(message.getFileId()) : "", "Downloading");

                                        Intent intent = new Intent(context, DownloadS3ImageService.class);
                                        intent.putExtra("filename", new File(item.getName()).getName());
                                        intent.putExtra("message_id", message != null ? message.getMessageId() : "");
                                        intent.putExtra("jid", message != null ? message.getId() : "");
                                        intent.putExtra("isGroup", false);
                                        intent.putExtra("isStory", false);
                                        intent.putExtra("isProfileImage", false);
                                        intent.putExtra("encryptFileExists", false);
                                        intent.putExtra("thumbFileExists", true);
                                        context.startService(intent);
                                    } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")) {
                                        if (new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                                            setUpEncryptImage(imageView, encryptedFileDTO.getEncryptedFilePath(),
                                                    encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""),
                                                    encryptedFileDTO.getFileType());
                                        } else if (new File(encryptedFileDTO.getThumbPath()).exists()) {
                                            setUpEncryptImage(imageView, encryptedFileDTO.getThumbPath(),
                                                    encryptedFileDTO.getThumbPath().replace(".enc", ""),
                                                    encryptedFileDTO.getFileType());
                                        }
                                    }
                                } else if (!TextUtils.isEmpty(encryptedFileDTO.getThumbPath())
                                        && encryptedFileDTO.getThumbPath().equalsIgnoreCase("Failed")) {
                                    // Thumb failed: a complete image is shown if its file exists,
                                    // and a paused image restarts both downloads.
                                    if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath()) &&
                                            !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                                            && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")) {
                                        if (new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                                            setUpEncryptImage(imageView, encryptedFileDTO.getEncryptedFilePath(),
                                                    encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""),
                                                    encryptedFileDTO.getFileType());
                                        }
                                    } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath())
                                            && encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")) {
                                        // Progress shows while both fields are reset to
                                        // Downloading and the service is started again.
                                        progressbar_upload.setVisibility(View.VISIBLE);
                                        progressbar_upload.bringToFront();

                                        DBMessage message = DBMessage.getMessagefromFileId(String.valueOf(item.getFileId()));
                                        DBFileEncrypt.updateThumbPath(message != null ? String.valueOf(message.getFileId()) : "", "Downloading");
                                        DBFileEncrypt.updateEncImagePaths(message != null ? String.valueOf(message.getFileId()) : "", "Downloading");

                                        Intent intent = new Intent(context, DownloadS3ImageService.class);
                                        intent.putExtra("filename", new File(item.getName()).getName());
                                        intent.putExtra("message_id", message != null ? message.getMessageId() : "");
                                        intent.putExtra("jid", message != null ? message.getId() : "");
                                        intent.putExtra("isGroup", false);
                                        intent.putExtra("isStory", false);
                                        intent.putExtra("isProfileImage", false);
                                        intent.putExtra("encryptFileExists", false);
                                        intent.putExtra("thumbFileExists", true);
                                        context.startService(intent);
                                    }
                                }
                            }
                        } else {
                            //Insert entry to db for future action
                            progressbar_upload.setVisibility(View.VISIBLE);
                            // Same pending record as for video, saved with type jpg, so later
                            // binds take the record branch.
                            final DBMessage message = DBMessage.getMessagefromFileId(String.valueOf(item.getFileId()));
                            DBFileEncrypt db = new DBFileEncrypt();
                            db.setFileId(String.valueOf(item.getFileId()));
                            db.setEncryptedFilePath("Downloading");
                            db.setMessageID(String.valueOf(message != null ? message.getMessageId() : ""));
                            db.setThumbPath("Downloading");
                            db.setCreatedDate(String.valueOf(message != null ? message.getDate() : ""));
                            db.setFileType("jpg");
                            db.setStory(false);
                            db.save();
                        }
                    } else if (item.getMimeType().equalsIgnoreCase("gif")) {
                        // GIF rows use only the full file path. An existing file is shown through
                        // setUpEncryptGif, and a real path with no file restarts the download.
                        // Downloading shows progress, Paused restarts, and anything else shows a
                        // loader placeholder.
                        llPlayVideo.setVisibility(View.GONE);
                        llPlayAudio.setVisibility(View.GONE);
                        if (encryptedFileDTO != null) {
                            if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath()) &&
                                    !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")
                                    && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")
                                    && !encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Failed")) {

                                if (new File(encryptedFileDTO.getEncryptedFilePath()).exists()) {
                                    setUpEncryptGif(imageView, encryptedFileDTO.getEncryptedFilePath(),
                                            encryptedFileDTO.getEncryptedFilePath().replace(".crypt", ""),
                                            encryptedFileDTO.getFileType());
                                } else {
                                    // The path is real but the file is gone, so the field is reset
                                    // to Downloading and the service is started again.
                                    progressbar_upload.setVisibility(View.VISIBLE);
                                    progressbar_upload.bringToFront();

                                    //Start download service
                                    DBMessage message = DBMessage.getMessagefromFileId(String.valueOf(item.getFileId()));
                                    DBFileEncrypt.updateEncImagePaths(message != null ? String.valueOf(message.getFileId()) : "", "Downloading");

                                    Intent intent = new Intent(context, DownloadS3ImageService.class);
                                    intent.putExtra("filename", new File(item.getName()).getName());
                                    intent.putExtra("message_id", message != null ? message.getMessageId() : "");
                                    intent.putExtra("jid", message != null ? message.getId() : "");
                                    intent.putExtra("isGroup", false);
                                    intent.putExtra("isStory", false);
                                    intent.putExtra("isProfileImage", false);
                                    intent.putExtra("encryptFileExists", false);
                                    intent.putExtra("thumbFileExists", true);
                                    context.startService(intent);
                                }
                            } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath()) &&
                                    encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Downloading")) {
                                // Already downloading: only the progress bar is shown, and the
                                // service is not started again.
                                progressbar_upload.setVisibility(View.VISIBLE);
                                progressbar_upload.bringToFront();
                            } else if (!TextUtils.isEmpty(encryptedFileDTO.getEncryptedFilePath()) &&
                                    encryptedFileDTO.getEncryptedFilePath().equalsIgnoreCase("Paused")) {
                                progressbar_upload.setVisibility(View.VISIBLE);
                                progressbar_upload.bringToFront();

                                //Start download service
                                DBMessage message = DBMessage.getMessagefromFileId(String.valueOf(item.getFileId()));
                                DBFileEncrypt.updateEncImagePaths(message != null ? String.valueOf(message.getFileId()) : "", "Downloading");

                                Intent intent = new Intent(context, DownloadS3ImageService.class);
                                intent.putExtra("filename", new File(item.getName()).getName());
                                intent.putExtra("message_id", message != null ? message.getMessageId() : "");
                                intent.putExtra("jid", message != null ? message.getId() : "");
                                intent.putExtra("isGroup", false);
                                intent.putExtra("isStory", false);
                                intent.putExtra("isProfileImage", false);
                                intent.putExtra("encryptFileExists", false);
                                intent.putExtra("thumbFileExists", true);
                                context.startService(intent);
                            } else {
                                // Reached for a Failed or empty full path. The tile shows the
                                // progress_loader drawable as a Glide placeholder.
                                progressbar_upload.setVisibility(View.GONE);
                                RavnGlide.with(imageView.getContext())
                                        .load("")
                                        .placeholder(R.drawable.progress_loader)
                                        .centerCrop()
                                        .into(imageView);
                            }
                        } else {
                            //Insert entry to db for future action
                            progressbar_upload.setVisibility(View.VISIBLE);
                            // Same pending record as the other types, saved with file type jpg.
                            final DBMessage message = DBMessage.getMessagefromFileId(String.valueOf(item.getFileId()));
                            DBFileEncrypt db = new DBFileEncrypt();
                            db.setFileId(String.valueOf(item.getFileId()));
                            db.setEncryptedFilePath("Downloading");
                            db.setMessageID(String.valueOf(message != null ? message.getMessageId() : ""));
                            db.setThumbPath("Downloading");
                            db.setCreatedDate(String.valueOf(message != null ? message.getDate() : ""));
                            db.setFileType("jpg");
                            db.setStory(false);
                            db.save();
                        }
                    }
                }
            } else {
                // With no name there is nothing to show, so any Glide load still attached to this
                // recycled view is cleared.
                RavnGlide.with(imageView.getContext())
                        .clear(imageView);
            }

            // Set on every bind and replacing the previous listener, so a recycled view always
            // acts on its current item.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Normal rows are copied into a new DBFile carrying the item's fields and id,
                    // then passed with the message found by file id. gboard rows pass a null file
                    // and look up the message by using the file id as a DBMessage row id.
                    if (!item.getMimeType().equals("gboard")) {
                        DBFile file = new DBFile();
                        file.setDateInMillis(item.getDateInMillis());
                        file.setFileSize(item.getFileSize());
                        file.setFolder(item.getFolder());
                        file.setImageData(item.getImageData());
                        file.setMimeType(item.getMimeType());
                        file.setName(item.getName());
                        file.setStatus(item.getStatus());
                        file.setStorageType(item.getStorageType());
                        file.setToken(item.getToken());
                        file.setId(item.getFileId());

                        DBMessage message = DBMessage.getMessagefromFileId(String.valueOf(file.getId()));

                        // getAdapterPosition is read at tap time, so it reflects moves since
                        // binding. It is RecyclerView.NO_POSITION (-1) while the row is being
                        // removed.
                        iHandleDeleteImage.handleImage(file, message, getAdapterPosition());
                    } else {
                        DBMessage message = DBMessage.findById(DBMessage.class, Long.valueOf(item.getFileId()));
                        iHandleDeleteImage.handleImage(null, message, getAdapterPosition());
                    }
                }
            });
        }
    }
}
