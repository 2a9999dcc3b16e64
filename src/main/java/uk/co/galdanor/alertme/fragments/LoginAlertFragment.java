package uk.co.galdanor.alertme.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import uk.co.galdanor.alertme.R;

/**
 * The Class LoginAlertFragment.
 */
public class LoginAlertFragment extends DialogFragment {

  /**
   * Indicates that the dialog with a given ID should not be cancelable.
   */
  private static final int FLAG_NOT_CANCELABLE = 0xff00;

  /** The Constant ARG_DIALOG_ID. */
  private static final String ARG_DIALOG_ID = "ARG_DIALOG_ID";

  /** Non-cancelable progress spinner with a message. */
  public static final int DIALOG_LOGIN_PROGRESS = 0xff00;
  /** Login details were not entered. */
  public static final int DIALOG_LOGIN_EMPTY = 0x0002;
  /** Cannot login due to authentication error. */
  public static final int DIALOG_LOGIN_ERROR_AUTH = 0x0001;
  /** Cannot login due to a session error. */
  public static final int DIALOG_LOGIN_ERROR_SESSION = 0x0004;
  /** Tokens have already been used. */
  public static final int DIALOG_LOGIN_ERROR_TOKENS = 0x0003;
  /** Cannot login due to the account being locked. */
  public static final int DIALOG_LOGIN_ERROR_LOCK = 0x0005;
  /** Cannot login due to a networking error. */
  public static final int DIALOG_LOGIN_ERROR_NETWORK = 0x0006;
  /** Cannot login due to incorrect app's version. */
  public static final int DIALOG_LOGIN_ERROR_VERSION = 0x0007;
  /** Login server does not support this version of the app. */
  public static final int DIALOG_LOGIN_ERROR_VERSION_DISALLOWED = 0x0008;
  /** An unspecified error occurred. */
  public static final int DIALOG_LOGIN_ERROR_UNKNOWN = 0x0009;
  /** Cannot login because the hub's account is deactivated. */
  public static final int DIALOG_LOGIN_ERROR_HUB_DEACTIVATED = 0x000A;
  /** Cannot login because the hub's account is not fully configured yet. */
  public static final int DIALOG_LOGIN_ERROR_HNOT_CONFIGURED = 0x000B;
  /** Cannot login because the hub seems to be missing. */
  public static final int DIALOG_LOGIN_ERROR_HUB_MISSING = 0x000C;
  /** Cannot login because the IRIS server seems to be shutting down. */
  public static final int DIALOG_LOGIN_ERROR_IRIS_SHUTDOWN = 0x000D;

  /**
   * Returns a dialog instance with given ID.
   * 
   * @param dialogId
   *          Dialog's ID.
   * 
   * @return An instance of a dialog
   */
  public static LoginAlertFragment newDialog(int dialogId) {
    Bundle arguments = new Bundle();
    arguments.putInt(ARG_DIALOG_ID, dialogId);

    LoginAlertFragment dialog = new LoginAlertFragment();
    dialog.setArguments(arguments);
    // Applied to the fragment, not just the dialog, so the back key and outside touches dismiss it
    // only when isCancelable allows.
    dialog.setCancelable(isCancelable(dialogId));

    return dialog;
  }

