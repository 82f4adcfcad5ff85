/*
 * Bundles the outcome of an NDEF read (a success flag, an error kind, the decoded message and the
 * tag ID) into a JSON object. The error is written as the enum ordinal, so the order of ReadError
 * values is part of that JSON format.
 */
package com.evdevik.nativenfc.model;

import org.json.JSONObject;

public class NDEFReadResult {
	public enum ReadError {
		NONE,
		HAS_UNREADABLE_RECORDS,
		UNKNOWN
	}

	private boolean success;
	private ReadError error;
	private UnityNDEFMessage message;
	private String tagID;

	public NDEFReadResult(boolean success, ReadError error, UnityNDEFMessage message, String tagID) {
		this.success = success;
		this.error = error;
		this.message = message;
		this.tagID = tagID;
	}

	public JSONObject toJSON() {
		JSONObject data = new JSONObject();
		try {
			data.put("success", success);
			data.put("error", error.ordinal());
			if(message != null) {
				data.put("message", message.toJSON());
			}
			if(tagID != null) {
				data.put("tag_id", tagID);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}
}
