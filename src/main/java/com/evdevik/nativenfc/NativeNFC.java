package com.evdevik.nativenfc;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.evdevik.nativenfc.model.NDEFReadResult;
import com.evdevik.nativenfc.model.NDEFReadResult.ReadError;
import com.evdevik.nativenfc.model.NDEFWriteResult;
import com.evdevik.nativenfc.model.NDEFWriteResult.WriteError;
import com.evdevik.nativenfc.model.NFCTag;
import com.evdevik.nativenfc.model.UnityNDEFMessage;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * The plug-in's start, created by the game through Unity's Java bridge. It keeps the game's
 * activity in NFC reader mode and sends each tag, and the result of reading or writing it, to
 * the game object as JSON.
 */
public class NativeNFC implements NfcAdapter.ReaderCallback {
	/**
	 * Every radio technology that NFCTag knows; the others are found on top of these.
	 */
	private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
			| NfcAdapter.FLAG_READER_NFC_BARCODE | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V;

	private String gameObjectName;
	private UnityNDEFMessage pendingWriteMessage;

	public NativeNFC(String gameObjectName) {
		this.gameObjectName = gameObjectName;
		Activity activity = UnityPlayer.currentActivity;
		NfcAdapter.getDefaultAdapter(activity).enableReaderMode(activity, this, READER_FLAGS, null);
	}

	/**
	 * The message, as UnityNDEFMessage JSON, is written to the next tag instead of reading it.
	 */
	public void writeNDEFMessage(String messageJSON) {
		try {
			this.pendingWriteMessage = new UnityNDEFMessage(new JSONObject(messageJSON));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onTagDiscovered(Tag tag) {
		NFCTag nfcTag = new NFCTag(tag);
		this.sendToGame("OnNFCTagDetected", nfcTag.toJSON());
		if (this.pendingWriteMessage != null) {
			NDEFWriteResult result = this.write(tag, nfcTag.getId());
			this.pendingWriteMessage = null;
			this.sendToGame("OnNDEFWriteFinished", result.toJSON());
		} else {
			this.sendToGame("OnNDEFReadFinished", this.read(tag, nfcTag.getId()).toJSON());
		}
	}

	private NDEFReadResult read(Tag tag, String tagID) {
		ReadError error = ReadError.UNKNOWN;
		UnityNDEFMessage message = null;
		Ndef ndef = Ndef.get(tag);
		if (ndef != null) {
			try {
				ndef.connect();
				NdefMessage ndefMessage = ndef.getNdefMessage();
				ndef.close();
				// An NDEF tag without a message is read without one.
				if (ndefMessage != null) {
					message = new UnityNDEFMessage(ndefMessage);
				}
				error = message != null && message.hasUnreadableRecords() ? ReadError.HAS_UNREADABLE_RECORDS
						: ReadError.NONE;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return new NDEFReadResult(error == ReadError.NONE, error, message, tagID);
	}

	private NDEFWriteResult write(Tag tag, String tagID) {
		WriteError error = WriteError.NONE;
		Ndef ndef = Ndef.get(tag);
		NdefFormatable formatable = NdefFormatable.get(tag);
		try {
			NdefMessage ndefMessage = this.pendingWriteMessage.toNDEFMessage();
			// A read-only NDEF tag, or a tag that is neither NDEF nor formatable.
			if (ndef != null ? !ndef.isWritable() : formatable == null) {
				error = WriteError.NOT_WRITABLE;
			} else if (ndef != null && ndefMessage.getByteArrayLength() > ndef.getMaxSize()) {
				error = WriteError.INSUFFICIENT_SPACE;
			} else if (ndef != null) {
				ndef.connect();
				ndef.writeNdefMessage(ndefMessage);
				ndef.close();
			} else {
				formatable.connect();
				formatable.format(ndefMessage);
				formatable.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			error = WriteError.UNKNOWN;
		}
		return new NDEFWriteResult(error == WriteError.NONE, error, this.pendingWriteMessage, tagID);
	}

	private void sendToGame(String methodName, JSONObject data) {
		UnityPlayer.UnitySendMessage(this.gameObjectName, methodName, data.toString());
	}
}
