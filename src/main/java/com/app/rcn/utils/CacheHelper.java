/*
 * Builds path strings for the app's media, thumbnail, decrypted and log folders, and creates those
 * folders on demand. The media folders (images, videos, audios, files) sit under a "ravn/folder"
 * subtree of external storage. The compressed and thumbnail folders sit directly under "ravn".
 * Decrypted output and logs live in the app-private files directory obtained through
 * AppController. The String getters only compose paths, while the File getters and
 * createCacheDirectories call mkdirs when a folder is missing. Callers that need the folder to
 * exist should use the File variants.
 */
package com.app.rcn.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CacheHelper {

    private static final String DIR_IMAGES = "images";
    private static final String DIR_PROFILES = "profileImage";
    private static final String DIR_VIDEOS = "videos";
    private static final String DIR_AUDIOS = "audios";
    private static final String DIR_FILES = "files";
    private static final String DIR_LOGS = "logs";
    private static final String DIR_DECRYPT = "decrypted";
    public static final String FILENAME_WALLPAPER = "wallpaper.jpg";
    private static final String FILENAME_CHAT_LOG = "chat_log.txt";

    /**
     * Root of the app's external-storage tree; getRavnFolder, getCompressedDir and getThumbsDir
     * all build on this same "ravn" prefix.
     */
    public static String getRavnRoot() {
        return Environment.getExternalStorageDirectory() + "/ravn";
    }

    /**
     * Points into internal app storage, not external storage like the media folders.
     */
    public static String getRavnDecrpted() {
        return AppController.getInstance().getFilesDir() + "/" + DIR_DECRYPT;
    }


    private static String getRavnFolder() {
        return Environment.getExternalStorageDirectory() + "/ravn/folder";
    }

    private static String getLogsDir() {
        return AppController.getInstance().getFilesDir() + "/" + DIR_LOGS;
    }

    /*
     * Get path to store images.
     */
    public static String getImagesDir() {
        return getRavnFolder() + "/" + DIR_IMAGES;
    }

    /*
     * Get path to store videos.
     */
    public static String getVideosDir() {
        return getRavnFolder() + "/" + DIR_VIDEOS;
    }

    /*
     * Get path to store audios.
     */
    public static String getAudiosDir() {
        return getRavnFolder() + "/" + DIR_AUDIOS;
    }

    /*
     * Get path to store files.
     */
    public static String getFilesDir() {
        return getRavnFolder() + "/" + DIR_FILES;
    }

    private static String getCompressedDir() {
        return getRavnRoot() + "/Compressed";
    }

    /*
     * Get path to store image thumbnails.
     */
    public static String getThumbsDir() {
        // The leading dot makes the folder hidden in Unix-style directory listings.
        return getRavnRoot() + "/.thumbs";
    }

    /**
     * Ensures the decrypted folder exists, then returns a File for the given name inside it,
     * created as an empty file if absent. The file created is whatever decryptedFileName says:
     * "photo.jpg" yields <filesDir>/decrypted/photo.jpg.
     */
    public static File getDecryptedDir(String decryptedFileName) {
        File decrypted = new File(getRavnDecrpted());
        if (!decrypted.exists()) {
            decrypted.mkdirs();
        }

        return createNoMediaFile(decrypted, decryptedFileName);
    }

    public static File getImageDir() {
        File imagesDir = new File(getImagesDir());
        if (!imagesDir.exists()) {
            imagesDir.mkdirs();
        }

        return imagesDir;
    }

    public static File getAudioDir() {
        File audiosDir = new File(getAudiosDir());
        if (!audiosDir.exists()) {
            audiosDir.mkdirs();
        }

        return audiosDir;
    }

    public static File getVideoDir() {
        File videosDir = new File(getVideosDir());
        if (!videosDir.exists()) {
            videosDir.mkdirs();
        }

        return videosDir;
    }

    public static File getThumbDir() {
        File thumbDir = new File(getThumbsDir());
        if (!thumbDir.exists()) {
            thumbDir.mkdirs();
        }

        return thumbDir;
    }

    public static File getFileDir() {
        File filesDir = new File(getFilesDir());
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }

        return filesDir;
    }

    /**
     * Returns the logs directory itself, not a file, creating it if missing. Both log writers
     * check isDirectory afterwards, because mkdirs may have failed.
     */
    private static File getLogsFile() {
        File logFile = new File(getLogsDir());
        if (!logFile.exists()) {
            logFile.mkdirs();
        }
        return logFile;
    }

    /**
     * Creates six folders in one pass: decrypted, images, thumbnails, videos, audios and files.
     * The logs and compressed folders are not created here.
     */
    public static void createCacheDirectories() {
        File decryptDir = new File(getRavnDecrpted());
        if (!decryptDir.exists()) {
            decryptDir.mkdirs();
        }

        File imagesDir = new File(getImagesDir());
        if (!imagesDir.exists()) {
            imagesDir.mkdirs();
        }

        File thumbsDir = new File(getThumbsDir());
        if (!thumbsDir.exists()) {
            thumbsDir.mkdirs();
        }

        File videosDir = new File(getVideosDir());
        if (!videosDir.exists()) {
            videosDir.mkdirs();
        }

        File audiosDir = new File(getAudiosDir());
        if (!audiosDir.exists()) {
            audiosDir.mkdirs();
        }

        File filesDir = new File(getFilesDir());
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }

    }

    /**
     * Creates an empty file named file inside path unless one already exists. An IOException from
     * createNewFile is swallowed, so the returned File may not exist on disk.
     */
    public static File createNoMediaFile(File path, String file) {
        File nomedia = new File(path.getAbsolutePath(), file);
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
            }
        }

        return nomedia;
    }

    /**
     * Removes the ".nomedia" marker from path if present; the result of delete is not checked.
     */
    private static void deleteNoMediaFile(File path) {
        File nomedia = new File(path.getAbsolutePath(), ".nomedia");
        if (nomedia.exists()) {
            nomedia.delete();
        }
    }


    /**
     * Writes logs to a new file named "Log-yyyyMMdd_HHmmss.txt" from the current time. FileWriter
     * opens without append, so two calls within the same second leave only the second call's text.
     * Every IOException is swallowed, including the one raised for a missing directory.
     */
    public static void writeLogFile(String logs) {
        File logFile = getLogsFile();

        try {
            // Turns a silent mkdirs failure into an IOException, which the catch below drops, so
            // the call does nothing.
            if (!logFile.isDirectory()) {
                throw new IOException(
                        "Unable to create directory for logging. Maybe the SD card is mounted?");
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date date = new Date();
            String logPath = "Log-" + dateFormat.format(date) + ".txt";

            File logFileName = new File(logFile, logPath);

            Writer writer = new BufferedWriter(new FileWriter(logFileName));
            writer.write(logs);
            writer.close();

        } catch (IOException e) {

        }


    }

    /**
     * Appends one line to chat_log.txt in the logs folder, creating the file first if needed. The
     * FileWriter is opened with append set to true, so earlier lines are kept.
     */
    public static void appendChatLog(String logMsg) {
        File logFile = getLogsFile();

        try {
            if (!logFile.isDirectory()) {
                throw new IOException(
                        "Unable to create directory for logging. Maybe the SD card is mounted?");
            }

            File logFileName = new File(logFile, FILENAME_CHAT_LOG);

            if (!logFileName.exists()) {
                logFileName.createNewFile();
            }

            Writer writer = new BufferedWriter(new FileWriter(logFileName, true));
            //writes the string to file
            writer.append(logMsg);
            writer.append("\n");//adds a line
            //flushes and closes the writer
            writer.close();

        } catch (IOException e) {

        }
    }


}
