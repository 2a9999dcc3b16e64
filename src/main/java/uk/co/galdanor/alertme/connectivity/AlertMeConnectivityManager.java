/*
 * Tracks a three-level connection state (yellow, red, green) and broadcasts
 * CONNECTION_CHANGE_ACTION, with the previous and new state as extras, when the state changes.
 * startManage picks a first state from the device's active network. It then registers a repeating
 * ConnectivityCommand every 10 s and listens for that command's results and for system
 * connectivity broadcasts. stopManage drops the pending timer and undoes all three registrations.
 * Entering yellow schedules a switch to red after 30 s, which any later state change cancels.
 * Test-drive users are set green and nothing is registered.
 */
package uk.co.galdanor.alertme.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.command.ConnectivityCommand;
import uk.co.galdanor.alertme.dal.service.CommandExecutorService;
import uk.co.galdanor.alertme.dal.service.ServiceResponseReceiver;
import uk.co.galdanor.alertme.polling.PollingManager;

public class AlertMeConnectivityManager {

	public static final int STATE_YELLOW = 0;
	public static final int STATE_RED = 1;
	public static final int STATE_GREEN = 2;

	public static final String STATE_EXTRA = AlertMeApplication.PACKAGE + ".STATE_EXTRA";
	public static final String PREVIOS_STATE_EXTRA = AlertMeApplication.PACKAGE + ".PREVIOS_STATE_EXTRA";

	public static final String CONNECTION_CHANGE_ACTION = AlertMeApplication.PACKAGE + ".CONNECTION_CHANGE_ACTION";
	public static final String NO_CONNECTION_ACTION = AlertMeApplication.PACKAGE + ".NO_CONNECTION_ACTION";

	private static final String WIDGET_CONNECTIVITY_MANAGER = "widget_connectivity_manager";
	private static final int PING_REQUEST = 19;
	private static final int UPDATE_PERIOD = 10000;
	private static final int YELLOW_TIME = 30000;

	/**
	 * A shared flag. While it is false and a network is active, onStateChanged forces green
	 * whatever the ping result says.
	 */
	public static boolean hubConnect = true;

	private Context mContext;

	private int state;

	private PollingManager mPollingManager;

	private ServiceResponseReceiver mCommandsReceiver;
	private BroadcastReceiver mConnectivityReceiver;

	private Handler handler;
	/**
	 * Tags the posted runnables, so removeCallbacksAndMessages(token) cancels only this manager's
	 * timer.
	 */
	private Object token;

	/**
	 * Makes the first setState broadcast even when the state is unchanged. The initial yellow
	 * followed by setState(STATE_YELLOW) still sends one broadcast.
	 */
	private boolean firstTime = true;

	public AlertMeConnectivityManager(Context context){
		mContext = context;
		state = STATE_YELLOW;
		handler = new Handler();
		token = new Object();
		mPollingManager = AlertMeApplication.getApplication(mContext).getPollingManager();
	}

