/*
 * Keeps a URI in the record's type field as UTF-8 text with an empty payload, so no prefix byte is
 * involved, while UriRecord's JSON handling is reused.
 */
package com.evdevik.nativenfc.model;

import android.nfc.NdefRecord;

import com.google.common.base.Charsets;

import org.json.JSONObject;

/**
 * The URI stands in the record's type field, unabbreviated.
 */
public class AbsoluteUriRecord extends UriRecord {
	public AbsoluteUriRecord(JSONObject data) {
		super(data);
	}

	public AbsoluteUriRecord(NdefRecord record) {
		super(record);
		// Assigned after super(record), which replaces the URI type that UriRecord's constructor
		// sets.
		type = Type.ABSOLUTE_URI;
	}

	@Override
	public void parseNDEFRecord(NdefRecord record) {
		this.uri = new String(record.getType(), Charsets.UTF_8);
		readSuccess = true;
	}

	@Override
	public NdefRecord toNDEFRecord() {
		return new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, this.uri.getBytes(Charsets.UTF_8),
				new byte[0], new byte[0]);
	}
}
