/*
 * Builds HTTP requests for the cameras endpoint and turns the server's JSON replies into Bundles.
 * For GET, the caller picks a variant with the integer "type" in the request bundle: the camera
 * list, paged recordings, one recording or a playback key. The same type later decides how
 * processGetResponse parses the reply. PUT changes a camera's streaming state and reads back a
 * playback URL, and the HTTP or RTSP protocol choice goes out with recording and streaming
 * requests. The paged-recordings request reads static fields of CameraWidget instead of the
 * bundle, so the widget must have set them before that request is built.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users.widgets;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.dal.dao.DALConstants;
import uk.co.galdanor.alertme.ui.widgets.camera.CameraWidget;
import uk.co.galdanor.alertme.utils.BundleUtils;
import uk.co.galdanor.alertme.utils.SystemVersionUtils;

public class CamerasResource extends BaseWidgetsResource {

    /**
     * Bundle key for the number of cameras parsed; readers use it to know how many "camerasN."
     * entry groups to read.
     */
    public static final String PROPERTY_CAMERAS_COUNT = "cameras.count";
    private static final String DATA_URI = "/cameras";
    /**
     * Path templates appended to the base path; each :name segment lines up with the name passed
     * to addPathParameter in prepareGetRequest or preparePutRequest.
     */
    private static final String DATA_URI_STREAMING_STATE = "/:id/streamingState";
    private static final String DATA_URI_PLAYBACK_KEY = "/:id/playbackKey";
    private static final String DATA_URI_RECORDING = "/:id/recordings/:recordingId";
    private static final String DATA_URI_RECORDINGS = "/:id/recordings/paged/:order/:cameraid/:recordingid";
    public static final String CAMERAS = "cameras";
    public static final String PROPERTY_AUTO_RECORD_DURATION = "autoRecordDuration";
    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_PRESENCE = "presence";
    public static final String PROPERTY_STREAMING_STATE = "streamingState";
    public static final String PROPERTY_PLAYBACK_URL = "playbackUrl";
    public static final String DEMO_CAMERA_NAME = "Wowza Demo Camera";
    public static final String DEMO_CAMERA_ID = "wowza_demo_camera";
    public static final String AGE = "age";
    public static final String LIMIT = "limit";
    public static final int DEFAULT_LIMIT = 16;
    public static final String PROPERTY_CAMERA_ID = "cameraId";
    public static final String PROPERTY_RECORDING_ID = "recordingId";

    public CamerasResource(Context context) {
        super(context);
    }

    @Override
    protected String getResourceBase() {
        return DATA_URI;
    }

    public static final String PROPERTY_PROTOCOL = "protocol";
    public static final String PROPERTY_PERCENTAGE = "percentage";
    public static final String PROPERTY_RUNNING_LOW = "runningLow";
    public static final String PROPERTY_UNAVAILABLE = "unavailable";
    public static final String ACTIVE_CAMERAS = "activeCameras";

    public static final String RTSP_PROTOCOL = "RTSP";
    public static final String HTTP_PROTOCOL = "HTTP";

    /**
     * Values for the bundle's "type" key, which defaults to TYPE_CAMERAS when absent; a type with
     * no branch of its own in prepareGetRequest, such as TYPE_CAMERAS, requests the base path
     * alone.
     */
    public static final int TYPE_CAMERAS = 0;
    public static final int TYPE_RECORDINGS = 1;
    public static final int TYPE_RECORDING = 2;
    public static final int TYPE_STREAMING_STATE = 3;
    public static final int TYPE_KEY = 4;
    public static final String STATE_STREAMING = "STREAMING";
    public static final String STATE_STOPPED = "STOPPED";
    public static final String STATE_RECORDING = "RECORDING";
    public static final int PARSE_INFO = 1;

    /**
     * Returns HTTP when SystemVersionUtils.isVersionNewerGingerbread235 reports true and RTSP
     * otherwise, so older platforms are served RTSP streams.
     */
    private String getProtocol() {
        return SystemVersionUtils.isVersionNewerGingerbread235() ? HTTP_PROTOCOL : RTSP_PROTOCOL;
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle dataBundle,
            RequestBuilder requestBuilder) {
        // The branches below each compare against a distinct type, so at most one adds path
        // elements.
        final int requestType = dataBundle.getInt("type", TYPE_CAMERAS);
        final String cameraId = dataBundle.getString(PROPERTY_CAMERA_ID);
        if (requestType == TYPE_RECORDINGS) {

            // The id segment is fixed to "all", and the paging cursor comes from CameraWidget's
            // static order, camera id and recording id, which must be non-null when this type is
            // requested.
            requestBuilder.addPathElement(DATA_URI_RECORDINGS)
                    .addPathParameter(PROPERTY_ID, "all")
                    .addPathParameter("order", CameraWidget.order)
                    .addPathParameter("cameraid", CameraWidget.mCameraId)
                    .addPathParameter("recordingid", CameraWidget.mRecordingId.replace(".mp4", ""));

        }

        if (requestType == TYPE_RECORDING) {
            final String recordingId = dataBundle.getString(PROPERTY_RECORDING_ID);
            requestBuilder.addPathElement(DATA_URI_RECORDING)
                    .addPathParameter(PROPERTY_ID, cameraId)
                    .addPathParameter(PROPERTY_RECORDING_ID, recordingId);
            // Only the single-recording request carries the protocol, since it is the one that
            // leads to playback.
            requestBuilder.addRequestParameter(PROPERTY_PROTOCOL, getProtocol());
        }

        if (requestType == TYPE_KEY) {
            requestBuilder.addPathElement(DATA_URI_PLAYBACK_KEY)
                    .addPathParameter(PROPERTY_ID, cameraId);
        }

        return requestBuilder.build();
    }

    /**
     * Builds the bundle key for a recording's playback URL; for example ("c1", "r2") gives
     * "recordings.c1.r2.playbackUrl".
     */
    public static String getPlaybackUrlKey(String cameraId, String recordingId) {
        return "recordings." + cameraId + "." + recordingId + "." + CamerasResource.PROPERTY_PLAYBACK_URL;
    }

    @Override
    protected HttpRequestBase preparePutRequest(HttpClient client, Bundle dataBundle,
            RequestBuilder requestBuilder) {
        final String cameraId = dataBundle.getString(PROPERTY_CAMERA_ID);
        // PUT always targets the streaming-state path; the desired state, such as STREAMING or
        // STOPPED, and the protocol travel as request parameters.
        requestBuilder.addPathElement(DATA_URI_STREAMING_STATE)
                .addPathParameter(PROPERTY_ID, cameraId)
                .addRequestParameter(PROPERTY_STREAMING_STATE,
                        dataBundle.getString(PROPERTY_STREAMING_STATE))
                .addRequestParameter(PROPERTY_PROTOCOL, getProtocol());
        return requestBuilder.build();
    }

    @Override
    protected Bundle processGetResponse(int statusCode, String body, Bundle dataBundle)
            throws JSONException {
        Bundle resultDataBundle;
        // A body that fails the base validity check yields an error bundle without any JSON
        // parsing.
        if (!isResponseValid(body)) {
            resultDataBundle = BundleUtils.createErrorBundle("Wrong server response");
        } else {
            JSONObject jsonObject = null;
            JSONArray jsonArray = null;
            // The body is parsed as an object or an array depending on its form, and the other
            // variable stays null.
            if (isResponseObject(body)) {
                jsonObject = new JSONObject(body);
            } else if (isResponseArray(body)) {
                jsonArray = new JSONArray(body);
            }

            final int requestType = dataBundle.getInt("type", TYPE_CAMERAS);

            // The camera list must be a JSON object and is parsed by this class's parseResponse;
            // other types hand the object or array to the base class parsers.
            if (requestType == TYPE_CAMERAS) {
                resultDataBundle = jsonObject == null ? BundleUtils.createErrorBundle("Wrong server response")
                        : parseResponse(jsonObject, PARSE_DEFAULT);
            } else if (jsonObject != null) {
                resultDataBundle = super.parseResponse(jsonObject, PARSE_DEFAULT);
            } else {
                resultDataBundle = super.parseResponse(jsonArray, PARSE_DEFAULT);
            }
        }
        return resultDataBundle;
    }

    @Override
    public Bundle parseResponse(JSONObject jsonObject, int parseType) throws JSONException {
        Bundle resultDataBundle = new Bundle();
        // The branch is picked by the numeric parseType: 1 (PARSE_INFO) reads only the active
        // camera count, 0 (TYPE_CAMERAS) reads the full camera list and storage, and any other
        // value returns an empty bundle.
        switch (parseType) {
            case PARSE_INFO:
                if (jsonObject.has(CamerasResource.ACTIVE_CAMERAS)) {
                    resultDataBundle.putInt(CamerasResource.ACTIVE_CAMERAS,
                            jsonObject.optInt(CamerasResource.ACTIVE_CAMERAS));
                }
                break;
            case TYPE_CAMERAS: {
                JSONArray camerasDataArray = jsonObject.optJSONArray(CAMERAS);
                // A missing or non-array "cameras" value gives a count of zero, so the loop is
                // skipped but the count is still stored.
                final int camerasCount = camerasDataArray == null
                        ? 0
                        : camerasDataArray.length();
                for (int i = 0; i < camerasCount; ++i) {
                    // Keys are flattened per camera, with no dot between the word and the index;
                    // camera 0's id goes under "cameras0.id" and camera 3's name under
                    // "cameras3.name".
                    String prefix = CAMERAS + i;
                    JSONObject cameraDataObject = camerasDataArray.getJSONObject(i);
                    String id = cameraDataObject.optString(PROPERTY_ID, null);
                    String name = cameraDataObject.optString(PROPERTY_NAME, null);
                    boolean isPresent = cameraDataObject.optBoolean(PROPERTY_PRESENCE);

                    // The server's recordingState is stored under the same "recordingState"
                    // suffix; a missing value is kept as null.
                    String streamingState = cameraDataObject.optString("recordingState", null);
                    JSONObject settings = cameraDataObject
                            .optJSONObject("settings");
                    // Cameras without a settings object report an auto-record duration of 0.
                    int autoRecordDuration = 0;
                    if (settings != null) {
                        autoRecordDuration = settings.optInt(PROPERTY_AUTO_RECORD_DURATION);
                    }
                    resultDataBundle.putString(prefix + "." + PROPERTY_ID, id);
                    resultDataBundle.putString(prefix + "." + PROPERTY_NAME, name);
                    resultDataBundle.putBoolean(prefix + "." + PROPERTY_PRESENCE, isPresent);
                    resultDataBundle.putString(prefix + ".recordingState",
                            streamingState);
                    resultDataBundle.putInt(prefix + "." + PROPERTY_AUTO_RECORD_DURATION,
                            autoRecordDuration);
                }
                resultDataBundle.putInt(PROPERTY_CAMERAS_COUNT, camerasCount);
                JSONObject storageObject = jsonObject.optJSONObject("storage");
                if (storageObject != null) {
                    boolean runningLow = storageObject.optBoolean(PROPERTY_RUNNING_LOW);
                    boolean autoDelete = storageObject.optBoolean("autoDelete");
                    long allocatedSpace = storageObject.optLong("allocatedSpace");
                    long freeSpace = storageObject.optLong("freeSpace");
                    // Free space as a percentage of allocated space; for example freeSpace 50 and
                    // allocatedSpace 200 give 25.0, and a zero in either value gives 0 instead of
                    // dividing.
                    double percentage = allocatedSpace == 0 || freeSpace == 0 ? 0 : 100.0 * freeSpace
                            / allocatedSpace;
                    resultDataBundle.putDouble(PROPERTY_PERCENTAGE, percentage);
                    // Only when storage is running low and auto-delete is off is it flagged, and
                    // storage is marked unavailable below 1 percent free; freeSpace 1 of 200 gives
                    // 0.5, so unavailable is true.
                    if (runningLow && !autoDelete) {
                        resultDataBundle.putBoolean(PROPERTY_RUNNING_LOW, true);
                        resultDataBundle.putBoolean(PROPERTY_UNAVAILABLE, percentage < 1);
                    } else {
                        resultDataBundle.putBoolean(PROPERTY_RUNNING_LOW, false);
                    }
                }
            }
                break;
            default:
                break;
        }

        return resultDataBundle;
    }

    @Override
    protected Bundle processPutResponse(int statusCode, String body, Bundle dataBundle)
            throws JSONException {
        Bundle resultDataBundle = new Bundle();
        // A non-empty body must be a JSON object; its playbackUrl is copied, or stored as null
        // when the key is absent.
        if (body != null && !"".equals(body)) {
            JSONObject jsonObject = new JSONObject(body);
            if (jsonObject.has(CamerasResource.PROPERTY_PLAYBACK_URL)) {
                resultDataBundle.putString(CamerasResource.PROPERTY_PLAYBACK_URL,
                        jsonObject.getString(CamerasResource.PROPERTY_PLAYBACK_URL));
            } else {
                resultDataBundle.putString(CamerasResource.PROPERTY_PLAYBACK_URL, null);
            }
        } else if (STATE_STREAMING.equals(dataBundle.getString(PROPERTY_STREAMING_STATE))) {
            resultDataBundle.putBoolean(DALConstants.PARAM_ERROR, true);
            resultDataBundle.putString(DALConstants.PARAM_ERROR_REASON, "Empty response from server");
        }
        return resultDataBundle;
    }

}
