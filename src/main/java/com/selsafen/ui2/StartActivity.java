/*
 * Login screen for a SIP client. It starts the SipEngine service, copies build flags from the
 * manifest metadata into SharedPreferences, and reloads any saved login. It then either goes
 * straight to MainActivity (auto-login) or waits for submit. Submit saves the entered opcode and
 * credentials, checks runtime permissions and the network, then asks SipEngine to fetch the
 * opcode. The result arrives through the SipTransReceiver callbacks, which reach the screen
 * through the static thisStartActivity. On success the returned server, outbound, balance and text
 * values are stored and MainActivity starts; on failure or timeout the progress dialog is
 * dismissed and a toast is shown.
 */
package com.selsafen.ui2;

import android.Manifest;
import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.ajwaatlk.dialer.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.SipEngine;
import com.selsafen.utils.Helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

public class StartActivity extends Activity implements SipTransReceiver {

	private static final String TAG = "StartActivity";

	Button opButton;
	EditText opTextField, usernameField, passwordField, dispNameField;
	ProgressDialog progressDialog;
	Handler handler;
	Runnable pendingRunnable;
	/**
	 * Static handle to the instance that last ran onCreate; the transaction callbacks act on this
	 * instance rather than on the receiver object they were called on.
	 */
	public static StartActivity thisStartActivity;
	/**
	 * Raw opcode taken from metadata or the form during submit; it becomes the prefixed opcode
	 * before it is stored.
	 */
	String submittedOpcode;
	public static Context appContext;
	SharedPreferences prefs = null;
	String host = null;
	static String unusedText = "";
	static String extraText;
	boolean autoLoginEnabled = false;
	private CheckBox auto_login = null;
	/**
	 * Set from the manifest "op" metadata only when the "platinum" flag is "true"; when non-null
	 * the opcode field is hidden and submit ignores what the user typed.
	 */
	String platinumOpcode = null;
	CallLogHelper callLogHelper;
	public static String user;
	public static String pass, dispName;
	ApplicationInfo applicationInfo;
	String brand = null;
	String registrationId = null;
	/**
	 * Prefixed opcode; a non-null value means a login was saved before, which drives the field
	 * prefill and auto-login in onCreate and the shortcut in onRequestPermissionsResult.
	 */
	public static String opcodeVal;
	private CheckBox showpassword = null;
	public static String ALERT = "aleart";
	public static String PREF_HOST = "user_host";
	public static String PREF_PORT = "userName_port";
	public static String OUTBOUND_HOST = "outbound_host";
	public static String OUTBOUND_PORT = "outbound_port";
	public static String PREF_SETTINGS = "settings";
	public static String REGISTRATION_ID = "regid";
	public static String PREF_BGCOLOR = "bgColor";
	public static String OPCODE = "opcode";
	public static String PREF_USERNAME = "userName_preference";
	public static String PREF_PASSWORD = "userName_password";
	public static String PREF_SEMIPLATINUM = "semiplatinum";
	public static String PREF_DISP_NAME = "display_name";
	public static String PREF_VERSIONCODE = "version_code";
	public static String GCM_AND_URl = "gcm_and_url";
	public static String SWITCH_TYPE = "switch_type";
	public static String SERVICE_ID = "service_id";
	public static String HEADER_TEXT = "header_text";
	public static String FOOTER_TEXT = "footer_text";
	public static String AUTO_LOGIN = "user_autologin";
	public static String GCM_Version_Update = "gcmversionupdate";
	public static String storeupdate = "storeupdate";
	String balanceType = null;
	public static boolean registerBalance = false;
	public static String emptyString = "";

	/**
	 * 36 characters: ten digits and the 26 lowercase letters.
	 */
	private final static String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";

	/**
	 * Draws each character uniformly from ALLOWED_CHARACTERS with java.util.Random, so a size of 4
	 * yields four digits or lowercase letters and a size of 0 yields an empty string.
	 */
	private static String getRandomString(int sizeOfRandomString) {
		Random random = new Random();
		StringBuilder sb = new StringBuilder(sizeOfRandomString);
		for (int i = 0; i < sizeOfRandomString; ++i)
			sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
		return sb.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.startactivity);
		// Lifts StrictMode checks on the main thread, so disk and network work started from it is
		// not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// The service Intent is kept in SettingsActivity.service, and the engine is started before
		// any opcode fetch that submit may trigger.
		SettingsActivity.service = new Intent(this, SipEngine.class);
		startService(SettingsActivity.service);
		appContext = getApplicationContext();
		thisStartActivity = StartActivity.this;
		prefs = PreferenceManager.getDefaultSharedPreferences(StartActivity.this);
		host = prefs.getString(PREF_HOST, null);
		opcodeVal = prefs.getString(OPCODE, null);
		registrationId = prefs.getString(REGISTRATION_ID, null);
		showpassword = findViewById(R.id.showpassword);
		usernameField = findViewById(R.id.username);
		passwordField = findViewById(R.id.password);

