package com.valdanex.secure_preferences;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.valdanex.localstorage.LocalStorageService;
import com.valdanex.util.DeviceUUID;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The earlier version's encrypted preferences. Every value is kept as text, encrypted with
 * AES/CBC under a key derived from the device's id and the package name; a stored value is the
 * Base64 of its IV followed by its ciphertext. Its values move into LocalStorageService once
 * READ_PHONE_STATE is granted.
 */
public class SecurePreferences {
    private static final String PREFERENCES_NAME = "secure_preferences";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final Context context;
    private final SharedPreferences preferences;
    private final SecretKeySpec key;

    public SecurePreferences(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.preferences = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.key = deriveKey(this.context);
    }

    public String getString(String key, String defaultValue) {
        String stored = preferences.getString(key, null);
        String value = stored == null ? null : decrypt(stored);
        return value == null ? defaultValue : value;
    }

    public int getInt(String key, int defaultValue) {
        String value = getString(key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public Map<String, String> getAll() {
        Map<String, String> values = new HashMap<>();
        for (String key : preferences.getAll().keySet()) {
            values.put(key, getString(key, null));
        }
        return values;
    }

    public SharedPreferences.Editor edit() {
        return new Editor(preferences.edit());
    }

    public String getUUID() {
        return DeviceUUID.getUUID(new LocalStorageService(context));
    }

    public boolean needsPermissionToMigrate() {
        return !preferences.getAll().isEmpty() &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Moves every legacy value into LocalStorageService and empties the legacy file.
     */
    public void migrate() {
        LocalStorageService storage = new LocalStorageService(context);
        for (Map.Entry<String, String> entry : getAll().entrySet()) {
            if (entry.getValue() != null) {
                storage.putString(entry.getKey(), entry.getValue());
            }
        }
        preferences.edit().clear().commit();
    }

    private class Editor implements SharedPreferences.Editor {
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            editor.putString(key, value == null ? null : encrypt(value));
            return this;
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            throw new UnsupportedOperationException("String sets are not kept");
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            return putString(key, Integer.toString(value));
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            return putString(key, Long.toString(value));
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            return putString(key, Float.toString(value));
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            return putString(key, Boolean.toString(value));
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            editor.remove(key);
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return editor.commit();
        }

        @Override
        public void apply() {
            editor.apply();
        }
    }

    private static SecretKeySpec deriveKey(Context context) {
        try {
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((deviceId + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (Exception e) {
            throw new IllegalStateException("Unable to derive the preferences key", e);
        }
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length)
                    .put(iv).put(encrypted).array(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to encrypt a preference", e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("myValdanexMobile", "Unable to decrypt a preference", e);
            return null;
        }
    }
}
