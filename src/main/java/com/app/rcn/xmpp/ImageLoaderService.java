/*
 * Loads chat, user and group thumbnails as Bitmaps. It first looks in the application's bitmap
 * cache under a key built from an id or name and a pixel size. On a miss it finds the database
 * record, decrypts the stored file, decodes it, optionally rotates or scales it, and puts the
 * result back into the cache. The public entry points pick the record lookup from a type string or
 * a group flag, then hand the record to get, getUserImage or getGroupImage. It also draws
 * initial-letter tiles for chats without a picture and centre-crops content URIs using
 * power-of-two subsampling.
 */
package com.app.rcn.xmpp;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.app.rcn.R;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.io.DownloadListener;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.DecryptFiles;
import com.app.rcn.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;

import tgio.rncryptor.RNCryptorNative;

public class ImageLoaderService implements DownloadListener
{
    /**
     * Supplies everything the loader needs: the shared bitmap cache, resources (the default
     * dimensions, colours, and the key strings passed to the decryptors), the content resolver and
     * the font assets.
     */
    private AppController    context;
    private static final int PLACEHOLDER_COLOR = 0xff0c9bab;
    private static final String PREFIX_GENERIC = "generic";
    /**
     * Holds each distinct size ever passed to key, stored once, with additions done while holding
     * the list's own monitor.
     */
    private final ArrayList<Integer> sizes     = new ArrayList<>();

    public ImageLoaderService(AppController context)
    {
        this.context   = context;
    }
    /**
     * These download callbacks do nothing; every loading path here works on files whose paths come
     * from the database records.
     */
    @Override
    public void onProgressChanged(String id, int progress) {

    }
    @Override
    public void downloadSuccess(String id) {

    }
    @Override
    public void downloadFailed(String id) {

    }
    /**
     * The default size is the _200jdp dimension truncated to an int. The id-based thumb methods
     * use the same default, so their cache keys line up with this one.
     */
    public Bitmap loadImageFromCache(String fileId, String type) {
        return loadImageFromCache(fileId,(int)context.getResources().getDimension(R.dimen._200jdp),type);
    }
    public Bitmap createThumb(String filePath) {
        return createThumb(filePath,(int)context.getResources().getDimension(R.dimen._200jdp));
    }


