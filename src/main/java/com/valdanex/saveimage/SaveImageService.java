package com.valdanex.saveimage;

import android.Manifest;
import android.content.Context;

import com.valdanex.util.ImageSaver;
import com.valdanex.util.PermissionUtil;

import java.util.function.BiConsumer;

/**
 * Saves a picture once the storage permission is granted, and answers (hasPermission, didSave).
 */
public class SaveImageService {
    private final Context context;
    private final PermissionUtil permissionUtil;

    public SaveImageService(Context context, PermissionUtil permissionUtil) {
        this.context = context;
        this.permissionUtil = permissionUtil;
    }

    public void saveBase64ImageData(String base64ImageData, BiConsumer<Boolean, Boolean> callback) {
        permissionUtil.executeWithPermissions(
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                granted -> {
                    if (!granted) {
                        callback.accept(false, false);
                        return;
                    }
                    callback.accept(true, new ImageSaver(context).saveBase64ImageData(base64ImageData));
                });
    }
}
