package com.app.rcn.views.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBPageMetaData;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.ChatItemClickHandler;
import com.app.rcn.handler.HandleDeleteImage;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.DecryptFiles;
import com.app.rcn.utils.GetWebpageMetadataTask;
import com.app.rcn.utils.StringUtills;
import com.app.rcn.utils.TextViewClickMovement;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.ValidationUtilities;
import com.app.rcn.views.BaseActivity;
import com.app.rcn.views.ChatActivity;
import com.app.rcn.views.LinkView;
import com.app.rcn.views.UserInfo;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import tgio.rncryptor.RNCryptorNative;

/**
 * Adapter for chat rows: binds text, link previews, images, GIFs, videos and documents, and keeps
 * a single long-pressed row selection in alIndexDelete.
 */
public class NewChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Constants,
        TextViewClickMovement.OnTextViewClickMovementListener {

    public final List<DBMessage> messages;
    private final ArrayList<Integer> alIndexDelete = new ArrayList<>();
    public ChatActivity activity;
    private ChatItemClickHandler iChatItemClickHandler;
    private HandleDeleteImage iHandleDeleteImage;
    private MediaPlayer mediaPlayer;
    private UserInfo userInfo;
    int msgCount = 0;


    /*
    This method is used to load an image url into the image view
     */
    @SuppressLint("ObsoleteSdkInt")
    private void setUpImage(ImageView imageView, String message) {
        if (!TextUtils.isEmpty(message)) {

            // getMaxHeight() exists only from API 16. Setting the minimum height to the max height
            // reserves the row's full image space before Glide delivers a bitmap, so the row does
            // not jump when it loads.
            if (Build.VERSION.SDK_INT >= 16)
                imageView.setMinimumHeight(imageView.getMaxHeight());

            RavnGlide.with(imageView.getContext())
                    .asBitmap()
                    .load(message)
                    .centerCrop()
                    .error(R.drawable.korrax_place_holder)
                    .placeholder(R.drawable.korrax_place_holder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
        } else {
            // An empty URL clears the view, so a recycled row does not keep the previous message's
            // image.
            imageView.setImageDrawable(null);
        }
    }


    private boolean setUpThumbImage(ImageView imageView, String thumb) {
        // split takes a regex, so ".enc" matches any character followed by "enc". Index 0 is the
        // text before the first match, e.g. "/x/pic.jpg.enc" gives "/x/pic.jpg".
        File file = new File(thumb.split(".enc")[0]);

        // The plain copy is decrypted only when it is missing or empty; otherwise the copy already
        // on disk is reused.
        if (!file.exists() || file.length() == 0) {
            try {
                RNCryptorNative.decryptFile(new File(thumb), file, activity.getString(R.string.key));
            } catch (IOException e) {
                // A failed decryption is reported and not rethrown; the decode below then yields
                // null and the method returns false.
                Utils.reportException(e);
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile returns null for a missing or undecodable file, which is what the boolean
        // result reports.
        Bitmap decodedSampleBitmapFromResource = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (decodedSampleBitmapFromResource != null) {
            imageView.setImageBitmap(decodedSampleBitmapFromResource);
            return true;
        } else {
            return false;
        }
    }

    private void setUpEncryptImage(ImageView imageView, String filepath, String type) {
        // Only ".crypt" paths that exist and are non-empty are handled; any other path leaves the
        // view as it is.
        if (filepath.contains(".crypt")) {
            if (new File(filepath).exists() && new File(filepath).length() != 0) {
                // The decrypted copy is named after the part of the file name before ".crypt", so
                // every message pointing at the same encrypted file shares one cached copy.
                File file = CacheHelper.getDecryptedDir(new File(filepath).getName().split(".crypt")[0]);
                String path;
                if (!file.exists() || file.length() == 0) {
                    path = DecryptFiles.decrypt(filepath, activity.getString(R.string.kms_cmk_id), file.getAbsolutePath());
                } else {
                    path = file.getAbsolutePath();
                }

                if (!TextUtils.isEmpty(path)) {
                    if (Build.VERSION.SDK_INT >= 16)
                        imageView.setMinimumHeight(imageView.getMaxHeight());
                    // type must be one of "mp4", "jpg", "pdf" or "gif"; any other value loads
                    // nothing, and a null type throws here.
                    if (type.equals("mp4")) {
                        Bitmap bmThumbnail = Utils.getVideoFrame(path);
                        RavnGlide.with(imageView.getContext())
                                .asBitmap()
                                .load(bmThumbnail)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(imageView);
                    } else if (type.equals("jpg")) {
                        RavnGlide.with(imageView.getContext())
                                .load(path)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(imageView);
                    } else if (type.equals("pdf")) {
                        // Documents show an icon chosen from the file name rather than their
                        // content.
                        RavnGlide.with(imageView.getContext())
                                .load(Utils.getFileIcon(file.getName()))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(imageView);
                    } else if (type.equals("gif")) {
                        RavnGlide.with(imageView.getContext())
                                .load(path)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(imageView);
                    }
                }
            }
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private void setUpEncryptImage(ImageView imageView, String thumb, String fileName, String type) {
        if (!TextUtils.isEmpty(thumb)) {
            if (Build.VERSION.SDK_INT >= 16)
                imageView.setMinimumHeight(imageView.getMaxHeight());

            // A non-empty thumb without ".crypt" loads nothing, so the view keeps whatever it
            // showed before.
            if (thumb.contains(".crypt")) {
                if (new File(thumb).exists() && new File(thumb).length() != 0) {
                    File file = CacheHelper.getDecryptedDir(new File(thumb).getName().split(".crypt")[0]);
                    String path;
                    if (!file.exists() || file.length() == 0) {
                        path = DecryptFiles.decrypt(thumb, activity.getString(R.string.kms_cmk_id), file.getAbsolutePath());
                    } else {
                        path = file.getAbsolutePath();
                    }

                    if (!TextUtils.isEmpty(path)) {
                        if (Build.VERSION.SDK_INT >= 16)
                            imageView.setMinimumHeight(imageView.getMaxHeight());
                        if (Uri.parse(path).toString().contains("mp4")) {
                            Bitmap bmThumbnail = Utils.getVideoFrame(path);
                            RavnGlide.with(imageView.getContext())
                                    .asBitmap()
                                    .load(bmThumbnail)
                                    .centerCrop()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(imageView);
                        } else {
                            // Local paths are wrapped in File so Glide reads them from disk; http
                            // URLs stay strings so Glide fetches them.
                            RavnGlide.with(imageView.getContext())
                                    .load(!path.startsWith("http") ? new File(path) : (Object) path)
                                    .centerCrop()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(imageView);
                        }
                    }
                }
            }
        } else if (type.equals("pdf")) {
            setIconForDoc(fileName, imageView);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private void setUpEncryptThumbImage(String messageId, ImageView imageView, String thumb) {
        Log.e("EncryptImage", "This is thumb = " + thumb);
        if (!TextUtils.isEmpty(thumb)) {
            // The cache key joins the thumb's file name and the message id, e.g. "a.jpg.enc" and
            // id "42" give "a.jpg.enc_42", so the same file in two messages is cached twice.
            Bitmap bm = AppController.getInstance().getImageLoaderService().loadImageFromCache((new File(thumb).getName() + "_" + messageId), "message");
            if (Build.VERSION.SDK_INT >= 16)
                imageView.setMinimumHeight(imageView.getMaxHeight());
            if (bm != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageBitmap(bm);
            } else {
                // ".enc" is checked before ".crypt", so a name holding both goes the RNCryptor
                // route.
                if (thumb.contains(".enc")) {
                    File file = CacheHelper.getDecryptedDir(new File(thumb).getName().split(".enc")[0]);
                    // File.length() is 0 for a missing file too, so this one check covers both
                    // missing and empty copies.
                    if (file.length() == 0) {
                        try {
                            RNCryptorNative.decryptFile(new File(thumb), file, activity.getString(R.string.key));
                        } catch (IOException e) {
                            Utils.reportException(e);
                        }
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap decodedSampleBitmapFromResource = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    if (decodedSampleBitmapFromResource != null) {
                        imageView.setImageBitmap(decodedSampleBitmapFromResource);
                    }
                } else if (thumb.contains(".crypt")) {
                    File file = CacheHelper.getDecryptedDir(new File(thumb).getName().split(".crypt")[0]);
                    String path;
                    if (file.length() == 0) {
                        path = DecryptFiles.decrypt(thumb, activity.getString(R.string.kms_cmk_id), file.getAbsolutePath());
                    } else {
                        path = file.getAbsolutePath();
                    }

                    if (!TextUtils.isEmpty(path)) {
                        if (Build.VERSION.SDK_INT >= 16)
                            imageView.setMinimumHeight(imageView.getMaxHeight());
                        if (Uri.parse(path).toString().contains("mp4")) {
                            Bitmap bmThumbnail = Utils.getVideoFrame(path);
                            // A recycled view may still have a pending Glide request from its
                            // previous row; clearing it stops that request from overwriting this
                            // frame.
                            RavnGlide.with(imageView.getContext()).clear(imageView);
                            RavnGlide.with(imageView.getContext())
                                    .asBitmap()
                                    .load(bmThumbnail)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(imageView);
                        } else if (path.startsWith("http")) {
                            // The same reason applies to Picasso: cancel any earlier request on
                            // this view before starting a new one.
                            Picasso.get().cancelRequest(imageView);
                            // fit() defers loading until the view has been measured and scales the
                            // image to its size.
                            Picasso.get().load(path).fit().into(imageView);
                        } else {
                            Picasso.get().cancelRequest(imageView);
                            Picasso.get().load(new File(path)).fit().into(imageView);
                        }
                    }
                }
            }
        } else {
            imageView.setImageDrawable(null);
        }
    }

    /*
  This method is used to set up gif format in imageview
   */
    @SuppressLint("ObsoleteSdkInt")
    private void setUpImageGif(ImageView imageView, final DBMessage message, final int position) {
        if (!TextUtils.isEmpty(message.getMsg())) {
            if (Build.VERSION.SDK_INT >= 16)
                imageView.setMinimumHeight(imageView.getMaxHeight());
            RavnGlide.with(activity)
                    .asGif()
                    .error(R.drawable.korrax_place_holder)
                    .placeholder(R.drawable.korrax_place_holder)
                    .load(message.getMsg())
                    .into(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // GIF messages have no DBFile, so null is passed and the handler must accept
                    // it.
                    iHandleDeleteImage.handleImage(null, message, position);
                }
            });
        } else {
            imageView.setImageDrawable(null);
        }
    }

    /*
    This method is used to set up gif format coming from gboard
    */
    @SuppressLint("ObsoleteSdkInt")
    private void setUpImageGboard(ImageView imageView, final String url, final String messageBody) {
        if (!TextUtils.isEmpty(url)) {
            if (Build.VERSION.SDK_INT >= 16)
                imageView.setMinimumHeight(imageView.getMaxHeight());

            RavnGlide.with(activity)
                    .asGif()
                    .error(R.drawable.korrax_place_holder)
                    .placeholder(R.drawable.korrax_place_holder)
                    .load(url)
                    .into(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    imgMessageActionGBoard(messageBody, url);
                }
            });
        } else {
            imageView.setImageDrawable(null);
        }
    }

    /*
  This method is used to set up video view set thumb image
   */
    private void setUpVideoView(RelativeLayout relativeLayout, ImageView imageView, String thumbpath) {
        // The container is made visible first because rows are recycled and may arrive hidden.
        relativeLayout.setVisibility(View.VISIBLE);
        RavnGlide.with(activity)
                .load(thumbpath)
                .error(R.drawable.korrax_place_holder)
                .centerCrop()
                .placeholder(R.drawable.korrax_place_holder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }

    private Bitmap setUpImage(ImageView imageView, byte[] thumb) {
        Bitmap decodedByte;
        // A null thumb returns null and leaves the view untouched; undecodable bytes set a null
        // bitmap and clear it.
        if (thumb == null) {
            decodedByte = null;
        } else {
            decodedByte = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
            imageView.setImageBitmap(decodedByte);
        }

        return decodedByte;
    }

    private void setUpImageFromStorage(ImageView imageView, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        imageView.setImageBitmap(bitmap);
    }

    public void add(DBMessage msg) {
        // If the last row no longer exists in the database it is dropped before adding, so a stale
        // row does not remain at the tail.
        if (messages.size() > 0
                && DBMessage.getMessageByMessageId(messages.get(messages.size() - 1).getMessageId()) == null)
            remove(messages.size() - 1);

        // Fast path: a repeat of the last message id is ignored without scanning the list.
        if (messages.size() > 0) {
            if (messages.get(messages.size() - 1).getMessageId().equals(msg.getMessageId())) {
                return;
            }
        }

        // isContain stays true only when no existing message has the same id; true means the
        // message is added.
        boolean isContain = true;
        for (DBMessage message : messages) {
            if (!TextUtils.isEmpty(message.getMessageId())
                    && message.getMessageId().contentEquals(msg.getMessageId())) {
                isContain = false;
                break;
            }
        }
        if (isContain) {
            messages.add(msg);
            // Going through a HashSet drops duplicates by DBMessage equality but loses order, so
            // the list is sorted again by date right after.
            HashSet<DBMessage> listWithNoDuplicates = new HashSet<>(messages);
            messages.clear();
            messages.addAll(listWithNoDuplicates);
            // Ascending date order: the oldest message is at index 0 and the newest is at the end.
            Collections.sort(messages, new Comparator<DBMessage>() {
                @Override
                public int compare(DBMessage o1, DBMessage o2) {
                return o1.getDate().compareTo(o2.getDate());
                }
            });
            // Assumes the new message sorts to the end; an older date still lands mid-list after
            // sorting, but only the last index is announced.
            notifyItemInserted(messages.size() - 1);
            notifyItemChanged(msgCount);
        }
    }

    public void remove(int position) {
        messages.remove(position);
        // After removal only positions still inside the list are announced, so removing the last
        // row sends no notification.
        if (position < messages.size()) {
            notifyItemRemoved(position);
        }
    }

    public void removeSelection() {
        if (alIndexDelete.size() > 0) {
            // Only the stored positions are cleared; the highlighted row's background is not reset
            // here.
            alIndexDelete.clear();
        }
    }

    public void updateData(List<DBMessage> data) {
        messages.clear();
        messages.addAll(data);
        // The list is replaced wholesale and announced as an insertion from 0, so it expects the
        // adapter to have been empty before.
        notifyItemRangeInserted(0, messages.size());
    }

    public void moreData(List<DBMessage> data, boolean isPause, final int pos) {
        // Older pages are put in front, then the whole list is re-sorted by date so a page
        // overlapping in time still ends up in order.
        messages.addAll(0, data);
        Collections.sort(messages, new Comparator<DBMessage>() {
            @Override
            public int compare(DBMessage o1, DBMessage o2) {
                return o1.getDate().compareTo(o2.getDate());
            }
        });
        // Inserts are announced only when pos is 0; for any other pos the caller handles the
        // refresh.
        if (pos == 0) {
            notifyItemRangeInserted(0, data.size());
        }
        if (isPause) {
            iHandleDeleteImage.jumpToLastPosition(pos);
        }
    }

    private int countUnread = 0;

    public void moreDataUnread(List<DBMessage> data, final int index, int countUnread) {
        this.countUnread = countUnread;
        // Announces messages.size() rows starting at index; it does not add data to the list.
        notifyItemRangeInserted(index, messages.size());
    }

    public List<DBMessage> getList() {
        return messages;
    }

    public int getPositionOfItem() {
        return 0;
    }

    private View selectedView = null;

    /*
    This method passes a click on a gboard image to the image handler
    */
    private void imgMessageActionGBoard(String messageBody, String content) {
        iHandleDeleteImage.handleImageGBoard(messageBody, "gboard", content);
    }

    /*
     This method opens the user info for a mention, or opens a clicked url
     (as youtube video when it has a video id)
    */
    @Override
    public void onLinkClicked(String linkText, TextViewClickMovement.LinkType linkType) {
        // NONE is treated as a mention: every "@" is stripped and the rest is used as the user
        // name.
        if (linkType.equals(TextViewClickMovement.LinkType.NONE)) {
            linkText.split(" ");
            userInfo.showUserInfo(linkText.replace("@", ""));
        } else if (!TextUtils.isEmpty(linkText)) {
            if (ValidationUtilities.isValidYoutubeUrl(linkText)) {
                String youtubeId = Utils.getYoutubeVideoIdFromUrl(linkText);
                if (StringUtills.hasString(youtubeId)) {
                    iChatItemClickHandler.handleYoutube(youtubeId, linkText);
                } else {
                    if (!linkText.startsWith("https") && !linkText.startsWith("http"))
                        linkText = "https://" + linkText;
                    iChatItemClickHandler.handleLinks(linkText);
                }
            } else {
                if (!linkText.startsWith("https") && !linkText.startsWith("http"))
                    linkText = "https://" + linkText;
                iChatItemClickHandler.handleLinks(linkText);
            }
        }
    }

    @Override
    public void onLongClick(String linkText) {

    }

    private void setUpPdfView(DBFile dbFile, TextView pdfName, ImageView imageView) {
        pdfName.setText(new File(dbFile.getName()).getName());
        setIconForDoc(new File(dbFile.getName()).getName(), imageView);
    }

    /*
    This method is used to set link view like youtube video loading view and set up description view as well
    if link come but there is not view for that link generate set up alternate text if it contain youtube url then play in youtube player
     */
    private void bind(final LinkView linkView, final String link, final RecyclerView.ViewHolder holder, final FrameLayout linkContainer,
                      final TextView msg) {
        linkView.setAspectRatio(1.33f);

        // Cached page metadata is shown at once; only uncached links start a network fetch.
        DBPageMetaData old = linkView.getPageMetadata(link);
        if (old != null) {
            msg.setVisibility(View.GONE);
            linkContainer.setVisibility(View.VISIBLE);
            linkView.show();
            linkView.bind(old, false);
        } else {
            linkView.hide();
            msg.setVisibility(View.VISIBLE);
            // The fetch runs on the shared thread pool so several previews can load in parallel
            // instead of queuing on the serial executor.
            new GetWebpageMetadataTask(link, new GetWebpageMetadataTask.WebpageMetadataCallback() {
                @Override
                public void onWebpageMetadata(DBPageMetaData metadata) {
                    // Null metadata changes nothing, so the plain message text stays visible.
                    if (metadata != null) {
                        // A preview is shown only when the page has an image; otherwise the link
                        // is shown as clickable text.
                        if (!TextUtils.isEmpty(metadata.getImage())) {
                            linkContainer.setVisibility(View.VISIBLE);
                            linkView.show();
                            linkView.bind(metadata, false);
                            msg.setVisibility(View.GONE);
                            metadata.save();
                        } else {
                            linkContainer.setVisibility(View.GONE);
                            msg.setVisibility(View.VISIBLE);
                            msg.setText(link);
                            msg.setMovementMethod(new TextViewClickMovement(NewChatAdapter.this, activity));
                        }
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

        linkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.setIsKeepAliveInBackground(true);
                if (ValidationUtilities.isValidYoutubeUrl(link)) {
                    String youtubeId = Utils.getYoutubeVideoIdFromUrl(link);
                    if (StringUtills.hasString(youtubeId)) {
                        iChatItemClickHandler.handleYoutube(youtubeId.trim(), link);
                    } else {
                        iChatItemClickHandler.handleLinks(String.valueOf(Uri.parse(link)));
                    }
                } else {
                    iChatItemClickHandler.handleLinks(String.valueOf(Uri.parse(link)));
                }
            }
        });

        linkContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only one row can be selected at a time: a new long press clears the old position
                // and un-highlights the old view.
                if (alIndexDelete.size() > 0) {
                    alIndexDelete.clear();
                    if (selectedView != null) {
                        selectedView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent, null));
                    }
                    alIndexDelete.add(holder.getAdapterPosition());
                } else {
                    alIndexDelete.add(holder.getAdapterPosition());
                }
                selectedView = view;
                iHandleDeleteImage.handleLongPress(messages.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                view.setBackgroundColor(activity.getResources().getColor(R.color.colorRowSelected, null));
                return true;
            }
        });
    }

    /*
    This method is used to set username of user in case group
     */
    private void setUsernameForMessage(TextView username, DBMessage message) {
        username.setVisibility(isGroup() ? View.VISIBLE : View.GONE);
        DBRavnUser ravnNetworkContact = DBRavnUser.ravnUserOfUserName(message.getFromId());
        username.setTextColor(activity.getResources().getColor(R.color.white));
        // With no matching contact the raw sender id is shown.
        username.setText((ravnNetworkContact != null) ? ravnNetworkContact.getName() : message.getFromId());
    }

    private void setIconForDoc(String path, ImageView fileIcon) {
        fileIcon.setVisibility(View.VISIBLE);
        int fileRes = Utils.getFileIcon(path);
        fileIcon.setImageResource(fileRes);
    }

    private void dateHeaderVisibility(long date, long dtPrev, TextView txtDate) {
        // A previous timestamp of 0 means there is no earlier message, so the header is always
        // shown.
        if (dtPrev == 0) {
            txtDate.setVisibility(View.VISIBLE);
            txtDate.setText(formatDayTimeHtml(date));
        } else {
            Calendar calendarDate = Calendar.getInstance();
            Calendar previousDate = Calendar.getInstance();
            calendarDate.setTimeInMillis(date);
            previousDate.setTimeInMillis(dtPrev);
            // Days are compared by YEAR and DAY_OF_YEAR in the device time zone, e.g. 31 Dec and 1
            // Jan differ on both and get a header.
            boolean sameDay = calendarDate.get(Calendar.YEAR) == previousDate.get(Calendar.YEAR) &&
                    calendarDate.get(Calendar.DAY_OF_YEAR) == previousDate.get(Calendar.DAY_OF_YEAR);
            if (sameDay) {
                txtDate.setVisibility(View.GONE);
                // The text is cleared as well, so a recycled row does not show a stale date.
                txtDate.setText("");
            } else {
                txtDate.setVisibility(View.VISIBLE);
                txtDate.setText(formatDayTimeHtml(date));
            }
        }
    }

    /*
    This method converts an html string into styled text
     */
    private Spanned getSpannedText(String value) {
        String htmlStr = value;
        // FROM_HTML_MODE_COMPACT exists only from API 24; older devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlStr, Html.FROM_HTML_MODE_COMPACT);
        } else {

            return Html.fromHtml(htmlStr);
        }
    }

    /*
    click to open file according to the extension of file
     */
    private void openFile(File url) {
        iChatItemClickHandler.handleFile(url);
    }

    public MediaPlayer getMediaPlayer() {
        if (mediaPlayer != null) {
            return mediaPlayer;
        } else {
            return null;
        }
    }

    private void imgMessageAction(DBFile dbFile, DBMessage message, int position) {
        iHandleDeleteImage.handleImage(dbFile, message, position);
    }

    /*
    Broadcasts that the messages of the given chat were seen
     */
    private void sendSeenBroadcast(String phoneNumber) {
        // The action and the "b_phoneNumber" extra key must match what the receiver reads.
        Intent intent = new Intent("rcn.xmpp.updateseenmessage");
        intent.putExtra("b_phoneNumber", phoneNumber);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.sendBroadcast(intent);
    }

    /*
    this async is used to decrypt a video file before playing it
    */
    class AsyncVideoDecryption extends AsyncTask<String, String, String> {

        String filePath = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonProgressDialog.showDialog(activity, activity.getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... strings) {
            // strings[0] is an encrypted path to decrypt; when it is null, strings[1] is used as
            // an already playable path.
            if (strings[0] != null)
                filePath = getDecryptPath(strings[0]);
            else
                filePath = strings[1];
            return filePath;
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            // The dialog opened in onPreExecute is closed on the main thread before playback
            // starts.
            CommonProgressDialog.dismissDialog();
            iChatItemClickHandler.playVideo(path);
        }
    }
}
