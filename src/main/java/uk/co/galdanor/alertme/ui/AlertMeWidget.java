/*
 * Wraps a subclass's inflated layout in a frame with a status overlay, and runs the subclass's
 * commands through the PollingManager, feeding the results back into subclass hooks. The
 * constructor builds the view, calls onViewCreated and registerCommands, and adds device-presence
 * checks when requiredDevices is non-null. It then starts a cache restore and schedules a Handler
 * runnable that reruns the bootstrap commands on an interval. attach schedules the repeating
 * commands and detach unregisters them. onReceived counts down the outstanding bootstrap ids and
 * dispatches each result on the UI thread. Properties named by in-flight interactive commands, or
 * reported pending by the service, are skipped when applying bundles, so server data does not
 * overwrite edits still being saved.
 */
package uk.co.galdanor.alertme.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.connectivity.AlertMeConnectivityManager;
import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.command.CheckDevicePresenceCommand;
import uk.co.galdanor.alertme.dal.command.WidgetCommand;
import uk.co.galdanor.alertme.dal.dao.DALConstants;
import uk.co.galdanor.alertme.dal.service.CommandExecutorService;
import uk.co.galdanor.alertme.dal.service.WidgetQueue;
import uk.co.galdanor.alertme.polling.PollingManager;
import uk.co.galdanor.alertme.ui.dialog.AlertMeInfoDialog;
import uk.co.galdanor.alertme.utils.AlertMeLog;

public abstract class AlertMeWidget {
    /**
     * onReceived routes every result with this request id to deviceAvailabilityUpdated instead of
     * onUpdateReceived, so subclass commands must use other ids.
     */
    private static final int REQUEST_CHECK_DEVICES = 1617;
    /**
     * Request id passed to restoreUiFromCache when the restore is not tied to a server response,
     * as in the constructor and after a failed interaction.
     */
    protected static final int CACHE_RESTORE = -1;
    protected static final int DEFAULT_REFRESH_PERIOD = 10000;

    /**
     * Repeating commands, scheduled by attach and unregistered by detach. RegisteredCommand does
     * not override equals, so two registrations of the same class stay as separate entries.
     */
    private final Set<RegisteredCommand> mRegisteredCommands = new HashSet<RegisteredCommand>();
    /**
     * Bootstrap commands, executed in registration order by each runBootstrapCommands variant. The
     * device check is appended after the subclass's own bootstraps.
     */
    private final ArrayList<RegisteredCommand> mBootstrapCommands = new ArrayList<RegisteredCommand>();
    private OverlaidLayout mWidgetFrame;
    private boolean mAttached = false;
    private OverlaidLayout mLoading;
    /**
     * Request ids of bootstrap commands still awaiting a response; emptying it ends the bootstrap
     * phase. Two bootstraps sharing a request id collapse into one entry, so the first of their
     * responses clears it.
     */
    private Set<Integer> mRunningBootstraps = new HashSet<Integer>();
    /**
     * Property names the command service reports as pending. onUpdateReceived clears them after
     * applying a response unless a cache restore is pending, in which case the restore task clears
     * them.
     */
    private Set<String> updatePendingChangeProperties = new HashSet<String>();
    /**
     * Keys of arguments sent by this widget's interactive commands, cleared once the interaction
     * leaves the RUNNING state.
     */
    private Set<String> interactionPendingChangeProperties = new HashSet<String>();
    /**
     * Set from the presence-check result. widgetReportedMissing is set separately by subclasses
     * through setDeviceMissing.
     */
    private boolean deviceMissing = false;
    private boolean widgetReportedMissing = false;
    private boolean gettingBootstrapData = false;
    private BootstrapsListener bootstrapsListener;
    private int mConnectivityState = AlertMeConnectivityManager.STATE_YELLOW;
    /**
     * Set when a response needs a cache restore to follow. While it is set, onUpdateReceived keeps
     * updatePendingChangeProperties; RestoreUiFromCacheTask clears the flag and that set together.
     */
    private AtomicBoolean restoreFromCache = new AtomicBoolean();
    /**
     * Delay in milliseconds between periodic bootstrap reruns: 120000 (two minutes) by default,
     * lowered to 10000 by onFocus and restored by onUnfocus.
     */
    protected int mUpdateInterval = 2*60*1000;
    protected Runnable mUpdateWidgetRunnable;
    protected Handler mOnLoadUpgrade;
    
