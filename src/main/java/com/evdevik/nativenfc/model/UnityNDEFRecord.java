package com.evdevik.nativenfc.model;

import android.nfc.NdefRecord;

import com.evdevik.nativenfc.Util;
import com.evdevik.nativenfc.interfaces.IJSONSerializable;

import org.json.JSONObject;

/**
 * The base of every record. Each subclass converts one record type between an Android NdefRecord
 * and JSON.
 */
public abstract class UnityNDEFRecord implements IJSONSerializable {
	public static final Type[] TYPE_VALUES = Type.values();

	/**
	 * Types are serialized as ordinals in toJSON and read back by index, so new constants must
	 * only be appended.
	 */
	public enum Type {
		UNKNOWN,
		ABSOLUTE_URI,
		EMPTY,
		EXTERNAL_TYPE,
		MIME_MEDIA,
		SMART_POSTER,
		TEXT,
		URI
	}

	protected Type type;
	/**
	 * True only when the record was parsed from an NdefRecord without error.
	 */
	protected boolean readSuccess;

	public boolean isReadSuccess() {
		return readSuccess;
	}

	@Override
	public void parseJSON(JSONObject data) {
		// An out-of-range ordinal throws, and the subclass's catch skips its own fields.
		type = TYPE_VALUES[Util.tryGetInt(data, "type")];
	}

	@Override
	public JSONObject toJSON() {
		try {
			JSONObject data = new JSONObject();
			data.put("type", type.ordinal());
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public abstract void parseNDEFRecord(NdefRecord record);

	public abstract NdefRecord toNDEFRecord();
}