    /**
     * filePath is both the cache-key part and the message id passed to
     * DBFileEncrypt.findMessageById. Returns null when the cache misses and no record exists.
     */
    public Bitmap createThumb(String filePath, int size) {
        String key = key(filePath, size);
        Bitmap imageFile =  context.getBitmapCache().get(key);
        if (imageFile != null) {
            return imageFile;
        } else {
            DBFileEncrypt dbFileEncrypt = DBFileEncrypt.findMessageById(filePath);
            if (dbFileEncrypt!=null) {
                // get builds its own key from the record's message id and the same size, and
                // caches under that key.
                return get(dbFileEncrypt, size,false);
            }
        }

        return null;
    }
    /**
     * Same flow as createThumb, but the record is found with findFileById and the size is always
     * the default.
     */
    public Bitmap createThumbFromFileId(String fileId) {
        int size = (int)context.getResources().getDimension(R.dimen._200jdp);
        String key = key(fileId, size);
        Bitmap imageFile =  context.getBitmapCache().get(key);
        if (imageFile != null) {
            return imageFile;
        } else {
            DBFileEncrypt dbFileEncrypt = DBFileEncrypt.findFileById(fileId);
            if (dbFileEncrypt!=null) {
                return get(dbFileEncrypt, size,false);
            }
        }

        return null;
    }
    /**
     * The record is found by JID. getUserImage caches under the record's user id and returns a
     * size×size square.
     */
    public Bitmap createUserThumbFromFileId(String userId) {
        int size = (int)context.getResources().getDimension(R.dimen._200jdp);
        String key = key(userId, size);
        Bitmap imageFile =  context.getBitmapCache().get(key);
        if (imageFile != null) {
            return imageFile;
        } else {
            DBEncryptedProfileImage dbFileEncrypt = DBEncryptedProfileImage.findFileByJID(userId);
            if (dbFileEncrypt!=null) {
                return getUserImage(dbFileEncrypt, size,false);
            }
        }

        return null;
    }
    public Bitmap createGroupThumbFromFileId(String fileId) {
        int size = (int)context.getResources().getDimension(R.dimen._200jdp);
        String key = key(fileId, size);
        Bitmap imageFile =  context.getBitmapCache().get(key);
        if (imageFile != null) {
            return imageFile;
        } else {
            // The fileId is parsed as the record's numeric primary key, so a non-numeric id throws
            // NumberFormatException instead of returning null.
            DBFileEncrypt dbFileEncrypt = DBFileEncrypt.findById(DBFileEncrypt.class,Long.valueOf(fileId));
            if (dbFileEncrypt!=null) {
                return getGroupImage(dbFileEncrypt, size,false);
            }
        }

        return null;
    }
    /**
     * The type is matched without regard to case: "file" goes to createThumbFromFileId, "message"
     * goes to createThumb, and any other value gives null. Both delegates use the default size, so
     * the size argument only affects the first cache probe here.
     */
    public Bitmap loadImageFromCache(String fileId, int size, String type) {
        String key = key(fileId, size);
        Bitmap imageFile =  context.getBitmapCache().get(key);
        if (imageFile != null) {
            return imageFile;
        } else {
            if (type.equalsIgnoreCase("file")) {
                return createThumbFromFileId(fileId);
            } else if (type.equalsIgnoreCase("message")) {
                return createThumb(fileId);
            }
        }

        return null;
    }
    /**
     * The cache probe uses the default size, matching the key that the group and user thumb paths
     * write.
     */
    public Bitmap loadImageFromCache(String userId, boolean isGroup) {
        String key = key(userId, (int)context.getResources().getDimension(R.dimen._200jdp));
        Bitmap imageFile =  context.getBitmapCache().get(key);
        if (imageFile != null) {
            return imageFile;
        } else  {
            if (isGroup) {
                return createGroupThumbFromFileId(userId);
            } else {
                return createUserThumbFromFileId(userId);
            }
        }


    }


    /**
     * Returns a cache hit, or null when cacheOnly is set and nothing is cached. Otherwise it
     * decrypts the record's thumbPath next to itself, decodes it at full resolution (inSampleSize
     * 1), applies the EXIF rotation and caches the result. The size value only shapes the cache
     * key; the bitmap keeps the file's own dimensions.
     */
    private Bitmap get(DBFileEncrypt dbFileEncrypt, int size, boolean cacheOnly) {
        String key = key(dbFileEncrypt.getMessageID(), size);
        Bitmap bitmap = context.getBitmapCache().get(key);
        if (bitmap == null && !cacheOnly) {
            String filePath = dbFileEncrypt.getThumbPath();
            // String.split treats ".enc" as a regular expression, where the dot matches any
            // character. Example: "/files/photo.jpg.enc" becomes "/files/photo.jpg".
            File decFile = new File(filePath.split(".enc")[0]);
            try {
                RNCryptorNative.decryptFile(new File(filePath), decFile, context.getString(R.string.key));
            } catch (IOException e) {
                // If decryption fails nothing is cached, so a later call tries again.
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            Bitmap readImg = BitmapFactory.decodeFile(decFile.getAbsolutePath(), options);
            // A second decode of the bounds only reads the file's stored width and height for the
            // size checks below, without allocating pixels.
            BitmapFactory.Options optbounds = new BitmapFactory.Options();
            optbounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(decFile.getAbsolutePath(), optbounds);
            int outHeight = optbounds.outHeight;
            int outWidth = optbounds.outWidth;

            try {
                if (readImg != null) {
                    ExifInterface realImage = new ExifInterface(decFile.getAbsolutePath());
                    // Orientation values other than the four handled leave the matrix as the
                    // identity.
                    int orientation = realImage.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    Matrix matrix = new Matrix();
                    if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                        matrix.preRotate(0);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        matrix.preRotate(90);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        matrix.preRotate(180);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        matrix.preRotate(270);
                    }
                    // Produces a rotated copy. A 90 or 270 degree turn swaps width and height, for
                    // example 3000×4000 becomes 4000×3000.
                    readImg = Bitmap.createBitmap(readImg, 0, 0, readImg.getWidth(), readImg.getHeight(), matrix, true);

                    if (decFile.length() > 1024 * 1024 && outWidth > 1080 && outHeight > outWidth) {
                        final float factorW = 1 / (float) (1);
                        final float factorH = 1 / (float) (1);
                        readImg = Bitmap.createScaledBitmap(readImg, (int) ((float) readImg.getWidth() * factorW), (int) ((float) readImg.getHeight() * factorH), true);
                    } else if (decFile.length() > 1024 * 1024 && outWidth > 1920 && outHeight < outWidth) {
                        final float factorW = 1 / (float) (1);
                        final float factorH = 1 / (float) (1);
                        readImg = Bitmap.createScaledBitmap(readImg, (int) ((float) readImg.getWidth() * factorW), (int) ((float) readImg.getHeight() * factorH), true);
                    } else if (decFile.length() > 1024 * 1024 && (outWidth > 1080 || outHeight > 1920)) {
                        final float factorW = 1 / (float) (1);
                        final float factorH = 1 / (float) (1);
                        readImg = Bitmap.createScaledBitmap(readImg, (int) ((float) readImg.getWidth() * factorW), (int) ((float) readImg.getHeight() * factorH), true);

                    }
                }

            } catch (IOException e) {
                // If the EXIF read fails, the unrotated decode is still cached and returned.
                Utils.reportException(e);
            }

            // A failed decode is not cached, so the next request decrypts and decodes again.
            if (!TextUtils.isEmpty(key) && readImg != null) {
                context.getBitmapCache().put(key, readImg);
            }
            return readImg;
        } else {
            return bitmap;
        }
    }

