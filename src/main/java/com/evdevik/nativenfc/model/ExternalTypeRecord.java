/*
 * Converts an external-type record to JSON, split into domain and domain_type, with the payload as
 * Base64, and back to an NdefRecord. A record built from JSON keeps readSuccess false; only
 * parsing a tag's record can set it.
 */
package com.evdevik.nativenfc.model;

import android.nfc.NdefRecord;
import android.util.Base64;

import com.evdevik.nativenfc.Util;
import com.google.common.base.Charsets;

import org.json.JSONObject;

/**
 * The record's type field holds "domain:type".
 */
public class ExternalTypeRecord extends UnityNDEFRecord {
	/**
	 * Split at the first colon, so a type "a:b:c" gives domain "a" and domainType "b:c".
	 */
	private String domain;
	private String domainType;
	private byte[] payload;

	public ExternalTypeRecord(JSONObject data) {
		this.parseJSON(data);
	}

	public ExternalTypeRecord(NdefRecord record) {
		this.parseNDEFRecord(record);
		type = Type.EXTERNAL_TYPE;
	}

	@Override
	public void parseJSON(JSONObject data) {
		try {
			super.parseJSON(data);
			this.domain = Util.tryGetString(data, "domain");
			this.domainType = Util.tryGetString(data, "domain_type");
			// A missing payload key gives "", which decodes to an empty array.
			this.payload = Base64.decode(Util.tryGetString(data, "payload"), Base64.DEFAULT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public JSONObject toJSON() {
		try {
			JSONObject data = super.toJSON();
			data.put("domain", this.domain);
			data.put("domain_type", this.domainType);
			// NO_WRAP keeps the Base64 free of line breaks inside the JSON string.
			data.put("payload", Base64.encodeToString(this.payload, Base64.NO_WRAP));
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public void parseNDEFRecord(NdefRecord record) {
		try {
			String recordType = new String(record.getType(), Charsets.UTF_8);
			// A type without a colon throws here, and the record counts as unreadable.
			int colon = recordType.indexOf(':');
			// For "example.com:level" the colon is at index 11, giving "example.com" and "level".
			this.domain = recordType.substring(0, colon);
			this.domainType = recordType.substring(colon + 1);
			this.payload = record.getPayload();
			readSuccess = true;
		} catch (Exception ex) {
			readSuccess = false;
		}
	}

	@Override
	public NdefRecord toNDEFRecord() {
		// Built with the constructor, so the domain and type are written exactly as stored and
		// joined by one colon.
		return new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE,
				(this.domain + ":" + this.domainType).getBytes(Charsets.UTF_8), new byte[0], this.payload);
	}
}