		auto_login = findViewById(R.id.autologin);

		opButton = findViewById(R.id.opButton);
		opTextField = findViewById(R.id.opTxt);
		dispNameField = findViewById(R.id.dispName);

		SettingsActivity.enable_mic_vol_boost = prefs.getBoolean(SettingsActivity.Enable_mic_Vol_Booster, false);
		SettingsActivity.enable_spk_vol_boost = prefs.getBoolean(SettingsActivity.Enable_spk_Vol_Booster, false);
		// Stored values become multipliers: the default "100" gives 100 / 1000 + 1 = 1.1 and "0"
		// gives 1.0; a non-numeric string makes parseDouble throw.
		SettingsActivity.volume_boost = (((Double.parseDouble(prefs.getString(SettingsActivity.MIC_VOLUME, "100")) / 1000)) + 1);
		SettingsActivity.spk_volume_boost = (((Double.parseDouble(prefs.getString(SettingsActivity.SPK_VOLUME, "100")) / 1000)) + 1);

		autoLoginEnabled = prefs.getBoolean(AUTO_LOGIN, false);
		user = prefs.getString(PREF_USERNAME, "");
		pass = prefs.getString(PREF_PASSWORD, "");
		dispName = prefs.getString(PREF_DISP_NAME, "");
		callLogHelper = new CallLogHelper(this);

