/*
 * Contract a recording screen fulfils for its delegate: it supplies the record button, its start
 * and stop images and the delegate itself, and exposes preparing, toggling and cancelling a
 * recording.
 */
package com.cytezo.sdk.activity;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public interface VocalizeScreen extends View.OnClickListener {
	
	public void prepareConnectionAndAudio();
	
	public void toggleRecording();
	
	public void cancelRecording();
	
	/**
	 * 
	 * @return should the record button start recording after this method returns
	 */
	public boolean onPreRecord();

	public ImageView initRecordButton();
	
	public Drawable initStartRecordButtonDrawable();
	
	public Drawable initStopRecordButtonDrawable();
	
	public VocalizeScreenDelegate initDelegate();
}
