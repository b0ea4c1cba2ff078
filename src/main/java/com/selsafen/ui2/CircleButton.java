package com.selsafen.ui2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** The round call button of the dial pad. */
public class CircleButton extends ImageButton {

	/**
	 * Only the layout-inflation constructor exists, so it is made from XML.
	 */
	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