    /**
     * Unlike get, this path stretches the image to a size×size square without keeping the aspect
     * ratio: a 400×300 picture at size 200 becomes 200×200.
     */
    public Bitmap getUserImage(DBEncryptedProfileImage dbFileEncrypt, int size, boolean cacheOnly) {
        String key = key(dbFileEncrypt.getUserID(), size);
        Bitmap bitmap = context.getBitmapCache().get(key);
        if (bitmap == null && !cacheOnly) {
            String filePath = dbFileEncrypt.getThumbPath();
            File decFile = new File(filePath.split(".enc")[0]);
            try {
                RNCryptorNative.decryptFile(new File(filePath), decFile, context.getString(R.string.key));
            } catch (IOException e) {
                return null;
            }
            Bitmap readImg = BitmapFactory.decodeFile(decFile.getAbsolutePath());

            if (readImg != null) {
                final Bitmap gi = Bitmap.createScaledBitmap(readImg, size, size, true);
                context.getBitmapCache().put(key, gi);
                return gi;
            } else {
                return null;
            }
        } else {
            return bitmap;
        }
    }
    /**
     * Decrypts next to the encrypted file and returns the plaintext file itself, without decoding
     * or caching it. Decryption errors are logged and give null.
     */
    public File getUserImageFile(String filePath,String chatId,int image_size) {
        File decFile = new File(filePath.split(".enc")[0]);
        try {
            RNCryptorNative.decryptFile(new File(filePath), decFile, context.getString(R.string.key));

            return decFile;
        } catch (IOException e) {
            Log.e("getUserImageFile", "getUserImageFile"+e.getMessage());
            return null;
        }

    }
    /**
     * Never reads the cache first: it always decrypts, decodes and overwrites the entry for chatId
     * at this size, so a newer image replaces the cached one.
     */
    public Bitmap getUserImage(String filePath, String chatId, int size) {
        String key = key( chatId, size);

            File decFile = new File(filePath.split(".enc")[0]);
            try {
                RNCryptorNative.decryptFile(new File(filePath), decFile, context.getString(R.string.key));
            } catch (IOException e) {
                return null;
            }
            Bitmap readImg = BitmapFactory.decodeFile(decFile.getAbsolutePath());

            if (readImg != null) {
                final Bitmap gi = Bitmap.createScaledBitmap(readImg, size, size, true);
                context.getBitmapCache().put(key, gi);
                return gi;
            } else {
                return null;
            }


    }

