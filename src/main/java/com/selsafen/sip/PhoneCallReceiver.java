/*
 * On any broadcast it receives, hangs up the engine's SIP call if one is active. Exceptions, such
 * as no engine instance yet, are printed and ignored.
 */
package com.selsafen.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PhoneCallReceiver extends BroadcastReceiver {

	Context context = null;
	private static final String TAG = "Phone call";

	@Override
	public void onReceive(Context context, Intent intent) {

		try {

			if (SipEngine.getInstance().getCallAgent().isActiveCall()) {

				SipEngine.getInstance().getCallAgent().hangup();

			}
		} catch (Exception excp) {
			excp.printStackTrace();

		}
	}
}
