package com.selsafen.ui2.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * An API 11+ implementation of {@link SystemUiHider} that simply shows and
 * hides the system UI.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SystemUiHiderHoneycomb extends SystemUiHiderBase {
	/**
	 * Flags for {@link View#setSystemUiVisibility(int)} to use when showing the
	 * system UI.
	 */
	private int mShowFlags = View.SYSTEM_UI_FLAG_VISIBLE;

	/**
	 * Flags for {@link View#setSystemUiVisibility(int)} to use when hiding the
	 * system UI.
	 */
	private int mHideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
	
	/**
	 * Flags which, when set in a visibility change, mean the system UI is hidden.
	 */
	private int mTestFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

	/**
	 * The current visibility state of the system UI.
	 */
	private boolean mVisible = true;


	/**
	 * Keeps mVisible and the listener in step with changes the system makes itself, not only with
	 * calls to hide() and show().
	 */
	private View.OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
		@Override
		public void onSystemUiVisibilityChange(int vis) {
			// Before Jelly Bean, low-profile mode does not hide the action bar or status bar, so
			// both are hidden by hand here.
			if ((vis & mTestFlags) != 0) {
				if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
					activity.getActionBar().hide();
					activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				onVisibilityChangeListener.onVisibilityChange(false);
				mVisible = false;
			} else {
				// The show flags are reapplied so the anchor view ends up in a known visible
				// state.
				anchorView.setSystemUiVisibility(mShowFlags);
				if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
					activity.getActionBar().show();
					activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				onVisibilityChangeListener.onVisibilityChange(true);
				mVisible = true;
			}
		}
	};

	/**
	 * Creates a new instance of {@link SystemUiHiderHoneycomb}
	 * associated with the specified activity and flags.
	 */
	protected SystemUiHiderHoneycomb(Activity activity, View anchorView,
			int flags) {
		super(activity, anchorView, flags);
	}

	@Override
	public boolean isVisible() {
		return mVisible;
	}

	@Override
	public void hide() {
		// This only asks for low-profile mode. mVisible is updated later, when the system calls
		// the listener.
		anchorView.setSystemUiVisibility(mHideFlags);
	}

	@Override
	public void show() {
		anchorView.setSystemUiVisibility(mShowFlags);
	}

	@Override
	public void setup() {
		// Until setup() runs, mVisible stays true and no visibility change is reported.
		anchorView
				.setOnSystemUiVisibilityChangeListener(mSystemUiVisibilityChangeListener);
	}
}
