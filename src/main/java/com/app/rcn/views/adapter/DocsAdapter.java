package com.app.rcn.views.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.dataModel.MediaData;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.DecryptFiles;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.PdfViewerActivity;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Document grid of date header rows (type 1) and document cells (type 2). Tapping a document opens
 * it in PdfViewerActivity, decrypting it first when an encrypted copy is on record.
 */
public class DocsAdapter extends RecyclerView.Adapter<MediaHolder> {
    private static final String TAG = "DocsAdapter";

    private Activity activity;
    private ArrayList<MediaData> docs;

    public DocsAdapter(Activity activity, ArrayList<MediaData> docs) {
        this.activity = activity;
        this.docs = docs;
    }

    @Override
    public MediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(activity).inflate(R.layout.view_header, parent, false);
            return new HeaderViewHolder(view);
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.media_doc, parent, false);
        return new DocViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MediaHolder holder, int position) {
        holder.bindType(docs.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        return docs.get(position).getItemType();
    }

    @Override
    public int getItemCount() {
        return docs.size();
    }

    /**
     * The readable copy of a document: the decrypted file when an encrypted one is on record,
     * otherwise the stored name resolved in the media folder.
     */
    private String getDocPath(MediaData item) {
        DBFileEncrypt encryptFile = item.getFileId() != null
                ? DBFileEncrypt.findFileById(String.valueOf(item.getFileId())) : null;
        if (encryptFile != null && !TextUtils.isEmpty(encryptFile.getEncryptedFilePath())
                && new File(encryptFile.getEncryptedFilePath()).exists()) {
            File decryptDir = CacheHelper.getDecryptedDir(new File(
                    encryptFile.getEncryptedFilePath().replace(".crypt", "")).getName());
            if (decryptDir.exists() && decryptDir.length() != 0) {
                return decryptDir.getAbsolutePath();
            }
            return DecryptFiles.decrypt(encryptFile.getEncryptedFilePath(),
                    activity.getString(R.string.kms_cmk_id), decryptDir.getAbsolutePath());
        }
        return FileUtils.getFullPath(activity, item.getName());
    }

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
            String dayAgo = Utils.getDateAgo(Long.parseLong(item.getDateInMillis()));
            String date;
            switch (dayAgo) {
                case "0":
                    date = "Today";
                    break;
                case "1":
                    date = "Yesterday";
                    break;
                default:
                    date = Utils.getMediaDate(Long.parseLong(item.getDateInMillis()));
                    break;
            }
            titleTextView.setText(MessageFormat.format("{0}", date));

            int docCount = 0;
            for (MediaData m : docs) {
                if (m.getItemType() == 2 && dayAgo.equals(m.getDateAgo())) {
                    docCount++;
                }
            }
            countTextView.setText(MessageFormat.format("{0} Files", docCount));
        }
    }

    private class DocViewHolder extends MediaHolder {
        ImageView imgDocumentIcon;
        TextView txtFilename;
        TextView txtFileSize;

        DocViewHolder(View itemView) {
            super(itemView);
            imgDocumentIcon = (ImageView) itemView.findViewById(R.id.imgDocumentIcon);
            txtFilename = (TextView) itemView.findViewById(R.id.txtFilename);
            txtFileSize = (TextView) itemView.findViewById(R.id.txtFileSize);
        }

        @Override
        public void bindType(final MediaData item) {
            String fileName = item.getName() != null ? new File(item.getName()).getName() : "";
            txtFilename.setText(fileName);
            txtFileSize.setText(item.getFileSize() != null ? item.getFileSize() : "");
            imgDocumentIcon.setImageResource(Utils.getFileIcon(fileName));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String path = getDocPath(item);
                    Log.d(TAG, "open document " + path);
                    if (TextUtils.isEmpty(path)) {
                        return;
                    }
                    Intent intent = new Intent(activity, PdfViewerActivity.class);
                    intent.putExtra("path", path);
                    intent.putExtra("name", new File(item.getName()).getName());
                    activity.startActivity(intent);
                }
            });
        }
    }
}
