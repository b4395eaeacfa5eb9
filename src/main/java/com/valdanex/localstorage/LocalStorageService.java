/*
 * Wraps a SecurePreferencesKeystore built from the given Context for string reads and writes, with
 * remove, clear and getAll on top. Each write method opens an editor, applies one change and
 * commits it before returning.
 */
package com.valdanex.localstorage;

import android.content.Context;

import com.valdanex.secure_preferences.SecurePreferencesKeystore;

import java.util.Map;

public class LocalStorageService {
    private final SecurePreferencesKeystore keystore;

    public LocalStorageService(Context context) {
        this.keystore = new SecurePreferencesKeystore(context);
    }

    public String getString(String key, String defaultValue) {
        // Get value from the secure keystore. Return default value if not found.
        String value = this.keystore.getString(key, defaultValue);
        // A null from the keystore is replaced by defaultValue, so the result is null only when
        // defaultValue is null.
        if (value != null) {
            return value;
        } else {
            return defaultValue;
        }
    }

    public void putString(String key, String value) {
        SecurePreferencesKeystore.Editor editor = this.keystore.edit();
        editor.putString(key, value);
        // commit writes the change before the method returns, so a following getString sees the
        // new value.
        editor.commit();
    }

    public void removeKey(String key) {
        SecurePreferencesKeystore.Editor editor = this.keystore.edit();
        editor.remove(key);
        editor.commit();
    }

    public void clear() {
        SecurePreferencesKeystore.Editor editor = this.keystore.edit();
        editor.clear();
        editor.commit();
    }

    public Map<String, ?> getAll() {
        return this.keystore.getAll();
    }
}
