/*
 * Shows one image full screen and lets the user forward, share or delete it. onCreate picks the
 * source in priority order: the encrypted file path, which is decrypted into the cache; the DBFile
 * unencrypted bytes; the DBFile image bytes; the DBFile name used as a path; and finally the
 * message body loaded as a URL through Ion. Only the path variant of setUpImage sets the file
 * field that sharing needs, so for byte-array sources share does nothing. Deleting removes the
 * database rows, broadcasts "media_deleted" and returns the index with RESULT_OK, and onDestroy
 * clears the decrypted cache directory.
 */
package com.app.rcn.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.DecryptFiles;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class ViewImageActivity extends BaseActivity {

    @BindView(R.id.image_full)
    ImageView imageFull;
    @BindView(R.id.imageView_back)
    ImageView imageViewBack;
    @BindView(R.id.imageView_forward)
    ImageView imageViewForward;
    @BindView(R.id.imageView_share)
    ImageView imageViewShare;
    @BindView(R.id.imageView_delete)
    ImageView imageViewDelete;
    private ListActivity galleryImages;
    private List<DBFile> files;
    private DBFile fileDTO;
    private DBFileEncrypt encryptFileDTO;
    private DBMessage message;
    /**
     * Decrypted file on disk. It is set only after a successful path decryption and is the file
     * that gets shared.
     */
    private File file = null;
    private File fileToShare;
    /**
     * Position passed back to the caller after a delete; it stays -1 when no "index" extra was
     * given.
     */
    private int index = -1;
    private String messageID;
    private String fileId;

    @OnClick(R.id.imageView_back)
    public void back() {
        // Back reports RESULT_CANCELED, so the caller can tell it apart from a delete, which
        // reports RESULT_OK.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @OnClick(R.id.imageView_forward)
    public void forward() {
        // Hands the current file objects and id to SearchContentActivity under the "forward_image"
        // mode. No result is expected back.
        Intent intent = new Intent(this, SearchContentActivity.class);
        intent.putExtra("from", "forward_image");
        intent.putExtra("fileDTO", (java.io.Serializable) fileDTO);
        intent.putExtra("encryptFileDTO", (java.io.Serializable) encryptFileDTO);
        intent.putExtra("fileId", fileId);
        startActivity(intent);

    }

    @OnClick(R.id.imageView_share)
    public void share() {
        shareAction();

    }

    @OnClick(R.id.imageView_delete)
    public void delete() {
        deleteAction();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_image);

        ButterKnife.bind(this);

        Bundle extras = getIntent().getExtras();
        // Every extra is optional. Any that is absent leaves its field null, or -1 for index.
        if (extras != null) {
            if (extras.containsKey("fileDTO")) {
                fileDTO = (DBFile) getIntent().getSerializableExtra("fileDTO");
            }
            if (extras.containsKey("message")) {
                message = (DBMessage) getIntent().getSerializableExtra("message");
            }
            if (extras.containsKey("encryptFileDTO")) {
                encryptFileDTO = (DBFileEncrypt) getIntent().getSerializableExtra("encryptFileDTO");
            }
            if (extras.containsKey("fileId")) {
                fileId = getIntent().getStringExtra("fileId");
            }
            if (extras.containsKey("index")) {
                index = getIntent().getExtras().getInt("index");
            }

            if (extras.containsKey("messageID")) {
                messageID = getIntent().getExtras().getString("messageID");
            }
        }

        // An encrypted file takes priority over every other source, even when a DBFile or message
        // was also passed.
        if (encryptFileDTO != null) {
            setUpImage(imageFull, encryptFileDTO.getEncryptedFilePath());

        } else {
            if (fileDTO != null) {
                // Non-empty unencrypted bytes are preferred over the stored image bytes. If
                // neither holds data, the file name is tried as a path.
                if (fileDTO.getUnencryptedData() != null && fileDTO.getUnencryptedData().length > 0) {
                    setUpImage(imageFull, fileDTO.getUnencryptedData());

                } else {
                    if ((!fileDTO.isImageDataEmpty()) && fileDTO.getImageData().length > 0) {
                        setUpImage(imageFull, fileDTO.getImageData());
                    } else {
                        setUpImage(imageFull, fileDTO.getName());
                    }

                }

            } else {
                if (message != null) {
                    setUpImageGif(imageFull, message.getMsg());
                }
            }
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private void setUpImageGif(ImageView imageView, String Url) {
        if (!TextUtils.isEmpty(Url)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // On API 16 and later the minimum height is raised to the maximum height, so the
                // view keeps its full height while the image loads.
                imageView.setMinimumHeight(imageView.getMaxHeight());
            }

            Ion.with(imageView)
                    .placeholder(R.color.gray1)
                    .error(R.color.gray1)
                    .load(Url);


        } else {
            imageView.setImageDrawable(null);
        }


    }


    @SuppressLint("ObsoleteSdkInt")
    private void setUpImage(ImageView imageView, String path) {

        if (!TextUtils.isEmpty(path)) {
            File myFile = new File(path.replace(".crypt", ""));
            String decryptedPath = CacheHelper.getDecryptedDir(myFile.getName()).getAbsolutePath();
            String filePath = DecryptFiles.decrypt(path, getResources().getString(R.string.kms_cmk_id), decryptedPath);


            if (filePath != null) {
                file = new File(filePath);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imageView.setMinimumHeight(imageView.getMaxHeight());
                }

                // GIFs are loaded through Glide so they animate
                if (!FilenameUtils.getExtension(file.getAbsolutePath()).equalsIgnoreCase("gif")) {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));

                } else {
                    RavnGlide.with(imageView.getContext()).
                            asGif()
                            .error(R.drawable.korrax_place_holder)
                            .placeholder(R.drawable.korrax_place_holder)
                            .load(file.getAbsolutePath())
                            .into(imageView);
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.file_delete, Toast.LENGTH_SHORT).show();
            }
        } else {
            imageView.setImageDrawable(null);
        }
    }

    /**
     * decodeByteArray returns null for bytes it cannot decode, which leaves the view empty rather
     * than failing.
     */
    private void setUpImage(ImageView imageView, byte[] myContents) {
        if (myContents == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(myContents, 0, myContents.length);
        imageView.setImageBitmap(bitmap);
    }

    public void shareAction() {
        // Sharing needs the decrypted file to still exist on disk, which holds only for path-based
        // sources.
        if (file != null && file.exists()) {
            new ShareAsyncTask().execute();
        }
    }

    public void deleteAction() {

        // Nothing is deleted until the user confirms in this dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(ViewImageActivity.this)
                .create();
        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.are_you_sure));
        // Setting Dialog Message
        alertDialog.setMessage(getString(R.string.do_you_want_to_delete_image));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();

                        if (encryptFileDTO != null) {
                            // When the message carries a positive file id, the encrypted record,
                            // file and message rows are removed by that id and the message's row
                            // id. Otherwise the encrypted record supplies both the file id and the
                            // message id.
                            if (message != null && message.getFileId() > 0) {
                                DBFileEncrypt.deleteEncryptFile(String.valueOf(message.getFileId()));
                                DBFile.deleteFile(String.valueOf(message.getFileId()));
                                DBMessage.deleteMessage(String.valueOf(message.getId()));
                            } else {
                                DBFile.deleteFile(String.valueOf(encryptFileDTO.getFileId()));
                                DBMessage.deleteMessage(encryptFileDTO.getMessageID());
                                DBFileEncrypt.deleteEncryptFile(String.valueOf(encryptFileDTO.getFileId()));
                            }

                        } else {
                            // Without an encrypted file, a message of mime type "gboard" is
                            // deleted by the "messageID" extra, and the DBFile row is removed by
                            // its name.
                            if (message != null && message.getMimeType() != null && message.getMimeType().equals("gboard") && !messageID.isEmpty()) {
                                DBMessage.deleteMessage(messageID);
                            }
                            if (fileDTO != null)
                                DBFile.deleteImageByName(fileDTO.getName());
                        }


                        // Announces the deletion with the "media_deleted" action before returning
                        // the index with RESULT_OK.
                        Intent intnt = new Intent();
                        intnt.setAction("media_deleted");
                        sendBroadcast(intnt);

                        Intent data = new Intent();
                        data.putExtra("index", index);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Deletes each entry of the decrypted-file cache directory and then the directory itself,
        // so decrypted images do not outlive the screen.
        File file = new File(CacheHelper.getRavnDecrpted());

        if (file.isDirectory()) {
            String[] children = file.list();

            if (children != null && children.length > 0)
                for (int i = 0; i < children.length; i++) {
                    new File(file, children[i]).delete();
                }
        }


        // The directory is now empty so delete it
        if (file.exists())
            file.delete();

    }

    /**
     * Builds the share URI off the main thread while a progress dialog is shown, then opens the
     * system chooser.
     */
    class ShareAsyncTask extends AsyncTask<String, String, String> {

        Uri uri;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            BaseActivity.setIsKeepAliveInBackground(true);

            BaseActivity.setIsKeepAliveInBackground(true);

            CommonProgressDialog.showDialog(ViewImageActivity.this, getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... params) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(ViewImageActivity.this, getApplicationContext().getPackageName() + ".provider", file);
            } else {
                uri = Uri.fromFile(file);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The chooser opens 2000 ms after the URI is ready, and the progress dialog stays up
            // until then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonProgressDialog.dismissDialog();

                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("image/*");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image_using)));
                        }
                    });
                }
            }, 2000);


        }
    }
}
