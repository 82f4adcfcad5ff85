/*
 * The two-way contract of the record types: parseJSON fills fields from JSON, and toJSON builds it
 * back.
 */
package com.evdevik.nativenfc.interfaces;

import org.json.JSONObject;

public interface IJSONSerializable {
	void parseJSON(JSONObject data);

	JSONObject toJSON();
}
