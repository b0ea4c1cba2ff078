/*
 * Loads the call-log rows for the host stored under StartActivity.PREF_HOST through CallLogHelper.
 * It copies each row into a CallLogPojo, formatting the stored epoch milliseconds into separate
 * date and time texts, and shows the list through CallLogAdapter. A tap returns the row's number
 * to the calling screen with setResult and finishes.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ajwaatlk.dialer.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.ui2.adapter.CallLogAdapter;
import com.selsafen.ui2.pojo.CallLogPojo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The call history of the account's switch, newest first; a tapped row hands its number back as
 * the extra "result".
 */
public class ListCallLogs extends Activity {

	ArrayList<CallLogPojo> callLogList = new ArrayList<CallLogPojo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog_list);
		CallLogHelper callLogHelper = new CallLogHelper(this);
		Cursor c = callLogHelper.getCallLogList(PreferenceManager.getDefaultSharedPreferences(this).getString(StartActivity.PREF_HOST, ""));
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
		SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
		// The cursor is drained into callLogList before it and the helper are closed below, so the
		// adapter holds only pojos and never the cursor.
		while (c.moveToNext()) {
			CallLogPojo pojo = new CallLogPojo();
			// The time column holds epoch milliseconds; "dd MMM yyyy" gives day, short month name
			// and year, and "hh:mm a" gives a 12-hour clock with an AM/PM marker, both in the
			// default locale and time zone.
			Date time = new Date(c.getLong(c.getColumnIndex("time")));
			pojo.setContactName(c.getString(c.getColumnIndex("contactName")));
			// The number comes from the contact_id column, and that is what a tap hands back.
			pojo.setContactNo(c.getString(c.getColumnIndex("contact_id")));
			pojo.setDate(dateFormat.format(time));
			pojo.setTime(timeFormat.format(time));
			pojo.setTotalTime(c.getString(c.getColumnIndex("totalMin")));
			pojo.setContactType(c.getString(c.getColumnIndex("flag")));
			pojo.setNoOfTimes(c.getString(c.getColumnIndex("noOfTimes")));
			callLogList.add(pojo);
		}
		c.close();
		callLogHelper.close();

		ListView listView = findViewById(R.id.call_log_list);
		listView.setAdapter(new CallLogAdapter(this, callLogList));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes callLogList directly, so the list must stay in the order the
				// adapter was given.
				setResult(RESULT_OK, new Intent().putExtra("result", callLogList.get(position).getContactNo()));
				finish();
			}
		});
	}
}
