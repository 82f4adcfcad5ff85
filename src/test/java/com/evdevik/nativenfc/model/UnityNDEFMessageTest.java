/*
 * Checks UnityNDEFMessage and its record classes against Android's NdefRecord encoding. A message
 * with one record of each type, including a smart poster, goes to JSON and back to identical
 * bytes. JSON as the game sends it becomes the expected NdefMessage. Smart posters without an
 * action, with two action records or with a broken payload, and UTF-16 text, are read as the tests
 * expect.
 */
package com.evdevik.nativenfc.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.google.common.base.Charsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityNDEFMessageTest {
	/**
	 * A TNF_WELL_KNOWN record with an ASCII type such as "T", "Sp" or "act", no id, and the given
	 * payload bytes.
	 */
	private static NdefRecord wellKnown(String type, byte... payload) {
		return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, type.getBytes(Charsets.US_ASCII), new byte[0], payload);
	}

	private static NdefRecord smartPoster(NdefRecord... children) {
		// A smart poster's payload is itself a full NDEF message made of its child records.
		return wellKnown("Sp", new NdefMessage(children).toByteArray());
	}

	/** The poster's JSON as the game gets it in a message. */
	private static JSONObject posterJSON(NdefRecord poster) {
		// The opt calls give null rather than throwing when a key or index is absent.
		return new UnityNDEFMessage(new NdefMessage(poster)).toJSON().optJSONArray("records").optJSONObject(0);
	}

	@Test
	public void everyRecordTypeGoesToJSONAndBackToTheSameBytes() throws Exception {
		// In the order that the poster writes its children: URI, titles, icons, extras, action, size.
		NdefRecord poster = smartPoster(NdefRecord.createUri("https://example.com/game"),
				NdefRecord.createTextRecord("de", "Spiel"), NdefRecord.createTextRecord("en", "Game"),
				NdefRecord.createMime("image/png", new byte[]{(byte) 0x89, 'P', 'N', 'G'}),
				wellKnown("act", (byte) 0x01), wellKnown("s", (byte) 0, (byte) 0, (byte) 1, (byte) 0));
		// One record of each Type, in this order: poster, text, URI, absolute URI, MIME, external,
		// empty and unknown.
		NdefMessage original = new NdefMessage(new NdefRecord[]{
				poster,
				NdefRecord.createTextRecord("en", "Hello"),
				NdefRecord.createUri("tel:123"),
				new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, "urn:nfc:game".getBytes(), new byte[0], new byte[0]),
				NdefRecord.createMime("application/json", "{}".getBytes()),
				NdefRecord.createExternal("example.com", "level", new byte[]{7}),
				new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null),
				new NdefRecord(NdefRecord.TNF_UNKNOWN, null, new byte[]{1}, new byte[]{2, 3})});

		UnityNDEFMessage read = new UnityNDEFMessage(original);
		assertFalse(read.hasUnreadableRecords());
		// Reparsed from its string, so the write side sees only what survives as JSON text.
		JSONObject json = new JSONObject(read.toJSON().toString());
		JSONObject posterJSON = json.getJSONArray("records").getJSONObject(0);
		assertEquals(UnityNDEFRecord.Type.SMART_POSTER.ordinal(), posterJSON.getInt("type"));
		// The act record's payload byte 0x01 is expected as SAVE_FOR_LATER.
		assertEquals(SmartPosterRecord.RecommendedAction.SAVE_FOR_LATER.ordinal(), posterJSON.getInt("action"));
		// The s record's four bytes 0, 0, 1, 0, read as a big-endian number, give 0x100 = 256.
		assertEquals(256, posterJSON.getInt("size"));
		assertEquals("https://example.com/game", posterJSON.getJSONObject("uri_record").getString("uri"));

		NdefMessage written = new UnityNDEFMessage(json).toNDEFMessage();
		// Byte equality needs every record, the child order, and each TNF, type, id and payload to
		// survive, including the absolute URI in the type field and the unknown record's id.
		assertArrayEquals(original.toByteArray(), written.toByteArray());
	}

	@Test
	public void messageFromTheGameBecomesTheNdefMessage() throws Exception {
		// Types 7, 6 and 4 are the ordinals of URI, TEXT and MIME_MEDIA, and the payload is the
		// Base64 of the bytes of "hi".
		JSONObject json = new JSONObject("{\"records\":["
				+ "{\"type\":7,\"uri\":\"https://www.example.com\"},"
				+ "{\"type\":6,\"text\":\"Hi\",\"language_code\":\"en\"},"
				+ "{\"type\":4,\"mime_type\":\"text/plain\",\"payload\":\"aGk=\"}]}");

		NdefMessage expected = new NdefMessage(NdefRecord.createUri("https://www.example.com"),
				NdefRecord.createTextRecord("en", "Hi"), NdefRecord.createMime("text/plain", "hi".getBytes()));
		// NdefMessage equality compares each record's TNF, type, id and payload, and both sides
		// abbreviate the URI through createUri.
		assertEquals(expected, new UnityNDEFMessage(json).toNDEFMessage());
	}

	@Test
	public void smartPosterWhosePayloadIsNoMessageIsUnreadable() {
		// The payload {1, 2} is no NDEF message, so the poster fails to read, even though the text
		// record before it reads fine.
		UnityNDEFMessage message = new UnityNDEFMessage(new NdefMessage(
				NdefRecord.createTextRecord("en", "ok"), wellKnown("Sp", (byte) 1, (byte) 2)));
		assertTrue(message.hasUnreadableRecords());
	}

	@Test
	public void utf16TextRecordReadsTextAndLanguage() throws Exception {
		byte[] text = "Grüße".getBytes(Charsets.UTF_16BE);
		byte[] payload = new byte[3 + text.length];
		// Bit 7 is set for UTF-16, and the low six bits hold 2 for the two-letter language code.
		payload[0] = (byte) 0x82;
		payload[1] = 'd';
		payload[2] = 'e';
		// The text follows at index 3, big-endian with no byte order mark, which the UTF-16
		// decoder reads as big-endian.
		System.arraycopy(text, 0, payload, 3, text.length);

		TextRecord record = new TextRecord(wellKnown("T", payload));
		assertTrue(record.isReadSuccess());
		assertEquals("de", record.getLanguageCode());
		// The text is checked through toJSON, as TextRecord has no getter for it.
		assertEquals("Grüße", record.toJSON().getString("text"));
	}

	@Test
	public void smartPosterWithoutActionReadsUnknownAndWritesNoActionRecord() throws Exception {
		// The poster has only a URI child, with no act record.
		JSONObject json = posterJSON(smartPoster(NdefRecord.createUri("https://example.com")));
		assertEquals(SmartPosterRecord.RecommendedAction.UNKNOWN.ordinal(), json.getInt("action"));

		NdefRecord written = new SmartPosterRecord(json).toNDEFRecord();
		NdefRecord[] children = new NdefMessage(written.getPayload()).getRecords();
		// With the action UNKNOWN, no act record is written, so the rebuilt payload holds only the
		// URI.
		assertEquals(1, children.length);
		assertEquals(NdefRecord.createUri("https://example.com"), children[0]);
	}

	@Test
	public void firstOfTwoActionRecordsWins() throws Exception {
		// Payload 0x02 comes first and 0x00 second; the expected action shows that the first act
		// record is kept.
		JSONObject json = posterJSON(smartPoster(NdefRecord.createUri("https://example.com"),
				wellKnown("act", (byte) 0x02), wellKnown("act", (byte) 0x00)));
		assertEquals(SmartPosterRecord.RecommendedAction.OPEN_FOR_EDITING.ordinal(), json.getInt("action"));
	}
}
