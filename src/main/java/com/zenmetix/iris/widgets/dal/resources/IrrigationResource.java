/*
 * Builds requests for the /irrigation endpoint and unwraps its GET result. GET requests go out as
 * the chained builder produces them. PUT requests use the TYPE value in the parameter bundle to
 * pick one of the PUT_* operations, which adds its own path elements and request parameters for
 * the device given under "id". processGetResponse returns only the nested "irrigation" bundle from
 * the parent class's parsed result. IrrigationZone holds one zone's number, image, activity, time
 * and fault status.
 */
package com.zenmetix.iris.widgets.dal.resources;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;

import uk.co.galdanor.alertme.dal.dao.AbstractEntity;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.BaseWidgetsResource;

public class IrrigationResource extends BaseWidgetsResource {

    /**
     * Key under which the parent's parsed GET result holds the irrigation data. processGetResponse
     * returns only that nested bundle.
     */
    public static final String IRRIGATION = "irrigation";
    public static final String ON_OFF_STATE = "onOffState";
    public static final String STATE = "state";
    public static final String WATER_SAVER = "waterSaver";
    public static final String PRESENCE = "presence";
    public static final String STATUS = "status";
    public static final String ACTIVE = "active";
    public static final String TYPE = "type";
    public static final String WEATHER = "weather";
    public static final String DELAY = "delay";
    public static final String NEXT = "next";
    public static final String ZONE = "zone";
    public static final String ZONES = "zones";
    public static final String ZONES_COUNT = "zones.count";
    public static final String DEVICES = "devices";
    public static final String DEVICES_COUNT = "devices.count";
    public static final String NOW = "now";
    public static final String TIME = "time";
    public static final String NUMBER = "number";
    public static final String ICON = "icon";
    public static final String IMAGE = "image";
    public static final String CURRENT = "current";
    public static final String IS_LOW = "isLow";
    public static final String ZONE_ID = "zoneId";
    public static final String DURATION = "duration";
    public static final String SAVER_VALUE = "saverValue";
    public static final String CONTROL = "control";

    /**
     * These states are lower-case, but preparePutRequest upper-cases them before sending, so the
     * server receives "ON" or "OFF".
     */
    public static final String STATE_ON = "on";
    public static final String STATE_OFF = "off";
    public static final String STATE_OFF_ON_WHEEL = "off_on_wheel";

    /**
     * Resource base path. preparePutRequest adds the path elements below, filling /:id with the
     * device id from the bundle's "id" entry.
     */
    public static final String DATA_URI = "/irrigation";
    public static final String DATA_URI_ON_OFF_STATE = "/onOffState";
    public static final String DATA_URI_DEVICE_ID = "/:id";
    public static final String DATA_URI_SELECTED_DEVICE = "/selectedDevice";
    public static final String DATA_URI_WATER_NOW = "/state";
    public static final String DATA_URI_RAIN_DELAY = "/delay";
    public static final String DATA_URI_WATER_SAVER = "/saver";
    public static final String DATA_URI_CONTROL = "/control";
    public static final String DATA_URI_STOP = "/stop";
    public static final String DEVICE_ID = "deviceId";

    /**
     * Values of the TYPE bundle entry. Bundle.getInt returns 0 when TYPE is absent, so a bundle
     * without it is handled as PUT_SELECTED_CONTROLLER.
     */
    public static final int PUT_SELECTED_CONTROLLER = 0;
    public static final int PUT_ON_OFF_STATE = 1;
    public static final int PUT_RAIN_DELAY = 2;
    public static final int PUT_WATER_NOW = 3;
    public static final int PUT_CONTROL = 4;
    public static final int PUT_STOP = 5;
    public static final int PUT_WATER_SAVER = 6;

    public IrrigationResource(Context context) {
        super(context);
    }

    @Override
    protected String getResourceBase() {
        return DATA_URI;
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle parameters, BaseResource.RequestBuilder chainedBuilder) {
        return chainedBuilder.build();
    }


