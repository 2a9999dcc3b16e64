package com.cytezo.sdk;

/**
 * One training prompt: the server's item index and the text the user is asked to say.
 */
public class TrainingItem {
	private String _itemIndex = null;
	private String _text = null;

	public TrainingItem() {
	}

	public String getItemIndex() {
		return _itemIndex;
	}

	public void setItemIndex(String itemIndex) {
		_itemIndex = itemIndex;
	}

	public String getText() {
		return _text;
	}

	public void setText(String text) {
		_text = text;
	}
}
