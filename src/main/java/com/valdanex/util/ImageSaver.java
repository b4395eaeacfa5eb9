package com.valdanex.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.OutputStream;

/**
 * Saves a Base64 encoded JPEG to the device's pictures.
 */
public class ImageSaver {
    private final Context context;

    public ImageSaver(Context context) {
        this.context = context;
    }

    /**
     * Returns whether the picture was saved.
     */
    public boolean saveBase64ImageData(String base64EncodedJpeg) {
        try {
            byte[] jpeg = Base64.decode(base64EncodedJpeg, Base64.DEFAULT);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                out.write(jpeg);
            }
            return true;
        } catch (Exception e) {
            Log.e("myValdanexMobile", "Unable to save the image", e);
            return false;
        }
    }
}