    @Override
    protected HttpRequestBase preparePutRequest(HttpClient client, Bundle parameters, BaseResource.RequestBuilder chainedBuilder) {
        int type = parameters.getInt(TYPE);
        String id = parameters.getString("id");
        // A type outside 0 to 6 matches no case, and the builder is built with nothing added.
        switch (type) {
            // Selecting a controller sends the device id as the deviceId request parameter instead
            // of placing it in the path.
            case PUT_SELECTED_CONTROLLER:
                chainedBuilder.addRequestParameter(DEVICE_ID, id)
                        .addPathElement(DATA_URI_SELECTED_DEVICE);
                break;
            // Watering now needs a zone id and a duration. A missing duration is read as 0 and
            // sent as "0".
            case PUT_WATER_NOW:
                String zoneId = parameters.getString(ZONE_ID);
                int duration = parameters.getInt(DURATION);
                chainedBuilder.addPathElement(DATA_URI_DEVICE_ID)
                        .addPathParameter("id", id)
                        .addPathElement(DATA_URI_WATER_NOW)
                        .addRequestParameter(ZONE_ID, zoneId)
                        .addRequestParameter(DURATION, String.valueOf(duration));
                break;
            // For example, a true onOffState is sent as onOffState=ON on the /:id/onOffState path.
            case PUT_ON_OFF_STATE:
                boolean isOn = parameters.getBoolean(ON_OFF_STATE);
                String onOffState = isOn ? STATE_ON : STATE_OFF;
                chainedBuilder.addPathElement(DATA_URI_DEVICE_ID)
                        .addPathParameter("id", id)
                        .addPathElement(DATA_URI_ON_OFF_STATE)
                        .addRequestParameter(ON_OFF_STATE, onOffState.toUpperCase());
                break;
            // The delay is sent as its decimal string; for example, 24 becomes "24", and a missing
            // value becomes "0".
            case PUT_RAIN_DELAY:
                int delay = parameters.getInt(DELAY);
                chainedBuilder.addPathElement(DATA_URI_DEVICE_ID)
                        .addPathParameter("id", id)
                        .addPathElement(DATA_URI_RAIN_DELAY)
                        .addRequestParameter(DELAY, String.valueOf(delay));
                break;
            case PUT_WATER_SAVER:
                int saverValue = parameters.getInt(SAVER_VALUE);
                chainedBuilder.addPathElement(DATA_URI_DEVICE_ID)
                        .addPathParameter("id", id)
                        .addPathElement(DATA_URI_WATER_SAVER)
                        .addRequestParameter(SAVER_VALUE, String.valueOf(saverValue));
                break;
            // CONTROL must be present in the bundle, because it is upper-cased before sending; for
            // example, "start" is sent as "START".
            case PUT_CONTROL:
                String control = parameters.getString(CONTROL);
                chainedBuilder.addPathElement(DATA_URI_DEVICE_ID)
                        .addPathParameter("id", id)
                        .addPathElement(DATA_URI_CONTROL)
                        .addRequestParameter(CONTROL, control.toUpperCase());
                break;
            // Stop adds only the path and sends no request parameter.
            case PUT_STOP:
                chainedBuilder.addPathElement(DATA_URI_DEVICE_ID)
                        .addPathParameter("id", id)
                        .addPathElement(DATA_URI_STOP);
                break;
        }
        return chainedBuilder.build();
    }

    /**
     * Returns the "irrigation" bundle nested in the parent's parsed result, or null when the
     * parent's bundle has no entry under that key.
     */
    @Override
    protected Bundle processGetResponse(int statusCode, String response, Bundle parameters) throws JSONException {
        Bundle bundle = super.processGetResponse(statusCode, response, parameters);
        return bundle.getBundle(IRRIGATION);
    }

    /**
     * Adds nothing to the parent's PUT response handling.
     */
    @Override
    protected Bundle processPutResponse(int statusCode, String response, Bundle parameters) throws JSONException {
        return super.processPutResponse(statusCode, response, parameters);
    }

    /**
     * One irrigation zone. Number and image are set only by the four-argument constructor, while
     * the active flag, time and status are set afterwards and start as false, null and null.
     */
    public static class IrrigationZone extends AbstractEntity {
        private String image;
        private int number;
        private boolean isActive;
        private String time;
        private IrrigationZoneStatus status;

        public IrrigationZone(String id, String name) {
            super(id, name);
        }

        public IrrigationZone(String id, String name, int number, String image) {
            super(id, name);
            this.image = image;
            this.number = number;
        }

        public boolean isActive() {
            return isActive;
        }

        public void setActive(boolean isActive) {
            this.isActive = isActive;
        }

        public IrrigationZoneStatus getStatus() {
            return status;
        }

        public void setStatus(IrrigationZoneStatus status) {
            this.status = status;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public int getNumber() {
            return number;
        }

        public String getImage() {
            return image;
        }

        /**
         * Zone health with two values; a zone's status stays null until setStatus assigns one of
         * them.
         */
        public static enum IrrigationZoneStatus {
            OK,
            FAULT
        }
    }

    /**
     * Type strings for the two controller kinds this code names.
     */
    public class ControllerTypes {
        public final static String ORBIT_HOSE_END = "OrbitHoseEnd";
        public final static String ORBIT_SPRINKLER = "OrbitSprinkler";
    }

}
