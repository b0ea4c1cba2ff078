/*
 * An Android service that owns the SIP stack. The constructor opens a SipProvider on the local IP
 * and a random port, and routes MESSAGE to MessageSipListner and NOTIFY and SUBSCRIBE to
 * NotifySipListner. onCreate publishes the static instance that other classes reach through
 * getInstance. init reloads the profile, sets the outbound proxy, and replaces the register agent,
 * call agent and call watcher. statusChange broadcasts status codes with a balance to the main
 * activity receiver, and later falls back to REGISTER_SUCCESS after call-ending states. All
 * notifications share id 12345.
 */
package com.selsafen.sip;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;

import com.ajwaatlk.dialer.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.object.UserProfile;
import com.selsafen.sip.net.SubescribeAgent;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.utils.Helper;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.CallWatcher;
import org.zoolu.sip.provider.MethodId;
import org.zoolu.sip.provider.SipProvider;

public class SipEngine extends IntentService {

  /**
   * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that span.
   */
  static SipEngine instance;

  String className = SipEngine.class.getName();

  public static String AUTO_LOGIN = "user_autologin";

  UserProfile userProfile = null;

  private SipProvider sipProvider = null;

  CallWatcher callWatcher = null;

  Handler handler = null;

  Cursor cursor = null;

  MessageSipListner messageListener = null;
  SubescribeAgent subescribeAgent = null;
  NotifySipListner subescribeListener = null;
  /**
   * Static, so each init replaces the agent seen through every path.
   */
  public static RegisterAgent registerAgent = null;
  CallAgent callAgent = null;

  Intent mainBroadcastIntent = null;

  NotificationManager notificationManager = null;

  Intent notifyIntent = null;

  /** Counts the status changes, so that a delayed fall back to idle yields to a newer one. */
  final AtomicInteger statusCount = new AtomicInteger();

  CallLogHelper callLogHelper = new CallLogHelper(this);

  public SipEngine() {
    super("SIPSERVICE");
    handler = new Handler();
    String ip = Helper.getIPAddress(true);
    // Falls back to loopback when no local address is found.
    if (ip == null || ip.equals("")) ip = "127.0.0.1";

    try {
      // Sets the default locale for the whole process; any failure is ignored.
      Locale.setDefault(Locale.US);
    } catch (Exception e) {
    }
    int port = Helper.getRandomPortNumber();
    sipProvider = new SipProvider(ip, port);
    messageListener = new MessageSipListner(this, sipProvider);
    // Selective listeners dispatch incoming requests by method. The same NotifySipListner serves
    // both NOTIFY and SUBSCRIBE.
    sipProvider.addSelectiveListener(new MethodId("MESSAGE"), messageListener);
    subescribeListener = new NotifySipListner(this);
    sipProvider.addSelectiveListener(new MethodId("NOTIFY"), subescribeListener);
    sipProvider.addSelectiveListener(new MethodId("SUBSCRIBE"), subescribeListener);
  }

  /** Gets the instance */
  public static SipEngine getInstance() {
    return instance;
  }

  /**
   * Puts the service in the foreground under id 12345 and posts the same notification through
   * notificationManager, which is set in onCreate. Tapping it opens MainActivity.
   */
  public void Notify(int notificationId, String text) {
    PendingIntent resultPendingIntent =
            PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
    Notification.Builder notificationBuilder = new Notification.Builder(SipEngine.this);
    notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
    notificationBuilder.setOngoing(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) notificationBuilder.setUsesChronometer(true);
    notificationBuilder.setContentIntent(resultPendingIntent);
    notificationBuilder.setTicker(getResources().getString(R.string.app_name));
    notificationBuilder.setContentText(text);
    notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
    startForeground(12345, notificationBuilder.getNotification());
    notificationManager.notify(12345, notificationBuilder.getNotification());
  }

