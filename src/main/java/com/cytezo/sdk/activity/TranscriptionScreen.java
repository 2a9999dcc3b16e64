/*
 * Adds to VocalizeScreen a way to start a text search.
 */
package com.cytezo.sdk.activity;

public interface TranscriptionScreen extends VocalizeScreen {
	public void textSearch(String searchString);
}
