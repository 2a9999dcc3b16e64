/*
 * Changes a camera's streaming state by sending a put to a CamerasResource tagged with
 * TYPE_STREAMING_STATE. Any playbackUrl in the response is then rewritten through
 * CameraRecordingCommand.setStreamScheme. Test drive hands the whole request to
 * TestDriveUtil.processStream.
 */
package uk.co.galdanor.alertme.dal.command.put;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.command.get.CameraRecordingCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.CamerasResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class CameraStateChangeCommand extends AbstractPutCommand {

    @Override
    protected BaseResource createResource(Context ctx) {
        return new CamerasResource(ctx);
    }

    /**
     * Overwrites any 'type' the caller supplied, so this command always issues a streaming-state
     * request.
     */
    @Override
    protected void updateBundle(Bundle requestBundle) {
        // add request type information into the request
        requestBundle.putInt("type", CamerasResource.TYPE_STREAMING_STATE);
    }

    @Override
    protected void updateResult(Context context, Bundle pResult, Bundle pRequest) {
        // A null response, or one without a playbackUrl key, passes through unchanged; otherwise
        // the URL is replaced in place under the same key.
        if (pResult != null && pResult.containsKey("playbackUrl")) {
            String playbackUrl = CameraRecordingCommand.setStreamScheme(pResult.getString("playbackUrl"));
            pResult.putString("playbackUrl", playbackUrl);
        }
    }

    @Override
    public Bundle execute(Context ctx, Bundle aRequestBundle) throws CommandExecutionException {
        return super.execute(ctx, aRequestBundle);
    }

    @Override
    public Bundle executeTestDrive(Context ctx, Bundle requestBundle) {
        return TestDriveUtil.processStream(ctx, requestBundle);
    }

}
