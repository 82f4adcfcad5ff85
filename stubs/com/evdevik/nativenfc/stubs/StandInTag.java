package com.evdevik.nativenfc.stubs;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for a physical NFC tag (a device). It holds an id, technologies (TagTechnology
 * constants), a writable flag, a capacity and an NDEF message in memory. tap() hands out an
 * android.nfc.Tag with the NDEF tech extras that Android gives, served by an INfcTag proxy that
 * reads, writes and formats that memory, so that a write shows on the next tap.
 */
public class StandInTag implements InvocationHandler {
	private byte[] id;
	private int[] technologies;
	private boolean writable;
	private int maxSize;
	private NdefMessage message;

	public StandInTag(byte[] id, int[] technologies, boolean writable, int maxSize, NdefMessage message) {
		this.id = id;
		this.technologies = technologies.clone();
		this.writable = writable;
		this.maxSize = maxSize;
		this.message = message;
	}

	public Tag tap() {
		Bundle[] extras = new Bundle[this.technologies.length];
		for (int i = 0; i < extras.length; i++) {
			extras[i] = new Bundle();
			if (this.technologies[i] == TagTechnology.NDEF) {
				extras[i].putParcelable(Ndef.EXTRA_NDEF_MSG, this.message);
				extras[i].putInt(Ndef.EXTRA_NDEF_MAXLENGTH, this.maxSize);
				extras[i].putInt(Ndef.EXTRA_NDEF_CARDSTATE,
						this.writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
				extras[i].putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_OTHER);
			}
		}
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
				new Class<?>[]{INfcTag.class}, this);
		// Each tap gets its own copy, so that formatting does not change the list of an earlier tap.
		Tag tag = new Tag(this.id, this.technologies.clone(), extras, 0, 0, service);
		// Robolectric's connect() does not mark the Tag, so the tag reports its own technology.
		tag.setConnectedTechnology(this.isNdef() ? TagTechnology.NDEF : TagTechnology.NDEF_FORMATABLE);
		return tag;
	}

	private boolean isNdef() {
		for (int i = 0; i < this.technologies.length; i++) {
			if (this.technologies[i] == TagTechnology.NDEF) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The tag service: 0 is success, -1 an I/O error.
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
			case "isNdef":
				return this.isNdef();
			case "ndefRead":
				return this.message;
			case "ndefIsWritable":
				return this.writable;
			case "ndefWrite":
				NdefMessage newMessage = (NdefMessage) args[1];
				if (!this.writable || newMessage.getByteArrayLength() > this.maxSize) {
					return -1;
				}
				this.message = newMessage;
				return 0;
			case "formatNdef":
				for (int i = 0; i < this.technologies.length; i++) {
					if (this.technologies[i] == TagTechnology.NDEF_FORMATABLE) {
						this.technologies[i] = TagTechnology.NDEF;
					}
				}
				return 0;
			case "isTagUpToDate":
			case "isPresent":
				return true;
			default:
				return method.getReturnType() == int.class ? 0 : null;
		}
	}
}
