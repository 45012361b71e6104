package com.ralverio.companionutil;

import android.content.Context;

/**
 * Util class of Token. 
 */
public class CompanionUtilTokenUtil {

	private static final String TAG = CompanionUtilTokenUtil.class.getSimpleName();

	public static native String sceConvert(String base64_url);

	public static native String sceInvert(String token);

	public CompanionUtilTokenUtil(final Context context) {
		super();
	}

	/**
	 * @param base64Url Base64url token.
	 * @return Transformed token.
	 */
	public static String convert(final String base64Url) {
		final String token = sceConvert(base64Url);
		// Only the fact of conversion is logged, never the token value.
		CompanionUtilLogUtil.i(TAG + ":convert", "token converted");
		return token;
	}

	/**
	 * @param token Transformed token.
	 * @return Base64url token.
	 */
	public static String invert(final String token) {
		final String base64Url = sceInvert(token);
		CompanionUtilLogUtil.i(TAG + ":invert", "token inverted");
		return base64Url;
	}

	static {
		// Loaded when the class is initialised, before sceConvert or sceInvert can run. If the
		// library is absent, an UnsatisfiedLinkError is thrown.
		System.loadLibrary("scecompanionutil");
	}

}
