/*
 * Converts a hex string to bytes and pads them to a 16-byte boundary with the pad length in the
 * last byte. It then encrypts them with AES-128 in ECB mode without library padding and returns
 * the result as URL-safe Base64 wrapped in double quotes.
 */
package com.valdanex.encrypt_string;

import android.util.Base64;

import ru.bullyboo.encoder.Encoder;
import ru.bullyboo.encoder.methods.AES;

public class EncryptStringFor724Service {

    public String encryptStringFor724OpenAuth(String key, String message) {
        int messageLength = message.length();
        // The message must hold an even number of hex digits. Padding is always added and the gap
        // bytes stay zero. For example, 20 digits give 10 bytes in a 16-byte array whose last byte
        // is 6. 32 digits give 16 bytes in a 32-byte array ending in 16.
        byte[] data = new byte[messageLength / 2 + (16 - (messageLength / 2) % 16)];
        for (int i = 0; i < message.length(); i += 2) {
            data[i / 2] = (byte) ((Character.digit(message.charAt(i), 16) << 4)
                    + Character.digit(message.charAt(i + 1), 16));
        }
        data[data.length - 1] = (byte) (16 - (messageLength / 2) % 16);

        byte[] encrypted = Encoder.BuilderAES()
                .message(data)
                .method(AES.Method.AES_ECB_NO_PADDING)
                .key(key)
                .keySize(AES.Key.SIZE_128)
                .encrypt().getBytes();

        // The encoder's output is decoded as standard Base64 and encoded again with the URL-safe
        // alphabet. trim removes the trailing newline that encoding without NO_WRAP adds.
        byte[] buffer = Base64.decode(encrypted, Base64.DEFAULT);
        byte[] signature = Base64.encode(buffer, Base64.URL_SAFE);

        return "\"" + new String(signature).trim() + "\"";
    }
}
