/*
 * Maps a TNF_EMPTY record, which has no type, id or payload, so only the base type travels through
 * JSON.
 */
package com.evdevik.nativenfc.model;

import android.nfc.NdefRecord;

import org.json.JSONObject;

public class EmptyRecord extends UnityNDEFRecord {
	public EmptyRecord(JSONObject data) {
		this.parseJSON(data);
	}

	public EmptyRecord(NdefRecord record) {
		this.parseNDEFRecord(record);
		type = Type.EMPTY;
	}

	@Override
	public void parseNDEFRecord(NdefRecord record) {
		// An empty record has nothing to parse, so reading it never fails.
		readSuccess = true;
	}

	@Override
	public NdefRecord toNDEFRecord() {
		return new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null);
	}
}
