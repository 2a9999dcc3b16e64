/*
 * Hosts the app's widgets and adds a voice control panel that records a spoken command, sends it
 * to the ME3 speech service and shows the outcome. Opening the panel calls resetMe3, which
 * restarts the transcription delegate. prepareConnectionAndAudio sends this home's grammar data
 * and arms a 20 s response timer. Each later result clears that timer.
 * onStopRecordingAndSubmitResultsReturned passes the recognised text to Me3Mothership, shows a
 * tick or an error and can queue spoken feedback; a Me3ResetHandler message then returns the panel
 * to idle after 3 s, and an idle panel closes itself 5 s later. Separate STT and TTS logins retry
 * every 5 s on failure. While resumed, two self-reposting runnables refresh the widgets each
 * minute and check for a triggered alarm every 2 s.
 */
package com.zenmetix.iris;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenmetix.iris.me3.Me3Mothership;
import com.zenmetix.iris.me3.ProcessingResult;
import com.zenmetix.iris.widgets.dashboard.DashboardAlarmWidget;
import com.zenmetix.iris.widgets.util.AnimationUtils;
import com.zenmetix.iris.widgets.util.WeakRefHandler;
import com.cytezo.sdk.AuthenticationCallback;
import com.cytezo.sdk.Me3SDKException;
import com.cytezo.sdk.ServerAuthentication;
import com.cytezo.sdk.TextToSpeech;
import com.cytezo.sdk.TextToSpeechCallback;
import com.cytezo.sdk.TimeoutCallback;
import com.cytezo.sdk.util.URLEncoder;
import com.cytezo.sdk.vocalize.VocalizeEnum;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.WidgetsHostActivity;
import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.ClimateResource;
import uk.co.galdanor.alertme.hubupgrade.HubUpgradeUpgrading;
import uk.co.galdanor.alertme.utils.AlertMeLog;
import uk.co.galdanor.alertme.utils.MyTimeUtils;

/**
 * Serves as the AuthenticationCallback for the STT login, which passes this activity to
 * ServerAuthentication.login. onCreate registers it as the TimeoutCallback on the transcription
 * delegate.
 */
public class IrisWidgetHostActivity extends WidgetsHostActivity implements AuthenticationCallback, TimeoutCallback {
	/**
	 * Milliseconds a pending prepare or submit may wait before the response timer reports a
	 * timeout: 20000 ms is 20 s.
	 */
	private static final int ME3_TIMEOUT = 20000;
	
	/**
	 * Start time for the history timing. Zero means no measurement is pending;
	 * onEventsWidgetFocused sends the elapsed time and then sets it back to zero.
	 */
	public static long eventsOldTime;
	
	/**
	 * Start time for the camera timing. It follows the same zero-means-none rule as eventsOldTime,
	 * through onCameraWidgetFocused.
	 */
	public static long cameraOldTime;

	// Collaborators
	private Me3Mothership me3Mothership;
	/**
	 * A delayed message to this handler calls resetMe3(false). scheduleReset posts the message,
	 * and closeVc removes any message still pending.
	 */
	private Me3ResetHandler resetHandler;
	/**
	 * Holds the three audio cues. It is created for a single stream and released in onDestroy.
	 */
	private SoundPool soundPool;
	private TextView bottomLabel;
	private ImageView vocalButton;
	private ToggleButton voiceControlButton;
	private ProgressBar progressBar;
	private ProgressBar me3LoginBar;
	/**
	 * The one TextToSpeech instance currently preparing or playing; null when none is. The speech
	 * paths and callbacks replace it while holding ttsMonitor.
	 */
	private TextToSpeech tts = null;
	/**
	 * Messages waiting to be spoken, oldest first. It is created on the first textToSpeech call
	 * and drained one message per TextToSpeech instance.
	 */
	private Queue<String> ttsQueue;
	/**
	 * STT session. onResume takes it from the application or starts a new login, and a successful
	 * login stores it back in the application.
	 */
	private ServerAuthentication authentication;
	/**
	 * Separate session for speech output. createTts does nothing until this session is logged in.
	 */
	private ServerAuthentication ttsAuthentication;
	/**
	 * Lock for tts and ttsQueue, which SDK callbacks and UI code both touch.
	 */
	private Object ttsMonitor = new Object();
	/**
	 * Lock for me3ResponseTimer, shared between the UI thread and the Timer thread that reports
	 * timeouts.
	 */
	private Object me3ResponseTimerMonitor = new Object();
	/**
	 * Non-null only while a prepare or submit answer is awaited.
	 * onPrepareConnectionResultsReturned treats null as "already timed out or closed" and drops
	 * the late result.
	 */
	private Timer me3ResponseTimer;
	private ScrollView voiceControlPanel;
	private View helpContent;
	private TextView helpTitle;
	/**
	 * Runs the 5 s login retries for both sessions. onDestroy removes anything still pending on
	 * it.
	 */
	private Handler loginRetryHandler = new Handler();
	/**
	 * Set in onDestroy so that retry runnables already queued through runOnUiThread stop instead
	 * of scheduling another login.
	 */
	private boolean isHostDestroyed;

	// Collaborators from app settings
	private boolean enableVc;
	/**
	 * Read from the "enable_vc_feedback" preference, which defaults to true. When false,
	 * textToSpeech speaks only non-final results.
	 */
	private boolean enableVcFeedback;

