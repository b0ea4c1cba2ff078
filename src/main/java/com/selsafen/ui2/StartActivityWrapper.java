/*
 * Login screen for builds with a fixed opcode. Before the parent's onCreate runs, it writes the
 * manifest "op" metadata into the saved opcode preference. The parent then treats that value as an
 * existing login when it prefills the fields and decides on auto-login.
 */
package com.selsafen.ui2;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

public class StartActivityWrapper extends StartActivity {
	
	public static String PREF_SEMIPLATINUM = "semiplatinum";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);			
			String opcode = applicationInfo.metaData.get("op").toString();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StartActivityWrapper.this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(OPCODE, opcode);
			editor.commit();
			editor.apply();
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		super.onCreate(savedInstanceState);
		// opTextField is only bound inside super.onCreate, so it can be hidden only after that
		// call.
		opTextField.setVisibility(View.GONE);
	}

}
