/*
 * Caches downloaded images as PNG files and JSON strings as text files in the application's cache
 * directory, and reads the JSON back. JSON files are named from AppConfig.getCategoryPath for a
 * list position, so cacheJson and getCachedJson given the same position use the same file.
 * cacheUrlImage downloads and decodes an image, writes it through saveBitmap and returns its path,
 * which clearImage can later delete. Failures are logged and reported as null or as no write, not
 * thrown.
 */
package com.valneria.mobile_phone.lamembers.support.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageCache {

    /**
     * Resolved once, when the class loads, from the application singleton, so that instance must
     * exist before ImageCache is first touched.
     */
    private final static String cacheDir = AtFwebSiteApplication.getInstance().getCacheDir().getPath();

    /**
     * Returns true once compress returns without throwing. A null bitmap from a failed decode
     * throws NullPointerException here, which is caught, so the method returns false.
     */
    private boolean saveBitmap(Bitmap mBitmap, String targetPath)
    {
        Logger.logInfo("createBitmapImage execution");
        FileOutputStream fileOutputStream = null;
        boolean isSuccessCache = false;

        try {
            fileOutputStream = new FileOutputStream(targetPath);
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            isSuccessCache = true;

            Logger.logInfo("Image cache success");
        } catch(IOException | NullPointerException e) {
            Logger.logInfo("createBitmapImage:" + e.getMessage());
        } finally {
            try {
                if (null != fileOutputStream) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    Logger.logInfo("file close success");
                }
            } catch (IOException | NullPointerException e) {
                Logger.logInfo("createBitmapImage Close:" + e.getMessage());
            }
        }

        return isSuccessCache;
    }

    private void deleteFile(final File target) {

        if(null == target) {
            return;
        }

        if (target.delete()){
            Logger.logInfo("Success to clear Json");
        } else {
            Logger.logError("Failed to clear Json");
        }
    }

    public void cacheJson(String json,int positionOnRecyclerView) {
        Logger.logInfo("cacheJson execution");
        String targetCachePath = AppConfig.getCategoryPath(positionOnRecyclerView);
        // A position with no category path writes nothing.
        if(null == targetCachePath) {
            return;
        }
        // The cache directory and category path are joined with no separator inserted between
        // them.
        final String targetCacheFile = cacheDir + targetCachePath +".json";

        FileWriter fileWriter = null;
        try {
            // FileWriter replaces any earlier cache file for the same category.
            fileWriter = new FileWriter(targetCacheFile);
            fileWriter.write(json);
            Logger.logInfo("JsonData write success");
        } catch(IOException e) {
            Logger.logInfo("cacheJson Writer:" + e.getMessage());
        } finally {
            try {
                if (null != fileWriter) {
                    fileWriter.flush();
                    fileWriter.close();
                    Logger.logInfo("file close success");
                }
            } catch (IOException e) {
                Logger.logInfo("cacheJson Close:" + e.getMessage());
            }
        }
    }

    public String cacheUrlImage(int spec_categ, String imageUrl, int imageAuid) {
        Logger.logInfo("cacheUrlImage execution");
        final String targetCacheFile;
        // Categories 4 and 5 get their own prefixes and every other value shares "Article". For
        // example, category 4 with id 12 gives cacheDir + "/ArticleDiscoverNews12.png", and ids
        // repeated across other categories overwrite one file.
        if(4 == spec_categ) {
            targetCacheFile = cacheDir + "/ArticleDiscoverNews" + imageAuid + ".png";
        } else if (5 == spec_categ) {
            targetCacheFile = cacheDir + "/Article2" + imageAuid + ".png";
        } else {
            targetCacheFile = cacheDir + "/Article" + imageAuid + ".png";
        }

        Bitmap mBitmap;
        try {
            InputStream in = new URL(imageUrl).openStream();
            mBitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch(IOException e) {
            Logger.logInfo("cacheUrlImage:" + e.getMessage());
            // A malformed URL or a network failure returns null before any file is written.
            return null;
        }

        // If decodeStream could not decode the data, mBitmap is null, saveBitmap returns false and
        // the caller gets null.
        if (saveBitmap(mBitmap, targetCacheFile)) {
            return targetCacheFile;
        }
        return null;
    }

    public void clearImage(String targetCacheFile)
    {
        Logger.logInfo("clearImage execution");
        final File target = new File(targetCacheFile);
        deleteFile(target);
    }

    public String getCachedJson(int positionOnRecyclerView) {
        Logger.logInfo("getCacheJson execution");
        final String categoryPath = AppConfig.getCategoryPath(positionOnRecyclerView);
        final String cachePath = cacheDir + categoryPath + ".json";
        final File cacheFile;
        final FileReader fileReader;
        try {
            cacheFile = new File(cachePath);

            if(!cacheFile.exists()) {
                Logger.logWarn("target file not found:" + cachePath);
                // A missing file gives null, while an empty or unreadable file gives "".
                return null;
            }

           fileReader = new FileReader(cachePath);

        } catch(IOException | NullPointerException e) {
                Logger.logInfo("getCacheJson Reader:" + e.getMessage());
                return null;
        }

        char[] jsonCharArray;
        try {
            // The buffer is sized by the file's byte length. Multi-byte characters decode to fewer
            // chars, leaving trailing '\0' slots unfilled.
            jsonCharArray = new char[(int) cacheFile.length()];
            // An empty buffer never reaches -1, so an empty file is skipped
            while(jsonCharArray.length > 0 && fileReader.read(jsonCharArray) != -1);
        } catch(IOException e) {
            Logger.logInfo("getCacheJson Input:" + e.getMessage());
            // On a read error the result becomes an empty string instead of null.
            jsonCharArray = new char[0];
        }  finally {
            try {
                fileReader.close();
                Logger.logInfo("fileReader close success");
            } catch(IOException e) {
                Logger.logInfo("getCacheJson Close:" + e.getMessage());
            }
        }

        // trim drops surrounding whitespace and the unfilled '\0' chars, since trim removes every
        // char at or below a space.
        return (new String(jsonCharArray)).trim();
    }
}
