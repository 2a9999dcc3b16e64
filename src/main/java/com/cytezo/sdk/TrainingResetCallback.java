/*
 * Notified once a Training reset request completes successfully.
 */
package com.cytezo.sdk;

public interface TrainingResetCallback {
	public void onTrainingItemsReset();
}
