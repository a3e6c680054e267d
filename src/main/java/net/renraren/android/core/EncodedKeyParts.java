package net.renraren.android.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reconstructs key parts at runtime with XOR decoding rather than storing them as literal strings.
 */
public final class EncodedKeyParts {
    
    // Constructor prevents instantiation - this is a utility class
    private EncodedKeyParts() {}
    
    // XOR keys for the three parts
    public static final byte[] encodedPartA = new byte[]{};
    
    public static final byte[] encodedPartB = new byte[]{};
    
    public static final byte[] encodedPartC = new byte[]{};
    
    /**
     * Base64-decodes the input and XORs it with the key.
     * Returns an empty string if decoding fails.
     */
    private static String decodeXor(String encoded, byte[] key) {
        try {
            byte[] data = android.util.Base64.decode(encoded, android.util.Base64.NO_WRAP);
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
     * Reassembles and returns the combined public key.
     *
     * @return Combined key, or empty string if decoding failed
     */
    public static String getCombinedKey() {
        String keyPart1 = decodeXor("", encodedPartA);
        String keyPart2 = decodeXor("", encodedPartB);
        String keyPart3 = decodeXor("", encodedPartC);
        
        return keyPart1 + keyPart2 + keyPart3;
    }
    
    /**
     * Gets just the first part.
     *
     * @return The decoded first part
     */
    public static String decodePartA() {
        return decodeXor("", encodedPartA);
    }
}
