// Stand-in for the phone around the app: under Robolectric it does Android's part and no more.
// It answers the permission dialog with a grant, launches the launcher activity, creates and
// stops the services the app starts and stops, starts the activities the app starts (handing
// results back to startActivityForResult callers), pops finished ones, answers the contact
// picker, registers the contacts stand-in, keeps one registration of a receiver with an equal
// filter, delivers the phone-state broadcast and runs the main looper. It takes a user's taps and
// typing as command lines (see run()).
package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stub.softswitch.Softswitch;

public class Host {

	/** An activity on the back stack, and who asked for its result. */
	static class Entry {
		ActivityController<? extends Activity> controller;
		Activity caller;
		int requestCode = -1;

		Activity activity() {
			return controller.get();
		}
	}

	/**
	 * The registered receivers. As Android's activity manager (ReceiverList.containsFilter), it adds
	 * nothing for a repeat registration of a receiver from one context with an equal filter.
	 */
	static class Receivers extends ArrayList<ShadowApplication.Wrapper> {
		Receivers(List<ShadowApplication.Wrapper> registered) {
			super(registered);
		}

		@Override
		public boolean add(ShadowApplication.Wrapper wrapper) {
			for (ShadowApplication.Wrapper registered : this) {
				if (registered.broadcastReceiver == wrapper.broadcastReceiver && registered.context == wrapper.context
						&& IntentFilter.filterEquals(registered.intentFilter, wrapper.intentFilter))
					return false;
			}
			return super.add(wrapper);
		}
	}

	public final Application app = RuntimeEnvironment.getApplication();
	public final Softswitch softswitch;
	final List<Entry> stack = new ArrayList<Entry>();
	final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
	/** The permission requests the user has answered. */
	final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<ShadowActivity.PermissionsRequest>();
	Activity pickCaller;
	Intent pickIntent;
	int pickRequest;
	Toast lastToast;
	int screens = 0;
	long clock = System.currentTimeMillis();

