package com.cytezo.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.WindowManager.BadTokenException;

/**
 * Keeps at most one progress dialog and one error dialog. Each show method closes both first, and
 * dialogs are built or shown through runOnUiThread.
 */
public class DialogHandler {
    private Activity mActivity = null;
    private FragmentManager mManager = null;
	private ProgressDialog progressDialog = null;
    private AlertDialog errorDialog = null;

	/**
	 * Used only as a timer for the delayed dialogs; nothing in this class calls notify on it.
	 */
	private Object syncObject = new Object();
	/**
	 * One flag shared by all pending delayed dialogs. Each new DelayedDialogRunnable sets it back
	 * to true, which also re-enables any earlier one still waiting.
	 */
	private volatile boolean shouldShowDelayedDialog = true;

    /**
     * Constructor for DialogHandler. NOTE: if you call {@link #closeCurrentScreen()}, the Activity
     * onBackPressed() method will be called. Please make sure to override onBackPressed(). If your
     * onBackPressed call could be problematic, please use {@link #DialogHandler(android.app.Activity, android.support.v4.app.FragmentManager)}
     * @param activity
     */
	public DialogHandler(Activity activity){this.mActivity = activity;}
    public DialogHandler(Activity activity, FragmentManager manager){
        this(activity);
        this.mManager = manager;
    }

