/*
 * Converts a well-known text record to JSON and back. On a tag, the payload is a status byte, then
 * an ASCII language code, then the text; in JSON, these become the text and its language code.
 * Reading decodes the text as UTF-8 or UTF-16, as the status byte says.
 */
package com.evdevik.nativenfc.model;

import android.nfc.NdefRecord;

import com.evdevik.nativenfc.Util;
import com.google.common.base.Charsets;

import org.json.JSONObject;

public class TextRecord extends UnityNDEFRecord {
	private String text;
	private String languageCode;

	public TextRecord(JSONObject data) {
		this.parseJSON(data);
	}

	public TextRecord(NdefRecord record) {
		this.parseNDEFRecord(record);
		type = Type.TEXT;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	@Override
	public void parseJSON(JSONObject data) {
		try {
			super.parseJSON(data);
			this.text = Util.tryGetString(data, "text");
			this.languageCode = Util.tryGetString(data, "language_code");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public JSONObject toJSON() {
		try {
			JSONObject data = super.toJSON();
			data.put("text", this.text);
			data.put("language_code", this.languageCode);
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public void parseNDEFRecord(NdefRecord record) {
		try {
			// The status byte: bit 7 set for UTF-16, bits 0 to 5 the length of the language code.
			byte[] payload = record.getPayload();
			// The byte is sign-extended, so 0x82 becomes -126, yet the masks still give a length
			// of 2 and a set bit 7.
			int status = payload[0];
			int languageCodeLength = status & 0x3F;
			// With status 0x02, bytes 1 and 2 hold the language code and the text runs from index
			// 3 to the end.
			this.languageCode = new String(payload, 1, languageCodeLength, Charsets.US_ASCII);
			int textStart = 1 + languageCodeLength;
			// UTF_16 decodes big-endian unless the text starts with a byte order mark.
			this.text = new String(payload, textStart, payload.length - textStart,
					(status & 0x80) == 0 ? Charsets.UTF_8 : Charsets.UTF_16);
			readSuccess = true;
		} catch (Exception ex) {
			// An empty payload, or a language length that runs past its end, throws and lands
			// here.
			readSuccess = false;
		}
	}

	/**
	 * Text read as UTF-16 therefore goes back with bit 7 clear and UTF-8 text bytes, so its
	 * payload differs from the tag's.
	 */
	@Override
	public NdefRecord toNDEFRecord() {
		// Written as UTF-8.
		return NdefRecord.createTextRecord(this.languageCode, this.text);
	}
}
