/*
 * Polls GetPrimaryUsersCommand every 30 s through the polling manager, but only when the
 * supports_accounts resource is true. It forwards the "has_hubs" and "hubs_updated" flags from
 * each matching result to one listener. startManage and stopManage register and unregister both
 * the command and its receiver. With the flag false, both do nothing.
 */
package uk.co.galdanor.alertme.dal.cache;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.dal.command.GetPrimaryUsersCommand;
import uk.co.galdanor.alertme.dal.service.CommandExecutorService;
import uk.co.galdanor.alertme.dal.service.ServiceResponseReceiver;
import uk.co.galdanor.alertme.polling.PollingManager;

public class AccountsManager {

	/**
	 * Read once in the constructor. Changing the resource has no effect on an existing instance.
	 */
	private final boolean isAccountsSupported;

	public interface AccountsListener {
		void onAccountsUpdate(boolean hasHubs, boolean hubsUpdated);
	}

	private PollingManager pollingManager;

	private AccountsListener accountsListener;

	private ServiceResponseReceiver commandReceiver;
	private Context context;

	private static final int ACCOUNTS_REQUEST = 20;
	private static final String WIDGET_ACCOUNTS_MANAGER = "widget_accounts_manager";

	private static final int UPDATE_PERIOD = 30000;

	public AccountsManager(Context context) {
		this.context = context;
		isAccountsSupported = context.getResources().getBoolean(R.bool.supports_accounts);

		pollingManager = AlertMeApplication.getApplication(context).getPollingManager();
	}

	public void startManage(){
		if (isAccountsSupported) {
			registerCommand();
			registerCommandReceiver();
		}
	}

	public void stopManage(){
		if (isAccountsSupported) {
			unregisterCommandReceiver();
			unregisterCommand();
		}
	}

	private void registerCommand(){
		pollingManager.registerRepeatingCommand(WIDGET_ACCOUNTS_MANAGER, GetPrimaryUsersCommand.class, UPDATE_PERIOD, ACCOUNTS_REQUEST, false, new Bundle());
	}

	private void unregisterCommand(){
		pollingManager.unregisterRepeatingCommand(WIDGET_ACCOUNTS_MANAGER, GetPrimaryUsersCommand.class);
	}

	private void registerCommandReceiver(){
		IntentFilter intentFilter = new IntentFilter(CommandExecutorService.COMMAND_COMPLETE_ACTION);

		if (commandReceiver == null) {
			commandReceiver = new ServiceResponseReceiver() {

				@Override
				public void onResponse(Context context, Intent intent, String widgetIdentifier, String requestId, int responseCode, Bundle state) {
					// With no listener set, results are dropped. A missing key reads as false.
					if (ACCOUNTS_REQUEST == responseCode && WIDGET_ACCOUNTS_MANAGER.equals(widgetIdentifier) && accountsListener != null) {
						accountsListener.onAccountsUpdate(state.getBoolean("has_hubs", false), state.getBoolean("hubs_updated", false));
					}
				}
			};
		}
		context.registerReceiver(commandReceiver, intentFilter);
	}

	private void unregisterCommandReceiver(){
		// Guards against stopManage without a matching start. The field is nulled so a restart
		// registers a new receiver.
		if (commandReceiver != null) {
			context.unregisterReceiver(commandReceiver);
			commandReceiver = null;
		}
	}

	/**
	 * Only one listener is kept. Each call replaces the last, and null stops delivery.
	 */
	public void setAccountsListener(AccountsListener accountsListener) {
		this.accountsListener = accountsListener;
	}

}
