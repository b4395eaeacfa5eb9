package ru.bullyboo.encoder.methods;

/**
 * Small working replacement for the AES helper's settings (the library is not served): the cipher
 * transformations and key sizes its callers choose.
 */
public class AES {
    public enum Method {
        AES_ECB_NO_PADDING("AES/ECB/NoPadding");

        private final String transformation;

        Method(String transformation) {
            this.transformation = transformation;
        }

        public String getTransformation() {
            return transformation;
        }
    }

    public enum Key {
        SIZE_128(128);

        private final int bits;

        Key(int bits) {
            this.bits = bits;
        }

        public int getBits() {
            return bits;
        }
    }
}
