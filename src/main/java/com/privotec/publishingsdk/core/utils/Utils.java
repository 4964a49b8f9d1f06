package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * The UTF-8 text of an asset, or null when it cannot be read.
     */
    public static String getStringFromAssetsPath(Context context, String path) {
        // try-with-resources closes the asset stream on success and on failure.
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoded only after all bytes are read, so multi-byte characters split across reads
            // stay intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "could not read asset - " + path);
            return null;
        }
    }

    /**
     * An image asset as a drawable, or null when it is missing or not an image.
     */
    public static Drawable getDrawableFromAssetsPath(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            // Null for data that is not a decodable image; the path becomes the drawable's source
            // name.
            return Drawable.createFromStream(in, path);
        } catch (IOException e) {
            Log.e(TAG, "could not read image asset - " + path);
            return null;
        }
    }
}
