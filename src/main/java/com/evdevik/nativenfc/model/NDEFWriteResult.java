/*
 * Carries the outcome of an NDEF write as JSON, with the error written as its WriteError ordinal.
 * The message and tag_id keys are left out when null. A failure while filling the object is
 * printed, and the partly filled object is still returned.
 */
package com.evdevik.nativenfc.model;

import org.json.JSONObject;

public class NDEFWriteResult {
	public enum WriteError {
		NONE,
		NOT_WRITABLE,
		INSUFFICIENT_SPACE,
		UNKNOWN
	}

	private boolean success;
	private WriteError error;
	private UnityNDEFMessage message;
	private String tagID;

	public NDEFWriteResult(boolean success, WriteError error, UnityNDEFMessage message, String tagID) {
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
			if (message != null) {
				data.put("message", message.toJSON());
			}
			if (tagID != null) {
				data.put("tag_id", tagID);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}
}
