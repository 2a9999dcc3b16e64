/*
 * Speech-recognition base activity that hands almost every screen method and SDK callback to one
 * TranscriptionScreenDelegate held in a field. The constructor creates that delegate through
 * initDelegate, and setVendor and setServerAuthentication create it again if the field is null.
 * Subclasses supply the record button and its start and stop drawables through the abstract init
 * methods. In the lifecycle, onStart and onStop report to the analytics tracker. initDelegates and
 * onPause forward to the delegate only while the application holds Me3 authentication.
 */
package uk.co.galdanor.alertme;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.cytezo.sdk.Me3SDKException;
import com.cytezo.sdk.ServerAuthentication;
import com.cytezo.sdk.TranscriptionCallback;
import com.cytezo.sdk.activity.TranscriptionScreen;
import com.cytezo.sdk.activity.TranscriptionScreenDelegate;
import com.cytezo.sdk.activity.VocalizeScreen;
import com.cytezo.sdk.activity.VocalizeScreenDelegate;
import com.cytezo.sdk.util.DialogHandler;
import com.cytezo.sdk.util.Logger;
import com.cytezo.sdk.vocalize.VocalizationCallback;
import com.cytezo.sdk.vocalize.Vocalize;

import java.lang.reflect.Method;

import uk.co.galdanor.alertme.utils.HandyUtils;

/**
 *
 *	Base class for speech recognition.
 *
 */
