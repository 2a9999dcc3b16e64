/*
 * Fetches weather through a WeatherResource and reduces the response to a single outside
 * temperature. Test drive returns heating weather data from TestDriveUtil without writing any
 * cache.
 */
package uk.co.galdanor.alertme.dal.command.get;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.WeatherResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;

public class WeatherCommand extends AbstractGetCommand {

    @Override
    protected String getWidgetCacheName() {
        return  "heating_widget_cache";
    }

    @Override
    protected BaseResource createResource(Context ctx) {
        return new WeatherResource(ctx);
    }

    @Override
    protected Bundle processResourceExecutionResult(Bundle resultBundle, Bundle aRequestBundle) {
        // The base processing is replaced entirely and only 'temperature' survives: it is read
        // through tryGetDouble and stored as 'temperature.outside'. For example, a response
        // holding temperature 12 yields a bundle with just temperature.outside = 12.0.
        Bundle convertedBundle = new Bundle();
        Object temperatureObj = resultBundle.get("temperature");
        Double tempAsDouble = BaseResource.tryGetDouble(temperatureObj);
        convertedBundle.putDouble("temperature.outside", tempAsDouble);
        return convertedBundle;
    }

    @Override
    public Bundle executeTestDrive(Context ctx, Bundle aRequestBundle) {
        return TestDriveUtil.getHeatingWeatherData(ctx);
    }
}
