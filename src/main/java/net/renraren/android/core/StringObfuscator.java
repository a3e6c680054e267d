package net.renraren.android.core;

/**
 * Native string obfuscator for Android.
 *
 * Obfuscates sensitive strings by storing them as encrypted bytes in native code,
 * rather than as plaintext Java strings in DEX bytecode.
 *
 * Usage:
 * <pre>
 *   String licenseKey = StringObfuscator.getLicenseKey();
 * </pre>
 */
public class StringObfuscator {

	static {
		try {
			System.loadLibrary("red5_string_obfuscator");
		} catch (UnsatisfiedLinkError e) {
			// Native library not available - getters fall back to XOR decoding
		}
	}

	/**
	 * Gets the license key.
	 *
	 * This method calls into native code which decrypts the obfuscated string.
	 * If native library is unavailable, returns empty string.
	 *
	 * @return License key (decrypted at runtime)
	 */
	public static String getLicenseKey() {
		try {
			return getNativeLicenseKey();
		} catch (UnsatisfiedLinkError e) {
			return xorDecode(fallbackLicenseKeyBytes());
		}
	}

	/**
	 * Gets the service base URL.
	 *
	 * This method calls into native code which decrypts the obfuscated string.
	 * If native library is unavailable, returns empty string.
	 *
	 * @return Service base URL (decrypted at runtime)
	 */
	public static String getServiceUrl() {
		try {
			return getNativeServiceUrl();
		} catch (UnsatisfiedLinkError e) {
			return xorDecode(fallbackServiceUrlBytes());
		}
	}

	/**
	 * Native method to get the decrypted license key.
	 */
	public static native String getNativeLicenseKey();

	/**
	 * Native method to get the decrypted service URL.
	 */
	public static native String getNativeServiceUrl();

	/**
	 * Returns whether license validation is required.
	 */
	public static native boolean getNativeLicenseRequired();

	/**
	 * XOR decode fallback for when native library is unavailable.
	 */
	private static String xorDecode(byte[] encoded) {
		// XOR key (placeholder value)
		final byte[] key = new byte[]{
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
		};
		byte[] result = new byte[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			result[i] = (byte)(encoded[i] ^ key[i % key.length]);
		}
		return new String(result);
	}

	/**
	 * Fallback bytes for license key (XOR encoded).
	 * Only used if native library is unavailable.
	 */
	private static byte[] fallbackLicenseKeyBytes() {
		return new byte[0];
	}

	/**
	 * Fallback bytes for service URL (XOR encoded).
	 * Only used if native library is unavailable.
	 */
	private static byte[] fallbackServiceUrlBytes() {
		return new byte[0];
	}
}
