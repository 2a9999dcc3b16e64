package uk.co.galdanor.alertme.dal.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import uk.co.galdanor.alertme.utils.AlertMeLog;
import uk.co.galdanor.alertme.utils.HttpClientFactory;

/**
 * Serves camera recording thumbnails from the disk cache kept by StorageUtilities.
 */
public class ThumbnailManager {

	private static final String TAG = "ThumbnailManager";

	/**
	 * Returns the cached thumbnail for the key, a recording id or a thumbnail URL. A URL that is
	 * not cached yet is downloaded with the shared client and session and then cached, so such a
	 * call must not run on the UI thread. The default drawable is returned when there is no image.
	 */
	public static Drawable getThumbnailDrawable(Drawable defaultDrawable, String key, Context context) {
		if (key == null) {
			return defaultDrawable;
		}
		File file = new File(StorageUtilities.getCacheDir(context), StorageUtilities.getFileName(key));
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (bitmap == null && key.startsWith("http")) {
			bitmap = download(key, file);
		}
		return bitmap == null ? defaultDrawable : new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Only a 200 response that decodes as an image is written to the cache.
	 */
	private static Bitmap download(String url, File file) {
		try {
			HttpResponse response = HttpClientFactory.getInstance().execute(new HttpGet(url),
					HttpClientFactory.getLocalContext());
			if (response.getEntity() == null) {
				return null;
			}
			byte[] data = EntityUtils.toByteArray(response.getEntity());
			Bitmap bitmap = response.getStatusLine().getStatusCode() == 200
					? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
			if (bitmap != null) {
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(data);
				} finally {
					out.close();
				}
			}
			return bitmap;
		} catch (Exception e) {
			AlertMeLog.e(TAG, "Failed loading thumbnail " + url, e);
			return null;
		}
	}
}
