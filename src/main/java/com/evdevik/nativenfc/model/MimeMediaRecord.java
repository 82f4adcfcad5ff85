/*
 * Converts a MIME-media record between its NDEF form and JSON. In NDEF form the type field holds
 * the MIME type text and the payload holds raw bytes; in JSON the payload is a Base64 string. A
 * record built from JSON keeps readSuccess false.
 */
package com.evdevik.nativenfc.model;

import android.nfc.NdefRecord;
import android.util.Base64;

import com.evdevik.nativenfc.Util;
import com.google.common.base.Charsets;

import org.json.JSONObject;

public class MimeMediaRecord extends UnityNDEFRecord {
	private String mimeType;
	private byte[] payload;

	public MimeMediaRecord(JSONObject data) {
		this.parseJSON(data);
	}

	public MimeMediaRecord(NdefRecord record) {
		this.parseNDEFRecord(record);
		type = Type.MIME_MEDIA;
	}

	public String getMimeType() {
		return mimeType;
	}

	@Override
	public void parseJSON(JSONObject data) {
		try {
			super.parseJSON(data);
			this.mimeType = Util.tryGetString(data, "mime_type");
			// Base64.DEFAULT also accepts wrapped input, and a missing key decodes to an empty
			// payload.
			this.payload = Base64.decode(Util.tryGetString(data, "payload"), Base64.DEFAULT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public JSONObject toJSON() {
		try {
			JSONObject data = super.toJSON();
			data.put("mime_type", this.mimeType);
			data.put("payload", Base64.encodeToString(this.payload, Base64.NO_WRAP));
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public void parseNDEFRecord(NdefRecord record) {
		// The type is kept as it stands on the tag, so that it is written back unchanged.
		this.mimeType = new String(record.getType(), Charsets.US_ASCII);
		// The payload is kept as raw bytes, with no check against the MIME type.
		this.payload = record.getPayload();
		readSuccess = true;
	}

	@Override
	public NdefRecord toNDEFRecord() {
		// US-ASCII matches the decoding in parseNDEFRecord, so the type bytes round-trip; for
		// example "application/json" with payload "{}" comes back byte for byte.
		return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, this.mimeType.getBytes(Charsets.US_ASCII),
				new byte[0], this.payload);
	}
}
