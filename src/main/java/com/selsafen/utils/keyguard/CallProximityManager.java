package com.selsafen.utils.keyguard;

/**
 * Holds only the nested interface, with no state or methods of its own.
 */
public class CallProximityManager {

	/** A screen that decides whether the proximity sensor is followed during a call. */
	public interface ProximityDirector {
		boolean shouldActivateProximity();

		void onProximityTrackingChanged(boolean acquired);
	}
}
