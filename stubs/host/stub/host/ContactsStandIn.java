// Stand-in for the phone's contacts provider (com.android.contacts): a small table of names and
// numbers read from stubs/contacts.txt, answering the PhoneLookup, Contacts and Phone queries the
// app makes. Row n (from 1) is both the contact's _id and its phone row's _id.
package stub.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ContactsStandIn extends ContentProvider {

	final List<String[]> rows = new ArrayList<String[]>();

	@Override
	public boolean onCreate() {
		try {
			for (String line : Files.readAllLines(Paths.get("stubs/contacts.txt"))) {
				if (!line.startsWith("#") && line.contains(","))
					rows.add(line.split(",", 2));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	static String digits(String number) {
		return number.replaceAll("[^0-9]", "");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection != null ? projection : new String[] { "_id", "display_name", "has_phone_number", "data1", "photo_uri" };
		MatrixCursor cursor = new MatrixCursor(columns);
		String path = uri.getPathSegments().get(0);
		for (int i = 0; i < rows.size(); i++) {
			String id = String.valueOf(i + 1);
			boolean match;
			if (path.equals("phone_lookup"))
				match = digits(rows.get(i)[1]).equals(digits(uri.getLastPathSegment()));
			else if (path.equals("contacts"))
				match = id.equals(uri.getLastPathSegment());
			else
				match = selectionArgs != null && id.equals(selectionArgs[0]);
			if (match)
				cursor.addRow(row(columns, id, rows.get(i)));
		}
		return cursor;
	}

	static Object[] row(String[] columns, String id, String[] contact) {
		Object[] row = new Object[columns.length];
		for (int c = 0; c < columns.length; c++) {
			if (columns[c].equals(ContactsContract.Contacts._ID))
				row[c] = id;
			else if (columns[c].equals(ContactsContract.PhoneLookup.DISPLAY_NAME))
				row[c] = contact[0];
			else if (columns[c].equals(ContactsContract.Contacts.HAS_PHONE_NUMBER))
				row[c] = "1";
			else if (columns[c].equals(ContactsContract.CommonDataKinds.Phone.NUMBER))
				row[c] = contact[1];
		}
		return row;
	}

	/**
	 * This stub answers null for every uri, whereas Android's contacts provider returns the MIME
	 * type of contact or data rows.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * In this stub, insert, delete and update change nothing and return null or 0; Android's
	 * contacts provider writes the rows.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
