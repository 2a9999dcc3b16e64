/*
 * Launches the login screen, logs in to the host, and writes a PNG of each under target/ after
 * checking a key view is shown. Native graphics mode makes the drawing produce real pixels.
 */
package com.zenmetix.iris;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.galdanor.alertme.R;

import static org.junit.Assert.assertTrue;

/** The start: the manifest's launcher under Robolectric, with a screenshot of each screen under target/. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

	@Test
	public void launcherShowsTheLoginScreenThenTheHost() throws Exception {
		IrisLoginActivity login = launch();
		assertTrue(shown(login.findViewById(R.id.login_username_field)));
		screenshot(login, "target/start-login.png");

		IrisWidgetHostActivity host = logInToHost("alice");
		assertTrue(shown(host.findViewById(R.id.host_tabs)));
		screenshot(host, "target/start-host.png");
	}

	/**
	 * Measures the window's decor view at exactly 480 by 800, lays it out at that size, draws it
	 * into an ARGB bitmap of the same size and writes it as PNG.
	 */
	static void screenshot(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// Layout has to follow measure so every view has bounds before draw.
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File(path));
		// PNG is lossless, so the quality value 100 has no effect on the file.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