public abstract class Me3BaseActivity extends AlertMeDataEnabledActivity
	implements VocalizationCallback, View.OnClickListener, VocalizeScreen, TranscriptionCallback, TranscriptionScreen {

	/**
	 * Set in the constructor and replaced by every initDelegate call; most methods below
	 * dereference it with no null check.
	 */
	private TranscriptionScreenDelegate transcriptionScreenDelegate;

	/**
	 * initDelegate already stores the new delegate in the field, so the cast assignment after it
	 * writes the same object again.
	 */
	public Me3BaseActivity() {
		super();
		// Setting up the delegate with
		// the initDelegate() method below
		transcriptionScreenDelegate = (TranscriptionScreenDelegate) initDelegate(); 
	}

	public void initVDelegate(){
		// Gives the delegate this activity through its onCreate; the delegate must already exist,
		// which the constructor ensures.
		transcriptionScreenDelegate.onCreate(this);
	}

	/**
	 * @return logger
	 */
	protected Logger getLogger() {
		return transcriptionScreenDelegate.getLogger();
	}

	@Override
    public void onClick(View v) {
		transcriptionScreenDelegate.onClick(v);
    }

	@Override
	public void toggleRecording() {
		transcriptionScreenDelegate.toggleRecording();
	}
	/**
	 * @return true if recording is started
	 */
	public boolean isRecording(){
		return transcriptionScreenDelegate.isRecording();
	}
	/**
	 * @return record button
	 */
	public ImageView getRecordButton() {
		return transcriptionScreenDelegate.getRecordButton();
	}
	@Override
	protected void onDestroy() {
		// The delegate is torn down first, while the activity's own onDestroy has not yet run.
		transcriptionScreenDelegate.onDestroy();
		super.onDestroy();
	}

	public void setRecordButtonAsRecording(boolean enabled) {
		transcriptionScreenDelegate.setRecordButtonAsRecording(enabled);
	}
	
	/**
	 * @param connectionOpened
	 * @param errorIfOccurred
	 */
	@Override
	public void onPrepareConnectionResultsReturned(boolean connectionOpened, Throwable errorIfOccurred) {
		transcriptionScreenDelegate.onPrepareConnectionResultsReturned(connectionOpened, errorIfOccurred);
	}
	
	/**
	 * @param started return true if recording was started
	 * @param errorIfOccurred error if occurred
	 */
	@Override
	public void onStartRecordingResultsReturned(boolean started, Throwable errorIfOccurred) {
		transcriptionScreenDelegate.onStartRecordingResultsReturned(started, errorIfOccurred);
	}
	
	@Override
	public void onCancelTranscriptionResultsReturned(boolean started,
			Throwable throwable) {
		transcriptionScreenDelegate.onCancelTranscriptionResultsReturned(started, throwable);
		
	}
	
	@Override
	public boolean onPreRecord() {
		// Unlike the neighbouring callbacks this one is answered here, not forwarded; it always
		// returns false.
		return false;
	}
	
	/**
	 * 
	 * @param errorIfOccurred
	 */
	protected void onResultReceived(Throwable errorIfOccurred){
		transcriptionScreenDelegate.onResultReceived(errorIfOccurred);
	}

	protected void setVocalize(Vocalize vocal) throws Me3SDKException {
		transcriptionScreenDelegate.setVocalize(vocal);
	}

	public DialogHandler getDialogHandler() {
		return transcriptionScreenDelegate.getDialogHandler();
	}

	@Override
	public void cancelRecording() {
		transcriptionScreenDelegate.cancelRecording();
	}
	
	/**
	 * @param vendor speech recognition vendor
	 */
	public void setVendor(String vendor) {
		// If the field is null, initDelegate both creates and assigns the delegate, so the next
		// line has one to call.
		if (transcriptionScreenDelegate == null) {
			initDelegate();
		}
		transcriptionScreenDelegate.setVendor(vendor);
	}

	
	public String getVendor(){
		return transcriptionScreenDelegate.getVendor();
	}
	

	@Override
	public void onTextSearchResultsReturned(boolean started, String result,
			Throwable errorIfOccurred) {
		transcriptionScreenDelegate.onTextSearchResultsReturned(started, result, errorIfOccurred);
		
	}
	
	@Override
	public void onStopRecordingAndSubmitResultsReturned(boolean transcriptionInProgress, String caseId,
			Throwable errorIfOccurred) {
		transcriptionScreenDelegate.onStopRecordingAndSubmitResultsReturned(transcriptionInProgress, caseId, errorIfOccurred);
		
	}
	
	protected void showProcessingDialog(){
		transcriptionScreenDelegate.showProcessingDialog();
	}
	
	/**
	 * @param serverAuth
	 * @throws Me3SDKException SDK initialize exception
	 */
	protected void setServerAuthentication(ServerAuthentication serverAuth) throws Me3SDKException{
		if (transcriptionScreenDelegate == null) {
			initDelegate();
		}
		// This activity goes in both the first and last positions, since it implements both
		// TranscriptionScreen and TranscriptionCallback.
		transcriptionScreenDelegate.initTranscription(this, serverAuth, this);
	}

	@Override
	public void textSearch(String query){
		transcriptionScreenDelegate.textSearch(query);
	}

	@Override
	public void prepareConnectionAndAudio() {
		// The no-argument form means no auto stop and a null vendor.
		this.prepareConnectionAndAudio(false, null);
	}

	/**
	 * Calls the delegate's non-public prepareConnectionAndAudio(boolean, boolean, String) via reflection.
	 */
	public void prepareConnectionAndAudio(boolean autoStop, String vendor) {
		Method prepareConnectionAndAudio = null;
		try {
			// getDeclaredMethod searches only the delegate's runtime class, not its superclasses,
			// and needs the exact signature (boolean, boolean, String).
			prepareConnectionAndAudio = transcriptionScreenDelegate.getClass().getDeclaredMethod("prepareConnectionAndAudio", new Class[] {boolean.class, boolean.class, String.class});
			// Lifts the Java access check so a non-public method can be invoked.
			prepareConnectionAndAudio.setAccessible(true);
			// The middle boolean is always true; autoStop and vendor pass through from the caller.
			prepareConnectionAndAudio.invoke(transcriptionScreenDelegate, new Object[] {autoStop, true, vendor});
		} catch (Exception e) {
			// The audio is not prepared; report it through the usual result callback
			onPrepareConnectionResultsReturned(false, e);
		}

	}	
	
	public abstract ImageView initRecordButton();
	
	public abstract Drawable initStartRecordButtonDrawable();
	
	public abstract Drawable initStopRecordButtonDrawable();

	/**
	 * Instantiates a new instance of your custom implementation
	 */
	@Override
	public VocalizeScreenDelegate initDelegate() {
		// A fresh delegate on every call, stored before it is returned, so the constructor and the
		// null-guarded callers all see the same object.
		transcriptionScreenDelegate = new TranscriptionScreenDelegate(this);
		// Every new delegate has non-error logging turned on.
		transcriptionScreenDelegate.getLogger().doSetShowNonErrors(true);
		return transcriptionScreenDelegate;
	}

	@Override
	public void onAutoStopRequested() {
		transcriptionScreenDelegate.onAutoStopRequested();
	}

	@Override
	protected void registerReceivers() {
		
	}

	@Override
	protected void unregisterReceivers() {
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// Set after activityStart, so the version is in place on the tracker from this activity's
		// start.
		EasyTracker.getTracker().setAppVersion(HandyUtils.getAppVersionName(this));
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Starts the delegate only when the application has Me3 authentication; with none, the
	 * delegate's onStart is skipped.
	 */
	protected void initDelegates() {
		ServerAuthentication auth = AlertMeApplication.getApplication(this).getMe3Authentication();
		if (auth != null) {
			transcriptionScreenDelegate.onStart();
		}
	}

	public TranscriptionScreenDelegate getTranscriptionScreenDelegate() {
		return transcriptionScreenDelegate;
	}

	@Override
	protected AlertMeApplication getAlertMeApplication() {
		// Looks the application up through the application context rather than the activity.
		return AlertMeApplication.getApplication(getApplicationContext());
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Same authentication check as initDelegates, so the delegate is paused only under the
		// condition in which it is started.
		if (getAlertMeApplication().getMe3Authentication() != null) {
			transcriptionScreenDelegate.onPause();
		}
	}

}
