package com.selsafen.ui2.util;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the system UI of an activity; get one through {@link #getInstance}.
 */
public abstract class SystemUiHider {

	/** Hears when the system UI is shown or hidden. */
	public interface OnVisibilityChangeListener {
		void onVisibilityChange(boolean visible);
	}

	/**
	 * Always builds SystemUiHiderHoneycomb, whatever the API level; flags is passed on to it.
	 */
	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		return new SystemUiHiderHoneycomb(activity, anchorView, flags);
	}

	public abstract void setup();

	public abstract boolean isVisible();

	public abstract void hide();

	public abstract void show();

	public abstract void setOnVisibilityChangeListener(OnVisibilityChangeListener listener);
}
