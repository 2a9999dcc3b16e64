/*
 * Abstract fragment version of the training screen, in which most methods pass their work to one
 * TrainingScreenDelegate created in the constructor. initDelegate stores that delegate both here
 * and in the inherited _vDelegate, so the fragment and its base class share it. Once
 * setServerAuthentication runs, the delegate's Training sends item lists, submit results and
 * commit results to this fragment through TrainingCallback, and each is handed on unchanged to the
 * delegate.
 */
package com.cytezo.sdk.activity;

import android.view.View;

import com.cytezo.sdk.Me3SDKException;
import com.cytezo.sdk.ServerAuthentication;
import com.cytezo.sdk.TrainingCallback;
import com.cytezo.sdk.TrainingItem;
import com.cytezo.sdk.vocalize.VocalizeFragment;

import java.util.List;

public abstract class TrainingFragment extends VocalizeFragment implements View.OnClickListener, TrainingCallback, TrainingScreen {
	protected TrainingScreenDelegate _tDelegate;
	
	public TrainingFragment() {
		// The cast holds only while initDelegate returns a TrainingScreenDelegate; an override
		// returning another type fails here with a ClassCastException.
		_tDelegate = (TrainingScreenDelegate) initDelegate();
	}
	
	@Override
	public void onStopRecordingAndSubmitResultsReturned(boolean success, String results, Throwable errorIfOccurred) {
		_tDelegate.onStopRecordingAndSubmitResultsReturned(success, results, errorIfOccurred);
	}
	
	public void prepareConnectionAndAudio() {
		// The delegate fills in false for both auto-stop and the silence timeout.
		_tDelegate.prepareConnectionAndAudio();
	}
	
	public void prepareConnectionAndAudio(boolean autoStopPref) {
		_tDelegate.prepareConnectionAndAudio(autoStopPref);
	}
	
	@Override
	public void onTrainingItemResultsReturned(boolean success, List<TrainingItem> results, Throwable errorIfOccurred) {
		_tDelegate.onTrainingItemResultsReturned(success, results, errorIfOccurred);
	}
	
	@Override
	protected void setServerAuthentication(ServerAuthentication authentication) throws Me3SDKException {
		// The fragment is the result callback, while getActivity() supplies the host Activity;
		// Android returns null from getActivity() when the fragment is not attached, so
		// authentication should be set while attached.
		_tDelegate.initTraining(this, authentication, getCategoryName(), getActivity());
	}
	
	public String getCategoryName() {
		return _tDelegate.getCategoryName();
	}
	
	public void setCategoryName(String categoryName) {
		_tDelegate.setCategoryName(categoryName);

	}
	
	@Override
	public void onTrainingCommitReturned(boolean success, Throwable errorIfOccurred) {
		_tDelegate.onTrainingCommitReturned(success, errorIfOccurred);
	}
	
	public void fetchTrainingItems() {
		_tDelegate.fetchTrainingItems();
	}
	
	public void commitTrainingItems() {
		_tDelegate.commitTrainingItems();
	}
	
	public List<TrainingItem> getTrainingItems() {
		return _tDelegate.getTrainingItems();
	}

	@Override
	public VocalizeScreenDelegate initDelegate() {
		TrainingScreenDelegate tDelegate = new TrainingScreenDelegate(this);
		// Assigning _vDelegate as well lets the inherited fragment code reach this same delegate.
		_vDelegate = tDelegate;
		return tDelegate;
	}

	@Override
	public abstract void setupTrainingItemText(int currentItem);

	@Override
	public void onAutoStopRequested() {
		_tDelegate.onAutoStopRequested();
	}

	@Override
	public void onSilenceAutoStopRequested() {
		_tDelegate.onSilenceAutoStopRequested();
	}
	
	public void prepareConnectionAndAudio(boolean autoStopPref, boolean doSilenceTimeoutPref) {
		_tDelegate.prepareConnectionAndAudio(autoStopPref, doSilenceTimeoutPref);
	}
	
	/**
	 * @param milliseconds the length of the silence timeout in milliseconds
	 */
	public void setSilenceTimeoutLength(int milliseconds) {
		_tDelegate.setSilenceTimeoutLength(milliseconds);
	}
}
