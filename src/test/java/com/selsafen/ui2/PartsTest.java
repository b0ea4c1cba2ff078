/*
 * Tests single UI pieces without the softswitch: the CDR and call-log list adapters, the
 * device-admin controller and SystemUiHider. Both adapter tests register KeptCursors as the
 * contacts provider. Each binds two rows and then checks that every contacts cursor the adapter
 * opened is closed. The hider test dispatches visibility changes by hand and records each report
 * from the listener.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ajwaatlk.dialer.app.R;
import com.selsafen.ui2.adapter.CDRAdapter;
import com.selsafen.ui2.adapter.CallLogAdapter;
import com.selsafen.ui2.pojo.CDRListPojo;
import com.selsafen.ui2.pojo.CallLogPojo;
import com.selsafen.ui2.util.SystemUiHider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.host.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

	/** The contacts stand-in, keeping each cursor it hands out. */
	public static class KeptCursors extends ContactsStandIn {
		/**
		 * Cursors are kept in query order and never removed, so assertClosed sees every lookup
		 * since the provider was set up.
		 */
		final List<Cursor> cursors = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
			cursors.add(cursor);
			return cursor;
		}
	}

	/**
	 * Both tests bind two rows, so this expects exactly two contacts queries, each closed. A third
	 * lookup or an unclosed cursor fails.
	 */
	static void assertClosed(KeptCursors contacts) {
		assertEquals(2, contacts.cursors.size());
		for (Cursor cursor : contacts.cursors)
			assertTrue(cursor.isClosed());
	}

	@Test
	public void cdrRowsShowNameNumberAndDuration() {
		// Registers a new KeptCursors under the contacts authority, so its list starts empty for
		// this test.
		KeptCursors contacts = Robolectric.setupContentProvider(KeptCursors.class, ContactsContract.AUTHORITY);
		// The set-up activity serves as the context the adapter inflates rows with.
		Activity activity = Robolectric.buildActivity(AfterCall.class).setup().get();
		ArrayList<CDRListPojo> rows = new ArrayList<CDRListPojo>();
		// Durations are strings of seconds: 3725 is 1 h, 2 min and 5 s, so the row should read
		// 01:02:05, and 59 reads 00:00:59.
		for (String[] r : new String[][] { { "Alice Brown", "5551001", "3725" }, { "Bob", "777", "59" } }) {
			CDRListPojo pojo = new CDRListPojo();
			pojo.setName(r[0]);
			pojo.setNumber(r[1]);
			pojo.setDuration(r[2]);
			pojo.setAmount("0.10");
			rows.add(pojo);
		}
		CDRAdapter adapter = new CDRAdapter(activity, rows);
		FrameLayout parent = new FrameLayout(activity);
		// A null convertView makes the adapter inflate a fresh row each time.
		View first = adapter.getView(0, null, parent);
		assertEquals("Alice Brown", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals("01:02:05", ((TextView) first.findViewById(R.id.call_sec)).getText().toString());
		assertEquals("00:00:59", ((TextView) adapter.getView(1, null, parent).findViewById(R.id.call_sec)).getText().toString());
		assertClosed(contacts);
		// Setting up adminActivity.Controller is expected to start the add-device-admin request at
		// once, seen as its next started activity.
		Activity controller = Robolectric.buildActivity(adminActivity.Controller.class).setup().get();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(controller).getNextStartedActivity().getAction());
	}

	@Test
	public void callLogRowsShowCountAndCloseTheirLookups() {
		KeptCursors contacts = Robolectric.setupContentProvider(KeptCursors.class, ContactsContract.AUTHORITY);
		Activity activity = Robolectric.buildActivity(ListCallLogs.class).setup().get();
		ArrayList<CallLogPojo> rows = new ArrayList<CallLogPojo>();
		// The count is appended to the name in parentheses when above one: "Carol White" with 3
		// reads "Carol White(3)", while the row with 1 shows only "Unknown".
		for (String[] r : new String[][] { { "Carol White", "5551003", "3" }, { "Unknown", "777", "1" } }) {
			CallLogPojo pojo = new CallLogPojo();
			pojo.setContactName(r[0]);
			pojo.setContactNo(r[1]);
			pojo.setNoOfTimes(r[2]);
			pojo.setTime("08:39 AM");
			pojo.setDate("13 Dec 2026");
			pojo.setTotalTime("00:03");
			rows.add(pojo);
		}
		CallLogAdapter adapter = new CallLogAdapter(activity, rows);
		FrameLayout parent = new FrameLayout(activity);
		assertEquals("Carol White(3)", ((TextView) adapter.getView(0, null, parent).findViewById(R.id.name)).getText().toString());
		assertEquals("Unknown", ((TextView) adapter.getView(1, null, parent).findViewById(R.id.name)).getText().toString());
		assertClosed(contacts);
	}

	@Test
	public void hiderReportsHiddenThenShown() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View anchor = activity.getWindow().getDecorView();
		SystemUiHider hider = SystemUiHider.getInstance(activity, anchor, 0);
		List<Boolean> changes = new ArrayList<Boolean>();
		// Every visibility change the hider reports is appended to changes.
		hider.setOnVisibilityChangeListener(changes::add);
		hider.setup();
		hider.hide();
		// The anchor's current flags are dispatched by hand after hide and after show; this
		// dispatch is what runs the hider's listener here.
		anchor.dispatchSystemUiVisibilityChanged(anchor.getSystemUiVisibility());
		assertFalse(hider.isVisible());
		hider.show();
		anchor.dispatchSystemUiVisibilityChanged(anchor.getSystemUiVisibility());
		assertTrue(hider.isVisible());
		// Expects exactly one report per change, in order: hidden, then shown.
		assertEquals(List.of(false, true), changes);
	}
}