	public Host(Softswitch softswitch) {
		this.softswitch = softswitch;
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		List<ShadowApplication.Wrapper> registered = ReflectionHelpers.getField(instrumentation, "registeredReceivers");
		ReflectionHelpers.setField(instrumentation, "registeredReceivers", new Receivers(registered));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(30000, 0));
	}

	/** Starts the app as the launcher does. */
	public Activity launch(Class<? extends Activity> launcher) {
		Entry entry = new Entry();
		entry.controller = Robolectric.buildActivity(launcher, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		stack.add(entry);
		shown(entry.activity());
		step();
		return top();
	}

	/** The activity of the manifest named name (its class name, or the last part of it). */
	Class<? extends Activity> activity(String name) {
		try {
			for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				if (info.name.equals(name) || info.name.endsWith("." + name))
					return target(new Intent().setClassName(app, info.name));
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		throw new IllegalArgumentException("no activity " + name + " in the manifest");
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
	}

	/** Lets the app run: the main looper, in step with real time, and Android's answers. */
	public void step() {
		long now = System.currentTimeMillis();
		// Delayed main-looper tasks run only when step() is called, advanced by the real time
		// since the last step. On Android the looper runs by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
		boolean changed = true;
		while (changed) {
			changed = services() | permissions() | activities() | finished();
			shadowOf(Looper.getMainLooper()).idle();
		}
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast != lastToast) {
			lastToast = toast;
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** Runs the app until cond holds or seconds pass; tells whether it held. */
	public boolean waitFor(BooleanSupplier cond, double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		step();
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			pause(20);
			step();
		}
		return true;
	}

	public void waitSeconds(double seconds) {
		waitFor(() -> false, seconds);
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	boolean services() {
		boolean changed = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			for (ServiceController<? extends Service> sc : new ArrayList<ServiceController<? extends Service>>(services)) {
				if (sc.get().getClass().getName().equals(intent.getComponent().getClassName())) {
					sc.destroy();
					services.remove(sc);
				}
			}
			changed = true;
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<? extends Service> running = null;
			for (ServiceController<? extends Service> sc : services) {
				if (sc.get().getClass().getName().equals(intent.getComponent().getClassName()))
					running = sc;
			}
			if (running == null) {
				running = Robolectric.buildService(Host.<Service>target(intent), intent).create();
				services.add(running);
			}
			// The startId passed here is the number of running services. Android gives each start
			// request a new, rising id.
			running.withIntent(intent).startCommand(0, services.size());
			changed = true;
		}
		return changed;
	}

	/** The class an explicit intent names. */
	@SuppressWarnings("unchecked")
	static <T> Class<? extends T> target(Intent intent) {
		try {
			return (Class<? extends T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user grants each permission the app asks for. */
	boolean permissions() {
		boolean changed = false;
		for (Entry entry : new ArrayList<Entry>(stack)) {
			ShadowActivity.PermissionsRequest request = shadowOf(entry.activity()).getLastRequestedPermission();
			if (request != null && !answered.contains(request)) {
				answered.add(request);
				shadowOf(app).grantPermissions(request.requestedPermissions);
				int[] results = new int[request.requestedPermissions.length];
				entry.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
				changed = true;
			}
		}
		return changed;
	}

	boolean activities() {
		ShadowActivity.IntentForResult started;
		boolean changed = false;
		while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
			changed = true;
			Intent intent = started.intent;
			Activity caller = top();
			if (Intent.ACTION_PICK.equals(intent.getAction())) {
				pickCaller = caller;
				pickIntent = intent;
				pickRequest = started.requestCode;
				System.out.println("host: contact picker open (pick N)");
				continue;
			}
			// An intent without a component is dropped here. Android would resolve an implicit
			// intent to a matching activity.
			if (intent.getComponent() == null)
				continue;
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && clearTop(intent))
				continue;
			Entry entry = new Entry();
			entry.caller = caller;
			entry.requestCode = started.requestCode;
			if (caller != null && !caller.isFinishing())
				controllerOf(caller).pause();
			entry.controller = Robolectric.buildActivity(Host.<Activity>target(intent), intent).setup();
			stack.add(entry);
			shown(entry.activity());
		}
		return changed;
	}

	/** Finishes the activities above an instance of the intent's class and brings it back. */
	boolean clearTop(Intent intent) {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).activity().getClass().getName().equals(intent.getComponent().getClassName())) {
				for (Entry above : stack.subList(i + 1, stack.size()))
					above.activity().finish();
				finished();
				stack.get(i).controller.newIntent(intent);
				return true;
			}
		}
		return false;
	}

	/** The window manager tells the activity its window is on screen. */
	static void shown(Activity activity) {
		if (activity.getWindow().getDecorView().getViewRootImpl() != null)
			activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
	}

	ActivityController<? extends Activity> controllerOf(Activity activity) {
		for (Entry entry : stack) {
			if (entry.activity() == activity)
				return entry.controller;
		}
		return null;
	}


	/** Pops finished activities, hands their result back and resumes the new top. */
	boolean finished() {
		boolean changed = false;
		for (Entry entry : new ArrayList<Entry>(stack)) {
			if (!entry.activity().isFinishing())
				continue;
			boolean wasTop = entry.activity() == top();
			stack.remove(entry);
			entry.controller.pause().stop().destroy();
			if (entry.caller != null && entry.requestCode >= 0 && !entry.caller.isFinishing()) {
				shadowOf(entry.caller).receiveResult(entry.controller.getIntent(), shadowOf(entry.activity()).getResultCode(),
						shadowOf(entry.activity()).getResultIntent());
			}
			if (wasTop && top() != null) {
				controllerOf(top()).resume();
				shown(top());
			}
			changed = true;
		}
		return changed;
	}

	/** Answers the contact picker with the contacts stand-in's row n. */
	public void pick(int n) {
		shadowOf(pickCaller).receiveResult(pickIntent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, n)));
		step();
	}

	/** The newest dialog showing over the top activity. */
	Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog dialog = shown.get(i);
			if (dialog.isShowing() && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == top()))
				return dialog;
		}
		return null;
	}

	/** The view named id on the showing dialog, else on the top activity. */
	public View view(String id) {
		int res = app.getResources().getIdentifier(id, "id", app.getPackageName());
		int framework = app.getResources().getIdentifier(id, "id", "android");
		Dialog dialog = dialog();
		View v = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(dialog.findViewById(res) != null ? res : framework);
		if (v == null && top() != null)
			v = top().findViewById(top().findViewById(res) != null ? res : framework);
		if (v == null)
			throw new IllegalArgumentException("no view " + id + " on screen");
		return v;
	}

	public void type(String id, String text) {
		((EditText) view(id)).setText(text);
		step();
	}

	public void click(String id) {
		view(id).performClick();
		step();
	}

	/** Taps row n of a list. */
	public void click(String id, int row) {
		AdapterView<?> list = (AdapterView<?>) view(id);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
		step();
	}

	public void longClick(String id) {
		view(id).performLongClick();
		step();
	}

	/** Picks an item of the top activity's options menu. */
	public void menu(String id) {
		Activity activity = top();
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(app.getResources().getIdentifier(id, "id", app.getPackageName()));
		if (item == null || !item.isVisible())
			throw new IllegalArgumentException("no menu item " + id);
		if (!menu.performIdentifierAction(item.getItemId(), 0))
			activity.onOptionsItemSelected(item);
		step();
	}

	public void back() {
		Dialog dialog = dialog();
		if (dialog != null)
			dialog.cancel();
		else
			top().onBackPressed();
		step();
	}

	/** The top activity's name and the texts on screen; with png, a picture of it too. */
	public String show(boolean png) {
		StringBuilder sb = new StringBuilder("screen: " + (top() == null ? "(none)" : top().getClass().getSimpleName()) + "\n");
		if (top() != null)
			texts(top().getWindow().getDecorView(), sb);
		Dialog dialog = dialog();
		if (dialog != null) {
			sb.append("dialog:\n");
			texts(dialog.getWindow().getDecorView(), sb);
		}
		NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : notifications.getActiveNotifications()) {
			Notification n = posted.getNotification();
			sb.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
					.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		if (png && top() != null)
			sb.append("picture: ").append(picture(dialog)).append('\n');
		return sb.toString();
	}

	static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			String name = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint() == null ? "" : "(" + tv.getHint() + ")";
			if (text.length() > 0 || !name.isEmpty())
				sb.append("  ").append(name.isEmpty() ? "" : name + ": ").append(text.toString().replace('\n', ' ')).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	String picture(Dialog dialog) {
		View decor = top().getWindow().getDecorView();
		int w = Math.max(decor.getWidth(), 320), h = Math.max(decor.getHeight(), 480);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		if (dialog != null) {
			View d = dialog.getWindow().getDecorView();
			canvas.save();
			canvas.translate((w - d.getWidth()) / 2f, (h - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		File file = new File("target/screens/screen-" + (++screens) + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			return "not written: " + e;
		}
		return file.getPath();
	}

	/** Runs one line of user input; switch commands go to the switch stand-in. */
	public void run(String line) {
		String[] w = line.trim().split("\\s+", 3);
		switch (w[0]) {
		case "":
			return;
		case "type":
			type(w[1], w.length > 2 ? w[2] : "");
			return;
		case "click":
			if (w.length > 2)
				click(w[1], Integer.parseInt(w[2]));
			else
				click(w[1]);
			return;
		case "longclick":
			longClick(w[1]);
			return;
		case "menu":
			menu(w[1]);
			return;
		case "back":
			back();
			return;
		case "pick":
			pick(Integer.parseInt(w[1]));
			return;
		case "launch":
			launch(w.length > 1 ? activity(w[1]) : Host.<Activity>target(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
			System.out.print(show(true));
			return;
		case "gsmcall":
			app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,
					TelephonyManager.EXTRA_STATE_RINGING));
			step();
			return;
		case "wait":
			waitSeconds(Double.parseDouble(w[1]));
			return;
		case "show":
			System.out.print(show(true));
			return;
		case "call":
		case "bye":
		case "notify":
		case "message":
			System.out.println(softswitch.command(line.trim()));
			step();
			return;
		}
		System.out.println("host: unknown command: " + line);
	}

	/** Ends the app's services, as Android does when its process goes. */
	public void shutdown() {
		for (Entry entry : stack)
			entry.activity().finish();
		step();
		for (ServiceController<? extends Service> sc : services)
			sc.destroy();
		services.clear();
	}
}
