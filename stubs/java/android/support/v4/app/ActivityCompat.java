// Stand-in for the Android support library's ActivityCompat (not served by any registry here):
// only the member the app calls, answered by the platform's own Activity method.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		// Asks the platform on every API level, while the support library gives false below API
		// 23.
		return activity.shouldShowRequestPermissionRationale(permission);
	}
}
