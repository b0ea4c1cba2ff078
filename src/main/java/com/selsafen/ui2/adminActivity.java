/*
 * Device-admin receiver with no overridden callbacks, plus a nested Controller activity. When
 * created, Controller opens the system screen that asks the user to activate this receiver as a
 * device administrator. Controller does not finish itself, so it stays beneath that screen.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

public class adminActivity extends DeviceAdminReceiver {

	public static class Controller extends Activity {

		DevicePolicyManager devicePolicyManager;
		ComponentName adminComponent;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
			adminComponent = new ComponentName(this, adminActivity.class);

			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
			startActivity(intent);
		}

	}
}
