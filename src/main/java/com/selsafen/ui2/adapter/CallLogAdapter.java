/*
 * Builds each row of the call-log list from CallLogPojo items. getView inflates a new row and
 * writes the contact name with a repeat count and the number. It then shows the call time, date
 * and duration as small, trailing-aligned grey text and sets an avatar. openDisplayPhoto resolves
 * the avatar through a contacts lookup on the number. Without a stored photo it draws a letter
 * tile from the name, or uses the launcher icon when the name is empty. The constructor's list is
 * shared with ArrayAdapter, which sizes the list from it, while getView reads the same list by
 * position.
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
import android.text.TextUtils;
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
import com.selsafen.ui2.LetterTileProvider;
import com.selsafen.ui2.pojo.CallLogPojo;

import java.util.ArrayList;

public class CallLogAdapter extends ArrayAdapter<String> {
	private final Context context;
	ArrayList<CallLogPojo> callLogList;

	/**
	 * One list object backs both ArrayAdapter and callLogList, so the positions ArrayAdapter
	 * requests index entries of callLogList.
	 */
	public CallLogAdapter(Context context, ArrayList callLoglist) {
		super(context, R.layout.activity_callloglist, callLoglist);
		this.context = context;
		this.callLogList = callLoglist;
	}

	/**
	 * Rewrites a colon-separated time as labelled text: "01:02:05" gives "01hh02mm05 ss " and
	 * "02:05" gives "02 mm 05 ss". Text with no colon splits into one element, so reading
	 * splitTime[1] throws ArrayIndexOutOfBoundsException.
	 */
	private String parseTotalTime(String time) {
		String tot = null;
		String splitTime[] = time.split(":");
		if (splitTime.length > 2) {
			tot = splitTime[0] + "hh" + splitTime[1] + "mm" + splitTime[2]
					+ " ss ";
		} else {
			tot = splitTime[0] + " mm " + splitTime[1] + " ss";
		}
		return tot;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater
				.inflate(R.layout.activity_callloglist, parent, false);
		TextView textView_title = rowView.findViewById(R.id.name);
		TextView textView_details = rowView
				.findViewById(R.id.number);
		TextView call_time = rowView.findViewById(R.id.call_Time);
		ImageView imageView = rowView.findViewById(R.id.logo);
		TextView call_date = rowView.findViewById(R.id.call_date);
		TextView call_duration = rowView
				.findViewById(R.id.call_duration);
		CallLogPojo cListPojo = callLogList.get(position);

		String sno = cListPojo.getNoOfTimes();

		// Any count other than the exact text "1" is appended in parentheses, so a number called
		// three times reads "Name(3)". The comparison is on text, so "01" would also get a suffix.
		if(!sno.equals("1")){
			sno = "("+sno+")";
			textView_title.setText(cListPojo.getContactName() + sno);
		}else
			textView_title.setText(cListPojo.getContactName());
			

		// Time, date and duration each get a new SpannableString with the same three whole-length
		// spans: trailing-edge alignment, 0.7 relative size and dark grey.
		SpannableString ss = new SpannableString(cListPojo.getTime());
		ss.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0,
				ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ss.setSpan(new RelativeSizeSpan(0.7f), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, ss.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		textView_details
				.setText(TextUtils.concat(cListPojo.getContactNo()));

		call_time.setText(ss);

		ss = new SpannableString(cListPojo.getDate());
		ss.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0,
				ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(0.7f), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, ss.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		call_date.setText(ss);

		// The duration is shown exactly as stored in totalTime, without reformatting.
		ss = new SpannableString(cListPojo.getTotalTime());
		ss.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0,
				ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(0.7f), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, ss.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		call_duration.setText(ss);


		// The name travels with the number so openDisplayPhoto can fall back to a letter tile when
		// no photo is stored.
		imageView.setImageBitmap(openDisplayPhoto(cListPojo.getContactNo(),cListPojo.getContactName()));

		return rowView;
	}
	
	public Bitmap openDisplayPhoto(String phoneNumber,String name) {
		Bitmap photo = null;
		ContentResolver cr = getContext().getApplicationContext().getContentResolver();
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		// Only the PHOTO_URI column of the first match is read, and the cursor is closed on both
		// paths before decoding.
		Cursor cursor = cr.query(contactUri, new String[] { ContactsContract.PhoneLookup.PHOTO_URI },
				null, null, null);
		if (cursor.moveToFirst()) {
			String data = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
			cursor.close();
			// A null or empty URI means no photo; a decode failure is caught and falls through to
			// the tile or icon below.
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
		// Fallback order: a square letter tile with letter_tile_size pixels on each side when the
		// name is non-empty, otherwise the launcher icon.
		if(!name.equalsIgnoreCase("")){
			LetterTileProvider mLetterTileProvider = new LetterTileProvider(context);
			// The number picks the colour, so the same contact keeps its tile on every redraw.
			photo = mLetterTileProvider.getLetterTile(name,phoneNumber, context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size), context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size));
		}else{
				photo =  BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.ic_launcher);
		}
		return photo;
	}
}
