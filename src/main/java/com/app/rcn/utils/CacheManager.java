/*
 * Stores and reads byte arrays as files named by key in the context's cache directory, keeping
 * that directory near a 10 MB budget. Before each write, cacheData sums the sizes of the plain
 * files present. If the new data would push the total past the limit, it deletes files until at
 * least the excess is freed. Two further helpers empty a directory, either entirely or only of
 * entries whose names contain "jpg".
 */
package com.app.rcn.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Helps manage the cache system
 * and never exceed 10MB
 */
public class CacheManager {
    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes.
     */
    private static final long MAX_SIZE = 1024 * 1024 * 10;
    private CacheManager(){}
    public static void cacheData(Context context,byte[] data,String key) throws IOException{
        // in cache we may never allow more than 10 MB
        File cachedir = context.getCacheDir();
        long dirSize = getDirSize(cachedir);
        long totalSize = dirSize+data.length;
        // Example: 9 MB already cached plus a 2 MB array gives 11 MB, so removeBytes is asked to
        // free 1 MB before the write.
        if(totalSize > MAX_SIZE)
        {
            // we must remove some bytes
            removeBytes(cachedir,totalSize-MAX_SIZE);
        }
        // An existing entry with the same key is overwritten.
        File newFile = new File(cachedir,key);
        FileOutputStream fos = new FileOutputStream(newFile);
        try{
            fos.write(data);

        }
        finally {
            fos.flush();
            fos.close();
        }
    }

    public static byte[] retrieveData(Context context,String key) throws IOException{
        File cachedir = context.getCacheDir();
        File dataF = new File(cachedir,key);
        // A key never cached yields null rather than an exception.
        if(!dataF.exists())
        {
            return null;
        }
        byte[] data = new byte[(int) dataF.length()];
        FileInputStream fis = new FileInputStream(dataF);
        try {
            fis.read(data);
        }
        finally {
            fis.close();
        }
        return data;
    }

    /**
     * Deletes files in listFiles order, which has no defined ordering, adding each file's length
     * to a running total until it reaches bytes. Each length is read before deletion, since a
     * deleted file reports 0.
     */
    private static void removeBytes(File dir,long bytes)
    {
        File[] files = dir.listFiles();
        long deltaBytesRemoved = 0;
        for (File file : files) {
            long fileBytes = file.length();
            file.delete();
            deltaBytesRemoved += fileBytes;
            if(deltaBytesRemoved >= bytes)
            {
                break;
            }
        }
    }

    public static void removeImageFilesFromDirectory(File directory)
    {

        File files[] = directory.listFiles();
        for(File inFile: files){

            // Matches "jpg" anywhere in the name, so "a.jpg" and "jpg_notes.txt" both match.
            // "A.JPG" does not, because contains is case-sensitive.
            if(inFile.getName().contains("jpg")){
                inFile.delete();
            }
        }

    }

    public static void removeFilesFromDirectory(File directory)
    {
        File files[] = directory.listFiles();
        for(File inFile: files){
            inFile.delete();
        }
    }

    /**
     * get size of dir bytes
     */
    private static long getDirSize(File dir)
    {
        long size = 0;
        File[] files = dir.listFiles();
        // Only plain files count; the contents of subdirectories are not included.
        for (File file : files) {
            if(file.isFile()){
                size += file.length();
            }
        }
        return size;
    }
}
