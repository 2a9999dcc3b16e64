// Stand-in for android.test.AndroidTestCase (the Android test library's own throws "Stub!"), written from
// its callers in this project's tests: a JUnit 3 TestCase run under Robolectric, whose getContext() is
// the Robolectric application.
package android.test;

import android.content.Context;

import junit.framework.TestCase;

import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AndroidTestCaseRunner.class)
public abstract class AndroidTestCase extends TestCase {

	public Context getContext() {
		return RuntimeEnvironment.getApplication();
	}
}