    private Tracker mTracker;

    protected WidgetSwitchListener widgetSwitchListener;

    protected final String mName;
    private final String mId;
    protected WidgetFactory mWidgetFactory;
    private final View mView;
    private final Context mContext;
    private final PollingManager mPollingManager;
    private SharedPreferences settings;
    private UserManager userManager;

    /**
     * Created when the class loads, so it is bound to the looper of that thread and shared by
     * every widget.
     */
    protected static final Handler handler = new Handler();
    /**
     * Static so that a new read-only toast from any widget cancels the one already showing.
     */
    private static Toast readOnlyToast;
    
    private static final String TAG = "AlertMeWidget";
    private static final int DEVICE_REFRESH_REPEAT_PERIOD = 60000;

    /**
     * The order matters. The view must exist before onViewCreated, and registerCommands runs
     * before registerMandatoryCommands so the device check follows the subclass bootstraps. The
     * overridden hooks run from this constructor, before the subclass's own field initializers
     * have run.
     */
    public AlertMeWidget(Context context, int layoutId, String name, final String id) {
        mName = name;
        mContext = context;
        mId = id;
        AlertMeApplication application = AlertMeApplication.getApplication(mContext);
        mPollingManager = application.getPollingManager();
        mWidgetFactory = AlertMeApplication.getApplication(mContext).getWidgetFactory();
        mConnectivityState = application.getConnectivityManager().getState();
        userManager = application.getUserManager();
        mView = createView(mContext, layoutId);
        onViewCreated(mView);
        registerCommands();
        registerMandatoryCommands();
        // Starts an asynchronous load so cached values appear before any server response.
        restoreUiFromCache(CACHE_RESTORE);
        mUpdateWidgetRunnable = new Runnable() {
            public void run() {
							if ((id.equals("THERMOSTAT"))||(id.equals("ALARM"))) {
						
							runBootstrapCommandsNoOverlay(bootstrapsListener);
						}else{
							runBootstrapCommandsNoOverlay(bootstrapsListener);
							
						}
						// Reposts itself and reads mUpdateInterval at run time, so an interval set
						// by onFocus or onUnfocus applies from the next cycle.
						mOnLoadUpgrade.postDelayed(mUpdateWidgetRunnable, mUpdateInterval);            	
    
            }
        };
        
        // The runnable reads this field only when it runs, which is after this assignment; the
        // first run comes after mUpdateInterval, two minutes by default.
        mOnLoadUpgrade = new Handler();
		mOnLoadUpgrade.postDelayed(mUpdateWidgetRunnable, mUpdateInterval);
        
    }
    
    /**
     * True from the start of a bootstrap run until its last outstanding response has arrived in
     * onReceived.
     */
    public boolean runningBootstraps() {
        return gettingBootstrapData;
    }

    public void setWidgetSwitchListener(WidgetSwitchListener widgetSwitchListener) {
        this.widgetSwitchListener = widgetSwitchListener;
    }
    
    public void setTracker(Tracker tracker) {
    	mTracker = tracker;
    }
    
    public Tracker getTracker() {
    	return mTracker;
    }
    
    public String getGoogleAnalyticsMarker() {
    	return mId;
    }

    /**
     * Reports only the flag set through setDeviceMissing, not the result of the presence check.
     */
    protected boolean isDeviceMissing() {
        return widgetReportedMissing;
    }

    /**
     * When the subclass names required devices, adds a one-off bootstrap presence check plus a
     * repeating one every 60000 ms that does not wake the device. Both share REQUEST_CHECK_DEVICES
     * and the same argument Bundle.
     */
    private void registerMandatoryCommands() {
        String[] requiredDevices = requiredDevices();
        if (requiredDevices != null) {
            Bundle args = new Bundle();
            args.putStringArray("devices", requiredDevices);
            registerBootstrapCommand(CheckDevicePresenceCommand.class, REQUEST_CHECK_DEVICES, args);
            registerCommand(CheckDevicePresenceCommand.class, DEVICE_REFRESH_REPEAT_PERIOD,
                    false, args, REQUEST_CHECK_DEVICES);
        }
    }
    
