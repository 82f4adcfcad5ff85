/*
 * Plays one session against a writable NDEF tag with 137 bytes of room and no message. The first
 * tap reads the empty tag. writeNDEFMessage then queues the message from the file named by the
 * message property, the second tap writes it, and the third tap reads it back. If the file does
 * not parse, nothing is queued and the second tap reads instead; a message over 137 bytes makes
 * the write report insufficient space.
 */
package com.evdevik.nativenfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;

import com.evdevik.nativenfc.stubs.StandInTag;
import com.google.common.base.Charsets;
import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Example: plays the game's and the phone's part under Robolectric; UnityPlayer prints every
 * message that the game gets. Run it with
 * mvn -B -q test -Dtest=NativeNFCExample -Dmessage=example/message.json
 */
@RunWith(RobolectricTestRunner.class)
public class NativeNFCExample {
	@Test
	public void tapReadWriteRead() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// Set before NativeNFC is built, since its constructor takes the activity from
		// UnityPlayer.currentActivity.
		UnityPlayer.currentActivity = activity;
		NativeNFC nativeNFC = new NativeNFC("NFCReceiver");
		ShadowNfcAdapter phone = shadowOf(NfcAdapter.getDefaultAdapter(activity));
		StandInTag tag = new StandInTag(new byte[]{0x04, 0x5A, 0x3C, 0x12, 0x6B, 0x70, (byte) 0x80},
				new int[]{TagTechnology.NFC_A, TagTechnology.NDEF}, true, 137, null);

		phone.dispatchTagDiscovered(tag.tap());
		// Without -Dmessage the property is null and Paths.get throws before anything is written.
		byte[] message = Files.readAllBytes(Paths.get(System.getProperty("message")));
		nativeNFC.writeNDEFMessage(new String(message, Charsets.UTF_8));
		phone.dispatchTagDiscovered(tag.tap());
		phone.dispatchTagDiscovered(tag.tap());
	}
}
