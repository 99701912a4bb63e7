/*
 * Shows albums as a grid of circular avatars with titles, each cell sized from the screen width:
 * three per row in portrait, four in landscape. Each title is resolved from the album name through
 * user and group lookups, falling back to the raw name. Albums named "Own" or "Gallery" load the
 * user's own profile image through Glide. Other albums decode a downloaded friend image directly
 * and then pass the view to ImageUtils.setProfileImage. Taps are reported to an optional
 * OnImageClickListener with the adapter position.
 */
package com.app.rcn.views.gallery.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBAlbum;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.DownloadService;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.views.customview.CustomBoldTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

public class FolderGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private final List<DBAlbum> albums;
  private Context context;

  /**
   * Optional; while it is null, taps on a cell are ignored.
   */
  private OnImageClickListener mOnImageClickListener;

  public static class ViewHolder extends RecyclerView.ViewHolder {
    private final CustomBoldTextView mTitle;
    private final LinearLayout mRelativeLayout;
    private final CircleImageView imgBackground;

    public ViewHolder(View container) {
      super(container);
      mTitle = container.findViewById(R.id.tvTitle);
      mRelativeLayout = container.findViewById(R.id.llFolder);
      imgBackground = container.findViewById(R.id.imgBackground);
    }
  }

  public interface OnImageClickListener {

    void onImageClick(int position);
  }

  public FolderGalleryAdapter(Context context, List<DBAlbum> items) {
    albums = items;
    this.context = context;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.testgallery, parent, false);
    // Sizing is applied once when the view is created, so every recycled cell keeps the same
    // dimensions.
    view.setLayoutParams(getGridItemLayoutParams(view));
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, int position) {
    final ViewHolder holder = (ViewHolder) baseHolder;
    final DBAlbum album = albums.get(position);
    setUpGalleryGrid(holder, album);
    holder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is read at click time rather than captured at bind, because rows may have
        // moved since then; NO_POSITION appears while a layout update is pending.
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && mOnImageClickListener != null) {
          mOnImageClickListener.onImageClick(position);
        }
      }
    });
  }

  @Override
  public int getItemCount() {
    return albums != null ? albums.size() : 0;
  }

  public void setOnImageClickListener(OnImageClickListener listener) {
    mOnImageClickListener = listener;
  }

  private ViewGroup.LayoutParams getGridItemLayoutParams(View view) {
    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    // For a 1080 px wide portrait screen this gives cells 360 wide, and 410 tall after the padding
    // below.
    int rowCount = Utils.isInLandscapeMode(view.getContext()) ? 4 : 3;
    layoutParams.width = Utils.getScreenWidth(view.getContext()) / rowCount;
    // Make images' height a bit more than the width to allow space for their titles
    int cellPadding = 50;
    layoutParams.height = layoutParams.width + cellPadding;
    return layoutParams;
  }

  private void setUpGalleryGrid(ViewHolder holder, DBAlbum album) {
    // Title lookup order: "me" becomes "Own", then a matching user's display name, then the first
    // matching group's name, then the album name itself.
    if (album.getName().equals("me")) {
      holder.mTitle.setText("Own");
    } else {
      DBRavnUser ravnUser = DBRavnUser.ravnUserOfUserName(album.getName());
      if (ravnUser != null) {
        holder.mTitle.setText(ravnUser.getName());
      } else {
        List<DBGroupInfo> groupInfo = DBGroupInfo.getGroupInfo(album.getName());
        if (groupInfo.size() > 0) {
          holder.mTitle.setText(groupInfo.get(0).getName());
        } else {
          holder.mTitle.setText(album.getName());
        }
      }
    }
    // Only albums literally named "Own" or "Gallery" use the device user's own profile image URI.
    if (album.getName().equals("Own") || album.getName().equals("Gallery")) {
      RavnGlide.with(holder.imgBackground.getContext())
          .load(FileUtils.getProfileImageFullUri(holder.imgBackground.getContext()))
          .centerCrop()
          .error(R.drawable.korrax_place_holder)
          .placeholder(R.drawable.korrax_place_holder)
          .into(holder.imgBackground);
    } else {
      String profileImagePath = DownloadService.getFriendProfileImagePath(context, album.getName());

      // An empty path means no image was found for that name, so the direct decode is skipped.
      if (profileImagePath.length() > 0) {
        File imgFile = new File(profileImagePath);
        if (imgFile.exists()) {
          // Read only the image bounds first, then decode a subsampled bitmap
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
          int actualWidth = options.outWidth;
          options.inJustDecodeBounds = false;
          options.inScaled = true;
          // Decoding reads every fourth pixel on each axis; for a width of 1000, inDensity is 1000
          // and inTargetDensity is (1000 / 4) * 4 = 1000, so no further density scaling is
          // applied.
          options.inSampleSize = 4;
          options.inDensity = actualWidth;
          options.inTargetDensity = (actualWidth / 4) * options.inSampleSize;
          Bitmap bitmap1 = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

          holder.imgBackground.setImageBitmap(bitmap1);
        }
      }

      // If no stored user exists, one is built from the album name in both arguments, so
      // setProfileImage always receives a non-null user; it runs after any direct decode, on the
      // same view.
      DBRavnUser ravnUser = DBRavnUser.ravnUserOfUserName(album.getName());
      if (ravnUser == null) {
        ravnUser = new DBRavnUser(album.getName(), album.getName());
      }

      ImageUtils.setProfileImage(context, holder.imgBackground, ravnUser);
    }
  }
}
