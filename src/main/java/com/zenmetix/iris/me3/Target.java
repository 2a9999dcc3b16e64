package com.zenmetix.iris.me3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One target of a Me3 reply, e.g. {"targetClass":"DEVICE","targetType":"THERMOSTAT","targetId":"<device id>"}.
 * The class is required; type and id may be absent (null). The name is not part of the reply: it
 * is filled in from the device cache.
 */
public class Target {

	private String targetClass;
	private String targetType;
	private String targetId;
	private String name;

	public static Target fromJsonObject(JSONObject object) throws JSONException{
		Target target = new Target();
		target.targetClass = object.getString("targetClass");
		target.targetType = object.optString("targetType", null);
		target.targetId = object.optString("targetId", null);
		return target;
	}

	public String getTargetClass() { return targetClass; }

	public String getTargetType() { return targetType; }

	public String getTargetId() { return targetId; }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }
}
