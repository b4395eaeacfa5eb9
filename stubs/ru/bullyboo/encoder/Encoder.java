package ru.bullyboo.encoder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ru.bullyboo.encoder.methods.AES;

/**
 * Small working replacement for the AES helper (the library is not served): encrypts a message
 * with javax.crypto and gives the ciphertext in Base64. The key is the text's UTF-8 bytes, cut or
 * padded with zeros to the key size.
 */
public class Encoder {
    public static AESBuilder BuilderAES() {
        return new AESBuilder();
    }

    public static class AESBuilder {
        private byte[] message;
        private AES.Method method = AES.Method.AES_ECB_NO_PADDING;
        private String key;
        private AES.Key keySize = AES.Key.SIZE_128;

        public AESBuilder message(String message) {
            this.message = message.getBytes(StandardCharsets.UTF_8);
            return this;
        }

        public AESBuilder message(byte[] message) {
            this.message = message;
            return this;
        }

        public AESBuilder method(AES.Method method) {
            this.method = method;
            return this;
        }

        public AESBuilder key(String key) {
            this.key = key;
            return this;
        }

        public AESBuilder keySize(AES.Key keySize) {
            this.keySize = keySize;
            return this;
        }

        public String encrypt() {
            try {
                byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), keySize.getBits() / 8);
                Cipher cipher = Cipher.getInstance(method.getTransformation());
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
                return Base64.getEncoder().encodeToString(cipher.doFinal(message));
            } catch (Exception e) {
                throw new IllegalStateException("AES encryption failed", e);
            }
        }
    }
}
