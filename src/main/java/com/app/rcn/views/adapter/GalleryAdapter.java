/*
 * Binds DBFile records to gallery cells, choosing one image source per record. A "gboard" MIME
 * type loads the name through Ion, and a name starting with "/data" loads as a Glide path.
 * Otherwise it tries in-memory unencrypted bytes, then stored image bytes, then a file URI built
 * from the folder and name. An empty name clears the cell.
 */
package com.app.rcn.views.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBFile;
import com.app.rcn.utils.FileUtils;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {
    Context context;
    private final List<DBFile> data;

    public GalleryAdapter(Context context, List<DBFile> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a cell only when there is no recycled view to reuse.
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_image, parent, false);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
        DBFile file = this.data.get(position);
        Uri fileUri = null;
        // Null and empty names both clear the drawable, so a recycled cell never keeps an earlier
        // picture.
        if (!TextUtils.isEmpty(file.getName())) {

            // getMimeType must not be null here, or the equals call throws.
            if (!file.getMimeType().equals("gboard")) {
                // A name starting with "/data" is loaded as a local path, center-cropped, with the
                // memory cache skipped.
                if (file.getName() != null && !file.getName().isEmpty() && file.getName().startsWith("/data")) {
                    RavnGlide.with(imageView.getContext()).load(file.getName())
                            .error(R.drawable.korrax_place_holder)
                            .centerCrop()
                            .skipMemoryCache(true)
                            .placeholder(R.drawable.korrax_place_holder)
                            .into(imageView);
                } else {

                    // Decrypted bytes take priority over stored image data; both are decoded to at
                    // most 720x720 and fitted to the center.
                    if(file.getUnencryptedData() != null && file.getUnencryptedData().length > 0){
                        RavnGlide.with(imageView.getContext()).load(file.getUnencryptedData())
                                .error(R.drawable.korrax_place_holder)
                                .override(720, 720)
                                .fitCenter()
                                .placeholder(R.drawable.korrax_place_holder)
                                .into(imageView);
                    }
                    else if(file.isImageDataEmpty() == false && file.getImageData().length > 0){
                        RavnGlide.with(imageView.getContext()).load(file.getImageData())
                                .error(R.drawable.korrax_place_holder)
                                .override(720, 720)
                                .fitCenter()
                                .placeholder(R.drawable.korrax_place_holder)
                                .into(imageView);
                    }

                    else{
                        // Gallery and Own files resolve to the app's external files folder; for
                        // example folder "Own" and name "a.jpg" give <external files
                        // dir>/Own/a.jpg.
                        if(file.getFolder().equals("Gallery") || file.getFolder().equals("Own")){
                            String path = file.getFolder();


                            File directory = new File(imageView.getContext().getExternalFilesDir(null), path);
                            File mypath = new File(directory, file.getName());

                            fileUri = Uri.fromFile(mypath);
                        }else{
                            fileUri = FileUtils.getFullImageUri(imageView.getContext(), file.getName());
                        }
                        // With no URI nothing is loaded, and the cell keeps its current drawable.
                        if (fileUri != null) {
                                RavnGlide.with(imageView.getContext()).load(fileUri)
                                .error(R.drawable.korrax_place_holder)
                                .override(720, 720)
                                .fitCenter()
                                .placeholder(R.drawable.korrax_place_holder)
                                .into(imageView);
                        }
                    }
                }
            } else
                Ion.with(imageView).placeholder(R.color.gray1).error(R.color.gray1).load((file.getName()));
        } else
            imageView.setImageDrawable(null);

        return convertView;
    }
}
