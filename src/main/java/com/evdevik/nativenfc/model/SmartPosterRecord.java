/*
 * Models a Smart Poster record, whose payload is itself an NDEF message. parseNDEFRecord sorts the
 * child records into one URI, one title per language, image icons, an action, a size and a type,
 * and sends everything else, including surplus URIs and titles, to extraRecords. toNDEFRecord
 * rebuilds a child message from those fields and wraps it back into a well-known Smart Poster
 * record. parseJSON and toJSON carry the same fields through JSON using enum ordinals. The setters
 * keep the first action, size and type they accept, so parse order decides which duplicates
 * survive.
 */
package com.evdevik.nativenfc.model;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;

import com.evdevik.nativenfc.Util;
import com.google.common.base.Charsets;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartPosterRecord extends UnityNDEFRecord {
	public static final String TAG = "SmartPosterRecord";
	/**
	 * values() cache that parseJSON uses to map a stored action ordinal back to a constant.
	 */
	public static final RecommendedAction[] ACTION_VALUES = RecommendedAction.values();

	public enum RecommendedAction {
		UNKNOWN,
		DO_ACTION,
		SAVE_FOR_LATER,
		OPEN_FOR_EDITING
	}

	/**
	 * Maps the payload byte of an "act" child record to an action in both directions; UNKNOWN owns
	 * 0xFF, the same byte getActionByte falls back to.
	 */
	private static final BiMap<Byte, RecommendedAction> ACTION_MAP =
			ImmutableBiMap.<Byte, RecommendedAction>builder()
					.put((byte) 0xFF, RecommendedAction.UNKNOWN)
					.put((byte) 0x00, RecommendedAction.DO_ACTION)
					.put((byte) 0x01, RecommendedAction.SAVE_FOR_LATER)
					.put((byte) 0x02, RecommendedAction.OPEN_FOR_EDITING)
					.build();
	/**
	 * Type bytes compared with Arrays.equals to recognise the action, size and type child records,
	 * and written back as their types by toNDEFRecord.
	 */
	private static final byte[] ACTION_RECORD_TYPE = "act".getBytes();
	private static final byte[] SIZE_RECORD_TYPE = "s".getBytes();
	private static final byte[] TYPE_RECORD_TYPE = "t".getBytes();

	private UriRecord uriRecord;

	/**
	 * Keyed by language code, so at most one title per language is kept here; HashMap iteration
	 * means toJSON and toNDEFRecord emit titles in no fixed order.
	 */
	private Map<String, TextRecord> titleRecordMap;
	private List<MimeMediaRecord> iconRecords;
	private List<UnityNDEFRecord> extraRecords;
	/**
	 * UNKNOWN doubles as "not yet set": setActionRecord only accepts a value while the field is
	 * UNKNOWN, and toNDEFRecord writes no action record for it.
	 */
	private RecommendedAction action = RecommendedAction.UNKNOWN;
	/**
	 * 0 or less means no size record; both setSizeRecord and toNDEFRecord test for this.
	 */
	private int size;
	/**
	 * null means no type record has been seen yet; only the first one is kept.
	 */
	private String mimeType;

	/**
	 * Unlike the NdefRecord constructor, this one does not assign type directly.
	 */
	public SmartPosterRecord(JSONObject data) {
		this.parseJSON(data);
	}

	/**
	 * type is assigned after parsing, so it stays SMART_POSTER even when parsing fails.
	 */
	public SmartPosterRecord(NdefRecord record) {
		this.parseNDEFRecord(record);
		type = Type.SMART_POSTER;
	}

	@Override
	public void parseJSON(JSONObject data) {
		try {
			// Base fields are read first, then each section rebuilds its collection from scratch;
			// any exception ends parsing and leaves the later fields untouched.
			super.parseJSON(data);

			// URI RECORD
			JSONObject uriRecordData = Util.tryGetObject(data, "uri_record");
			this.uriRecord = new UriRecord(uriRecordData);

			// TITLE RECORDS
			this.titleRecordMap = new HashMap<String, TextRecord>();
			JSONArray titleRecordsArray = Util.tryGetArray(data, "title_records");
			int titleRecordsArrayLen = titleRecordsArray.length();

			for (int i = 0; i < titleRecordsArrayLen; i++) {
				JSONObject titleRecordData = titleRecordsArray.getJSONObject(i);
				TextRecord record = new TextRecord(titleRecordData);
				// A later title with the same language code replaces an earlier one here, whereas
				// parseNDEFRecord moves such duplicates to extraRecords.
				titleRecordMap.put(record.getLanguageCode(), record);
			}

			// ICON RECORDS
			this.iconRecords = new ArrayList<MimeMediaRecord>();
			JSONArray iconRecordsArray = Util.tryGetArray(data, "icon_records");
			int iconRecordsArrayLen = iconRecordsArray.length();

			for (int i = 0; i < iconRecordsArrayLen; i++) {
				JSONObject iconRecordData = iconRecordsArray.getJSONObject(i);
				MimeMediaRecord record = new MimeMediaRecord(iconRecordData);
				iconRecords.add(record);
			}

			// EXTRA RECORDS
			this.extraRecords = new ArrayList<UnityNDEFRecord>();
			JSONArray extraRecordsArray = Util.tryGetArray(data, "extra_records");
			int extraRecordsArrayLen = extraRecordsArray.length();

			for (int i = 0; i < extraRecordsArrayLen; i++) {
				JSONObject extraRecordData = extraRecordsArray.getJSONObject(i);
				// Each extra record carries its own type ordinal, which picks the subclass; an
				// ordinal outside TYPE_VALUES throws and aborts the rest of the parse.
				int extraRecordTypeIndex = extraRecordData.getInt("type");
				Type extraRecordType = TYPE_VALUES[extraRecordTypeIndex];
				UnityNDEFRecord record;

				switch (extraRecordType) {
					case ABSOLUTE_URI:
						record = new AbsoluteUriRecord(extraRecordData);
						break;

					case MIME_MEDIA:
						record = new MimeMediaRecord(extraRecordData);
						break;

					case URI:
						record = new UriRecord(extraRecordData);
						break;

					case EXTERNAL_TYPE:
						record = new ExternalTypeRecord(extraRecordData);
						break;

					case TEXT:
						record = new TextRecord(extraRecordData);
						break;

					case SMART_POSTER:
						record = new SmartPosterRecord(extraRecordData);
						break;

					case EMPTY:
						record = new EmptyRecord(extraRecordData);
						break;

					case UNKNOWN:
						//fall through
					default:
						record = new UnknownRecord(extraRecordData);
						break;
				}

				extraRecords.add(record);
			}

			// ACTION
			int actionIndex = Util.tryGetInt(data, "action");
			// The action is stored as an ordinal into ACTION_VALUES, the counterpart of
			// action.ordinal() in toJSON, not as the payload byte used on the tag.
			action = ACTION_VALUES[actionIndex];

			// SIZE
			size = Util.tryGetInt(data, "size");

			// TYPE
			mimeType = Util.tryGetString(data, "mime_type");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public JSONObject toJSON() {
		try {
			// Starts from the base class JSON so the shared fields sit beside the Smart Poster
			// ones; any failure returns null instead of a partial object.
			JSONObject data = super.toJSON();
			if (uriRecord != null) {
				data.put("uri_record", uriRecord.toJSON());
			}

			JSONArray titleRecordsArray = new JSONArray();
			Set<String> titleLanguageCodeSet = titleRecordMap.keySet();
			for (String titleLanguageCode : titleLanguageCodeSet) {
				titleRecordsArray.put(titleRecordMap.get(titleLanguageCode).toJSON());
			}
			data.put("title_records", titleRecordsArray);

			JSONArray iconRecordsArray = new JSONArray();
			int iconRecordsLen = iconRecords.size();
			for (int i = 0; i < iconRecordsLen; i++) {
				iconRecordsArray.put(iconRecords.get(i).toJSON());
			}
			data.put("icon_records", iconRecordsArray);

			JSONArray extraRecordsArray = new JSONArray();
			int extraRecordsLen = extraRecords.size();
			for (int i = 0; i < extraRecordsLen; i++) {
				extraRecordsArray.put(extraRecords.get(i).toJSON());
			}
			data.put("extra_records", extraRecordsArray);

			data.put("action", action.ordinal());
			data.put("size", size);
			data.put("mime_type", mimeType);
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public void parseNDEFRecord(NdefRecord record) {
		// Collections are created before the try so they are non-null even when the payload cannot
		// be parsed, since toJSON, toNDEFRecord and hasUnreadableRecords use them without null
		// checks.
		this.titleRecordMap = new HashMap<String, TextRecord>();
		this.iconRecords = new ArrayList<MimeMediaRecord>();
		this.extraRecords = new ArrayList<UnityNDEFRecord>();

		try {
			byte[] payloadBytes = record.getPayload();
			// The payload is parsed as a nested NDEF message; a malformed payload throws
			// FormatException, which lands in the catch and sets readSuccess to false.
			NdefMessage ndefMessage = new NdefMessage(payloadBytes);
			NdefRecord[] ndefRecords = ndefMessage.getRecords();

			for (NdefRecord childRecord : ndefRecords) {
				switch (childRecord.getTnf()) {
					case NdefRecord.TNF_WELL_KNOWN:
						parseWellKnownRecord(childRecord);
						break;

					case NdefRecord.TNF_ABSOLUTE_URI:
						extraRecords.add(new AbsoluteUriRecord(childRecord));
						break;

					case NdefRecord.TNF_MIME_MEDIA:
						MimeMediaRecord mimeMediaRecord = new MimeMediaRecord(childRecord);
						String mimeType = mimeMediaRecord.getMimeType().toLowerCase();
						// Only image MIME types count as icons, compared case-insensitively;
						// "IMAGE/PNG" becomes an icon, while "text/plain" goes to the extras.
						if (mimeType.startsWith("image")) {
							iconRecords.add(mimeMediaRecord);
						} else {
							extraRecords.add(mimeMediaRecord);
						}
						break;

					case NdefRecord.TNF_EXTERNAL_TYPE:
						extraRecords.add(new ExternalTypeRecord(childRecord));
						break;

					case NdefRecord.TNF_EMPTY:
						extraRecords.add(new EmptyRecord(childRecord));
						break;

					case NdefRecord.TNF_UNKNOWN:
						//fall through
					case NdefRecord.TNF_UNCHANGED:
						//fall through
					default:
						extraRecords.add(new UnknownRecord(childRecord));
						break;
				}
			}

			// Set only after every child has been handled, so an exception in any child step marks
			// the whole poster unreadable.
			readSuccess = true;
		} catch (Exception ex) {
			readSuccess = false;
		}
	}

	/**
	 * Recognises well-known children only by exact type bytes; a well-known child that matches
	 * none of them is dropped and is not added to extraRecords.
	 */
	private void parseWellKnownRecord(NdefRecord record) {
		byte[] recordTypeBytes = record.getType();

		if (Arrays.equals(recordTypeBytes, ACTION_RECORD_TYPE)) {
			RecommendedAction action;
			byte[] actionPayloadBytes = record.getPayload();
			// Only the first payload byte is read. A byte missing from ACTION_MAP becomes UNKNOWN,
			// which also leaves the action open for a later record.
			byte actionByte = actionPayloadBytes[0];
			if (ACTION_MAP.containsKey(actionByte)) {
				action = ACTION_MAP.get(actionByte);
			} else {
				action = RecommendedAction.UNKNOWN;
			}

			setActionRecord(action);
		} else if (Arrays.equals(recordTypeBytes, SIZE_RECORD_TYPE)) {
			byte[] sizePayloadBytes = record.getPayload();
			// The size is parsed as a base-16 int from Util's hex rendering of the payload; a
			// value too large for an int makes parseInt throw, which marks the whole poster
			// unreadable.
			int size = Integer.parseInt(Util.bytesToHexString(sizePayloadBytes), 16);
			setSizeRecord(size);
		} else if (Arrays.equals(recordTypeBytes, TYPE_RECORD_TYPE)) {
			byte[] typePayloadBytes = record.getPayload();
			// The type payload is decoded as UTF-8, the same charset toNDEFRecord uses to write
			// it.
			setTypeRecord(new String(typePayloadBytes, Charsets.UTF_8));
		} else if (Arrays.equals(recordTypeBytes, NdefRecord.RTD_TEXT)) {
			addTextRecord(new TextRecord(record));
		} else if (Arrays.equals(recordTypeBytes, NdefRecord.RTD_URI)) {
			setUriRecord(new UriRecord(record));
		}
	}

	private void setActionRecord(RecommendedAction action) {
		// The first accepted action wins, but because UNKNOWN means unset, a later record still
		// wins if the earlier one carried an unmapped byte.
		if (this.action == RecommendedAction.UNKNOWN) {
			this.action = action;
		} else {
			Log.w(TAG, "Multiple Action records found in Smart Poster. Ignoring this one");
		}
	}

	private void setSizeRecord(int size) {
		// A parsed size of 0 counts as unset, so a later size record can still replace it.
		if (this.size <= 0) {
			this.size = size;
		} else {
			Log.w(TAG, "Multiple Size records found in Smart Poster. Ignoring this one");
		}
	}

	private void setTypeRecord(String type) {
		if (this.mimeType == null) {
			this.mimeType = type;
		} else {
			Log.w(TAG, "Multiple Type records found in Smart Poster. Ignoring this one");
		}
	}

	/**
	 * A second URI is kept as an extra record rather than discarded, so toNDEFRecord writes it
	 * back out.
	 */
	private void setUriRecord(UriRecord record) {
		if (this.uriRecord == null) {
			this.uriRecord = record;
		} else {
			extraRecords.add(record);
		}
	}

	/**
	 * Only the first title per language goes into the map; duplicates are preserved in
	 * extraRecords.
	 */
	private void addTextRecord(TextRecord record) {
		String languageCode = record.getLanguageCode();
		if (!titleRecordMap.containsKey(languageCode)) {
			titleRecordMap.put(languageCode, record);
		} else {
			extraRecords.add(record);
		}
	}

	@Override
	public NdefRecord toNDEFRecord() {
		try {
			// Children are emitted in this order: URI, titles, icons, extras, then action, size
			// and type. The written order can therefore differ from the order in which the
			// children were read.
			List<NdefRecord> ndefRecordList = new ArrayList<NdefRecord>();

			if (uriRecord != null) {
				ndefRecordList.add(uriRecord.toNDEFRecord());
			}

			Set<String> titleLanguageCodeSet = titleRecordMap.keySet();
			for (String titleLanguageCode : titleLanguageCodeSet) {
				ndefRecordList.add(titleRecordMap.get(titleLanguageCode).toNDEFRecord());
			}

			int icLen = iconRecords.size();
			for (int i = 0; i < icLen; i++) {
				ndefRecordList.add(iconRecords.get(i).toNDEFRecord());
			}

			int erLen = extraRecords.size();
			for (int i = 0; i < erLen; i++) {
				ndefRecordList.add(extraRecords.get(i).toNDEFRecord());
			}

			if (action != RecommendedAction.UNKNOWN) {
				byte actionByte = getActionByte();
				NdefRecord actionRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
						ACTION_RECORD_TYPE,
						new byte[0],
						new byte[]{actionByte});
				ndefRecordList.add(actionRecord);
			}

			if (size > 0) {
				// Size is always written as four big-endian bytes, whatever its width on input;
				// 1024 becomes 00 00 04 00.
				byte[] sizeBytes = ByteBuffer.allocate(Integer.BYTES).putInt(size).array();
				NdefRecord sizeRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
						SIZE_RECORD_TYPE, new byte[0], sizeBytes);
				ndefRecordList.add(sizeRecord);
			}

			if (mimeType != null && mimeType.length() > 0) {
				// An encoding failure skips only the type record; the rest of the poster is still
				// built.
				try {
					byte[] mimeBytes = mimeType.getBytes("UTF-8");
					NdefRecord mimeRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, TYPE_RECORD_TYPE,
							new byte[0], mimeBytes);
					ndefRecordList.add(mimeRecord);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			NdefRecord[] ndefRecords = ndefRecordList.toArray(new NdefRecord[ndefRecordList.size()]);
			NdefMessage ndefMessage = new NdefMessage(ndefRecords);
			// The child message becomes the payload of a well-known record with the Smart Poster
			// type and an empty ID; any failure yields null.
			return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER,
					new byte[0], ndefMessage.toByteArray());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Reverse lookup through the BiMap key set. An action with no key falls back to 0xFF, though
	 * toNDEFRecord only calls this for actions other than UNKNOWN.
	 */
	private byte getActionByte() {
		byte actionByte = (byte) 0xFF;
		Set<Byte> keys = ACTION_MAP.keySet();
		for (byte key : keys) {
			if (ACTION_MAP.get(key) == action) {
				actionByte = key;
				break;
			}
		}
		return actionByte;
	}

	/**
	 * Checks the read status of nested records, not this poster's own readSuccess, which
	 * UnityNDEFMessage checks separately. Smart Posters among the extras are checked only by their
	 * own flag, not searched further.
	 */
	public boolean hasUnreadableRecords() {
		if (uriRecord != null && !uriRecord.isReadSuccess()) {
			return true;
		}

		Set<String> titleLanguageCodeSet = titleRecordMap.keySet();
		for (String titleLanguageCode : titleLanguageCodeSet) {
			if (!titleRecordMap.get(titleLanguageCode).isReadSuccess()) {
				return true;
			}
		}

		int icLen = iconRecords.size();
		for (int i = 0; i < icLen; i++) {
			if (!iconRecords.get(i).isReadSuccess()) {
				return true;
			}
		}

		int erLen = extraRecords.size();
		for (int i = 0; i < erLen; i++) {
			if (!extraRecords.get(i).isReadSuccess()) {
				return true;
			}
		}

		return false;
	}
}
