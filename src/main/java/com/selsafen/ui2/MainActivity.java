/*
 * Runs the dialer screen of a SIP softphone: it edits a number on a keypad, places calls through
 * the SipEngine call agent, swaps to an in-call layout with mute, speaker, Bluetooth, DTMF and
 * volume-booster controls, and swaps back when the call ends. The SIP side reports progress as
 * integer status codes in broadcasts that mainReceiver turns into status text and actions: start
 * or end a call, open the incoming-call screen, show the balance, or force a sign-out. Static
 * fields (mainActivity, mContext, userName, password, balanceConfig) let the broadcast receiver
 * and the static GetBalance task reach the current instance and its settings, and
 * StartActivity.emptyString carries the formatted balance. Each exit path unregisters, restores
 * the saved audio state, waits on a worker thread, halts the engine and stops the service before
 * leaving the screen.
 */
package com.selsafen.ui2;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.ajwaatlk.dialer.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.CallAgent;
import com.selsafen.sip.IStatusCommand;
import com.selsafen.sip.RegisterAgent;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.AudioControl;
import com.selsafen.sip.media.GenericAudio;
import com.selsafen.utils.Helper;
import com.selsafen.utils.ProximityServiceHelper;
import com.selsafen.utils.keyguard.CallProximityManager;
import com.selsafen.utils.keyguard.KeyguardWrapper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

/**
 * Acts as the proximity SensorEventListener that drives the wake lock, and as the SipTransReceiver
 * that receives the balance transaction responses. The ProximityDirector methods do nothing here,
 * and shouldActivateProximity returns false.
 */
