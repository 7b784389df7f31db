package com.melvinix.proxy.utils;

import com.melvinix.proxy.vo.args.DiscoverArgs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks request signatures. With the environment variable MELVINIX_SIGNATURE_KEY set, a request
 * is valid only when its signature is the lowercase hex HMAC-SHA256, under that key, of
 * catalog + cubeUniqueName + roles + credentials (a null counts as ""). Unset or empty: all
 * requests are valid.
 */
public class RequestValidator {
	private static String signatureKey;

	public static void init() {
		signatureKey = System.getenv("MELVINIX_SIGNATURE_KEY");
		if (signatureKey != null && !signatureKey.isEmpty()) {
			LoggerLocator.getLogger().info("Request signatures are checked");
		}
	}

	public static boolean isValidRequest(DiscoverArgs args) {
		if (signatureKey == null || signatureKey.isEmpty()) {
			return true;
		}
		if (args.signature == null) {
			return false;
		}
		String data = valueOf(args.catalog) + valueOf(args.cubeUniqueName) + valueOf(args.roles) + valueOf(args.credentials);
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(signatureKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder expected = new StringBuilder();
			for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
				expected.append(String.format("%02x", b));
			}
			return MessageDigest.isEqual(expected.toString().getBytes(StandardCharsets.UTF_8),
				args.signature.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			LoggerLocator.getLogger().severe(e.getMessage());
			return false;
		}
	}

	private static String valueOf(String value) {
		return value == null ? "" : value;
	}
}