    // Paths still marked "Paused", "Failed" or "Downloading" are not usable files yet.
    public Bitmap getGroupImage(DBFileEncrypt dbFileEncrypt, int size, boolean cacheOnly) {
        // Keyed by the record's numeric id as a string, the same key that
        // createGroupThumbFromFileId probes.
        String key = key(String.valueOf(dbFileEncrypt.getId()), size);
        Bitmap bitmap = context.getBitmapCache().get(key);
        if (bitmap == null && !cacheOnly) {
            File decFile;
            // thumbPath is preferred. The encrypted file path is used only when thumbPath is empty
            // or carries one of the status markers.
            if (!TextUtils.isEmpty(dbFileEncrypt.getThumbPath()) && !dbFileEncrypt.getThumbPath().contains("Paused")
                    && !dbFileEncrypt.getThumbPath().contains("Failed") && !dbFileEncrypt.getThumbPath().contains("Downloading")) {
                String filePath = dbFileEncrypt.getThumbPath();
                // ".enc" files are decrypted with RNCryptor and the app key; ".crypt" files go
                // through DecryptFiles with the kms_cmk_id resource. Either way the output lands
                // in the decrypted cache directory, named after the file name before the
                // extension. Any other name gives no file.
                if (filePath.contains(".enc")) {
                    decFile = CacheHelper.getDecryptedDir(new File(filePath).getName().split(".enc")[0]);
                    try {
                        RNCryptorNative.decryptFile(new File(filePath), decFile, context.getString(R.string.key));
                    } catch (IOException e) {
                        // A failed decryption is only reported. Decoding then proceeds and returns
                        // null if the target file holds no readable image.
                        Utils.reportException(e);
                    }
                } else if (filePath.contains(".crypt")) {
                    decFile = CacheHelper.getDecryptedDir(new File(filePath).getName().split(".crypt")[0]);
                    String decPath = DecryptFiles.decrypt(filePath, context.getString(R.string.kms_cmk_id), decFile.getAbsolutePath());
                    // When DecryptFiles returns null, decFile stays the intended target path, and
                    // decoding that path decides the outcome.
                    if (decPath != null) {
                        decFile = new File(decPath);
                    }
                } else {
                    decFile = null;
                }
            } else if (!TextUtils.isEmpty(dbFileEncrypt.getEncryptedFilePath())
                    && !dbFileEncrypt.getEncryptedFilePath().contains("Paused")
                    && !dbFileEncrypt.getEncryptedFilePath().contains("Failed")
                    && !dbFileEncrypt.getEncryptedFilePath().contains("Downloading")) {
                String filePath = dbFileEncrypt.getEncryptedFilePath();
                if (filePath.contains(".enc")) {
                    decFile = CacheHelper.getDecryptedDir(new File(filePath).getName().split(".enc")[0]);
                    try {
                        RNCryptorNative.decryptFile(new File(filePath), decFile, context.getString(R.string.key));
                    } catch (IOException e) {
                        Utils.reportException(e);
                    }
                } else if (filePath.contains(".crypt")) {
                    decFile = CacheHelper.getDecryptedDir(new File(filePath).getName().split(".crypt")[0]);
                    String decPath = DecryptFiles.decrypt(filePath, context.getString(R.string.kms_cmk_id), decFile.getAbsolutePath());
                    if (decPath != null) {
                        decFile = new File(decPath);
                    }
                } else {
                    decFile = null;
                }
            } else {
                decFile = null;
            }
            // A null file means neither path was usable, so nothing is cached and a later call
            // tries again.
            if (decFile == null) {
                return null;
            }
            Bitmap readImg = BitmapFactory.decodeFile(decFile.getAbsolutePath());

            if (readImg != null) {
                final Bitmap gi = Bitmap.createScaledBitmap(readImg, size, size, true);
                context.getBitmapCache().put(key, gi);
                return gi;
            } else {
                return null;
            }
        } else {
            return bitmap;
        }
    }

