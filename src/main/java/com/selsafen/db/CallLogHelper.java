/*
 * Stores and reads the app's SQLite records: call-log entries per logged-in host, a phone book
 * with an online status, instant messages with a read status, sent SMS history, and opcode rows
 * with a server-sent state. Each method uses the same pattern from DBUtils. It calls open() to get
 * the writable database, then runs one insert, update, delete or query, and the write methods call
 * close() afterwards. Methods that return a Cursor leave the database open so the caller can read
 * it. Several count and check methods also return without closing it.
 */
package com.selsafen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class CallLogHelper extends DBUtils{
	Context callContext = null;
	/**
	 * Reassigned by every query method before use, so its value only matters inside the call that
	 * set it.
	 */
	private String sQuery;
	final String logTag = "CallLogHelper";
	public CallLogHelper(Context context) {
		super(context);
		callContext = context;
	}
	/**
	 * Adds one call-log row stamped with the current epoch milliseconds. No duplicate check is
	 * made, so a second call with the same contact_id, flag and loggedHost adds a second row.
	 */
	public void insertContact(String contactId, String flag, String noOfTime, String contactName, String loggedHost,String totalMin) {
		ContentValues values = new ContentValues();
		values.put("contact_id",contactId);
		values.put("flag",flag);
		values.put("noOfTimes",noOfTime);
		values.put("contactName",contactName);
		values.put("time",System.currentTimeMillis());
		values.put("loggedHost",loggedHost);
		values.put("totalMin",totalMin);
		open();
		insert(DBConfig.TBL_CONTACTS_LOG, null, values);
		close();
	}
	

	/**
	 * Entries inserted here start with status "offline". There is no duplicate check, so
	 * checkPhoneBook can later count more than one row for the same pair.
	 */
	public void insertPhoneBook(String fname, String phno) {
		ContentValues values = new ContentValues();
		values.put("fname",fname);
		values.put("phno",phno);
		values.put("status","offline");
		open();
		insert(DBConfig.TBL_PHONE_BOOK, null, values);
		close();
	}

	/**
	 * Status is stored as given. getUnreadMsgCount counts only rows whose status is exactly
	 * "unread".
	 */
	public void insertIMMsg(String from_no, String to_no, String type, String msg, String status) {
		ContentValues values = new ContentValues();
		values.put("from_no",from_no);
		values.put("to_no",to_no);
		values.put("type",type);
		values.put("msg",msg);
		values.put("status",status);
		
		open();
		insert(DBConfig.TBL_IM_MSG, null, values);
		close();
	}

	/**
	 * count(*) returns exactly one row, so moveToFirst succeeds even on an empty table and the
	 * result is then 0.
	 */
	public int getUnreadMsgCount() {
		int count=0;
		sQuery = "select count(*) from " + DBConfig.TBL_IM_MSG + " where status='"+"unread"+"'";
		open();
		Cursor c = this.execRawQuery(sQuery);
		c.moveToFirst();
		count=c.getInt(0);
		c.close();
		close();
		return count;
	}

	/**
	 * All three values are bound as text parameters, so quotes in them cannot alter the SQL.
	 */
	public int checkContact(String contactId, String flag, String loggedHost) {
		sQuery = "select * from " + DBConfig.TBL_CONTACTS_LOG + 
			" where contact_id=? and " + "flag=? and " + "loggedHost=?";
		open();
		Cursor cur = getSQLiteDatabase().rawQuery(sQuery, new String[] { String.valueOf(contactId), String.valueOf(flag), String.valueOf(loggedHost) });
		// the last matching row wins; -1 when nothing matches
		int count = -1;
		if (cur.moveToFirst()){
		      do {
		       try{
		    	   // If noOfTimes is missing from the result, getColumnIndex gives -1 and getInt
		    	   // throws. The exception is printed and count keeps its previous value.
		    	   count  = cur.getInt(cur.getColumnIndex("noOfTimes"));
		       	
		       }catch(Exception e){
		    	   e.printStackTrace();
		       }
		      } while (cur.moveToNext());		   
		    }
		cur.close();
		return count;
	}

	/**
	 * The filter uses only contact_id and loggedHost, and flag is not used. Every row for that
	 * contact and host gets the new noOfTimes and totalMin, whatever its flag.
	 */
	public void updateContact(String contact_id, String flag, String noOfTimes, String loggedHost,String totalMin) {
		ContentValues values = new ContentValues();
		values.put("noOfTimes",noOfTimes);
		values.put("totalMin",totalMin);
		open();
		update(DBConfig.TBL_CONTACTS_LOG, values, "contact_id=? and loggedHost=?",new String[] { contact_id,loggedHost });
		close();
		
	}

	/**
	 * Sorting by _id descending with LIMIT 1 returns the most recently inserted call-log row, or
	 * an empty cursor when the table is empty.
	 */
	public Cursor getfirst_Contact() {
		sQuery = "select * from " + DBConfig.TBL_CONTACTS_LOG +" ORDER BY _id DESC LIMIT 1"; 
		open();
		return execRawQuery(sQuery);
	}
	/**
	 * There is no ORDER BY, so rows come back in whatever order SQLite returns them.
	 */
	public Cursor getPhoneBookList() {
		sQuery = "select * from " + DBConfig.TBL_PHONE_BOOK; 
		open();
		return execRawQuery(sQuery);
	}

	/**
	 * Only the msg and type columns are returned, for messages whose to_no equals number, with no
	 * ordering clause.
	 */
	public Cursor getMsgs(String number) {
	sQuery = "select msg, type from " + DBConfig.TBL_IM_MSG + " where to_no=?";
	open();
	return getSQLiteDatabase().rawQuery(sQuery, new String[] { String.valueOf(number) });
	}

	/**
	 * Removes every call-log row with this contact_id, across all flags and hosts.
	 */
	public void deleteContact(String phno) {
	open();
	delete(DBConfig.TBL_CONTACTS_LOG, "contact_id=?", new String[] { String.valueOf(phno) });
	close();
	}


	/**
	 * Returns how many opcode rows exist for this opcode and user. insertOpcode treats 0 as not
	 * yet stored.
	 */
	public int getOpcode(String opcode, String userName) {
		int check=0;
	sQuery = "select * from " + DBConfig.TBL_OPCODE +
			" where opcode=? and userName=?";
	open();
	Cursor c= getSQLiteDatabase().rawQuery(sQuery, new String[] { String.valueOf(opcode), String.valueOf(userName) });
	
	check = c.getCount();
	c.close();
	return check;
}
	
	/**
	 * Same count, narrowed to one serverSent value, e.g. "pending" for rows inserted by
	 * insertOpcode and not yet updated.
	 */
	public int getOpcode(String opcode, String userName,String serverSent) 
	{int check=0;
	sQuery = "select * from " + DBConfig.TBL_OPCODE +
			" where opcode=? and userName=? and serverSent=?";
	open();
	Cursor c= getSQLiteDatabase().rawQuery(sQuery, new String[] { String.valueOf(opcode), String.valueOf(userName), String.valueOf(serverSent) });
	check = c.getCount();
	c.close();
	return check;
}
	/**
	 * Inserts only when getOpcode finds no row for the pair, so repeating the call with the same
	 * opcode and userName keeps a single row. The new row starts as "pending" with the current
	 * time.
	 */
	public void insertOpcode(String opcode, String userName ) {
		int check = getOpcode(opcode,userName);
		if(check==0){
		ContentValues values = new ContentValues();
		values.put("opcode",opcode);
		values.put("userName",userName);
		values.put("serverSent","pending");
		values.put("time",System.currentTimeMillis());
		open();
		insert(DBConfig.TBL_OPCODE, null, values);
		close();
		}
	}

	/**
	 * Sets serverSent on every row matching userName and opcode. Nothing is created when no row
	 * matches.
	 */
	public void updateOpcode(String opcode, String userName, String serverSent)  {
		ContentValues values = new ContentValues();
		values.put("serverSent",serverSent);
		open();
		update(DBConfig.TBL_OPCODE, values, "userName=? and opcode=?",new String[] { userName,opcode });
		close();
	}

	/**
	 * Deletes by phone number alone, since fname is not used. Every entry with this phno is
	 * removed, and the number of deleted rows is returned, 0 when none matched.
	 */
	public int deletePhoneBook(String fname, String phno) {
		int dels;
		open();
		 dels=delete(DBConfig.TBL_PHONE_BOOK, "phno=?",new String[] { phno });
		close();
		return dels;
	}
	
	/**
	 * Counts rows matching both name and number. A result of 0 means the pair is not stored.
	 */
	public int checkPhoneBook(String fname, String phno) {
		sQuery = "select * from " + DBConfig.TBL_PHONE_BOOK + 
			" where fname=? and " + "phno=?";
		open();
		Cursor cur = getSQLiteDatabase().rawQuery(sQuery, new String[] { String.valueOf(fname), String.valueOf(phno) });
		int count=cur.getCount();
		cur.close();
		return count;
	}

	public void updatePhoneBookContact(String phno, String status) {
		ContentValues values = new ContentValues();
		values.put("status",status);
		open();
		update(DBConfig.TBL_PHONE_BOOK, values, "phno=?",new String[] {phno});
		close();
	}

	/**
	 * A null where clause updates every phone_book row, e.g. offlineContact("offline") resets all
	 * entries at once.
	 */
	public void offlineContact(String status) {
		ContentValues values = new ContentValues();
		values.put("status",status);
		open();
		update(DBConfig.TBL_PHONE_BOOK, values, null, null);
		close();
	}

	public void insertSMSHistory(String from_no,
			String to_no, String msg, String delivery_status) {
		ContentValues values = new ContentValues();
		values.put("from_no", from_no);
		values.put("to_no", to_no);
		values.put("msg", msg);
		values.put("delivery_status", delivery_status);
		values.put("time", System.currentTimeMillis());
		open();
		insert(DBConfig.TBL_SMS_HISTORY, null, values);
		close(); 
		
	}

	/**
	 * Returns at most the 10 newest rows for this sender, newest first by _id.
	 */
	public Cursor getSMSHistory(String from_no) {
		sQuery = "select * from " + DBConfig.TBL_SMS_HISTORY + " where from_no=? order by _id desc limit 10"; 
		open();
		return getSQLiteDatabase().rawQuery(sQuery, new String[] { String.valueOf(from_no) });
	}

	/**
	 * Marks every message as read, in all conversations, so getUnreadMsgCount returns 0 right
	 * afterwards.
	 */
	public void updateMsgStatus() {
		ContentValues values = new ContentValues();
		values.put("status","read");
		open();
		update(DBConfig.TBL_IM_MSG, values, null,null);
		close();
		
	}

	/**
	 * Returns every call-log row for the host, most recent insert first.
	 */
	public Cursor getCallLogList(String loggedHost) {
		sQuery = "select * from " + DBConfig.TBL_CONTACTS_LOG +" where loggedHost=?"+" ORDER BY _id DESC";
		open();
		return getSQLiteDatabase().rawQuery(sQuery, new String[] { String.valueOf(loggedHost) });
	}

	/**
	 * Changes only totalMin. noOfTimes and flag keep their stored values.
	 */
	public void updateContactTime(String call_no, String loggedHost,
			String totalMin) {
		ContentValues values = new ContentValues();
		values.put("totalMin",totalMin);		
		open();
		update(DBConfig.TBL_CONTACTS_LOG, values, "contact_id=? and loggedHost=? ",new String[] { call_no,loggedHost });
		close();
	}
	
	/**
	 * Uses the same columns and filter as updateContact, and flag is again not used.
	 */
	public void updatecalltime(String call_no, String flag,String noOfTimes,String loggedHost,String totalMin) {
		ContentValues values = new ContentValues();
		values.put("noOfTimes",noOfTimes);
		values.put("totalMin", totalMin);
		open();
		update(DBConfig.TBL_CONTACTS_LOG, values, "contact_id=? and loggedHost=?",new String[] { call_no,loggedHost });
		close();
	}
	/**
	 * Returns every opcode row with this opcode, for any user.
	 */
	public Cursor getOpcodeTime(String opcode) {
		sQuery = "select * from " + DBConfig.TBL_OPCODE + " where opcode=? ";
		open();
		return getSQLiteDatabase().rawQuery(sQuery, new String[] { String.valueOf(opcode) });
	}
	/**
	 * Returns the newest contacts_log row with the same query as getfirst_Contact. The opcode
	 * argument is not used.
	 */
	public Cursor getOpcodeTime1(String opcode) {
		sQuery = "select * from " + DBConfig.TBL_CONTACTS_LOG + " ORDER BY _id DESC LIMIT 1";
		open();
		return execRawQuery(sQuery);
	}
}
