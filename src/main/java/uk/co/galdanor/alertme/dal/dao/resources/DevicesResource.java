/*
 * Builds GET requests for a user's hub devices and turns the JSON replies into Bundles. The
 * request Bundle's "type" int picks one of three endpoints in prepareGetRequest and the matching
 * parser in processGetResponse. A device list becomes Parcelable Device objects plus a "me3" JSON
 * string that wraps the raw devices with fixed profiles and groups. A status call yields a single
 * presence flag.
 */
package uk.co.galdanor.alertme.dal.dao.resources;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.dal.dao.BaseResource;

public class DevicesResource extends BaseResource {

	/**
	 * Device record carried in result Bundles. Only deviceId, type and name travel through a
	 * Parcel; deviceType and the presence flag live only in the in-memory object.
	 */
	public static class Device implements Parcelable {
		private String deviceId;
		private String type;
		private String name;
		
		private String deviceType;
		
		/**
		 * Devices count as present unless told otherwise, both here and when a listed device's
		 * channels lack a presence value.
		 */
		private boolean isPresent = true;
		
		public Device() {};

		/**
		 * Reads fields in the same order writeToParcel writes them, so changing one order without
		 * the other swaps the values.
		 */
		private Device(Parcel in) {
			deviceId = in.readString();
			type = in.readString();
			name = in.readString();
		}
		
		public Device(String deviceId, String type, String name) {
			this.deviceId = deviceId;
			this.type = type;
			this.name = name;
		}
		
		public Device(String deviceId, String type, String name, boolean presence) {
			this.deviceId = deviceId;
			this.type = type;
			this.name = name;
			this.isPresent = presence;
		}

		public String getDeviceId() {
			return deviceId;
		}

		public void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
		
		public void setDeviceType(String devicetype){
			deviceType = devicetype;
		}		

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * A Device rebuilt from this Parcel has isPresent true and deviceType null, whatever the
		 * original held.
		 */
		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(deviceId);
			out.writeString(type);
			out.writeString(name);
		}
		
		public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
			public Device createFromParcel(Parcel in) {
				return new Device(in);
			}

