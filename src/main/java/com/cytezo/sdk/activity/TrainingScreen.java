/*
 * Adds to VocalizeScreen a hook that shows the training item at an index.
 */
package com.cytezo.sdk.activity;

public interface TrainingScreen extends VocalizeScreen {
	public void setupTrainingItemText(int currentItem);
}
