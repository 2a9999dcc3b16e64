package com.zenmetix.iris;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.HomeServer;
import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as the system would: the launcher activity from the manifest, the
 * services it starts, and the home server stand-in on this machine that the alertme.server setting
 * points the app at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static HomeServer server;
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private int startId;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new HomeServer();
		System.setProperty("alertme.server", server.start(0));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void resetStatics() {
		uk.co.galdanor.alertme.WidgetsHostActivity.isShutdown = false;
		uk.co.galdanor.alertme.WidgetsHostActivity.isEventslistExpand = false;
	}

	@After
	public void stopServices() {
		for (Service service : services.values()) {
			service.onDestroy();
		}
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected AlertMeApplication alertMe() {
		return (AlertMeApplication) RuntimeEnvironment.getApplication();
	}

	/** Starts the manifest's launcher activity. */
	protected IrisLoginActivity launch() {
		return Robolectric.buildActivity(IrisLoginActivity.class).setup().get();
	}

	/** Types the credentials and taps log in, as a user would. */
	protected void logIn(IrisLoginActivity login, String username, String password) {
		((EditText) login.findViewById(R.id.login_username_field)).setText(username);
		((EditText) login.findViewById(R.id.login_password_field)).setText(password);
		login.findViewById(R.id.login_button_login).performClick();
	}

	/** Starts the activity the given one has started, as the system would. */
	@SuppressWarnings("unchecked")
	protected <A extends Activity> A next(Activity from, Class<A> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started by " + from, intent != null);
		String target = intent.getComponent().getClassName();
		Class<A> cls = expected;
		if (!expected.getName().equals(target) && !"uk.co.galdanor.alertme.WidgetsHostActivity".equals(target)) {
			throw new AssertionError("started " + target + ", expected " + expected.getName());
		}
		ActivityController<A> controller = Robolectric.buildActivity(cls, intent);
		return controller.setup().get();
	}

	/** The activity goes to the background (a screen it started, or the home screen, covers it), as the system would. */
	protected void leave(Activity activity) {
		android.app.Instrumentation instrumentation = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
	}

	/** The activity comes back to the front, given the result of the finished screen it started for one (or null). */
	protected void comeBack(Activity activity, Activity finished) {
		android.app.Instrumentation instrumentation = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnRestart(activity);
		instrumentation.callActivityOnStart(activity);
		if (finished != null) {
			shadowOf(activity).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		}
		instrumentation.callActivityOnResume(activity);
	}

	/** Logs out through the host's menu; the app opens the login screen and ends its process. */
	protected void logOutFromMenu(IrisWidgetHostActivity host) {
		host.onOptionsItemSelected(menuItem(host, host.getString(R.string.android_menu_logout)));
		next(host, IrisLoginActivity.class);
	}

	/** Logs in from the launcher and returns the host screen the app opens. */
	protected IrisWidgetHostActivity logInToHost(String username) {
		final IrisLoginActivity login = launch();
		logIn(login, username, "secret");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		IrisWidgetHostActivity host = next(login, IrisWidgetHostActivity.class);
		settleCommands();
		return host;
	}

	/**
	 * Runs the started services and the main looper until the condition holds: commands run on
	 * the services' worker threads and their results come back as broadcasts.
	 */
	protected void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				runServices();
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets the commands in flight finish and their results arrive. */
	protected void settle() {
		final long quietUntil[] = {0};
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				boolean busy = runServices() | !shadowOf(Looper.getMainLooper()).isIdle();
				long now = System.currentTimeMillis();
				if (busy || quietUntil[0] == 0) {
					quietUntil[0] = now + 600;
				}
				return now > quietUntil[0];
			}
		});
	}

	/** Like settle(), after the commands still running on the command services' worker threads have ended. */
	protected void settleCommands() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !servicesWorking();
			}
		});
		settle();
	}

	/** True while a command service still runs a command on its worker threads. */
	private boolean servicesWorking() {
		for (Service service : services.values()) {
			for (Class<?> cls = service.getClass(); cls != Service.class; cls = cls.getSuperclass()) {
				try {
					java.lang.reflect.Field commands = cls.getDeclaredField("commands");
					commands.setAccessible(true);
					java.util.Set<?> running = (java.util.Set<?>) commands.get(service);
					synchronized (running) {
						if (!running.isEmpty()) {
							return true;
						}
					}
				} catch (NoSuchFieldException e) {
					// not this class
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return false;
	}

	/** Delivers each intent started with startService to its service, created once as the system would. */
	private boolean runServices() {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		boolean ran = false;
		Intent intent;
		while ((intent = application.getNextStartedService()) != null) {
			try {
				Class<?> cls = Class.forName(intent.getComponent().getClassName());
				Service service = services.get(cls);
				if (service == null) {
					service = (Service) Robolectric.buildService((Class<Service>) cls, intent).create().get();
					services.put(cls, service);
				}
				// The system hands the service its own copy of the intent, by way of a parcel.
				android.os.Parcel parcel = android.os.Parcel.obtain();
				intent.writeToParcel(parcel, 0);
				parcel.setDataPosition(0);
				service.onStartCommand(Intent.CREATOR.createFromParcel(parcel), 0, ++startId);
				parcel.recycle();
				ran = true;
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return ran;
	}

	/** Taps the view and lets the screen redraw, as after a finger's touch. */
	protected static void press(View view) {
		assertTrue("cannot press " + view, view.isEnabled());
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the item at that position in the spinner's list, as a user would. */
	protected static void choose(android.widget.Spinner spinner, int position) {
		assertTrue("cannot choose in " + spinner, spinner.isShown() && spinner.isEnabled());
		spinner.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until a widget tells the user that the change it queued was saved or failed; returns that text. */
	protected String awaitSaved() {
		final String saved = app().getString(R.string.widget_common_toast_changes_saved);
		final String failed = app().getString(R.string.widget_common_toast_changes_failed);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return org.robolectric.shadows.ShadowToast.showedToast(saved) || org.robolectric.shadows.ShadowToast.showedToast(failed);
			}
		});
		String text = org.robolectric.shadows.ShadowToast.showedToast(saved) ? saved : failed;
		org.robolectric.shadows.ShadowToast.reset();
		return text;
	}

	/**
	 * Runs the clock to the shown widget's next refresh (every 10 s while it is in front) and waits
	 * until the widget with that code has the data it fetched.
	 */
	protected void nextRefresh(final String widget) {
		final boolean[] answered = {false};
		android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context context, Intent intent) {
				uk.co.galdanor.alertme.dal.service.CommandDescriptor descriptor = intent.getParcelableExtra(uk.co.galdanor.alertme.polling.PollingManager.COMMAND_DESCRIPTOR_EXTRA);
				answered[0] |= widget.equals(descriptor.getSenderId())
						&& alertMe().getPollingManager().getCommandById(descriptor.getCommandId()) instanceof uk.co.galdanor.alertme.dal.command.get.AbstractGetCommand;
			}
		};
		app().registerReceiver(receiver, new android.content.IntentFilter(uk.co.galdanor.alertme.dal.service.CommandExecutorService.COMMAND_COMPLETE_ACTION));
		org.robolectric.shadows.ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return answered[0];
			}
		});
		app().unregisterReceiver(receiver);
		settle();
	}

	protected static boolean shown(View view) {
		return view != null && view.isShown();
	}

	/** The options menu item with that title, as the activity builds and prepares its menu. */
	protected static android.view.MenuItem menuItem(Activity activity, String title) {
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}
}