    public String getName() {
        return mName;
    }

    /**
     * Read by OverlaidLayout while createView runs in the base constructor, so an override must
     * not depend on subclass fields.
     */
    public boolean requiresDialog() {
        return false;
    }

    protected abstract void onViewCreated(View view);

    protected abstract void registerCommands();

    public String getId() {
		return mId;
	}

	/**
	 * mLoading is added after the content, so it draws above it and, while its overlay shows,
	 * takes the touches. showOverlay and removeOverlay act on mLoading.
	 */
	private View createView(Context context, int layoutId) {
        mWidgetFrame = new OverlaidLayout(mContext);
        mLoading = new OverlaidLayout(mContext);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the view's layout params come from the addView call below.
        View v = inflater.inflate(layoutId, null);
        mWidgetFrame.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mWidgetFrame.addView(mLoading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return mWidgetFrame;
    }

    /**
     * Does nothing in test-drive mode. Otherwise it shows the overlay only while the
     * "my_first_time" preference is still true (default true). removeOverlay sets that preference
     * false, so later calls show nothing.
     */
    protected void showOverlay(String str) {
    	if (!userManager.isTestDrive()) {
    		settings = mContext.getSharedPreferences("MyPrefsFile", 0);
    		boolean firstTime = settings.getBoolean("my_first_time", true);
    		if(firstTime)
    		{
    			mLoading.showOverlay(str);
    		}
    		
    	}
    }

    /**
     * Always hides the overlay, and outside test drive writes "my_first_time" as false with a
     * synchronous commit.
     */
    protected void removeOverlay() {
        mLoading.hideOverlay();
    	if (!userManager.isTestDrive()) {
			settings = mContext.getSharedPreferences("MyPrefsFile", 0);
			settings.edit().putBoolean("my_first_time", false).commit();
    	}
    }

    public boolean isOverlayDisplayed() {
        return mWidgetFrame.mOverlayDisplayed;
    }

    /**
     * The three connectivity states are the only ones acted on. GREEN with nothing outstanding
     * hides the overlay. RED shows the reconnecting text even while bootstrapping. YELLOW, or a
     * bootstrap in GREEN, shows the retrieving text. Any other state leaves the overlay
     * unchanged unless a device is missing.
     */
    private void updateOverlay() {
        if (mConnectivityState == AlertMeConnectivityManager.STATE_GREEN && !gettingBootstrapData && !deviceMissing && !widgetReportedMissing) {
            removeOverlay();
        } else if (mConnectivityState != AlertMeConnectivityManager.STATE_YELLOW && (!gettingBootstrapData || mConnectivityState == AlertMeConnectivityManager.STATE_RED)) {
            if (mConnectivityState == AlertMeConnectivityManager.STATE_RED) {
                showOverlay(getContext().getString(R.string.widget_common_status_reconnecting));
            } else if (deviceMissing) {
                showOverlay(getContext().getString(getDeviceMissingMessageResource()));
            } else if (widgetReportedMissing) {
                showOverlay(getContext().getString(getDeviceMissingMessageResource()));
            }
        } else {
            showOverlay(getContext().getString(R.string.widget_common_status_retrieving_data));
        }
    }

    protected int getDeviceMissingMessageResource() {
        return R.string.widget_common_status_device_missing;
    }

    /**
     * Each returned name is looked up as a boolean key in the presence-check result. A non-null
     * array enables the device checks registered in the constructor.
     */
    protected String[] requiredDevices() {
        return null;
    }

    /**
     * The widget's context must be an Activity, or the cast throws.
     */
    protected void startActivityForResult(Intent i, int requestCode) {
        ((Activity) getContext()).startActivityForResult(i, requestCode);
    }

    public void onActivityResult(int requestCode, int responseCode) {

    }

    /**
     * A one-off presence check whose result comes back through onReceived under
     * REQUEST_CHECK_DEVICES. If a bootstrap run is in progress, that response also removes the id
     * from the outstanding set.
     */
    public void checkDevices() {
        String[] requiredDevices = requiredDevices();
        if (requiredDevices != null) {
            Bundle args = new Bundle();
            args.putStringArray("devices", requiredDevices);
            executeCommand(CheckDevicePresenceCommand.class, REQUEST_CHECK_DEVICES, args);
        }
    }

    /**
     * Bootstrap entries carry no interval; they run only when a runBootstrapCommands variant is
     * called, not on attach.
     */
    protected void registerBootstrapCommand(Class<? extends WidgetCommand> clazz, int requestId, Bundle arguments) {
        RegisteredCommand rc = new RegisteredCommand();
        rc.commandClass = clazz;
        rc.arguments = arguments;
        rc.requestId = requestId;

        mBootstrapCommands.add(rc);
    }

    /**
     * Only entries present when attach runs get scheduled; one registered while attached is picked
     * up on the next attach.
     */
    protected void registerCommand(Class<? extends WidgetCommand> clazz, long intervalMillis,
            boolean wake, Bundle arguments, int requestId) {
        RegisteredCommand rc = new RegisteredCommand();
        rc.commandClass = clazz;
        rc.intervalMillis = intervalMillis;
        rc.wake = wake;
        rc.arguments = arguments;
        rc.requestId = requestId;

        mRegisteredCommands.add(rc);
    }

    /**
     * One-off execution through the polling manager, which returns the command id.
     */
    protected String executeCommand(Class<? extends WidgetCommand> clazz, int requestId,
            Bundle arguments) {
        return mPollingManager.executeCommand(this, clazz, requestId, arguments);
    }

    protected String StopexecuteCommand(Class<? extends WidgetCommand> clazz, int requestId,
            Bundle arguments) {
        return mPollingManager.StopexecuteCommand(this, clazz, requestId, arguments);
    }

    /**
     * Same as the full overload with immediate set to false.
     */
    protected String executeInteractiveCommand(Class<? extends WidgetCommand> clazz, int requestId,
            Bundle arguments, int... pruneIds) {
        return executeInteractiveCommand(clazz, requestId, false, arguments, pruneIds);
    }

    protected boolean widgetSpecificPermissions() {
        return false;
    }

    /**
     * The user's read-only status applies unless the subclass grants its own permissions through
     * widgetSpecificPermissions.
     */
    public boolean readOnly() {
        return !widgetSpecificPermissions() && AlertMeApplication.getApplication(mContext).getUserManager().isReadOnly();
    }

    /**
     * Swaps in the disabled thumb and drops the change listener. The touch listener returns true
     * for every event, consuming it, so the bar cannot be dragged and a toast appears instead.
     */
    public void makeSeekBarReadOnly(SeekBar seekBar) {
        Drawable d = getContext().getResources().getDrawable(R.drawable.slider_thumb_off);
        seekBar.setThumb(d);
        seekBar.invalidate();
        seekBar.setOnSeekBarChangeListener(null);

        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showReadOnlyToast();
                return true;
            }
        });
    }

    /**
     * In read-only mode this shows a toast and returns null without sending anything. Otherwise
     * the argument keys are marked pending locally and in PollingManager, so incoming updates skip
     * those properties until the interaction ends. The arguments Bundle must be non-null.
     */
    protected String executeInteractiveCommand(Class<? extends WidgetCommand> clazz, int requestId,
            boolean immediate, Bundle arguments, int... pruneIds) {
        if (readOnly()) {
            showReadOnlyToast();
            return null;
        }

        interactionPendingChangeProperties.addAll(arguments.keySet());
        PollingManager.addPendingProperties(getId(), arguments.keySet());
        return mPollingManager.executeInteractiveCommand(this, clazz, requestId, immediate, arguments,
                pruneIds);
    }

    /**
     * The Handler is bound to the calling thread's looper, so this must be called from a thread
     * that has one, normally the UI thread.
     */
    protected void showReadOnlyToast() {
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                if (readOnlyToast != null) {
                    readOnlyToast.cancel();
                }
                readOnlyToast = Toast.makeText(mContext, R.string.you_are_not_allowed_to_make_changes,
                        Toast.LENGTH_LONG);
                readOnlyToast.show();
            }
        });
    }

    /**
     * Stores the listener even when there are no bootstraps; in that case it is never called. The
     * outstanding set is cleared and refilled, so a new run replaces the ids of any earlier,
     * unfinished one.
     */
    public void runBootstrapCommands(BootstrapsListener listener) {
        bootstrapsListener = listener;
        if (!mBootstrapCommands.isEmpty()) {
            gettingBootstrapData = true;
            updateOverlay();
            mRunningBootstraps.clear();
            for (RegisteredCommand rc : mBootstrapCommands) {
                executeCommand(rc.commandClass, rc.requestId, rc.arguments);
                mRunningBootstraps.add(rc.requestId);
            }
        }
    }
    
    /**
     * Used by the periodic runnable. The overlay is left as is, but gettingBootstrapData still
     * becomes true, which changes what the next updateOverlay shows.
     */
    public void runBootstrapCommandsNoOverlay(BootstrapsListener listener) {
        bootstrapsListener = listener;
        if (!mBootstrapCommands.isEmpty()) {
            gettingBootstrapData = true;
            mRunningBootstraps.clear();
            for (RegisteredCommand rc : mBootstrapCommands) {
                executeCommand(rc.commandClass, rc.requestId, rc.arguments);
                mRunningBootstraps.add(rc.requestId);
            }
        }
    }

    /**
     * Keeps whatever listener an earlier call stored, so it can still fire when this run
     * completes.
     */
    public void runBootstrapCommands() {
        if (!mBootstrapCommands.isEmpty()) {
            gettingBootstrapData = true;
            updateOverlay();
            mRunningBootstraps.clear();
            for (RegisteredCommand rc : mBootstrapCommands) {
                executeCommand(rc.commandClass, rc.requestId, rc.arguments);
                mRunningBootstraps.add(rc.requestId);
            }
        }
    }
    
    /**
     * Only cancels the pending periodic rerun; commands already sent still deliver, and onFocus or
     * onUnfocus posts the runnable again.
     */
    public void StopRunningBootstrapCommands() {
		  mOnLoadUpgrade.removeCallbacks(mUpdateWidgetRunnable);
	}

    /**
     * The returned id is stored in rc.id and is what detach uses to unregister.
     */
    private String scheduleCommand(RegisteredCommand rc) {
        return mPollingManager.registerRepeatingCommand(this, rc.commandClass, rc.intervalMillis,
                rc.requestId, rc.wake, rc.arguments);
    }

    protected boolean isPropertiesPendingChange() {
        return !interactionPendingChangeProperties.isEmpty() || !updatePendingChangeProperties.isEmpty();
    }

    protected boolean isPropertyPendingChange(String property) {
        return interactionPendingChangeProperties.contains(property) || updatePendingChangeProperties.contains(property);
    }

    /**
     * Does nothing if already attached. onAttach runs before scheduling, and setTracker must have
     * been called beforehand because sendView is called on mTracker.
     */
    public final void attach() {
        if (!isAttached()) {
            onAttach();
            for (RegisteredCommand rc : mRegisteredCommands) {
                rc.id = scheduleCommand(rc);
            }
            mAttached = true;
            mTracker.sendView("widget." + getGoogleAnalyticsMarker());
        }
    }
    
    /**
     * Bootstrap bookkeeping runs on the calling thread; only the dispatch is moved to the UI
     * thread. remove ignores ids that are not outstanding, such as repeating-command results. On
     * the last id, the listener fires once and is dropped, and the overlay is refreshed only in
     * GREEN.
     */
    public final void onReceived(String commandId, final int requestId, final Bundle data) {
        if (!mRunningBootstraps.isEmpty()) {
            mRunningBootstraps.remove(requestId);
            if (mRunningBootstraps.isEmpty()) {
                gettingBootstrapData = false;
                if (bootstrapsListener != null) {
                    bootstrapsListener.bootstrapComplete();
                    bootstrapsListener = null;
                }
                if (mConnectivityState == AlertMeConnectivityManager.STATE_GREEN) {
                    updateOverlay();
                }
            }
        }
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (requestId) {
                    case REQUEST_CHECK_DEVICES:
                        deviceAvailabilityUpdated(data);
                        break;

                    default:
                        onUpdateReceived(mContext, data, requestId);
                }
            }
        });
    }

    /**
     * An empty bundle leaves the flags unchanged and goes straight to the hook. A device whose key
     * is absent reads as false: with devices {"a","b"} and data {a:true}, "b" marks the device
     * missing and returns early, skipping onDeviceAvailabilityUpdated. requiredDevices must be
     * non-null here.
     */
    protected void deviceAvailabilityUpdated(Bundle data) {
        data.remove(CommandExecutorService.PENDING_PROPERTIES_EXTRA);
        if (!data.keySet().isEmpty()) {
            String[] devices = requiredDevices();
            for (String device : devices) {
                boolean presence = data.getBoolean(device);
                if (!presence) {
                    deviceMissing = true;
                    updateOverlay();
                    return;
                }
            }
            deviceMissing = false;
            updateOverlay();
        }
        onDeviceAvailabilityUpdated();
    }

    protected void onDeviceAvailabilityUpdated() {
    }

    /**
     * Matches the id returned by scheduling; after detach every id is null, so nothing matches.
     */
    private boolean isRegistered(String commandId) {
        for (RegisteredCommand rc : mRegisteredCommands) {
            if (commandId.equals(rc.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pending-properties extra is merged and then removed, so it is never applied as a UI
     * property. An error goes to onErrorResponse, and a relogin flag is only logged. An empty
     * bundle triggers a cache restore under this request id; otherwise the data is applied, and
     * for the "DASHBOARD" id the restore flag is also set so the pending set survives.
     */
    private void onUpdateReceived(Context context, Bundle data, int requestId) {
        String[] pendingUpdateProperties = (String[]) data.getSerializable(CommandExecutorService.PENDING_PROPERTIES_EXTRA);
        data.remove(CommandExecutorService.PENDING_PROPERTIES_EXTRA);

        if (pendingUpdateProperties != null) {
            Collections.addAll(updatePendingChangeProperties, pendingUpdateProperties);
        }

        if (data.getBoolean(DALConstants.PARAM_ERROR, false)) {
            AlertMeLog.e(TAG, "Received error response from server " + getName());
            onErrorResponse(data, requestId);
        } else if (data.getBoolean("relogin_required", false)) {
        	 AlertMeLog.e(TAG, "Received relogin required from server " + getName());
        } else {
            Set<String> keys = data.keySet();
            if (keys.isEmpty()) {
                restoreFromCache.set(true);
                restoreUiFromCache(requestId);
            } else {
                if ("DASHBOARD".equals(getId())) {
                    restoreFromCache.set(true);
                }
                deflateBundleData(data, requestId);
            }
        }

        // Clearing happens after the bundle is applied, so pending properties are still skipped
        // for this response. Example: data {temp} with pending ["temp"] skips temp now, then the
        // set empties and the next response applies it.
        if (!restoreFromCache.get()) {
            updatePendingChangeProperties.clear();
        }
    }

    protected void onErrorResponse(Bundle data, int requestId) {
    }

    protected void setDeviceMissing(boolean missing) {
        widgetReportedMissing = missing;
        updateOverlay();
    }

    /**
     * Called on the AsyncTask background thread; returning null means there is nothing to restore.
     */
    protected Bundle getCachedFieldsData() {
    	 return null;
    }

    protected void restoreUiFromCache(int requestId) {
        new RestoreUiFromCacheTask(requestId).execute();
    }

    /**
     * Calls updateUiProperty once per key that is not pending; the order follows the Bundle's key
     * set, which is unordered.
     */
    protected void deflateBundleData(Bundle data, int requestId) {
        if (data != null) {
            Set<String> keys = data.keySet();
            for (String key : keys) {
                if (!isPropertyPendingChange(key)) {
                    updateUiProperty(key, data, requestId);
                }
            }
        }
    }
    
    protected void updateUiProperty(String property, Bundle data, int requestId) {

    }

    /**
     * onDetach runs first, then each scheduled command is unregistered by its stored id and the id
     * is nulled, so a later attach reschedules them.
     */
    public final void detach() {
        if (isAttached()) {
            onDetach();
            for (RegisteredCommand rc : mRegisteredCommands) {
                mPollingManager.unregisterRepeatingCommand(this, rc.id);
                rc.id = null;
            }
            mAttached = false;
        }
    }
   
    public View getView() {
        return mView;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isAttached() {
        return mAttached;
    }

    public void onAttach() {
    }

    public void onDetach() {
    }

    public void onInteractionStateChange(Intent intent, int interactionState) {
        onInteractionStateChange(intent, interactionState, true);
    }

    /**
     * ERROR and TIMEOUT show the failed text and revert the UI from the cache. Any state but
     * RUNNING ends the interaction and unblocks its properties.
     */
    public void onInteractionStateChange(Intent intent, int interactionState, boolean showToast) {
        if (interactionState == WidgetQueue.STATE_ERROR || interactionState == WidgetQueue.STATE_TIMEOUT) {
            restoreUiFromCache(CACHE_RESTORE);
        }
        if (interactionState != WidgetQueue.STATE_RUNNING) {
            interactionPendingChangeProperties.clear();
            // Lets PollingManager recompute its shared pending set for this widget id, the
            // counterpart of addPendingProperties in executeInteractiveCommand.
            PollingManager.updatePendingProperties(getId());
        }

        if (showToast) {
            String text = null;
            int duration = 0;
            // RUNNING uses a long toast; SUCCESS, ERROR and TIMEOUT use short ones.
            switch (interactionState) {
                case WidgetQueue.STATE_RUNNING:
                    text = getContext().getResources().getString(R.string.widget_common_toast_saving_changes);
                    duration = Toast.LENGTH_LONG;
                    break;
                case WidgetQueue.STATE_SUCCESS:
                    text = getContext().getResources().getString(R.string.widget_common_toast_changes_saved);
                    duration = Toast.LENGTH_SHORT;
                    break;
                case WidgetQueue.STATE_ERROR:
                case WidgetQueue.STATE_TIMEOUT:
                    text = getContext().getResources().getString(R.string.widget_common_toast_changes_failed);
                    duration = Toast.LENGTH_SHORT;
                    break;
            }

            Toast toast = Toast.makeText(mContext, text, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Default info content; subclasses override it to supply their own view.
     */
    protected View getInfoDialogContentLayout() {
        return getInfoDialogDefault(getString(R.string.widget_default_info));
    }

    /**
     * Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
     * text into links, and the ScrollView lets long text scroll.
     */
    protected final View getInfoDialogDefault(String text) {
        TextView widgetInfoText = new TextView(mContext);
        widgetInfoText.setText(text);
        Linkify.addLinks(widgetInfoText, Linkify.ALL);

        ScrollView scrollViewLayout = new ScrollView(mContext);
        scrollViewLayout.addView(widgetInfoText);
        return scrollViewLayout;
    }

    /**
     * Sends an analytics event labelled with the lowercased name and value 1. A title icon is set
     * only when the tab factory returns something other than -1.
     */
    public void showInfoDialog() {
    	EasyTracker.getTracker().sendEvent("widget", "info", getName().toLowerCase(), 1L);
        AlertMeInfoDialog dialog = new AlertMeInfoDialog(mContext);
        dialog.setTitle(getName());
        dialog.setContentLayout(getInfoDialogContentLayout());

        AlertMeApplication application = AlertMeApplication.getApplication(mContext);
        int drawableId = application.getTabFactory().getTabResourceForDialog(getId());
        if (drawableId != -1) {
            dialog.setTitleDrawable(getContext().getResources().getDrawable(drawableId));
        }
        dialog.show();
    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * Stores the new state and recomputes the overlay from it.
     */
    public void onConnectivityStateChange(int state, int oldState) {
        mConnectivityState = state;
        updateOverlay();
    }
    
    public boolean isDetachable() {
    	return true;
    }

    protected Drawable getDrawable(int resourceId) {
        return getContext().getResources().getDrawable(resourceId);
    }

    protected String getString(int resourceId) {
        return getContext().getResources().getString(resourceId);
    }

    protected String getString(int resourceId, Object... format) {
        return getContext().getResources().getString(resourceId, format);
    }

    public void onPremiumStatusUpdate(boolean premium) {

    }

    
    /**
     * Cancels the pending rerun, shortens the interval to 10000 ms and reruns after 500 ms, so a
     * focused widget refreshes about every 10 seconds.
     */
    public void onFocus()
	{
		mOnLoadUpgrade.removeCallbacks(mUpdateWidgetRunnable);
		mUpdateInterval = 10*1000;
		mOnLoadUpgrade.postDelayed(mUpdateWidgetRunnable, 1*500);
	}

	/**
	 * Restores the 120000 ms interval and schedules the next rerun that far ahead.
	 */
	public void onUnfocus()
	{
		mOnLoadUpgrade.removeCallbacks(mUpdateWidgetRunnable);
		mUpdateInterval = 2*60*1000;
		mOnLoadUpgrade.postDelayed(mUpdateWidgetRunnable, 2*60*1000);
	}
	
	public void updateWidget() {
		
	}
	
    /**
     * Plain holder for one registration. id is filled from registerRepeatingCommand on attach and
     * nulled on detach, and equality is by identity.
     */
    private static class RegisteredCommand {
        Class<? extends WidgetCommand> commandClass;
        Bundle arguments;
        int requestId;
        long intervalMillis;
        String id;
        boolean wake;
    }

    /**
     * FrameLayout that can lay a text overlay over its children and, outside dialog mode, blocks
     * touches to them while the overlay shows.
     */
    class OverlaidLayout extends FrameLayout {
        private RelativeLayout mOverlay;
        private boolean mOverlayDisplayed;
        private TextView mOverlayTextView;

        public OverlaidLayout(Context context) {
            super(context);

            // Outside dialogs the frame fills its parent, with half the outer padding on each
            // side, the full value at the bottom and none on top. Example: 16 px gives 8 left, 8
            // right and 16 bottom.
            if (!requiresDialog()) {
                setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                Resources res = context.getResources();
                int paddingTop = 0;
                int paddingHorizontal = res.getDimensionPixelSize(R.dimen.widget_outer_paddings);
                int paddingBottom = res.getDimensionPixelSize(R.dimen.widget_outer_paddings);
                setPadding(paddingHorizontal / 2, paddingTop, paddingHorizontal / 2, paddingBottom);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Returning true intercepts every touch, so the children receive none while the
            // overlay shows; dialog mode keeps FrameLayout's default behaviour.
            return requiresDialog() ? super.onInterceptTouchEvent(ev) : mOverlayDisplayed;
        }

        /**
         * The overlay is inflated and added once, last, so it sits above the content; later calls
         * only make it visible and change its text.
         */
        public void showOverlay(String str) {
            mOverlayDisplayed = true;
            if (mOverlay == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (requiresDialog()) {
                    mOverlay = (RelativeLayout) inflater.inflate(R.layout.dialog_widget_overlay, null);
                } else {
                    mOverlay = (RelativeLayout) inflater.inflate(R.layout.widget_overlay_dark, null);
                }
                mOverlayTextView = (TextView) mOverlay.findViewById(R.id.overlay_text);
               
                addView(mOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            mOverlay.setVisibility(View.VISIBLE);
           mOverlayTextView.setText(str);
        }

        /**
         * Hides the overlay but keeps it attached, so the next showOverlay reuses it.
         */
        public void hideOverlay() {
            mOverlayDisplayed = false;
            if (mOverlay != null) {
                mOverlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads cached data off the UI thread and applies it in onPostExecute on the UI thread. If a
     * response had asked for this restore, it then clears the flag and the pending update set, so
     * later server data applies in full.
     */
    private class RestoreUiFromCacheTask extends AsyncTask<Void, Void, Bundle> {
        private int requestId;

        public RestoreUiFromCacheTask(int requestId) {
            this.requestId = requestId;
        }

        @Override
        protected Bundle doInBackground(Void... params) {
        	
            return getCachedFieldsData();
        }

        @Override
        protected void onPostExecute(Bundle data) {
            if (data != null) {
                deflateBundleData(data, requestId);
            }
            if (restoreFromCache.get()) {
                restoreFromCache.set(false);
                updatePendingChangeProperties.clear();
            }
        }
    }

    /**
     * True only for the four listed state strings; null yields false because equals is called on
     * the literals.
     */
    public boolean isMissing(String state)
    {
    	return ("DEVICE_MISSING".equals(state)||"NO_DATA".equals(state)||"NO_DEVICE".equals(state)||"NOT_AVAILABLE".equals(state));
    }
    
    public interface WidgetSwitchListener {
        public void onWidgetSwitch(String widgetId);
    }

    /**
     * Called once, from the thread that delivered onReceived, when the last outstanding bootstrap
     * response of a run arrives.
     */
    public interface BootstrapsListener {
        public void bootstrapComplete();
    }
}