    // Decrypts only when no decrypted copy exists yet and returns the decrypted file's path.
    public String getGroupImageForRecent(DBFileEncrypt dbFileEncrypt, int size, boolean cacheOnly) {
        // The thumb path comes first and the encrypted file path is the fallback, as in
        // getGroupImage. A usable path with neither extension leaves decFile null, so the method
        // returns null.
        boolean empty = TextUtils.isEmpty(dbFileEncrypt.getThumbPath());
        File decFile = null;
        if (!empty && !dbFileEncrypt.getThumbPath().contains("Paused") && !dbFileEncrypt.getThumbPath().contains("Failed")
                && !dbFileEncrypt.getThumbPath().contains("Downloading")) {
            String filePath = dbFileEncrypt.getThumbPath();
            if (filePath.contains(".enc")) {
                decFile = CacheHelper.getDecryptedDir(new File(filePath).getName().split(".enc")[0]);
                if (!decFile.exists()) {
                    try {
                        RNCryptorNative.decryptFile(new File(filePath), decFile, context.getString(R.string.key));
                    } catch (IOException e) {
                        Utils.reportException(e);
                    }
                }
            } else if (filePath.contains(".crypt")) {
                decFile = CacheHelper.getDecryptedDir(new File(filePath).getName().split(".crypt")[0]);
                if (!decFile.exists()) {
                    String decPath = DecryptFiles.decrypt(filePath, context.getString(R.string.kms_cmk_id), decFile.getAbsolutePath());
                    if (decPath != null) {
                        decFile = new File(decPath);
                    }
                }
            }
        } else if (!TextUtils.isEmpty(dbFileEncrypt.getEncryptedFilePath())
                && !dbFileEncrypt.getEncryptedFilePath().contains("Paused")
                && !dbFileEncrypt.getEncryptedFilePath().contains("Failed")
                && !dbFileEncrypt.getEncryptedFilePath().contains("Downloading")) {
            String filePath = dbFileEncrypt.getEncryptedFilePath();
            if (filePath.contains(".enc")) {
                decFile = CacheHelper.getDecryptedDir(new File(filePath).getName().split(".enc")[0]);
                if (!decFile.exists()) {
                    try {
                        RNCryptorNative.decryptFile(new File(filePath), decFile, context.getString(R.string.key));
                    } catch (IOException e) {
                        Utils.reportException(e);
                    }
                }
            } else if (filePath.contains(".crypt")) {
                decFile = CacheHelper.getDecryptedDir(new File(filePath).getName().split(".crypt")[0]);
                if (!decFile.exists()) {
                    String decPath = DecryptFiles.decrypt(filePath, context.getString(R.string.kms_cmk_id), decFile.getAbsolutePath());
                    if (decPath != null) {
                        decFile = new File(decPath);
                    }
                }
            }
        }
        // The returned path is the decryption target, even if a decryption attempt above threw;
        // callers that need the file must check that it exists.
        return decFile == null ? null : decFile.getAbsolutePath();
    }

