/*
 * Sets up the app's shared objects once, when the process starts. onCreate stores the version
 * name, OS release and package name in static fields. It then builds one polling, user,
 * connectivity and accounts manager, and a cookie store that it puts into the shared HTTP local
 * context so requests made through that context use it. It builds the widget and tab factories
 * last, through overridable hooks. Other code reaches these objects through
 * getApplication(context) and the getters, which return null until onCreate has run.
 */
package uk.co.galdanor.alertme;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cytezo.sdk.ServerAuthentication;

import org.apache.http.client.protocol.ClientContext;

import uk.co.galdanor.alertme.connectivity.AlertMeConnectivityManager;
import uk.co.galdanor.alertme.dal.cache.AccountsManager;
import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.polling.PollingManager;
import uk.co.galdanor.alertme.ui.TabFactory;
import uk.co.galdanor.alertme.ui.WidgetFactory;
import uk.co.galdanor.alertme.utils.AlertMeCookieStore;
import uk.co.galdanor.alertme.utils.HttpClientFactory;

/**
 * @class AlertMeApplication
 * @brief This class represents the AlertMe application. It encapsulates common objects required
 * by the application and provides some methods for easy retrieval.
 */
public class AlertMeApplication extends Application
{
	/**
	 * Static so it can be read without an instance, but it is only set once onCreate runs.
	 */
	public static String versionName;
	public static String OSVersion;
    public static String PACKAGE;
	/**
	 * Not created in onCreate; it stays null until setMe3Authentication is called.
	 */
	private ServerAuthentication me3Authentication;

	public ServerAuthentication getMe3Authentication()
	{
		return me3Authentication;
	}

	public void setMe3Authentication(ServerAuthentication sa)
	{
		me3Authentication = sa;
	}

	/**
	 * Called when the application is created. Any initialization code is placed here.
	 */
	@Override public void onCreate()
	{
		super.onCreate();

		try
		{
			// If the package lookup fails, versionName stays null and the exception is only
			// printed.
			versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		OSVersion = Build.VERSION.RELEASE;

		PACKAGE = this.getApplicationContext().getPackageName();

		// Create managers
		mPollingManager = new PollingManager(this);
		mUserManager = new UserManager(this);
		mConnectivityManager = new AlertMeConnectivityManager(this);
		accountsManager = new AccountsManager(this);

		// The inline assignment keeps the new store in the field and registers it in the shared
		// context in one step.
		HttpClientFactory.getLocalContext().setAttribute(ClientContext.COOKIE_STORE,
				alertMeCookieStore = new AlertMeCookieStore(this));

		// Create the widget and tab factories
		mWidgetFactory = createWidgetFactory();
		tabFactory = createTabFactory();
	}

	public Intent getHomePageIntent()
	{
		return new Intent(this, LoginActivity.class);
	}
	
	/**
	 * Subclasses can override this hook, and createTabFactory, to supply their own factory;
	 * onCreate calls both after the managers exist.
	 */
	protected WidgetFactory createWidgetFactory()
    {
        return new WidgetFactory(getApplicationContext());
    }

    protected TabFactory createTabFactory()
    {
        return new TabFactory(getApplicationContext());
    }

	public TabFactory getTabFactory()
	{
	    return tabFactory;
	}

	public WidgetFactory getWidgetFactory()
	{
		return mWidgetFactory;
	}

	public PollingManager getPollingManager()
	{
		return mPollingManager;
	}

	public UserManager getUserManager()
	{
		return mUserManager;
	}

	public AlertMeConnectivityManager getConnectivityManager()
	{
		return mConnectivityManager;
	}

	public AccountsManager getAccountsManager()
	{
		return accountsManager;
	}

	public AlertMeCookieStore getAlertMeCookieStore() {
		return alertMeCookieStore;
	}

	private PollingManager mPollingManager;
	private UserManager mUserManager;
	private AlertMeConnectivityManager mConnectivityManager;
	private WidgetFactory mWidgetFactory;
	private TabFactory tabFactory;
	private AccountsManager accountsManager;
	private AlertMeCookieStore alertMeCookieStore;

    /**
     * Get the application from the specified context.
     * @param context The context.
     * @return A reference to the application associated with the context.
     */
	public static AlertMeApplication getApplication(Context context)
	{
		// Returns the context itself if it is the application; otherwise it casts the context's
		// application context, which throws ClassCastException if that is not an
		// AlertMeApplication.
		return context instanceof AlertMeApplication ? (AlertMeApplication)context : (AlertMeApplication)context.getApplicationContext();
	}
}