	public void startManage(boolean reset){
		if (AlertMeApplication.getApplication(mContext).getUserManager().isTestDrive()) {
			setState(STATE_GREEN);
		} else {
			// On reset, yellow is broadcast first and its red timer is started. The green or red
			// set just after cancels that timer again.
			if (reset) {
				setState(STATE_YELLOW);
			}

			if (isNetworkAvailable()) {
				setState(STATE_GREEN);
			} else {
				setState(STATE_RED);
			}

			registerConnectionCheckCommand();
			registerCommandReceiver();
			registerConnectionStateChangeReceiver();
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return (activeNetworkInfo != null) && (activeNetworkInfo.isConnected());
	}
	
	public void stopManage(){
		handler.removeCallbacksAndMessages(token);
		unregisterCommandReceiver();
		unregisterConnectionCheckCommand();
		unregisterConnectionStateChangeReceiver();
	}

	/**
	 * A successful check moves any other state to green. A failed one moves only green (or a state
	 * not yet broadcast) to yellow. From yellow or red a failure changes nothing, so yellow's
	 * timer runs on to red.
	 */
	private void onStateChanged(boolean isConnected){

		if (!hubConnect && isNetworkAvailable()) {
			setState(STATE_GREEN);
		} else {
			if (isConnected) {
				if(state != STATE_GREEN){
					setState(STATE_GREEN);
				}
			} else {
				if(state == STATE_GREEN || firstTime) {
					setState(STATE_YELLOW);
				}
			}
		}
	}

	private void startTimerStateSwitch(final int state) {
		handler.postAtTime(new Runnable() {
			@Override
			public void run() {
				setState(state);
			}
		}, token, SystemClock.uptimeMillis() + YELLOW_TIME);
	}

	private void setState(int newState){
		// Reads the previous state into the intent before overwriting it. It then cancels any
		// pending switch before starting a new one, so only one timer is ever live.
		if (state != newState || firstTime) {
			firstTime = false;
			Intent connectionIntent = new Intent(CONNECTION_CHANGE_ACTION);
			connectionIntent.putExtra(PREVIOS_STATE_EXTRA, state);
			connectionIntent.putExtra(STATE_EXTRA, newState);
			state = newState;
			handler.removeCallbacksAndMessages(token);
			if (state == STATE_YELLOW) {
				startTimerStateSwitch(STATE_RED);
			}
			mContext.sendBroadcast(connectionIntent);
		}
	}
	
	public int getState(){
		return state;
	}
	
	private void registerConnectionCheckCommand(){
		// Request id 19 and the widget identifier tag this command's results, so the receiver
		// below can pick them out of the shared completion broadcast.
		mPollingManager.registerRepeatingCommand(WIDGET_CONNECTIVITY_MANAGER, ConnectivityCommand.class, UPDATE_PERIOD, PING_REQUEST, false, new Bundle());
	}
	
	private void registerCommandReceiver(){
		IntentFilter intentFilter = new IntentFilter(CommandExecutorService.COMMAND_COMPLETE_ACTION);

		// The receiver object is reused if present. The unregister methods null it, so the next
		// start builds a fresh one.
		if (mCommandsReceiver == null) {
			mCommandsReceiver = new ServiceResponseReceiver() {

				@Override
				public void onResponse(Context context, Intent intent, String widgetIdentifier, String commandId, int requestId, Bundle state) {
					if (PING_REQUEST == requestId && WIDGET_CONNECTIVITY_MANAGER.equals(widgetIdentifier)) {
						// The connectivity result arrives as the boolean "isConnected" in the
						// result bundle.
						boolean isConnected = state.getBoolean("isConnected");
						onStateChanged(isConnected);
					}
				}
			};
		} 
		mContext.registerReceiver(mCommandsReceiver, intentFilter);
	}
	
	private void registerConnectionStateChangeReceiver(){
		IntentFilter connectivityIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		if (mConnectivityReceiver == null) {
			mConnectivityReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					NetworkInfo mNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					boolean isConnected = (mNetworkInfo != null && mNetworkInfo.isConnected());
					// Only disconnect broadcasts are acted on. If another network is still active
					// it counts as connected. Moves to green on connect come from the ping results
					// or from this case.
					if (!isConnected) {
						if (isNetworkAvailable()) {
							onStateChanged(true);
						} else {
							onStateChanged(false);
						}
					}
				}
			};
		}
		mContext.registerReceiver(mConnectivityReceiver, connectivityIntentFilter);
	}
	
	private void unregisterConnectionCheckCommand(){
		mPollingManager.unregisterRepeatingCommand(WIDGET_CONNECTIVITY_MANAGER, ConnectivityCommand.class);
	}
	
	private void unregisterConnectionStateChangeReceiver(){
		// The null guard lets stopManage run without a prior start. Android throws
		// IllegalArgumentException when unregistering a receiver that is not registered.
		if(mConnectivityReceiver != null){
			mContext.unregisterReceiver(mConnectivityReceiver);
			mConnectivityReceiver = null;
		}
	}
	
	private void unregisterCommandReceiver(){
		if(mCommandsReceiver != null){
			mContext.unregisterReceiver(mCommandsReceiver);
			mCommandsReceiver = null;
		}
	}
}