	// Local resources
	private int buzzId;
	private int tripleBeepId;
	private int beepId;
	/**
	 * True when the latest result ends the interaction. Once speech finishes, or is skipped, a
	 * true value schedules the reset to idle. It starts true.
	 */
	private boolean isResetAfterSuccess = true;
	/**
	 * Set by resetMe3; once the connection is prepared, onPrepareConnectionResultsReturned starts
	 * recording only if it is true.
	 */
	private boolean isStartRecordingAfterPrepare;
	
	private Handler checkAlarmHandler;
	/**
	 * Assigned in the instance initializer near the end of the class, so it exists before onResume
	 * first posts it.
	 */
	Runnable checkAlarmRunnable;

	/**
	 * Static copy of the application's user manager, set in each onCreate.
	 */
	public static UserManager userManager;
		
	public static boolean isShutdown = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Build.VERSION.SDK is the API level as a string. From API 9, where StrictMode exists, the
		// main-thread policy is set to permit everything, so disk and network calls on the UI
		// thread go unflagged.
		if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 9) {
		        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		        StrictMode.setThreadPolicy(policy); 
		}
		
		userManager = getAlertMeApplication().getUserManager();
		
		// Removes the window's background drawable so it is not drawn beneath the content.
		getWindow().getDecorView().setBackgroundResource(0);
		
		//Handler for refresh condition
		refreshHandler = new Handler();
		
		//Handler for checking trigger
		checkAlarmHandler = new Handler();
		
		voiceControlPanel = (ScrollView) findViewById(R.id.voice_control_panel);
		// The panel stays hidden until the toggle is checked.
		voiceControlPanel.setVisibility(View.GONE);

		me3Mothership = new Me3Mothership(this);
		resetHandler = new Me3ResetHandler(this);

		bottomLabel = (TextView) findViewById(R.id.bottom_label);
		vocalButton = (ImageView) findViewById(R.id.vocal_button);

		progressBar = (ProgressBar) findViewById(R.id.recognizing_progress_view);
		me3LoginBar = (ProgressBar) findViewById(R.id.me3_login_bar);

		voiceControlButton = (ToggleButton) findViewById(R.id.vc_toggle);
		voiceControlButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if(hubUpgradingStatus==true){
					// The toggle is unchecked again; that re-enters this listener, which then opens
					// the upgrade screen.
					if (isChecked) {
						buttonView.setChecked(false);
						return;
					}
					Intent intent = new Intent(IrisWidgetHostActivity.this, HubUpgradeUpgrading.class);
					startActivity(intent);
				}else{
					if (isChecked) {
						AnimationUtils.showAndAnimateFromTop(IrisWidgetHostActivity.this, voiceControlPanel);
						// helpTitle and helpContent exist only after onResume has inflated the
						// help stub. That inflation happens whenever voice control is enabled,
						// which is also the only case in which the toggle is visible.
						if (getAlertMeApplication().getUserManager().isTestDrive()) {
							// In test drive the microphone is disabled and the help list with
							// test-drive commands is shown, so no ME3 session is used.
							vocalButton.setEnabled(false);
							bottomLabel.setText(R.string.me3_test_drive);
							helpTitle.setText(R.string.me3_commands_to_try_test_drive);
							showHelp();
						} else {
							// Premium users go straight to a recording session: resetMe3(true)
							// cancels the auto close and asks for recording once the connection is
							// prepared. For other users the panel opens without a session;
							// onResume has already disabled the mic and set the not-premium label.
							if (getAlertMeApplication().getUserManager().isPremium()) {
								switchToButton();
								resetMe3(true);
							}
						}
					} else {
						closeVc();
					}
				}
			}
		});

		getTranscriptionScreenDelegate().setTimeoutCallback(this);

		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeVc();
			}
		});

		// Create sound pool
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// Each load returns the sample ID that soundPool.play takes later: buzz for errors, a
		// single beep when listening starts and a triple beep while recognising.
		buzzId = soundPool.load(this, R.raw.buzz3, 1);
		tripleBeepId = soundPool.load(this, R.raw.triple_beep, 1);
		beepId = soundPool.load(this, R.raw.single_beep, 1);

		// Help button
		findViewById(R.id.help_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help button toggles the help list. showHelp also cancels the pending auto
				// close, so the panel stays open while help is read.
				if (helpContent.getVisibility() == View.GONE) {
					showHelp();
				} else {
					hideHelp();
				}
			}
		});
	}

	/**
	 * Logs a separate session into the TTS server, using the same account and credential type with
	 * the username as the credential. Only failure is handled here; success leaves
	 * ttsAuthentication logged in, which is what createTts checks.
	 */
	private void loginToMe3TTS() {
		String account = getString(R.string.me3_account);
		String credentialType = getString(R.string.me3_credential_type);
		String credential = getAlertMeApplication().getUserManager().getUsername();
		String ttsServer = getString(R.string.me3_tts_server);

		ttsAuthentication = new ServerAuthentication();
		// Log into server
		ttsAuthentication.login(new AuthenticationCallback() {

			@Override
			public void onPingServerResultsReturned(boolean success, Throwable errorIfOccurred) {
				// Ignore
			}

			@Override
			public void onLogoutResultsReturned(boolean success, Throwable errorIfOccurred) {
				// Ignore
			}

			@Override
			public void onLoginResultsReturned(boolean success, String sessionID, Throwable errorIfOccurred) {
				if (!success) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Failed TTS logins retry every 5 s until the activity is destroyed.
							// The retry is posted through runOnUiThread, whatever thread the
							// callback arrives on.
							if (isHostDestroyed) {
								return;
							}
							loginRetryHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									loginToMe3TTS();
								}
							}, 5000);
						}
					});
				}
			}
		}, ttsServer, account, credentialType, credential);
	}

	/**
	 * Log into ME3 STT
	 */
	private void loginToMe3STT() {
		// Each call creates a new session object, so a retry replaces the previous one. The result
		// reaches this activity's onLoginResultsReturned, which stores this object in the
		// application on success.
		authentication = new ServerAuthentication();
		String account = getString(R.string.me3_account);
		String credentialType = getString(R.string.me3_credential_type);
		String credential = getAlertMeApplication().getUserManager().getUsername();
		String server = getString(R.string.me3_server);

		// Log into server
		authentication.login(this, server, account, credentialType, credential);
	}

	@Override
	protected void onBootstrapsStart() {
		super.onBootstrapsStart();
		AlertMeLog.d("IRIS", "onBootstrapsStart");
	}

	@Override
	public void onRecordingTimeout() {
		// Only logs; timeouts are handled by the response timer and the silence and auto-stop
		// callbacks.
		AlertMeLog.v("Me3", "onRecordingTimeout");
	}

	@Override
	protected void onBootstrapsFinish() {
		super.onBootstrapsFinish();
		AlertMeLog.d("IRIS", "onBootstrapsFinish");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();

		// When the host has been flagged as shut down, the user is logged out, the login screen is
		// requested and the process is killed.
		if (WidgetsHostActivity.isShutdown) {
			getAlertMeApplication().getUserManager().logOut();
			startActivity(new Intent(this, IrisLoginActivity.class));
			android.os.Process.killProcess(android.os.Process.myPid());
		}else{
			// Sends a timing event with a value of 0.
			EasyTracker.getTracker().sendTiming("Android", 0, " Accessing devices", null);
		}
		
		// Start refresh handler
		startRepeatingTask();

		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Voice control needs both the "enable_vc" preference, which defaults to true, and the
		// me3_visible resource flag; if either is false, the toggle is hidden.
		enableVc = defaultSharedPreferences.getBoolean("enable_vc", true) && getResources().getBoolean(R.bool.me3_visible);
		enableVcFeedback = defaultSharedPreferences.getBoolean("enable_vc_feedback", true);

		if (enableVc) {
			// A ViewStub can be inflated only once because inflation replaces it in the hierarchy,
			// so later resumes reuse the stored helpContent.
			if (helpContent == null) {
				ViewStub vs = (ViewStub) findViewById(R.id.help_content_ref);
				helpContent = vs.inflate();

				helpTitle = (TextView) helpContent.findViewById(R.id.help_title);
				initHelpSections();
			}

			// There are three cases. Test drive shows the toggle without logging in. Premium
			// reuses or creates the STT session. Any other user gets a disabled mic and the
			// not-premium label, and the toggle's visibility is left unchanged.
			if (!getAlertMeApplication().getUserManager().isTestDrive()) {
				if (getAlertMeApplication().getUserManager().isPremium()) {
					authentication = AlertMeApplication.getApplication(getApplicationContext()).getMe3Authentication();
					// With no usable session, the toggle stays hidden and the login bar shows
					// until onLoginResultsReturned succeeds.
					if (authentication == null || !authentication.isLoggedIn()) {
						voiceControlButton.setVisibility(View.GONE);
						me3LoginBar.setVisibility(View.VISIBLE);
						loginToMe3STT();
					} else {
						if (authentication != null) {
							// setAuth reads the session again from the application and hands it to
							// the superclass.
							setAuth();
							voiceControlButton.setVisibility(View.VISIBLE);
						}
					}

					// The TTS login is independent of the STT result, and it is skipped while its
					// session is still logged in.
					if (ttsAuthentication == null || !ttsAuthentication.isLoggedIn()) {
						loginToMe3TTS();
					}
				} else {
					vocalButton.setEnabled(false);
					bottomLabel.setText(R.string.me3_not_premium);
				}
			} else {
				voiceControlButton.setVisibility(View.VISIBLE);
			}
		} else {
			voiceControlButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// With the panel open, Back closes the panel instead of leaving the activity.
		if (voiceControlButton.isChecked()) {
			closeVc();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Wires six help section headers. Each click shows or hides that section's content and marks
	 * its header selected exactly when the content becomes visible.
	 */
	protected void initHelpSections() {
		// Help button listener
		findViewById(R.id.thermostat_help).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View content = findViewById(R.id.thermostat_help_content);
				// The selection is computed before the flip, so hidden content gives selected=true
				// because it is about to be shown.
				v.setSelected(!(content.getVisibility() == View.VISIBLE));
				if (content.getVisibility() == View.VISIBLE) {
					// Hide the content
					content.setVisibility(View.GONE);
				} else {
					// Show the content
					content.setVisibility(View.VISIBLE);
				}
			}
		});

		findViewById(R.id.alarm_help).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View content = findViewById(R.id.alarm_help_content);
				v.setSelected(!(content.getVisibility() == View.VISIBLE));
				if (content.getVisibility() == View.VISIBLE) {
					// Hide the content
					content.setVisibility(View.GONE);
				} else {
					// Show the content
					content.setVisibility(View.VISIBLE);
				}
			}
		});

		findViewById(R.id.locks_help).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View content = findViewById(R.id.locks_help_content);
				v.setSelected(!(content.getVisibility() == View.VISIBLE));
				if (content.getVisibility() == View.VISIBLE) {
					// Hide the content
					content.setVisibility(View.GONE);
				} else {
					// Show the content
					content.setVisibility(View.VISIBLE);
				}
			}
		});

		findViewById(R.id.controls_help).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View content = findViewById(R.id.controls_help_content);
				v.setSelected(!(content.getVisibility() == View.VISIBLE));
				if (content.getVisibility() == View.VISIBLE) {
					// Hide the content
					content.setVisibility(View.GONE);
				} else {
					// Show the content
					content.setVisibility(View.VISIBLE);
				}
			}
		});
		
		findViewById(R.id.wiah_help).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View content = findViewById(R.id.wiah_help_content);
				v.setSelected(!(content.getVisibility() == View.VISIBLE));
				if (content.getVisibility() == View.VISIBLE) {
					// Hide the content
					content.setVisibility(View.GONE);
				} else {
					// Show the content
					content.setVisibility(View.VISIBLE);
				}
			}
		});

		findViewById(R.id.modes_help).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View content = findViewById(R.id.modes_help_content);
				v.setSelected(!(content.getVisibility() == View.VISIBLE));
				if (content.getVisibility() == View.VISIBLE) {
					// Hide the content
					content.setVisibility(View.GONE);
				} else {
					// Show the content
					content.setVisibility(View.VISIBLE);
					
					// The modes section is the last one. After 300 ms, which leaves time for the
					// new content to be laid out, the panel scrolls to the bottom; ScrollView
					// clamps scrollTo to its maximum, so passing the panel height reaches the end.
					voiceControlPanel.postDelayed(new Runnable() {

						@Override
						public void run() {
							voiceControlPanel.scrollTo(0, voiceControlPanel.getHeight());
						}
					}, 300);
				}
			}
		});
	}

	/**
	 * Returns the panel to a fresh session. It restores the mic image, then pauses and restarts
	 * the transcription delegate with a 5000 ms silence timeout. With true, it cancels the auto
	 * close and marks recording to start once prepared. With false, it shows "tap to talk" and
	 * starts the 5 s auto close unless help is on screen.
	 */
	public void resetMe3(boolean isStartRecording) {
		AlertMeLog.v("Me3", "resetMe3");

		// Reset picture
		vocalButton.setImageResource(R.drawable.large_mic_normal);

		isStartRecordingAfterPrepare = isStartRecording;
		
		if(isStartRecording){
			unscheduleVcClose();
		}
		
		getTranscriptionScreenDelegate().onPause();
		getTranscriptionScreenDelegate().onStart();
		getTranscriptionScreenDelegate().setSilenceTimeoutLength(5000);

		if (!isStartRecording) {
			// reset test too
			bottomLabel.setText(R.string.me3_tap_to_talk);

			if (helpContent == null || !helpContent.isShown()) {
				scheduleVcClose();
			}
		}
	}

	/**
	 * A single Runnable instance, so removeCallbacks can find and cancel it.
	 */
	private Runnable closeCallback = new Runnable() {

		@Override
		public void run() {
			closeVc();
		}
	};

	/**
	 * The old callback is removed before posting, so only one close is pending and each call
	 * restarts the 5 s countdown.
	 */
	private void scheduleVcClose() {
		voiceControlButton.removeCallbacks(closeCallback);
		voiceControlButton.postDelayed(closeCallback, 5000);
	}

	private void unscheduleVcClose() {
		voiceControlButton.removeCallbacks(closeCallback);
	}

	/**
	 * Each call posts one more message. When a message runs after 3 s, resetMe3(false) shows the
	 * idle label and arms the 5 s close, so a result stays on screen about 3 s and the panel
	 * closes about 8 s after the result unless the user taps again.
	 */
	protected void scheduleReset() {
		resetHandler.sendEmptyMessageDelayed(0, 3000);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Returns false and resumes the start itself 500 ms later through continueStartRecording.
	 */
	@Override
	public boolean onPreRecord() {
		AlertMeLog.v("Me3", "onPreRecord");
		vocalButton.postDelayed(new Runnable() {

			@Override
			public void run() {
				getTranscriptionScreenDelegate().continueStartRecording();
			}
		}, 500);
		return false;
	}

	/**
	 * On success it shows "listening" and plays the single beep. On failure it shows an error and
	 * returns to idle after 3 s.
	 */
	@Override
	public void onStartRecordingResultsReturned(boolean success, Throwable errorIfOccurred) {
		super.onStartRecordingResultsReturned(success, errorIfOccurred);
		if (success) {
			bottomLabel.setText(R.string.me3_listening);
			soundPool.play(beepId, 0.5f, 0.5f, 1, 0, 1.0f);
		} else {
			bottomLabel.setText(R.string.me3_recording_failed);
			scheduleReset();
		}
	}

	@Override
	public void onPrepareConnectionResultsReturned(boolean success, Throwable errorIfOccurred) {
		AlertMeLog.v("Me3", "onPrepareConnectionResultsReturned");
		// The check and the clear happen under the lock, so the timer thread cannot fire between
		// them. If the timer is already gone because of a timeout or closeVc, the whole result is
		// ignored, including the superclass call.
		synchronized (me3ResponseTimerMonitor) {
			if (me3ResponseTimer == null) {
				return;
			}
			clearMe3ResponseTimer();
		}

		super.onPrepareConnectionResultsReturned(success, errorIfOccurred);
		if (success) {
			// Recording starts only when resetMe3 asked for it. A failure shows "unavailable",
			// buzzes and closes the panel after 5 s.
			if (isStartRecordingAfterPrepare) {
				getTranscriptionScreenDelegate().toggleRecording();
			}
		} else {
			AlertMeLog.e("Me3", errorIfOccurred.getMessage());
			bottomLabel.setText(R.string.me3_unavailable);
			playErrorCue();
			scheduleVcClose();
		}
	}

	/**
	 * Applies the application's STT session to the superclass under the vendor name. A
	 * Me3SDKException whose call type is LOGIN starts a new STT login; other call types are only
	 * logged.
	 */
	public void setAuth() {
		ServerAuthentication authentication = AlertMeApplication.getApplication(getApplicationContext()).getMe3Authentication();
		if (authentication != null) {
			try {
				setVendor("iris_vendor");
				setServerAuthentication(authentication);
			} catch (Me3SDKException e) {
			    AlertMeLog.e("Me3", e.getCallType().toString(), e);
				if (e.getCallType() == VocalizeEnum.CallType.LOGIN) {
					loginToMe3STT();
				}
			}
		}
	}

	/**
	 * Setting the flag and removing pending retries together stops both login retry loops.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		soundPool.release();
		isHostDestroyed = true;
		loginRetryHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Only widget results that ME3 is waiting for produce text. Such a text is treated as final,
	 * so speaking it, or skipping it, ends in a reset; the superclass then handles the command as
	 * usual.
	 */
	@Override
	protected void onCommandResult(Intent intent, String widgetId, String commandId, int requestId, Bundle data) {

		String response = processResponseForMe3(widgetId, data);
		if (!TextUtils.isEmpty(response)) {
			isResetAfterSuccess = true;
			textToSpeech(response);
			bottomLabel.setText(response);
		}

		super.onCommandResult(intent, widgetId, commandId, requestId, data);
	}

	@Override
	protected void onInteractionStateChange(Intent intent, int state) {
		// The mothership returns a result at once and may deliver a later one through the
		// listener, which only updates the label.
		ProcessingResult processingDescription = me3Mothership.processInteractionStateChange(intent, state, new InteractionStateChangeAsyncResultListener() {
			@Override
			public void onAsyncResult(ProcessingResult processingResult) {
				bottomLabel.setText(processingResult.getMessage());
			}
		});

		interpretInteractionChangeResult(processingDescription);

		super.onInteractionStateChange(intent, state);
	}

	/**
	 * A null result changes nothing. A success shows the tick and message, then either speaks,
	 * with speech ending in a reset when final, or schedules the reset directly when final. A
	 * failure always buzzes and schedules a reset.
	 */
	private void interpretInteractionChangeResult(ProcessingResult processingDescription) {
		if (processingDescription != null) {
			isResetAfterSuccess = processingDescription.isFinal();
			String message = processingDescription.getMessage();
			if (processingDescription.isSuccess()) {

				switchToButton();
				// Display tick
				vocalButton.setImageResource(R.drawable.tick);
				bottomLabel.setText(message);

				if (processingDescription.isVocalize()) {
					textToSpeech(message);
				} else {
					if (isResetAfterSuccess) {
						scheduleReset();
					}
				}
			} else if (!processingDescription.isSuccess()) {

				switchToButton();
				bottomLabel.setText(message);
				playErrorCue();
				scheduleReset();
			}
		}

	}
	
	// Returns the response text for a widget result that ME3 is waiting for, or null otherwise
	private String processResponseForMe3(String widgetId, Bundle data) {
			// Only widgets the mothership has flagged as awaited produce a response; the rest
			// return null, which onCommandResult ignores.
			if (me3Mothership.isExpectingResponse(widgetId)) {
				return me3Mothership.processGetResponse(widgetId, data);
			}
			return null;
	}

	@Override
	public void onClick(View v) {
		AlertMeLog.v("Me3", "isRecording : " + getTranscriptionScreenDelegate().isRecording());
		// A mic tap starts a new session only while the panel is open and nothing is recording;
		// all other clicks are ignored.
		if (v.getId() == R.id.vocal_button && voiceControlButton.isChecked()) {
			if (!getTranscriptionScreenDelegate().isRecording()) {
				resetMe3(true);
			}
		}
	}

	/**
	 * Acts only when asked to and while the window has focus. It shows "recognizing" with the
	 * spinner and plays the triple beep 500 ms later.
	 */
	public void finishShowListening(boolean showDialog) {
		if (showDialog && hasWindowFocus()) {
			bottomLabel.setText(R.string.recognizing_command);
			switchToProgress();

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					soundPool.play(tripleBeepId, 0.5f, 0.5f, 1, 0, 1.0f);
				}
			}, 500);
		}
	}

	@Override
	public void onStopRecordingAndSubmitResultsReturned(boolean success, String results, Throwable errorIfOccurred) {

		synchronized (me3ResponseTimerMonitor) {
			// Any answer to the submit ends the wait, so the timer is cleared whether or not the
			// result is used below.
			clearMe3ResponseTimer();
		}

		super.onStopRecordingAndSubmitResultsReturned(success, results, errorIfOccurred);
		// Results that arrive after the panel has been closed are dropped once the superclass has
		// seen them.
		if (voiceControlButton.isChecked()) {
			switchToButton();
			if (success) {
				ProcessingResult processingDescription = me3Mothership.processMe3Response(results);
				isResetAfterSuccess = processingDescription.isFinal();

				String message = processingDescription.getMessage();
				if (processingDescription.isSuccess()) {
					// Display tick
					vocalButton.setImageResource(R.drawable.tick);
					bottomLabel.setText(message);

					if (processingDescription.getTargetWidget() != null) {
						switchToWidget(processingDescription.getTargetWidget(), false, false);
					}

					if (processingDescription.isVocalize()) {
						textToSpeech(message);
					}
				} else {
					// An invalid-temperature error is shown like a success, with the tick,
					// message, widget switch and optional speech, and without the error cue.
					if (!processingDescription.isSuccess() && processingDescription.getErrorCode().equals(ClimateResource.INVALID_TEMPERATURE_SPECIFIED)) {
						// Display tick
						vocalButton.setImageResource(R.drawable.tick);
						bottomLabel.setText(message);

						if (processingDescription.getTargetWidget() != null) {
							switchToWidget(processingDescription.getTargetWidget(), false, false);
						}
						if (processingDescription.isVocalize()) {
							textToSpeech(message);
						}
					} else if (!processingDescription.isSuccess()) {
						// An enforced result shows its own message; any other failure shows the
						// generic "not recognized" text.
						if (processingDescription.isEnforced()) {
							bottomLabel.setText(processingDescription.getMessage());
						} else {
							bottomLabel.setText(R.string.me3_not_recoginzed);
						}
						playErrorCue();
						scheduleReset();
					}
				}
			} else {
				// A failed submit gets the same treatment as an unrecognised command: label, buzz,
				// and a reset in 3 s.
				bottomLabel.setText(R.string.me3_not_recoginzed);
				playErrorCue();
				scheduleReset();
			}
		}
	}

	private void playErrorCue() {
		soundPool.play(buzzId, 0.5f, 0.5f, 1, 0, 1.0f);
	}

	/**
	 * The mic button and the progress spinner are never visible together; this method and
	 * switchToProgress swap them.
	 */
	public void switchToButton() {
		progressBar.setVisibility(View.GONE);
		vocalButton.setVisibility(View.VISIBLE);
	}

	public void switchToProgress() {
		progressBar.setVisibility(View.VISIBLE);
		vocalButton.setVisibility(View.GONE);
	}

	/**
	 * Non-blocking text to speech. Uses a queue to continualy pick off messages if available to avoid creating TTSs for eachb individual message.
	 * 
	 * @param message
	 */
	public void textToSpeech(String message) {
		// Speech plays when feedback is enabled or when the result is not final, so follow-up
		// prompts are always spoken. Example: with feedback off and a final result, nothing is
		// spoken and the reset runs after 3 s.
		if (enableVcFeedback || !isResetAfterSuccess) {
			if (ttsQueue == null) {
				ttsQueue = new LinkedList<String>();
			}

			synchronized (ttsMonitor) {
				ttsQueue.add(message);

				// Only one TextToSpeech exists at a time. Later messages wait in the queue and the
				// completion callbacks chain through them.
				if (tts == null)
					createTts();
			}
		} else {
			if (isResetAfterSuccess) {
				scheduleReset();
			}
		}
	}

	/**
	 * Takes the oldest queued message and builds a TextToSpeech for it, which plays as soon as it
	 * is prepared. If the TTS session is not logged in, nothing happens: the message stays queued,
	 * tts stays null, and the next textToSpeech call tries again starting from the oldest message.
	 */
	private void createTts() {
		// Check to ensure we can tts
		if (ttsAuthentication != null && ttsAuthentication.isLoggedIn()) {
			tts = new TextToSpeech(ttsAuthentication, ttsQueue.poll(), this, new TextToSpeechCallback() {

				@Override
				public void onTextToSpeechPrepared(TextToSpeech textToSpeech) {
					textToSpeech.play();
				}

				@Override
				public void onTextToSpeechError(TextToSpeech textToSpeech, Me3SDKException e) {
				    AlertMeLog.e("Me3", "Text to speech failed", e);
					textToSpeech.close();

					synchronized (ttsMonitor) {
						// A closed instance's late error leaves the current one alone.
						if (tts != textToSpeech) {
							return;
						}
						tts = null;
						// If more voice messages queued then ensure to take them off the queue
						if (!TextUtils.isEmpty(ttsQueue.peek())) {
							createTts();
							return;
						}
					}

					if (isResetAfterSuccess) {
						scheduleReset();
					}
				}

				@Override
				public void onTextToSpeechComplete(TextToSpeech textToSpeech) {
					textToSpeech.close();

					synchronized (ttsMonitor) {
						// If more voice messages queued then ensure to take them off the queue
						if (!TextUtils.isEmpty(ttsQueue.peek())) {
							createTts();
							return;
						} else {
							tts = null;
						}
					}

					// The reset runs only after the last queued message has been spoken, and only
					// for a final result.
					if (isResetAfterSuccess) {
						scheduleReset();
					}
				}
			});
		}
	}

	@Override
	protected void onPause() {
		// Polling stops, any speech in progress is closed and the panel is closed. Queued messages
		// remain and are spoken by the next textToSpeech call.
		super.onPause();
		stopRepeatingTask();
		if (tts != null) {
			tts.close();
			tts = null;
		}
		if (voiceControlPanel.isShown()) {
			closeVc();
		}
	}

	@Override
	public void onSilenceAutoStopRequested() {
		super.onSilenceAutoStopRequested();
		AlertMeLog.d("Me3", "onSilenceAutoStopRequested");
		// After silence ends a recording without a submit, the panel returns to idle and starts
		// its 5 s auto close.
		resetMe3(false);
	}

	@Override
	public void onAutoStopRequested() {
		super.onAutoStopRequested();
		AlertMeLog.d("Me3", "onAutoStopRequested");
		// The submit wait is armed with true, so a timeout returns to idle after 3 s. The prepare
		// wait uses false, which closes the panel instead.
		finishShowListening(true);
		synchronized (me3ResponseTimerMonitor) {
			clearMe3ResponseTimer();
			setMe3ResponseTimer(true);
		}
	}

	/**
	 * Callers hold me3ResponseTimerMonitor. Nulling the field makes any task of this timer that is
	 * already running see a mismatch and exit.
	 */
	private void clearMe3ResponseTimer() {
		if (me3ResponseTimer != null) {
			me3ResponseTimer.cancel();
			me3ResponseTimer.purge();
			me3ResponseTimer = null;
		}
	}

	/**
	 * Each call starts a new Timer thread. The task acts only while it is still the current timer,
	 * so clearing or replacing the timer silences it. Example: prepare at 0 s with no answer gives
	 * a buzz and the timeout label at 20 s, and the panel closes at 25 s.
	 */
	private void setMe3ResponseTimer(final boolean isScheduleReset) {
		// Report a timeout if ME3 does not answer in time
		final Timer timer = new Timer();
		me3ResponseTimer = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (me3ResponseTimerMonitor) {
					if (me3ResponseTimer != timer) {
						return;
					}
					// The cue and the delegate calls run on the timer thread; the view changes are
					// sent to the UI thread.
					playErrorCue();
					getTranscriptionScreenDelegate().cancelRecording();
					getTranscriptionScreenDelegate().onPause();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							switchToButton();
							bottomLabel.setText(getString(R.string.me3_timeout));
							if (isScheduleReset) {
								scheduleReset();
							} else {
								scheduleVcClose();
							}
						}
					});
					// Cancelling its own Timer from inside the task ends that timer's thread once
					// the task returns.
					clearMe3ResponseTimer();
				}
			}
		}, ME3_TIMEOUT);

	}

	@Override
	public void prepareConnectionAndAudio() {
		// Check to see if in test drive mode and if so don't do any real recording
		if (!getAlertMeApplication().getUserManager().isTestDrive()) {
			AlertMeLog.d("Me3", "prepareConnectionAndAudio");
			bottomLabel.setText(R.string.me3_initializing);
			String me3Data = me3Mothership.getMe3Data(this);
			if (!TextUtils.isEmpty(me3Data)) {
				// The grammar data is URL-encoded and sent as the grammar.additional.items
				// parameter. The 20 s wait is then armed so that an answer which never comes
				// closes the panel. Empty data shows "unavailable" and closes after 5 s instead.
				super.prepareConnectionAndAudio(true, "&grammar.additional.items=" + URLEncoder.EncodeURLParm(me3Data));

				synchronized (me3ResponseTimerMonitor) {
					clearMe3ResponseTimer();
					setMe3ResponseTimer(false);
				}
			} else {
				getTranscriptionScreenDelegate().onPause();
				bottomLabel.setText(R.string.me3_unavailable);
				scheduleVcClose();
			}
		}
	}

	/**
	 * On success the session is stored in the application, so later onResume calls reuse it. The
	 * toggle is then shown and the session applied on the UI thread, since this callback may
	 * arrive on another thread.
	 */
	@Override
	public void onLoginResultsReturned(boolean success, String sessionID, Throwable errorIfOccurred) {
		AlertMeLog.d("Me3", "onLoginResultsReturned " + success);
		if (success) {
			// Keep the session in the application
			AlertMeApplication.getApplication(this).setMe3Authentication(authentication);

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					me3LoginBar.setVisibility(View.GONE);
					voiceControlButton.setVisibility(View.VISIBLE);
					voiceControlButton.setEnabled(true);
					setAuth();
				}
			});
		} else {
			// Failed STT logins retry every 5 s until the activity is destroyed. The button stays
			// hidden and the login bar stays visible until one succeeds.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (isHostDestroyed) {
						return;
					}
					loginRetryHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							AlertMeLog.d("Me3", "redoLogin");
							loginToMe3STT();
						}
					}, 5000);
				}
			});
		}
	}

	@Override
	public void onLogoutResultsReturned(boolean success, Throwable errorIfOccurred) {
		// Clearing the stored session makes the next onResume log in again.
		getAlertMeApplication().setMe3Authentication(null);
	}

	@Override
	public void onPingServerResultsReturned(boolean success, Throwable errorIfOccurred) {
		// Whatever the result, the login bar is hidden and the toggle is shown.
		me3LoginBar.setVisibility(View.GONE);
		voiceControlButton.setVisibility(View.VISIBLE);
	}

	protected void hideHelp() {
		// Restores the panel's fixed height from the voice_control_panel_height dimension and
		// scrolls back to the top.
		helpContent.setVisibility(View.GONE);
		// Resize it
		voiceControlPanel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.voice_control_panel_height)));
		voiceControlPanel.scrollTo(0, 0);
	}

	protected void showHelp() {
		helpContent.setVisibility(View.VISIBLE);
		// Resize it
		unscheduleVcClose();
		// The panel grows to full height while help is shown.
		voiceControlPanel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Does nothing unless the panel is on screen. It cancels the auto close, any pending reset
	 * message and the response timer, so none of them can change the panel after it closes. It
	 * then unchecks the toggle, cancels an active recording, hides help and animates the panel
	 * out.
	 */
	protected void closeVc() {
		if (voiceControlPanel.isShown()) {
			unscheduleVcClose();
			resetHandler.removeMessages(0);

			synchronized (me3ResponseTimerMonitor) {
				clearMe3ResponseTimer();
			}

			voiceControlButton.setChecked(false);
			if (getTranscriptionScreenDelegate().isRecording()) {
				getTranscriptionScreenDelegate().cancelRecording();
				getTranscriptionScreenDelegate().onPause();
			}
			if (helpContent != null) {
				hideHelp();
			}
			AlertMeLog.v("Me3", "closeVc");
			AnimationUtils.animateToTopAndHide(this, voiceControlPanel);
		}
	}

	/**
	 * If this activity is already in the task, FLAG_ACTIVITY_CLEAR_TOP removes the activities
	 * above it; without FLAG_ACTIVITY_SINGLE_TOP the standard launch mode recreates it. The extras
	 * carry the manual-login flag and, when given, the widget to open.
	 */
	@Override
	public void startHostActivity(boolean checkWidgets, String widgetId) {
		restarted = true;
		Intent intent = new Intent(this, IrisWidgetHostActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(IrisLoginActivity.MANUAL_LOGIN_EXTRA, checkWidgets);
		if (widgetId != null) {
			intent.putExtra(OPEN_TAB_EXTRA, widgetId);
		}
		startActivity(intent);

	}
	
	/**
	 * Ignores the user flag: it always logs out, opens the login screen and kills the process.
	 */
	@Override
	protected void logOut(boolean user) {
		// Log the user out
		getAlertMeApplication().getUserManager().logOut();

		startActivity(new Intent(this, IrisLoginActivity.class));
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Receives a result that the mothership produces after processInteractionStateChange has
	 * returned.
	 */
	public interface InteractionStateChangeAsyncResultListener {
		void onAsyncResult(ProcessingResult processingResult);
	}

	/**
	 * Being static and holding the activity through WeakRefHandler, it keeps no implicit reference
	 * to the outer activity. Every message, whatever its what value, resets the panel to idle.
	 */
	private static final class Me3ResetHandler extends WeakRefHandler<IrisWidgetHostActivity> {

		public Me3ResetHandler(IrisWidgetHostActivity obj) {
			super(obj);
		}

		@Override
		protected void handleMessageWithObject(IrisWidgetHostActivity obj, Message msg) {
			obj.resetMe3(false);
		}

	}
	
	@Override
	public void onCameraWidgetFocused() {
		// Zero means no timing is pending. The timing is sent once, and the start time is cleared
		// afterwards.
		if(cameraOldTime != 0){
			long cameraNewTime = MyTimeUtils.getCurrentime();
			long timeDifference = MyTimeUtils.getDifference(cameraNewTime,cameraOldTime);
			EasyTracker.getTracker().sendTiming("Android", timeDifference, "Main page to camera screen", null);
			cameraOldTime = 0;
		}
	}
	
	@Override
	public void onEventsWidgetFocused() {
		if(eventsOldTime != 0){
			long eventsNewTime = MyTimeUtils.getCurrentime();
			long timeDifference = MyTimeUtils.getDifference(eventsNewTime,eventsOldTime);
			EasyTracker.getTracker().sendTiming("Android", timeDifference, "Loading history", null);
			eventsOldTime = 0;
		}
		
	}
	
	@Override
	public void onWidgetSwitched(){
		if (voiceControlButton != null){
			voiceControlButton.isChecked();
		}
	}
			
	/**
	 * Refreshes and then reposts itself. The first delay uses whatever refreshInterval already
	 * holds; after the first run the interval is fixed at 60000 ms, so later refreshes come once a
	 * minute.
	 */
	Runnable refreshRunnable = new Runnable() {	     
	    @Override 
	    public void run() { 
	    	refresh();
	    	refreshInterval = 60000;// Poll every minute
	    	refreshHandler.postDelayed(refreshRunnable, refreshInterval);
	    }
	};
	private Handler refreshHandler;
	
	/**
	 * Called from onResume. Because each runnable reposts itself, removing the pending post in
	 * stopRepeatingTask breaks both chains.
	 */
	void startRepeatingTask() {
	    refreshHandler.postDelayed(refreshRunnable, refreshInterval);
	    checkAlarmHandler.postDelayed(checkAlarmRunnable, checkAlarmInterval);
	}

	void stopRepeatingTask() {
	    refreshHandler.removeCallbacks(refreshRunnable);
	    checkAlarmHandler.removeCallbacks(checkAlarmRunnable);
	}
	
	//Checking for Alarm Trigger
	
	{
		// The instance initializer runs during construction, before onCreate, so this runnable
		// exists before onResume first posts it. After the first check it repeats every 2000 ms.
		checkAlarmRunnable = new Runnable(){

			@Override
			public void run() {
				checkifAlarmTriggered();
				checkAlarmInterval = 2000;
				checkAlarmHandler.postDelayed(checkAlarmRunnable, checkAlarmInterval);
				
			}
			
		};
	}
	
	private void checkifAlarmTriggered() {
		// While the dashboard's static alarm flag stays set, every 2 s check switches to the
		// "ALARM" widget again.
		if (DashboardAlarmWidget.isAlarmTriggered){
			switchToWidget("ALARM", false);
		}
		
	}

}
