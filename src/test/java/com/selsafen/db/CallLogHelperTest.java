/*
 * Robolectric tests that run CallLogHelper on the application's database and check what its
 * queries return. They cover call counts scoped by number, flag and host, updates, deletes, the
 * opcode status rows and the phone-book status column.
 */
package com.selsafen.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The call-log rules CallLogHelper's comments state. */
@RunWith(RobolectricTestRunner.class)
public class CallLogHelperTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own helper.
	 */
	CallLogHelper helper = new CallLogHelper(RuntimeEnvironment.getApplication());

	/**
	 * Moves to the first row, reads one column and closes the cursor, so each call needs a fresh
	 * query.
	 */
	String first(Cursor c, String column) {
		c.moveToFirst();
		String value = c.getString(c.getColumnIndex(column));
		c.close();
		return value;
	}

	@Test
	public void callLogCountsUpdatesAndDeletes() {
		// -1 means no row matches this number, flag and host.
		assertEquals(-1, helper.checkContact("555", "1", "h1"));
		helper.insertContact("555", "1", "1", "Ann", "h1", "00.00");
		helper.insertContact("555", "2", "4", "Ann", "h1", "0:0");
		helper.insertContact("555", "1", "7", "Ann", "h2", "00.00");
		// checkContact returns the count given as the third insert argument: 1 for flag "1" and 4
		// for flag "2", both on h1.
		assertEquals(1, helper.checkContact("555", "1", "h1"));
		assertEquals(4, helper.checkContact("555", "2", "h1"));

		// flag is not in updateContact's filter: both h1 rows change, the h2 one does not
		helper.updateContact("555", "1", "9", "h1", "00:10");
		assertEquals(9, helper.checkContact("555", "2", "h1"));
		// The h2 row keeps its 7 because the update is scoped to h1.
		assertEquals(7, helper.checkContact("555", "1", "h2"));
		helper.updateContactTime("555", "h2", "01:05");
		// The row getfirst_Contact returns first here is the h2 row, now holding the time just
		// set.
		assertEquals("01:05", first(helper.getfirst_Contact(), "totalMin"));

		helper.deleteContact("555");
		// Deleting by number alone also removes the h2 row, so the delete is not scoped to a host.
		assertEquals(-1, helper.checkContact("555", "1", "h2"));
	}

	@Test
	public void opcodeRowsAndPhoneBook() {
		helper.insertOpcode("opc1", "u1");
		// A second identical insert still leaves a count of 1.
		helper.insertOpcode("opc1", "u1");
		assertEquals(1, helper.getOpcode("opc1", "u1"));
		// The three-argument getOpcode also filters by status, and a new row counts as "pending".
		assertEquals(1, helper.getOpcode("opc1", "u1", "pending"));
		helper.updateOpcode("opc1", "u1", "sent");
		assertEquals(0, helper.getOpcode("opc1", "u1", "pending"));

		helper.insertPhoneBook("Ann", "555");
		helper.insertPhoneBook("Bob", "556");
		// New phone-book rows start as "offline", and Ann's row comes first.
		assertEquals("offline", first(helper.getPhoneBookList(), "status"));
		helper.updatePhoneBookContact("555", "online");
		assertEquals("online", first(helper.getPhoneBookList(), "status"));
		helper.offlineContact("offline");
		assertEquals("offline", first(helper.getPhoneBookList(), "status"));
		// deletePhoneBook returns the number of rows it removed.
		assertEquals(1, helper.deletePhoneBook("Ann", "555"));
		assertEquals(1, helper.deletePhoneBook("Bob", "556"));
		helper.insertPhoneBook("Cy", "0557");
		// The number is kept as text, so its leading zero survives.
		assertEquals("0557", first(helper.getPhoneBookList(), "phno"));
	}
}