			public Device[] newArray(int size) {
				return new Device[size];
			}
		};

		public boolean isPresent() {
			return this.isPresent;
		}

		public void setPresent(boolean present) {
			this.isPresent = present;
		}
	}
	
	/**
	 * Key used in the status reply, in the Bundle built by getPresenceInfo, and inside each listed
	 * device's channels object.
	 */
	public static final String PRESENCE = "presence";
	
	// ------------------------------------------------------------------------
	// BUNDLE KEYS CONSTANTS
	// ------------------------------------------------------------------------
	public static final String USERNAME = "username";
	public static final String HUB_ID = "hubId";	
	public static final String DEVICE_TYPE = "deviceType";
	public static final String DEVICE_ID = "deviceId";	
	
	// ------------------------------------------------------------------------
	// REQUEST TYPES
	// ------------------------------------------------------------------------
	public static final int DEVICES_LIST = 0;
	/**
	 * Values for the request Bundle's "type" int; a missing type means DEVICES_LIST.
	 */
	public static final int DEVICE_STATUS = 1;
	public static final int DEVICE_INFO = 2;
    
	// ------------------------------------------------------------------------
	// ENDPOINTS
	// ------------------------------------------------------------------------
	private static final String DEVICE_LIST_EP = "/users/:username/hubs/:hubId/devices";
	/**
	 * The status and single-device endpoints extend the list path with the device type and id
	 * placeholders.
	 */
	private static final String DEVICE_STATUS_EP = "/users/:username/hubs/:hubId/devices/:deviceType/:deviceId/status";
	private static final String DEVICE_EP = "/users/:username/hubs/:hubId/devices/:deviceType/:deviceId";
	
	public DevicesResource(Context context) {
		super(context);
	}

	@Override
	protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle data, RequestBuilder chainedBuilder) {
		RequestBuilder requestBuilder = null;		
    	
		// Every key is read up front. Values the chosen endpoint does not use are ignored, and a
		// missing one comes back null.
		int type = data.getInt("type", DEVICES_LIST);
		String hubId = data.getString(HUB_ID);
    	String userId = data.getString(USERNAME);
    	String deviceType = data.getString(DEVICE_TYPE);
    	String deviceId = data.getString(DEVICE_ID);
    	
    	switch (type) {
	    	case DEVICES_LIST:
		    	// The list asks for both classes and channelValues detail, while DEVICE_INFO below
		    	// asks only for channelValues.
		    	requestBuilder = new RequestBuilder(DEVICE_LIST_EP, GET)
		    		        .addPathParameter(USERNAME, userId)
		    		        .addPathParameter(HUB_ID, hubId)
		    		        .addRequestParameter("detail", "classes channelValues");
		    	break;
	    	case DEVICE_STATUS:
	    		requestBuilder = new RequestBuilder(DEVICE_STATUS_EP, GET)
	    				.addPathParameter(USERNAME, userId)
	    				.addPathParameter(HUB_ID, hubId)
	    				.addPathParameter(DEVICE_TYPE, deviceType)
	    				.addPathParameter(DEVICE_ID, deviceId);
	    		break;
	    	case DEVICE_INFO:
		    	requestBuilder = new RequestBuilder(DEVICE_EP, GET)
		    		        .addPathParameter(USERNAME, userId)
		    		        .addPathParameter(HUB_ID, hubId)
		    		        .addPathParameter(DEVICE_TYPE, deviceType)
		    		        .addPathParameter(DEVICE_ID, deviceId)
		    		        .addRequestParameter("detail", "channelValues");
		    	break;
    	}

    	return requestBuilder.build();
	}
	
	@Override
	protected Bundle processGetResponse(int statusCode, String response, Bundle requestBundle) throws JSONException {
		Bundle bundle;
		
		// Uses the same default as prepareGetRequest, so a Bundle without "type" is parsed as the
		// list it requested.
		int type = requestBundle.getInt("type", DEVICES_LIST);
		
		switch (type) {
		case DEVICES_LIST:
			bundle = processDeviceList(response);
			break;
		case DEVICE_STATUS:
			bundle = getPresenceInfo(response);
			break;
		case DEVICE_INFO:
			// Device info is left to BaseResource's default handling of the reply.
			bundle = super.processGetResponse(statusCode, response, requestBundle);
			break;
		default:
			// Reached for any type other than the three constants. Error is unchecked, so it is
			// not covered by the JSONException in the signature.
			throw new Error("Illegal type or type missing");
		}	
		
		return bundle;
	}

	/**
	 * Expects a JSON object with a boolean presence field; for example, {"presence":false} gives a
	 * Bundle with presence false. A missing field throws JSONException.
	 */
	private Bundle getPresenceInfo(String response) throws JSONException {
		Bundle bundle = new Bundle();
		JSONObject jResponse = new JSONObject(response);
		boolean presence = jResponse.getBoolean(PRESENCE);
		bundle.putBoolean(PRESENCE, presence);
		return bundle;
	}

	/**
	 * Returns a Bundle with "devices", a list of Device, and "me3", the devices wrapped by
	 * prepareMe3Json as a JSON string. An empty or null response yields an empty list and a null
	 * me3 value.
	 */
	private Bundle processDeviceList(String response) throws JSONException {
		Bundle bundle = new Bundle();
		String jsonResponse = null;
		JSONArray devices = new JSONArray();
		
		if (!TextUtils.isEmpty(response)) {
			jsonResponse = response;
			devices = new JSONArray(jsonResponse);
			jsonResponse = prepareMe3Json(devices).toString();
		}
		
		ArrayList<Device> devicesList = new ArrayList<Device>();
		// Each entry needs string id, type and name fields. getString throws JSONException if one
		// is absent, which aborts the whole list.
		for(int index = 0, size = devices.length(); index < size; ++index) {
			JSONObject jDevice = devices.getJSONObject(index);
			String id = jDevice.getString("id");
			String type = jDevice.getString("type");
			String name = jDevice.getString("name");			
			Device device = new Device(id, type, name);			
			// getJSONObject throws when channels is missing, so every listed device needs that
			// object; within it, presence falls back to true.
			JSONObject channel = jDevice.getJSONObject("channels");
			if(channel != null){
				boolean presence = channel.optBoolean("presence", true);
				device.setPresent(presence);
			}
			devicesList.add(device);
		}		
		
		bundle.putString("me3", jsonResponse);
		bundle.putParcelableArrayList("devices", devicesList);
		
		return bundle;
	}
	
	/**
	 * @param devices - JSONArray with device list details
	 * @return JSONObject - holding the devices together with the profiles and groups
	 * @throws JSONException
	 */
	protected JSONObject prepareMe3Json(final JSONArray devices) throws JSONException{
		
		// The raw device array goes in unchanged under "devices". The profiles and groups added
		// next are fixed lists, not taken from the response.
		JSONObject jResponse = new JSONObject();		
		jResponse.put("devices", devices);
		
		JSONArray profiles = new JSONArray();
		profiles.put("HOME");
		profiles.put("AWAY");
		profiles.put("VACATION");
		profiles.put("NIGHT");
		
		jResponse.put("profiles", profiles);	
		
		JSONObject groups = new JSONObject();
		JSONArray controls = new JSONArray();
		controls.put("LIGHT");
		groups.put("controls", controls);
		
		JSONArray locks = new JSONArray();
		locks.put("ALL");
		groups.put("locks", locks);		
		
		jResponse.put("groups", groups);		
		
		return jResponse;
	}

	
}
