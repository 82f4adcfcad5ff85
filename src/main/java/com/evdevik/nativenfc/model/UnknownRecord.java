/*
 * Carries a record's TNF number, type, id and payload into JSON, with the three byte arrays as
 * Base64 strings. It rebuilds an NdefRecord from those same four values.
 */
package com.evdevik.nativenfc.model;

import android.nfc.NdefRecord;
import android.util.Base64;

import com.evdevik.nativenfc.Util;

import org.json.JSONObject;

/**
 * Keeps the record's TNF, type, id and payload as they were read, so that it is written back
 * unchanged.
 */
public class UnknownRecord extends UnityNDEFRecord {
	/**
	 * A short, as NdefRecord.getTnf returns; toJSON stores it boxed, and tryGetInt reads any
	 * Number back.
	 */
	private short tnf;
	private byte[] recordType;
	private byte[] id;
	private byte[] payload;

	public UnknownRecord(JSONObject data) {
		this.parseJSON(data);
	}

	public UnknownRecord(NdefRecord record) {
		this.parseNDEFRecord(record);
		type = Type.UNKNOWN;
	}

	@Override
	public void parseJSON(JSONObject data) {
		try {
			super.parseJSON(data);
			// The cast keeps the low 16 bits, and the NdefRecord constructor rejects a TNF outside
			// 0 to 7 when the record is written.
			this.tnf = (short) Util.tryGetInt(data, "tnf");
			// Missing keys decode to empty arrays, which the NdefRecord constructor treats as no
			// type, id or payload.
			this.recordType = Base64.decode(Util.tryGetString(data, "record_type"), Base64.DEFAULT);
			this.id = Base64.decode(Util.tryGetString(data, "id"), Base64.DEFAULT);
			this.payload = Base64.decode(Util.tryGetString(data, "payload"), Base64.DEFAULT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public JSONObject toJSON() {
		try {
			JSONObject data = super.toJSON();
			data.put("tnf", this.tnf);
			data.put("record_type", Base64.encodeToString(this.recordType, Base64.NO_WRAP));
			data.put("id", Base64.encodeToString(this.id, Base64.NO_WRAP));
			// An id of {1} is stored as "AQ==" and a payload of {2, 3} as "AgM=".
			data.put("payload", Base64.encodeToString(this.payload, Base64.NO_WRAP));
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public void parseNDEFRecord(NdefRecord record) {
		this.tnf = record.getTnf();
		this.recordType = record.getType();
		// NdefRecord gives empty arrays, not null, for absent fields, so toJSON can encode all
		// three.
		this.id = record.getId();
		this.payload = record.getPayload();
		readSuccess = true;
	}

	@Override
	public NdefRecord toNDEFRecord() {
		// The constructor checks that type, id and payload fit the TNF; for example, a TNF_EMPTY
		// record with a payload throws here.
		return new NdefRecord(this.tnf, this.recordType, this.id, this.payload);
	}
}