  /**
   * Tests whether dialog with a given ID should be cancelable
   * 
   * @param dialogId
   *          Dialog's ID.
   * @return <code>true</code> if cancelable <code>false</code> if not
   */
  private static boolean isCancelable(int dialogId) {
    // Non-cancelable only when every bit of 0xff00 is set: 0xff00 & 0xff00 == 0xff00 gives false,
    // while 0x000D & 0xff00 == 0 gives true. Error IDs must stay below 0x0100, or a new ID such as
    // 0xff05 would also become non-cancelable.
    return (dialogId & FLAG_NOT_CANCELABLE) != FLAG_NOT_CANCELABLE;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Arguments come from newDialog. A missing key reads as 0, which matches no constant and falls
    // through to the default dialog.
    int dialogId = getArguments().getInt(ARG_DIALOG_ID);

    Dialog dialog;
    // Only the progress ID gets a spinner; every other known ID gets an error alert with a single
    // OK button.
    if (dialogId == DIALOG_LOGIN_PROGRESS) {
      ProgressDialog progressDialog = new ProgressDialog(getActivity());
      dialog = progressDialog;
      // Matches the fragment-level flag that newDialog sets for this ID.
      progressDialog.setCancelable(false);
      progressDialog.setIndeterminate(true);
      progressDialog.setMessage(getString(R.string.login_signing_in_android));
    } else {
      if (dialogId == DIALOG_LOGIN_EMPTY) {
        dialog = buildErrorDialog(R.string.login_error_alert_title, R.string.login_error_empty);
      } else if (dialogId == DIALOG_LOGIN_ERROR_AUTH) {
        dialog =
            buildErrorDialog(R.string.login_error_alert_title,
                R.string.login_error_authentication);
      } else if (dialogId == DIALOG_LOGIN_ERROR_LOCK) {
        dialog =
            buildErrorDialog(R.string.login_error_alert_title,
                R.string.login_error_account_locked);
      } else if (dialogId == DIALOG_LOGIN_ERROR_SESSION) {
        // A session error shows the same generic message as DIALOG_LOGIN_ERROR_UNKNOWN.
        dialog = buildErrorDialog(R.string.login_error_alert_title, R.string.login_error_unknown);
      } else if (dialogId == DIALOG_LOGIN_ERROR_TOKENS) {
        dialog = buildErrorDialog(R.string.login_error_alert_title, R.string.login_error_tokens_used);
      } else if (dialogId == DIALOG_LOGIN_ERROR_NETWORK) {
        dialog = buildErrorDialog(R.string.login_error_alert_title, R.string.login_error_network);
      } else if (dialogId == DIALOG_LOGIN_ERROR_VERSION) {
        dialog = buildErrorDialog(R.string.login_error_alert_title, R.string.login_error_version);
      } else if (dialogId == DIALOG_LOGIN_ERROR_VERSION_DISALLOWED) {
        dialog =
            buildErrorDialog(R.string.login_error_alert_title, R.string.login_error_version_android);
      } else if (dialogId == DIALOG_LOGIN_ERROR_HUB_DEACTIVATED) {
        dialog =
            buildErrorDialog(R.string.login_error_alert_title, R.string.login_error_hub_deactivated);
      } else if (dialogId == DIALOG_LOGIN_ERROR_HNOT_CONFIGURED) {
        dialog =
            buildErrorDialog(R.string.login_error_alert_title, R.string.login_error_not_configured);
      } else if (dialogId == DIALOG_LOGIN_ERROR_HUB_MISSING) {
        dialog = buildErrorDialog(R.string.login_error_alert_title, R.string.login_error_no_hub);
      } else if (dialogId == DIALOG_LOGIN_ERROR_UNKNOWN) {
        dialog = buildErrorDialog(R.string.login_error_alert_title, R.string.login_error_unknown);
      } else if (dialogId == DIALOG_LOGIN_ERROR_IRIS_SHUTDOWN) {
        dialog = buildErrorDialog(R.string.login_error_alert_title, R.string.login_error_shutdown);
      } else {
        // An unmatched ID gets DialogFragment's plain Dialog, with no title or message.
        dialog = super.onCreateDialog(savedInstanceState);
      }
    }

    return dialog;
  }

  /**
   * Builds an error-dialog with a single OK button that dismisses it.
   * 
   * @param titleId
   *          The title of the dialog
   * @param messageId
   *          The message of the dialog
   * @return A new error-dialog
   */
  private Dialog buildErrorDialog(int titleId, int messageId) {
    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
    // DialogFragment applies its own cancelable flag, set in newDialog, to the dialog it shows.
    adb.setCancelable(true);
    adb.setTitle(titleId);
    adb.setMessage(messageId);

    // The OK button sits in the negative slot. Dismissing the dialog also lets the DialogFragment
    // remove itself.
    adb.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    return adb.create();
  }
}