		// Saves the auto-login choice as soon as the box is toggled; submit writes it again from
		// the box state.
		auto_login.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();
				if (isChecked) {
					editor.putBoolean(AUTO_LOGIN, true);
				} else {

					editor.putBoolean(AUTO_LOGIN, false);
				}
				editor.commit();
				editor.apply();

			}
		});

		// Changes the password field's input type each time the box is ticked or cleared.
		showpassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		});

		// Only NameNotFoundException is caught here, so a metadata key that is absent and then
		// dereferenced with toString ends onCreate with an exception.
		try {
			applicationInfo = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			String bgColor = applicationInfo.metaData.get("bgColor").toString();
			String platinum = applicationInfo.metaData.get("platinum").toString().trim();
			brand = applicationInfo.metaData.getString("brand");
			String settingsFlag = applicationInfo.metaData.get("settings").toString().trim();
			// "ips" is a comma-separated list; it is added only while the shared list is empty, so
			// recreating the activity does not add the entries twice.
			if (SettingsActivity.fetchIPSList.isEmpty())
				Collections.addAll(SettingsActivity.fetchIPSList, applicationInfo.metaData.getString("ips").split(","));
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();

			// Only the exact string "true" counts; any other value clears the semiplatinum flag.
			if (platinum.equals("true")) {
				platinumOpcode = applicationInfo.metaData.get("op").toString();
				editor.putBoolean(PREF_SEMIPLATINUM, true);
				editor.commit();
			} else {
				editor.putBoolean(PREF_SEMIPLATINUM, false);
				editor.commit();
			}
			editor.apply();

			// A literal "null" string in the metadata is treated like a missing colour, and a null
			// colour is stored.
			if (bgColor != null) {
				if (!bgColor.equals("null")) {
					editor.putString(PREF_BGCOLOR, bgColor);
					editor.commit();
				} else {
					editor.putString(PREF_BGCOLOR, null);
					editor.commit();
				}
			} else {
				editor.putString(PREF_BGCOLOR, null);
				editor.commit();
			}
			editor.apply();

			if (platinumOpcode != null) {
				opTextField.setVisibility(View.GONE);
			}

			if (settingsFlag.equals("true")) {
				editor.putBoolean(PREF_SETTINGS, true);
				editor.commit();
			} else {
				editor.putBoolean(PREF_SETTINGS, false);
				editor.commit();
			}
			editor.apply();

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// A successful opcode fetch writes "2" under storeupdate, and auto-login here depends on
		// that stored value.
		if (prefs.getString(storeupdate, "1") == "1") {
			autoLoginEnabled = false;
		}

		// Auto-login is only allowed when running under the expected package name
		if (!applicationInfo.packageName.equals(getResources().getString(R.string.package_name))) {
			autoLoginEnabled = false;
		}

		// Both finish() and startActivity run, and the rest of onCreate still executes on this
		// instance afterwards.
		if (autoLoginEnabled == true) {
			if (opcodeVal != null) {
				finish();
				startActivity(new Intent(this, MainActivity.class));
			}
		}

		if (opcodeVal != null) {

			dispNameField.setText(dispName);
			// Drops the first three characters of the stored opcode before showing it; an opcode
			// shorter than three characters throws StringIndexOutOfBoundsException.
			opTextField.setText(opcodeVal.substring(3, opcodeVal.length()));
			usernameField.setText(user);
			passwordField.setText(pass);
		}
	}

	@Override
	public void onDestroy() {
		callLogHelper.close();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		// Removes any queued runnable so it cannot fire while the screen is paused.
		if (handler != null) {
			handler.removeCallbacks(pendingRunnable);
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 106 is handled; all other results are ignored.
		if (requestCode == 106) {
			int permissionCheck = PackageManager.PERMISSION_GRANTED;

			// Each permission is preset to granted, so one that is absent from the result arrays
			// counts as granted in the check below.
			Map<String, Integer> perms = new HashMap<String, Integer>();

			perms.put(permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);

			perms.put(permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);

			perms.put(permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);


			// On Android 6.0 and later the live permission state decides. With all three granted,
			// a complete saved login goes straight to MainActivity; otherwise submit(null) retries
			// from the form fields.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int permissionReadContacts = checkSelfPermission(Manifest.permission.READ_CONTACTS);
				permissionCheck = checkSelfPermission(Manifest.permission.RECORD_AUDIO);

				int permissionReadState = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);

				if (permissionReadContacts == PackageManager.PERMISSION_GRANTED && permissionCheck == PackageManager.PERMISSION_GRANTED && permissionReadState == PackageManager.PERMISSION_GRANTED) {
					if (opcodeVal != null && user != null && pass != null && !user.trim().equals("") && !pass.trim().equals("")) {
						finish();
						startActivity(new Intent(this, MainActivity.class));
					} else {
						submit(null);
					}
				}

			}

			if (grantResults.length > 0) {
				// The loop runs to permissions.length, so grantResults must be at least as long as
				// permissions.
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);

				if (perms.get(permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && perms.get(permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && perms.get(permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

				} else {

					// If the system would show a rationale for any of the three, the dialog offers
					// to ask again; otherwise only a toast points to the system settings.
					if (ActivityCompat.shouldShowRequestPermissionRationale(StartActivity.this, permission.READ_CONTACTS) || ActivityCompat.shouldShowRequestPermissionRationale(StartActivity.this, permission.RECORD_AUDIO) || ActivityCompat.shouldShowRequestPermissionRationale(StartActivity.this, permission.READ_PHONE_STATE)) {
						showDialogOK("Contacts,Audio,PhoneState Permission required for this app", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// OK asks Helper to check and request the permissions again;
									// Cancel does nothing.
									Helper.checkAndRequestPermissions(StartActivity.appContext, thisStartActivity);
									break;
								case DialogInterface.BUTTON_NEGATIVE:

									break;
								}
							}
						});

					} else {
						Toast.makeText(StartActivity.this, "Go to settings and enable permissions", Toast.LENGTH_LONG).show();

					}

				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onTransFailureResponse(TransactionClient tc, Message resp) {
		// runOnUiThread runs the block at once when already on the UI thread and otherwise queues
		// it there.
		thisStartActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (thisStartActivity.progressDialog != null) {

					thisStartActivity.runOnUiThread(new Runnable() {
						public void run() {
							thisStartActivity.progressDialog.dismiss();
						}
					});

				}
				Toast.makeText(appContext, "Invalid opcode!", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onTransProvisionalResponse(TransactionClient tc, Message resp) {

	}

	@Override
	public void onTransSuccessResponse(TransactionClient tc, final Message resp, boolean balance) {

		// Records the opcode with the current user through its own helper, which it closes at
		// once; the activity's callLogHelper field is left open.
		CallLogHelper callLogHelper = new CallLogHelper(thisStartActivity);

		callLogHelper.insertOpcode(opcodeVal, user);
		callLogHelper.close();

		// Each of the headers out, si, bal, hd and ft is read with getValue() outside the
		// UI-thread try block, so a success response lacking one of them throws here.
		final String outboundAddress = resp.getHeader("out").getValue();

		final String serverAddress = resp.getHeader("si").getValue();
		final String balanceUrl = resp.getHeader("bal").getValue();
		final String headerText = resp.getHeader("hd").getValue();

		final String footertext = resp.getHeader("ft").getValue();

		// btype is optional; a missing, empty or literal "null" value becomes "na" before it is
		// stored.
		if (resp.hasHeader("btype")) {

			balanceType = resp.getHeader("btype").getValue();

			if (balanceType == null || "null".equals(balanceType) || "".equals(balanceType)) {
				balanceType = "na";
			}

		} else {
			balanceType = "na";
		}

		thisStartActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(thisStartActivity).edit();

					// A value containing a colon is split into host and port, so "host:5060"
					// stores host "host" and port "5060". Without a colon only the host is
					// written, and any previously stored port stays.
					if (serverAddress.indexOf(":") != -1) {
						try {
							editor.putString(PREF_PORT, serverAddress.split(":")[1]);
							editor.putString(PREF_HOST, serverAddress.split(":")[0]);

						} catch (Exception e) {

						}

					} else {
						editor.putString(PREF_HOST, serverAddress);

					}

					// The outbound address follows the same host:port rule as the server address.
					if (outboundAddress.indexOf(":") != -1) {
						try {
							editor.putString(OUTBOUND_HOST, outboundAddress.split(":")[0]);
							editor.putString(OUTBOUND_PORT, outboundAddress.split(":")[1]);

						} catch (Exception e) {

						}

					} else {
						editor.putString(OUTBOUND_HOST, outboundAddress);

					}

					editor.putString(SettingsActivity.PREF_OMS_BALANCE_SETUP, balanceType);

					// Records that a fetch succeeded; onCreate reads this value when deciding on
					// auto-login.
					editor.putString(storeupdate, "2");

					editor.putString(FOOTER_TEXT, footertext);
					editor.putString(HEADER_TEXT, headerText);

					editor.putString(SettingsActivity.BALANCEURL, balanceUrl);
					editor.putString(OPCODE, opcodeVal);

					// user and pass are the static values that submit set before it started the
					// fetch.
					editor.putString(PREF_USERNAME, user);
					editor.putString(PREF_PASSWORD, pass);

					editor.commit();
					editor.apply();

					if (serverAddress != null) {

						thisStartActivity.finish();
						thisStartActivity.startActivity(new Intent(thisStartActivity, MainActivity.class));
					}

					// The dialog is dismissed only after MainActivity has been started.
					if (thisStartActivity.progressDialog != null) {

						thisStartActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								thisStartActivity.progressDialog.dismiss();
							}
						});

					}
				} catch (Exception localException) {

					if (thisStartActivity.progressDialog != null) {

						thisStartActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								thisStartActivity.progressDialog.dismiss();
							}
						});

					}
					localException.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onTransTimeout(TransactionClient tc) {
		// Same pattern as the failure callback, with a timeout message instead.
		thisStartActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (thisStartActivity.progressDialog != null) {

					thisStartActivity.runOnUiThread(new Runnable() {
						public void run() {
							thisStartActivity.progressDialog.dismiss();
						}
					});

				}
				Toast.makeText(appContext, "Connection Timeout!", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Takes a View so it can act as a click handler; v is never read, so submit(null) works. Empty
	 * username or password only shows an info dialog. When Helper reports the permissions granted,
	 * the form is saved, a progress dialog opens and, with a network, SipEngine fetches the opcode
	 * and answers through the onTrans callbacks. Otherwise the form is saved and no fetch starts.
	 */
	public void submit(View v) {
		// The prefix is added to this raw value on every call, so repeated submits never add it
		// twice.
		submittedOpcode = (platinumOpcode != null) ? platinumOpcode : opTextField.getText().toString();

		if (usernameField.getText().toString().equals("") || passwordField.getText().toString().equals("")) {

			AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);

			helpBuilder.setTitle("Info");
			helpBuilder.setMessage("Please enter credentials !").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			helpBuilder.create().show();
			return;

		} else if (Helper.checkAndRequestPermissions(appContext, thisStartActivity)) {

			submittedOpcode = SettingsActivity.PREFIX + submittedOpcode;

			registrationId = prefs.getString(REGISTRATION_ID, null);

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();

			editor.putString(OPCODE, submittedOpcode);
			editor.putString(PREF_DISP_NAME, dispNameField.getText().toString());
			editor.putString(PREF_USERNAME, usernameField.getText().toString());
			editor.putString(PREF_PASSWORD, passwordField.getText().toString());

			if (auto_login.isChecked()) {
				editor.putBoolean(AUTO_LOGIN, true);
			} else {

				editor.putBoolean(AUTO_LOGIN, false);
			}

			editor.commit();
			editor.apply();
			// The dialog stays up until a callback or one of the failure branches below dismisses
			// it.
			progressDialog = new ProgressDialog(StartActivity.this);
			progressDialog.setMessage("Please wait loading...");
			progressDialog.show();

			// Set before fetchOpcode so the success callback stores and records this opcode and
			// these credentials.
			opcodeVal = submittedOpcode;

			user = usernameField.getText().toString();
			pass = passwordField.getText().toString();
			SharedPreferences.Editor editor1 = PreferenceManager.getDefaultSharedPreferences(thisStartActivity).edit();
			// The fetch goes ahead only when the installed package name matches the package_name
			// resource; otherwise auto-login is switched off.
			if (applicationInfo.packageName.equals(getResources().getString(R.string.package_name))) {

				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

				// Needs an active network that reports both connected and available; the opcode is
				// also kept in SettingsActivity.fetch_opcode.
				if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable()) {
					SettingsActivity.fetch_opcode = opcodeVal;
					SipEngine.getInstance().fetchOpcode(opcodeVal);

				} else {

					progressDialog.dismiss();

					Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
				}

			} else {
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "Copyright Infrigement !", Toast.LENGTH_SHORT).show();
				editor1.putBoolean(AUTO_LOGIN, false);
				editor1.commit();
				editor1.apply();

			}

		} else {
			// Without granted permissions, the prefixed opcode and form values are still saved,
			// under SettingsActivity's key constants. No fetch starts here, and auto-login is not
			// written.
			submittedOpcode = SettingsActivity.PREFIX + submittedOpcode;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();
			editor.putString(SettingsActivity.OPCODE, submittedOpcode);
			editor.putString(SettingsActivity.PREF_DISP_NAME, dispNameField.getText().toString());
			editor.putString(SettingsActivity.PREF_USERNAME, usernameField.getText().toString());
			editor.putString(SettingsActivity.PREF_PASSWORD, passwordField.getText().toString());
			editor.commit();
			editor.apply();
		}

	}

	/**
	 * Returns the first number found in text, or "" if there is none; "Balance: -12.50 USD" yields
	 * "-12.50" and "1e3 units" yields "1e3".
	 */
	public String matches(String text) {
		Pattern pattern = Pattern.compile(numberPattern);
		Matcher matcher = pattern.matcher(text);
		if (matcher.find())
			return matcher.group();

		return ("");
	}

	/**
	 * Parses value exactly as a BigDecimal and rounds half up to the given places in plain
	 * notation: "2.345" with 2 gives "2.35", "1.5" with 0 gives "2". A non-numeric string throws
	 * NumberFormatException.
	 */
	public static String round(String value, int places) {
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
		return bd.toPlainString();
	}

	/**
	 * Optional sign, optional integer digits, optional decimal point, at least one digit, then an
	 * optional exponent.
	 */
	String numberPattern = "[-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?";

	private void finishscreen() {
		finish();
	}

	/**
	 * Runs the same package-name and network checks as submit for the given opcode; progressDialog
	 * must already exist, because both failure branches dismiss it.
	 */
	private void getOpCode(final String opcode) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(thisStartActivity).edit();
		if (applicationInfo.packageName.equals(getResources().getString(R.string.package_name))) {

			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

			if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable()) {
				SettingsActivity.fetch_opcode = opcode;
				SipEngine.getInstance().fetchOpcode(opcode);

			} else {

				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
			}

		} else {
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), "Copyright Infrigement !", Toast.LENGTH_SHORT).show();
			editor.putBoolean(AUTO_LOGIN, false);
			editor.commit();
			editor.apply();

		}

	}

	/**
	 * Both buttons share okListener, which tells them apart by its which argument.
	 */
	private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", okListener).setNegativeButton("Cancel", okListener).create().show();
	}

}
