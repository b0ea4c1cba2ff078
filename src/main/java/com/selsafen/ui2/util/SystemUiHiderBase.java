/*
 * Stores the activity and anchor view for subclasses, and keeps a listener that is never null, so
 * subclasses can call onVisibilityChange without checking.
 */
package com.selsafen.ui2.util;

import android.app.Activity;
import android.view.View;

/** Holds what every {@link SystemUiHider} works on. */
public abstract class SystemUiHiderBase extends SystemUiHider {

	/**
	 * Does nothing; it fills the slot until a real listener is set.
	 */
	static final OnVisibilityChangeListener NO_LISTENER = new OnVisibilityChangeListener() {
		@Override
		public void onVisibilityChange(boolean visible) {
		}
	};

	protected Activity activity;
	protected View anchorView;
	protected OnVisibilityChangeListener onVisibilityChangeListener = NO_LISTENER;

	protected SystemUiHiderBase(Activity activity, View anchorView, int flags) {
		this.activity = activity;
		this.anchorView = anchorView;
	}

	@Override
	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		// Passing null puts NO_LISTENER back, which keeps the field non-null.
		onVisibilityChangeListener = listener != null ? listener : NO_LISTENER;
	}
}
