/*
 * Drives NativeNFC through Robolectric's NFC adapter with StandInTag tags and checks the messages
 * it sends to the game. These cover the detected-tag JSON, read and write results, write errors,
 * formatting, and the NFCTag JSON round trip. Each tap clears UnityPlayer.messages, so a check
 * sees only the messages of its own tap. The queued message is dropped after one write, so later
 * taps read.
 */
package com.evdevik.nativenfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;

import com.evdevik.nativenfc.model.NFCTag;
import com.evdevik.nativenfc.stubs.StandInTag;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeNFCTest {
	/**
	 * Seven-byte id, expected back in the JSON as the same bytes in hex, in order.
	 */
	private static final byte[] NXP_ID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
	/**
	 * The technologies of a tag that can be read and written through Ndef.
	 */
	private static final int[] NDEF_TAG = {TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT, TagTechnology.NDEF};
	/**
	 * One text record, 6 being TEXT's ordinal. As an NDEF message it takes 14 bytes: 3 header
	 * bytes, the type "T", and a 10-byte payload of status, "en" and "Level 2".
	 */
	private static final String MESSAGE_JSON = "{\"records\":[{\"type\":6,\"text\":\"Level 2\",\"language_code\":\"en\"}]}";

	private NativeNFC nativeNFC;
	private NfcAdapter adapter;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The NFC feature is turned on before NativeNFC is built, because its constructor gets the
		// default adapter and enables reader mode on it.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		UnityPlayer.currentActivity = activity;
		// The list lives on the UnityPlayer class, so it is cleared between tests.
		UnityPlayer.messages.clear();
		this.nativeNFC = new NativeNFC("NFCReceiver");
		this.adapter = NfcAdapter.getDefaultAdapter(activity);
	}

	/** Taps the tag and gives the JSON of each message that the game got, in order. */
	private JSONObject[] tap(StandInTag tag, String... methodNames) throws Exception {
		// Cleared per tap so that index 0 is this tap's first message.
		UnityPlayer.messages.clear();
		// The assertions follow at once, so they rely on the reader callback having run inside
		// dispatchTagDiscovered.
		shadowOf(this.adapter).dispatchTagDiscovered(tag.tap());
		// Fails if the tap sent more or fewer messages than named, such as a read where a write
		// was expected.
		assertEquals(methodNames.length, UnityPlayer.messages.size());
		JSONObject[] results = new JSONObject[methodNames.length];
		for (int i = 0; i < methodNames.length; i++) {
			// Each entry holds the game object name, the method name and the JSON text, in that
			// order.
			String[] message = UnityPlayer.messages.get(i);
			assertEquals("NFCReceiver", message[0]);
			assertEquals(methodNames[i], message[1]);
			results[i] = new JSONObject(message[2]);
		}
		return results;
	}

	private JSONObject write(StandInTag tag, String messageJSON) throws Exception {
		// Queues the message so that the next tap writes instead of reading; index 1 is the write
		// result, after the detection message.
		this.nativeNFC.writeNDEFMessage(messageJSON);
		return tap(tag, "OnNFCTagDetected", "OnNDEFWriteFinished")[1];
	}

	private JSONObject read(StandInTag tag) throws Exception {
		return tap(tag, "OnNFCTagDetected", "OnNDEFReadFinished")[1];
	}

	@Test
	public void tagIsDetectedAndRead() throws Exception {
		// Writable, with 137 bytes of room, holding one URI record.
		StandInTag tag = new StandInTag(NXP_ID, NDEF_TAG, true, 137,
				new NdefMessage(NdefRecord.createUri("https://example.com")));
		JSONObject[] results = tap(tag, "OnNFCTagDetected", "OnNDEFReadFinished");

		JSONObject detected = results[0];
		assertEquals("04112233445566", detected.getString("id"));
		assertEquals("NXP Semiconductors", detected.getString("manufacturer"));
		// The technology list as NFCTag encodes it for this tag.
		assertEquals("[6,3,4]", detected.getJSONArray("technologies").toString());
		assertTrue(detected.getBoolean("writable"));
		// Comes from the capacity given to StandInTag.
		assertEquals(137, detected.getInt("max_write_size"));

		JSONObject read = results[1];
		assertTrue(read.getBoolean("success"));
		// Error 0 goes with success, since read reports success only for ReadError.NONE.
		assertEquals(0, read.getInt("error"));
		assertEquals("04112233445566", read.getString("tag_id"));
		assertEquals("https://example.com",
				read.getJSONObject("message").getJSONArray("records").getJSONObject(0).getString("uri"));
	}

	@Test
	public void writtenMessageIsReadBackOnTheNextTap() throws Exception {
		StandInTag tag = new StandInTag(NXP_ID, NDEF_TAG, true, 137, null);
		// The tag holds no message yet, so read still succeeds and leaves message out of the
		// result.
		JSONObject empty = read(tag);
		assertTrue(empty.getBoolean("success"));
		assertFalse(empty.has("message"));

		JSONObject written = write(tag, MESSAGE_JSON);
		assertTrue(written.getBoolean("success"));
		assertEquals(0, written.getInt("error"));
		// The write result echoes the queued message. The string comparison holds because
		// TextRecord.toJSON puts type, text and language_code in the order of MESSAGE_JSON.
		assertEquals(new JSONObject(MESSAGE_JSON).toString(), written.getJSONObject("message").toString());

		// The pending message is cleared after the write, so this tap reads.
		JSONObject read = read(tag);
		assertEquals("Level 2", read.getJSONObject("message").getJSONArray("records").getJSONObject(0).getString("text"));
	}

	@Test
	public void writeErrors() throws Exception {
		// A read-only NDEF tag fails the isWritable check and gets NOT_WRITABLE, sent as 1.
		JSONObject readOnly = write(new StandInTag(NXP_ID, NDEF_TAG, false, 137, null), MESSAGE_JSON);
		assertFalse(readOnly.getBoolean("success"));
		assertEquals(1, readOnly.getInt("error"));

		// The tag is neither NDEF nor NDEF_FORMATABLE, so Ndef.get and NdefFormatable.get both
		// give null, and the write also fails as not writable.
		assertEquals(1, write(new StandInTag(NXP_ID, new int[]{TagTechnology.NFC_A}, true, 137, null), MESSAGE_JSON)
				.getInt("error"));

		// Room for 10 bytes, but MESSAGE_JSON needs 14, so write stops at INSUFFICIENT_SPACE, sent
		// as 2, before connecting.
		assertEquals(2, write(new StandInTag(NXP_ID, NDEF_TAG, true, 10, null), MESSAGE_JSON).getInt("error"));
	}

	@Test
	public void formatableTagIsFormattedWithTheMessage() throws Exception {
		// With no NDEF technology, write takes the NdefFormatable branch and formats the tag with
		// the message.
		StandInTag tag = new StandInTag(NXP_ID, new int[]{TagTechnology.NFC_A, TagTechnology.NDEF_FORMATABLE}, true, 137,
				null);
		assertTrue(write(tag, MESSAGE_JSON).getBoolean("success"));
		// StandInTag's formatNdef turned the NDEF_FORMATABLE entry into NDEF, so this next tap
		// reads through Ndef and gets the written message.
		assertEquals(new JSONObject(MESSAGE_JSON).toString(), read(tag).getJSONObject("message").toString());
	}

	@Test
	public void tagWithoutNdefReadsAsUnknown() throws Exception {
		// Without NDEF, Ndef.get gives null and read keeps ReadError.UNKNOWN, which the game gets
		// as 2.
		JSONObject read = read(new StandInTag(NXP_ID, new int[]{TagTechnology.NFC_A}, false, 0, null));
		assertFalse(read.getBoolean("success"));
		assertEquals(2, read.getInt("error"));
	}

	@Test
	public void nfcVTagHasReversedIdAndManufacturerFromSecondToLastByte() throws Exception {
		byte[] id = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, (byte) 0xE0};
		// Only the detection message is checked; the read after it fails, because the tag has no
		// NDEF.
		JSONObject detected = tap(new StandInTag(id, new int[]{TagTechnology.NFC_V}, false, 0, null),
				"OnNFCTagDetected", "OnNDEFReadFinished")[0];
		// The expected id is the eight id bytes in reverse order, as hex.
		assertEquals("E007060504030201", detected.getString("id"));
		assertEquals("Texas Instruments", detected.getString("manufacturer"));
	}

	@Test
	public void tagJSONIsParsedBack() {
		JSONObject json = new NFCTag(new StandInTag(NXP_ID, NDEF_TAG, true, 137, null).tap()).toJSON();
		// Built from a different tag, with NFC-V and a two-byte id, so matching JSON afterwards
		// shows that parseJSON overwrote everything toJSON writes.
		NFCTag parsed = new NFCTag(new StandInTag(new byte[]{0x02, 0x01}, new int[]{TagTechnology.NFC_V}, false, 0,
				null).tap());
		parsed.parseJSON(json);
		assertEquals(json.toString(), parsed.toJSON().toString());
		// The NFC-V Tag the object was built from has no NFC-A or NDEF, so both flags must come
		// from the parsed JSON.
		assertTrue(parsed.isNFCA() && parsed.isNDef());
	}
}