public class MainActivity extends Activity implements SensorEventListener, SipTransReceiver,
        CallProximityManager.ProximityDirector {
    private static final String TAG = "MainActivity";
    /**
     * Created in onCreate on the DTMF stream at maximum volume. It gives only local key-press
     * feedback while a number is typed. In-call keys go to the call agent as DTMF instead.
     */
    ToneGenerator toneGenerator = null;
    EditText dialedNumberField;
    MainActivity selfActivity = null;
    /**
     * Reassigned on every onCreate, including the one endCall triggers. The broadcast receiver,
     * the balance callback and the permission helper reach the live instance through it.
     */
    public static MainActivity mainActivity;
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the returning screens
     * apart only by comparing against these values.
     */
    int requestPickContact = 1;
    int requestPickNumber = 5;
    int requestCallHistory = 4;
    int requestIncomingCall = 2;
    int requestSettings = 3;
    Chronometer callTimer;
    TextView statusMsg;
    /**
     * Refreshed from the chronometer on every broadcast the receiver handles, before the status is
     * checked.
     */
    String timerText = "00:00";
    String serverHost;
    String launchPhoneNumber;
    CallLogHelper callLogHelper;
    public static Context mContext;
    /**
     * onResume treats the value "2" as an accepted incoming call and switches to the connected
     * layout, then sets it back to "1" so this happens only once.
     */
    public static String fromIncommingAct = "1";
    TableRow beforeDialRow;
    TableRow afterDialRow;
    public static int RESULT_ACCEPT = 1;
    public static int RESULT_REJECT = 2;
    boolean autoLoginEnabled = false;
    boolean bluetoothScoOn = false;
    /**
     * Cursor bounds copied from the number field just before an edit. backPressed and displayKey
     * splice the text around them and then put the cursor back from them.
     */
    int selectionStart, selectionEnd;
    /**
     * Snapshot of the field text taken by the backspace listener; backPressed edits this copy, not
     * the live field.
     */
    String dialedText;
    SharedPreferences prefs = null;
    /**
     * Matches an optional sign, digits, an optional fractional part and an optional exponent. For
     * example, "bal: -3.2e1 USD" yields "-3.2e1" through matches().
     */
    String numberPattern = "[-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?";
    Dialog volumeBoosterDialog = null;
    ImageView unusedImageView = null;
    /**
     * Static so that the static GetBalance task can put them into the balance URL without an
     * activity reference; onCreate loads them from preferences, with "" as the default.
     */
    static String userName, password;
    TextView balanceView;
    public static boolean isConnected = false;
    boolean semiplatinumEnabled = false;
    ProgressDialog progressDialog = null;
    AudioManager audioManager = null;
    /**
     * Track the mute and speakerphone toggles; onCallClick resets both to false when a new call is
     * placed.
     */
    boolean micMuted = false, speakerOn = false;
    Intent commandIntent = null, serviceIntent = null;
    boolean settingsMenuEnabled = false;
    String headerText = null;
    //---------- Preference Keys -------------------//
    public static String PREF_SETTINGS = "settings";
    /**
     * Keys into the default SharedPreferences. onCreate reads several of them, and resetPreference
     * and the sign-out paths write AUTO_LOGIN, host and port back.
     */
    public static String PREF_HOST = "user_host";
    public static String PREF_PORT = "userName_port";
    public static String AUTO_LOGIN = "user_autologin";
    public static String OUTBOUND_HOST = "outbound_host";
    public static String OUTBOUND_PORT = "outbound_port";
    public static String PREF_BGCOLOR = "bgColor";
    public static String FOOTER_TEXT = "footer_text";
    public static String HEADER_TEXT = "header_text";
    public static String PREF_SEMIPLATINUM = "semiplatinum";
    public static String OPCODE = "opcode";
    /**
     * JSON text read from preferences with the default "na". GetBalance parses it, so the default
     * fails parsing inside the task's catch and no balance request is made.
     */
    static String balanceConfig;
    TableLayout dtmfLayout;
    TextView footerView, footerTextView;
    final CharSequence[] optionLabels = {"No Optimzation", "Optimization 1", "Optimization 2"};
    /**
     * Records whether the DTMF pad is currently slid in; showKeypadClick flips it on each press.
     */
    boolean keypadVisible = false;
    /**
     * Set to true once a call is placed and cleared by endCall. While it is true, displayKey sends
     * DTMF instead of editing the number and onOptionsItemSelected ignores menu actions.
     */
    boolean dtmfMode = false;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager.WakeLock wakeLock;
    CallProximityManager proximityManager = null;
    private KeyguardWrapper keyguardManager;
    /**
     * Volume-control stream read at the start of onCreate; endCall and every exit path restore it
     * after the call has switched the stream to voice.
     */
    int savedStreamType;
    int wakeLockFlags = PowerManager.FULL_WAKE_LOCK;


    /**
     * Signs out and returns to StartActivity. It unregisters and restores audio at once, then a
     * worker thread waits 5 seconds before halting the engine and stopping the service, so the
     * unregister gets that much time first. The finish and the start of StartActivity come last.
     */
    public void showMenu() {
        SipEngine.getInstance().getRegisterAgent().unRegister();

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Please wait Signing out...");
        progress.show();

        AudioControl.restoreAudioState();
        (new Thread() {
            public void run() {
                try {
                    // A failure here is swallowed so that the halt and the navigation below still
                    // run.
                    SipEngine.getInstance().clearNotify();
                } catch (Exception e) {
                }
                try {
                    Thread.sleep(5000);
                    SipEngine.getInstance().halt();
                    stopService(SettingsActivity.service);
                    progress.dismiss();

                    finish();
                    Intent i = new Intent(MainActivity.this, StartActivity.class);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Returns the first substring matching numberPattern, or "" when nothing matches. For example,
     * "Balance 12.50 left" gives "12.50". The pattern is compiled again on every call.
     */
    public String matches(String str) {
        Pattern patern = Pattern.compile(numberPattern);
        Matcher m = patern.matcher(str);
        StringBuilder sb = new StringBuilder();
        if (m.find()) {
            String match = m.group();
            sb.append(match);
        } else {
            sb.append("");
        }
        return sb.toString();
    }

    /**
     * Parses the text as a BigDecimal, rounds it half-up to the given number of decimal places,
     * and prints it without an exponent. For example, ("12.34565", 4) gives "12.3457", and
     * ("-3.2e1", 4) gives "-32.0000". Text that is not a number throws NumberFormatException.
     */
    public static String round(String value, int places) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
        return bd.toPlainString();
    }

    /**
     * Looks the number up through the contacts PhoneLookup filter URI and takes the display name
     * of the first row. It returns null when the query gives no cursor, and "Unknown" when no
     * contact matches.
     */
    public static String getContactName(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        String contactName = null;
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        if (contactName == null) {
            contactName = "Unknown";
        }
        return contactName;
    }

    /**
     * Reads the photo URI of the first contact matching the number and decodes it through
     * MediaStore. A missing or empty URI, or any decoding failure, falls back to the bundled
     * unknown drawable. The cursor is closed on both branches before any return.
     */
    public Bitmap openDisplayPhoto(String phoneNumber) {
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(contactUri, new String[]{ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);

        if (cursor.moveToFirst()) {
            String imageUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
            cursor.close();
            if (imageUri != null) {
                try {
                    if (!imageUri.equals(""))
                        return MediaStore.Images.Media.getBitmap(cr, Uri.parse(imageUri));
                } catch (Exception e) {

                }
            }
        } else {
            cursor.close();
        }
        return BitmapFactory.decodeResource(this.getResources(), R.drawable.unknown);
    }

    /**
     * Deletes around the cursor using the saved selection. With a collapsed cursor at 2 in "1234",
     * the result is "134" and the cursor moves to 1. With a range 1..3 in "12345", the result is
     * "145" and the cursor stays at 1. With the cursor at 0 and no range, nothing is removed.
     */
    private String backPressed() {
        String newNumber = dialedText;
        if ((selectionStart != 0 || selectionEnd != 0)) {
            if ((selectionStart == selectionEnd) && selectionStart > 0) {
                String firstHalf = dialedText.substring(0, selectionStart);
                // The end index is the byte length, which equals the character count for the
                // digits, *, # and + entered on this keypad.
                String lastHalf = dialedText.substring(selectionStart, dialedText.getBytes().length);
                firstHalf = firstHalf.substring(0, firstHalf.getBytes().length - 1);
                newNumber = firstHalf + lastHalf;
                selectionStart--;

            } else if (selectionStart != selectionEnd) {
                String firstHalf = dialedText.substring(0, selectionStart);
                String lastHalf = dialedText.substring(selectionEnd, dialedText.getBytes().length);
                newNumber = firstHalf + lastHalf;
            }
        }

        // The field is always rewritten and the cursor restored, even when nothing was deleted.
        dialedNumberField.setText(newNumber);
        dialedNumberField.setSelection(selectionStart);
        return newNumber;
    }

    /**
     * Tears down the in-call state and rebuilds the dialer. The call duration shown on the timer
     * is logged first. Flags, mic, balance flag, proximity service and volume stream are reset.
     * The hangup runs off the main thread, Bluetooth SCO and the keyguard are released, and
     * onCreate is invoked again to rebind every view field.
     */
    public void endCall() {
        try {
            String c = dialedNumberField.getText().toString();

            // dialedNumberField still references the dialer layout's field, which keeps the dialed
            // number while the in-call layout is shown. That number and the server host select the
            // log entry whose time is updated.
            callLogHelper.updateContactTime(c, serverHost, callTimer.getText().toString());
            reInitilizeTimer();
        } catch (Exception e) {

        }

        // Clearing dtmfMode sends keypad presses back to number editing. Setting isMicOn back to
        // true undoes any mute left over from the call.
        dtmfMode = false;
        GenericAudio.isMicOn = true;
        SettingsActivity.getbalcalled = false;
        ProximityServiceHelper.stopService(mContext);
        setVolumeControlStream(savedStreamType);
        // the agent of this call: onCreate below makes a new one before the thread may run
        final CallAgent callAgent = SipEngine.getInstance().getCallAgent();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on its own thread; a failing hangup is only printed, and the UI
                    // teardown below does not wait for it.
                    callAgent.hangup();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        })).start();
        setContentView(R.layout.activity_main);
        // SCO is switched off only when this screen turned it on through onBluetooth.
        if (bluetoothScoOn) {
            bluetoothScoOn = false;
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        // Both calls share one try, so if unlock throws, the sensor listener is not unregistered.
        try {
            keyguardManager.unlock();
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
        }


        // Rerunning onCreate rebinds fields such as dialedNumberField, statusMsg and callTimer to
        // the fresh dialer layout. It also re-reads preferences, re-inits the engine, re-registers
        // the receiver and acquires the wake lock again.
        onCreate(new Bundle());

    }

    private void clearDisplay() {
        dialedNumberField.setText("");
    }

    /**
     * Handles one keypad key. In DTMF mode the key is appended to the DTMF display and sent to the
     * call agent, but only while a call is active. Otherwise a 100 ms tone plays and the key is
     * inserted at the cursor. For example, "9" typed into "123" with the cursor at 1 gives "1923",
     * with the cursor at 2.
     */
    private void displayKey(String key) {
        String newNumber = "";
        if (dtmfMode) {
            try {
                // Exceptions from the call agent are swallowed, so a press during a failing call
                // is silently dropped.
                if (SipEngine.getInstance().getCallAgent().isActiveCall()) {
                    TextView dtmfTextView = findViewById(R.id.dailedNumber_dtmf);
                    dtmfTextView.setText(dtmfTextView.getText() + key);
                    SipEngine.getInstance().getCallAgent().sendDTMF(key);
                }
            } catch (Exception e) {

            }
        } else {
            newNumber = dialedNumberField.getText().toString();
            selectionStart = dialedNumberField.getSelectionStart();
            // # and * have their own tone constants, and + (long-press on zero) plays no tone.
            if (key.equals("#"))  // # key
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
            else if (key.equals("*"))  // * key
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
            else if (!key.equals("+")) {
                // The ToneGenerator constants TONE_DTMF_0 to TONE_DTMF_9 are consecutive, so "7"
                // selects TONE_DTMF_7. Only digit keys reach this parse.
                int tone = ToneGenerator.TONE_DTMF_0 + Integer.parseInt(key);
                toneGenerator.startTone(tone, 100);
            }
            // The key is inserted at selectionStart; any selected range is kept rather than
            // replaced.
            String firstHalf = newNumber.substring(0, selectionStart);
            String lastHalf = newNumber.substring(selectionStart, newNumber.getBytes().length);
            newNumber = firstHalf + key + lastHalf;
            selectionStart++;
            dialedNumberField.setText(newNumber);
            dialedNumberField.setSelection(selectionStart);
        }
    }


    /**
     * Switches the dialer to the connected state after an incoming call is accepted. It swaps the
     * before/after rows, shows the caller number from the call agent, shows the end button and
     * starts the timer.
     */
    private void changeCallAttend() {
        setStatusMsg("connected");
        beforeDialRow.setVisibility(View.GONE);
        afterDialRow.setVisibility(View.VISIBLE);
        clearDisplay();
        dialedNumberField.setText(SipEngine.getInstance().getCallAgent().incomming_Call_No);
        onCallStatus(null);
        startTimer();
    }

    /**
     * Stops ringing and closes the incoming-call screen if one is open; any exception is ignored.
     */
    private void incomingCallCancelled() {
        try {
            if (IncomingCallActivity.incomingCallActivity != null) {
                SettingsActivity.getAudioControl().stopRinging();
                IncomingCallActivity.incomingCallActivity.finish();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ignores null and the literal text "null". While a call is active the text changes but keeps
     * its colour, with special handling for the "Connected" and "Registered" literals. When no
     * call is active, each message is shown in black.
     */
    private void setStatusMsg(String msg) {

        if (msg != null && !msg.equals("null")) {
            if (SipEngine.getInstance().getCallAgent().isActiveCall()) {
                if (msg == "Connected") {
                    statusMsg.setTextColor(Color.parseColor("green"));
                    statusMsg.setText(msg);
                }
                if (msg != "Registered")
                    statusMsg.setText(msg);
            } else if (!SipEngine.getInstance().getCallAgent().isActiveCall()) {
                statusMsg.setText(msg);
                statusMsg.setTextColor(Color.parseColor("black"));
            }
        }
    }

    /**
     * Hides the default action bar title and icons and installs the custom actionbar_layout view
     * stretched across the bar. Its logo button shows the stored header text when there is one.
     */
    private void setupActionBar() {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayHomeAsUpEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayUseLogoEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.footer_bg));
        ActionBar.LayoutParams params = new ActionBar.LayoutParams
                (ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        final View customView = inflater.inflate(R.layout.actionbar_layout, null);
        Button logoButton_Layout = customView.findViewById(R.id.logo1);
        if (headerText != null)
            logoButton_Layout.setText(headerText);
        actionbar.setCustomView(customView, params);//CustomView inflated and set
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Read before anything changes the stream, so endCall and the exit paths can restore the
        // original volume-key behaviour.
        savedStreamType = getVolumeControlStream();

        super.onCreate(savedInstanceState);
        // Registered before the engine is initialised below, so status broadcasts triggered by the
        // init reach this screen.
        registerReceiver(mainReceiver, new IntentFilter(SettingsActivity.MAIN_ACTIVITY_BRECEIVER));
        mainActivity = this;
        StartActivity.appContext = getApplicationContext();
        setContentView(R.layout.activity_main);

        balanceView = findViewById(R.id.balance);
        callLogHelper = new CallLogHelper(this);
        // Lifts StrictMode thread checks for the main thread, so disk and network calls made on it
        // are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        selfActivity = this;
        // The values read here stay fixed until the next onCreate. Changes made in
        // SettingsActivity reach this screen only through a rebuild, such as the one endCall
        // triggers.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String footerText = prefs.getString(FOOTER_TEXT, null);
        autoLoginEnabled = prefs.getBoolean(AUTO_LOGIN, false);
        serverHost = prefs.getString(SettingsActivity.PREF_HOST, null);
        semiplatinumEnabled = prefs.getBoolean(PREF_SEMIPLATINUM, false);
        balanceConfig = prefs.getString(SettingsActivity.PREF_OMS_BALANCE_SETUP, "na");
        userName = prefs.getString(SettingsActivity.PREF_USERNAME, "");
        password = prefs.getString(SettingsActivity.PREF_PASSWORD, "");
        headerText = prefs.getString(HEADER_TEXT, null);
        settingsMenuEnabled = prefs.getBoolean(PREF_SETTINGS, false);

        footerView = findViewById(R.id.footer);
        footerTextView = findViewById(R.id.footer_txt);
        footerTextView.setSelected(true);
        // A stored literal "null" is treated as having no footer.
        if (footerText != null && !footerText.equals("null")) {
            footerTextView.setVisibility(View.VISIBLE);
            footerTextView.setText(footerText);
        } else
            footerTextView.setText("");

        setupActionBar();

        toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
        mContext = getApplicationContext();
        keyguardManager = KeyguardWrapper.getKeyguardManager(this);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is created once per instance. Reference counting is off, so the repeated
        // acquires from endCall's rebuilds are all undone by the single release in onDestroy or in
        // the proximity handler.
        if (wakeLock == null)
            wakeLock = pm.newWakeLock(wakeLockFlags, "SipService");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        // Saves the audio state that restoreAudioState puts back on each sign-out path.
        AudioControl.backupAudioState();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        beforeDialRow = findViewById(R.id.beforeDialRow);
        afterDialRow = findViewById(R.id.afterDialRow);
        callTimer = findViewById(R.id.callTimer);

        LinearLayout zeroNumber = findViewById(R.id.num_zero);
        ImageButton backDelete = findViewById(R.id.backDelete);
        dialedNumberField = findViewById(R.id.dailedNumber);
        // A number passed in the PhoneNumber extra prefills the field; without it the field stays
        // empty.
        launchPhoneNumber = getIntent().getStringExtra("PhoneNumber");
        dialedNumberField.setText(launchPhoneNumber);
        statusMsg = findViewById(R.id.statusMsg);


        // Init failures are only printed; the dialer UI is still built, and status broadcasts
        // decide what the user sees.
        try {
            SipEngine.getInstance().init();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Snapshots the cursor range and the text before backPressed, which relies on those fields
        // being current.
        backDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                selectionStart = dialedNumberField.getSelectionStart();
                selectionEnd = dialedNumberField.getSelectionEnd();
                dialedText = dialedNumberField.getText().toString();
                backPressed();
            }
        });

        // A long press on zero inserts "+" instead of "0"; returning true stops the normal click
        // from adding a digit as well.
        zeroNumber.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                displayKey("+");
                return true;
            }
        });

        // A long press on backspace clears the whole number.
        backDelete.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                clearDisplay();
                return true;
            }
        });

        Helper.checkAndRequestPermissions(mContext, mainActivity);
    }

    /**
     * Key handler shared by all keypad buttons, which are told apart by view id. Input is accepted
     * only while the number field holds fewer than 16 characters. That same field is checked in
     * DTMF mode too, because it keeps the dialed number during a call.
     */
    public void numberOnClick(View v) {
        if(dialedNumberField.getText().toString().length()<16) {
            AlphaAnimation fadeOutTransparent;

            // The alpha goes from 1 to 0 over 100 ms, then repeats once in reverse, so each press
            // flashes the key for about 200 ms.
            fadeOutTransparent = new AlphaAnimation(1.0f, 0.0f);

            fadeOutTransparent.setDuration(100);
            fadeOutTransparent.setInterpolator(new LinearInterpolator());
            fadeOutTransparent.setBackgroundColor(Color.WHITE);
            fadeOutTransparent.setRepeatCount(1);
            fadeOutTransparent.setRepeatMode(Animation.REVERSE);
            v.startAnimation(fadeOutTransparent);

            switch (v.getId()) {
                case R.id.num_one:
                    displayKey("1");
                    break;
                case R.id.num_two:
                    displayKey("2");
                    break;
                case R.id.num_three:
                    displayKey("3");
                    break;
                case R.id.num_four:
                    displayKey("4");
                    break;
                case R.id.num_five:
                    displayKey("5");
                    break;
                case R.id.num_six:
                    displayKey("6");
                    break;
                case R.id.num_seven:
                    displayKey("7");
                    break;
                case R.id.num_eight:
                    displayKey("8");
                    break;
                case R.id.num_nine:
                    displayKey("9");
                    break;
                case R.id.num_zero:
                    displayKey("0");
                    break;
                case R.id.num_star:
                    displayKey("*");
                    break;
                case R.id.num_hash:
                    displayKey("#");
                    break;
            }
        }
    }

    /**
     * Toggles the shared GenericAudio.isMicOn flag and the mute icon together; micMuted tracks
     * which state the button shows.
     */
    public void onCallmute(View v) {
        int imgId = R.drawable.mutee;
        ImageButton muteButton = findViewById(R.id.call_mute);
        if (!micMuted) {
            GenericAudio.isMicOn = false;
            micMuted = true;
            imgId = R.drawable.muted;
        } else {
            GenericAudio.isMicOn = true;
            micMuted = false;
            imgId = R.drawable.mutee;
        }
        muteButton.setImageResource(imgId);
    }

    /**
     * Turns Bluetooth SCO on or off and updates the icon. An exception is ignored; if it occurs
     * before the flag assignment, the recorded state stays as it was.
     */
    public void onBluetooth(View v) {
        ImageButton bluetoothButton = findViewById(R.id.call_bluetooth);
        try {
            if (!bluetoothScoOn) {
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
                bluetoothScoOn = true;
                bluetoothButton.setImageResource(R.drawable.ic_bluetooth_on);
                bluetoothButton.setColorFilter(Color.WHITE);
            } else {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                bluetoothScoOn = false;
                bluetoothButton.setImageResource(R.drawable.ic_bluetooth);
            }
        } catch (Exception e) {
        }
    }

    public void onCallLoud(View v) {
        int imgId = R.drawable.speaker;
        ImageButton loudButton = findViewById(R.id.call_loud);
        // ADJUST_SAME with FLAG_SHOW_UI leaves the music volume unchanged and only brings up the
        // system volume panel.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        if (!speakerOn) {
            speakerOn = true;
            imgId = R.drawable.speakerloud;
            audioManager.setSpeakerphoneOn(true);
        } else {
            speakerOn = false;
            imgId = R.drawable.speaker;
            audioManager.setSpeakerphoneOn(false);
        }
        loudButton.setImageResource(imgId);
    }

    public void onCallEnd(View v) {
        endCall();
    }

    //======================= Permission Handling ======================================//


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 106 is handled. The three permissions are assumed granted, then
        // overwritten by the reported results, so a permission missing from this response counts
        // as granted.
        if (requestCode == 106) {
            Map<String, Integer> perms = new HashMap<String, Integer>();
            // Initial
            perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
            // Fill with results
            if (grantResults.length > 0) {
                // The platform returns permissions and grantResults as parallel arrays, so index i
                // pairs a name with its result.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                if (perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // When the system still allows a rationale, the user is asked again through a
                    // dialog. Otherwise the request was refused for good, so only a toast points
                    // to the system settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                        showDialogOK("Contacts,Audio,PhoneState Permission required for this app",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and Cancel share this listener, and only the positive
                                        // button asks for the permissions again.
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                Helper.checkAndRequestPermissions(mContext, mainActivity);
                                                break;
                                        }
                                    }
                                });
                    } else {
                        Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Builds a two-button alert whose buttons both report to the same listener, which tells them
     * apart by the which argument.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    //=========================================================================//

    public void onCallStatus(View v) {
        // Swaps the dial button for the end button in the current layout.
        CircleButton dialButton = findViewById(R.id.phone_dial);
        ImageButton buttonEnd = findViewById(R.id.phone_end);
        dialButton.setVisibility(View.GONE);
        buttonEnd.setVisibility(View.VISIBLE);
    }

    public void onCallConf(View v) {
    }

    /**
     * Places a call from the number field. Nothing happens while the status shows a forbidden,
     * registration-failed or server-reset message. An empty field only fills itself through redial
     * and places no call. Otherwise the number is logged, the in-call layout is shown, and the
     * call agent dials the number with whitespace removed.
     */
    public void onCallClick(View v) {
        if (statusMsg.getText().toString().equals(SettingsActivity.getMsg(IStatusCommand.FORBIDDEN)) || (statusMsg.getText().toString().equals(SettingsActivity.getMsg(IStatusCommand.REGISTER_FAIL))) || (statusMsg.getText().toString().equals(SettingsActivity.getMsg(IStatusCommand.ServerReset)))) {

        } else {
            speakerOn = false;
            micMuted = false;
            String c = dialedNumberField.getText().toString();
            if ("".equals(c)) {
                redial();
            } else if (!"".equals(c)) {
                String contactName = null;
                dtmfMode = true;
                if (c.equals("false") && c.length() <= 0) {

                } else {
                    // The contact name is looked up on the number before whitespace is stripped,
                    // but the log and the call use the stripped form.
                    contactName = getContactName(getApplicationContext(), c);
                    c = c.replaceAll("\\s", "");
                    int len = 0;
                    try {

                        // checkContact returns -1 for a number not yet logged, which is then
                        // inserted with count "1". Otherwise the old row is deleted and reinserted
                        // with the returned value plus one; a return of 2 stores "3".
                        len = callLogHelper.checkContact(c, "1", serverHost);
                        if (len == -1) {
                            callLogHelper.insertContact(c, "1", "1", contactName, serverHost, "00.00");
                        } else {
                            callLogHelper.deleteContact(c);
                            len++;
                            callLogHelper.insertContact(c, "1", String.valueOf(len), contactName, serverHost, "00.00");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A number with no matching contact is labelled with the app name instead of
                // "Unknown".
                String name = contactName;
                if (contactName.equals("Unknown")) {
                    name = getResources().getString(R.string.app_name);
                }
                // After the layout swap, statusMsg, dtmfLayout and callTimer are rebound to the
                // in-call views. dialedNumberField keeps pointing at the old field and its number.
                setContentView(R.layout.activity_aftercall);
                ImageView i = findViewById(R.id.caller_imageview);
                Bitmap bitmap = openDisplayPhoto(c);
                i.setImageBitmap(bitmap);
                statusMsg = findViewById(R.id.statusMsg);
                dtmfLayout = findViewById(R.id.dtmf_Num_layout);
                TextView phno = findViewById(R.id.phno);
                Spannable span1 = new SpannableString(c);
                // The number is centred, shown at 0.6 of the text size and coloured white under
                // the name in one text view.
                span1.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, span1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span1.setSpan(new RelativeSizeSpan(0.6f), 0, span1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, span1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                phno.setText(TextUtils.concat(name, "\n", span1));
                callTimer = findViewById(R.id.callTimer);
                // The call is placed only after the in-call UI is built, so status broadcasts find
                // the new views.
                SipEngine.getInstance().getCallAgent().call(c);
            }
        }
    }

    /**
     * Marks the logged contacts as offline; onExitClick calls it while signing out.
     */
    public void changeContactStatus() {
        callLogHelper.offlineContact("offline");
    }

    public void onCallHold(View v) {

    }

    public void onCallHistoryClick(View v) {
        // Opens the call history only when the permission helper reports the permissions as
        // granted; its result is handled under requestCallHistory.
        if (Helper.checkAndRequestPermissions(mContext, mainActivity)) {
            Intent i = new Intent(this, ListCallLogs.class);
            startActivityForResult(i, requestCallHistory);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // History and number-pick results both carry the chosen number in the "result" extra and
        // simply fill the field.
        if (requestCode == requestCallHistory && resultCode == Activity.RESULT_OK) {
            String number = data.getStringExtra("result");
            dialedNumberField.setText(number);
        }
        if (requestCode == requestPickNumber && resultCode == Activity.RESULT_OK) {
            String number = data.getStringExtra("result");
            dialedNumberField.setText(number);
        }
        // A contact-pick result with null data skips this branch and matches none of the later
        // ones.
        if (requestCode == requestPickContact && data != null) {
            if (resultCode == Activity.RESULT_OK) {
                clearDisplay();
                Uri contactData = data.getData();
                String phoneNumber = "";
                Cursor cursor = this.getContentResolver().query(contactData, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // HAS_PHONE_NUMBER is read as text and compared to "1"; any other value leaves
                    // the field cleared.
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                    String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    if (hasPhone.equalsIgnoreCase("1")) {
                        // The picked URI is a phone data row, so its _id selects the number row
                        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone._ID + " = ?", new String[]{id}, null);
                        while (phones.moveToNext()) {
                            phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Every run of non-alphanumeric characters is removed, so "(012)
                            // 345-67" becomes "01234567"; a leading + is dropped as well.
                            phoneNumber = phoneNumber.replaceAll("[^a-zA-Z0-9]+", "");
                            dialedNumberField.setText(phoneNumber);
                        }
                        phones.close();
                    }
                }
                if (cursor != null)
                    cursor.close();
            }
        } else if (requestCode == requestIncomingCall && Activity.RESULT_OK == resultCode) {
            // An accepted incoming call is answered, the field is cleared and the end button is
            // shown; a cancelled one is rejected.
            SipEngine.getInstance().getCallAgent().acceptIncoming();
            clearDisplay();
            onCallStatus(null);
        } else if (requestCode == requestIncomingCall && resultCode == Activity.RESULT_CANCELED) {
            SipEngine.getInstance().getCallAgent().rejectIncoming();
        } else if (requestCode == requestSettings) {
            // Returning from settings unregisters and re-initialises the engine so the edited
            // account settings take effect.
            SipEngine.getInstance().getRegisterAgent().unRegister();
            SipEngine.getInstance().init();
        }
    }

    /**
     * Copies the contact_id column of the first row from the call log into the number field. It
     * does not dial; the user presses call again.
     */
    public void redial() {
        Cursor c = callLogHelper.getfirst_Contact();
        if (c != null) {
            if (c.moveToFirst()) {
                try {
                    String number = c.getString(c.getColumnIndex("contact_id"));
                    dialedNumberField.setText(number);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    public void onContactClick(View v) {
        Intent i = null;
        if (Helper.checkAndRequestPermissions(mContext, mainActivity)) {
            i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // The type narrows the picker to entries that have phone numbers, and the picked row
            // is read in onActivityResult.
            i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(i, requestPickContact);
        }
    }

    /**
     * Exits the whole app. An outer thread unregisters and restores the stream and audio state. An
     * inner thread then clears notifications, waits 2 seconds, halts the engine, stops the
     * service, finishes every activity in the task and kills the process.
     */
    public void dialerExit() {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Please Wait Signing out...");
        progress.show();
        (new Thread() {
            public void run() {
                try {
                    SipEngine.getInstance().getRegisterAgent().unRegister();
                    setVolumeControlStream(savedStreamType);
                    AudioControl.restoreAudioState();
                    (new Thread() {

                        public void run() {
                            try {
                                SipEngine.getInstance().clearNotify();
                            } catch (Exception e) {
                            }
                            try {
                                // The 2 second wait gives the unregister sent by the outer thread
                                // that long before the engine halts.
                                Thread.sleep(2000);
                                SipEngine.getInstance().halt();
                                stopService(SettingsActivity.service);
                                progress.dismiss();

                                finish();
                                finishAffinity();
                                // Killing the process ends all static state, so the next launch
                                // starts from a fresh process.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    public void onExistsClick(View v) {
        dialerExit();
    }

    @Override
    protected void onResume() {
        // Permissions are checked on every resume, so a permission revoked while the app was in
        // the background is requested again.
        Helper.checkAndRequestPermissions(mContext, mainActivity);
        if (fromIncommingAct.equals("2")) {
            changeCallAttend();
        }
        // Reset after the check so that the accepted-call switch fires only on the first resume
        // after an accept.
        fromIncommingAct = "1";
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        try {
            // Releases the wake lock and the receiver; exceptions are swallowed, for example when
            // the lock is already released.
            wakeLock.release();
            unregisterReceiver(mainReceiver);
            SettingsActivity.getbalcalled = false;

        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // The first menu item is shown only when the stored PREF_SETTINGS flag is true.
        if (settingsMenuEnabled)
            menu.getItem(0).setVisible(true);
        else
            menu.getItem(0).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // During a call (dtmfMode) menu selections are consumed and do nothing.
        if (!dtmfMode) {
            switch (item.getItemId()) {
                // Opened without a request code, so onActivityResult's settings re-init does not
                // run for this path; onSettingsMenuClick is the path that uses requestSettings.
                case R.id.action_settings:
                    Intent i = new Intent(this, SettingsActivity.class);
                    startActivity(i);
                    break;
                case R.id.action_signout:
                    // resetPreference writes the cleared host and port at once; resetOpcode then
                    // asks for confirmation before stopping the engine.
                    resetPreference();
                    resetOpcode();
                    break;
            }
            return true;
        }

        return true;
    }

    @Override
    public boolean shouldActivateProximity() {
        return false;
    }

    @Override
    public void onProximityTrackingChanged(boolean acquired) {

    }

    @Override
    public void onBackPressed() {
        // The back key does nothing during an active call; otherwise it asks whether to exit.
        if( !SipEngine.getInstance().getCallAgent().isActiveCall()){
            onExitClick();
        }
    }

    public void onExitClick() {
        // Builds the exit confirmation. Only the positive button signs out; the negative button
        // has no listener and just closes the dialog.
        new AlertDialog.Builder(this).setTitle("Exit")
                .setMessage("Do you want to Exit ?")
                .setNegativeButton(android.R.string.no, null).setPositiveButton(
                android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unregistering, showing the progress dialog and restoring audio happen on
                        // the main thread before the worker starts.
                        SipEngine.getInstance().getRegisterAgent().unRegister();
                        final ProgressDialog progress = new ProgressDialog(MainActivity.this);
                        progress.setMessage("Please wait Signing out...");
                        progress.show();
                        setVolumeControlStream(savedStreamType);
                        AudioControl.restoreAudioState();
                        (new Thread() {
                            public void run() {
                                try {
                                    // Both calls share one try, so if clearNotify throws, the
                                    // contacts are not marked offline.
                                    SipEngine.getInstance().clearNotify();
                                    changeContactStatus();
                                } catch (Exception e) {
                                }
                                try {
                                    Thread.sleep(2000);
                                    SipEngine.getInstance().halt();
                                    stopService(SettingsActivity.service);
                                    progress.dismiss();

                                    finish();

                                    // The process is killed without finishAffinity, unlike
                                    // dialerExit; killing it still ends every screen.
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }).start();

                    }
                }).create().show();
    }

    /**
     * Shows an alert with the message. With clearLogin true, OK also turns off auto-login, clears
     * the registration flag and returns to StartActivity. The receiver passes true for Expired and
     * false for LimitExceed.
     */
    public void showExpired(String msg, final boolean clearLogin) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(msg);
        builder.setCancelable(true);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (clearLogin) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                            editor.putBoolean(AUTO_LOGIN, false);
                            editor.commit();
                            editor.apply();
                            RegisterAgent.registrationStatus = false;
                            finish();
                            startActivity(new Intent(MainActivity.this, StartActivity.class));
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Used when the server resets. After 2 seconds it restores the stream and audio, halts the
     * engine, stops the service, and opens StartActivity with change_In_Server set to true.
     */
    public void showExit() {
        final ProgressDialog progress = new ProgressDialog(MainActivity.this);
        progress.setMessage("Cannot reach Server ! Please wait... ");
        progress.show();
        (new Thread() {
            public void run() {
                try {
                    Thread.sleep(2000);
                    setVolumeControlStream(savedStreamType);
                    AudioControl.restoreAudioState();
                    SipEngine.getInstance().halt();
                    stopService(SettingsActivity.service);
                    progress.dismiss();
                    finish();
                    startActivity(new Intent(MainActivity.this, StartActivity.class).putExtra("change_In_Server", true));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Same shutdown sequence as showExit, but StartActivity receives Request_Timeout set to true
     * instead.
     */
    public void timeout() {
        final ProgressDialog progress = new ProgressDialog(MainActivity.this);
        progress.setMessage(" Request timeout ! Please wait... ");
        progress.show();
        (new Thread() {
            public void run() {
                try {
                    Thread.sleep(2000);
                    setVolumeControlStream(savedStreamType);
                    AudioControl.restoreAudioState();
                    SipEngine.getInstance().halt();
                    stopService(SettingsActivity.service);
                    progress.dismiss();
                    finish();
                    startActivity(new Intent(MainActivity.this, StartActivity.class).putExtra("Request_Timeout", true));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Near object: hold the wake lock, otherwise release it
        if (sensorEvent.values[0] == 0) {
            // Only a reading of exactly 0 counts as near; any other distance releases the lock.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Asks for confirmation first. On yes it disables auto-login, clears the registration flag,
     * halts the engine, stops the service, clears the balance flag and returns to StartActivity.
     */
    public void resetOpcode() {
        new AlertDialog.Builder(this).setTitle("Reset Username/Password")
                .setMessage("Do you want to Reset?")
                .setNegativeButton(android.R.string.no, null).setPositiveButton(
                android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                        editor.putBoolean(AUTO_LOGIN, false);
                        editor.commit();
                        editor.apply();
                        RegisterAgent.registrationStatus = false;
                        SipEngine.getInstance().halt();
                        stopService(SettingsActivity.service);
                        SettingsActivity.getbalcalled = false;
                        finish();
                        startActivity(new Intent(MainActivity.this, StartActivity.class));
                    }
                }).create().show();
    }

    public void onSettingsMenuClick(MenuItem item) {

        Intent i = new Intent(this, SettingsActivity.class);
        startActivityForResult(i, requestSettings);
    }

    /**
     * Disables auto-login and writes default connection values: port "5060", an empty host and
     * outbound host, and outbound port "345".
     */
    public void resetPreference() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(AUTO_LOGIN, false);
        editor.putString(PREF_PORT, "5060");
        editor.putString(PREF_HOST, "");
        editor.putString(OUTBOUND_HOST, "");
        editor.putString(OUTBOUND_PORT, "345");
        editor.commit();
        editor.apply();
    }

    /**
     * Broadcasts a fixed custom action just before the incoming-call screen is opened; this file
     * does not receive it.
     */
    private void wakeUp() {
        Intent intent = new Intent();
        intent.setAction("com.tutorialspoint.CUSTOM_INTENT");
        sendBroadcast(intent);
    }

    /**
     * Receives SIP status broadcasts. A missing status extra reads as -1 and the broadcast is
     * ignored. Otherwise the status text is updated first for every code, and then the code
     * selects the action below.
     */
    private final BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (callTimer != null)
                timerText = callTimer.getText().toString();
            if (intent.getIntExtra("status", -1) != -1) {
                // getIntExtra is read three times with the same default, so all three reads see
                // the same code.
                setStatusMsg(SettingsActivity.getMsg(intent.getIntExtra("status", -1)));
                String balance = intent.getStringExtra("balance");
                switch (intent.getIntExtra("status", -1)) {
                    // A balance sent with the registration is shown directly and marks the balance
                    // as received. Without one, a fetch starts only if no balance has arrived yet
                    // by either route.
                    case IStatusCommand.REGISTER_SUCCESS: {
                        if (balance != null && !balance.equals("")) {
                            TextView balanceView = mainActivity.findViewById(R.id.balance);
                            if (balanceView != null)
                                balanceView.setText(balance);
                            StartActivity.registerBalance = true;
                        } else if (!StartActivity.registerBalance && !SettingsActivity.getbalcalled) {
                            getBalance();
                        }
                    }
                    break;

                    // Once the call is answered, the volume keys control the voice-call stream,
                    // the timer starts from zero, and the Wi-Fi and keyguard locks are taken;
                    // failures of the locks are ignored.
                    case IStatusCommand.CallAccepted:
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        startTimer();

                        try {
                            Helper.wifiLock(mContext);
                            keyguardManager.lock();
                        } catch (Exception exp) {
                        }
                        break;
                    case IStatusCommand.CallRinging:
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        break;

                    // Bye
                    case IStatusCommand.CallClosed:
                        // All four end-of-call codes (closed, bye, cancel, refused) share endCall.
                        endCall();
                        break;
                    case IStatusCommand.CallBye:
                        endCall();
                        break;
                    case IStatusCommand.Cancel:
                        endCall();
                        break;
                    case IStatusCommand.CallRefused:
                        endCall();
                        break;
                    case IStatusCommand.CallIncoming:
                        // The proximity service and wake-up broadcast come before the incoming
                        // screen opens. The screen is started without a request code, so
                        // onActivityResult's incoming-call branches are not reached from here.
                        ProximityServiceHelper.startService(mContext);
                        wakeUp();
                        startActivity(new Intent(MainActivity.this, IncomingCallActivity.class));
                        break;
                    // Only resets the timer text; the call state is not touched.
                    case IStatusCommand.TimerReInitilize:
                        reInitilizeTimer();
                        break;
                    case IStatusCommand.Expired:
                        showExpired("Please Contact Administrator", true);
                        break;
                    case IStatusCommand.LimitExceed:
                        showExpired("Call Limit Exceed!", false);
                        break;
                    // A server reset or request timeout signs out only when no call is active;
                    // during a call only the status text changes.
                    case IStatusCommand.ServerReset: {
                        if (!SipEngine.getInstance().getCallAgent().isActiveCall()) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                            editor.putBoolean(AUTO_LOGIN, false);
                            editor.commit();
                            editor.apply();
                            RegisterAgent.registrationStatus = false;
                            showExit();
                        }
                    }
                    break;
                    case IStatusCommand.RequestTimeout: {
                        if (!SipEngine.getInstance().getCallAgent().isActiveCall() ) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                            editor.putBoolean(AUTO_LOGIN, false);
                            editor.commit();
                            editor.apply();
                            RegisterAgent.registrationStatus = false;
                            timeout();
                        }
                    }
                    break;
                }
            }
        }

    };

    /**
     * Starts GetBalance, whose request runs on an AsyncTask background thread.
     */
    public void getBalance() {
        new GetBalance().execute();
    }

    /**
     * Opens the volume booster dialog. A null view dismisses the current dialog instead, and a
     * non-null view builds a new dialog each time.
     */
    public void onSettingsPad(View v) {
        if (v == null) {
            if (volumeBoosterDialog != null)
                volumeBoosterDialog.dismiss();
            return;
        }
        volumeBoosterDialog = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View settingsPadLayout = inflater.inflate(R.layout.volume_booster_dialog, findViewById(R.id.vol_booster_layout));

        volumeBoosterDialog.setTitle("Volume Booster");
        volumeBoosterDialog.setContentView(settingsPadLayout);

        final CheckBox micBooster = volumeBoosterDialog.findViewById(R.id.checkbox_MicBooster);
        final CheckBox spkBooster = volumeBoosterDialog.findViewById(R.id.checkbox_SpkBooster);
        final SeekBar seekVolume = volumeBoosterDialog.findViewById(R.id.seek_volume);
        final SeekBar spkSeekVolume = volumeBoosterDialog.findViewById(R.id.seek_spk_volume);
        // Stored volumes are decimal strings with the default "100"; a stored non-numeric value
        // would make parseInt throw here.
        seekVolume.setProgress(Integer.parseInt(prefs.getString(SettingsActivity.MIC_VOLUME, "100")));
        spkSeekVolume.setProgress(Integer.parseInt(prefs.getString(SettingsActivity.SPK_VOLUME, "100")));

        // A booster shows as enabled only when both the static SettingsActivity flag and the
        // stored preference are true.
        if (SettingsActivity.enable_mic_vol_boost && prefs.getBoolean(SettingsActivity.Enable_mic_Vol_Booster, false)) {
            seekVolume.setEnabled(true);
            micBooster.setChecked(true);
        } else {
            seekVolume.setEnabled(false);
            micBooster.setChecked(false);
        }

        if (SettingsActivity.enable_spk_vol_boost && prefs.getBoolean(SettingsActivity.Enable_spk_Vol_Booster, false)) {
            spkBooster.setChecked(true);
            spkSeekVolume.setEnabled(true);
        } else {
            spkBooster.setChecked(false);
            spkSeekVolume.setEnabled(false);
        }

        // Each listener captures its own editor when it is created. A click updates the static
        // flag, enables or disables the matching seek bar, and stores the choice.
        micBooster.setOnClickListener(new View.OnClickListener() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
            SeekBar seekBar = volumeBoosterDialog.findViewById(R.id.seek_volume);

            @Override
            public void onClick(View view) {
                boolean status = micBooster.isChecked();
                SettingsActivity.enable_mic_vol_boost = status;
                seekBar.setEnabled(status);
                editor.putBoolean(SettingsActivity.Enable_mic_Vol_Booster, status);
                editor.commit();
                editor.apply();
            }
        });

        spkBooster.setOnClickListener(new View.OnClickListener() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
            SeekBar seekBar = volumeBoosterDialog.findViewById(R.id.seek_spk_volume);

            @Override
            public void onClick(View view) {
                boolean status = spkBooster.isChecked();
                SettingsActivity.enable_spk_vol_boost = status;
                seekBar.setEnabled(status);
                editor.putBoolean(SettingsActivity.Enable_spk_Vol_Booster, status);
                editor.commit();
                editor.apply();
            }
        });

        // Progress p maps to a gain of 1 + p/1000, so 100 gives 1.1 and 250 gives 1.25. The gain
        // is applied live while dragging, but the progress is saved only when the drag ends.
        seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SettingsActivity.volume_boost = 1 + ((double) progress / 1000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SettingsActivity.volume_boost = 1 + ((double) seekBar.getProgress() / 1000);
                editor.putString(SettingsActivity.MIC_VOLUME, String.valueOf(seekBar.getProgress()));
                editor.commit();
                editor.apply();
            }
        });

        // Same mapping and saving rule as the mic bar, applied to the speaker gain and SPK_VOLUME.
        spkSeekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SettingsActivity.spk_volume_boost = 1 + ((double) progress / 1000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SettingsActivity.spk_volume_boost = 1 + ((double) seekBar.getProgress() / 1000);
                editor.putString(SettingsActivity.SPK_VOLUME, String.valueOf(seekBar.getProgress()));
                editor.commit();
                editor.apply();
            }
        });
        volumeBoosterDialog.show();
    }


    /**
     * runOnUiThread lets callers on any thread use this; on the main thread it runs at once. Only
     * the text changes, and the chronometer itself is not stopped.
     */
    public void reInitilizeTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callTimer.setText("0:00");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Setting the base to the current elapsed time makes the chronometer count from zero.
     */
    public void startTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callTimer.setBase(SystemClock.elapsedRealtime());
                    callTimer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Puts the value under "command" and the action under "type", then broadcasts commandIntent.
     */
    public void sendCommand(int action, String value) {
        commandIntent.putExtra("command", value);
        commandIntent.putExtra("type", action);
        sendBroadcast(commandIntent);
    }

    /**
     * Slides the DTMF pad in from its own height or back out over 500 ms and swaps the icon.
     * dtmfLayout is bound only in onCallClick, so this applies only after a call has been placed.
     */
    public void showKeypadClick(View v) {
        ImageButton showDtmfButton = findViewById(R.id.show_dtmf);
        TranslateAnimation slide = null;
        int imgId = R.drawable.keypadicon;
        if (!keypadVisible) {
            dtmfLayout.setVisibility(View.VISIBLE);
            slide = new TranslateAnimation(0, 0, (dtmfLayout.getHeight()), 0);
            slide.setDuration(500);
            dtmfLayout.startAnimation(slide);
            keypadVisible = true;
            imgId = R.drawable.keypadiconon;
        } else {

            slide = new TranslateAnimation(0, 0, 0, dtmfLayout.getHeight());
            slide.setDuration(500);
            dtmfLayout.startAnimation(slide);
            // The pad is made invisible right after the slide-out starts, and the flag is flipped
            // for the next press.
            dtmfLayout.setVisibility(View.INVISIBLE);
            keypadVisible = false;
            imgId = R.drawable.keypadicon;
        }
        showDtmfButton.setImageResource(imgId);

    }

    /**
     * Resets only the mute and speaker icons; micMuted, speakerOn and the audio routing are left
     * unchanged.
     */
    public void resetIcons() {
        ImageButton muteButton = findViewById(R.id.call_mute);
        int imgId = R.drawable.mutee;
        muteButton.setImageResource(imgId);
        ImageButton loudButton = findViewById(R.id.call_loud);
        imgId = R.drawable.speaker;
        loudButton.setImageResource(imgId);
    }

    public void setVolumnMode() {
    }

    /**
     * Static, so it holds no activity reference; it reads the static configuration and credentials
     * of the outer class instead. onPostExecute ignores the result.
     */
    static class GetBalance extends AsyncTask {

        private GetBalance() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestBalance();
        }

        @Override
        protected void onPostExecute(Object a) {
        }

        /**
         * Builds the balance URL from the configuration and asks the engine to fetch it; errors
         * are swallowed. It returns the shared balance string as it stands, and the displayed
         * value is set later by onTransSuccessResponse.
         */
        private static String requestBalance() {
            try {
                JSONObject userConfig = new JSONObject(balanceConfig);
                // The "swu" template has all spaces removed. $u and $p are then replaced with the
                // stored username and password: u=$u&p=$p with username 101 and password abc
                // becomes u=101&p=abc.
                String url = userConfig.getString("swu").trim().replace(" ", "");
                url = url.replace("$u", userName);
                url = url.replace("$p", password).replace(" ", "");
                SipEngine.getInstance().fetchBalance(url);

            } catch (Exception exp) {
            }
            return StartActivity.emptyString;
        }
    }

    /**
     * Handles only balance transactions whose response has a balance header. A valid number is
     * rounded and shown; other values blank the display, and all errors are swallowed.
     */
    @Override
    public void onTransSuccessResponse(TransactionClient transaction, Message response, boolean balance) {
        try {
            if (balance) {
                if (response.hasHeader("balance")) {
                    StartActivity.emptyString = response.getHeader("balance").getValue();
                    // A value containing markup, or the words not, invalid, error or timeout in
                    // any case, is treated as no balance and blanks the display.
                    if ((StartActivity.emptyString.toLowerCase().contains("html")) || (StartActivity.emptyString.contains("<")) || (StartActivity.emptyString.toLowerCase().contains("not")) || (StartActivity.emptyString.toLowerCase().contains("invalid")) || (StartActivity.emptyString.toLowerCase().contains("error")) || (StartActivity.emptyString.toLowerCase().contains("timeout"))) {
                        StartActivity.emptyString = "";
                    } else {
                        // For example, a header of "Balance 12.345678" gives "12.345678", which
                        // then becomes "$ 12.3457".
                        StartActivity.emptyString = matches(StartActivity.emptyString);
                        if (!StartActivity.emptyString.equals("")) {
                            // Setting getbalcalled stops the REGISTER_SUCCESS handler from
                            // fetching the balance again.
                            StartActivity.emptyString = "$ " + round(StartActivity.emptyString, 4);
                            SettingsActivity.getbalcalled = true;
                        } else {

                            StartActivity.emptyString = "";
                        }
                    }
                    // The view is updated on the main thread. The lookup goes through the static
                    // instance and skips layouts that have no balance view.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView balanceView = mainActivity.findViewById(R.id.balance);
                            if (balanceView != null)
                                balanceView.setText(StartActivity.emptyString);
                        }
                    });
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Failures, provisional responses and timeouts of these transactions are ignored, so the
     * balance display keeps its last value.
     */
    @Override
    public void onTransFailureResponse(TransactionClient client, Message message) {

    }

    @Override
    public void onTransProvisionalResponse(TransactionClient client, Message message) {

    }

    @Override
    public void onTransTimeout(TransactionClient client) {

    }


}
