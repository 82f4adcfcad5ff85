/*
 * Holds an NDEF message as an array of typed record objects, built either from Android's
 * NdefMessage or from JSON. Both paths pick a subclass for each record: by TNF and well-known type
 * bytes for NdefMessage, or by stored type ordinal for JSON. Positions are kept, so records[i]
 * matches the i-th input. toNDEFMessage and toJSON turn the array back, and hasUnreadableRecords
 * reports read failures, including those inside Smart Posters.
 */
package com.evdevik.nativenfc.model;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.evdevik.nativenfc.Util;
import com.evdevik.nativenfc.interfaces.IJSONSerializable;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnityNDEFMessage implements IJSONSerializable {
	public static final String TAG = "UnityNDEFMessage";

	/**
	 * Same length and order as the source message or JSON array; stays null if JSON parsing fails
	 * before the array is created.
	 */
	private UnityNDEFRecord[] records;

	public UnityNDEFMessage(JSONObject data) {
		this.parseJSON(data);
	}

	public UnityNDEFMessage(NdefMessage ndefMessage) {
		this.parseNDEFMessage(ndefMessage);
	}

	@Override
	public void parseJSON(JSONObject data) {
		try {
			JSONArray recordsArray = Util.tryGetArray(data, "records");
			int len = recordsArray.length();

			// Allocated before the loop, so a failure partway through leaves the later slots null
			// while the earlier ones are filled.
			this.records = new UnityNDEFRecord[len];

			for (int i = 0; i < len; ++i) {
				JSONObject recordData = recordsArray.getJSONObject(i);
				UnityNDEFRecord record;
				int typeIndex = recordData.getInt("type");
				// The stored type ordinal indexes TYPE_VALUES, so the enum's order is part of the
				// JSON format; an unmatched type becomes UnknownRecord.
				UnityNDEFRecord.Type type = UnityNDEFRecord.TYPE_VALUES[typeIndex];

				switch (type) {
					case SMART_POSTER:
						record = new SmartPosterRecord(recordData);
						break;

					case MIME_MEDIA:
						record = new MimeMediaRecord(recordData);
						break;

					case URI:
						record = new UriRecord(recordData);
						break;

					case ABSOLUTE_URI:
						record = new AbsoluteUriRecord(recordData);
						break;

					case EXTERNAL_TYPE:
						record = new ExternalTypeRecord(recordData);
						break;

					case TEXT:
						record = new TextRecord(recordData);
						break;

					case EMPTY:
						record = new EmptyRecord(recordData);
						break;

					case UNKNOWN:
						//fall through
					default:
						record = new UnknownRecord(recordData);
						break;
				}

				records[i] = record;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the internal array itself, so callers share it with this message.
	 */
	public UnityNDEFRecord[] getRecords() {
		return records;
	}

	@Override
	public JSONObject toJSON() {
		try {
			JSONObject data = new JSONObject();
			JSONArray array = new JSONArray();
			int len = this.records.length;
			for (int i = 0; i < len; ++i) {
				array.put(this.records[i].toJSON());
			}
			data.put("records", array);
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public void parseNDEFMessage(NdefMessage ndefMessage) {
		NdefRecord[] ndefRecords = ndefMessage.getRecords();
		int len = ndefRecords.length;

		this.records = new UnityNDEFRecord[len];

		for (int i = 0; i < len; i++) {
			NdefRecord ndefRecord = ndefRecords[i];
			UnityNDEFRecord record;

			// The TNF decides the subclass, and only well-known records need their type bytes
			// inspected. TNF_UNKNOWN, TNF_UNCHANGED and any unlisted value all become
			// UnknownRecord.
			switch (ndefRecord.getTnf()) {
				case NdefRecord.TNF_WELL_KNOWN:
					record = parseWellKnownRecord(ndefRecord);
					break;

				case NdefRecord.TNF_ABSOLUTE_URI:
					record = new AbsoluteUriRecord(ndefRecord);
					break;

				case NdefRecord.TNF_MIME_MEDIA:
					record = new MimeMediaRecord(ndefRecord);
					break;

				case NdefRecord.TNF_EXTERNAL_TYPE:
					record = new ExternalTypeRecord(ndefRecord);
					break;

				case NdefRecord.TNF_EMPTY:
					record = new EmptyRecord(ndefRecord);
					break;

				case NdefRecord.TNF_UNKNOWN:
					//fall through
				case NdefRecord.TNF_UNCHANGED:
					//fall through
				default:
					record = new UnknownRecord(ndefRecord);
					break;
			}

			records[i] = record;
		}
	}

	/**
	 * Well-known types other than Smart Poster, Text and URI are wrapped as UnknownRecord rather
	 * than dropped, so the record count matches the source message.
	 */
	private UnityNDEFRecord parseWellKnownRecord(NdefRecord record) {
		UnityNDEFRecord unityRecord;
		byte[] recordTypeBytes = record.getType();
		if (Arrays.equals(recordTypeBytes, NdefRecord.RTD_SMART_POSTER)) {
			unityRecord = new SmartPosterRecord(record);
		} else {
			if (Arrays.equals(recordTypeBytes, NdefRecord.RTD_TEXT)) {
				unityRecord = new TextRecord(record);
			} else {
				if (Arrays.equals(recordTypeBytes, NdefRecord.RTD_URI)) {
					unityRecord = new UriRecord(record);
				} else {
					unityRecord = new UnknownRecord(record);
				}
			}
		}
		return unityRecord;
	}

	public NdefMessage toNDEFMessage() {
		int len = this.records.length;
		NdefRecord[] ndefRecords = new NdefRecord[len];

		for (int i = 0; i < len; i++) {
			// Each record converts itself, and the output keeps the array's order.
			ndefRecords[i] = this.records[i].toNDEFRecord();
		}

		return new NdefMessage(ndefRecords);
	}

	public boolean hasUnreadableRecords() {
		int len = records.length;
		for (int i = 0; i < len; ++i) {
			UnityNDEFRecord record = records[i];

			// A record's own read failure is checked first. Smart Posters are then also searched
			// for unreadable children, since their own flag covers only the parsing of the nested
			// message.
			if (!record.readSuccess) {
				return true;
			}

			if (record instanceof SmartPosterRecord) {
				SmartPosterRecord spr = (SmartPosterRecord) record;
				if (spr.hasUnreadableRecords()) {
					return true;
				}
			}
		}
		return false;
	}
}
