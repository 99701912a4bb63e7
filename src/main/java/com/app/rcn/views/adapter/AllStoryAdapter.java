/*
 * Supplies one full-size image row per story message by resolving the message's DBFile and picking
 * a source. A "gboard" file is a remote image loaded with Ion, an encrypted copy is decrypted into
 * a cache folder first, and otherwise a local path, stored bytes or a folder file is loaded with
 * Glide.
 */
package com.app.rcn.views.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.DecryptFiles;
import com.app.rcn.utils.FileUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;

public class AllStoryAdapter extends BaseAdapter {

	ArrayList<DBMessage> message;
	Context mContext;

	public AllStoryAdapter(Context mContext, ArrayList<DBMessage> message) {
		this.mContext = mContext;
		// Keeps the caller's list reference, so getCount and getView read it directly.
		this.message = message;
	}

	@Override
	public int getCount() {
		return message.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.full_story_image, parent, false);

		ImageView image = convertView.findViewById(R.id.imageView_story);
		// The file is found through the message's file id. A missing record or empty name clears
		// the image so a recycled row shows nothing stale.
		DBFile dbFile = DBFile.findById(DBFile.class, message.get(position).getFileId());
		if (dbFile == null || TextUtils.isEmpty(dbFile.getName()))
			image.setImageDrawable(null);
		else if (dbFile.getMimeType().equals("gboard"))
			Ion.with(image)
					.placeholder(R.color.gray1)
					.error(R.color.gray1)
					.load(dbFile.getName());
		else {

			// An encrypted-copy record, looked up by the file id as a string, takes precedence
			// over every plain source below.
			DBFileEncrypt dbFileEncrypt = DBFileEncrypt.findFileById(String.valueOf(dbFile.getId()));

			if (null != dbFileEncrypt) {
				setUpEncryptImage(image, dbFileEncrypt.getEncryptedFilePath());
			} else {
				Uri fileUri = null;

				// Sources are tried in order: a name starting with "/data" as a file path, then
				// unencrypted bytes, then image bytes. After that come the "Gallery" or "Own"
				// folder under the app's external files dir, and finally a URI from FileUtils. For
				// example, folder "Own" with name "a.jpg" resolves to <external files>/Own/a.jpg.
				if (dbFile.getName() != null && !dbFile.getName().isEmpty() && dbFile.getName().startsWith("/data")) {

					RavnGlide.with(image.getContext()).load(dbFile.getName())
							.error(R.drawable.korrax_place_holder)
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.placeholder(R.drawable.korrax_place_holder).into(image);

				} else if (dbFile.getUnencryptedData() != null && dbFile.getUnencryptedData().length > 0)
					RavnGlide.with(image.getContext()).load(dbFile.getUnencryptedData())
							.error(R.drawable.korrax_place_holder).placeholder(R.drawable.korrax_place_holder).into(image);

				else if (!dbFile.isImageDataEmpty() && dbFile.getImageData().length > 0)
					RavnGlide.with(image.getContext()).load(dbFile.getImageData())
							.error(R.drawable.korrax_place_holder).placeholder(R.drawable.korrax_place_holder).into(image);

				else if (dbFile.getFolder().equals("Gallery") || dbFile.getFolder().equals("Own")) {

					String destinationPath = dbFile.getFolder();

					File destinationFolder = new File(image.getContext().getExternalFilesDir(null), destinationPath);
					File file = new File(destinationFolder, dbFile.getName());

					fileUri = Uri.fromFile(file);

				} else
					fileUri = FileUtils.getFullImageUri(image.getContext(), dbFile.getName());

				// Only the last two branches set fileUri; the earlier ones have already started
				// their own load.
				if (fileUri != null) {
					RavnGlide.with(image.getContext()).load(fileUri)
							.error(R.drawable.korrax_place_holder)
							.placeholder(R.drawable.korrax_place_holder)
							.into(image);
				}

			}
		}




		return convertView;
	}

	@SuppressLint("ObsoleteSdkInt")
	private void setUpEncryptImage(ImageView view, String encryptedFilePath){

		if(!TextUtils.isEmpty(encryptedFilePath)) {

			// Stripping ".crypt" gives the plain file name, e.g. "…/s1.jpg.crypt" → "s1.jpg",
			// which picks the decrypted cache folder. Decryption runs here inside getView before
			// the load starts, using the key id from string resources.
			String fileName = new File(encryptedFilePath.replace(".crypt", "")).getName();
			String decryptedFolder = CacheHelper.getDecryptedDir(fileName).getAbsolutePath();
			String key_id = mContext.getResources().getString(R.string.kms_cmk_id);

			String localPath 	= DecryptFiles.decrypt(encryptedFilePath, key_id, decryptedFolder);

			// getMaxHeight exists only from API 16, hence the version check before copying it into
			// the minimum height.
			if (Build.VERSION.SDK_INT >= 16)
				view.setMinimumHeight(view.getMaxHeight());

			RavnGlide.with(view.getContext())
					.asBitmap()
					.load(localPath)
					.error(R.drawable.korrax_place_holder)
					.placeholder(R.drawable.korrax_place_holder)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(view);
		} else view.setImageDrawable(null);
	}
}
