package net.renraren.android.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Configuration values read at runtime, with XOR/Base64 helpers.
 */
public class LicenseConfig {
    // URL Construction Constants
    public static class UrlConstants {
        public static final String scheme;
        public static final String subdomainPrefix;
        public static final String host;

        static {
            byte[] b0 = new byte[]{
                (byte)('h'), (byte)('t'), (byte)('t'), (byte)('p'), (byte)('s'), (byte)(':'), (byte)('/'), (byte)('/')  // https://
            };
            byte[] b1 = new byte[]{
                (byte)('l'), (byte)('i'), (byte)('c'), (byte)('e'), (byte)('n'), (byte)('s'), (byte)('e'), (byte)('-')  // license-
            };
            byte[] b2 = new byte[]{
                (byte)('s'), (byte)('e'), (byte)('r'), (byte)('v'), (byte)('i'), (byte)('c'), (byte)('e'), (byte)('.'),  // service.
                (byte)('e'), (byte)('x'), (byte)('a'), (byte)('m'), (byte)('p'), (byte)('l'), (byte)('e')                // example
            };
            scheme = new String(b0, java.nio.charset.StandardCharsets.UTF_8);
            subdomainPrefix = new String(b1, java.nio.charset.StandardCharsets.UTF_8);
            host = new String(b2, java.nio.charset.StandardCharsets.UTF_8);
        }

        private UrlConstants() {}
    }

    public static final byte[] encodedBytePart1 = new byte[]{};
    public static final byte[] encodedBytePart2 = new byte[]{};
    public static final byte[] encodedBytePart3 = new byte[]{};
    
    /**
     * Base64-decodes the input and XORs it with the key.
     * Returns an empty string if decoding fails.
     */
    private static String decryptXor(String encoded, byte[] key) {
        try {
            byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
            byte[] result = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                result[i] = (byte) (data[i] ^ key[i % key.length]);
            }
            return new String(result, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Simple XOR encoder: XORs the UTF-8 bytes with the key and Base64-encodes the result.
     */
    public static String encodeXor(String plaintext, byte[] xorKey) {
        byte[] data = plaintext.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ xorKey[i % xorKey.length]);
        }
        return android.util.Base64.encodeToString(result, android.util.Base64.NO_WRAP);
    }

    /**
     * Reads LICENSE_PUB from BuildConfig via reflection.
     *
     * @return the license key, or empty string if it cannot be read
     */
    public static String getLicenseKey() {
        try {
            java.lang.reflect.Field licenseField = build.BuildConfig.class.getField("LICENSE_PUB");
            return (String) licenseField.get(null);
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Reads SERVICE_BASE_URL from BuildConfig via reflection.
     *
     * @return the service URL, or empty string if it cannot be read
     */
    public static String getServiceUrl() {
        try {
            java.lang.reflect.Field serviceUrlField = build.BuildConfig.class.getField("SERVICE_BASE_URL");
            return (String) serviceUrlField.get(null);
        } catch (Exception e) {
            return "";
        }
    }
}
