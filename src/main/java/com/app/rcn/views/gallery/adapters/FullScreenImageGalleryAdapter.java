package com.app.rcn.views.gallery.adapters;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBFile;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.views.gallery.enums.PaletteColorType;
import com.app.rcn.views.gallery.view.TouchImageView;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.List;

/**
 * One zoomable page per file. Pictures are found the same way as in the gallery strip: a "/data"
 * path, the record's bytes, or a file in the media folders.
 */
public class FullScreenImageGalleryAdapter extends PagerAdapter {

    private final List<DBFile> files;
    /**
     * The palette swatch the gallery screens are configured with (Constants.PALETTE_COLOR_TYPE).
     */
    private final PaletteColorType paletteColorType;

    public FullScreenImageGalleryAdapter(List<DBFile> files, PaletteColorType paletteColorType) {
        this.files = files;
        this.paletteColorType = paletteColorType;
    }

    @Override
    public int getCount() {
        return files == null ? 0 : files.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        TouchImageView imageView = new TouchImageView(container.getContext());
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadImage(imageView, files.get(position));
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Pages are rebuilt on notifyDataSetChanged, so a deleted file's page does not linger.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    private void loadImage(TouchImageView imageView, DBFile file) {
        if (TextUtils.isEmpty(file.getName())) {
            imageView.setImageDrawable(null);
            return;
        }
        if ("gboard".equals(file.getMimeType())) {
            Ion.with(imageView).placeholder(R.color.gray1).error(R.color.gray1).load(file.getName());
            return;
        }
        if (file.getName().startsWith("/data")) {
            RavnGlide.with(imageView.getContext())
                    .load(file.getName())
                    .error(R.drawable.korrax_place_holder)
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.korrax_place_holder)
                    .into(imageView);
        } else if (file.getUnencryptedData() != null && file.getUnencryptedData().length > 0) {
            RavnGlide.with(imageView.getContext())
                    .load(file.getUnencryptedData())
                    .error(R.drawable.korrax_place_holder)
                    .override(720, 720)
                    .fitCenter()
                    .placeholder(R.drawable.korrax_place_holder)
                    .into(imageView);
        } else if (!file.isImageDataEmpty() && file.getImageData().length > 0) {
            RavnGlide.with(imageView.getContext())
                    .load(file.getImageData())
                    .error(R.drawable.korrax_place_holder)
                    .override(720, 720)
                    .fitCenter()
                    .placeholder(R.drawable.korrax_place_holder)
                    .into(imageView);
        } else {
            Uri uri;
            if ("Gallery".equals(file.getFolder()) || "Own".equals(file.getFolder())) {
                File directory = new File(imageView.getContext().getExternalFilesDir(null), file.getFolder());
                uri = Uri.fromFile(new File(directory, file.getName()));
            } else {
                uri = FileUtils.getFullImageUri(imageView.getContext(), file.getName());
            }
            if (uri != null) {
                RavnGlide.with(imageView.getContext())
                        .load(uri)
                        .error(R.drawable.korrax_place_holder)
                        .override(720, 720)
                        .fitCenter()
                        .placeholder(R.drawable.korrax_place_holder)
                        .into(imageView);
            }
        }
    }
}
