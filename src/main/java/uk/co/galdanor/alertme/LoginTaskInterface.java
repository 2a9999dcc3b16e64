/*
 * Callbacks a login task uses to drive its screen: progress and error dialogs, opening the host,
 * and closing.
 */
package uk.co.galdanor.alertme;

public interface LoginTaskInterface {

	public void showLoginErrorDialog(String message, boolean autoLogin);
	public void startHostActivity(boolean emulateWidgetClick, String data);
	public void finishSelf();
	public void showLoginProgressDialog();
	public void dismissLoginProgressDialog();
	public void stopCommandsUpdates();

}
