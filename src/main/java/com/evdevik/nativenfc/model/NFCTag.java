/*
 * Describes a scanned tag as JSON-ready data. The constructor maps Android's tech list into the
 * Technology enum, then derives the manufacturer name, writability, maximum write size and a hex
 * ID from it. parseJSON and toJSON move the same fields to and from JSON, storing technologies as
 * enum ordinals. The is… checks scan the technologies array, so the constructor must fill that
 * array before anything else.
 */
package com.evdevik.nativenfc.model;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcBarcode;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;

import com.evdevik.nativenfc.Manufacturer;
import com.evdevik.nativenfc.Util;
import com.evdevik.nativenfc.interfaces.IJSONSerializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class NFCTag implements IJSONSerializable {
	/**
	 * Cached values() array that parseJSON uses to turn stored ordinals back into constants;
	 * reordering or inserting constants changes what saved ordinals mean.
	 */
	public static final NFCTag.Technology[] TECHNOLOGY_VALUES = NFCTag.Technology.values();

	public enum Technology {
		UNKNOWN,
		ISO_DEP,
		MIFARE_CLASSIC,
		MIFARE_ULTRALIGHT,
		NDEF,
		NDEF_FORMATABLE,
		NFC_A,
		NFC_B,
		NFC_BARCODE,
		NFC_F,
		NFC_V
	}

	private Technology[] technologies;
	private String manufacturer;
	private boolean writable;
	/**
	 * Byte capacity from Ndef.getMaxSize for NDEF tags; -1 for any tag that is not NDEF, whether
	 * or not it can be formatted.
	 */
	private int maxWriteSize;
	private String id;

	public NFCTag(Tag tag) {
		String[] techList = tag.getTechList();
		int techListLen = techList.length;
		this.technologies = new Technology[techListLen];
		for (int i = 0; i < techListLen; ++i) {
			this.technologies[i] = parseTechnologyString(techList[i]);
		}

		// Manufacturer lookup uses a different ID byte per technology: the first byte for NFC-A,
		// the second-to-last for NFC-V. NFC-A is checked first when a tag lists both.
		if (this.isNFCA()) {
			this.manufacturer = getNFCAManufacturer(tag.getId());
		} else if (this.isNFCV()) {
			this.manufacturer = getNFCVManufacturer(tag.getId());
		} else {
			this.manufacturer = "Unknown";
		}

		if (this.isNDef()) {
			Ndef ndef = Ndef.get(tag);
			this.writable = ndef.isWritable();
			this.maxWriteSize = ndef.getMaxSize();
		} else {
			// A formatable tag is reported writable because it can be formatted to NDEF, but its
			// capacity is not known until then, hence -1.
			if (this.isNDefFormatable()) {
				this.writable = true;
				this.maxWriteSize = -1;
			} else {
				this.writable = false;
				this.maxWriteSize = -1;
			}
		}

		// NFC-V IDs are written with their bytes in reverse order; every other tag, NFC-A
		// included, keeps the received order, so the first and last branches give the same result.
		if (this.isNFCA()) {
			id = Util.bytesToHexString(tag.getId());
		} else if (this.isNFCV()) {
			id = Util.bytesToReversedHexString(tag.getId());
		} else {
			id = Util.bytesToHexString(tag.getId());
		}
	}

	public String getId() {
		return id;
	}

	@Override
	public void parseJSON(JSONObject data) {
		try {
			// Any exception stops the parse at that step, so fields after the failing step keep
			// their earlier values.
			id = Util.tryGetString(data, "id");
			JSONArray techArray = Util.tryGetArray(data, "technologies");
			int techArrayLen = techArray.length();
			this.technologies = new Technology[techArrayLen];
			for (int i = 0; i < techArrayLen; i++) {
				// Stored ordinals index TECHNOLOGY_VALUES directly, so an out-of-range value
				// throws and is caught below.
				int index = techArray.getInt(i);
				this.technologies[i] = NFCTag.TECHNOLOGY_VALUES[index];
			}

			this.manufacturer = Util.tryGetString(data, "manufacturer");
			this.writable = Util.tryGetBoolean(data, "writable");
			this.maxWriteSize = Util.tryGetInt(data, "max_write_size");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public JSONObject toJSON() {
		// Returns null rather than a partial object if any put fails.
		try {
			JSONObject data = new JSONObject();
			data.put("id", this.id);
			JSONArray array = new JSONArray();
			int techLen = this.technologies.length;
			for (int i = 0; i < techLen; i++) {
				array.put(this.technologies[i].ordinal());
			}
			data.put("technologies", array);
			data.put("manufacturer", this.manufacturer);
			data.put("writable", this.writable);
			data.put("max_write_size", this.maxWriteSize);
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns true on the first NFC_A entry; the other is… checks below work the same way for
	 * their own constant.
	 */
	public boolean isNFCA() {
		int len = this.technologies.length;
		for (int i = 0; i < len; i++) {
			if (this.technologies[i] == NFCTag.Technology.NFC_A) {
				return true;
			}
		}
		return false;
	}

	public boolean isNFCV() {
		int len = this.technologies.length;
		for (int i = 0; i < len; i++) {
			if (this.technologies[i] == NFCTag.Technology.NFC_V) {
				return true;
			}
		}
		return false;
	}

	public boolean isNDef() {
		int len = this.technologies.length;
		for (int i = 0; i < len; i++) {
			if (this.technologies[i] == NFCTag.Technology.NDEF) {
				return true;
			}
		}
		return false;
	}

	public boolean isNDefFormatable() {
		int len = this.technologies.length;
		for (int i = 0; i < len; i++) {
			if (this.technologies[i] == NFCTag.Technology.NDEF_FORMATABLE) {
				return true;
			}
		}
		return false;
	}

	private String getNFCAManufacturer(byte[] idBytes) {
		return Manufacturer.getName(idBytes[0]);
	}

	private String getNFCVManufacturer(byte[] idBytes) {
		// For example, an 8-byte ID uses idBytes[6].
		return Manufacturer.getName(idBytes[idBytes.length - 2]);
	}

	/**
	 * Compares against the fully qualified class names that Android reports in getTechList; a name
	 * that matches none of them gives UNKNOWN.
	 */
	private Technology parseTechnologyString(String string) {
		if (string.equals(IsoDep.class.getName())) {
			return NFCTag.Technology.ISO_DEP;
		}

		if (string.equals(MifareClassic.class.getName())) {
			return NFCTag.Technology.MIFARE_CLASSIC;
		}

		if (string.equals(MifareUltralight.class.getName())) {
			return NFCTag.Technology.MIFARE_ULTRALIGHT;
		}

		if (string.equals(Ndef.class.getName())) {
			return NFCTag.Technology.NDEF;
		}

		if (string.equals(NdefFormatable.class.getName())) {
			return NFCTag.Technology.NDEF_FORMATABLE;
		}

		if (string.equals(NfcA.class.getName())) {
			return NFCTag.Technology.NFC_A;
		}

		if (string.equals(NfcB.class.getName())) {
			return NFCTag.Technology.NFC_B;
		}

		// NfcBarcode exists only from API 17, so the class is referenced only on such runtimes; on
		// older ones, an entry with that name falls through to UNKNOWN.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (string.equals(NfcBarcode.class.getName())) {
				return NFCTag.Technology.NFC_BARCODE;
			}
		}

		if (string.equals(NfcF.class.getName())) {
			return NFCTag.Technology.NFC_F;
		}

		if (string.equals(NfcV.class.getName())) {
			return NFCTag.Technology.NFC_V;
		}

		return NFCTag.Technology.UNKNOWN;
	}
}