	/**
	 * Show an error dialog with an "OK" button
	 * @param errorMessage Error message to display
	 * @param errorDialogTitle Error dialog title
	 * @param errorDialogPositiveButtonOnClickListener onClickListener for the "OK" button
	 */
	public void showErrorDialog(final String errorMessage, final String errorDialogTitle,
			final OnClickListener errorDialogPositiveButtonOnClickListener) {
		try {
			// A dismissal posted from a background thread is queued ahead of the runnable below.
			// The old error dialog is therefore dismissed before the new one is stored in
			// errorDialog.
			closeAllOpenDialogs();
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Builder dialogBuilder = new Builder(mActivity);
					dialogBuilder.setMessage(errorMessage);

					if (errorDialogTitle != null) {
						dialogBuilder.setTitle(errorDialogTitle);
					}
					// Back does nothing on this dialog. The cancel listener, which closes the
					// screen, runs only when a button listener cancels, as the OK button of the
					// two-argument overload does.
					dialogBuilder.setCancelable(false);
					dialogBuilder.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							closeCurrentScreen();
						}
					});

					dialogBuilder.setPositiveButton("OK",
							errorDialogPositiveButtonOnClickListener);
					errorDialog = dialogBuilder.show();
				}
			});
		} catch (BadTokenException ex) {
			// Dialog token error has occurred! Catch and log the error.
			Log.e("DialogHandler", ex.toString(), ex);
		}
	}

	/**
	 * Show an error dialog with only an "OK" button that cancels the dialog
	 * 
	 * @param errorMessage
	 *            Error message to display
	 * @param errorDialogTitle
	 *            Error dialog title
	 */
	public void showErrorDialog(final String errorMessage, final String errorDialogTitle) {
		OnClickListener errorDialogPositiveButtonOnClickListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		showErrorDialog(errorMessage, errorDialogTitle, errorDialogPositiveButtonOnClickListener);
	}

    /**
     * Show an error dialog with a "Cancel" button and a button with title customizedButtonText
     * @param errorMessage Error message to display
     * @param errorDialogTitle Error dialog title
     */
    public void showTwoButtonErrorDialog(final String errorMessage, final String errorDialogTitle,
                                      final String customizedButtonText,
                                      final DialogInterface.OnClickListener customizedButtonListener) {
        try {
            closeAllOpenDialogs();
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Builder dialogBuilder = new Builder(mActivity);
                        dialogBuilder.setMessage(errorMessage);

                        if (errorDialogTitle != null) {
                            dialogBuilder.setTitle(errorDialogTitle);
                        }

                        // Back and "Cancel" both end in onCancel and close the current screen. The
                        // custom button does not.
                        dialogBuilder.setCancelable(true);
                        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                closeCurrentScreen();
                            }
                        });
                        dialogBuilder.setNegativeButton("Cancel", new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        dialogBuilder.setPositiveButton(customizedButtonText, customizedButtonListener);
                        errorDialog = dialogBuilder.show();
                    }
                });
            }
        } catch (BadTokenException ex) {
            // Dialog token error has occurred! Catch and log the error.
            Log.e("DialogHandler", ex.toString(), ex);
        }
    }

	public void showProgressDialogNotCancelable(final String message, final String progressTitle) {
        showProgressDialogNotCancelable(message, progressTitle, null, null);
	}

	public void showProgressDialogNotCancelable(final String message, final String progressTitle,
			final OnClickListener dialogClickListener, final String dialogClickListenerLabel) {
		createProgressDialogNotCancelable(message, progressTitle, dialogClickListener,
				dialogClickListenerLabel);
		// The dialog is built on the caller's thread, and only show() is posted to the UI thread.
		showProgressDialog();
	}

	private void showProgressDialog() {
		if (progressDialog != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.show();
				}
			});
		}
	}

	private void createProgressDialogNotCancelable(final String message, final String progressTitle,
			final OnClickListener dialogClickListener, final String dialogClickListenerLabel) {

		closeAllOpenDialogs();

		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		// Back still cancels this dialog and closes the screen; only touches outside it are
		// ignored.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				progressDialog.dismiss();
				closeCurrentScreen();
			}
		});
		// The button is added only when both a listener and a label are given. It dismisses
		// instead of cancelling, so the screen stays open before the listener runs.
		if (dialogClickListener != null && dialogClickListenerLabel != null) {
			progressDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE,
					dialogClickListenerLabel, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							progressDialog.dismiss();
							dialogClickListener.onClick(dialog, which);
						}
					});
		}
		progressDialog.setMessage(message);
		if (progressTitle != null) {
			progressDialog.setTitle(progressTitle);
		}
	}

	public void showProgressDialogCancelable(String message, String progressTitle) {
		OnClickListener dialogClickListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		showProgressDialogCancelable(message, progressTitle, dialogClickListener);
	}

	public void showProgressDialogCancelable(String message, String progressTitle,
			OnClickListener dialogClickListener) {
		showProgressDialogCancelable(message, progressTitle, dialogClickListener, "Cancel");
	}

	public void showProgressDialogCancelable(String message, String progressTitle,
			OnClickListener dialogClickListener, String dialogClickListenerLabel) {

		createProgressDialogCancelable(message, progressTitle, dialogClickListener,
				dialogClickListenerLabel);
		showProgressDialog();
	}

    /**
     * NOTE: To be used when the progress should be cancelable and immediate cancelling of the
     * progress is ok (ie. close current screen)
     *
     * @param message
     * @param progressTitle
     */
	private void createProgressDialogCancelable(String message, String progressTitle,
			OnClickListener dialogClickListener, String dialogClickListenerLabel) {

		closeAllOpenDialogs();

		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(true);
		// No cancel listener is set here, so cancelling only removes the dialog and leaves the
		// screen in place.
		progressDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, dialogClickListenerLabel,
				dialogClickListener);
		progressDialog.setMessage(message);
		if (progressTitle != null) {
			progressDialog.setTitle(progressTitle);
		}
	}

	public void closeAllOpenDialogs() {
		closeProgressDialog();
		closeErrorDialog();
	}

	public void closeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field is what makes a pending delayed dialog skip showing.
			progressDialog = null;
		}
	}

    public void closeErrorDialog() {
        if (errorDialog != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (errorDialog != null) {
                        errorDialog.dismiss();
                        errorDialog = null;
                    }
                }
            });
        }
    }

	public void showDelayedProgressDialogNotCancelable(String message, String progressTitle) {
		// Delay in milliseconds, which is how Object.wait reads it.
		int delayLength = 500;
		showDelayedProgressDialogNotCancelable(message, progressTitle, delayLength);
	}

	public void showDelayedProgressDialogNotCancelable(final String message,
			final String progressTitle, int delayLength) {
		showDelayedProgressDialogNotCancelable(message, progressTitle, delayLength, null, null);
	}

	public void showDelayedProgressDialogNotCancelable(final String message,
			final String progressTitle, int delayLength,
			final OnClickListener dialogClickListener, final String dialogClickListenerLabel) {

		Runnable delayedDialogRunnable = new DelayedDialogRunnable(delayLength) {
			@Override
			protected void assembleProgressDialog() {
				createProgressDialogNotCancelable(message, progressTitle, dialogClickListener,
						dialogClickListenerLabel);
			}
		};
		new Thread(delayedDialogRunnable).start();
	}

	public void showDelayedProgressDialogCancelable(String message, String progressTitle) {
		int delayLength = 500;
		showDelayedProgressDialogCancelable(message, progressTitle, delayLength);
	}

	public void showDelayedProgressDialogCancelable(String message, String progressTitle,
			int delayLength) {
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		showDelayedProgressDialogCancelable(message, progressTitle, onClickListener, delayLength);
	}

	public void showDelayedProgressDialogCancelable(String message, String progressTitle,
			OnClickListener dialogClickListener) {
		int delayLength = 500;
		showDelayedProgressDialogCancelable(message, progressTitle, dialogClickListener, delayLength);
	}

	public void showDelayedProgressDialogCancelable(final String message,
			final String progressTitle, final OnClickListener dialogClickListener, int delayLength) {
		showDelayedProgressDialogCancelable(message, progressTitle, dialogClickListener,
				delayLength, "Cancel");
	}

	/**
	 * Starts a Runnable that will check if the current activity has focus before
	 * displaying the ProgressDialog.
	 * 
	 * @param message
	 *            Message the ProgressDialog should display
	 * @param progressTitle
	 *            Title of the ProgressDialog
	 * @param dialogClickListener
	 *            OnClickListener for the ProgressDialog
	 * @param onClickListenerLabel
	 *            Button label for the OnClickListener
	 */
	public void showDelayedProgressDialogCancelable(final String message,
			final String progressTitle, final OnClickListener dialogClickListener, int delayLength,
			final String onClickListenerLabel) {
		Runnable delayedDialogRunnable = new DelayedDialogRunnable(delayLength) {
			@Override
			protected void assembleProgressDialog() {
				createProgressDialogCancelable(message, progressTitle, dialogClickListener,
						onClickListenerLabel);
			}
		};

		new Thread(delayedDialogRunnable).start();
	}

	public void cancelDelayedDialog() {
		// Clears the shared flag, so no pending delayed dialog is shown unless a later show call
		// sets the flag again.
		shouldShowDelayedDialog = false;
		closeProgressDialog();
	}

	/**
	 * To be called by any implementing Runnable classes it will close out the current screen.
	 */
	private void closeCurrentScreen() {
        // The fragment back stack is tried first. onBackPressed is the fallback when there is no
        // manager or nothing was popped. Having no Activity there throws.
        if(mManager == null || !mManager.popBackStackImmediate()){
            if(mActivity == null){
                throw new NullPointerException("You must specify either an Activity or a FragmentManager");
            }else{
                mActivity.onBackPressed();
            }
        }
	}

	/**
	 * This {@link Runnable} implementation should be instantiated in order to create and render a
	 * delayed {@link android.app.Dialog}.
	 */
	private abstract class DelayedDialogRunnable implements Runnable {
		/**
		 * How long to delay the target Dialog
		 */
		private int delayLength = 500;

		/**
		 * delayLength must be positive. wait(0) waits until notified, which never happens here,
		 * and a negative value makes wait throw IllegalArgumentException.
		 */
		public DelayedDialogRunnable(int delayLength) {
			this.delayLength = delayLength;

			shouldShowDelayedDialog = true;
			assembleProgressDialog();
		}

		@Override
		public void run() {
			// Waits at least one full delay, then keeps waiting in delay-sized steps until the
			// Activity has window focus. For example, with 500 ms and focus back after 1.2 s, the
			// check passes at about 1.5 s. A null Activity stops after one wait. Waiting also
			// stops once the dialog is cancelled or closed, or the Activity is finishing.
			do {
				synchronized (syncObject) {
					try {
						syncObject.wait(delayLength);
					} catch (InterruptedException ex) {
						// An interrupt is only logged and the loop goes on waiting.
						Log.e("Me3 - DialogHandler", ex.toString());
					}
				}
			} while (shouldShowDelayedDialog && progressDialog != null && mActivity != null
					&& !mActivity.isFinishing() && !mActivity.hasWindowFocus());

			// If this is true, then the caller has not called the
			// DialogHandlers cancelDelayedDialog()
			// method
			if (shouldShowDelayedDialog) {
				// If this is true, then the progress dialog has not been
				// closed in the meantime
				if (progressDialog != null && !mActivity.isFinishing()) {
					// showProgressDialog posts to the UI thread again; posting from the UI thread
					// runs it at once.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showProgressDialog();
						}
					});
				}
			}
		}

		/**
		 * Uses the progressDialog framework to create a new dialog.
		 */
		protected abstract void assembleProgressDialog();
	}
}
