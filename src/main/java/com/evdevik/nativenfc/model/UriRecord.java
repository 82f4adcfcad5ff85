package com.evdevik.nativenfc.model;

import android.nfc.NdefRecord;

import com.evdevik.nativenfc.Util;

import org.json.JSONObject;

public class UriRecord extends UnityNDEFRecord {
	protected String uri;

	public UriRecord(JSONObject data) {
		this.parseJSON(data);
	}

	public UriRecord(NdefRecord record) {
		this.parseNDEFRecord(record);
		type = Type.URI;
	}

	@Override
	public void parseJSON(JSONObject data) {
		try {
			super.parseJSON(data);
			this.uri = Util.tryGetString(data, "uri");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public JSONObject toJSON() {
		try {
			JSONObject data = super.toJSON();
			data.put("uri", this.uri);
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public void parseNDEFRecord(NdefRecord record) {
		try {
			// toUri expands the prefix byte, and gives null for a payload that is no URI.
			this.uri = record.toUri().toString();
			readSuccess = true;
		} catch (Exception ex) {
			readSuccess = false;
		}
	}

	@Override
	public NdefRecord toNDEFRecord() {
		// createUri abbreviates a known prefix into the first payload byte.
		return NdefRecord.createUri(this.uri);
	}
}
