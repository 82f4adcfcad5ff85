/*
 * Formats tag bytes as upper-case hex and reads fields from the game's JSON without throwing. Each
 * tryGet method returns a fallback when the key is missing or holds a value of another type: an
 * empty string, 0, false, or a new empty array or object.
 */
package com.evdevik.nativenfc;

import com.google.common.primitives.Bytes;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util {
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// %02X gives two upper-case digits per byte and prints a negative byte as unsigned, so
			// {0x0A, (byte) 0x80} becomes "0A80"; an empty array gives "".
			builder.append(String.format("%02X", bytes[i]));
		}
		return builder.toString();
	}

	public static String bytesToReversedHexString(byte[] bytes) {
		// Cloned because Bytes.reverse works in place and would otherwise reverse the caller's
		// array.
		byte[] reversed = bytes.clone();
		Bytes.reverse(reversed);
		return bytesToHexString(reversed);
	}

	/**
	 * The value under the key, or the given empty value when the key is missing or holds another
	 * type.
	 */
	private static <T> T tryGet(JSONObject data, String key, Class<T> type, T emptyValue) {
		Object value = data.opt(key);
		// isInstance is false for null and for JSONObject.NULL, so a missing key and an explicit
		// JSON null both give the fallback.
		return type.isInstance(value) ? type.cast(value) : emptyValue;
	}

	public static String tryGetString(JSONObject data, String key) {
		return tryGet(data, key, String.class, "");
	}

	public static int tryGetInt(JSONObject data, String key) {
		// Number accepts any numeric JSON value, and intValue truncates, so 6.9 reads as 6.
		return tryGet(data, key, Number.class, 0).intValue();
	}

	public static boolean tryGetBoolean(JSONObject data, String key) {
		return tryGet(data, key, Boolean.class, false);
	}

	public static JSONArray tryGetArray(JSONObject data, String key) {
		return tryGet(data, key, JSONArray.class, new JSONArray());
	}

	public static JSONObject tryGetObject(JSONObject data, String key) {
		return tryGet(data, key, JSONObject.class, new JSONObject());
	}
}
