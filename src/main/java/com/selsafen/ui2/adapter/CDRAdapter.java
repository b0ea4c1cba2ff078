/*
 * Builds each row of a call-detail list from CDRListPojo items. getView inflates a fresh row and
 * fills in the name and number. It turns the duration in seconds into an hh:mm:ss string, shows
 * the amount and sets the contact photo. openDisplayPhoto looks the number up in the contacts
 * provider and loads the stored photo, or falls back to a bundled image. The list given to the
 * constructor is shared with ArrayAdapter, which reports the row count from it, and getView reads
 * items from that same list by position.
 */
package com.selsafen.ui2.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ajwaatlk.dialer.app.R;
import com.selsafen.ui2.pojo.CDRListPojo;

import java.util.ArrayList;

public class CDRAdapter extends ArrayAdapter<String> {
	private final Context context;
	ArrayList<CDRListPojo> cdrList;

	/**
	 * The same list object goes to the superclass and to cdrList, so the row count ArrayAdapter
	 * reports and the positions getView indexes refer to the same items.
	 */
	public CDRAdapter(Context context, ArrayList cdrlist) {
		super(context, R.layout.activity_cdrlist, cdrlist);
		this.context = context;
		this.cdrList = cdrlist;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call; attachToRoot is false, so parent supplies only
		// layout parameters and the list adds the row itself.
		View rowView = inflater.inflate(R.layout.activity_cdrlist, parent, false);
		TextView textView_title = rowView.findViewById(R.id.name);
		TextView textView_details = rowView
				.findViewById(R.id.number);
		ImageView imageView = rowView.findViewById(R.id.contact_logo);
		TextView call_amt = rowView.findViewById(R.id.call_amt);
		TextView call_sec = rowView.findViewById(R.id.call_sec);

		CDRListPojo cdrListPojo = cdrList.get(position);
		textView_details.setText(cdrListPojo.getNumber());
		textView_title.setText(cdrListPojo.getName());
		// The duration must be a whole number of seconds in decimal text, or Integer.parseInt
		// throws NumberFormatException.
		int totalTime = Integer.parseInt(cdrListPojo.getDuration());

		// Splits seconds into hours, minutes and seconds: 3725 leaves 5 seconds and 62 minutes,
		// which become 2 minutes and 1 hour, shown as 01:02:05. %02d pads to two digits but does
		// not cap, so 100 hours prints as 100.
		int calcSeconds = totalTime % 60;
		totalTime = totalTime / 60;
		int calcMinutes = totalTime % 60;
		int calcHours = totalTime / 60;
		String strTime = String.format("%02d", calcHours) + ":"
				+ String.format("%02d", calcMinutes) + ":"
				+ String.format("%02d", calcSeconds);
		SpannableString ss = new SpannableString(strTime);
		// Each span covers the whole string: ALIGN_OPPOSITE pushes the text to the trailing edge,
		// 0.7 shrinks it relative to the view's text size, and DKGRAY colours it.
		ss.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0,
				ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ss.setSpan(new RelativeSizeSpan(0.7f), 0, ss.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, ss.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		call_sec.setText(ss);

		// The amount is styled like the duration.
		ss = new SpannableString(cdrListPojo.getAmount());
		ss.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0,
				ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ss.setSpan(new RelativeSizeSpan(0.7f), 0, ss.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, ss.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		call_amt.setText(ss);

		imageView.setImageBitmap(openDisplayPhoto(cdrListPojo.getNumber()));

		return rowView;
	}

	public Bitmap openDisplayPhoto(String phoneNumber) {
		Bitmap photo = null;
		// PhoneLookup matches on the URI-encoded phone number, and the query asks only for the
		// photo URI column.
		ContentResolver cr = getContext().getApplicationContext().getContentResolver();
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor cursor = cr.query(contactUri, new String[] { ContactsContract.PhoneLookup.PHOTO_URI },
				null, null, null);
		// Only the first matching contact is used, and the cursor is closed on both branches
		// before any bitmap work.
		if (cursor.moveToFirst()) {
			String data = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
			cursor.close();
			// A null or empty URI means the contact has no photo; an exception while loading it is
			// swallowed, and control reaches the default image below.
			if (data != null && !data.equals("")) {
				try {
					photo = MediaStore.Images.Media.getBitmap(cr, Uri.parse(data));
					return photo;
				} catch (Exception e) {
				}
			}
		} else {
			cursor.close();
		}
		// Reached when there is no matching contact, no photo URI, or loading the photo threw.
		photo =  BitmapFactory.decodeResource(getContext().getResources(),
				R.drawable.unknown);
		return photo;
	}
}