  /**
   * Creates a silent channel named after the app, then starts the foreground notification on it
   * under the same id 12345.
   */
  @TargetApi(Build.VERSION_CODES.O)
  public void notifyOreo(String text) {
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    String id = getString(R.string.app_name);
    NotificationChannel mChannel = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mChannel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT);
    }
    mChannel.setDescription(id);
    mChannel.setSound(null, null);

    notificationManager.createNotificationChannel(mChannel);

    Notification.Builder nb = new Notification.Builder(this, id)
        .setContentTitle(getString(R.string.app_name)).setContentText(text)
        .setTicker(getResources().getText(R.string.app_name)).setSmallIcon(R.drawable.ic_launcher)
        .setPriority(Notification.PRIORITY_DEFAULT);
    nb.setUsesChronometer(true);
    startForeground(12345, nb.build());
  }

  /**
   * Leaves the foreground and cancels id 12345, which covers both Notify and notifyOreo.
   */
  public void clearNotify() {
    stopForeground(true);
    if (notificationManager != null) {
      notificationManager.cancel(12345);
    }
  }

  public void fetchBalance(String url) {
    // Example: outbound "proxy" and port 5060 give "proxy:5060".
    String proxy = userProfile.getOutBound() + ":" + userProfile.getOutBoundPort();
    messageListener.sendBalMsg(proxy, url);

  }

  public void fetchOpcode(String url) {
    // Clears the outbound proxy so OPCODE goes straight to the server sendIMMsg picks. It stays
    // cleared until the next init sets it.
    sipProvider.setOutboundProxy(null);
    messageListener.sendIMMsg(url,"opcode");
  }

  public CallAgent getCallAgent() {
    return callAgent;
  }

  public MessageSipListner getMessageAgent() {
    return messageListener;
  }

  public RegisterAgent getRegisterAgent() {
    return registerAgent;
  }
  public   SubescribeAgent getSubescribeAgent() {
    return subescribeAgent;
  }

  /**
   * Stops the SIP provider and removes the notification; errors while clearing are ignored.
   */
  public void halt() {
    if (sipProvider != null) {
      sipProvider.halt();
    }
    try {
      clearNotify();
    } catch (Exception e) {
    }
  }

  public void init() {
    userProfile = SettingsActivity.getUserProfile(getApplicationContext());
    // Without an outbound host the requests go straight to the switch.
    if (userProfile.isOutBound())
      sipProvider.setOutboundProxy(
          new SipURL(userProfile.getOutBound(), userProfile.getOutBoundPort()));
    else
      sipProvider.setOutboundProxy(null);
    // The old watcher and register agent are halted before being replaced, so two registration
    // loops never run side by side.
    if (callWatcher != null) {
      callWatcher.halt();
      callWatcher = null;
    }
    if (registerAgent != null) registerAgent.halt();

    registerAgent = new RegisterAgent(this, sipProvider);
    // The call agent must exist before the REGISTER answer, whose callback asks it for a call.
    callAgent = new CallAgent(this, sipProvider);
    registerAgent.register();
    callWatcher = new CallWatcher(sipProvider, callAgent);
  }




  /**
   * Writes the status into the phone book row for this number.
   */
  public void notifyStatus(String phoneNo, String status) {
    callLogHelper.updatePhoneBookContact(phoneNo, status);
  }

  @Override
  public void onCreate() {

    
    super.onCreate();
    instance =this;
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // A template with the main activity receiver's action; statusChange sends copies of it.
    mainBroadcastIntent = new Intent(SettingsActivity.MAIN_ACTIVITY_BRECEIVER);


  }

  @Override
  public void onDestroy() {
    halt();
    instance = null;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {}

  /**
   * Returns START_STICKY without calling super, so IntentService never queues the intent. The
   * system restarts the service after it is killed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return START_STICKY;
  }

  public void statusChange(int action, String bal) {
    // A copy of the broadcast intent for each status, so that concurrent calls don't share extras.
    Intent mainBroadcastIntent = new Intent(this.mainBroadcastIntent);
    // Each status takes a new count. Example: CallBye gets 5, and if no status follows within five
    // seconds, REGISTER_SUCCESS is broadcast (taking 6). If another status arrives first, the
    // count moves on and the fallback is skipped.
    final int count = statusCount.incrementAndGet();
    mainBroadcastIntent.putExtra("balance", bal);
    mainBroadcastIntent.putExtra("status", action);
    sendBroadcast(mainBroadcastIntent);

    // These states fall back to the idle status after five seconds, unless a newer status came
    if (action == IStatusCommand.CallBye || action == IStatusCommand.CallClosed || action == IStatusCommand.callEnd
        || action == IStatusCommand.CallRefused) {
      // Each call-ending status starts its own sleeping thread; only the thread holding the latest
      // count acts.
      Thread th = new Thread() {
        public void run() {
          try {
            Thread.sleep(5000);
            if (count == statusCount.get()) statusChange(IStatusCommand.REGISTER_SUCCESS, "");
          } catch (InterruptedException e) {
          }
        }
      };
      th.start();
    }
  }
}