    /**
     * Decodes the URI, scales it so it covers the whole w×h area, and centres it, cropping
     * whatever overflows. Example: a 400×300 source into 200×200 gives factor max(0.5, 0.667) =
     * 0.667, so it is drawn 266.7×200 at left −33.3, and about 33 px is cut from each side.
     * Returns null for a null URI, a null stream, a failed decode, or a SecurityException or
     * FileNotFoundException.
     */
    public Bitmap cropCenter(Uri bitmap, int h, int w) {
        if (bitmap == null) {
            return null;
        }
        InputStream is = null;
        try {
            BitmapFactory.Options optionsOlder = new BitmapFactory.Options();
            // The larger target side bounds the subsampling, so the decoded image is not smaller
            // than the crop needs on that side.
            final int reqSize = Math.max(h,w);
            // calcSampleSize opens and closes its own stream, so the URI is read twice: once for
            // bounds and once for pixels.
            optionsOlder.inSampleSize = calcSampleSize(bitmap, reqSize);
            final ContentResolver resolver = context.getContentResolver();
            is = resolver.openInputStream(bitmap);
            if (is == null) return null;
            final Bitmap index = BitmapFactory.decodeStream(is, null, optionsOlder);
            if (index == null) return null;
            final int sw = index.getWidth();
            final int sh = index.getHeight();
            final float factor = Math.max(w/ (float)sw,h/ (float)sh);
            final float fw = sw * factor;
            final float fh = sh * factor;
            final float left = (w - fw) / 2f;
            final float top = (h - fh) / 2f;
            final RectF rectf = new RectF(left, top, fw + left, fh + top);
            final Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);
            canvas.drawBitmap(index, null, rectf, null);
            // The decoded source is recycled once drawn; only the new output bitmap is returned.
            if (index != null) {
                if (!index.isRecycled()) {
                    index.recycle();
                }
            }
            return output;
        } catch (final SecurityException e) {
            return null;
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            close(is);
        }
    }
    /**
     * Performs a decode of the bounds only. If the resolver yields no stream, it falls back to
     * treating the URI string as a file path, then closes the stream and reports any close
     * failure.
     */
    private int calcSampleSize(Uri bitmap, int i) throws FileNotFoundException, SecurityException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream inopt = context.getContentResolver().openInputStream(bitmap);
        if (inopt == null) inopt = new FileInputStream(bitmap.toString());
        BitmapFactory.decodeStream(inopt, null, options);
        if (inopt != null) {
            try {
                inopt.close();
            } catch (IOException e) {
                Utils.reportException(e);
            }
        }
        return calcSampleSize(options,i);
    }
    /**
     * Same bounds-only measurement for a file on disk.
     */
    private static int calcSampleSize(File imageFile, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        return calcSampleSize(options,height);
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, still exceed size, so
     * each doubling keeps both decoded sides above size. Example: 4000×3000 at size 500 goes 1 to
     * 2 to 4, then stops because 1500/4 = 375 is not above 500. The result is a 1000×750 decode.
     * Images already within size get 1.
     */
    public static int calcSampleSize(BitmapFactory.Options options, int size) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > size || width > size) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while (halfHeight / inSampleSize > size && halfWidth / inSampleSize > size) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * A null argument is ignored and close failures are swallowed, so this is usable from finally
     * blocks.
     */
    public static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    public static void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }


    /**
     * Fills the rectangle with tileColor and draws the text in white Roboto Medium at 40% of the
     * tile width (a 100 px tile gets 40 px text). The text is centred horizontally by its measured
     * width and shifted down by half the height of its first character's bounds.
     */
    private boolean drawTileMuc(Canvas canvas, String chatName, int tileColor, int left, int top, int right, int bottom) {
        Paint      tilePaint  = new Paint();
        Paint      textPaint = new Paint();
        tilePaint.setColor(tileColor);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(context.getResources().getColor(R.color.white));
        textPaint.setTypeface(Typeface.createFromAsset(context.getBaseContext().getAssets(), "fonts/Roboto-Medium.ttf"));
        float scale = (float)((right - left) * 0.4);
        textPaint.setTextSize(scale);
        Rect bounds = new Rect();
        canvas.drawRect(new Rect(left, top, right, bottom), tilePaint);
        textPaint.getTextBounds(chatName, 0, 1, bounds);
        float width = textPaint.measureText(chatName);
        float x     = (right + left) / 2;
        int y       = (top + bottom) / 2;
        x        -= width / 2.0f;
        y        += bounds.height() / 2;
        canvas.drawText(chatName, x, y, textPaint);

        return true;
    }

    /**
     * Stretches the whole bitmap into the rectangle; the source aspect ratio is not kept.
     */
    private boolean drawTile(Canvas canvas, Bitmap bitmap, int left, int top, int right, int bottom) {

        canvas.drawBitmap(bitmap,null,new Rect(left, top, right, bottom),null);
        return true;
    }

    private boolean drawTileMuc(Canvas canvas, Bitmap bitmap, int left, int top, int right, int bottom) {

        canvas.drawBitmap(bitmap,null,new Rect(left, top, right, bottom),null);
        return true;
    }
    /**
     * A null name draws nothing and returns false. Otherwise the two-letter initials are drawn on
     * colorPrimary.
     */
    private boolean drawTile(Canvas canvas, String chatName,int left, int top, int right, int bottom) {
        if (chatName != null) {
            drawTile(canvas, getTwoLetter(chatName), context.getResources().getColor(R.color.colorPrimary), left, top, right, bottom);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws the background and text the same way as the text-based drawTileMuc, then strokes a
     * white circle at the _2jdp width.
     */
    private boolean drawTile(Canvas canvas, String chatName, int tileColor, int left, int top, int right, int bottom) {
        Paint      tilePaint  = new Paint();
        Paint      textPaint = new Paint();
        tilePaint.setColor(tileColor);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(context.getResources().getColor(R.color.white));
        textPaint.setTypeface(Typeface.createFromAsset(context.getBaseContext().getAssets(), "fonts/Roboto-Medium.ttf"));
        float scale = (float)((right - left) * 0.4);
        textPaint.setTextSize(scale);
        Rect bounds = new Rect();
        canvas.drawRect(new Rect(left, top, right, bottom), tilePaint);
        textPaint.getTextBounds(chatName, 0, 1, bounds);
        float width = textPaint.measureText(chatName);
        float x     = (right + left) / 2;
        int y       = (top + bottom) / 2;
        canvas.drawText(chatName, x - width / 2.0f, bounds.height() / 2 + y, textPaint);
        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.TRANSPARENT);
        canvas.drawPaint(borderPaint);
        borderPaint.setStrokeWidth(context.getResources().getDimension(R.dimen._2jdp));
        borderPaint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawCircle(x, y, x, borderPaint);

        return true;
    }
    /**
     * Returns colorPrimary from the given context, the same colour drawTile uses for letter tiles.
     */
    public  static int getColorForName(Context context) {
        return context.getResources().getColor(R.color.colorPrimary);
    }

    private static String getTwoLetter(String chatName) {
        chatName +=chatName.trim();
        if (chatName.contains(" ")) {
            return (""+Character.toUpperCase(chatName.charAt(0))+chatName.charAt(chatName.indexOf(" ")+1));
        } else {
            if (chatName.length() > 2) {
                return (""+Character.toUpperCase(chatName.charAt(0))+ chatName.charAt(1));
            } else if (chatName.length() == 1) {
                return (""+Character.toUpperCase(chatName.charAt(0))+ chatName.charAt(0));
            }
        }
        return "Xx";
    }

    /**
     * Letter tiles default to the _40jdp dimension, unlike the 200jdp default of the image
     * thumbnails.
     */
    public Bitmap get(String i) {
        return get(i, (int)context.getResources().getDimension(R.dimen._40jdp), false);
    }
    /**
     * Returns the cached tile for this name and size, or null when cacheOnly is set and nothing is
     * cached. Otherwise it draws a size×size tile and caches it.
     */
    public Bitmap get(String chatName, int size, boolean cacheOnly) {
        // The key uses the name as given, before trimming, so " Bob" and "Bob" get separate cache
        // entries with identical pictures.
        String key = key(chatName, size);
        Bitmap bitmap =  context.getBitmapCache().get(key);
        if (bitmap == null && !cacheOnly) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            if (chatName == null) {
                // Normalising null to the empty string means drawTile always draws. The empty name
                // reaches getTwoLetter, which returns "Xx".
                chatName = "";
            } else {
                chatName = chatName.trim();
            }
            drawTile(canvas, chatName,0, 0, size, size);
            context.getBitmapCache().put(key, bitmap);
        }

        return bitmap;
    }

    /**
     * Builds keys such as key("42", 200) = "generic_42_200". Every loader in this class uses the
     * same prefix, so entries differ only by the id or name string and the size.
     */
    public String key(String chatName, int size) {
        synchronized (sizes) {
            if (!sizes.contains(size)) {
                sizes.add(size);
            }
        }
        return PREFIX_GENERIC + "_" + chatName + "_" + String.valueOf(size);
    }
}
